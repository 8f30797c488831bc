/*
 * Collects the resources of one debug service session as they are created and releases them
 * together. The setters and each release step lock the same monitor, but dispose itself does not,
 * so each step takes the lock separately. Dispose always runs the steps in this order: terminate
 * the single threader, close the device connection's stdout and stderr streams, disconnect the
 * root connection, then remove the session log appenders. Failures inside a step are swallowed, so
 * the later steps still run.
 */
package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMConnectionProperties;
import com.belbelio.debug.core.interfaces.target.connection.IRootTargetConnection;
import com.belbelio.debug.logging.LogFactory;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Notes about dispose methods:
 * - guarded by this;
 * - they don't throw exceptions; failures are not important.
 */
public class DebugServiceDisposables {
    private IRootTargetConnection rootConnection;
    private IConnection deviceConnection;
    private SingleThreader singleThreader;

    public DebugServiceDisposables() {
    }

    public synchronized void setRootConnection(IRootTargetConnection rootConnection) {
        this.rootConnection = rootConnection;
    }

    public synchronized void setDeviceConnection(IConnection deviceConnection) {
        this.deviceConnection = deviceConnection;
    }

    public synchronized void setSingleThreader(SingleThreader singleThreader) {
        this.singleThreader = singleThreader;
    }

    private synchronized void disposeLogAppender() {
        LogFactory.removeSessionAppenders();
    }

    private synchronized void disposeRootConnection() {
        if (rootConnection != null) {
            try {
                rootConnection.disconnect();
            } catch (DebugException e) {}
            // Cleared after the disconnect attempt, so a second dispose skips this step.
            rootConnection = null;
        }
    }

    private synchronized void disposeSingleThreader() {
        if (singleThreader != null) {
            // The field is not cleared, so a repeated dispose calls terminate again.
            singleThreader.terminate();
        }
    }

    private synchronized void disposeDeviceConnection() {
        if (deviceConnection != null) {
            try {
                ConnectionProperties props = deviceConnection.getProperties();

                // Only streams present in the connection properties are closed.
                if (props.contains(ARMConnectionProperties.STDOUT)) {
                    OutputStream stdout = props.getProperty(ARMConnectionProperties.STDOUT);
                    stdout.close();
                }
                if (props.contains(ARMConnectionProperties.STDERR)) {
                    OutputStream stderr = props.getProperty(ARMConnectionProperties.STDERR);
                    stderr.close();
                }
            } catch (DebugException e) {
            } catch (IOException e) {
            } finally {
                // Runs even when reading the properties or closing a stream fails, and drops the
                // reference. The monitor is reentrant, so calling the synchronized setter here
                // does not block.
                setDeviceConnection(null);
            }
        }
    }

    public void dispose() {
        disposeSingleThreader();
        disposeDeviceConnection();
        disposeRootConnection();
        disposeLogAppender();
    }
}
