/*
 * Stand-in for the web API client library (com.belbelio.webapis.client): the texts of its errors.
 */
package com.belbelio.webapis.client;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.FormattedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.ILayer;
import com.belbelio.text.IMessage;

import java.text.MessageFormat;

/**
 * Messages of the web API client; the texts stand here because the client has no resource bundle.
 */
enum ClientMessages implements IMessage
{
    RESPONSE_ERROR(1, "The server answered {1} to {0}"), //$NON-NLS-1$
    REQUEST_FAILED(2, "The request to {0} failed: {1}"); //$NON-NLS-1$

    private static final ILayer LAYER = new AbstractLayer("WAC", ClientMessages.class.getPackage()) //$NON-NLS-1$
    {
    };

    private final int code;
    private final String text;

    ClientMessages(int code, String text)
    {
        this.code = code;
        this.text = text;
    }

    @Override
    public IFormattedMessage format(Object... args)
    {
        return new FormattedMessage(this, args);
    }

    @Override
    public int getCode()
    {
        return code;
    }

    @Override
    public String getEnglishValue(Object... args)
    {
        return MessageFormat.format(text, args);
    }

    @Override
    public String getLocalisedValue(Object... args)
    {
        return getEnglishValue(args);
    }

    @Override
    public ILayer getLayer()
    {
        return LAYER;
    }
}
