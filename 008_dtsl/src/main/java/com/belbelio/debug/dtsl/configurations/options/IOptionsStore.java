/*
 * Holds option values as strings keyed by option name, with load and store moving them to and from
 * a file.
 */
package com.belbelio.debug.dtsl.configurations.options;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

/**
 * Option values by option path, kept in a file.
 */
public interface IOptionsStore
{
    String getOptionValue(String optName);

    Map<String, String> getOptionValues();

    void setOptionValue(String optName, String value);

    void setOptionValues(Map<String, String> valueMap);

    /**
     * Throws FileNotFoundException when the file cannot be opened.
     */
    void load(File path) throws FileNotFoundException, IOException;

    void store(File path) throws IOException;
}
