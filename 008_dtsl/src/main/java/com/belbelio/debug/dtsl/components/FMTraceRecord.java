package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;

import java.util.Arrays;

/**
 * Wrapper class for translating Fast Models trace byte array into integer/string values.
 */
@Deprecated
public class FMTraceRecord {

    /**
     * Constructor.
     * @param buffer array of bytes for the FM trace record.
     */
    public FMTraceRecord(byte[] buffer) {
        buf = buffer;
    }


    /**
     * Checks for valid buffer start. Method runs few checks -
     * Check for empty buffer / valid start character / buffer shorter than the recorded length.
     * @return integer length of the trace record (at most the buffer length), 0 if buffer is not valid.
     */
    public int traceLength() {
        // An empty buffer has no type byte, so it reports length 0 instead of failing.
        if (0 == buf.length) {
            return 0;
        }

        if (!isValidStart(((byte) (buf[TYPE_POS] & 0xFF)))) {
            return 0;
        }

        // The length byte is read unsigned, so the recorded length runs from 0 to 255. A byte of
        // 0xC8 gives 200, not -56.
        int length = ((int) buf[LENGTH_POS]) & 0xFF;

        // A truncated buffer is clamped, not rejected: a record claiming 40 bytes in a 30-byte
        // buffer reports 30. checkValidRecord returns false for that same buffer.
        if (buf.length < length) {
            return buf.length;
        }

        return length;
    }

    /**
     * Checks for valid buffer start and valid trace length. Method runs few checks -
     * Check for empty buffer / valid start character / valid trace field type / field length.
     * @return boolean flag to indicate valid record.
     */
    public boolean checkValidRecord() {
        if (buf.length < PREAMBLE_LENGTH + 2) {
            return false;
        }

        if (!isValidStart(buf[TYPE_POS])) {
            return false;
        }

        int length = ((int) buf[LENGTH_POS]) & 0xFF;

        // Unlike traceLength, a buffer shorter than its recorded length fails validation here.
        if (buf.length < length) {
            return false;
        }

        // The first field's type and length bytes follow the preamble.
        if (!validFieldType(buf[2])) {
            return false;
        }

        if (!validFieldLength(buf[3])) {
            return false;
        }

        return true;
    }

    /**
     * Returns the trace type.
     * @return byte starting indicator of the trace record.
     */
    public byte getTracetype() {
        return buf[TYPE_POS];
    }


    /**
     * Given a byte array start, method checks if start is valid for a trace record.
     * @param start a byte array start character.
     * @return boolean flag indicating valid trace record start.
     */
    public static boolean isValidStart(byte start) {
        // Accepted starts are instruction types, TRACE_EVENT and TRACE_STATUS. TRACE_CONFIG (0x11)
        // does not count as a valid start.
        if (isValidInstruction(start)) {
            return true;
        } else if (start == TRACE_EVENT) {
            return true;
        } else if (start == TRACE_STATUS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Given a byte array type. method checks if type is valid for a trace field.
     * @param fieldType a byte array field type.
     * @return boolean flag indicating valid trace field type.
     */
    public static boolean validFieldType(byte fieldType) {
        if (fieldType == TRACE_INT_FIELD) {
            return true;
        } else if (fieldType == TRACE_BOOL_FIELD) {
            return true;
        } else if (fieldType == TRACE_STRING_FIELD) {
            return true;
        } else {
            return false;
        }
    }


    private static boolean validFieldLength(byte fieldLengthbyte) {
        int fieldLength = fieldLengthbyte & 0xFF;

        // The bounds are inclusive: field lengths 4 to 128 pass, and the byte is read unsigned.
        if ((fieldLength >= FIELD_MIN_LENGTH) && (fieldLength <= FIELD_MAX_LENGTH)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Given a byte array start, method checks if start is valid for a instruction record.
     * @param startByte a byte array start character.
     * @return boolean flag indicating valid instruction record start.
     */
    public static boolean isValidInstruction(byte startByte) {
        int unsignedByte = startByte & 0xFF;

        // The type byte is compared unsigned, so instruction records span 0x20 to 0xFF inclusive.
        if (unsignedByte < TRACE_INSTRUCTION) {
            return false;
        }

        if (unsignedByte > TRACE_INSTRUCTION_END) {
            return false;
        }

        return true;
    }

    /**
     * Checks if current trace record is for instructions.
     * @return boolean flag indicating valid instruction record.
     */
    public boolean isValidInstruction() {
        return isValidInstruction(buf[TYPE_POS]);
    }

    /**
     * Fields follow the two-byte preamble. Each field is a type byte, a length byte, then that
     * many payload bytes, so the next field starts at start + length + 2. For example, a first
     * field at 2 with length 4 puts the second at 8. Returns 0 when the index reaches or passes
     * the recorded length; 0 can never be a field offset because the preamble occupies it. Reads
     * past the buffer become a DTSLException.
     */
    private int findField(int index) throws DTSLException {
        try {
            int start = PREAMBLE_LENGTH;
            for (int x = 0; x < index; x++) {
                start += ((buf[start + 1] & 0xFF) + 2);
            }
            if (start >= (((int) buf[LENGTH_POS]) & 0xFF)) {
                return 0;
            }
            return start;
        } catch (IndexOutOfBoundsException e) {
            throw new DTSLException(Messages.FAST_MODELS_TRACE_RECORD_PARSE_FAILURE);
        }
    }


    /**
     * Method retrieves integer fields from byte array trace record.
     * @param index integer position of the integer trace field in trace record.
     * @return integer response for the trace field.
     * @throws DTSLException unable to parse the trace record.
     */
    public int getTraceInt(int index) throws DTSLException {
        // Only the low 32 bits are kept, so the upper half of an 8-byte field is lost.
        return (int) getInt(index);
    }

    /**
     * Method retrieves 64 bit integer fields from byte array trace record.
     * @param index integer position of the integer trace field in trace record.
     * @return long response for the trace field.
     * @throws DTSLException unable to parse the trace record.
     */
    public long get64bitTraceInt(int index) throws DTSLException {
        return getInt(index);
    }

    /**
     * Decodes a little-endian, zero-extended integer of 1 to 8 bytes. For example, payload 0x34
     * 0x12 gives 0x1234 = 4660. A missing field, a non-integer field or a bad size all return 0,
     * which looks the same as a stored zero.
     */
    private long getInt(int index) throws DTSLException {
        long result = 0;
        try {
            int start = findField(index);
            if (0 == start) {
                return 0;
            }
            int intSize = buf[start + 1] & 0xFF;
            if (buf[start + TYPE_POS] != TRACE_INT_FIELD || intSize <= 0 || intSize >= 9) {
                return 0;
            }
            int byteSize = 8;
            for (int i = 0; i < intSize; i++) {
                // The 0xFFL mask stops sign extension. Without it, a 0x80 byte would set every
                // higher bit of the result.
                long value = (buf[start + 2 + i] & 0xFFL);
                result += (value << (i * byteSize));
            }
        } catch (IndexOutOfBoundsException e) {
            throw new DTSLException(Messages.FAST_MODELS_TRACE_RECORD_PARSE_FAILURE);
        }

        return result;
    }

    /**
     * Method retrieves boolean fields from byte array trace record.
     * @param index integer position of the boolean trace field in trace record.
     * @return true/ false for the trace field.
     * @throws DTSLException unable to parse the trace record.
     */
    public boolean getTraceBool(int index) throws DTSLException {
        try {
            int start = findField(index);
            if (0 == start) {
                return false;
            }
            // True only for a boolean-type field whose payload length is exactly 1 and whose
            // payload byte is nonzero.
            if (buf[start] != TRACE_BOOL_FIELD || (buf[start + 1] & 0xFF) != 1 || (buf[start + 2] & 0xFF) == 0) {
                return false;
            } else {
                return true;
            }
        } catch (IndexOutOfBoundsException e) {
            throw new DTSLException(Messages.FAST_MODELS_TRACE_RECORD_PARSE_FAILURE);
        }
    }

    /**
     * Method retrieves String fields from byte array trace record.
     * @param index integer position of the String trace field in trace record.
     * @return String response for the trace field.
     * @throws DTSLException unable to parse the trace record.
     */
    public String getTraceString(int index) throws DTSLException {
        try {
            int start = findField(index);
            if (0 == start) {
                // Missing or wrongly typed fields return fixed message text instead of throwing.
                return "Not found";
            }
            if (buf[start] != TRACE_STRING_FIELD) {
                return "Trace packet does not contain string";
            }
            byte[] subset = Arrays.copyOfRange(buf, start + 2, start + 2 + (buf[start + 1] & 0xFF));
            // Decoded with the platform default charset.
            return new String(subset);
        } catch (IndexOutOfBoundsException e) {
            throw new DTSLException(Messages.FAST_MODELS_TRACE_RECORD_PARSE_FAILURE);
        }
    }

    // Trace Type character ids for trace records.
    public static final byte TRACE_EVENT = (byte) 0x10;
    public static final byte TRACE_CONFIG = (byte) 0x11;
    public static final byte TRACE_STATUS = (byte) 0x12;

    public static final int MIN_LENGTH = 8;
    public static final int FIELD_MIN_LENGTH = 4;
    public static final int FIELD_MAX_LENGTH = 128;

    public static final int TRACE_INSTRUCTION = 0x20;
    public static final int TRACE_INSTRUCTION_END = 0xFF;

    // Trace Field type indicators.
    private static final int TRACE_INT_FIELD = 0x02;
    private static final int TRACE_BOOL_FIELD = 0x03;
    private static final int TRACE_STRING_FIELD = 0x16;

    // Byte Array indexing indicators
    private static final int TYPE_POS = 0;
    private static final int LENGTH_POS = 1;
    private static final int PREAMBLE_LENGTH = 2;

    // Buffer containing the trace record.
    private byte[] buf;

    public static final int INST_INST = 1;
    public static final int INST_EXCEPTION = 2;
    public static final int INST_ERROR = 3;
    public static final int INST_WARNING = 4;
    public static final int INST_INFO = 5;
    public static final int INST_TRACE_TRIGGER = 6;
}
