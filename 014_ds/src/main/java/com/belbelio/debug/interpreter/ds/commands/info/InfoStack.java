package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.settings.IIntegerSetting;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.InvalidParametersException;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.stack.StackPrinter;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreter.ds.parser.Token;
import com.belbelio.debug.interpreter.ds.settings.BacktraceLimitSetting;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.debug.output.OutputFormatter;

import java.io.CharArrayWriter;
import java.util.LinkedList;

/**
 * The 'Info stack' command.
 *
 */
public class InfoStack extends AbstractDSCommand {

	/**
	 * Whether the local variables of each frame are printed as well
	 * (set by the 'full' parameter).
	 */
	private boolean locals = false;
	
	/**
	 * The optional expression giving the frame selection passed to the
	 * stack printer; when absent the backtrace limit is used.
	 */
	private String expression = null;
	
	private static final String PARAM_FULL = "full";

	/**
	 * @param pe the parsed command
	 * @param handle the internal handle to the command object
	 */
	public InfoStack(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(IConnection context,
			IExecutionContext symbolContext, DSInternalState dsState) throws DebugException {

		// A stack can only be read from a stopped context, so this check must run before any frame
		// lookup.
		checkContextIsStopped(context, symbolContext);

		// execute command
		StackPrinter printer = new StackPrinter();
		if(isOutputJSON())
		{
			printer.setOutputFormatter(OutputFormatter.create(OutputFormatter.Kind.JSON));
		}
		
		ICommandResult result = getCommandResult();
		CharArrayWriter writer = new CharArrayWriter();
		try {
			ISettingsRegistry settings = context.getSettingsRegistry();
			// The cast assumes the setting registered under this key is an IIntegerSetting; any
			// other type fails with a ClassCastException.
			int maxFrames = settings.findSetting(BacktraceLimitSetting.KEY).getValue();
			// With no expression, frameNo equals the backtrace limit, a limit of 0 meaning no limit;
			// otherwise the expression is evaluated as an integer in the current symbol context,
			// and both values go to the printer.
			final int frameNo = (expression == null) ? (maxFrames == 0 ? Integer.MAX_VALUE : maxFrames) : (int)parseInteger(dsState.getSymbolContext(symbolContext), expression);
			 

			printer.printStackFrames(context, dsState, maxFrames, frameNo,
						writer, symbolContext, locals);
		} catch (DebugException de) {
			// Lookup, parse and print failures come back as an error in the result rather than
			// being thrown, and no partial output is added.
			result.addError(de);
			return result;
		}
		
		// format the result and return it
		result.addInfo(new UnlocalisedMessage(writer.toString().trim()));
		return result;
	}

	

	@Override
	public void validate(IConnection context) throws DSException {
		// A leading option whose value starts with '-' is treated as a
		// parameter instead, since the parser cannot know at parse time
		// which command it belongs to.
		if (getOptions().size() > 0) {
			Parameter opt = getOptions().get(0);
			if (opt.getValue().startsWith("-")) {
				getOptions().remove(opt);
				Token t = new Token(opt.getValue(), opt.getQuotedValue());
				Parameter parameter = new Parameter(t, opt.getOffset());
				getParameters().add(parameter);
			}
		}
		
		// Any option still left after the move above is rejected, naming it when there is only
		// one.
		if (getOptions().size() > 0) {
			if (getOptions().size() == 1) {
				throw new InvalidParametersException(Messages.UNSUPPORTED_FLAG.format(getOptions().get(0).getValue()));
			} else {
				throw new InvalidParametersException(Messages.MULTIPLE_UNSUPPORTED_FLAGS);
			}
		}
		
		
		// Work on a copy so removing entries does not change the command's own parameter list.
		LinkedList<Parameter> params = new LinkedList<Parameter>(getParameters());
		while (params.size() > 0) {
			Parameter param = params.remove();
			// 'full' may appear any number of times and in any position; every other value is the
			// frame expression, and only one is allowed.
			if (param.getValue().equals(PARAM_FULL)) {
				locals = true;
			}
			else {
				if (expression != null) {
					throw new InvalidParametersException(Messages.MULTIPLE_UNSUPPORTED_PARAMETERS);
				}
				expression = param.getValue();
			}
		}
	}
}
