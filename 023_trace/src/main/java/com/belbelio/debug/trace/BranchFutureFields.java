/*
 * Immutable holder for the four values a branch-future decode yields: an end offset, an offset and
 * two flags. The constructor sets each once, and callers read them through the public final
 * fields.
 */
package com.belbelio.debug.trace;

import net.jcip.annotations.Immutable;

/**
 * Branch future fields decoded from an instruction.
 */
@Immutable
public class BranchFutureFields {
    public final int mEndOffset;
    public final int mOffset;
    public final boolean mLF;
    public final boolean mT16ind;

    public BranchFutureFields(int endOffset, int offset, boolean lf, boolean t16ind) {
        this.mEndOffset = endOffset;
        this.mOffset = offset;
        this.mLF = lf;
        this.mT16ind = t16ind;
    }
}
