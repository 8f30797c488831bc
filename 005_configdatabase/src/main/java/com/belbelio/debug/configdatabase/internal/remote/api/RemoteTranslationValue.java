package com.belbelio.debug.configdatabase.internal.remote.api;

/**
 * A text in one language, e.g. "en".
 */
public class RemoteTranslationValue {

    private String language;

    private String value;

    public String getLanguage() {
        return language;
    }

    public String getValue() {
        return value;
    }
}
