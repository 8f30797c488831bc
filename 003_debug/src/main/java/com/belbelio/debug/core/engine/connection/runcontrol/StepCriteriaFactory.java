package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationSearch;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolController;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.util.List;

/**
 * Builds the criteria that decide whether a source-level step has left its starting location,
 * using symbol and source lookups from the connection.
 */
public class StepCriteriaFactory
{

	private static Log log = LogFactory.getLog(ConnectionRunControl.class);

	// used to look up symbols and source locations
	private final IConnection connection;

	public StepCriteriaFactory(IConnection connection)
	{
		this.connection = connection;
	}

	/**
	 * Statement step: any change of source position counts, as judged by the position's equals.
	 */
	public final HighLevelStepCriteria statementStepCriteria = new HighLevelStepCriteria() {

		    @Override
		    public boolean hasStepped(IExecutionContext execContext, ISourceLocation startLocation, ISourceLocation currentLocation)
		    {
		    	// A null start means no starting location is known, so any stop ends the step.
		    	// currentLocation must be non-null, because its position is read next.
		    	if(startLocation == null)
		    		return true;

		    	if(!startLocation.getSourcePosition().equals(currentLocation.getSourcePosition()))
		    		return true;

		    	return false;
		    }
	};

	/**
	 * Line step: a different line counts, as does the same line number in another file. Columns
	 * are ignored.
	 */
	public final HighLevelStepCriteria lineStepCriteria = new HighLevelStepCriteria()
	{
		@Override
		public boolean hasStepped(
		    IExecutionContext execContext,
				ISourceLocation startLocation,
				ISourceLocation currentLocation)
		{
			if (startLocation == null) {
				return true;
			}
			else if ( startLocation.getSourcePosition().getLine() != currentLocation.getSourcePosition().getLine() ) {
				return true;
			}
			else if ( ! startLocation.getSourcePosition().getSourceFile().equals(currentLocation.getSourcePosition().getSourceFile())) {
				return true;
			}
			else {
				return false;
			}
		}
	};

	private final static ISymbolFilter FUNC_FILTER = SymbolFilterFactory.getFilter(new int[]{SymbolKinds.FUNCTION, SymbolKinds.INLINED_FUNCTION});

	/**
	 * Find function scope symbol
	 *
	 * @param controller symbol contxt
	 * @param addr Address
	 * @return Found symbol or <code>null</code> otherwise
	 */
	private static IScopeSymbol findFuncSymbol( ISymbolController controller, IAddress addr )
	{
		try
		{
			final ISymbolTable symTab = controller.getSymbolTable();
			final IScopeSymbol scope = (IScopeSymbol )symTab.getMostLocalScopeSymbol(addr, FUNC_FILTER);

			return scope;
		}
		catch(DebugException de)
		{
			if (log.isDebugEnabled()) {
				log.debug("Could not find function scope symbol", de); //$NON-NLS-1$
			}
		}

		return null;
	}

	/**
	 * Statement step over: stays within the starting file and needs a line or column change.
	 * Moving to a different function scope is not a step, so execution continues.
	 */
	public final HighLevelStepCriteria statementStepOverCriteria = new HighLevelStepCriteria() {

		    @Override
				public boolean hasStepped(IExecutionContext execContext, ISourceLocation startLocation, ISourceLocation currentLocation) throws FeatureNotSupportedException, AddressFormatException
		    {
		    	if(startLocation == null)
		    		return true;

		        ISourceFileName startFile = startLocation.getSourcePosition().getSourceFile();
		        ISourceFileName currentFile = currentLocation.getSourcePosition().getSourceFile();
		        int startLine = startLocation.getSourcePosition().getLine();
		        int currentLine = currentLocation.getSourcePosition().getLine();
		        int startCol = startLocation.getSourcePosition().getColumn();
		        int currentCol = currentLocation.getSourcePosition().getColumn();

		        // A change of file is not treated as a step
		        if ( ! startFile.equals(currentFile) ) {
		            return false;
		        }
		        // If line or column have not changed we are still at the same source position so have not finished executing a statement yet.
		        if ( startLine == currentLine && currentCol == startCol) {
		            return false;
		        }
		        // Compare the function scopes of the start and current locations
		        final ISymbolContext context = StepCriteriaFactory.this.connection.getSymbolContext(execContext);
		        final ISymbol startScope = findFuncSymbol(context, startLocation.getAddress());
		        final ISymbol currentScope = findFuncSymbol(context, currentLocation.getAddress());
		        if ( startScope == null || currentScope == null ) {
		          // if either or both of functions are null then...
		          if ( startScope == null && currentScope == null ) {
		              // ... we are still not in a function
		              return true;
		          }
		          else {
		              // ... have moved in or out of a function
		              return false;
		          }
		        }

		        // If the start is the last location in its function, any move in the same file
		        // counts, e.g. a return to the caller. Otherwise the move counts only within the
		        // same function scope.
		        if( checkNotLast(startLocation) )
		        {
		        	return startScope.equals(currentScope);
		        }
		        else
		        {
		        	return true;
		        }
		    }
	};

	/**
	 * Line step over: unlike statement step over, leaving the file ends the step, and only line
	 * changes count.
	 */
	public final HighLevelStepCriteria lineStepOverCriteria = new HighLevelStepCriteria()
	{
		@Override
		public boolean hasStepped(IExecutionContext execContext, ISourceLocation startLocation, ISourceLocation currentLocation) throws FeatureNotSupportedException, AddressFormatException
		{

			if (startLocation == null)
				return true;

			ISourceFileName startFile = startLocation.getSourcePosition().getSourceFile();
			ISourceFileName currentFile = currentLocation.getSourcePosition().getSourceFile();
			int startLine = startLocation.getSourcePosition().getLine();
			int currentLine = currentLocation.getSourcePosition().getLine();

			// If we are in a different file to the one we started in we should stop
			if ( ! startFile.equals(currentFile) ) {
				return true;
			}

			// If line has not changed we are still at the same source position
			if ( startLine == currentLine ) {
				return false;
			}

			// Compare the function scopes of the start and current locations
			final ISymbolContext context = StepCriteriaFactory.this.connection.getSymbolContext(execContext);
			final ISymbol startScope = findFuncSymbol(context, startLocation.getAddress());
			final ISymbol currentScope = findFuncSymbol(context, currentLocation.getAddress());
			if ( startScope == null || currentScope == null ) {
				// if either or both of functions are null then...
				if ( startScope == null && currentScope == null ) {
					// ... we are still not in a function
					return true;
				}
				else {
					// ... have moved in or out of a function
					return false;
				}
			}

			if (checkNotLast(startLocation))
			{
				return startScope.equals(currentScope);
			}
			else
			{
				return true;
			}
	      }
	  };

	/**
	 * Check whether the next source location after the given one is in the same function
	 *
	 * @param startLocation src loc to check against
	 * @return <code>true</code> if the next src loc is found in the same function
	 */
	private boolean checkNotLast(ISourceLocation startLocation)
	{
		try
		{

			final ISourceLocationSearch search = this.connection.getSymbolController().getSourceLocationSearch();
			final ISourcePosition pos = startLocation.getSourcePosition();
			final IImageSymbol img = startLocation.getImage();

			final List<ISourceLocation> locs = search.findNextSourceLocationsBySourcePosition(img, pos, null);

			if(locs.size() == 0)
			{
				return false;
			}

			final ISourceLocation  nextLoc = locs.get(0);

			// These lookups use the connection's symbol controller, not a per-context symbol
			// context.
			final ISymbol startScope = findFuncSymbol(this.connection.getSymbolController(), startLocation.getAddress());
			final ISymbol nextScope = findFuncSymbol(this.connection.getSymbolController(), nextLoc.getAddress());

			if(startScope == null || nextScope == null)
				return false;

			return startScope.equals(nextScope);
		}
		catch(DebugException e)
		{
			return false;
		}

	}
}
