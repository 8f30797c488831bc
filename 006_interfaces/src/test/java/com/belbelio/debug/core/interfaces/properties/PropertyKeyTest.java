package com.belbelio.debug.core.interfaces.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PropertyKeyTest
{
    /**
     * Properties are looked up by name with a key built anew, as the Jython register service does.
     */
    @Test
    public void keyBuiltFromTheSameStringFindsTheValue() throws Exception
    {
        SimpleProperties props = new SimpleProperties();
        props.setProperty(new PropertyKey<Long>("width"), 32L);

        assertTrue(props.contains(new PropertyKey<Long>("width")));
        assertEquals(Long.valueOf(32), props.getProperty(new PropertyKey<Long>("width")));
        assertFalse(props.contains(new PropertyKey<Long>("Width")));
        try
        {
            props.getProperty(new PropertyKey<Long>("Width"));
            fail();
        }
        catch (PropertyException e)
        {
            assertEquals("Property Width has not been set", e.getMessage());
        }

        props.setProperty(new PropertyKey<Long>("width"), 64L);
        assertEquals(1, props.size());
        assertEquals(1, props.getPropertyKeys().size());
    }
}
