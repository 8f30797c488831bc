package com.belbelio.debug.os.semihosting.io;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives an input request from a remote client connected over a TCP socket and
 * parses its content into user input and/or option negotiation commands. It
 * also returns an appropriate option negotiation response when required.
 *
 */
public class TelnetRequest {

    /** End of subnegotiation parameters command. */
    public static final byte SUBNEGOTIATION_END = (byte) 240;

    /** No operation command. */
    public static final byte NOP = (byte) 241;

    /** Data mark command. */
    public static final byte DATA_MARK = (byte) 242;

    /** Break command. */
    public static final byte BREAK = (byte) 243;

    /** Interrupt process command. */
    public static final byte INTERRUPT_PROCESS = (byte) 244;

    /** Abort output command. */
    public static final byte ABORT_OUTPUT = (byte) 245;

    /** Are you there command. */
    public static final byte ARE_YOU_THERE = (byte) 246;

    /** Erase character command. */
    public static final byte ERASE_CHARACTER = (byte) 247;

    /** Erase line command. */
    public static final byte ERASE_LINE = (byte) 248;

    /** Go ahead command. */
    public static final byte GO_AHEAD = (byte) 249;

    /** Subnegotiation start command. */
    public static final byte SUBNEGOTIATION_START = (byte) 250;

    /** will command. */
    public static final byte WILL = (byte) 251;

    /** wont command. */
    public static final byte WONT = (byte) 252;

    /** do command. */
    public static final byte DO = (byte) 253;

    /** dont command. */
    public static final byte DONT = (byte) 254;

    /** Interpret as command sequence. */
    public static final byte INTERPRET_AS_COMMAND = (byte) 255;

    /** User input buffer. */
    private ByteBuffer input;

    /** Response buffer. */
    private ByteBuffer response;

    /**
     * Constructor that parses incoming client data into user input and option
     * negotiation commands. If option negotiation is necessary, this request
     * generates a response that can be sent to the client.
     *
     * @param data
     *            incoming request data
     */
    public TelnetRequest(ByteBuffer data) {
        interpret(data);
    }

    /**
     * Returns whether there are user input data . If this request holds any
     * data, it can be retrieved with
     * {@link #input()}.
     *
     * @return true if there is user input; false otherwise
     */
    public boolean hasInput() {
        return input != null ? true : false;
    }

    /**
     * Returns user input data.
     *
     * @return user input
     */
    public ByteBuffer input() {
        return input;
    }

    /**
     * Returns whether there is an option negotiation response to be sent to the
     * client. If this request requires a response, the response can be retrieved
     * with {@link #response()}.
     *
     * @return true if response is required; false otherwise
     */
    public boolean requiresResponse() {
        return response != null ? true : false;
    }

    /**
     * Returns option negotiation response to send to the client.
     *
     * @return option negotiation response
     */
    public ByteBuffer response() {
        return response;
    }

    /**
     * Parses an input request and splits input into user input and/or option
     * negotiation responses.
     *
     * @param data
     *            input data to parse
     */
    private void interpret(ByteBuffer data) {
        int noBytes = data.limit();
        int index = 0;
        List<Byte> in = new ArrayList<Byte>();
        List<Byte> out = new ArrayList<Byte>();

        while (index < noBytes) {
            byte current = data.get(index++);
            switch (current) {
            case INTERPRET_AS_COMMAND:
                if (index >= noBytes) {
                    // Incomplete command sequence at end of data.
                    break;
                }
                byte code = data.get(index++);
                switch (code) {
                case WILL:
                    // Client sent WILL, prepare response DONT.
                    if (index >= noBytes) {
                        break;
                    }
                    byte option1 = data.get(index++);
                    out.add(INTERPRET_AS_COMMAND);
                    out.add(DONT);
                    out.add(option1);
                    break;

                case DO:
                    // Client sent DO, prepare response WONT.
                    if (index >= noBytes) {
                        break;
                    }
                    byte option = data.get(index++);
                    out.add(INTERPRET_AS_COMMAND);
                    out.add(WONT);
                    out.add(option);
                    break;

                case DONT:
                case WONT:
                    // Ignore request to stop previous negotiation.
                    index++;
                    break;

                case SUBNEGOTIATION_START:
                    // Skip subnegotiation parameters up to the next command.
                    while (index < noBytes
                            && data.get(index) != INTERPRET_AS_COMMAND) {
                        index++;
                    }
                    break;

                case INTERPRET_AS_COMMAND:
                    in.add(code);
                    break;
                }
                break;

            default:
                // Not part of a command sequence, display to user.
                in.add(current);
                break;
            }
        }

        // Convert lists to byte buffers.
        input = toByteBuffer(in);
        response = toByteBuffer(out);
    }

    /**
     * Converts a list of bytes into a byte buffer. If list is empty, null is
     * returned.
     *
     * @param bytes
     *            list of bytes
     * @return byte buffer with the bytes or null if list is empty
     */
    private ByteBuffer toByteBuffer(List<Byte> bytes) {
        if (bytes.isEmpty()) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.allocate(bytes.size());
        for (Byte b : bytes) {
            buffer.put(b);
        }
        return buffer;
    }
}
