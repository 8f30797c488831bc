/*
 * Removes source directory mappings from the symbol controller's source locator: only those whose
 * source side matches one given path, or every mapping when no path was given. validate must run
 * before execute, because it stores the single parameter's value in the path field that execute
 * reads; with no parameter the path stays null and all mappings are dropped, and more than one
 * parameter is rejected.
 */
package com.belbelio.debug.interpreter.ds.commands.unset;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.sources.ISourceFileLocate;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.InvalidParametersException;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;

/**
 * <p>
 * This class implements the <code>unset substitute-path</code> command.
 * </p>
 */
public class UnsetSubstitutePathCommand extends AbstractDSCommand
{

	public String path = null;

	/**
	 * Constructs the command from the parsed command.
	 * 
	 * @param pe
	 * @param handle 
	 */
	public UnsetSubstitutePathCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DSException, DebugException
	{
		ISourceFileLocate sourceLocate = context.getSymbolController().getSourceLocate();

		if (path != null)
		{
			// The mappings are copied into a new list first, so the loop walks this copy rather
			// than the locator's listing while it removes entries from the locator.
			TupleList< IPathStringContainer, IPathStringContainer > mappings = new TupleList< IPathStringContainer, IPathStringContainer >();
			mappings.addAll(sourceLocate.listDirectoryMapping());

			boolean found = false;
			for (Tuple< IPathStringContainer, IPathStringContainer > mapping : mappings)
			{
				// Matching is an exact string comparison of the source side against the path as
				// typed, and every mapping with that source is removed, so two mappings of the
				// same source both go in one call.
				if (mapping.ta.toOriginalString().equals(path))
				{
					sourceLocate.removeDirectoryMapping(mapping.ta, mapping.tb);
					found = true;
				}
			}
			// Thrown, naming the path, only when no source matched, e.g. unsetting /a while only
			// /b is mapped.
			if (!found)
			{
				throw new DSException(Messages.UNABLE_TO_FIND_DIR_MAPPING.format(path));
			}
		}
		else
		{
			TupleList< IPathStringContainer, IPathStringContainer > mappings = new TupleList< IPathStringContainer, IPathStringContainer >();
			mappings.addAll(sourceLocate.listDirectoryMapping());

			for (Tuple< IPathStringContainer, IPathStringContainer > mapping : mappings)
			{
				sourceLocate.removeDirectoryMapping(mapping.ta, mapping.tb);
			}
		}

		return getCommandResult();
	}

	/**
	 * Sets the source directory to be replaced
	 * Validates the paths
	 */
	@Override
	public void validate(IConnection context) throws DSException
	{
		// Zero parameters leave path null, which execute takes to mean remove all mappings.
		if (getRawParameters().size() == 1)
		{
			path = getRawParameters().get(0).getValue();
		}
		else if (getRawParameters().size() > 1)
		{
			throw new InvalidParametersException(Messages.MULTIPLE_UNSUPPORTED_FLAGS_OR_PARAMS);
		}
	}
}
