/*
 * Maps ETMv4 M-class exception numbers from 0 to 1023 to ITraceException values, creating each one
 * lazily through make and caching it in sCache. Numbers outside that range return null.
 */
package com.belbelio.debug.trace.decode;

public enum TraceExceptionMClassETMv4 implements ITraceException {

    RESERVED_0, PE_RESET, NMI, HARD_FAULT, MEM_MANAGE, BUS_FAULT, USAGE_FAULT, SECURE_FAULT, RESERVED_2, RESERVED_3,
    RESERVED_4, SVC, DEBUG_MONITOR, RESERVED_5, PEND_SV, SYS_TICK, IRQ0, IRQ1, IRQ2, IRQ3, IRQ4, IRQ5, IRQ6, IRQ7, DEBUG_HALT, LAZY_FP_PUSH, LOCKUP;

    private static final int IRQ8 = 520;
    private static final int IRQ495 = 1007;
    private static final int IMPLEMENTATION_DEFINED = 32;
    private static final int IMPLEMENTATION_DEFINED_END = 47;
    private static final int EXECPTION_NUMBER_COUNT = 1024;


    private static ITraceException[] sCache = new ITraceException[EXECPTION_NUMBER_COUNT];

    @Override
    public String getTitle() {
        return name();
    }

    @Override
    public int getNumber() {
        return ordinal();
    }

    /**
     * Checked in this order: ordinals 0-26 give the enum constants, and 520-1007 give IRQ8 to
     * IRQ495, for example 600 gives "IRQ96". Then 32-47 give "IMPLEMENTATION_DEFINED_n", and
     * anything else gives "RESERVEDn", for example 100 gives "RESERVED100".
     */
    private static ITraceException make(int exceptionNumber) {
        TraceExceptionMClassETMv4[] values = TraceExceptionMClassETMv4.values();
        if (exceptionNumber < values.length) {
            return values[exceptionNumber];
        } else if (exceptionNumber >= IRQ8 && exceptionNumber <= IRQ495) {
            return new GenericTraceException("IRQ" + (exceptionNumber - IRQ8 + 8), exceptionNumber);
        } else if (exceptionNumber >= IMPLEMENTATION_DEFINED && exceptionNumber <= IMPLEMENTATION_DEFINED_END) {
            return new GenericTraceException("IMPLEMENTATION_DEFINED_" + exceptionNumber, exceptionNumber);
        }
        return new GenericTraceException("RESERVED" + exceptionNumber, exceptionNumber);
    }

    /**
     * get of all exceptions for ETMv4
     */
    public static ITraceException get(int exceptionNumber) {
        // The bounds check keeps make from seeing negative numbers and keeps the cache index in
        // range.
        if (exceptionNumber >= 0 && exceptionNumber < EXECPTION_NUMBER_COUNT) {
            ITraceException e = sCache[exceptionNumber];
            if (e == null) {
                e = make(exceptionNumber);
                sCache[exceptionNumber] = e;
            }
            return e;
        }
        return null;
    }
}
