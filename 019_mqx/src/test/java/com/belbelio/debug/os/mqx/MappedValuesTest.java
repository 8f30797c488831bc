package com.belbelio.debug.os.mqx;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MappedValuesTest
{
    @Test
    public void valuesAreNamedByTheirHexOrDecimalKey()
    {
        assertEquals("UNHANDLED_INT_BLOCKED (0x00B)", MappedValues.getHexValueString("mqx_TASK_STATE", 0xB, 3));
        assertEquals("MQX_TASK_QUEUE_BY_PRIORITY (8)", MappedValues.getValueString("mqx_TASKQ_POLICY", 8));
        assertEquals("0x1F", MappedValues.getHexValueString("mqx_TASK_ERROR_CODE", 0x1F, 1));
    }
}
