package com.belbelio.debug.os.semihosting.io;

import com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo;
import com.belbelio.debug.core.interfaces.semihosting.SemihostingClientType;
import com.belbelio.debug.os.semihosting.SemihostingClientInfo;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Input client that supplies console input read from a FileInputStream.
 */
public class SemihostingFakedConsoleInputClient extends SemihostingClient {

    private final FileInputStream input;
    private final SemihostingClientType type;

    public SemihostingFakedConsoleInputClient(FileInputStream input, SemihostingClientType type) {
        this.input = input;
        this.type = type;
    }

    @Override
    public ISemihostingClientInfo getClientInfo() {
        return new SemihostingClientInfo(EOF, type, true, false, false);
    }

    @Override
    protected void initialise(SemihostingMultiplexer multiplexer) {
        super.initialise(multiplexer);
        inputReady();
    }

    @Override
    public int availableInput() throws IOException {
        return input.available();
    }

    /**
     * Read input from the underlying FileInputStream, up to and including the
     * end of the line or until length bytes have been read. If the stream ends
     * in the middle of a line a "\n" is appended instead.
     */
    @Override
    protected InputResult handleInput(byte[] buf, final int offset, final int length) throws IOException {
        InputResult result;
        int value = input.read();

        // End of stream reached, it is to be expected from time to time.
        if (value == EOF) {
            return new InputResult(EOF, false);
        }

        // Always set the value at the offset
        buf[offset] = (byte) value;

        // One byte has been read so far.
        int index = 1;

        boolean isEOL = isEOL(value) ? true : false;

        if (isEOL) {
            result = new InputResult(index, haveMore(value));
        } else {
            for (int arrayIndex = offset + index; arrayIndex < offset + length; arrayIndex++) {
                value = input.read();
                if (value == EOF) {
                    buf[arrayIndex] = (byte) '\n'; // append EOL on read
                    index++;
                    break;
                } else {
                    buf[arrayIndex] = (byte) value;
                }

                index++;

                // Test to see if we've found the end of line character.
                if (isEOL(value)) {
                    break;
                }
            }

            result = new InputResult(index, haveMore(value));
        }

        return result;
    }

    /**
     * Test to check if the value parsed from the buffer stream found in handleInput(byte[], length, offset)
     * matches the EOL field.
     * 
     * @param value The value to test from the buffer stream.
     * @return <code>true</code> if either \n, \r are found, otherwise <code>false</code>.
     */
    private boolean isEOL(int value) {
        return (value == '\n' || value == '\r') ? true : false;
    }

    /**
     * Test to see if we have read some buffer data.
     * 
     * @param result If result is NOT EOF then we have more buffer data, otherwise false.
     * @return <code>true</code> if we're not at the EOF, otherwise <code>false</code>.
     */
    protected boolean haveMore(int result) {
        boolean retVal = false;

        if (result != EOF) {
            retVal = true;
        }

        return retVal;
    }
}
