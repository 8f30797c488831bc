/*
 * Builds a command-tree node for one data model. Its name is the model's ID, its help text comes
 * from DataModelHelpGenerator, and it registers one DataModelTableHandle child per model table.
 * Running the node itself yields an InfoDataModelCommand bound to the stored model, while each
 * table child yields its own table command.
 */
package com.belbelio.debug.interpreter.ds.commands.factory.handles;

import com.belbelio.debug.core.interfaces.datamodel.IDataModel;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelTable;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ParentCommandHandle;
import com.belbelio.debug.interpreter.ds.commands.info.InfoDataModelCommand;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * The command handle for a data model
 */
public class DataModelHandle extends ParentCommandHandle
{
	private final IDataModel dataModel;

	public DataModelHandle(IDataModel aDataModel, ICommandHandle aParent, CommandGroup aGroup)
	{
		// Passing generated help means the parent falls back to built-in help only if the
		// generator returns null.
		super(aDataModel.getID(), aParent, DataModelHelpGenerator.generateDataModelHelp(aGroup, aDataModel), aGroup);

		dataModel = aDataModel;

		for (IDataModelTable table : dataModel.getTables())
		{
			// Children are added in the order getTables returns them, always under INFO whatever
			// aGroup is.
			factory.addCommand(new DataModelTableHandle(dataModel, table, this, CommandGroup.INFO));
		}
	}

	@Override
	public IDSCommand getCommand(ParsedCommand aSubcmdString) throws DSException
	{
		return new InfoDataModelCommand(aSubcmdString, this, dataModel);
	}

}
