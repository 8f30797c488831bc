/*
 * Stand-in for the web API client library (com.belbelio.webapis.client): a failed call to the server.
 */
package com.belbelio.webapis.client;

import com.belbelio.text.FormattedException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * A call to the web API server that failed, or whose result could not be used.
 */
public class RemoteAPIException extends FormattedException
{
    private static final long serialVersionUID = 1L;

    public RemoteAPIException(IFormattedMessage message)
    {
        super(message);
    }

    public RemoteAPIException(IFormattedMessage message, Throwable cause)
    {
        super(message, cause);
    }

    public RemoteAPIException(IMessage message, Throwable cause)
    {
        super(message, cause);
    }
}
