/*
 * Holds the help texts for commands as one map, loaded lazily from a serialized Map<String,
 * String> that is read from the current IHelpSource and cached in a single shared instance. Each
 * public lookup first calls parse, which reads the map only while none is cached, so the source is
 * read once until setHelpSource or setDefaultHelpSource clears the cache. Keys are a command name,
 * a command and subcommand joined by a dot, or "group_" followed by a group name.
 */
package com.belbelio.debug.interpreter.ds.commands.help;

import com.belbelio.debug.core.interpreter.help.IHelpSource;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.util.Platform;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

public class HelpManager
{
    private static HelpManager instance;

    private static IHelpSource helpSource = new HelpSource();

    private Map<String, String> textHelp = null;

    private HelpManager()
    {
    }

    public String getDescription(String commandLookup,
                                   String subCommandLookup) throws DSException
    {
        parse();

        // With "break" and "set" the key looked up is "break.set"; a missing key gives null.
        String desc = subCommandLookup == null ? get(commandLookup)
                : get(commandLookup + "." + subCommandLookup);
        return hostLineEndings(desc);
    }

    public String getDescription(String combinedCommand) throws DSException
    {
        parse();
        // Spaces become dots, so "break set" looks up the same key as getDescription("break",
        // "set").
        combinedCommand = combinedCommand.replaceAll(" ", ".");
        return get(combinedCommand);
    }

    public String[] getDocumentedCommands() throws DSException
    {
        parse();

        // The array holds every key, group page keys included, in the map's own iteration order.
        String[] commands = new String[textHelp.size()];
        int commandIndex = 0;

        for (String command : textHelp.keySet())
        {
            commands[commandIndex] = command;
            commandIndex++;
        }

        return commands;
    }

    public String getGroupPage(CommandGroup group) throws DSException
    {
        parse();
        return get("group_" + group.getName());
    }

    private String get(String command)
    {
        return textHelp.get(command);
    }

    @SuppressWarnings("unchecked")
    private void parse() throws DSException
    {
        ObjectInputStream is = null;

        try
        {
            if (helpSource != null && textHelp == null)
            {
                is = new ObjectInputStream(helpSource.getHelpInputStream());

                textHelp = (Map<String, String>) is.readObject();
                // Only replaces the values of keys already present, converting each text's line
                // endings once at load time.
                for (String s : textHelp.keySet())
                {
                    textHelp.put(s, hostLineEndings(textHelp.get(s)));
                }
            }
        }
        catch (IOException e)
        {
            throw new DSException(Messages.HELP_PARSE_ERROR, e);
        }
        catch (ClassNotFoundException e)
        {
            throw new DSException(Messages.HELP_PARSE_ERROR, e);
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                    is = null;
                }
                catch (IOException e)
                {
                    throw new DSException(Messages.HELP_PARSE_ERROR, e);
                }
            }
        }
    }

    public static void destroyInstance()
    {
        instance = null;
    }

    public static HelpManager getInstance()
    {
        if (instance == null)
        {
            instance = new HelpManager();
        }

        return instance;
    }

    public static void setHelpSource(IHelpSource source)
    {
        // Dropping the cached map makes the next lookup read from the new source.
        getInstance().textHelp = null;
        helpSource = source;
    }

    public static void setDefaultHelpSource()
    {
        getInstance().textHelp = null;
        helpSource = new HelpSource();
    }

    private String hostLineEndings(String text)
    {
        if (text == null)
        {
            return null;
        }

        // Both "\r\n" and "\n" become Platform.LS, so "a\r\nb" and "a\nb" give the same result.
        return text.replaceAll("\\r?\\n", Platform.LS);
    }
}
