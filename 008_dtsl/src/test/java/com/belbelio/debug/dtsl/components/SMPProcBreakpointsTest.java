/*
 * Tests that a failed breakpoint set across an SMP device leaves each core as the test expects.
 * Each core is a dynamic proxy over IDevice whose breakpoints live in a plain set of names, so the
 * outcome can be read straight from those sets. The first core already holds BP, the second holds
 * nothing, and the third throws on setProcBreak. After the set fails, the first core must still
 * hold BP and the second must be empty.
 */
package com.belbelio.debug.dtsl.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IDevice;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Processor breakpoints set on every core of an SMP device.
 */
public class SMPProcBreakpointsTest
{
    /** A core holding the given processor breakpoints; setting one fails when failSet is true. */
    private static IDevice core(final Set<String> breaks, final boolean failSet)
    {
        // The handler answers by method name alone, so any overload with the same name takes the
        // same branch.
        return (IDevice) Proxy.newProxyInstance(IDevice.class.getClassLoader(), new Class<?>[] { IDevice.class },
                (proxy, method, args) -> {
                    switch (method.getName())
                    {
                    // Writes 1 into slot 0 of the caller's out array when the named breakpoint is
                    // held, otherwise 0.
                    case "getProcBreakDetail":
                        ((int[]) args[1])[0] = breaks.contains(args[0]) ? 1 : 0;
                        return null;
                    case "setProcBreak":
                        if (failSet)
                            throw new DTSLException("set failed");
                        breaks.add((String) args[0]);
                        return null;
                    case "clearProcBreak":
                        breaks.remove(args[0]);
                        return null;
                    // Every other IDevice method returns null, which suits only reference and void
                    // return types; a primitive return would fail when unboxing.
                    default:
                        return null;
                    }
                });
    }

    @Test
    public void failedSetClearsOnlyTheCoresItEnabled() throws Exception
    {
        Set<String> first = new HashSet<String>(Collections.singleton("BP"));
        Set<String> second = new HashSet<String>();
        SimpleSyncSMPDevice smp = new SimpleSyncSMPDevice(null, "SMP",
                Arrays.asList(core(first, false), core(second, false), core(new HashSet<String>(), true)));
        try
        {
            new SMPProcBreakpoints(smp).set("BP");
            fail();
        }
        catch (DTSLException e)
        {
            assertEquals("set failed", e.getMessage());
        }
        // The first core held BP before the call and still does.
        assertEquals(Collections.singleton("BP"), first);
        assertTrue(second.isEmpty());
    }
}
