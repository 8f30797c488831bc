package com.belbelio.debug.core.interfaces.interpreter;

/**
 * Supplies the prompt shown before each typed command.
 */
public interface IPromptSupplier
{
    /**
     * @return the current prompt
     */
    String getPrompt();
}
