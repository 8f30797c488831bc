package com.belbelio.debug.interpreter.cmm.commands.help;

import com.belbelio.debug.core.interpreter.help.IHelpSource;

import java.io.InputStream;
import java.util.Locale;

/**
 *  A helpsource provides the means to obtain an inputstream on the contents of a
 *  serialised representation of the CMM Help pages
 */
public class HelpSource implements IHelpSource {

    /**
     * Base resource name. The suffix ".ser" is added, optionally preceded by "_" and a language
     * code.
     */
    private static final String CMM_TEXT_HELP_XML = "CL_cmm_commands";

    @Override
    public InputStream getHelpInputStream() {
        return getHelpSource(Locale.getDefault(), CMM_TEXT_HELP_XML);
    }
    
    /**
     * Only the locale's language is used; country and variant are ignored. For example, a French
     * default locale tries "CL_cmm_commands_fr.ser" first, then falls back to
     * "CL_cmm_commands.ser".
     */
    private InputStream getHelpSource(Locale locale, String key) {
        InputStream result;
        // English uses the default resource.
        if (locale.getLanguage().equals(Locale.ENGLISH.getLanguage()))
        {
            // The name has no leading slash, so it resolves relative to this class's package.
            result =
                    this.getClass().getResourceAsStream(key + ".ser");
        }
        // Not english try localised version
        else
        {
            InputStream stream = this.getClass().getResourceAsStream(key
                    + "_" + locale.getLanguage() + ".ser");
            // Localised version found
            if (stream != null)
            {
                result = stream;
            }
            // Localised version NOT present, try default
            else
            {
                result =
                        this.getClass().getResourceAsStream(key + ".ser");
            }
        }
    
        if (result == null) {
                // A missing resource is an unchecked exception, so HelpManager's IOException
                // handling does not convert it into a CMMException.
                throw new RuntimeException("could not find " + key + ".ser nerby class " + this.getClass());
        }
        return result;               
    }
}
