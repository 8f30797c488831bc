/*
 * Loads an image and then reads its symbols by running a `load` command and a `file` command built
 * from this command's own parameters. The constructor splits the raw parameters between the two
 * sub-commands. It also makes both sub-commands write into this command's result, so their
 * messages and errors appear as one result. `validate` checks the parameter count before
 * delegating to both sub-commands. `execute` runs `load` first and runs `file` only when `load`
 * reported no errors, under one shared progress job.
 */
package com.belbelio.debug.interpreter.ds.commands.file;

import com.belbelio.debug.core.engine.progress.ProgressJob;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.InvalidParametersException;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreter.ds.parser.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the 'load-file' command for debugger shell. This allows
 * loading of an image and the reading of symbols in a single operation. This is
 * equivalent to the 'load' command followed by the 'file' command.
 * 
 */
public class LoadFileCommand extends AbstractDSCommand {

	private final LoadCommand lc;
	private final FileCommand fc;

	/* Keywords */
	protected static final String DEMAND_LOAD = "-demandload";
	protected static final String READ_NOW = "-readnow";

	/**
	 * A Base constructor for LoadFileCommand.
	 * 
	 * @param pc
	 *            the parsed command representing this command.
	 * @param handle
	 *            a command handle for communication with the command shell.
	 */
	public LoadFileCommand(ParsedCommand pc, ICommandHandle handle) {
		super(pc, handle);
		List<Parameter> parameters = pc.getRawParameters();

		String loadCommand = "load";
		String fileCommand = "file";
		List<Parameter> loadParams = new ArrayList<Parameter>();
		List<Parameter> fileParams = new ArrayList<Parameter>();

		// The first parameter, the image path, goes to both sub-commands. For example, "app.axf
		// 0x8000 -readnow" gives `load` the parameters "app.axf 0x8000" and gives `file` the
		// parameters "app.axf 0x8000 -readnow".
		if (parameters.size() > 0) {
			loadParams.add(parameters.get(0));
			loadCommand += " " + parameters.get(0);
			fileParams.add(parameters.get(0));
			fileCommand += " " + parameters.get(0);
			if (parameters.size() > 1) {
				// A second parameter matching either keyword, ignoring case, only affects symbol
				// reading, so `load` never sees it. Any other value is treated as an offset and is
				// passed to both sub-commands.
				if (parameters.get(1).getValue()
						.equalsIgnoreCase(LoadFileCommand.READ_NOW)
						|| parameters.get(1).getValue()
								.equalsIgnoreCase(LoadFileCommand.DEMAND_LOAD)) {
					fileParams.add(parameters.get(1));
					fileCommand += " " + parameters.get(1);
				} else {
					loadParams.add(parameters.get(1));
					loadCommand += " " + parameters.get(1);
					fileParams.add(parameters.get(1));
					fileCommand += " " + parameters.get(1);
				}
				// A third parameter is passed only to `file`.
				if (parameters.size() > 2) {
					fileParams.add(parameters.get(2));
					fileCommand += " " + parameters.get(2);
				}
			}
		}
		ParsedCommand pcl = new ParsedCommand();
		pcl.setParameters(loadParams);
		pcl.setCanonicalLine(loadCommand);
		pcl.setCommand(new Token("load", "load"));
		lc = new LoadCommand(pcl, handle);
		// Sharing this command's result object means messages added by either sub-command are
		// returned by this command's `execute`.
		lc.setCommandResult(getCommandResult());

		ParsedCommand pcf = new ParsedCommand();
		pcf.setParameters(fileParams);
		pcf.setCanonicalLine(fileCommand);
		pcf.setCommand(new Token("file", "file"));
		fc = new FileCommand(pcf, handle);
		fc.setCommandResult(getCommandResult());

	}

	@Override
	public ICommandResult execute(IConnection context,
			IExecutionContext execContext, DSInternalState state)
			throws DebugException {

		// Create a shared progress job
		IUpdatableProgressMonitor monitor = new ProgressJob(context,
				Messages.LOADING_IMAGE_DATA_AND_SYMBOLS.format());
		// The total of 40 is split into two sub-monitors of 20 each, one for loading code and one
		// for loading symbols.
		monitor.start(40);

		try {
			// Pass the progress job to load
			lc.setProgressMonitor(monitor.newSubMonitor(
					Messages.LOADING_CODE_SUB_TASK.format(), 20));
			lc.execute(context, execContext, state);
			// This checks the result that `lc` was given in the constructor, which is also this
			// command's result. Any error from the load therefore stops the symbol read.
			if (!lc.getCommandResult().hasErrors()) {

				// Pass the progress job to file
				fc.setProgressMonitor(monitor.newSubMonitor(
						Messages.LOADING_SYMBOLS_SUB_TASK.format(), 20));
				fc.execute(context, execContext, state);
			}
		} finally {
			// The `finally` block closes the shared progress job even when a sub-command throws.
			monitor.done();
		}
		return getCommandResult();
	}

	@Override
	public void validate(IConnection context, DSInternalState state)
			throws DSException {
		List<Parameter> params = this.getRawParameters();
		// One to three raw parameters are accepted, which matches the path, offset or keyword, and
		// keyword slots split out in the constructor.
		if (params.size() > 3) {
			throw new InvalidParametersException(
					Messages.MULTIPLE_UNSUPPORTED_PARAMETERS);
		} else if (params.size() == 0) {
			throw new InvalidParametersException(Messages.TOO_FEW_PARAMETERS);
		}
		fc.validate(context, state);
		lc.validate(context, state);
	}

}
