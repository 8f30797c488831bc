/*
 * Decodes STP trace data, read nibble by nibble from an STPNibbleQueue, into STPPacket objects.
 * When not yet synchronised, getPacket first hunts for an ASYNC pattern of 21 or more F nibbles
 * followed by a 0. It then calls getNextPacket, which reads an opcode of one, two or three nibbles
 * and hands off to a parse method that pulls payload words and timestamps through the extract and
 * read helpers. Every nibble taken by getNextNibble is also copied into packetData. A packet cut
 * short by the end of the queue is therefore handed back for the next call, and a failed decode
 * can carry its raw nibbles in the exception. The timestamp format, set by setTimestampFormat or
 * by a VERSION packet, persists across calls and decides how each later timestamp is read.
 */
package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

import java.util.Arrays;

import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STP_VERSION.STPV2VERSION;

public class STPDecoder
{
    /**
     * Nibbles are consumed with getNibble, and the nibbles of an unfinished packet or a trailing
     * run of F nibbles are given back with prependData so a later call can see them again.
     */
    private STPNibbleQueue              stpData;             // Incoming STP data (as a nibble queue)
    /**
     * Set by the constructor and by reSync, cleared when an ASYNC is found or by assumeSynced;
     * decode exceptions thrown from getNextPacket leave it unchanged.
     */
    private boolean                     waitingForSync;      // Synchronised with input stream
    /**
     * Packed two nibbles per byte by setNibble, so MAX_PACKET_LEN bytes hold 40 nibbles.
     */
    private byte                        packetData[];        // Current STP packet content (as nibbles)
    /**
     * Advanced by getNextNibble and set back to zero by the finally block in getNextPacket after
     * every packet, skipped ASYNC or failure.
     */
    private int                         nibbleCount;         // Nibbles in current STP packet

    /**
     * 20 bytes give 40 nibbles. The longest shown packet, TIMETS with two 16-nibble timestamps,
     * needs 3 opcode + 1 clock domain + 1 version + 17 + 17 = 39 nibbles; writing past the buffer
     * raises InternalBufferOverflow.
     */
    private static final int MAX_PACKET_LEN = 20;
    
    /**
     * Read by extractTimestamp on every timestamp and overwritten by parseVERSION, so a VERSION
     * packet in the stream changes how all following timestamps are decoded.
     */
    private STPV2VERSION                stpTimestampFormat;  // STPv1, STPv2Nat, STPv2NatDelta or STPv2Gray

    public STPDecoder(STPNibbleQueue data)
    {
        stpData = data;
        // Starting unsynchronised makes the first getPacket call search for an ASYNC before
        // treating any nibble as an opcode.
        waitingForSync = true;
        packetData = new byte[MAX_PACKET_LEN];
        nibbleCount = 0;

        // Default format is STPv2Nat; it can be changed with setTimestampFormat()
        stpTimestampFormat = STPV2VERSION.STPv2NAT;
    }

    public void reSync()
    {
        // The next getPacket call then discards data until a fresh ASYNC is found, for example
        // after getPacket has thrown.
        waitingForSync = true;
    }

    public void assumeSynced()
    {
        // Skips the ASYNC search, so the next getPacket call treats the queue's next nibble as the
        // first nibble of an opcode.
        waitingForSync = false;
    }

    public void setTimestampFormat(STPV2VERSION format)
    {
        // Takes effect from the next timestamp read; a later VERSION packet in the stream
        // overrides it.
        stpTimestampFormat = format;
    }

    /**
     * Returns null either when no ASYNC was found in the queued data or when the queue ran out
     * part way through a packet. Other decode failures are thrown as STPDecodeException, with the
     * packet's raw nibbles attached for some causes.
     */
    public STPPacket getPacket() throws STPDecodeException
    {
        // When findSync fails it has read every queued nibble, so returning null here leaves only
        // the trailing F nibbles it gave back, and waitingForSync stays true.
        if (waitingForSync)
        {
            if (findSync())
                waitingForSync = false;
            else
                return null;
        }

        // Current input data location
        final long location = getNextBufferLocation();

        // The location was taken before any nibble was read, so it marks where this attempt
        // started, which is the start of any ASYNC packets skipped ahead of the returned packet.
        final STPPacket p = getNextPacket();

        // A null packet means the data ran out, so no location is recorded.
        if (p != null)
            p.setBufferLocation(location);

        return p;
    }

    // Data extractors
    // ===============

    // Fetch the next transport nibble
    private byte getNextNibble()
    {
        try
        {
            // An empty read surfaces as IndexOutOfBoundsException and becomes OutOfData below,
            // which getNextPacket treats as a request to wait for more data.
            final byte nibble = stpData.getNibble();

            // Capture it for packet content
            setNibble(packetData, nibbleCount++, nibble);

            return nibble;
        }
        catch (final IndexOutOfBoundsException oobe)
        {
            throw new STPDecodeException(STPDecodeException.Cause.OutOfData);
        }
    }

    // Fetch the next transport data location
    private long getNextBufferLocation()
    {
        return stpData.getBufferLocation();
    }

    // Replace the nibbleIdx'th nibble in the packet data
    private static void setNibble(byte[] data, int nibbleIdx, byte nibble)
    {
        // Example: nibbleIdx 5 writes the high half of data[2] and keeps its low half, while
        // nibbleIdx 4 writes the low half of data[2]. Any index of 2 * data.length or more falls
        // outside the array and becomes InternalBufferOverflow.
        try
        {
            // two nibbles per byte, even-indexed nibble in the low half
            final int idx = nibbleIdx / 2;

            // decide if odd or even
            if (0 == (nibbleIdx & 1))
                data[idx] = (byte) ((data[idx] & 0xf0) | (nibble & 0xf));
            else
                data[idx] = (byte) ((data[idx] & 0x0f) | (nibble << 4));
        }
        catch (final IndexOutOfBoundsException oobe)
        {
            // internal buffer too small
            throw new STPDecodeException(STPDecodeException.Cause.InternalBufferOverflow);
        }
    }

    /**
     * Returns true straight after the 0 that follows 21 or more F nibbles, leaving the queue at
     * the first nibble of the next packet. Any other nibble, or a 0 after too few F nibbles,
     * restarts the count.
     */
    private boolean findSync()
    {
        int xFCount = 0;
        for (int dCount = stpData.length(); dCount > 0; dCount--)
        {
            // Reads directly from the queue rather than through getNextNibble, so skipped data is
            // never captured in packetData. The loop bound keeps reads within the nibbles queued
            // at entry.
            final byte nibble = stpData.getNibble();

            if (nibble == 0xF)
            {
                ++xFCount;
            }
            else if (nibble == 0x0)
            {
                // a 0 after at least 21 F nibbles completes an ASYNC
                if (xFCount >= 21)
                {
                    // found it
                    return true;
                }
                else
                {
                    xFCount = 0;    // reset and keep looking
                }
            }
            else
            {
                // non-F, non-0 data so can't possibly be the end of an ASYNC
                xFCount = 0;
            }
        }

        // run out of data and no sync found,
        if (xFCount > 0)
        {
            // keep the trailing F nibbles (up to 21) for the next attempt
            final int fNibbleCount = Math.min(21, xFCount);
            // Example: 25 trailing F nibbles keep 21, packed into (21 + 1) / 2 = 11 bytes of 0xFF
            // with only 21 nibbles given back. On the next call those F nibbles plus a leading 0
            // in the new data complete the ASYNC.
            final byte[] xFData = new byte[(fNibbleCount + 1) / 2];
            Arrays.fill(xFData, (byte) 0xFF);
            stpData.prependData(xFData, fNibbleCount);
        }

        return false;
    }

    // Consume the rest of an ASYNC packet: 19 more F nibbles followed by a 0
    private void skipASYNC()
    {
        byte nibble;
        // getNextPacket has already read the F F opcode, so 19 more F nibbles and a 0 make up the
        // full 21-F ASYNC. Too many F nibbles, a 0 too early, or any other nibble raises
        // BadAsyncPacket.
        int xFCount = 0;
        for (int dCount = stpData.length(); dCount > 0; dCount--)
        {
            // Reading through getNextNibble captures the ASYNC nibbles. If the data ends first,
            // getNextPacket hands them back and the whole ASYNC is read again on the next call.
            nibble = getNextNibble();

            if (nibble == 0xF)
            {
                if (++xFCount > 19)
                {
                    // got more than 19 F nibbles. something has gone wrong
                    throw new STPDecodeException(STPDecodeException.Cause.BadAsyncPacket);
                }
            }
            else if (nibble == 0x0)
            {
                // if we have 19 F then it's the ASYNC terminator
                if (xFCount >= 19)
                {
                    // found it
                    return;
                }
                else
                {
                    throw new STPDecodeException(STPDecodeException.Cause.BadAsyncPacket);
                }
            }
            else
            {
                throw new STPDecodeException(STPDecodeException.Cause.BadAsyncPacket);
            }
        }

        // Reached only when the nibbles queued at entry end before the terminating 0.
        throw new STPDecodeException(STPDecodeException.Cause.OutOfData);
    }

    /**
     * Loops until a real packet is parsed, because a skipped ASYNC leaves packet null. Each pass
     * starts with an empty packetData because the finally block resets nibbleCount.
     */
    private STPPacket getNextPacket() throws STPDecodeException
    {
        STPPacket packet = null;

        // ASYNC packets are skipped, keep going until a packet is decoded
        while (packet == null)
        {
            try
            {
                // First opcode nibble: 0 to E select single-nibble opcodes, and F escapes to a
                // second nibble.
                switch (getNextNibble())
                {
                    case 0:
                        packet = parseNULL();
                        break;
                    case 1:
                        packet = parseM8();
                        break;
                    case 2:
                        packet = parseMERR();
                        break;
                    case 3:
                        packet = parseC8();
                        break;
                    case 4:
                        packet = parseD8();
                        break;
                    case 5:
                        packet = parseD16();
                        break;
                    case 6:
                        packet = parseD32();
                        break;
                    case 7:
                        packet = parseD64();
                        break;
                    case 8:
                        packet = parseD8MTS();
                        break;
                    case 9:
                        packet = parseD16MTS();
                        break;
                    case 10:
                        packet = parseD32MTS();
                        break;
                    case 11:
                        packet = parseD64MTS();
                        break;
                    case 12:
                        packet = parseD4();
                        break;
                    case 13:
                        packet = parseD4MTS();
                        break;
                    case 14:
                        packet = parseFLAGTS();
                        break;
                    case 15:
                        // Second nibble after F: 0 escapes to a third nibble, 1 to E select
                        // two-nibble opcodes, and F begins an ASYNC.
                        switch (getNextNibble())
                        {
                            case 0:
                                // Third nibble after F 0: values 0 to B are decoded, and any other
                                // value is rejected below.
                                switch (getNextNibble())
                                {
                                    case 0:
                                        packet = parseVERSION();
                                        break;
                                    case 1:
                                        packet = parseNULLTS();
                                        break;
                                    case 2:
                                        packet = parseUSER();
                                        break;
                                    case 3:
                                        packet = parseUSERTS();
                                        break;
                                    case 4:
                                        packet = parseTIME();
                                        break;
                                    case 5:
                                        packet = parseTIMETS();
                                        break;
                                    case 6:
                                        packet = parseTRIG();
                                        break;
                                    case 7:
                                        packet = parseTRIGTS();
                                        break;
                                    case 8:
                                        packet = parseFREQ();
                                        break;
                                    case 9:
                                        packet = parseFREQTS();
                                        break;
                                    case 10:
                                        packet = parseXSYNC();
                                        break;
                                    case 11:
                                        packet = parseXSYNCTS();
                                        break;
                                    default:
                                        // By this point F, 0 and the unknown nibble are already in
                                        // packetData, so the exception carries those three
                                        // nibbles.
                                        throw new STPDecodeException(STPDecodeException.Cause.UnknownPacketType);
                                }
                                break;
                            case 1:
                                packet = parseM16();
                                break;
                            case 2:
                                packet = parseGERR();
                                break;
                            case 3:
                                packet = parseC16();
                                break;
                            case 4:
                                packet = parseD8TS();
                                break;
                            case 5:
                                packet = parseD16TS();
                                break;
                            case 6:
                                packet = parseD32TS();
                                break;
                            case 7:
                                packet = parseD64TS();
                                break;
                            case 8:
                                packet = parseD8M();
                                break;
                            case 9:
                                packet = parseD16M();
                                break;
                            case 10:
                                packet = parseD32M();
                                break;
                            case 11:
                                packet = parseD64M();
                                break;
                            case 12:
                                packet = parseD4TS();
                                break;
                            case 13:
                                packet = parseD4M();
                                break;
                            case 14:
                                packet = parseFLAG();
                                break;
                            case 15:
                                // An ASYNC yields no packet, so packet stays null and the loop
                                // reads the next opcode.
                                skipASYNC();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
            catch (final STPDecodeException he)
            {
                // Special case: running out of data is not treated as an error
                if (he.getCauseCode() == STPDecodeException.Cause.OutOfData)
                {
                    // Keep decoded nibbles for re-use next time
                    if (nibbleCount > 0)
                        stpData.prependData(packetData, nibbleCount);

                    // Returning null rather than throwing lets a truncated tail count as normal.
                    // waitingForSync stays false, so the next call decodes from the handed-back
                    // nibbles without a sync search.
                    return null;
                }

                // The STP packet failed to (fully) decode, so add in the packet as read/understood so far
                switch (he.getCauseCode())
                {
                    // Only these causes receive the raw nibbles. BadAsyncPacket,
                    // InternalBufferOverflow and any other cause are rethrown without packet
                    // content.
                    case MalformedPacket:
                    case BadTimestamp:
                    case UnknownPacketType:
                    case UnsupportedProtocolVersion:
                        he.setPacketContent(packetData, nibbleCount);
                        break;
                    default:
                        // leave it blank
                        break;
                }

                throw he;
            }
            finally
            {
                // Runs after success, a skipped ASYNC, OutOfData and errors alike, so nibbles from
                // one attempt never appear in the next attempt's capture.
                nibbleCount = 0;
            }
        }

        // Always non-null here, because the null return for lack of data happens inside the catch.
        return packet;
    }

    // Return the next 8-bit word from the data stream,
    private byte extractByte()
    {
        // The high nibble comes first, so stream nibbles A then 5 give 0xA5. The second nibble is
        // masked so that only its low four bits reach the result.
        byte data = (byte) (getNextNibble() << 4);
        data |= (byte) (getNextNibble() & 0x0f);

        return data;
    }

    // Return the next 4-bit word from the data stream,
    private byte[] extractWord4()
    {
        byte data[] = new byte[1];
        // The nibble is stored unshifted, so 4-bit data sits in the low half of a one-byte array.
        data[0] = getNextNibble();

        return data;
    }

    // Return the next 8-bit word from the data stream,
    private byte[] extractWord8()
    {
        byte data[] = new byte[1];
        data[0] = extractByte();

        return data;
    }

    // Return the next 16-bit word from the data stream,
    private byte[] extractWord16()
    {
        byte data[] = new byte[2];
        // Bytes land least significant first: stream nibbles 1, 2, 3, 4 give data[1] = 0x12 and
        // data[0] = 0x34, a little-endian array.
        data[1] = extractByte();
        data[0] = extractByte();

        return data;
    }

    // Return the next 32-bit word from the data stream, (MSB first)
    private byte[] extractWord32()
    {
        byte data[] = new byte[4];
        // Same little-endian layout as extractWord16: the first byte read is the most significant
        // and goes to data[3].
        data[3] = extractByte();
        data[2] = extractByte();
        data[1] = extractByte();
        data[0] = extractByte();

        return data;
    }

    // Return the next 64-bit word from the data stream, (MSB first)
    private byte[] extractWord64()
    {
        byte data[] = new byte[8];
        // The first of the eight bytes read is the most significant and ends up in data[7].
        data[7] = extractByte();
        data[6] = extractByte();
        data[5] = extractByte();
        data[4] = extractByte();
        data[3] = extractByte();
        data[2] = extractByte();
        data[1] = extractByte();
        data[0] = extractByte();

        return data;
    }

    // Return the next 8-bit word from the data stream,
    private byte readWord8()
    {
        return extractByte();
    }

    // Return the next 16-bit word from the data stream,
    private int readWord16()
    {
        // Masking stops sign extension: byte 0xF0 shifted left is 0xFFFFF000 as an int, and &
        // 0xff00 trims it to 0xF000.
        int data = (extractByte() << 8) & 0xff00;
        // The low byte is masked to 0x00ff for the same reason, so bytes 0xF0 then 0x80 give
        // 0xF080, never a negative value.
        data |= extractByte() & 0x00ff;

        return data;
    }

    // Return the next 32-bit word from the data stream, (MSB first)
    private int readWord32()
    {
        // The high half fills bits 16 to 31 and can make the int negative; parseFREQ masks the
        // result to a long to read it as unsigned.
        int data = readWord16() << 16;
        data |= readWord16() & 0xffff;

        return data;
    }

    // Extract the next timestamp value from the STP data stream
    private STPTimestamp extractTimestamp() throws STPDecodeException
    {
        // Timestamp nibbles are packed into ts least significant first, and eight bytes hold the
        // 16-nibble maximum.
        final byte[] ts = new byte[8];
        int tsNibbleLen = 0;

        // All three STPv2 variants are read the same way here, as a length nibble followed by that
        // many nibbles; only STPv1 reads a fixed byte.
        if (stpTimestampFormat != STPV2VERSION.STPv1)
        {
            // Decode the timestamp length nibble into a nibble count
            int tsNibblesEncode[] =
            {
                0,
                1, 2, 3, 4, 5, 6, // 1,2,3,4,5,6 nibbles
                7, 8, 9, 10, 11, // 7,8,9,10,11 nibbles
                12, 14, 16, // 12,13,14 map to 12,14,16 nibbles
                0
            };

            // The length nibble is 0 to 15, always a valid index into the 16-entry table. Codes 0
            // and 15 give a zero-length timestamp, and no further nibbles are read.
            tsNibbleLen = tsNibblesEncode[getNextNibble()];

            // most significant nibble comes first in the stream
            try
            {
                // Writing from index tsNibbleLen - 1 down to 0 puts the first nibble in the most
                // significant position. With length 3 and nibbles A, B, C this gives ts[1] = 0x0A
                // and ts[0] = 0xBC, value 0xABC.
                int nIDX = tsNibbleLen - 1;
                int nLen = tsNibbleLen;

                // Extract and byte pack the timestamp from the data-stream
                while (nLen-- > 0)
                    setNibble(ts, nIDX--, getNextNibble());
            }
            catch (final IndexOutOfBoundsException aioobe)
            {
                // tried to write too many nibbles
                throw new STPDecodeException(STPDecodeException.Cause.BadTimestamp);
            }
        }
        else
        {
            // STPv1 timestamp format: a single byte
            ts[0] = extractByte();
            // The single STPv1 byte is counted as two nibbles for STPTimestamp.
            tsNibbleLen = 2;
        }

        // Construct and return the timestamp instance
        return new STPTimestamp(tsNibbleLen, ts);
    }

    // Packet parser functions
    // =======================

    private static STPPacket parseNULL()
    {
        return new STP_NULL();
    }

    private STPPacket parseM8()
    {
        return new STP_M8(readWord8());
    }

    private STPPacket parseMERR()
    {
        return new STP_MERR(readWord8());
    }

    private STPPacket parseC8()
    {
        return new STP_C8(readWord8());
    }

    private STPPacket parseD8()
    {
        // Data parsers pass the payload nibble count (1, 2, 4, 8 or 16) with the little-endian
        // byte array. The boolean is false in the plain and TS data parsers and true in the M and
        // MTS ones.
        return new STP_D(new NibbleData(2, extractWord8()), false);
    }

    private STPPacket parseD16()
    {
        return new STP_D(new NibbleData(4, extractWord16()), false);
    }

    private STPPacket parseD32()
    {
        return new STP_D(new NibbleData(8, extractWord32()), false);
    }

    private STPPacket parseD64()
    {
        return new STP_D(new NibbleData(16, extractWord64()), false);
    }

    private STPPacket parseD8MTS()
    {
        final byte[] word8 = extractWord8();
        // The payload precedes the timestamp in the stream, so the order of these two reads must
        // hold here and in every other TS parser.
        final STPTimestamp ts = extractTimestamp();

        return new STP_D(new NibbleData(2, word8), true, ts);
    }

    private STPPacket parseD16MTS()
    {
        final byte[] word16 = extractWord16();
        final STPTimestamp ts = extractTimestamp();

        return new STP_D(new NibbleData(4, word16), true, ts);
    }

    private STPPacket parseD32MTS()
    {
        final byte[] word32 = extractWord32();
        final STPTimestamp ts = extractTimestamp();

        return new STP_D(new NibbleData(8, word32), true, ts);
    }

    private STPPacket parseD64MTS()
    {
        final byte[] word64 = extractWord64();
        final STPTimestamp ts = extractTimestamp();

        return new STP_D(new NibbleData(16, word64), true, ts);
    }

    private STPPacket parseD4()
    {
        final byte[] word4 = extractWord4();

        return new STP_D(new NibbleData(1, word4), false);
    }

    private STPPacket parseD4MTS()
    {
        final byte[] word4 = extractWord4();
        final STPTimestamp ts = extractTimestamp();

        return new STP_D(new NibbleData(1, word4), true, ts);
    }

    private STPPacket parseFLAGTS()
    {
        // FLAG has no payload, so the TS form consists of the timestamp alone.
        final STPTimestamp ts = extractTimestamp();

        return new STP_FLAG(ts);
    }

    private STPPacket parseVERSION()
    {
        // Decode the version parameter field to the reported protocol version
        final byte version = getNextNibble();

        // Versions 0 and 1 both select STPv1. An unrecognised value throws before
        // stpTimestampFormat is assigned, so the previous format stays in force.
        switch (version)
        {
            case 0:
            case 1:
                stpTimestampFormat = STPV2VERSION.STPv1;
                break;
            case 2:
                stpTimestampFormat = STPV2VERSION.STPv2NATDELTA;
                break;
            case 3:
                stpTimestampFormat = STPV2VERSION.STPv2NAT;
                break;
            case 4:
                stpTimestampFormat = STPV2VERSION.STPv2GRAY;
                break;
            default:
                throw new STPDecodeException(STPDecodeException.Cause.UnsupportedProtocolVersion);
        }

        // Return the version packet
        return new STP_VERSION(stpTimestampFormat);
    }

    private STPPacket parseNULLTS()
    {
        // Extract a timestamp from the STP data-stream
        final STPTimestamp ts = extractTimestamp();

        // Return a NULL packet with timestamp
        return new STP_NULL(ts);
    }

    /**
     * The length nibble holds the count minus one, so USER data is 1 to 16 nibbles; a length
     * nibble of 0xF gives 16 nibbles in 8 bytes.
     */
    private STPPacket parseUSER()
    {
        // Read Length of USER data (in nibbles) + 1
        final int nibbleCount = getNextNibble() + 1;

        // Extract all data nibbles (2 per byte) into byte array
        final byte[] data = new byte[(nibbleCount + 1) / 2];

        int idx = 0;
        int count = nibbleCount;

        // Unlike extractWord16, bytes keep stream order. With 3 nibbles X, Y, Z, data[0] gets X
        // high and Y low after one pass, count drops to 1, and Z goes alone into the low half of
        // data[1].
        while (count > 1)
        {
            data[idx++] = extractByte();
            count -= 2;
        }

        if (count > 0)
            data[idx] = getNextNibble();

        // Return a USER data packet
        return new STP_USER(new NibbleData(nibbleCount, data));
    }

    private STPPacket parseUSERTS()
    {
        // Read Length of USER data (in nibbles) + 1
        final int nibbleCount = getNextNibble() + 1;

        // Extract all data nibbles (2 per byte) into byte array
        final byte[] data = new byte[(nibbleCount + 1) / 2];

        int idx = 0;
        int count = nibbleCount;

        // Same payload decoding as parseUSER, and the timestamp that follows is read only after
        // all the data nibbles.
        while (count > 1)
        {
            data[idx++] = extractByte();
            count -= 2;
        }

        if (count > 0)
            data[idx] = getNextNibble();

        // Read the timestamp value
        final STPTimestamp ts = extractTimestamp();

        // Return a USER packet with timestamp
        return new STP_USER(new NibbleData(nibbleCount, data), ts);
    }

    private STPPacket parseTIME()
    {
        // Obtain clock-domain parameter ID
        final int clockDomain = getNextNibble();

        // Obtain Time Version
        final STPV2VERSION stpVersion;
        final byte version = getNextNibble();

        // TIME accepts only versions 3 or 4 and stores the version in the packet. Unlike VERSION
        // it leaves stpTimestampFormat alone, so the timestamp below is read in the current
        // format.
        switch (version)
        {
            case 3:
                stpVersion = STPV2VERSION.STPv2NAT;
                break;
            case 4:
                stpVersion = STPV2VERSION.STPv2GRAY;
                break;
            default:
                throw new STPDecodeException(STPDecodeException.Cause.UnsupportedProtocolVersion);
        }

        // Read the timestamp value
        final STPTimestamp ts = extractTimestamp();

        // Return the TIME packet
        return new STP_TIME(clockDomain, stpVersion, ts);
    }

    private STPPacket parseTIMETS()
    {
        // parseTIME reads the clock domain, the version and its own timestamp first. The packet
        // timestamp follows them in the stream and is attached afterwards through setTimestamp.
        final STPTimestampablePacket timeTs = (STPTimestampablePacket) parseTIME();
        final STPTimestamp ts = extractTimestamp();

        timeTs.setTimestamp(ts);

        return timeTs;
    }

    private STPPacket parseTRIG()
    {
        final byte word8 = readWord8();

        return new STP_TRIG(word8);
    }

    private STPPacket parseTRIGTS()
    {
        final byte word8 = readWord8();
        final STPTimestamp ts = extractTimestamp();

        return new STP_TRIG(word8, ts);
    }

    private STPPacket parseFREQ()
    {
        // Masking with 0xffffffffL keeps all 32 bits as an unsigned value, so a raw int of
        // 0x80000000 becomes 2147483648 instead of a negative number.
        final long unsignedWord32 = readWord32() & 0x00ffffffffL;

        return new STP_FREQ(unsignedWord32);
    }

    private STPPacket parseFREQTS()
    {
        final long unsignedWord32 = readWord32() & 0x00ffffffffL;
        final STPTimestamp ts = extractTimestamp();

        return new STP_FREQ(unsignedWord32, ts);
    }

    private STPPacket parseXSYNC()
    {
        final byte word8 = readWord8();

        return new STP_XSYNC(word8);
    }

    private STPPacket parseXSYNCTS()
    {
        final byte word8 = readWord8();
        final STPTimestamp ts = extractTimestamp();

        return new STP_XSYNC(word8, ts);
    }

    private STPPacket parseM16()
    {
        // readWord16 gives 0 to 65535, so M16 and C16 values are never negative.
        final int word16 = readWord16();

        return new STP_M16(word16);
    }

    private STPPacket parseGERR()
    {
        final byte word8 = readWord8();

        return new STP_GERR(word8);
    }

    private STPPacket parseC16()
    {
        final int word16 = readWord16();

        return new STP_C16(word16);
    }

    private STPPacket parseD8TS()
    {
        final byte[] word8 = extractWord8();
        final STPTimestamp ts = extractTimestamp();

        return new STP_D(new NibbleData(2, word8), false, ts);
    }

    private STPPacket parseD16TS()
    {
        final byte[] word16 = extractWord16();
        final STPTimestamp ts = extractTimestamp();

        return new STP_D(new NibbleData(4, word16), false, ts);
    }

    private STPPacket parseD32TS()
    {
        final byte[] word32 = extractWord32();
        final STPTimestamp ts = extractTimestamp();

        return new STP_D(new NibbleData(8, word32), false, ts);
    }

    private STPPacket parseD64TS()
    {
        final byte[] word64 = extractWord64();
        final STPTimestamp ts = extractTimestamp();

        return new STP_D(new NibbleData(16, word64), false, ts);
    }

    private STPPacket parseD8M()
    {
        final byte[] word8 = extractWord8();

        return new STP_D(new NibbleData(2, word8), true);
    }

    private STPPacket parseD16M()
    {
        final byte[] word16 = extractWord16();

        return new STP_D(new NibbleData(4, word16), true);
    }

    private STPPacket parseD32M()
    {
        final byte[] word32 = extractWord32();

        return new STP_D(new NibbleData(8, word32), true);
    }

    private STPPacket parseD64M()
    {
        final byte[] word64 = extractWord64();

        return new STP_D(new NibbleData(16, word64), true);
    }

    private STPPacket parseD4TS()
    {
        final byte[] word4 = extractWord4();
        final STPTimestamp ts = extractTimestamp();

        return new STP_D(new NibbleData(1, word4), false, ts);
    }

    private STPPacket parseD4M()
    {
        final byte[] word4 = extractWord4();

        return new STP_D(new NibbleData(1, word4), true);
    }

    private static STPPacket parseFLAG()
    {
        return new STP_FLAG();
    }
}
