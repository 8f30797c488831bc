package com.belbelio.debug.interpreter.ds.commands.exec;

import com.belbelio.debug.core.engine.image.TransferRateMonitor;
import com.belbelio.debug.core.engine.progress.ProgressJob;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.image.IImageControl;
import com.belbelio.debug.core.interfaces.image.ImageException;
import com.belbelio.debug.core.interfaces.image.ImageProperties;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.RuntimeParametersControl;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.util.Tuple;

import java.io.File;
import java.io.IOException;

/**
 * Restarts execution of an executable program. This may have the effect of starting the program, or it may restart
 * execution if it was already in progress - depending upon the particular target hardware. Your debugger will warn you
 * if it is unable to restart execution using the run command for the particular type of target hardware you are using.
 * 
 * <pre>
 * (gdb) |run| [args]
 * 
 * Start your program. 
 * </pre>
 * 
 *  
 */
public class RunCommand extends AbstractDSCommand
{
	private static final Log log = LogFactory.getLog(RunCommand.class);
	
	/**
	 * Constructor for this command
	 * 
	 * @param pe the parsed command info
	 * @param handle the command handle
	 */
	public RunCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}
	
	
	/**
	 * Sub-classes can use this to perform post reset work.
	 * When called this function must return true if no further work or synchronisation
	 * with the entry point is required. If synchronisation with the entry point is
	 * required then this method should return false.
	 * 
	 * @param context the connection context for this command
	 * 
	 * @param execContext the execution context for this command
	 * 
	 * @param state the current interpreter state
	 * 
	 * @return true if further work is not required and synchronisation does not need to be performed,
	 * false if further work is required and synchronisation still needs to be performed.
	 * 
	 * @throws DSException if an interpreter error occurred during work
	 * 
	 * @throws DebugException if an error occurred when performing post reset work
	 */
	protected boolean performPostResetWork(IConnection context, IExecutionContext execContext, DSInternalState state) throws DebugException
	{
		// The default does no post-reset work. A false return means setTargetRunning always goes
		// on to run the target.
		return false;
	}

	
	
	/**
	 * Sets the target to be running on the current connection
	 * 
	 * @param context the connection context for this command
	 * 
	 * @param execContext the execution context for this command
	 * 
	 * @param state the current interpreter state
	 * 
	 * @throws DebugException if the attempt to start running failed
	 */
	private void setTargetRunning(IConnection context, IExecutionContext execContext, DSInternalState state) throws DebugException
	{
		String params = getParamsAsString();
		
		// Arguments are only sent when some were given. Without ALLOW_ARGS a warning is added, but
		// the run still goes ahead.
		if(params != null && !params.isEmpty()) {
			if (!context.getCapabilities().checkIf(com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities.ALLOW_ARGS))
			{
				addWarning(Messages.ARGUMENTS_NOT_SET.format());
			}
			else
			{
				try
				{
					// Arguments go to the interpreter's current execution context, not the
					// execContext parameter. A target that cannot take them is silently ignored.
					context.getRuntimeParametersControl().setProperty(state.getCurrentExecutionContext() , RuntimeParametersControl.SEMIHOSTING_ARGS, params);
				}
				catch(FeatureNotSupportedException e)
				{
					// No support for arguments
				}
			}
		}
		
		boolean outputStartMessage = false;
		// Already running is reported as an error in the result, and nothing else is done. No
		// exception is thrown.
		if (context.isRunning(execContext))
		{
			getCommandResult().addError(new DSException(Messages.COMMAND_NOT_POSSIBLE_WHEN_RUNNING));// could not start, we are running...
		}
		else
		{
			// so if we are stopped and not at the start, we reset the processor and then set the PC to entry point
			if(state.isRunning() || state.isExecutionFinished())
			{
				if (context.getCapabilities().checkIf(ConnectionCapabilities.SUPPORT_APP_RESTART))
				{
					if(state.isRunning())
					{
						log.info(Messages.ALREADY_RUNNING_SO_RESTART);
					}
					context.getReset().reset(execContext, ConnectionCapabilities.SUPPORT_APP_RESTART);// simple, restart the application, everything else will be handled by the model context
					if(execContext != null)
					{
						// Clearing the current context first makes the loop below wait for the
						// restart to publish a new one. Without it, the loop would exit at once
						// with the old context.
						state.setCurrentExecutionContext(null);
						execContext = null;
						// have to wait for this to restart...
						while(state.getCurrentExecutionContext() == null)
						{
							// Blocks until the next event. Cancelling the event manager is the
							// only way out other than a new current context arriving.
							context.getEventManager().join();
							if(context.getEventManager().isCancelled())
							{
								throw new DebugException(Messages.START_OPERATION_CANCELLED);
							}
						}
						//we have this here as if the executing context.  In gdb in running this is implicitly selected
						//however in the ds interactive states we have to explicitly set this.
						execContext = state.getCurrentExecutionContext();
						
						outputStartMessage = true;
					}
				}
				else
				{
					// Without app restart, the target is stopped and the last image is reloaded.
					// The reload only happens if that image was downloaded to the target.
					context.getRunControl().stop(execContext);
					// stop, then reload the last image if it was downloaded to the target
					if( context.getCapabilities().checkIf(ConnectionCapabilities.ALLOW_LOAD) && context.getImageControl().wasLastImageDownloadedToTarget())
					{
						if(state.isRunning())
						{
							log.info(Messages.ALREADY_RUNNING_SO_RESTART);
						}
						restartImage(context, execContext);
					}
					
				}
				
				// Shared objects are reset on both restart paths, before any post-reset work.
				if(context.getCapabilities().checkIf(ConnectionCapabilities.HAS_SHARED_OBJECTS))
				{
					// reset the shared objects, if any
					context.getDynamicLibraryControl().reset(execContext);
				}
			}
			
			
			// Post-reset work runs before the entry point is set. A true result skips the final
			// run but still prints the start message.
			boolean finished = performPostResetWork(context, execContext, state);
			if(context.getCapabilities().checkIf(ConnectionCapabilities.ALLOW_SETTING_OF_ENTRY_POINT))
			{
				IAddress entryPoint = context.getImageControl().getEntryPoint();
				if(entryPoint == null)
				{
					// With no entry point, no images and no symbols file, the command fails.
					// Otherwise the zero address of the execution address space is used as the
					// entry point.
					if(context.getImageControl().getImages().isEmpty() && state.getCurrentSymbolsFile() == null)
					{
						addError(new DebugException(Messages.NO_ENTRY_POINT));
						return;
					}
					else
					{
						// we can start from zero anyway
						entryPoint = context.getExecutionState().getExecutionAddressSpace(execContext).getZeroAddress();
						log.warn(Messages.NO_ENTRY_POINT_ASSUMING_ZERO, entryPoint);
					}
				}
				//we now set the entry point on all active execution contexts
				for (IExecutionContext execCtx : context.listActiveExecutionContexts())
				{
	                // Only contexts that are stopped normally get the entry point. Contexts that
	                // are powered down, held in reset, paused or running are skipped.
	                if(!context.isPoweredDown(execCtx) && !context.isHeldInReset(execCtx) && !context.isPaused(execCtx) && !context.isRunning(execCtx))
	                {
	                    context.getExecutionState().setEntryPoint(execCtx, entryPoint);
	                }
				}
				outputStartMessage = true;
			}
			if(outputStartMessage || finished)
			{
				IFormattedMessage msg = null;
				try
				{
					// If getCanonicalPath throws, msg stays null and the no-symbols message is
					// logged instead.
					if(state.getCurrentSymbolsFile() != null)
					{
						msg = Messages.RUNNING_PROGRAM.format(state.getCurrentSymbolsFile().getCanonicalPath());
					}
				}
				catch(IOException io)
				{
					// Should not happen.
				}
				if(msg == null) {
					log.info(Messages.NO_SYMBOLS_LOADED.format());
				}
				else
				{
					log.info(msg);
					log.info(Messages.RUNNING_FROM_ENTRY_POINT);
				}
			}

			if(!finished)
			{
				context.getRunControl().run(execContext, false);
			}
		}
	}

	/**
	 * Executes the run command.
	 * 
	 * @param context the connection context for this command
	 * 
	 * @param execContext the execution context for this command
	 * 
	 * @param state the current interpreter state
	 * 
	 * @return the result of the command
	 * 
	 * @throws DSException if the command execution has an error
	 */
	@Override
	public ICommandResult execute(final IConnection context, final IExecutionContext execContext, final DSInternalState state) throws DSException
	{
		ICommandResult result = getCommandResult();  
		
		try
		{
            // We stick this in an engine job it can take some considerable time
		    // and we do not want to block all other access.
		    context.execute(new IEngineTask<DebugException, Void>()
		    {   
		        @Override
		        public Void run() throws DebugException
		        {
		            setTargetRunning(context, execContext, state);
		            return null;
		        }
		    });
		}
		catch(DebugException de)
		{
		    result.addError(de);
		}
		
		return result;
	}
	
	/**
	 * Restarts the program loaded in the debugger using the properties that were used to load it initially.
	 * 
     * @param execContext to restart.
	 * @param connection the connection to restart
	 * @throws DebugException 
	 */
	public void restartImage(IConnection connection, IExecutionContext execContext) throws DebugException 
	{
		// Without ALLOW_LOAD this returns quietly and nothing is reloaded.
		if(!connection.getCapabilities().checkIf(ConnectionCapabilities.ALLOW_LOAD)) 
			return;
	
		final IImageControl imageControl = connection.getImageControl();
											
		Tuple<File, IAddress> imageInfo = imageControl.getLastImageLoaded();
		
		if(imageInfo == null) //no image loaded to re-load
		{
			throw new DebugException(com.belbelio.debug.core.engine.Messages.CANT_RESTART_WITHOUT_FILE);
		}
		
		// ta is the image file, and tb is the base address it was last loaded at.
		final File image = imageInfo.ta;
		
		// Reloads code and register values but not symbols. It appends, and loads at the same base
		// address as last time.
		ImageProperties properties = new ImageProperties();
		properties.setProperty(ImageProperties.LOAD_CODE, true);
		properties.setProperty(ImageProperties.LOAD_SET_REGS, true);
		properties.setProperty(ImageProperties.LOAD_SYMBOLS, false);
		properties.setProperty(ImageProperties.LOAD_APPEND, true);
		properties.setProperty(ImageProperties.BASE_ADDRESS, imageInfo.tb);
		
		IUpdatableProgressMonitor job = new ProgressJob(connection, new TransferRateMonitor(Messages.LOADING_IMAGE.format(image.getName())));
		try
		{
			imageControl.loadImage(execContext, job, image, properties);
		}
		catch (IOException e)
		{
			// IO failures during the load become an ImageException with the cannot-load message.
			throw new ImageException(com.belbelio.debug.core.engine.Messages.CANT_LOAD, e);
		}
	}
	
	

	/**
	 * Validation for the run command
	 * 
	 * @param context the connection context
	 * 
	 * @throws DSException if we could not validate
	 * 
	 * @see com.belbelio.debug.interpreter.ds.commands.IDSCommand#validate(com.belbelio.debug.core.interfaces.connection.IConnection)
	 */
	@Override
	public void validate(IConnection context) throws DSException
	{
		// no check really, the command might start the process itself...
	}

}
