/*
 * Lists the source files named in the connection's symbol data, one per line. If the source
 * location table is empty, execute prints a notice instead. Otherwise it gets the files from the
 * location search and asks the source locator to resolve them. It prints each file's local path
 * when one was found, or the full recorded path when not. validate rejects any argument.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.sources.ISourceFileLocate;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationSearch;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;

import java.util.Collection;

/**
 * Command to print out information about sources.
 */
public class InfoSourcesCommand extends AbstractDSCommand {

	public InfoSourcesCommand( ParsedCommand pe, ICommandHandle handle ) {
		super( pe, handle );
	}

	@Override
	public ICommandResult execute( IConnection context, IExecutionContext executionContext, DSInternalState additionalState ) throws DSException, DebugException {
		ICommandResult info = getCommandResult();
		if( !( context.getSymbolController().getSourceLocationTable().isSourceLocationTableEmpty() ) ) {
			ISourceFileLocate locate = context.getSymbolController().getSourceLocate();
			
			ISourceLocationSearch search = context.getSymbolController().getSourceLocationSearch();

			Collection<ISourceFileName> sources = search.listSourceFiles();
			info.addInfo( Messages.SOURCES_WITH_SYM_MSG.format() );
			// The lookup runs on the whole collection before printing, and entries it leaves
			// without a local path fall back to their full path.
			locate.findSourceFiles( sources );
			for( ISourceFileName s : sources ) {
				if( s.getLocalPathName() == null ) {
					info.addInfo( new UnlocalisedMessage( s.getFullPathName().toString() ) );
				} else {
					info.addInfo( new UnlocalisedMessage( s.getLocalPathName().toString() ) );
				}
			}
		} else {
			info.addInfo( Messages.NO_LINE_TABLE.format() );
		}
		return info;
	}

	@Override
	public void validate(IConnection context) throws DSException {
		// One check on the raw parameter list; any entry at all is rejected with a single message.
		if (this.getRawParameters().size() > 0) {
			throw new DSException( Messages.MULTIPLE_UNSUPPORTED_FLAGS_OR_PARAMS );
		}
	}
}
