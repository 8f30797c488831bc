package com.belbelio.io;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.junit.Test;

public class RewindableWriterTest
{
    @Test
    public void heldTextIsCommittedOrDiscarded() throws Exception
    {
        final StringWriter out = new StringWriter();
        final RewindableWriter writer = new RewindableWriter(out);
        writer.write("[");
        assertEquals("[", out.toString());

        writer.hold();
        writer.write("1");
        assertEquals("[", out.toString());
        writer.commit();
        assertEquals("[1", out.toString());

        writer.hold();
        writer.write(", 2 part");
        writer.discard();
        writer.write(", <unreadable>");
        assertEquals("[1, <unreadable>", out.toString());

        // An element written through a nested writer stays held by the outer one.
        writer.hold();
        final RewindableWriter nested = new RewindableWriter(writer);
        nested.hold();
        nested.write(", 3");
        nested.commit();
        nested.flush();
        assertEquals("[1, <unreadable>", out.toString());
        writer.discard();

        writer.append("]");
        assertEquals("[1, <unreadable>]", out.toString());
    }
}
