package com.belbelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ReflectionUtilsTest
{
    /** Not public, as the stubs that the program hands in are not. */
    static class Answer
    {
        public Object call()
        {
            return "from delegate";
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void callsGoToTheDelegateOrAreUnsupported() throws Exception
    {
        assertEquals("from delegate", ((Callable<Object>) ReflectionUtils.stubImplementation(Callable.class, new Answer())).call());
        final Runnable stub = (Runnable) ReflectionUtils.stubImplementation(Runnable.class, null);
        try
        {
            stub.run();
            fail("a call with no delegate method succeeded");
        }
        catch (UnsupportedOperationException expected)
        {
            // nothing implements run
        }
    }
}
