package com.belbelio.text;

/**
 * A message of the program: a key into a resource bundle, with a numeric code and the layer
 * that reports it. Formatting it with arguments gives an {@link IFormattedMessage}.
 */
public interface IMessage
{
    /**
     * @param args the values of the message's parameters
     * @return this message with its arguments
     */
    IFormattedMessage format(Object... args);

    /**
     * @return the numeric code of the message
     */
    int getCode();

    /**
     * @param args the values of the message's parameters
     * @return the English text with the arguments filled in
     */
    String getEnglishValue(Object... args);

    /**
     * @param args the values of the message's parameters
     * @return the text in the default locale with the arguments filled in
     */
    String getLocalisedValue(Object... args);

    /**
     * @return the layer that reports this message, or null
     */
    ILayer getLayer();
}
