/*
 * Holds one text in several languages as a list of language and value pairs, and picks a value by
 * language.
 */
package com.belbelio.debug.configdatabase.internal.remote.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RemoteTranslation {
    
    @SerializedName("values")
    private List<RemoteTranslationValue> values;

    public List<RemoteTranslationValue> getValues() {
        return values;
    }
    
    public String getValue(String language) {
        // The first entry whose language matches exactly wins, so later duplicates are never
        // reached. Returns null when neither the requested language nor English is present.
        for (RemoteTranslationValue tv : values) {
            if (tv.getLanguage().equals(language)) return tv.getValue();
        }
        
        // fall back to English when the requested language is missing
        for (RemoteTranslationValue tv : values) {
            if (tv.getLanguage().equals("en")) return tv.getValue();
        }
        
        return null;
    }
    
    @Override
    public String toString() {
        return getValue("en");
    }
}
