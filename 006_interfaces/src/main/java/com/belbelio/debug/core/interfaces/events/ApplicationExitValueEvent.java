package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Reports the exit code of the application.
 *
 */
public class ApplicationExitValueEvent extends AbstractExecutionContextEvent
{
    private final int exitCode;
    private final int signal;

    public ApplicationExitValueEvent(@NonNull IConnection connection,
                                     @NonNull IExecutionContext execContext,
                                     long exitCode,
                                     long signal)
    {
        super(connection, execContext);

        // Narrowing keeps only the low 32 bits of each long value.
        this.exitCode = (int) exitCode;
        this.signal = (int) signal;
    }

    /**
     * Determine whether the application exited, or the process was terminated.
     * 
     * @return true if the application exited.
     */
    public boolean exited()
    {
        // Only a signal of zero counts as a normal exit; any other value, even a negative one,
        // means termination by signal.
        if (signal == 0)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Determine whether the application exited, or the process was terminated.
     * 
     * @return true if the application was terminated due to a signal.
     */
    public boolean signaled()
    {
        return !exited();
    }

    /**
     * Retrieve the exit value of the process.
     *
     * @return the exit value of the process.
     *         
     * @see #exited()
     */
    public int getExitCode()
    {
        return exitCode;
    }

    /**
     * Retrieve the signal that caused the process to terminate.
     * 
     * @return a signal number. A value of 0 means that the
     *         process did not terminate, but exited normally.
     *         
     * @see #exited()
     */
    public int getSignal()
    {
        return signal;
    }
    
    /**
     * Retrieve the exit status of the process in the traditional POSIX format.
     * So bits 0 - 7 represent the signal, and bits 8 - 15 represent the exit
     * code.
     * 
     * @return the exit status.
     */
    public int getStatus()
    {
        // The exit code is shifted into bits 8 and up, and the signal stays in the low bits. Exit
        // code 3 with signal 0 gives 768; exit code 0 with signal 9 gives 9.
        return (exitCode << 8) | signal;
    }

    @Override
    public String toString()
    {
        // Uses the same zero-signal test as exited().
        if (signal == 0)
        {        
            return super.toString()+" because Application Exited with a value of "+exitCode; //$NON-NLS-1$
        }
        else
        {
            return super.toString()+" because Application Terminated with signal "+signal; //$NON-NLS-1$
        }
    }
}
