package com.belbelio.text;

/**
 * An {@link IMessage} with its arguments, formatted when its text is asked for.
 */
public class FormattedMessage extends AbstractFormattedMessage
{
    private final IMessage message;

    private final Object[] args;

    /**
     * @param message the message
     * @param args the values of its parameters
     */
    public FormattedMessage(final IMessage message, final Object... args)
    {
        this.message = message;
        this.args = (args == null) ? new Object[0] : args;
    }

    @Override
    public int getCode()
    {
        return message.getCode();
    }

    @Override
    public String getEnglishValue()
    {
        return message.getEnglishValue(args);
    }

    @Override
    public String getLocalisedValue()
    {
        return message.getLocalisedValue(args);
    }

    @Override
    public ILayer getLayer()
    {
        return message.getLayer();
    }

    @Override
    public IMessage getMessage()
    {
        return message;
    }

    @Override
    public IFormattedMessage setAddLineSeparator(final boolean addLineSeparator)
    {
        final FormattedMessage copy = new FormattedMessage(message, args);
        copy.addLineSeparator = addLineSeparator;
        return copy;
    }
}
