/*
 * Drives a TPIU formatter through its device: start writes FFCR with fixed bits plus the mode bits
 * and waits for it to run, stop rewrites FFCR in two steps and waits for flush then halt, and an
 * FFSR bit decides whether stopping is possible.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;

/**
 * Class that implements a formatter for a TPIU
 *
 */
public class TPIUTraceFormatter extends TraceFormatter
{
    public TPIUTraceFormatter(ConnectableFormattingFlushingTraceDevice dev) {
        super(dev);
    }

    protected void start(ITraceCapture capture) throws DTSLException {
        m_dev.dtslWriteRegister(FFCR, 0x330 | this.getFormatterModeBitsToSet(),
                Messages.FAILED_TO_START_FORMATTER);
        waitForFormatterToStart();
    }

    protected void stop() throws DTSLException {
        m_dev.dtslRmwRegister(FFCR, 0x1040, 0x1000, Messages.TPIU_DISABLE_FAILED);
        // Under mask 0x1040, the first write leaves bit 0x40 clear and the second sets it, so that
        // bit always goes from clear to set.
        m_dev.dtslRmwRegister(FFCR, 0x1040, 0x1040, Messages.TPIU_DISABLE_FAILED);
        this.waitForFlushToComplete();
        this.waitForFormatterToStop();
    }

    protected boolean canStopFormatter() throws DTSLException {
        int value = m_dev.readRegister(FFSR);
        // Stopping is allowed only when the FFSR_FtNonStop bit reads as zero.
        return (value & FFSR_FtNonStop) == 0;
    }
}
