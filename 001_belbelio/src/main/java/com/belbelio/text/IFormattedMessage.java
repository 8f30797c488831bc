package com.belbelio.text;

/**
 * A message together with the arguments that fill its parameters.
 */
public interface IFormattedMessage
{
    /**
     * @return the numeric code of the message
     */
    int getCode();

    /**
     * @return the English text
     */
    String getEnglishValue();

    /**
     * @return the text in the default locale
     */
    String getLocalisedValue();

    /**
     * @return the layer that reports this message, or null
     */
    ILayer getLayer();

    /**
     * @return the message that was formatted, or null where there is none
     */
    IMessage getMessage();

    /**
     * @return whether a line separator follows the text where it is printed
     */
    boolean getAddLineSeparator();

    /**
     * @param addLineSeparator whether a line separator follows the text where it is printed
     * @return a copy of this message with that setting
     */
    IFormattedMessage setAddLineSeparator(boolean addLineSeparator);
}
