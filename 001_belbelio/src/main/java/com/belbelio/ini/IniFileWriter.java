package com.belbelio.ini;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Builds the text of an ini file, in the form that {@link IniFileParser} reads, and writes it out.
 */
public class IniFileWriter
{
    private static final String LS = System.lineSeparator();

    private final StringBuilder text = new StringBuilder();

    /**
     * Adds a comment line.
     */
    public void appendComment(String comment)
    {
        text.append("; ").append(comment).append(LS);
    }

    /**
     * Starts a section, after a blank line.
     */
    public void appendSection(String name)
    {
        text.append(LS).append('[').append(name).append(']').append(LS);
    }

    /**
     * Starts a section with a comment line above it.
     */
    public void appendSection(String name, String comment)
    {
        text.append(LS);
        appendComment(comment);
        text.append('[').append(name).append(']').append(LS);
    }

    /**
     * Adds a property to the current section; a null value is written empty.
     */
    public void appendProperty(String key, String value)
    {
        text.append(key).append('=').append((value == null) ? "" : value).append(LS);
    }

    /**
     * Adds the properties in the map's order.
     */
    public void appendProperties(Map<String, String> properties)
    {
        properties.forEach(this::appendProperty);
    }

    /**
     * Writes the text to the file, in UTF-8, replacing what it held.
     */
    public void write(File file) throws IOException
    {
        java.nio.file.Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }
}
