package com.belbelio.ini;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads ini files: "[name]" starts a section, "key=value" sets a property of the current section
 * (key and value trimmed; a later value replaces an earlier one), and lines that start with ';' or
 * '#', blank lines, and properties before the first section are skipped.
 */
public final class IniFileParser
{
    private IniFileParser()
    {
    }

    public static IniFile parse(File file) throws IOException
    {
        try (InputStream in = new FileInputStream(file))
        {
            return parse(in);
        }
    }

    /**
     * Reads the stream, as UTF-8, to its end; the stream stays open.
     */
    public static IniFile parse(InputStream in) throws IOException
    {
        final IniFile ini = new IniFile();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        IniFile.Section section = null;
        String line;
        while ((line = reader.readLine()) != null)
        {
            line = line.trim();
            final int equals = line.indexOf('=');
            if (line.startsWith("[") && line.endsWith("]"))
            {
                section = ini.addSection(line.substring(1, line.length() - 1).trim());
            }
            else if ((section != null) && (equals > 0) && !line.startsWith(";") && !line.startsWith("#"))
            {
                section.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
        return ini;
    }
}
