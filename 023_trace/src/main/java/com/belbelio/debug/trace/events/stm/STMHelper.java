/*
 * Static helpers that describe a whole STM data payload. getSize gives its length in bytes as
 * text. decodeAsText splits int and long words into bytes lowest-first, drops every zero byte, and
 * decodes the rest as UTF-8. For a decode error it uses the exception message instead. Either way
 * the text is cut to a limit, ending in as much of "..." as fits.
 */
package com.belbelio.debug.trace.events.stm;

import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData16;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData32;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData4;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData64;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData8;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMDecodeError;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMDecodeException;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMObject;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

@SuppressWarnings("null")
public class STMHelper {
    public static String getSize(STMData stm) {
        // Stays null for objects that are not one of the five data types.
        String size = null;

        if (stm instanceof STMData4) {
            int len = ((STMData4)stm).getData().length;

            if ((len % 2) == 0) {
                // we know we have an integral number of bytes
                size = Integer.toString(len / 2);
            } else {
                // An odd count of 4-bit elements gives half a byte, e.g. 3 becomes "1.5".
                // DecimalFormat uses the default locale, so the separator may be a comma.
                size = new DecimalFormat("0.0").format(len / 2.0);
            }
        } else if (stm instanceof STMData8) {
            size = Integer.toString(((STMData8)stm).getData().length);
        } else if (stm instanceof STMData16) {
            size = Integer.toString(((STMData16)stm).getData().length * 2);
        } else if (stm instanceof STMData32) {
            size = Integer.toString(((STMData32)stm).getData().length * 4);
        } else if (stm instanceof STMData64) {
            size = Integer.toString(((STMData64)stm).getData().length * 8);
        }

        return size;
    }

    public static String decodeAsText(STMObject stm, int limit) {
        StringBuilder sb = new StringBuilder();

        if (stm instanceof STMData4) {
            formatText(sb, "UTF-8", ((STMData4)stm).getData());
        } else if (stm instanceof STMData8) {
            formatText(sb, "UTF-8", ((STMData8)stm).getData());
        } else if (stm instanceof STMData16) {
            formatText(sb, "UTF-8", ((STMData16)stm).getData());
        } else if (stm instanceof STMData32) {
            formatText(sb, "UTF-8", ((STMData32)stm).getData());
        } else if (stm instanceof STMData64) {
            formatText(sb, "UTF-8", ((STMData64)stm).getData());
        } else if (stm instanceof STMDecodeError) {
            STMDecodeException exception = ((STMDecodeError)stm).getSTMDecodeException();
            if (exception != null) {
                sb.append(exception.getMessage());
            }
        }

        // A negative limit disables truncation.
        if (limit >= 0 && sb.length() > limit) {
            // Traced: with limit 10 and 15 chars, keep is 7, and "..." brings the length back to
            // 10. With limit 2, keep is 0 and only ".." is appended. With limit 0 the result is
            // empty.
            int keep = Math.max(limit - 3, 0);
            sb.setLength(keep);
            sb.append("...", 0, limit - keep);
        }

        return sb.toString();
    }

    private static void formatText(StringBuilder sb, String charset, long[] data) {
        // Each long becomes 8 bytes, lowest first, e.g. 0x4241 gives 'A', 'B' and six zeros that
        // strip removes.
        byte bytes[] = new byte[data.length * 8];
        int pos = 0;

        for (long word : data) {
            bytes[pos++] = (byte)(word & 0xFF);
            bytes[pos++] = (byte)((word >> 8) & 0xFF);
            bytes[pos++] = (byte)((word >> 16) & 0xFF);
            bytes[pos++] = (byte)((word >> 24) & 0xFF);
            bytes[pos++] = (byte)((word >> 32) & 0xFF);
            bytes[pos++] = (byte)((word >> 40) & 0xFF);
            bytes[pos++] = (byte)((word >> 48) & 0xFF);
            bytes[pos++] = (byte)((word >> 56) & 0xFF);
        }

        formatText(sb, charset, bytes);
    }

    private static void formatText(StringBuilder sb, String charset, int[] data) {
        byte bytes[] = new byte[data.length * 4];
        int pos = 0;

        for (int word : data) {
            bytes[pos++] = (byte)(word & 0xFF);
            bytes[pos++] = (byte)((word >> 8) & 0xFF);
            bytes[pos++] = (byte)((word >> 16) & 0xFF);
            bytes[pos++] = (byte)((word >> 24) & 0xFF);
        }

        formatText(sb, charset, bytes);
    }

    private static void formatText(StringBuilder sb, String charset, byte[] data) {
        try {
            // new String replaces malformed sequences with U+FFFD. The catch only triggers for an
            // unknown charset name, and then nothing is appended.
            sb.append(new String(strip(data), charset));
        } catch (UnsupportedEncodingException ignore) {
            // ignore
        }
    }

    /**
     * Removes zero bytes anywhere, not just trailing padding, in two passes: count, then copy.
     * With no zeros the input array itself is returned.
     */
    private static byte[] strip(byte[] bytes) {
        int zeros = 0;

        for (byte value : bytes) {

            if (value == 0)
                zeros++;
        }

        if (zeros > 0) {
            byte[] stripped = new byte[bytes.length - zeros];
            int c = 0;

            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] != 0) {
                    stripped[c] = bytes[i];
                    c++;
                }
            }

            return stripped;
        }

        return bytes;
    }
}
