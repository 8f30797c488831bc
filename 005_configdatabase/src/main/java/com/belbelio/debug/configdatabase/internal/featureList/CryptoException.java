/*
 * Checked exception for feature-list decoding failures, built either from a JCE or charset
 * exception kept as the cause, or from plain or localised message text.
 */
package com.belbelio.debug.configdatabase.internal.featureList;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.text.IFormattedMessage;

import java.nio.charset.CharacterCodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CryptoException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CryptoException(InvalidKeyException e)
    {
        super(e);
    }

    public CryptoException(NoSuchAlgorithmException e)
    {
        super(e);
    }

    public CryptoException(NoSuchPaddingException e)
    {
        super(e);
    }

    public CryptoException(IllegalBlockSizeException e)
    {
        super(e);
    }

    public CryptoException(BadPaddingException e)
    {
        super(e);
    }

    public CryptoException(String string)
    {
        super(string);
    }

    /**
     * @param msg
     */
    public CryptoException(IFormattedMessage msg)
    {
        // Only the localised text is stored; the IFormattedMessage itself is not kept.
        super(msg.getLocalisedValue());
    }

    /**
     * @param e
     */
    public CryptoException(CharacterCodingException e)
    {
        super(e);
    }

    public CryptoException(Exception e)
    {
        super(e);
    }

    @Override
    public String getMessage()
    {
        // Returns the same text as Exception.getMessage: the given message, or the cause's
        // toString for the wrapping constructors.
        return super.getMessage();
    }

    public IFormattedMessage getFormattedMessage(String context)
    {
        // Uses neither this exception's message nor its cause; it always gives
        // FEATURE_DECODE_ERROR formatted with the caller's context.
        return Messages.FEATURE_DECODE_ERROR.format(context);
    }
}
