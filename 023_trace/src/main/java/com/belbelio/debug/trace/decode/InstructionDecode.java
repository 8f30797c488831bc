/*
 * Mutable holder for one decoded instruction's properties, filled through setters and copied into
 * an InstructionRecord by its setInstructionDecode. All flags start false, and setBranchDirect,
 * setBranchIndirect, setConditional and the no-argument setMemoryAccess only ever set their flag,
 * never clear it. The boolean setters assign whatever they are given. The branch offset is stored
 * raw, and the branch future fields stay null until set_bf is called.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.debug.trace.BranchFutureFields;

public class InstructionDecode {
    private boolean mBranchDirect;
    private boolean mBranchIndirect;
    private boolean mLink;
    private boolean mExchange;
    private boolean mMemoryAccess;
    private boolean mConditional;
    private boolean mISB;
    private boolean mSpecialWaypoint;
    private boolean mDataBarrier;

    private boolean m32Bit;
    /**
     * Holds 0 unless setBranchDirect was called.
     */
    private int mBranchOffset;
    /**
     * Null until set_bf runs; each call replaces it with a new object.
     */
    private BranchFutureFields mBF;
    
    public boolean isBranchDirect() {
        return mBranchDirect;
    }

    public boolean isBranchIndirect() {
        return mBranchIndirect;
    }
    
    /**
     * Both flags can be true here; InstructionRecord.setInstructionDecode applies direct and then
     * indirect, so the record ends up indirect.
     */
    public boolean isBranch() {
        return mBranchDirect || mBranchIndirect;
    }

    public boolean is32Bit() {
        return m32Bit;
    }
    
    public boolean isConditional() {
        return mConditional;
    }
    
    public int getBranchOffset() {
        return mBranchOffset;
    }

    public boolean getMemoryAccess() {
        return mMemoryAccess;
    }
    
    public BranchFutureFields getBranchFutureFields() {
        return mBF;
    }

    public void setMemoryAccess(final boolean memoryAccess) {
        mMemoryAccess = memoryAccess;
    }

    public void setMemoryAccess() {
        mMemoryAccess = true;
    }

    /**
     * The offset is kept unadjusted; InstructionRecord adds 8 for ARM, or 4 for Thumb and ThumbEE,
     * when it copies it.
     */
    public void setBranchDirect(final int offset) {
        mBranchDirect = true;
        mBranchOffset = offset;
    }

    public void setBranchIndirect() {
        mBranchIndirect = true;
    }

    public void setConditional() {
        mConditional = true;
    }

    public boolean isLink() {
        return mLink;
    }

    public void setLink(final boolean link) {
        mLink = link;
    }

    public boolean isExchange() {
        return mExchange;
    }

    public void setExchange(final boolean exchange) {
        mExchange = exchange;
    }

    public void setSpecialWaypoint(boolean specialWaypoint) {
        mSpecialWaypoint = specialWaypoint;
    }

    public boolean isSpecialWaypoint() {
        return mSpecialWaypoint;
    }

    public boolean isISB() {
        return mISB;
    }

    public void setISB(boolean isISB) {
        mISB = isISB;
    }

    public void set32Bit(boolean is32Bit) {
        m32Bit = is32Bit;
    }

    public boolean isDataBarrier() {
        return mDataBarrier;
    }

    public void setDataBarrier(boolean dataBarrier) {
        this.mDataBarrier = dataBarrier;
    }

    public void set_bf(int branchFuture_offset, int nextInstructionOffset,
            boolean branchFuture_nonCond, boolean branchFuture_T16ind) {
        mBF = new BranchFutureFields(branchFuture_offset, nextInstructionOffset,branchFuture_nonCond,branchFuture_T16ind);
    }

}
