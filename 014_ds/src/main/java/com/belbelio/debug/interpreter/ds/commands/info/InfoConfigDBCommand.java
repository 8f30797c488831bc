/*
 * Implements 'info configdb': it reports the configuration database settings stored in the
 * connection properties. The presence of the XML file property alone decides between a header
 * followed by four detail lines and a single not-set message. validate rejects any options or
 * parameters.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * Implementation of the 'info configdb' command.
 */
public class InfoConfigDBCommand extends AbstractDSCommand {

    /**
     * Constructor.
     * 
     * @param pc The (already parsed) command to execute.
     * @param handle Reference to the command definition. 
     */
    public InfoConfigDBCommand(ParsedCommand pc, ICommandHandle handle) {
        super(pc, handle);
    }

    @Override
    public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state) throws DebugException {
        ICommandResult result = getCommandResult();

        ConnectionProperties properties = connection.getProperties();
        // Only the XML file key is checked; the compiled directory, platform and project type are
        // read without their own presence check.
        if (properties.contains(ConnectionProperties.CDB_XML_FILE)) {
            String srcFile = properties.getProperty(ConnectionProperties.CDB_XML_FILE);
            String compiledDir = properties.getProperty(ConnectionProperties.CDB_COMPILED_FILE);
            String platform = properties.getProperty(ConnectionProperties.CDB_PLATFORM_KEY);
            String projectType = properties.getProperty(ConnectionProperties.CDB_PROJECT_TYPE_KEY);

            // The header comes first, then path, compiled directory, platform and project type in
            // fixed order, each as a separate info message.
            result.addInfo(Messages.CONFIG_DATABASE_MSG.format());
            result.addInfo(Messages.CONFIG_DATABASE_PATH.format(srcFile));
            result.addInfo(Messages.CONFIG_DATABASE_COMPILED_DIR.format(compiledDir));
            result.addInfo(Messages.CONFIG_DATABASE_PLATFORM.format(platform));
            result.addInfo(Messages.CONFIG_DATABASE_PROJECT_TYPE.format(projectType));
        } else {
            // One message covers the case where no database is configured; no partial details are
            // shown.
            result.addInfo(Messages.CONFIG_DATABASE_NOT_SET.format());
        }
        
        return result;
    }

    /**
     * Validates the parsed command.
     * 
     * @param context the connection the command is executing on.
     * @throws DSException for errors.
     */
    @Override
    protected void validate(IConnection context) throws DSException {
        // Options are checked before parameters, so a command with both reports the flag error.
        if (!getOptions().isEmpty()) {
            throw new DSException(Messages.MULTIPLE_UNSUPPORTED_FLAGS);
        }
        // Arguments are rejected outright, since execute reads everything from the connection
        // properties.
        if (!getParameters().isEmpty()) {
            throw new DSException(Messages.MULTIPLE_UNSUPPORTED_PARAMETERS);
        }
    }
}
