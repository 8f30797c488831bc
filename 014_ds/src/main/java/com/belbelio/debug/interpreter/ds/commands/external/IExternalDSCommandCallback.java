package com.belbelio.debug.interpreter.ds.commands.external;

import com.belbelio.debug.core.interfaces.connection.IConnection;

import java.util.List;

/**
 * Allows an external tool to supply a command in DS
 */
public interface IExternalDSCommandCallback {

    /**
     * Called by DS when command is executed
     * 
     * @param params The tokenized parameters as entered by the user
     * @param externalResult The result of the operation must be appended to this object
     * @param connection The connection the command runs on
     * @throws ExternalException Any failure associated with execution
     */
    void call(List<String> params, IExternalCommandResult externalResult, IConnection connection) throws ExternalException;
}
