/*
 * Checks that ProductIterator yields every product, in order, when one source byte produces more
 * products than fit at once. The iterator is built from three parts: a factory that wraps the
 * iterator's sink in a pipe, a SourceStreamIterator over the input bytes, and the number 2.
 */
package com.belbelio.debug.trace.events;

import static org.junit.Assert.assertEquals;

import com.belbelio.debug.trace.events.bytes.LocatedByte;
import com.belbelio.debug.trace.events.bytes.SourceStreamIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Stepping forward through decoded products with a small cache.
 */
public class ProductIteratorTest {

    /** Each input byte n decodes into n products, numbered in order. */
    @Test
    public void nextReturnsEveryProductWhenTheCacheIsTrimmed() throws Exception {
        byte[] input = { 1, 3 };
        // The block supplier ignores the index and returns the whole input.
        SourceStreamIterator source = new SourceStreamIterator(index -> input, input.length, 1, 0);
        // The counter is a one-element array so that the anonymous pipe can increment it, because
        // a captured local must be effectively final.
        int[] count = new int[1];
        ProductIterator<Integer> products = new ProductIterator<>(sink -> new Pipe<LocatedByte>() {
            public void start() {}
            public void end() {}
            public void accept(LocatedByte b) {
                for (int i = 0; i < b.m_value; i++) {
                    sink.accept(count[0]++);
                }
            }
        }, source, 2);

        List<Integer> seen = new ArrayList<>();
        while (products.hasNext()) {
            seen.add(products.next());
        }
        // Byte 1 yields product 0, and byte 3 yields products 1, 2 and 3, which is three products
        // from one byte against the 2 passed above.
        assertEquals(Arrays.asList(0, 1, 2, 3), seen);
    }
}
