package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.interfaces.IConfiguration;

/**
 * Abstract implementation of the class used to describe a Processor's
 * trace capture port.
 */
@Deprecated
public abstract class AbstractTraceCapture extends ConnectableTraceCaptureBase {
    /**
     * Constructs an AbstractTraceCapture.
     *
     * @param configuration the {@link IConfiguration} in which this
     *                      device is instantiated.
     * @param name          the device instance name.
     */
    public AbstractTraceCapture(IConfiguration configuration, String name) {
        // Adds no behaviour beyond ConnectableTraceCaptureBase. It passes the configuration and
        // name straight through.
        super(configuration, name);
    }
}
