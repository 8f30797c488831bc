package com.belbelio.json;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JSONValidatorTest
{
    @Test
    public void acceptsOneStrictValueOnly()
    {
        assertTrue(JSONValidator.validate("{\"x\": [1, 2.5, \"s\", true, null]}"));
        assertTrue(JSONValidator.validate(" 42 \n"));

        assertFalse(JSONValidator.validate(""));
        assertFalse(JSONValidator.validate("{x: 1}"));
        assertFalse(JSONValidator.validate("{'x': 1}"));
        assertFalse(JSONValidator.validate("[1, 2"));
        assertFalse(JSONValidator.validate("[1] [2]"));
    }
}
