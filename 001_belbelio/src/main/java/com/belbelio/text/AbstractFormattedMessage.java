package com.belbelio.text;

/**
 * Base of the formatted messages: holds whether the text ends with a line separator.
 */
public abstract class AbstractFormattedMessage implements IFormattedMessage
{
    /** Whether the text is followed by a line separator where it is printed; by default it is. */
    protected boolean addLineSeparator = true;

    @Override
    public boolean getAddLineSeparator()
    {
        return addLineSeparator;
    }

    @Override
    public String toString()
    {
        return getLocalisedValue();
    }
}
