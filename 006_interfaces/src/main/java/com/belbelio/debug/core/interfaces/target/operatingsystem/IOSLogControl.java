package com.belbelio.debug.core.interfaces.target.operatingsystem;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * Extends IOSSubControl, so enable, disable and cleanup calls also apply to logging. The capture
 * mode is set with a context but read back without one, as a single flag. Captured text reaches
 * listeners through recivedOutput.
 */
public interface IOSLogControl extends IOSSubControl{
	/**
	 * @param context      to perform the request from
     * @return The contents of log buffer for the operating system
	 * @throws DebugException
     */
	public String getBufferContents(IExecutionContext context) throws DebugException;

    /**
     * The current set of operating system logging being captured
     * @param context  to perform the request from
     * @param captureAll	<code>true</code> if all messages should be captured, regardless of verbosity level
     * @throws DebugException
     */
    public void setLogCapture(IExecutionContext context, boolean captureAll) throws DebugException;

    /**
     * @return <code>true</code> If everything should be captured regardless of verbosity, <code>false</code>
     * if only the verbosity level set should be captured
     */
    public boolean isLogCapture();

    /**
     * Called clients who wish to be informed of
     * @param listener
     */
    public void addLogCaptureListener(IOSLogCaptureListener listener);

    /**
     * Removed a listener which was previously registered with {@link #addLogCaptureListener(IOSLogCaptureListener)}
     * @param listener
     */
    public void removeLogCaptureListener(IOSLogCaptureListener listener);

}
