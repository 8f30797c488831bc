package com.belbelio.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;

/**
 * Checks text against the JSON grammar, strictly (no comments, unquoted names or single quotes).
 */
public final class JSONValidator
{
    private static final TypeAdapter<JsonElement> PARSER = new Gson().getAdapter(JsonElement.class);

    private JSONValidator()
    {
    }

    /**
     * @return whether the text is exactly one JSON value, with nothing but white space around it
     */
    public static boolean validate(String text)
    {
        final JsonReader reader = new JsonReader(new StringReader(text));
        reader.setLenient(false);
        try
        {
            PARSER.read(reader);
            return reader.peek() == JsonToken.END_DOCUMENT;
        }
        catch (IOException | RuntimeException e)
        {
            return false;
        }
    }
}
