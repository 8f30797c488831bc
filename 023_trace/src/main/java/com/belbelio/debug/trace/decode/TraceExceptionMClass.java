/*
 * Maps M-class exception numbers to ITraceException values. Numbers below 27 are the enum
 * constants by ordinal. Numbers from 27 to 511 are IRQ objects created on first use and cached.
 */
package com.belbelio.debug.trace.decode;

public enum TraceExceptionMClass implements ITraceException {

    NO_EXCEPTION, IRQ1, IRQ2, IRQ3, IRQ4, IRQ5, IRQ6, IRQ7, IRQ0, USAGE_FAULT, NMI, SVC, DEBUG_MONITOR, MEM_MANAGE,
    PEND_SV, SYS_TICK, RESERVED_10, PROCESSOR_RESET, RESERVED_12, HARD_FAULT, RESERVED_14, BUS_FAULT, RESERVED_16, RESERVED_17,
    IRQ8, IRQ9, IRQ10;

    /**
     * The cache holds one slot for each number from 27 to 511, which is 485 slots indexed by
     * number minus 27.
     */
    private static ITraceException[] sIRQCache = new ITraceException[511 - 27 + 1];

    @Override
    public String getTitle() {
        return name();
    }

    @Override
    public int getNumber() {
        return ordinal();
    }

    /**
     * Gets the exception for the given number; numbers beyond the enum values are IRQs.
     */
    public static ITraceException get(int exceptionNumber) {
        // Negative numbers and numbers above 511 return null.
        if ((exceptionNumber >= 0) && (exceptionNumber <= 511)) {
            TraceExceptionMClass[] values = values();
            if (exceptionNumber < values.length) {
                return values[exceptionNumber];
            }

            // For example, number 27 uses slot 0 and is titled "IRQ11", continuing from the IRQ10
            // constant at ordinal 26.
            int index = (exceptionNumber - values.length);
            ITraceException irq = sIRQCache[index];
            if (irq == null) {
                irq = new ITraceException() {
                    @Override
                    public String getTitle() {
                        return "IRQ" + (exceptionNumber - 16);
                    }

                    @Override
                    public int getNumber() {
                        return exceptionNumber;
                    }
                };
                sIRQCache[index] = irq;
            }
            return irq;
        }
        return null;
    }
}
