package com.belbelio.debug.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbelio.debug.icodec.Instruction;
import com.belbelio.debug.icodec.InstructionDecoder;
import com.belbelio.debug.trace.commands.TraceDecoderWrapper;
import com.belbelio.debug.trace.decode.InstructionSet;

import org.junit.Test;

/**
 * Thumb branch-future instructions decoded as the trace commands decode them: the codec's
 * instruction, then the trace decode of its encoding (first halfword in the upper half).
 */
public class InstructionDecodeCommonTest {

    private static BranchFutureFields branchFuture(int encoding) throws Exception {
        try (Instruction instruction = new TraceDecoderWrapper(InstructionDecoder.getInstance())
                .decode(encoding & 0xffffffffL, null, InstructionSet.THUMB)) {
            return InstructionDecodeCommon.doDecodeInstruction(instruction, InstructionSet.THUMB, encoding, false)
                    .getBranchFutureFields();
        }
    }

    @Test
    public void aLabelBeforeTheBranchFutureGivesANegativeOffset() throws Exception {
        // BF and BFL with boff 1 and every immediate bit set: the label lies 2 bytes back
        BranchFutureFields bf = branchFuture(0xf0dfefff);
        BranchFutureFields bfl = branchFuture(0xf0ffcfff);

        assertEquals(-2, bf.mOffset);
        assertEquals(-2, bfl.mOffset);
        assertTrue(bfl.mLF);
    }
}
