/*
 * Resolves an address expression to the symbols nearest to it and reports each as its name, plus
 * an offset when that is not zero. validate must run first: it insists on exactly one parameter
 * and stores it as the address expression. execute later parses that expression in the current
 * symbol context, looks symbols up in the symbol table through the nested filter, keeps the
 * best-quality ones and joins them one per line.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.engine.symbols.SymbolQuality;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.util.Platform;

import java.util.List;

/**
 * The "info symbol" command.
 *
 */
public class InfoSymbolCommand extends AbstractDSCommand {
	
	/** Allows us to remember the address expression from the command that will be converted
	 *  to an address during 'execute'.
	 */
	private String addressExpr;
	
	/**
	 * Filter that excludes symbols of kind 2 from the results while still
	 * searching all child symbols.
	 */	
	private static class AddressFilter implements ISymbolFilter {

		public boolean returnSymbol(ISymbol symbol) throws DebugException {
			switch (symbol.getKind()) {
			case SymbolKinds.IMAGE:
				return false;
			default:
				return true;
			}
		}

		public List<ISymbol> childrenToSearch(ISymbol symbol) 
				throws DebugException {
			return symbol.findChildSymbols(null);
		}
	}

	/**
	 * @param pe the parsed command
	 * @param handle the internal handle to the command object
	 */
	public InfoSymbolCommand(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(IConnection context, IExecutionContext contextSymbols,
			DSInternalState dsState)
			throws DebugException {

		ICommandResult result = getCommandResult();
		
		// The expression is parsed outside the try block, so a parse failure propagates unchanged
		// rather than becoming the lookup-failure error below.
		IAddress address = parseAddress(dsState.getSymbolContext(contextSymbols), addressExpr);
		
		try {
			List<IAddressRangeSymbol> ranges = context.getSymbolController().getSymbolTable()
					.findNearestSymbolsByAddress(address, new AddressFilter());
			// Narrows the nearest matches to those SymbolQuality ranks best; several symbols may
			// remain, and each is printed on its own line.
			ranges = SymbolQuality.getBestSymbols(ranges);
			
			StringBuilder symbolStringBuffer = new StringBuilder();
			String sep = "";
			
			// -1 marks that no offset has been computed yet; the first symbol that resolves and
			// contains the address fixes the offset, and every later symbol in the list reuses it
			// without its own checks.
			long offset = -1;
			for (IAddressRangeSymbol range : ranges) {
				if (offset == -1) {
					/* Resolve the symbol's address in this context to compute
					 * the offset; symbols without an address, or whose ranges
					 * don't contain the address, are skipped.
					 */
					IAddress from = SymbolUtil.getAddress(range, 
							dsState.getSymbolContext(contextSymbols));
					if (from == null || (range.hasRanges() && 
								!SymbolUtil.inRange(address, range))) {
						continue;
					}
					// For instance, if offsetFrom reports 16 the line reads "name + 16", while a
					// symbol starting exactly at the address gives 0 and shows just its name.
					offset = address.offsetFrom(from);
				}
					
				symbolStringBuffer.append(sep);
				symbolStringBuffer.append(range.getName());
				if (offset != 0) {
					symbolStringBuffer.append(" + ").append(offset);
				}
				// The separator is set only after the first name is appended, so there is no
				// leading or trailing line break.
				sep = Platform.LS;
			}
		
		    // An empty buffer means nothing was found or every candidate was skipped, and the
		    // message then names the parsed address instead.
		    if (symbolStringBuffer.length() != 0) {
		    	result.addInfo(new UnlocalisedMessage(symbolStringBuffer.toString()));
		    } else {
		    	result.addInfo(Messages.NO_SYMBOL_MATCHES
		    			.format(address));
		    }
		} 
		catch (DebugException se) {
			// Any lookup failure is reported as one generic error, and the cause is not passed on.
			throw new DSException(Messages.FAILED_SYMBOL_LOOKUP);
		}
		
					
		return result;		
	}

	@Override
	public void validate(IConnection context) throws DSException {
		List<Parameter> params = getParameters();
		// None and more than one parameter give different errors; after these checks the size-one
		// test below always holds.
		if (params.size() == 0) {
			throw new DSException(Messages.NEED_ADDRESS_ARG);
		} else if (params.size() > 1) {
			throw new DSException(
					Messages.BAD_NUMBER_OF_ARGS
							.format("info symbol", Integer.valueOf(1), //$NON-NLS-1$ 
									"")); //$NON-NLS-1$
		}
		
		if (params.size() == 1) {
			addressExpr = params.get(0).getValue();
		}
	}
}
