/*
 * Opens the serialized help resource chosen by the default locale's language, looked up relative
 * to this class.
 */
package com.belbelio.debug.interpreter.ds.commands.help;

import com.belbelio.debug.core.interpreter.help.IHelpSource;

import java.io.InputStream;
import java.util.Locale;

public class HelpSource implements IHelpSource
{
    private static final String DS_TEXT_HELP_XML = "CL_ds_commands";

    @Override
    public InputStream getHelpInputStream()
    {
        return getHelpSource(Locale.getDefault(), DS_TEXT_HELP_XML);
    }

    private InputStream getHelpSource(Locale locale,
            String key)
    {
        InputStream stream;
        // English uses the base resource with no language suffix.
        if (locale.getLanguage().equals(Locale.ENGLISH.getLanguage()))
        {
            stream = HelpSource.class.getResourceAsStream(key + ".ser");
        }
        else
        {
            // For French this tries "CL_ds_commands_fr.ser" and falls back to
            // "CL_ds_commands.ser"; the stream is null if neither resource exists.
            stream = HelpSource.class.getResourceAsStream(key + "_" + locale.getLanguage() + ".ser");

            if (stream == null)
            {
                stream = HelpSource.class.getResourceAsStream(key + ".ser");
            }
        }
        return stream;
    }
}
