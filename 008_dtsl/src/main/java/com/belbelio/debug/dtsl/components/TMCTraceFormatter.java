package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;

/**
 * Manages formatter flush/stop for CSTMC devices.
 */
public class TMCTraceFormatter extends TraceFormatter
{
    /**
     * Constructor.
     * @param dev A CSTMC instance.
     */
    public TMCTraceFormatter(ConnectableFormattingFlushingTraceDevice dev)
    {
        super(dev);
    }

    /**
     * Start the formatter.
     * @param capture The trace capture object taking trace.
     */
    @Override
    protected void start(ITraceCapture capture) throws DTSLException
    {
        Device.RegisterWriteSequence seq = new Device.RegisterWriteSequence();

        // Set the formatter control value for the current mode.
        seq.add(TPIURegisters.FFCR, getFormatterControlVal());

        int ffcrVal;
        if ((capture != null) && (capture.getPostTriggerCaptureSize() != -1))
        {
            ffcrVal = getFormatterControlVal();
            ffcrVal |= TPIURegisters.FFCR_StopFl;
            seq.add(TPIURegisters.FFCR, ffcrVal);
        }

        // Write the sequence to the device in one go.
        m_dev.writeRegisterSequence(seq);
    }

    /**
     * Stop the formatter.
     */
    @Override
    protected void stop() throws DTSLException
    {
        // Set StopFl on flush in request
        int ffcrVal = getFormatterControlVal();
        ffcrVal |= TPIURegisters.FFCR_StopFl;
        m_dev.writeRegister(TPIURegisters.FFCR, ffcrVal);

        // request flush (including trigger if one has been inserted)
        ffcrVal |= TPIURegisters.FFCR_FOnMan;
        m_dev.writeRegister(TPIURegisters.FFCR, ffcrVal);

        // wait for the flush to complete
        waitForFlushToComplete();

        // formatter should now have stopped
        waitForFormatterToStop();
    }

    /**
     * Works out the FFCR value for the current formatter mode.
     *
     * @return FFCR value
     */
    protected int getFormatterControlVal() throws DTSLException{
        if (m_formatter_mode == null)
            throw new DTSLException(Messages.NO_MODE.getLocalisedValue(m_dev.getName()));

        int fmtMode = 0;
        switch (m_formatter_mode) {
        case NORMAL:
            fmtMode |= TPIURegisters.FFCR_EnFTC;
            break;
        case CONTINUOUS:
            fmtMode |= TPIURegisters.FFCR_EnFCont | TPIURegisters.FFCR_EnFTC;
            break;
        default:
            break;
        }

        if (((CSTMC)m_dev).getMode() != CSTMC.Mode.ETF) {
            // flush on trigger
            fmtMode |= TPIURegisters.FFCR_FOnTrig;
            // insert trigger packets into the stream on trigger events
            fmtMode |= TPIURegisters.FFCR_TrigEvt | TPIURegisters.FFCR_TrigIn;
        }

        return fmtMode;
    }

    @Override
    protected boolean canStopFormatter() throws DTSLException
    {
        return true;
    }
}
