package com.belbelio.text;

/**
 * An exception whose message is an {@link IFormattedMessage}: its message is the English text and
 * its localised message the text in the default locale.
 */
public class FormattedException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final IFormattedMessage formattedMessage;

    public FormattedException(final IFormattedMessage formattedMessage)
    {
        super(formattedMessage == null ? null : formattedMessage.getEnglishValue());
        this.formattedMessage = formattedMessage;
    }

    public FormattedException(final IFormattedMessage formattedMessage, final Throwable cause)
    {
        super(formattedMessage == null ? null : formattedMessage.getEnglishValue(), cause);
        this.formattedMessage = formattedMessage;
    }

    public FormattedException(final IMessage message)
    {
        this(message.format());
    }

    public FormattedException(final IMessage message, final Throwable cause)
    {
        this(message.format(), cause);
    }

    /**
     * @return the message of this exception
     */
    public IFormattedMessage getFormattedMessage()
    {
        return formattedMessage;
    }

    /**
     * @return whether the exception is reported to the user with a copy of the support log; only
     *         reportable subclasses say yes
     */
    public boolean isReportable()
    {
        return false;
    }

    @Override
    public String getLocalizedMessage()
    {
        return formattedMessage == null ? super.getLocalizedMessage() : formattedMessage.getLocalisedValue();
    }
}
