/*
 * Decrypts a byte array with the key given at construction and reads the result as UTF-8 text made
 * of an id, then "||", then a license. getId and getLicense each decrypt on their own and split at
 * the first separator. Every cipher or character failure is reported as a CryptoException carrying
 * a localised message.
 */
package com.belbelio.debug.configdatabase.internal.featureList;

import com.belbelio.debug.configdatabase.Messages;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.MalformedInputException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class FeatureDecoder
{

    /**
     * Blowfish in ECB mode with ISO10126 padding, so the cipher text length must be a whole number
     * of 8-byte blocks.
     */
    private static final String TRANSFORMATION = "Blowfish/ECB/ISO10126Padding";

    private static final String SEPERATOR = "||";

    private Key key;

    public FeatureDecoder(Key key)
    {
        this.key = key;
    }

    /**
     * The decrypted bytes are decoded with this charset.
     */
    Charset charset = Charset.forName("UTF-8"); // We assume UTF-8 has
                                                // been chosen for the cyphertext

    private String decode(byte[] cypherText) throws CryptoException
    {

        try
        {
            // A fresh Cipher is created and initialised on every call, so the decoder keeps no
            // cipher state between calls.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] bytes = cipher.doFinal(cypherText);
            // A CharsetDecoder, unlike new String(bytes, charset), reports malformed bytes instead
            // of replacing them, which is what lets FEATURE_BAD_CHAR be raised.
            CharsetDecoder csd = charset.newDecoder();
            CharBuffer cb = csd.decode(ByteBuffer.wrap(bytes));
            return cb.toString();
        }
        catch (MalformedInputException e)
        {
            // MalformedInputException is a subclass of CharacterCodingException and must be caught
            // first; both yield the same message.
            throw new CryptoException(Messages.FEATURE_BAD_CHAR.format());
        }
        catch (CharacterCodingException e)
        {
            throw new CryptoException(Messages.FEATURE_BAD_CHAR.format());
        }
        catch (InvalidKeyException e)
        {
            // Key, algorithm, padding and block-size failures all become FEATURE_CRYPTO_ERROR, and
            // the original exception is not kept as the cause.
            throw new CryptoException(Messages.FEATURE_CRYPTO_ERROR.format());
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new CryptoException(Messages.FEATURE_CRYPTO_ERROR.format());
        }
        catch (NoSuchPaddingException e)
        {
            throw new CryptoException(Messages.FEATURE_CRYPTO_ERROR.format());
        }
        catch (IllegalBlockSizeException e)
        {
            throw new CryptoException(Messages.FEATURE_CRYPTO_ERROR.format());
        }
        catch (BadPaddingException e)
        {
            throw new CryptoException(Messages.FEATURE_CRYPTO_ERROR.format());
        }
    }

    String getId(byte[] befuddled) throws CryptoException
    {
        String decoded = "";
        decoded = decode(befuddled);
        int sep = decoded.indexOf(SEPERATOR);
        // Rejects text without "||" or with nothing after the first one: "ab||" (length 4, sep 2,
        // 2 >= 2) fails, while "ab||c" passes. The id before the separator may be empty.
        if (sep < 0 || sep >= decoded.length() - SEPERATOR.length())
            throw new CryptoException(Messages.FEATURE_BAD_FORMAT.format());
        return decoded.substring(0, sep);
    }

    String getLicense(byte[] befuddled) throws CryptoException
    {
        String decoded = "";
        decoded = decode(befuddled);
        int sep = decoded.indexOf(SEPERATOR);
        if (sep < 0 || sep >= decoded.length() - SEPERATOR.length())
            throw new CryptoException(Messages.FEATURE_BAD_FORMAT.format());
        // Everything after the first "||", so "a||b||c" yields the license "b||c".
        return decoded.substring(sep + SEPERATOR.length());
    }

}
