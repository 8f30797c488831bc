package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.capabilities.CapabilityNotFoundException;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilityKey;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilityNode;
import com.belbelio.debug.core.interfaces.target.connection.IReset;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.List;

/**
 * Implements the reset command
 * This command optionally takes an argument which is the type of reset we
 * want to use if we wanted a non-standard reset type. Execution will fail
 * if we specify a non-standard type and it is not available
 */
public class ResetCommand extends AbstractDSCommand {
	/**
	 * Defines the reset option we have been instructed to apply
	 */
	private String resetOption;
	
	/**
	 * Constructor
	 * 
	 * @param pe The data string that form this command
	 * @param handle information to allow us to remove ourself from the command list
	 */
    public ResetCommand(ParsedCommand pe, ICommandHandle handle) {
        super(pe, handle);
    }

    /**
     * Reset the specified processor
     */
    @Override
    public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DSException, DebugException {
        // DebugExceptions raised anywhere in the try below are recorded on this result at the end
        // instead of being thrown, so the caller always gets this result back.
        ICommandResult result = getCommandResult();

        // @todo it could be useful to "mark" the queues/displays on a target after a reset
       
        try {
            // if we have selected a particular reset option try to find the
            // matching capability, otherwise we don't specify a capability
            // and use default behaviour
            ICapabilityKey<Boolean> resetType =  null;
         
            // resetOption is set only when validate saw exactly one argument. When it is null,
            // resetType stays null and the connection's default reset is used.
            if(resetOption != null)
            {
                // try to find a capability whose id starts with the reset option. If this fails we'll fallback to
                // finding "reset.<resetoption>"
                try
                {
                    ICapabilityNode<Boolean> resetOptions = context.getCapabilities().getCapability(ConnectionCapabilities.EXECUTION_RESET_OPTIONS);
                    for (ICapabilityNode<?> cap : resetOptions.getChildren()) {
                        // Case-insensitive prefix match against the child capability ids. The
                        // first child in getChildren order that matches wins, so a short option
                        // can select whichever longer id comes first.
                        if(cap.getKey().getId().toLowerCase().startsWith(resetOption.toLowerCase()))
                            {
                            // found a match for the reset option
                                resetType = (ICapabilityKey<Boolean>)cap.getKey();
                                // Later children are not checked, even if they would also match.
                                break;
                            }
                    }
                }
                catch(CapabilityNotFoundException cne)
                {
                    // if the capabilities aren't set the connection count have been opened & had no capabilities
                    throw new DSException(Messages.NO_RESET_CAPABILITIES_AVAILABLE, cne);
                }
                catch(DebugException de)
                {
                   // if the enquire fails the connection must not be open
                    throw new DSException(Messages.NO_RESET_CAPABILITIES_AVAILABLE, de);
                }

                // didn't find a reset option match? Look for reset.<resetoption>
                if(resetType == null)
                {
                    try
                    {
                        // Second pass: an option given without its prefix is retried as
                        // "reset.<option>". For example, "hw" is tried as "reset.hw", which also
                        // matches any id starting with "reset.hw".
                        String prefixedResetOption = "reset." + resetOption;
                        ICapabilityNode<Boolean> resetOptions = context.getCapabilities().getCapability(ConnectionCapabilities.EXECUTION_RESET_OPTIONS);
                        for (ICapabilityNode<?> cap : resetOptions.getChildren()) {
                            if(cap.getKey().getId().toLowerCase().startsWith(prefixedResetOption.toLowerCase()))
                                {
                                // found a match for the prefixed reset option
                                    resetType = (ICapabilityKey<Boolean>)cap.getKey();
                                    break;
                                }
                        }
                    }
                    catch(CapabilityNotFoundException cne)
                    {
                        // if the capabilities aren't set the connection count have been opened & had no capabilities
                        throw new DSException(Messages.NO_RESET_CAPABILITIES_AVAILABLE, cne);
                    }
                    catch(DebugException de)
                    {
                       // if the enquire fails the connection must not be open
                        throw new DSException(Messages.NO_RESET_CAPABILITIES_AVAILABLE, de);
                    }
                }
                
                // if we did not locate an associated capability we are unable to continue, display
                // an error
                if(resetType == null)
                {
                    // Reached only when neither pass matched. No reset is attempted for an unknown
                    // option.
                    throw new DSException(Messages.RESET_CAPABILITY_NOT_AVAILABLE.format(resetOption));
                }
            }

            IReset resetControl = null;
            try
            {
               // A DebugException here is swallowed, so a failed lookup is reported the same way
               // as an unsupported reset.
               resetControl = context.getReset();
            }
            catch(DebugException e)
            {}
            
            // a null result means reset is not supported
            if(resetControl == null)
            {
                throw new DSException(Messages.RESET_NOT_SUPPORT);
            }
            // A null resetType here means the default reset.
            resetControl.reset(execContext, resetType);
            
            //Reset the dynamic library information as assuming it is created now it must be loaded
            if (context.getCapabilities().checkIf(ConnectionCapabilities.HAS_SHARED_OBJECTS))
            {
                //Clear the current context and wait for a new one after the reset
                IExecutionContext remember;
                // Skipped when no execution context was supplied; the library reset below then
                // receives null.
                if (execContext != null)
                {
                    // Clearing first makes the loop wait for a context published after the reset
                    // rather than accept the pre-reset one.
                    state.setCurrentExecutionContext(null);
                    
                    remember = null;
                    
                    // There is no timeout; only a new context or a cancelled event manager ends
                    // this loop.
                    while (remember == null)
                    {
                        remember = state.getCurrentExecutionContext();
                        
                        if (remember == null)
                        {
                            /*
                             * We have no current context lets wait to see if we have any. We might
                             * not be presented with any until after the reset.  If we end up 
                             * waiting for a while, check for cancellation and throw an exception.
                             */
                            context.getEventManager().join();
                            
                            // The cancellation check runs after every join. The DebugException
                            // thrown here is caught below and added to the result.
                            if (context.getEventManager().isCancelled())
                            {
                                throw new DebugException(Messages.RESET_CANCELLED);
                            }
                        }
                        else
                        {
                            /*
                             * We have a new context. Cache it as that is how our user would expect
                             * us to behave.
                             */
                            execContext = remember;
                        }
                    }
                }
                
                //Now reset the library information
                context.getDynamicLibraryControl().reset(execContext);
            }          

            // @TODO - if reset was *HW Debug is not working for v6-M, ask engine to download vector table with
            // allow reset if reset was SRST, make sure MMU maintains settings
            
        } catch(DebugException ex) {
            result.addError(ex);
        }

        return result;
    }

    /**
     * Validate the command
     */
    @Override
    public void validate(IConnection context) throws DSException {
        List<Parameter> params = getParameters();

        // At most one argument is accepted; none means the default reset.
        if(params.size() > 1) throw new DSException(Messages.BAD_NUMBER_OF_ARGS.format("reset", 1, ""));
        if(params.size() == 1)
        {
            resetOption = params.get(0).getValue();
        }            
    }
}
