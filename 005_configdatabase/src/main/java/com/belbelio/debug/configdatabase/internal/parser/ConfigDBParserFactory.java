/*
 * Picks the ConfigDBParser that reads a given configuration-database format version. The static
 * block builds one parser per supported format and stores each through registerParser, so the
 * tables are filled before getParser can run. getParser looks a version up first by its ta value
 * and then by its tb value. When the exact tb is missing it falls back to a scan of the registered
 * tb entries, and it throws ConfigDatabaseException when nothing is registered under ta.
 */
package com.belbelio.debug.configdatabase.internal.parser;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.internal.parser.version_0.DBAttributes;
import com.belbelio.debug.configdatabase.internal.parser.version_0.DBElements;
import com.belbelio.util.Tuple;

import java.util.HashMap;
import java.util.Map;

public class ConfigDBParserFactory
{
    private static Map<Tuple<Integer, Integer>, ConfigDBParser< ? extends ElementProcessor, ? extends AttributeProcessor>> parserMap = new HashMap<Tuple<Integer, Integer>, ConfigDBParser< ? extends ElementProcessor, ? extends AttributeProcessor>>();
    /**
     * Outer key is the tuple's ta and inner key its tb; getParser reads only this table, while
     * parserMap is filled alongside it.
     */
    private static HashMap<Integer, HashMap<Integer, ConfigDBParser< ? extends ElementProcessor, ? extends AttributeProcessor>>> newParserMap = new HashMap<Integer, HashMap<Integer, ConfigDBParser< ? extends ElementProcessor, ? extends AttributeProcessor>>>();
    static
    {
        // Register version 0.0 parser
        ConfigDBParser<DBElements, DBAttributes> parser = new ConfigDBParser<DBElements, DBAttributes>(
                DBElements.access, DBAttributes.access);
        ConfigDBParserFactory.registerParser(Tuple.getInstance(0, 0), parser);

        // Register version 1.0 parser
        ConfigDBParser<com.belbelio.debug.configdatabase.internal.parser.version_1.DBElements, com.belbelio.debug.configdatabase.internal.parser.version_1.DBAttributes> parser_v1 = new ConfigDBParser<com.belbelio.debug.configdatabase.internal.parser.version_1.DBElements, com.belbelio.debug.configdatabase.internal.parser.version_1.DBAttributes>(
                com.belbelio.debug.configdatabase.internal.parser.version_1.DBElements.project_type,
                com.belbelio.debug.configdatabase.internal.parser.version_1.DBAttributes.access);
        // The version 1 parser is given version_1 DBElements.project_type as its element argument,
        // where the version 0 parser is given DBElements.access.
        ConfigDBParserFactory.registerParser(Tuple.getInstance(1, 0), parser_v1);
    }

    private static void registerParser(Tuple<Integer, Integer> version,
            ConfigDBParser< ? extends ElementProcessor, ? extends AttributeProcessor> parser)
    {
        ConfigDBParserFactory.parserMap.put(version, parser);
        HashMap<Integer, ConfigDBParser< ? extends ElementProcessor, ? extends AttributeProcessor>> minorMap;
        // The inner map is created on the first registration for a ta value, so later
        // registrations under the same ta add entries instead of replacing them.
        if (ConfigDBParserFactory.newParserMap.containsKey(version.ta))
        {
            minorMap = ConfigDBParserFactory.newParserMap.get(version.ta);
        }
        else
        {
            minorMap = new HashMap<Integer, ConfigDBParser< ? extends ElementProcessor, ? extends AttributeProcessor>>();
            ConfigDBParserFactory.newParserMap.put(version.ta, minorMap);
        }
        minorMap.put(version.tb, parser);
    }

    public static ConfigDBParser< ? extends ElementProcessor, ? extends AttributeProcessor> getParser(
            Tuple<Integer, Integer> version) throws ConfigDatabaseException
    {
        HashMap<Integer, ConfigDBParser< ? extends ElementProcessor, ? extends AttributeProcessor>> minorMap;
        // A null version gets the 0.0 parser registered in the static block.
        if (null == version)
        {
            // Just return the base version
            return ConfigDBParserFactory.newParserMap.get(0).get(0);
        }
        if (ConfigDBParserFactory.newParserMap.containsKey(version.ta))
        {
            minorMap = ConfigDBParserFactory.newParserMap.get(version.ta);
            if (minorMap.containsKey(version.tb))
            {
                return minorMap.get(version.tb);
            }
            else
            {
                // Example: a request for 1.3 while only 1.0 is registered; the test 0 > 3 fails,
                // bestMatch stays 0, and the 1.0 parser is returned.
                Integer bestMatch = Integer.valueOf(0);
                for (Integer minorVersion : minorMap.keySet())
                {
                    if (minorVersion.intValue() > version.tb.intValue()
                            && minorVersion.intValue() < bestMatch.intValue())
                    {
                        bestMatch = minorVersion;
                    }
                }
                return minorMap.get(bestMatch);
            }
        }
        else
        {
            // Only an unregistered ta throws, and both tuple values go into the message.
            throw new ConfigDatabaseException(Messages.NO_PARSER_FOUND_THAT_MATCHES_DATA.format(version.ta,
                    version.tb));
        }
    }
}
