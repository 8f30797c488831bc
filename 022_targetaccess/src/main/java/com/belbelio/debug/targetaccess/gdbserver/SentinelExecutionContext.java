package com.belbelio.debug.targetaccess.gdbserver;

import com.belbelio.debug.core.interfaces.target.operatingsystem.AbstractExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.targetaccess.device.Messages;

/**
 * Represents a placeholder ExecutionContext used by the gdbserver support.
 */
public class SentinelExecutionContext extends AbstractExecutionContext
{

    /** Unique ID for the sentinel EC **/
    static public final long IDENTIFIER = -0x10b;
    
    /**
     * The constructor is private, so this is the only instance and callers can compare against it
     * by identity.
     */
    public final static IExecutionContext SINGLETON = new SentinelExecutionContext();

    private SentinelExecutionContext()
    {
        // The identifier is a fixed negative constant shared by every use of the sentinel.
        super(IDENTIFIER, ExecutionContextKind.USER_PROCESS, null);    
    }

    /**
     * Returns a reasonable name to display for the sentinel
     * 
     * @return sentinel name
     * 
     */
    @Override
    public String getName()
    {
        // The name is looked up again on each call, so it follows the current localisation.
        return Messages.GDBSERVER_SENTINEL_NAME.getLocalisedValue();
    }   
}
