/*
 * Builds a new stack frame from the previous one using DWARF call frame information. getFrame
 * wraps the previous frame in a new StackFrame and runs a DwarfStackFrameEvaluator over the stored
 * FDE and CIE at the previous frame's program address. It then installs the resulting register
 * rules on the new frame. Inlined frames are stepped over when the address is chosen.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.stack;

import com.belbelio.debug.core.engine.stack.InlinedFunctionStackFrame;
import com.belbelio.debug.core.engine.stack.StackFrame;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfParser;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameDecoder;
import com.belbelio.debug.core.interfaces.stack.IStackFrameRegisterRules;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

/**
 * Wrapper for Dwarf Stack Frame Evaluation
 *
 */
public class DwarfStackFrameDecoder implements IStackFrameDecoder
{
    private Log log = LogFactory.getLog(DwarfStackFrameDecoder.class);

    DwarfCommonInformationEntry commonInformationEntry;
    DwarfFrameDescriptionEntry frameDescriptionEntry;
    DwarfParser parser;

    public DwarfStackFrameDecoder(DwarfParser parser, DwarfCommonInformationEntry commonInformationEntry,
            DwarfFrameDescriptionEntry frameDescriptionEntry)
    {
        this.parser = parser;
        this.commonInformationEntry = commonInformationEntry;
        this.frameDescriptionEntry = frameDescriptionEntry;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.stack.IStackFrameDecoder#getFrame(com.belbelio.debug.core.interfaces.stack.IStackFrame)
     */
    @Override
    public IStackFrame getFrame(IStackFrame previousFrame) throws DebugException
    {
        // Stays null when there is no previous frame or when evaluation throws a DebugException.
        IStackFrame frame = null;
        if (previousFrame != null)
        {
            try
            {
                // A new evaluator is made on each call, so no evaluation state carries over from
                // one frame to the next.
                DwarfStackFrameEvaluator stackFrameEvaluator = new DwarfStackFrameEvaluator(this.parser,
                        this.frameDescriptionEntry, this.commonInformationEntry);
                IStackFrame stackFrame = new StackFrame(previousFrame);
                IStackFrameRegisterRules registerRules =
                    stackFrameEvaluator.evaluate(stackFrame, getPreviousAddress(previousFrame), previousFrame);
                // Rules are installed only after evaluate returns, so if it throws, the partly
                // built frame is dropped.
                stackFrame.getStackFrameRegisterRules().setRegisterRules(registerRules);
                frame = stackFrame;
            }
            catch (DebugException de)
            {
                // Only DebugException is caught and logged at debug level; other exceptions still
                // reach the caller.
                this.log.debug(de);
            }
        }
        return frame;
    }

    /**
     * Recurses through InlinedFunctionStackFrame links to the first frame that is not inlined. For
     * example, two nested inlined frames over an ordinary frame yield that ordinary frame's
     * program address, and a chain ending in null yields null.
     */
    private IAddress getPreviousAddress(IStackFrame previousFrame) throws DebugException
    {
        IAddress address = null;
        if (previousFrame != null) {
            if (previousFrame instanceof InlinedFunctionStackFrame) {
                InlinedFunctionStackFrame frame = (InlinedFunctionStackFrame) previousFrame;
                address = getPreviousAddress(frame.getPreviousStackFrame());
            } else {
                address = previousFrame.getProgramAddress();
                
            }
        }
            
        return address;
    }
}
