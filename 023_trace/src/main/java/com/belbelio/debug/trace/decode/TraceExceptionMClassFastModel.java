package com.belbelio.debug.trace.decode;

import java.util.Arrays;
import java.util.Optional;

/**
 * An enumeration of M class exceptions as reported by the M class fast model.
 */
enum TraceExceptionMClassFastModel implements ITraceException {

    RESET(1),
    NMI(2),
    HARD_FAULT(3),
    MEM_MANAGE(4),
    BUS_FAULT(5),
    USG_FAULT(6),
    SECURE_FAULT(7),
    SV_CALL(11),
    DEBUG_MONITOR(12),
    PEND_SV(14),
    SYS_TICK(15),
    /**
     * LOCKUP lies outside the IRQ range, so it is found by the search below.
     */
    LOCKUP(0xFFFF);

    /**
     * Number of configurable IRQ's.
     */
    public static final int NUM_IRQ = 496;

    /**
     * First IRQ vector value.
     */
    public static final int IRQ_START_VECTOR_VAL = 16;

    /**
     * Highest value of an IRQ vector.
     */
    public static final int IRQ_END_VECTOR_VAL   = IRQ_START_VECTOR_VAL + NUM_IRQ - 1;

    /**
     * The vector value for the exception
     */
    private final int vectorVal;

    TraceExceptionMClassFastModel(int vectorVal) {
        this.vectorVal = vectorVal;
    }

    /**
     * Gets the M class exception for the given vector value, if it exists. This includes the configurable IRQ's.<br>
     * Returns {@link Optional#EMPTY} if the exception does not exist.
     *
     * @param vectorVal The vector value
     * @return The {@link GenericTraceException} for an IRQ in the range {@value IRQ_START_VECTOR_VAL} to {@value IRQ_END_VECTOR_VAL},
     *         or the {@link TraceExceptionMClassFastModel}, or an empty optional if there is no known exception with the
     *         given vector value.
     */
    static Optional<ITraceException> get(int vectorVal) {
        // 16 gives "EXT_INT0" and 511 gives "EXT_INT495".
        if ((vectorVal >= IRQ_START_VECTOR_VAL) && (vectorVal <= IRQ_END_VECTOR_VAL)) {
            // A new object is made on every call, so IRQs compare by getNumber rather than by
            // identity.
            return Optional.of(new GenericTraceException(String.format("EXT_INT%d", vectorVal - IRQ_START_VECTOR_VAL),
                                                         vectorVal));
        } else {
            // Vector values that are neither named here nor in the IRQ range, e.g. 0 or 8, give an
            // empty result.
            final Optional<TraceExceptionMClassFastModel> foundEntry = Arrays.stream(values())
                .filter(vector -> vector.vectorVal == vectorVal)
                .findFirst();

            return foundEntry.isPresent() ? Optional.of(foundEntry.get()) : Optional.empty();
        }
    }

    @Override
    public String getTitle() {
        return name();
    }

    @Override
    public int getNumber() {
        // Unlike the ordinal-based M class enums, this returns the vector value.
        return vectorVal;
    }
}
