package com.belbelio.debug.trace.decode;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.trace.BranchFutureFields;
import com.belbelio.debug.trace.interfaces.ITraceSourceLocation;

/**
 * An instruction record contains information about an instruction read from an image and persisted
 * for later use by specific instruction classes. For example branch information or links to the pass and fail
 * instructions.
 */
public class InstructionRecord {

    private final IAddress mEngineAddress;
    private final InstructionSet mInstructionSet;
    private final TraceOpCode mOpcode;

    /**
     * The setter accepts null, which is why toString tests for it.
     */
    private String mDisassembly = ""; //$NON-NLS-1$
    
    private TraceFunction mFunction; // The function that contains the instruction

    private boolean mBranch;
    private boolean mBranchDirect;
    private boolean mConditional;
    private boolean mIs32Bit;
    private boolean mMemoryAccess;
    private boolean mDiscardAtom;
    private boolean mLink;
    private boolean mExchange;
    private boolean mSpecialWaypoint;
    private boolean mISB;

    /**
     * Stays false until setPassFailInstructions is called, even if that call passes null links.
     */
    private boolean mInstructionRecordsInitialized;
    private InstructionRecord mPassInstruction;
    private InstructionRecord mFailInstruction;

    private int mBranchOffset;
    private boolean mThumbBLX = false;

    public boolean mDataBarrier;

    private BranchFutureFields mBF;
    private ITraceSourceLocation mSourceLocation;
    
    
    public BranchFutureFields getBranchFutureFields() {
        return mBF;
    }
   

    public String getDisassembly() {
        return mDisassembly;
    }

    public void setDisassembly(final String disassembly) {
        mDisassembly = disassembly;
    }

    public TraceFunction getFunction() {
        return mFunction;
    }
    
    public void setFunction(final TraceFunction function) {
        mFunction = function;
    }
    
    public ITraceSourceLocation getSourceLocation() {
        return mSourceLocation;
    }
    
    public void setSourceLocation(ITraceSourceLocation sourceLocation) {
        mSourceLocation = sourceLocation;
    }
    
    public boolean isSpecialWaypoint() {
        return mSpecialWaypoint;
    }

    /**
     * Constructs an instruction record.
     *  
     * @param engineAddress - Address of the instruction.
     * @param opcode - The instruction opcode.
     * @param instructionSet - Instruction set of the opcode.
     */
    public InstructionRecord(final IAddress engineAddress, final TraceOpCode opcode, final InstructionSet instructionSet) {
        mEngineAddress = engineAddress;
        mOpcode = opcode;
        mInstructionSet = instructionSet;

        mFunction = TraceFunction.UNKNOWN;
    }

    /**
     * Returns the raw address of the instruction.
     */
    public long getRawAddress() {
        return mEngineAddress.getAddress();
    }

    /**
     * Gets the Opcode.
     */
    public TraceOpCode getOpcode() {
        return mOpcode;
    }

    /**
     * Determines if the instruction is a branch.
     */
    public boolean isBranch() {
        return mBranch;
    }

    /**
     * Determines if the instruction is conditional.
     */
    public boolean isConditional() {
        return mConditional;
    }

    /**
     * Determines if it is possible to definitively
     * determine the outcome of executing the instruction.
     * 
     * @return false if the instruction could branch to more than one location or is unknown,
     * true if it unconditionally leads to a single address
     */
    public boolean isDeterminate() {
        // unknown instructions are not determinate
        if (isUnknown()) {
            return false;
        }
        else if (isBranch()) {
            // branch execution depends on a flag state
            if (isConditional()) { 
                return false;
            }

            // indirect means that the next branch is not know at the current instruction
            if (!isBranchDirect()) {
                return false;
            }    
        }

        return true;
    }
    
    /**
     * Determines if it is possible that the instruction
     * could be conditionally executed.
     * 
     * @return true if the instruction could be conditionally executed;
     * false if it cannot be conditional or is definitely going to be executed
     */
    public boolean couldBeConditional() {
        // Unknown instructions never count as conditional, even in Thumb.
        if (isUnknown()) return false;
        
        // Thumb instructions can always be conditionally executed
        if (mInstructionSet.isThumb()) return true;
        else if (mConditional) return true;
        else return false;
    }
    
    /**
     * For branches, is the target of the branch determined by an offset.
     */
    public boolean isBranchDirect() {
        return mBranchDirect;
    }

    /**
     * Gets if the instruction accesses memory.
     */
    public boolean isMemoryAccess() {
        return mMemoryAccess;
    }

    /**
     * Gets if the instruction is unknown.
     */
    public boolean isUnknown() {
        // The instruction is unknown if either its instruction set or its opcode is unknown.
        return (mInstructionSet == InstructionSet.UNKNOWN) || (mOpcode == TraceOpCode.UNKNOWN);
    }

    /**
     * Gets whether the instruction was flagged as one that should be discarded because it was a false pending
     * execution.
     */
    public boolean isDiscardAtom() {
        return mDiscardAtom;
    }

    /**
     * Sets the flag that indicates the instruction was a false pending execution. See isDiscardAtom.
     * @param set Set to true to set the flag. It won't ever be reset.
     */
    public void setDiscardAtom(final boolean set) {
        // The flag is sticky: passing false leaves an earlier true in place.
        if (set) {
            mDiscardAtom = true;
        }
    }

    /**
     * Determines if the instruction is a 32bit instruction.
     */
    public boolean is32Bit() {
        return mIs32Bit;
    }

    /**
     * Sets the pass and fail instruction links.
     */
    public void setPassFailInstructions(final InstructionRecord pass, final InstructionRecord fail) {
        mPassInstruction = pass;
        mFailInstruction = fail;
        mInstructionRecordsInitialized = true;
    }

    /**
     * Gets whether the PassFailInstructions have been initialized.
     */
    public boolean isInitialized() {
        return mInstructionRecordsInitialized;
    }

    /**
     * Gets the instruction to be executed when the previous instruction passes.
     */
    public InstructionRecord getPassInstruction() {
        return mPassInstruction;
    }

    /**
     * Gets the instruction to be executed if the previous instruction fails.
     */
    public InstructionRecord getFailInstruction() {
        return mFailInstruction;
    }
    
    /**
     * Gets the address of the next instruction e.g. address + size.
     */
    public long getNextAddress() {
        // An unknown instruction has size 0, so its next address equals its own.
        return getRawAddress() + getOpcodeSize();
    }

    public IAddress getNextIAddress() {
        return getEngineAddress().addOffset(getOpcodeSize());
    }
    /**
     * Gets the size of the opcode in bytes.
     */
    public int getOpcodeSize() {

        if (isUnknown()) {
            // Sizes are 4 for 32-bit, 2 otherwise, and 0 when unknown.
            return 0;
        }
        else {
            if (mIs32Bit) {
                return 4;
            }
            else {
                return 2;
            }
        }
    }

    /**
     * Get the address of the destination of the branch
     * generated when executing this instruction.
     * 
     * @return the destination of branch
     */
    public IAddress getBranchTarget() {
        
        if (mThumbBLX) {
            // For Thumb BLX, the target is word aligned
            final long a1 = mEngineAddress.getAddress();
    
            long a2 = a1 + mBranchOffset;
            // ~0x3 is the int -4, which is sign-extended to a long, so only the low two bits are
            // cleared. For example, an address of 0x1002 with an offset of 0x104 gives 0x1106,
            // masked to 0x1104, for a real offset of 0x102.
            a2 = a2 & ~0x3;
            final long realOffset = a2 - a1;
            return mEngineAddress.addOffset(realOffset);
        } else {
            return mEngineAddress.addOffset(mBranchOffset);
        }
    }

    /**
     * Returns the address, opcode and instruction set.
     */
    @Override
    public String toString() {

        final String is = mInstructionSet.name();
        String string = mEngineAddress.toString() + " " + mOpcode.toString() + " " + is; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        
        if (mDisassembly != null) {
            string += " " + mDisassembly; //$NON-NLS-1$
        }
        
        return string;
    }

    public boolean isLink() {
        return mLink;
    }

    public boolean isExchange() {
        return mExchange;
    }

    public boolean isWaypoint(final boolean dataBarriersAreWaypoints) {
        // Data barriers are waypoints only when dataBarriersAreWaypoints is set. Any other
        // instruction is a waypoint if it is a branch, an ISB, a special waypoint or unknown.
        if (!dataBarriersAreWaypoints && mDataBarrier) {
            return false;
        }
        else {
            return mBranch 
                || mISB 
                || mSpecialWaypoint
                || isUnknown();
        }
    }

    public IAddress getEngineAddress() {
        return mEngineAddress;
    }

    public InstructionSet getInstructionSet() {
        return mInstructionSet;
    }
    
    public boolean isISB() {
        return mISB;
    }

    public void setInstructionDecode(final InstructionDecode instructionDecode) {
        // mExchange must be assigned before setBranchOffset runs, because that method reads
        // isExchange to detect Thumb BLX.
        mExchange = instructionDecode.isExchange();
        mLink = instructionDecode.isLink();
        mIs32Bit = instructionDecode.is32Bit();
        // The branch setters only ever set flags, so a later decode cannot clear mBranch. If both
        // branch kinds are set, indirect wins because it runs second.
        setBranchDirect(instructionDecode.isBranchDirect());
        setBranchIndirect(instructionDecode.isBranchIndirect());
        mConditional = instructionDecode.isConditional();
        mMemoryAccess = instructionDecode.getMemoryAccess();
        setBranchOffset(instructionDecode.getBranchOffset());
        mSpecialWaypoint = instructionDecode.isSpecialWaypoint();
        mISB = instructionDecode.isISB();
        mDataBarrier = instructionDecode.isDataBarrier();
        mBF = instructionDecode.getBranchFutureFields();
    }

    /**
     * Adds the PC read-ahead: 8 for ARM, 4 for Thumb and ThumbEE, 0 otherwise. For example, an ARM
     * branch at 0x8000 with an encoded offset of 0x10 targets 0x8018.
     */
    private void setBranchOffset(final int offset) {
        int branchOffset = offset;
        switch (mInstructionSet) {
            case ARM:
                branchOffset += 8;
                break;
            case THUMB:
            case THUMBEE:
                branchOffset += 4;
                if (isExchange()) {
                    // A Thumb exchange branch is marked so that getBranchTarget word-aligns the
                    // target.
                    mThumbBLX = true;
                }

            default:
                break;
        }
        mBranchOffset = branchOffset;
    }


    /**
     * Sets a flag to indicate this instructions branch was a direct branch. This means the target of the branch is
     * calculated from the current instruction pointer and an offset. Otherwise,
     * the branch is an indirect branch which means the target of the branch is the value read from a register or
     * memory.
     */
    private void setBranchDirect(final boolean set) {
        // Passing false changes nothing, so this method never clears either flag.
        if (set) {
            mBranch = true;
            mBranchDirect = true;
        }
    }

    /**
     * Indicates this branch instruction is an indirect branch. This means the target of the branch is read from a
     * register or memory. Otherwise, the branch is direct which means the target of the branch is calculated from the
     * current instruction pointer and an offset.
     */
    private void setBranchIndirect(final boolean set) {
        // Passing false changes nothing. Passing true keeps mBranch set but clears mBranchDirect.
        if (set) {
            mBranch = true;
            mBranchDirect = false;
        }
    }

}
