/*
 * Decodes a branch trace stream made of 32-bit word pairs into instruction, exception and
 * information records, and always treats the code as Thumb. process reads one source word and one
 * destination word at a time, clears bit 0 of each to get the address, and uses bit 0 of the first
 * word as a flag. A destination whose top four bits are all set marks an exception-return entry
 * that spans two pairs. Between branches, processNonBranchInstructions fills in the straight-line
 * instructions from the end of the previous record (mLastAddress) up to the next source address.
 * setPreviousPC supplies the start address and setPC the end address, and decodeTrace restores
 * both start values before each pass so that replayed data decodes the same way.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.events.trace.TraceDecodeEndOfBufferException;
import com.belbelio.debug.events.trace.TraceDecodeStopException;
import com.belbelio.debug.events.trace.TraceReader;
import com.belbelio.debug.trace.decode.exceptions.TraceCorruptedException;
import com.belbelio.debug.trace.decode.exceptions.TraceErrorCode;

/**
 * BBB trace decoder.
 */
public class TraceDecoderBBB extends TraceDecoderAbstract {

    /**
     * Sentinel for mLastAddress meaning that no address is known yet, so the run of instructions
     * before the next branch can't be walked; processNonBranchInstructions emits an information
     * record instead.
     */
    private static final int NO_LAST_ADDRESS = -0x00000100;
    /**
     * Address where the last decoded record ended, which is where the next straight-line run
     * starts. It is set from the previous PC at the start of process and to each record's resume
     * address, and it returns to the sentinel after a corrupted entry.
     */
    private int mLastAddress = NO_LAST_ADDRESS;

    private static final boolean DEBUG = false;

    private static final boolean DEBUG2 = false;

    /**
     * Copy of the previous PC that decodeTrace uses to restore mPreviousAddress before each pass.
     */
    private IAddress mSavedPreviousAddress;
    private IAddress mPreviousAddress;
    /**
     * PC at the end of the trace; when the buffer runs out, the instructions from mLastAddress up
     * to this address are emitted.
     */
    private IAddress mCurrentAddress;

    public TraceDecoderBBB(TraceCallbacks callbacks, ITraceCollector idleCollector, IARMCoreTraceSource traceSource, IArchitecture arch) {
        super(callbacks, idleCollector, traceSource, arch);
    }

    @Override
    public boolean shouldTrimPadding() {
        return false;
    }

    @Override
    public void setPC(IAddress value) {
        mCurrentAddress = value;
    }

    @Override
    public void setPreviousPC(IAddress value) {
        mSavedPreviousAddress = value;
        mPreviousAddress = value;
    }

    /**
     * Emits the instruction at address as one Thumb instruction record, preceded by an exception
     * record when exception is true, and leaves that instruction in mCurrentInstruction.
     */
    private void addBranchRecord(int address, boolean exception) throws TraceDecodeStopException {

        mInstructionSet = InstructionSet.THUMB;
        mCurrentInstruction = getInstructionRecord(address);

        mTraceRecord = new TraceInstructionRecord();
        mTraceRecord.setInstruction(mCurrentInstruction);

        if (exception) {
            addTraceRecord(new TraceExceptionRecord());
        }

        addTraceRecord(mTraceRecord);

    }

    private static String formatAddress(int address) {
        return String.format("0x%08X", address);
    }

    /**
     * Clears bit 0, which carries a flag and not address data; for example, 0x08000125 gives
     * 0x08000124.
     */
    private static final int address(int data) {
        return data & 0xFFFFFFFE;
    }

    /**
     * True when the top four bits are all set: 0xFFFFFFF9 is in the range and 0x7FFFFFFF is not.
     */
    private static final boolean isException(int address) {
        if (field(31, 28, address) == 0xF) {
            return true;
        }
        return false;
    }

    /**
     * Prints one word pair as its two addresses and the bit 0 flag of each word, split the same
     * way process splits them.
     */
    static void dump(int word1, int word2) {

        final boolean abit = bit(0, word1);
        final boolean sbit = bit(0, word2);

        final int sourceAddress = address(word1);
        final int destinationAddress = address(word2);

        System.out.printf("[0x%08X - 0x%08X] A=%d, S=%d\n", sourceAddress, destinationAddress, (abit) ? 1 : 0, (sbit) ? 1 : 0);

    }

    @Override
    public TraceDecodeStopException decodeTrace(TraceReader traceReader, ITraceCollector traceCollector) {

        // reset processing to handle replaying the same data section.
        mPreviousAddress = mSavedPreviousAddress;
        mLastAddress = NO_LAST_ADDRESS;

        return super.decodeTrace(traceReader, traceCollector);
    }

    @Override
    protected void process(boolean findASync) throws TraceDecodeStopException {

        // Without a previous PC, mLastAddress keeps the sentinel set by decodeTrace, so the first
        // run before a branch is reported as unknown and not walked.
        if (mPreviousAddress != null) {
            mLastAddress = (int) mPreviousAddress.getAddress();
        }

        try {
            while (true) {

                // The loop has no exit of its own: it ends only when a read or a record call
                // throws, and running out of data is handled in the catch below.
                final int word1 = mIn.readInt();
                final int word2 = mIn.readInt();

                final boolean abit = bit(0, word1);
                final boolean sbit = bit(0, word2);

                final int sourceAddress = address(word1);
                final int destinationAddress = address(word2);

                // if the destination address is in the exception range then we have an LR record
                if (isException(destinationAddress)) {

                    // so read the next 2 words
                    final int word3 = mIn.readInt();
                    // The second pair must carry the flag in word3, and word3 must itself be in
                    // the exception range; word4 gives the address where execution resumes.
                    final int word4 = mIn.readInt();

                    final boolean abit2 = bit(0, word3);
                    final boolean sbit2 = bit(0, word4);

                    // if the second record does not have A set with an exception return value then the data is corrupt
                    if (!abit2 || !isException(word3)) {
                        // On a corrupt pair an error record is emitted, the start address is
                        // forgotten so the next run is reported as unknown, and decoding goes on
                        // with the next pair.
                        addTraceRecord(new TraceErrorRecord(new TraceCorruptedException(Messages.CORRUPTION.getLocalisedValue(), mIn,
                                TraceErrorCode.TR_B_2)));
                        mLastAddress = NO_LAST_ADDRESS;
                        continue;
                    }

                    // if the first record has A=1 then there is nothing else to process.
                    if (abit) {
                        // A flagged first word in an exception-return entry is also reported as
                        // corruption, with the same reset of the start address.
                        addTraceRecord(new TraceErrorRecord(new TraceCorruptedException(Messages.CORRUPTION.getLocalisedValue(), mIn,
                                TraceErrorCode.TR_B_1)));
                        mLastAddress = NO_LAST_ADDRESS;
                        continue;
                    }

                    // we have a consecutive instruction record so process any instructions
                    // before the branch.
                    processNonBranchInstructions(mLastAddress, sourceAddress);

                    // create branch record
                    addBranchRecord(sourceAddress, false);

                    // check return value
                    switch (word3) {
                    // Return to Handler mode, return using the MSP (Main Stack Pointer), with an extended stack frame
                    case 0xFFFFFFF1:
                        addTraceRecord(new TraceInfoRecord(Messages.EXC_RETURN_TO_HANDLER_MAIN_STACK_MESSAGE.getLocalisedValue()));
                        break;
                    // Return to Thread mode, return using the MSP (Main Stack Pointer), with an extended stack frame
                    case 0xFFFFFFF9:
                        addTraceRecord(new TraceInfoRecord(Messages.EXC_RETURN_TO_THREAD_MAIN_STACK_MESSAGE.getLocalisedValue()));
                        break;
                    // Return to Thread mode, return using the PSP (Process Stack Pointer), with an extended stack frame
                    case 0xFFFFFFFD:
                        addTraceRecord(new TraceInfoRecord(Messages.EXC_RETURN_TO_THREAD_PROCESS_STACK_MESSAGE.getLocalisedValue()));
                        break;
                    default:
                        break;
                    }

                    // update last address
                    mLastAddress = address(word4);
                    // continue skips the update at the end of the loop, which would otherwise
                    // overwrite the resume address taken from word4 with the exception-range
                    // destination.
                    continue;

                } else {

                    /*
                     * A set and the source address in the exception range: exception entry.
                     */
                    if (abit && isException(sourceAddress)) {
                        // An exception entry produces only an information record: no straight-line
                        // run is emitted, and mLastAddress still moves to the destination at the
                        // end of the loop.
                        addTraceRecord(new TraceInfoRecord(Messages.EXCEPTION.getLocalisedValue()));
                    } else {

                        // we have a consecutive instruction record so process any instructions
                        // before the branch.
                        processNonBranchInstructions(mLastAddress, sourceAddress);

                        // With the flag set, the destination is not treated as a branch target;
                        // the jump is reported as a semihosting call or as a PC change, and no
                        // branch record is made.
                        if (abit) {

                            boolean semihosting = false;

                            // test for BKPT 0xAB (semihosting call)
                            if (destinationAddress == sourceAddress + 2) {

                                // read the instruction out of memory if it is possible
                                mInstructionSet = InstructionSet.THUMB;

                                // Example: source 0x1000 and destination 0x1002 pass the check
                                // above, so the opcode at 0x1000 is read and compared with the
                                // BKPT value.
                                InstructionRecord instructionRecord = getInstructionRecord(sourceAddress);

                                TraceOpCode opcode = instructionRecord.getOpcode();
                                if (opcode.getOpCode() == 0x0000BEAB) {
                                    semihosting = true;
                                }
                            }

                            if (semihosting) {
                                addTraceRecord(new TraceInfoRecord(Messages.SEMIHOST.getLocalisedValue()));
                            } else {

                                // Any other flagged jump is reported with both addresses formatted
                                // as eight hex digits.
                                final String pcFromString = String.format("0x%08X", sourceAddress);
                                final String pcToString = String.format("0x%08X", destinationAddress);
                                String pcModifiedMessage = Messages.PC_MODIFIED.getLocalisedValue(pcFromString, pcToString);

                                addTraceRecord(new TraceInfoRecord(pcModifiedMessage));
                            }

                        } else {
                            // abit is false on this path, so this records a plain branch at the
                            // source with no exception record.
                            addBranchRecord(sourceAddress, abit);
                        }

                    }

                }

                // save address end of last consecutive record.
                mLastAddress = destinationAddress;

            }
        } catch (TraceDecodeEndOfBufferException e) {
            // At the end of the buffer, the instructions from the last record's end up to the
            // current PC are emitted, and then the end-of-buffer exception is rethrown so the
            // caller still sees it.
            if (mCurrentAddress != null) {
                try {
                    processNonBranchInstructions(mLastAddress, (int) mCurrentAddress.getAddress());
                } catch (TraceDecodeStopException decodeException) {
                    throw decodeException;
                }
            }
            throw e;
        } catch (TraceDecodeStopException e) {
            throw e;
        }

    }

    /**
     * Emits one instruction record for each instruction from fromAddress up to but not including
     * toAddress, stepping by each instruction's next address. If either bound is the sentinel, a
     * single information record stands in for the whole run.
     */
    private final void processNonBranchInstructions(int fromAddress, int toAddress) throws TraceDecodeStopException {

        if (fromAddress == toAddress) {
            return;
        }

        if (fromAddress != NO_LAST_ADDRESS && toAddress != NO_LAST_ADDRESS) {

            // The nextAddress >= fromAddress test stops the walk if stepping wraps past the top of
            // the address space. Example: from 0x100 to 0x106 with 2-byte instructions visits
            // 0x100, 0x102 and 0x104.
            for (int nextAddress = fromAddress; (nextAddress >= (fromAddress)) && (nextAddress < toAddress); nextAddress = (int) mCurrentInstruction.getNextAddress()) {

                mInstructionSet = InstructionSet.THUMB;
                mCurrentInstruction = getInstructionRecord(nextAddress);

                mTraceRecord = new TraceInstructionRecord();
                mTraceRecord.setInstruction(mCurrentInstruction);

                // A branch inside the straight-line run was not taken, because execution carried
                // on to the next address, so its record is marked failed.
                if (mCurrentInstruction.isBranch()) {
                    mTraceRecord.setFailed();
                }

                // The walk stops after recording an unknown instruction, which leaves the rest of
                // the run up to toAddress unreported.
                if (mCurrentInstruction.isUnknown()) {

                    addTraceRecord(mTraceRecord);
                    return;
                }

                addTraceRecord(mTraceRecord);

            }

        } else {
            addTraceRecord(new TraceInfoRecord(Messages.NON_BRANCH_INSTRUCTIONS.getLocalisedValue()));
        }

    }

    @Override
    protected void flush() {
        // no work to do
    }

    /**
     * True because the end-of-buffer handling in process uses mCurrentAddress to finish the last
     * run.
     */
    @Override
    public boolean needsPC() {
        return true;
    }

    @Override
    public boolean canDecodeEmptyBufer() {
        return true;
    }
}
