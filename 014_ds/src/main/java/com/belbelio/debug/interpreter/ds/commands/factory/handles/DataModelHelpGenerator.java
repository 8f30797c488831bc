/*
 * Builds the localised help strings for data models and their tables. Model help combines three
 * parts: the model's help or description, an aligned list of its tables, and a one-line example
 * using the first table. Table help uses the table's help or description. Help text is preferred
 * over a description, and when both are null or empty an empty string goes into the message.
 */
package com.belbelio.debug.interpreter.ds.commands.factory.handles;

import com.belbelio.debug.core.interfaces.datamodel.IDataModel;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelTable;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.util.Platform;

public class DataModelHelpGenerator
{

	public static String generateDataModelHelp(CommandGroup aGroup, IDataModel aModel)
	{
		String help = getHelpString(aModel.getHelp(), aModel.getDescription());
		String options = generateDataTableList(aModel, "    ");
		String example = getExampleString(aGroup, aModel);

		// Null help is turned into "" so the message never shows a literal null.
		return Messages.DATA_MODEL_HELP.getLocalisedValue(aGroup.getName(), aModel.getID(), Platform.LS, (null == help ? "" : help), options, example);
	}


	public static String generateDataTableHelp(CommandGroup aGroup, IDataModel aModel, IDataModelTable aTable)
	{
		String help = getHelpString(aTable.getHelp(), aTable.getDescription());

		return Messages.DATA_TABLE_HELP.getLocalisedValue(aGroup.getName(), aModel.getID(), aTable.getID(), Platform.LS, (null == help ? "" : help));
	}

	public static String generateDataTableList(IDataModel aDataModel, String aIndentString)
	{
		StringBuilder builder = new StringBuilder();

		// Find the max argument name size so we can make some pretty help
		// text
		int maxId = 0;

		for (IDataModelTable table : aDataModel.getTables())
		{
			int len = table.getID().length();
			if (len > maxId)
			{
				maxId = len;
			}
		}

		// The padding width is the longest table ID. For IDs "regs" and "cache" the format is
		// "%-5s" and "regs" becomes "regs ", so the " - " separators line up. With no tables the
		// width stays 0, but the loop below then formats nothing.
		String optionFormat = new StringBuilder("%-").append(Integer.toString(maxId)).append("s").toString();
		String helpFormat = " - %s";

		for (IDataModelTable table : aDataModel.getTables())
		{
			// Append option name
			builder.append(aIndentString);
			builder.append(String.format(optionFormat, table.getID()));

			// Append its help text
			String help = getHelpString(table.getHelp(), table.getDescription());
			// A table with neither help nor description gets only its padded ID and a line
			// separator.
			if (help != null)
			{
				builder.append(String.format(helpFormat, help));
			}

			builder.append(Platform.LS);
		}

		return builder.toString();
	}


	/**
	 * Returns null rather than an empty string so callers can tell no text exists; empty strings
	 * count as missing.
	 */
	private static String getHelpString(String aHelp, String aDescription)
	{
		if (aHelp != null && !aHelp.isEmpty())
		{
			return aHelp;
		}
		else if (aDescription != null && !aDescription.isEmpty())
		{
			return aDescription;
		}
		else
		{
			return null;
		}
	}


	private static String getExampleString(CommandGroup aGroup, IDataModel aDataModel)
	{
		String exampleTemplate = "  %s %s %s          # %s";
		String exampleTemplateNoHelp = "  %s %s %s";

		// Just use the first table as an example
		IDataModelTable firstTable = aDataModel.getTables().get(0);
		// Passing null as help means only the description feeds the example's trailing comment.
		// The get(0) above requires the model to have at least one table.
		String exampleHelp = getHelpString(null, firstTable.getDescription());
		if (null == exampleHelp)
		{
			return String.format(exampleTemplateNoHelp, aGroup.getName(), aDataModel.getID(), firstTable.getID());
		}
		else
		{
			return String.format(exampleTemplate, aGroup.getName(), aDataModel.getID(), firstTable.getID(), exampleHelp);
		}
	}
}
