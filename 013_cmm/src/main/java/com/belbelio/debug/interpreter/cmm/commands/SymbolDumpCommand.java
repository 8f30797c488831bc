/*
 * Dumps the symbol table of the connection as text. Execution fetches the root symbol and walks
 * the tree depth first, adding one info message per symbol to the command result, indented with
 * one tab per level. A DebugException raised during lookup or traversal is rethrown as a
 * CMMException carrying UNABLE_TO_PRINT_SYMBOLS.
 */
package com.belbelio.debug.interpreter.cmm.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;

/**
 * Implementation to dump the symbolic information for debugging purposes.
 */
public class SymbolDumpCommand extends AbstractCMMCommand {

	@Override
    protected void doInitialize() {}

	@Override
	public ICommandResult executeImpl(IConnection context, final CMMInternalState state) throws CMMException{

		try {
            // The root is printed with no tab, its children with one, grandchildren with two.
            final int indent = 0;
			final ISymbol rootSymbol = context.getSymbolController().getSymbolTable().getRootSymbol();
			
			printSymbols(rootSymbol, indent, getCommandResult());
		} catch (DebugException e) {
			throw new CMMException(Messages.UNABLE_TO_PRINT_SYMBOLS, e);
		}
		
		return getCommandResult();
	}

	/**
	 * Pre-order recursion: a null symbol adds nothing, otherwise its own line goes in before any
	 * child's line, so the output reads as an outline.
	 */
	private void printSymbols(ISymbol currentSymbol, final int indent, ICommandResult commandResult) throws DebugException{	
		if (currentSymbol != null){
				StringBuilder spaces = new StringBuilder();
				for (int i = 0; i < indent; i ++){
					spaces.append('\t');
				}
			commandResult.addInfo(new UnlocalisedMessage(spaces.toString() + currentSymbol.toString()));
			
			for (ISymbol child : currentSymbol.findChildSymbols(null)) {
				printSymbols(child, indent + 1, commandResult);
			}
		}
	}
}
