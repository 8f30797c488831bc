/*
 * Reads fields from a hex-encoded encrypted feature string. The hex is turned into bytes and
 * decrypted by a FeatureDecoder. The id part is split on "~~" into at least ten parts, and the
 * odd-numbered parts are returned, while getLicense returns the part after the id.
 */
package com.belbelio.debug.configdatabase.internal.featureList;

import com.belbelio.debug.configdatabase.Messages;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

public class FeatureReader
{

    private static final int MAX_FIELD_NUM = 9;

    static final String SEPERATOR = "~~";

    /**
     * Built once per reader with the key from getKey.
     */
    private FeatureDecoder decoder = new FeatureDecoder(getKey());

    private String getField(String encrypted, int index) throws CryptoException
    {
        String id = decoder.getId(stringToBytes(encrypted));
        String[] parts = id.split(SEPERATOR);
        // Requires at least ten parts so that index 9 exists; String.split drops trailing empty
        // parts, so empty trailing fields count against this. Each accessor decrypts the whole
        // string again.
        if (parts.length > MAX_FIELD_NUM)
            return parts[index].trim();
        throw new CryptoException(Messages.FEATURE_BAD_FORMAT.format());
    }

    public String getManufacturer(String encrypted) throws CryptoException
    {
        return getField(encrypted, 1);
    }

    public String getPlatform(String encrypted) throws CryptoException
    {
        return getField(encrypted, 3);
    }

    public String getProject(String encrypted) throws CryptoException
    {
        return getField(encrypted, 5);
    }

    public String getExecEnv(String encrypted) throws CryptoException
    {
        return getField(encrypted, 7);
    }

    public String getActivity(String encrypted) throws CryptoException
    {
        return getField(encrypted, 9);
    }

    public String getLicense(String encrypted) throws CryptoException
    {

        return decoder.getLicense(stringToBytes(encrypted));

    }

    static byte[] stringToBytes(String str) throws CryptoException
    {
        // Two hex digits per byte, so "0aff" gives {0x0a, (byte) 0xff}; with an odd length the
        // last digit is ignored.
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i + 1 < str.length(); i += 2)
        {
            String slice = str.substring(i, i + 2);
            try
            {
                // Values above 0x7f wrap to negative bytes in the cast, which keeps the bit
                // pattern.
                bytes[i / 2] = (byte) Integer.parseInt(slice, 16);
            }
            catch (NumberFormatException e)
            {
                throw new CryptoException(Messages.FEATURE_BAD_CHAR.format());
            }
        }
        return bytes;
    }

    /**
     * Every reader uses the same fixed 16-byte Blowfish key.
     */
    private static Key getKey()
    {
        byte[] bytes =
        { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00 };
        return new SecretKeySpec(bytes, "Blowfish");
    }

}
