/*
 * Decodes a Tarmac text trace one line at a time, turning instruction lines into trace instruction
 * records. process loops until a read throws TraceDecodeStopException, which ends decoding. Each
 * line is parsed as a timestamp, the literal "clk", a one-letter record type and type-specific
 * fields, using small peek/advance readers over the shared input mIn. A malformed line rewinds to
 * its start, is printed with the error and skipped. Instruction lines update the inherited
 * mNonSecure, mHypervisorMode and mInstructionSet state before building a record for the line's
 * address.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.events.trace.TraceDecodeStopException;
import com.belbelio.debug.trace.decode.exceptions.TraceCorruptedException;
import com.belbelio.debug.trace.decode.exceptions.TraceErrorCode;

import java.util.Map;

/**
 * Decode the Tarmac format, which is mostly a human readable trace
 * of executed instructions.
 *
 * Only instruction records are handled.
 */

public class TraceDecoderTarmac extends TraceDecoderAbstract {

    @Override
    public boolean hasOverlappingSyncRegions() {
        return false;
    }

    @Override
    protected void flush() {
    }

    @Override
    protected void addTraceRecord(TraceRecord traceRecord) {
    }

    private static final boolean DEBUG = false;
    private static final int LINES_PER_SYNC = 64;

    /**
     * Looked up with the value from readFieldHashCode, so keys must be the hash of the mode text.
     * An unknown mode yields null.
     */
    Map<Integer, TarmacModeCodes> mModeCodeMap = TarmacModeCodes.getMap();

    public TraceDecoderTarmac(TraceCallbacks callBacks, ITraceCollector idleCollector, IARMCoreTraceSource traceSource, IArchitecture architecture) {
        super(callBacks, idleCollector, traceSource, architecture);
    }

    @Override
    protected void process(boolean findASync) {
        try {
            while (true) {
                // Saved so that a corrupted line can be rewound and echoed whole in the catch
                // below.
                int recordStart = (int) mIn.getPosition();

                try {
                    // 0 is timestamp 1 is scale " clk"
                    optionalWhiteSpace();
                    // A line that is empty or holds only spaces, tabs or carriage returns is
                    // consumed here and produces no record.
                    if (mIn.peek() == '\n') {
                        mIn.advance();
                        continue;
                    }
                    // A line such as "42 clk IT (7) 8000 e3a00000 A ..." passes the timestamp 42,
                    // the whitespace, "clk" and more whitespace, which leaves 'I' as the record
                    // type.
                    long timeStamp = readTimestamp();
                    readWhiteSpace();
                    readScale();
                    readWhiteSpace();

                    // currently only handle instruction records.
                    int recordType = mIn.read();
                    switch (recordType) {
                        case 'I':
                            readInstructionRecord(timeStamp);
                            break;
                        // Other record types are only reported, and their line is dropped up to
                        // and including the newline.
                        default:
                            System.out.printf("unknown record type %c\n", recordType);
                            skipToNextRecord();
                            break;
                    }
                } catch (TraceCorruptedException e) {
                    // Any parse failure partway through a line lands here. Seeking back and
                    // calling readLine both prints the full line and consumes it through its
                    // newline, so the loop restarts on the next line.
                    mIn.seek(recordStart);
                    String line = readLine();
                    System.out.printf("%s \"%s\"\n", e.getShortMessage(), line);
                }
            }

        } catch (TraceDecodeStopException e) {
            System.out.println("end of buffer");
        }
    }

    /**
     * Reads through the next newline and returns the text without it, decoding the bytes with the
     * platform default charset. At most 500 bytes are kept.
     */
    private String readLine() throws TraceDecodeStopException {
        byte[] tempBuffer = new byte[500];
        int i = 0;
        while (i < tempBuffer.length) {
            int read = mIn.read();
            tempBuffer[i] = (byte) read;
            if (read == '\n') {
                break;
            }
            i++;
        }
        // No newline was found within 500 bytes, so the rest of the line is discarded and only the
        // first 500 bytes are returned.
        if (i == tempBuffer.length) {
            skipToNextRecord();
        }
        return new String(tempBuffer, 0, i);
    }

    private void skipToNextRecord() throws TraceDecodeStopException {
        while (true) {
            int read = mIn.read();
            if (read == '\n')
                return;
        }
    }

    /**
     * Reads the rest of an instruction record:
     * <taken/skipped code> (<inst-id>) <address> <opcode> <instruction set> <mode>
     *
     * @param timeStamp
     * @throws TraceDecodeStopException
     * @throws TraceCorruptedException
     */
    private void readInstructionRecord(long timeStamp) throws TraceDecodeStopException, TraceCorruptedException {
        // The letter straight after 'I' (for example "IT" or "IS") marks the instruction as taken
        // or skipped. Any other letter rejects the line.
        boolean taken;
        int read = mIn.read();
        switch (read) {
            case 'S':
                taken = false;
                break;
            case 'T':
                taken = true;
                break;
            default:
                throw new TraceCorruptedException("TARMAC_BAD_TAKEN_SKIPPED_CODE", mIn, TraceErrorCode.TR_T_1);
        }

        readWhiteSpace();

        if (mIn.read() != '(') {
            throw new TraceCorruptedException("TARMAC_MISSING_PAREN", mIn, TraceErrorCode.TR_T_2);
        }

        // The bracketed id must follow with no space inside the parentheses, as in "(7)".
        long inst_id = readDecimal();
        if (mIn.read() != ')') {
            throw new TraceCorruptedException("TARMAC_MISSING_PAREN", mIn, TraceErrorCode.TR_T_3);
        }

        readWhiteSpace();

        long address = readHex();
        readWhiteSpace();

        long opcode = readHex();
        readWhiteSpace();

        // A single character with no validation. Its meaning is resolved by the switch below.
        int instructionSetCode = mIn.read();
        readWhiteSpace();

        TarmacModeCodes modeCode = readModeCode();

        // Consumes any remaining fields and the newline, so trailing text after the mode is
        // ignored.
        skipToNextRecord();
        System.out.printf("%d clk I%c (%d) %08x %08x %c %s : \n", timeStamp, taken ? 'T' : 'S', inst_id,
                address, opcode, instructionSetCode, modeCode);
        // An unrecognised mode leaves the security and hypervisor state as the previous line set
        // it.
        if (modeCode != null) {
            mNonSecure = modeCode.isNonSecure();
            mHypervisorMode = modeCode.isHypervisor();
        }


        // Only 'A', 'X' and 'T' are recognised. Any other character sets UNKNOWN rather than
        // failing the line.
        switch (instructionSetCode) {
            case 'A':
                mInstructionSet = InstructionSet.ARM;
                break;
            case 'X':
                mInstructionSet = InstructionSet.THUMBEE;
                break;
            case 'T':
                mInstructionSet = InstructionSet.THUMB;
                break;
            default:
                mInstructionSet = InstructionSet.UNKNOWN;
        }

        InstructionRecord instructionRecord = getInstructionRecord(address);
        TraceInstructionRecord traceRecord = new TraceInstructionRecord();
        traceRecord.setInstruction(instructionRecord);

        addTraceRecord(traceRecord);
    }

    private TarmacModeCodes readModeCode() throws TraceDecodeStopException {
        // Hashing avoids building a String for each line. An empty field hashes to 0.
        int modeCode = readFieldHashCode();
        return mModeCodeMap.get(modeCode);
    }

    /**
     * Uses the same "hash * 31 + char" recurrence as String.hashCode, so for ASCII text the result
     * equals the field's String hash. A field ends at whitespace or at a newline.
     */
    private int readFieldHashCode() throws TraceDecodeStopException {
        int hash = 0;
        while (true) {
            int read = mIn.peek();
            // The terminator is peeked but not consumed, so the caller sees the whitespace or
            // newline next.
            if (isWhiteSpace(read) || read == '\n') {
                return hash;
            }
            // Uses int arithmetic, so long fields wrap just as String.hashCode does.
            hash = hash * 31 + read;
            mIn.advance();
        }
    }

    private long readCode() throws TraceDecodeStopException {
        long code = 0;
        while (true) {
            int read = mIn.peek();
            if (isWhiteSpace(read)) {
                return code;
            }
            // Packs each character into 8 bits, so only the last eight characters of a field
            // survive in the long.
            code = (code << 8) | read;
            mIn.advance();
        }
    }

    /**
     * At least one hex digit is required. Parsing stops at the first non-hex character without
     * consuming it, so "8000 " gives 0x8000 and leaves the space.
     */
    private long readHex() throws TraceDecodeStopException, TraceCorruptedException {
        long hexValue = 0;
        int read = mIn.peek();
        if (isHexDigit(read)) {
            hexValue = decodeHexDigit(read);
            mIn.advance();
        } else {
            throw new TraceCorruptedException("TARMAC_MISSING_HEXIDECIMAL_VALUE", mIn, TraceErrorCode.TR_T_4);
        }

        while (true) {
            read = mIn.peek();
            if (isHexDigit(read)) {
                hexValue = (hexValue * 16) + decodeHexDigit(read);
            } else {
                return hexValue;
            }
            mIn.advance();
        }
    }

    private static boolean isHexDigit(int ascii) {
        if ((ascii >= '0' && ascii <= '9') || (ascii >= 'a' && ascii <= 'f') || (ascii >= 'A' && ascii <= 'F')) {
            return true;
        }
        return false;
    }

    private static int decodeHexDigit(int asciiHex) {
        // The low nibble gives the digit for '0'-'9'. For letters, bit 0x40 adds 9: 'b' (0x62)
        // gives 2 + 9 = 11, and 'B' (0x42) also gives 11.
        return (asciiHex & 0xf) + ((asciiHex & 0x40) >> 6) * 9;
    }

    /**
     * Parses "123" as 1, then 12, then 123. There is no overflow check, so very long digit runs
     * wrap in long arithmetic.
     */
    private long readDecimal() throws TraceDecodeStopException, TraceCorruptedException {
        long decValue = 0;
        int read = mIn.peek();
        if (isDigit(read)) {
            decValue = read - '0';
            mIn.advance();
        } else {
            throw new TraceCorruptedException("TARMAC_MISSING_DECIMAL_VALUE", mIn, TraceErrorCode.TR_T_5);
        }

        while (true) {
            read = mIn.peek();
            if (isDigit(read)) {
                decValue = (decValue * 10) + (read - '0');
            } else {
                return decValue;
            }
            mIn.advance();
        }
    }

    /**
     * Each of the three letters has its own error code, so the code shows which character of "clk"
     * was wrong.
     */
    private void readScale() throws TraceCorruptedException, TraceDecodeStopException {
        int read = mIn.read();
        if (read != 'c') {
            throw new TraceCorruptedException("TARMAC_BAD_SCALE", mIn, TraceErrorCode.TR_T_6);
        }
        read = mIn.read();
        if (read != 'l') {
            throw new TraceCorruptedException("TARMAC_BAD_SCALE", mIn, TraceErrorCode.TR_T_7);
        }
        read = mIn.read();
        if (read != 'k') {
            throw new TraceCorruptedException("TARMAC_BAD_SCALE", mIn, TraceErrorCode.TR_T_8);
        }
    }

    private long readTimestamp() throws TraceDecodeStopException, TraceCorruptedException {
        long ts = 0;
        try {
            ts = readDecimal();

        } catch (TraceCorruptedException e) {
            // The cause is dropped. The new exception reports the buffer position after the failed
            // read.
            throw new TraceCorruptedException("TARMAC_MISSING_TIMESTAMP", mIn, TraceErrorCode.TR_T_9);
        }
        return ts;
    }


    /**
     * Requires at least one space, tab or carriage return, then consumes the rest of the run.
     */
    private void readWhiteSpace() throws TraceDecodeStopException, TraceCorruptedException {
        int read = mIn.peek();
        if (!isWhiteSpace(read)) {
            throw new TraceCorruptedException("TARMAC_MISSING_WHITESPACE", mIn, TraceErrorCode.TR_T_10);
        }

        mIn.advance();

        while (true) {
            read = mIn.peek();
            if (!isWhiteSpace(read)) {
                return;
            }
            mIn.advance();
        }
    }

    /**
     * Accepts zero or more whitespace characters, so a line may be indented.
     */
    private void optionalWhiteSpace() throws TraceDecodeStopException {
        while (true) {
            int read = mIn.peek();
            if (!isWhiteSpace(read)) {
                return;
            }
            mIn.advance();
        }
    }

    private static final boolean isWhiteSpace(int ascii) {
        // Newline is deliberately not whitespace here, so field readers stop at line ends.
        if ((ascii == ' ') || (ascii == '\t') || (ascii == '\r')) {
            return true;
        }
        return false;
    }

    private static final boolean isDigit(int ascii) {
        if ((ascii >= '0') && (ascii <= '9')) {
            return true;
        }
        return false;
    }

    @Override
    protected void clearDecodeState() {
        super.clearDecodeState();
    }

    @Override
    public String toString() {

        String line = "<end of file>";
        // Shows the current line for debugging and restores the position in finally, so decoding
        // is not disturbed. At end of buffer it returns "<end of file>".
        int position = (int) mIn.getPosition();
        try {
            line = readLine();
        } catch (TraceDecodeStopException e) {
            // ignore
        } finally {
            mIn.seek(position);
        }
        return line;
    }
}
