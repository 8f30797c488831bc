/*
 * Wraps an updatable progress monitor and, after every increment or completion, replaces its
 * message with the average transfer rate since start. The rate is completed units divided by whole
 * elapsed seconds, shown as bytes, or as kilobytes or megabytes with two decimals. start must be
 * called first, because startTime otherwise stays 0 and the rate comes out near zero.
 */
package com.belbelio.debug.core.engine.image;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.progress.ProgressMonitor;
import com.belbelio.debug.core.engine.progress.UpdatableProgressMonitorWrapper;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.text.IFormattedMessage;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class TransferRateMonitor extends UpdatableProgressMonitorWrapper {
    private static final int KB = 1024;
    private static final int MB = 1024 * 1024;

    private long startTime;

    public TransferRateMonitor(IFormattedMessage name) {
        this(new ProgressMonitor(name));
    }

    public TransferRateMonitor(IUpdatableProgressMonitor monitor) {
        super(monitor);
    }

    @Override
    public synchronized void start(long total) {
        super.start(total);
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public synchronized void increment(long units) {
        super.increment(units);
        updateRate();
    }

    @Override
    public synchronized void completed(long units) {
        super.completed(units);
        updateRate();
    }

    private void updateRate() {
        // Whole seconds, truncated and at least 1, so the first second never divides by zero; 1500
        // ms counts as 1 s.
        long seconds = Math.max(1, (System.currentTimeMillis() - startTime) / 1000);
        long rate = completed() / seconds;

        // Thresholds are strict, so a rate of exactly 1024 is still shown in bytes. For example,
        // 3,000,000 units over 2 s gives 1,500,000, which is above 1,048,576 and is shown as 1.43.
        if (rate > MB) {
            double mb = rate / (double) MB;
            message(Messages.TRANSFERED_DATA_MB.format(format(mb)));
        } else if (rate > KB) {
            double kb = rate / (double) KB;
            message(Messages.TRANSFERED_DATA_KB.format(format(kb)));
        } else {
            message(Messages.TRANSFERED_DATA_BYTES.format(rate));
        }
    }

    /**
     * Uses the default locale's number format, and FLOOR rounding means a shown rate is never
     * higher than the real value.
     */
    private String format(double number) {
        NumberFormat nf = DecimalFormat.getNumberInstance();

        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        nf.setRoundingMode(RoundingMode.FLOOR);

        return nf.format(number);
    }
}
