package com.belbelio.debug.trace.decode;

import java.util.Arrays;
import java.util.Optional;

/**
 * An enumeration of non-M class exceptions as reported by the fast model.
 */
enum TraceExceptionNonMClassFastModel implements ITraceException {

    RESET(0x00),
    UNDEFINED_INSTR(0x04),
    SWI(0x08),
    PREFETCH_ABORT(0x0c),
    HANDLE_DATA_ABORT(0x10),
    HYP(0x14),
    IRQ(0x18),
    FIQ(0x1c),
    CURRENT_SP0_SYNC(0x80),
    CURRENT_SP0_IRQ(0x81),
    CURRENT_SP0_FIQ(0x82),
    CURRENT_SP0_ABORT(0x83),
    CURRENT_SPX_SYNC(0x84),
    CURRENT_SPX_IRQ(0x85),
    CURRENT_SPX_FIQ(0x86),
    CURRENT_SPX_ABORT(0x87),
    LOWER_64_SYNC(0x88),
    LOWER_64_IRQ(0x89),
    LOWER_64_FIQ(0x8a),
    LOWER_64_ABORT(0x8b),
    LOWER_32_SYNC(0x8c),
    LOWER_32_IRQ(0x8d),
    LOWER_32_FIQ(0x8e),
    LOWER_32_ABORT(0x8f),
    DEBUG_SYNC(0x90),
    DEBUG_IRQ(0x91),
    DEBUG_FIQ(0x92),
    DEBUG_ABORT(0x93),
    /**
     * The vector values are unique, so at most one entry matches in get.
     */
    THUMB2EE_CHECK_ARRAY(0xf8),
    THUMB2EE_NULL_CHECK(0xfc);

    /**
     * The vector value for the exception.
     */
    private final int vectorVal;

    TraceExceptionNonMClassFastModel(int vectorVal) {
        this.vectorVal = vectorVal;
    }

    /**
     * Get the non M class exception for the given vector value, if it exists.<br>
     * Returns {@link Optional#EMPTY} if the exception does not exist.
     *
     * @param vectorVal The vector value
     * @return The ({@link TraceExceptionNonMClassFastModel}), or an empty optional if there is no known exception with
     *         the given vector value.
     */
    static Optional<ITraceException> get(int vectorVal) {
        final Optional<TraceExceptionNonMClassFastModel> foundEntry = Arrays.stream(values())
            .filter(vector -> vector.vectorVal == vectorVal)
            .findFirst();

        // Unlisted values such as 0x20 give an empty result.
        return foundEntry.isPresent() ? Optional.of(foundEntry.get()) : Optional.empty();
    }

    @Override
    public String getTitle() {
        return name();
    }

    @Override
    public int getNumber() {
        // Returns the vector value, not the ordinal, e.g. IRQ gives 0x18.
        return vectorVal;
    }
}
