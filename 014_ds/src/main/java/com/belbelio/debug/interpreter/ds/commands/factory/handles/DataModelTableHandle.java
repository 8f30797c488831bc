/*
 * A command-tree leaf for one table of a data model. Its name is the table ID, and
 * DataModelHelpGenerator builds its help from the model and the table. Running it yields an
 * InfoDataModelTableCommand bound to the stored table, and it reports itself as built-in.
 */
package com.belbelio.debug.interpreter.ds.commands.factory.handles;

import com.belbelio.debug.core.interfaces.datamodel.IDataModel;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelTable;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.LeafCommandHandle;
import com.belbelio.debug.interpreter.ds.commands.info.InfoDataModelTableCommand;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * The command handle for a data model table
 */
public class DataModelTableHandle extends LeafCommandHandle
{
	/**
	 * Only the table is kept; the model is needed just for help generation in the constructor.
	 */
	private final IDataModelTable table;

	public DataModelTableHandle(IDataModel aDataModel, IDataModelTable aTable, ICommandHandle aParent, CommandGroup aGroup)
	{
		super(aTable.getID(), DataModelHelpGenerator.generateDataTableHelp(aGroup, aDataModel, aTable), aParent, aGroup);

		table = aTable;
	}

	@Override
	public IDSCommand getCommand(ParsedCommand aSubcmdString) throws DSException
	{
		return new InfoDataModelTableCommand(aSubcmdString, this, table);
	}

	@Override
	public boolean isBuiltin()
	{
		return true;
	}

}
