package com.belbelio.debug.logging;

/**
 * A message object that can be printed via IConsole
 */
public interface IConsoleMessage
{
    /**
     * The category of the message
     */
    enum Category
    {
        /**
         * Text that is suitable for the user to be able to reproduce the input that resulted in the expected output
         */
        INPUT,

        /**
         * Debug text
         */
        OUTPUT_DEBUG,

        /**
         * Information text
         */
        OUTPUT_INFO,

        /**
         * Warning text
         */
        OUTPUT_WARNING,

        /**
         * Error text
         */
        OUTPUT_ERROR
    }

    /**
     * The message text to print
     * 
     * @return the text
     */
    String getText();

    /**
     * The message category
     * 
     * @return the category
     */
    Category getCategory();
}
