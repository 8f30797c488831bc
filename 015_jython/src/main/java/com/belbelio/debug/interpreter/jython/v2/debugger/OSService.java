/*
 * Gives Jython scripts OS-level services for one execution context: OS support state, OS version,
 * loaded modules, stop-on-shared-library events, and log capture. Most calls go straight to the
 * engine connection's matching controls. Captured log output arrives through recivedOutput, waits
 * in a FIFO buffer, and scripts read it one line at a time with getLogLine. Scripts get instances
 * from create(), whose proxy hands every IOSService call to an EngineTaskSubmitter holding the
 * real object.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSLogCaptureListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSModule;

import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * Provide OS support for the Debugger object in Jython.
 * Instances are exposed through a proxy created by {@link #create(ExecutionContext)}.
 *
 */
public class OSService extends PerExecutionContext implements IOSService, IOSLogCaptureListener {
    OSService(final ExecutionContext executionContextObject) {
        super(executionContextObject);
    }

    static IOSService create(final ExecutionContext executionContextObject) {
        final OSService oss = new OSService(executionContextObject);
        // The proxy implements only IOSService, so recivedOutput, the IOSLogCaptureListener
        // callback, cannot be reached through it.
        return (IOSService) Proxy.newProxyInstance(
            Debugger.class.getClassLoader(),
            new Class[] { IOSService.class },
            new EngineTaskSubmitter(oss));
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.interpreter.jython.v2.debugger.IOSService#getOSSupport()
     */
    @Override
    public String getOSSupport() throws DebugException {
        // Returns the string form of the connection's OS state object.
        return getConnection().getOSState().toString();
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.interpreter.jython.v2.debugger.IOSService#setOSSupport(boolean)
     */
    @Override
    public void setOSSupport(boolean enable) throws DebugException {
        // Intentionally does nothing.
    }

    /**
     * Lines are kept in arrival order until read, and there is no size limit.
     */
    private Queue<String> logBuffer = new LinkedList<String>();

    public void recivedOutput(String output) {
        logBuffer.add(output);
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.interpreter.jython.v2.debugger.IOSService#getLogLine()
     */
    @Override
    public String getLogLine() throws DebugException {
        try {
            // Each call takes the oldest line off the buffer, so a line is returned once only.
            return logBuffer.remove();
        } catch (NoSuchElementException e) {
            // An empty buffer gives null, not an exception, which lets a script poll until null.
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.interpreter.jython.v2.debugger.IOSService#setLogcapture(boolean)
     */
    @Override
    public void setLogcapture(boolean enable) throws DebugException {
        // Turns capture on or off for the core execution context this service belongs to.
        getConnection().getOSLogControl().setLogCapture(this.executionContext,enable);
    }

    @Override
    public void setStopOnSoLibEvents(boolean enable) throws DebugException {
        getConnection().getDynamicLibraryControl().setStopOnDynamicLinkerBreakpoint(enable);
    }

    @Override
    public List<IOSModule> getModules() throws DebugException {
        return getConnection().getOSModuleControl().listObjects();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.belbelio.debug.interpreter.jython.v2.debugger.IOSService#getOSVersion()
     */
    @Override
    public String getOSVersion() throws DebugException {
        return getConnection().getOSVersion().getDisplayVersion();
    }
}
