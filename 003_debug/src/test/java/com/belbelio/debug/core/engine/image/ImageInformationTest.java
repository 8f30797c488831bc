package com.belbelio.debug.core.engine.image;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ImageInformationTest {

    /**
     * An image read without an image symbol has no code ranges to report.
     */
    @Test
    public void imageWithoutSymbolsHasNoRanges() throws Exception {
        ImageInformation info = new ImageInformation(null, new File("prog.axf"), false, null, null, null, false);
        assertTrue(info.getAddressRanges().isEmpty());
    }
}
