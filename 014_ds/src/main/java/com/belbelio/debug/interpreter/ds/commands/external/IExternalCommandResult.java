package com.belbelio.debug.interpreter.ds.commands.external;

import java.util.List;

/**
 * Allows an external tool to return the results of a command
 */
public interface IExternalCommandResult {

    /**
     * @return All infos from this command
     */
    List<String> getInfos();

    /**
     * @return All warnings from this command
     */
    List<String> getWarnings();

    /**
     * @return All errors from this command
     */
    List<ExternalException> getErrors();

    void addInfo(String info);

    void addWarning(String warning);

    /**
     * Errors are collected rather than thrown. Each one is later reported as a separate error on
     * the command result.
     */
    void addError(ExternalException error);
}
