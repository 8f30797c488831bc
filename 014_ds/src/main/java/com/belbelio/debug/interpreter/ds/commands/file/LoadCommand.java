package com.belbelio.debug.interpreter.ds.commands.file;

import com.belbelio.debug.core.engine.image.TransferRateMonitor;
import com.belbelio.debug.core.engine.progress.ProgressJob;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IExecSection;
import com.belbelio.debug.core.interfaces.image.IImageControl;
import com.belbelio.debug.core.interfaces.image.ImageDetails;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.InvalidParametersException;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreters.commands.InterpreterImageControl;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.util.HexNumberHelper;

import java.io.File;
import java.util.List;

/**
 * This class represents the 'load' command for debugger shell.
 */
public class LoadCommand extends AbstractFileCommand {

	/**
	 * This is either the caller's monitor wrapped by setProgressMonitor or one created lazily by
	 * getJob. Once set, it is reused for later loads.
	 */
	private IUpdatableProgressMonitor monitor;
	
	/**
	 * A Base constructor for LoadCommand.
	 * 
	 * @param pe the parsed command representing this command.
	 * @param handle a command handle for communication with the command shell.
	 */
	public LoadCommand(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(IConnection context,
			IExecutionContext execContext, DSInternalState state)
			throws DSException {
		// check that we have enough information to physically (call parseFile)
		// try to load the file, to do this the path need to be relative to the
		// CWD if the CWD is set
		parseFileFromArgs(state);
		
		try {
			if (context.getCapabilities().checkIf(ConnectionCapabilities.ALLOW_LOAD)) {
				executeOrUnload(context, execContext, state);
			} else {
				getCommandResult().addError(
						new DSException(Messages.LOAD_COMMAND_NOT_SUPPORTED));
			}
		} catch (DebugException e) {
			throw new DSException(
					Messages.UNABLE_TO_READ_TARGET_CAPABILITIES);
		}
		return getCommandResult();
	}

	/**
	 * Resolves the target file only once. An already set file is kept. Otherwise the parsed path
	 * is resolved through state. With no path, the current symbols file is used, and if there is
	 * none an error is thrown.
	 */
	protected void parseFileFromArgs(DSInternalState state)
			throws InvalidParametersException {
		if (this.file == null) {
			// Path (parsed in validate)
			if (this.path != null) {
				this.file = state.parsePath(this.path);
			}
			// Else try the current image
			else {
				this.file = state.getCurrentSymbolsFile();

				// If its still null then there isn't an image to use
				if (this.file == null) {
					throw new InvalidParametersException(
							Messages.DATA_LOAD_MISSING_FILENAME);
				}
			}
		}
	}

	@Override
	protected void tryExecute(IConnection context,
			IExecutionContext execContext, DSInternalState state)
			throws DebugException {

		// The file is checked before any progress job is created, so a missing or unreadable file
		// fails without showing progress.
		if (!file.exists()) {
			throw new DSException(Messages.UNABLE_TO_FIND_IMAGE.format(file
					.getAbsolutePath()));
		} else if (!file.canRead()) {
			throw new DSException(Messages.FILE_READ_PERMISSIONS.format(file
					.getAbsolutePath()));
		}

		//Determine the image control service
		IImageControl imageControl = InterpreterImageControl.getImageControl(context);
		
		// Determine load information - offset
		IAddress loadOffset = null;

		// Can't parse a null string
		if(loadOffsetExpr != null){
			// parseAddressOffset may yield null. The block below then falls back to a zero offset.
			loadOffset = parseAddressOffset(state.getSymbolContext(execContext),
					loadOffsetExpr);
		}
		
		// If the load offset failed retrieve it from the default address space
		if (loadOffset == null) {
			// Default address space to change offset.
			try {
				IAddressSpace addressSpace = context.getExecutionState().getExecutionAddressSpace(execContext);
				// The zero address of the context's execution address space means the image loads
				// at its own addresses.
				loadOffset = context.getAddressFactory().getZeroAddress(addressSpace);
				
			} catch (DebugException e) {
				throw new DSException(Messages.UNABLE_TO_GET_LOAD_OFFSET, e);
			}
		}

		ImageDetails details = imageControl.loadImage(execContext, getJob(context, state), file, loadOffset, null);

		if(details != null){
			if(details.getSections() != null){
				for (IExecSection section : details.getSections()) {
					final IAddressRange sectionRange = section.getAddressRange();
					final IAddress start = sectionRange.getStart();
					final IAddress end = sectionRange.getEnd();
					// A section with no end address is skipped and not reported.
					if (end != null) {
						// The end address is inclusive. For example, start 0x8000 and end 0x80FF
						// give a size of 0x100.
						final long size = end.offsetFrom(start) + 1;
						String sizeString = HexNumberHelper.longToHexString(size);
						this.getCommandResult().addInfo(
								Messages.LOADED_IMAGE_SECTION.format(section.getName(), start, end, sizeString));
					}
				}
			}
			if(details.getEntryPoint() != null){
				this.getCommandResult().addInfo(
						Messages.IMAGE_START_ADDRESS.format(details.getEntryPoint()));
			}
		}
		
		// Expect target is not currently running
		state.setRunning(false);
	}

	@Override
	public void validate(IConnection context) throws DSException {
		List<Parameter> params = getRawParameters();
		// At most two arguments are accepted: the image path, then the load offset expression.
		// With none, path stays null and parseFileFromArgs falls back to the current symbols file.
		if (params.size() > 2) {
			throw new InvalidParametersException(
					Messages.MULTIPLE_UNSUPPORTED_PARAMETERS);
		} else {
			if (params.size() > 0) {
				super.path = params.get(0).getValue();
			}
			if (params.size() > 1) {
				super.loadOffsetExpr = params.get(1).getValue();
			}
		}
	}

	/**
	 * Let the caller set the progress monitor for this load command
	 */
	public void setProgressMonitor(IUpdatableProgressMonitor monitor) {
		// The caller's monitor is always wrapped, never used directly.
		this.monitor = new TransferRateMonitor(monitor);
	}

	/**
	 * Progress job to use for this load command
	 * 
	 * @return job to use for load
	 */
	private IUpdatableProgressMonitor getJob(IConnection connection,
			DSInternalState state) throws DebugException {
		// Keep a progress job
		if (monitor != null) {
			return monitor;
		}
		// file.getName() needs file to be resolved already, which parseFileFromArgs does before
		// tryExecute runs.
		this.monitor = new ProgressJob(connection, new TransferRateMonitor(
				Messages.LOADING_IMAGE.format(file.getName())));
		return monitor;
	}

	@Override
	protected IFormattedMessage getLoadFailedMessage(File file) {
		return Messages.FAILED_LOAD.format(file.getName());
	}

}
