/*
 * Answers 'info <data model ID>' by adding the tables of one data model to the result as info
 * text. Each entry is prefixed with the command that shows that table. The model is fixed at
 * construction, and the help generator builds the listing itself.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.datamodel.IDataModel;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.commands.AbstractParentCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.handles.DataModelHelpGenerator;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;

/**
 * 'info <data model ID>' - list the tables of the data model
 *
 */
public class InfoDataModelCommand extends AbstractParentCommand {

    /**
     * The data model whose tables are listed, supplied when the command is constructed.
     */
    private final IDataModel dataModel;

    public InfoDataModelCommand(ParsedCommand pe, ICommandHandle handle, IDataModel dataModel) {
        super(pe, handle);
        this.dataModel = dataModel;
    }

    @Override
    protected ICommandResult executeThisCommand(IConnection context, IExecutionContext execContext, DSInternalState state)
        throws DSException, PropertyException, DebugException {

        ICommandResult result = getCommandResult();

        // Prefix each listed table with the 'info <data model ID>' command
        String prefix = String.format("  info %s ", dataModel.getID());
        // With an ID of os the prefix is "  info os ", so each listed table reads as an indented
        // command that can be typed next.
        String text = DataModelHelpGenerator.generateDataTableList(dataModel, prefix);
        // A null or empty listing adds no message, so a model without tables returns a result with
        // no info.
        if (text != null && !text.isEmpty()) {
            result.addInfo(new UnlocalisedMessage(text));
        }

        return result;
    }

}
