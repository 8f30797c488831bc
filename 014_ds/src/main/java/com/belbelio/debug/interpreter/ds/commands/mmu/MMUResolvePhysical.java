/*
 * Translates a virtual address expression to its physical address through the connection's MMU
 * control and reports both addresses. validate must run first: it joins the parameters into the
 * expression string that execute later parses. execute evaluates that string against the symbol
 * context of the execution context, then asks the MMU control to resolve it. Parse failures and a
 * missing MMU control both end in a DSException.
 */
package com.belbelio.debug.interpreter.ds.commands.mmu;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * This class defines the "mmu rphy" command.
 */
public class MMUResolvePhysical extends AbstractDSCommand
{
	/**
	 * Stays null until validate runs, and execute parses whatever validate stored here.
	 */
	private String virtualAddressExpr = null;

	/**
	 * @param pe Parsed command element.
	 * @param handle Command handle.
	 */
	public MMUResolvePhysical(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	/**
	 * @see com.belbelio.debug.interpreter.ds.commands.AbstractCommand#execute(IConnection, IExecutionContext,
	 *      com.belbelio.debug.interpreter.ds.DSInternalState)
	 */
	@Override
	public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DebugException
	{
		IAddress virtualAddress;
		try
		{
			ISymbolContext symbolContext = state.getSymbolContext(execContext);
			virtualAddress = parseAddress(symbolContext, virtualAddressExpr);
		}
		catch (DebugException ae)
		{
			// Evaluation errors are rewrapped as DSException, carrying only the formatted message.
			throw new DSException(ae.getFormattedMessage());
		}

		// Resolve physical address
		if (context.getMMUControl() == null)
		{
			// This check comes after parsing, so a bad expression is reported before a missing
			// MMU.
			throw new DSException(Messages.NO_MMUSUPPORT);
		}
		IAddress physicalAddress = context.getMMUControl().resolvePhysicalAddress(execContext, virtualAddress);
		// The output line pairs the parsed virtual address with its resolved physical address.
		result.addInfo(Messages.PHYSICAL_ADDRESS_OF.format(virtualAddress, physicalAddress));

		return result;
	}

	/**
	 * @see com.belbelio.debug.interpreter.ds.commands.AbstractCommand#validate(IConnection, DSInternalState)
	 */
	@Override
	public void validate(IConnection context, DSInternalState state) throws DSException
	{
		// Remove any spaces before or after the parameter and re-attach all of the parameters, to allow for
		// expressions such as vir_thread->msg.
		StringBuilder b = new StringBuilder();
		for (Parameter param : getParameters())
		{
			// Values are concatenated with nothing between them, so the parameters "a", "+" and
			// "1" become "a+1". With no parameters the expression is empty.
			b.append(param.getValue());
		}
		virtualAddressExpr = b.toString();
	}
}
