package com.belbelio.debug.interpreter.cmm.commands.help;

import com.belbelio.debug.core.interpreter.help.IHelpSource;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.commands.CommandGroup;
import com.belbelio.util.Platform;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Singleton manager for accessing the command descriptions. 
 */
public class HelpManager {
        
    private static HelpManager instance;
    /**
     * Static and shared by all callers. setHelpSource replaces it and clears the loaded map.
     */
    private static IHelpSource helpSource = new HelpSource();
    private Map<String, String> textHelp;

    private HelpManager() {               
    }
        
    
    /**
     * Gets the description of the requested command
     * @param commandLookup the name of the command.
     * @return the description of the command as extracted from the command description resource file
     * @throws CMMException thrown if there is an error extracting the data from the command description resource file.
     */
    public String getDescription(String commandLookup) throws CMMException {        
        // Re-reads and deserializes the whole help stream on every call while a source is set.
        parse();

        // Lookups are always lower-cased, so only lower-case keys in the map can ever be found
        // through this method.
        String desc = get(commandLookup.toLowerCase());
        return hostLineEndings(desc);
    }

    /**
     * @return a list of all commands with help text
     * @throws CMMException thrown if there is an error extracting the data from the command description resource file.
     */
    public String[] getDocumentedCommands() throws CMMException {
        parse();
        
        // The order follows the map's key iteration. The result also includes the "group_" page
        // keys.
        String[] commands = new String[textHelp.size()];
        int commandIndex = 0;
        for (String command : textHelp.keySet()) {
            commands[commandIndex] = command;
            commandIndex++;
        }
        return commands;
    }
    
    /**
     * Gets the group's help page
     * @param group the group to get the group page for
     * @return the help page that describes the requested group, or null if no such group exists.
     */
    public String getGroupPage(CommandGroup group) throws CMMException {
        parse();
        
        // Group pages are stored under "group_" plus the group name. Unlike command lookups, this
        // key is not lower-cased.
        String groupPage = get("group_" + group.getName());
        return hostLineEndings(groupPage);
    }
    
    private String get(String command) {
        return textHelp.get(command);
    }

 
    private void parse() throws CMMException {
        ObjectInputStream is = null;
        try {
            // With no source set, the previously loaded map is kept. After setHelpSource(null),
            // that map is null.
            if (helpSource != null) {
                is = new ObjectInputStream(helpSource.getHelpInputStream());    
                // Unchecked cast: the stream must hold a serialized Map of String to String.
                textHelp = (Map) is.readObject();
            }          
        } catch (IOException e) {
            throw new CMMException(Messages.HELP_PARSE_ERROR, e);
        } catch (ClassNotFoundException e) {
            throw new CMMException(Messages.HELP_PARSE_ERROR, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                    // A close failure is also reported as a parse error, and it replaces any
                    // exception already thrown from the try block.
                    throw new CMMException(Messages.HELP_PARSE_ERROR, e);
                }
            }
        }
    }
    
    
        
    public static HelpManager getInstance() {
        if (instance == null) {
                instance = new HelpManager();
        }
        return instance;
    }
    
    public static void setHelpSource(IHelpSource source) {
        helpSource = source;
        // Drops text loaded from the previous source.
        getInstance().textHelp = null;
    }
    
    /**
     * Converts text so that all line endings are compatible with the host platform 
     * @param text the text to convert, may be null
     * @return the converted text, or null if text is null
     */
    private String hostLineEndings(String text) {
        if (text == null) {
            return null;
        }
        
        // Converts both "\n" and "\r\n" to the host separator. A lone "\r" is left unchanged.
        return text.replaceAll("\\r?\\n", Platform.LS);
    }
}
