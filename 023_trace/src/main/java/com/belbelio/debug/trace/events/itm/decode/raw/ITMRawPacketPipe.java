/*
 * Decodes a byte stream into ITM raw packets with a small state machine. processItem hands each
 * byte to the current ProtocolState and then updates a shared count of consecutive zero bytes,
 * which the states read to spot a sync marker of at least five zeros followed by 0x80.
 * BetweenPackets reads a header byte and installs a builder state that collects the payload, while
 * Syncing gathers bytes it cannot place and reports them as unknown packets. Every emit forwards a
 * packet to the sink, returns the machine to BetweenPackets and clears the zero count. processEnd
 * flushes any partly built packet as an unknown one.
 */
package com.belbelio.debug.trace.events.itm.decode.raw;

import com.belbelio.debug.trace.events.AbstractPipe;
import com.belbelio.debug.trace.events.Pipe;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacket;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketDataTraceAddress;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketDataTraceDataValueRead;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketDataTraceDataValueWrite;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketDataTraceMatch;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketDataTracePCValue;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketEventCounter;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketExceptionTrace;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketExtension;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketGlobalTimestamp1;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketGlobalTimestamp2;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketLocalTimestamp;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketOverflow;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketPCSample;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketPCSampleProhibited;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketPCSleep;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketSWIT;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketStimulusPortPage;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketSync;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketUnknown;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawSourcePacket;

// === ITMRawPacketPipe Notes ===
//
// This Pipeline component converts a series of bytes to a series of ITMRawPackets.  Each state
// of the transformation is outlined in a private ProtocolState class.
//
// The bulk of the work is done in the Syncing and BuildingPacket classes.
// We start in the Skipping state, waiting for a SYNC packet, but because a trace file can be
// entered in the middle of a packet we may get into a nonsense situation.  If we see 5 or more
// consecutive 0s in the input, followed by 0x80, then we don't try to make sense of what's
// preceeding the sync marker, instead we just emit a SYNC packet and enter into the BetweenPackets
// state.  If we see anything other than 0x80-after-5-0s, then we start producing ITMRawPacketUnknown
// packets while hunting for a sync marker.
//
// When we think we have a sync marker we emit as many ITMRawPacketUnknowns as are needed to make
// the lengths equate, and re-start the decoder.  Since we're hunting for sync markers while building
// an unknown packet, and we're also hunting for sync markers while searching for a packet header,
// the Skipping and Syncing classes are somewhat similar.
//
// Once a packet header has been accepted we don't continue hunting for sync markers, we just
// pass the bytes to the packet header's state until the packet is complete.  At the next opportunity
// we return to the Syncing state and continue hunting.
//

@SuppressWarnings("Duplicates")

// Take a stream of Bytes and produce a stream of ITMRawPackets. This difficult-to-understand class
// implements a finite state machine where the state depends upon the bytes seen.

public class ITMRawPacketPipe extends AbstractPipe<Byte,ITMRawPacket>
{
    /**
     * Widens a signed byte to 0..255, so 0x80 (-128) gives 128; payload code uses it before
     * shifting so sign bits do not spread into the value.
     */
    public static int ubyte(byte b)
  { return b & 0xFF; }

  public ITMRawPacketPipe(Pipe<ITMRawPacket> sink)
  { super(sink); }

  /**
   * Each state receives every input byte through push and is told through processEnd when input
   * stops; states move the machine on by assigning m_state or by calling emit.
   */
  private interface ProtocolState
  { void push(byte b);
    void processEnd();
  }

  private class Skipping implements ProtocolState
  { public void push(byte b)
    {
      // Other bytes are dropped without any unknown packet. m_consecutive_zeros counts only the
      // bytes before this one, because processItem updates it after push returns.
      if (b == -128 && m_consecutive_zeros >= 5)
      { emit(new ITMRawPacketSync()); }
    }

    public void processEnd()
    { }
  }

  /**
   * Thrown by payload decoders when the bits do not form a valid packet; BuildingPacket.push
   * catches it and hands the bytes counted so far to Syncing.
   */
  private static class Corrupt extends Exception {}

  /**
   * Counts every byte of the packet under construction, header included, so a packet that proves
   * corrupt or is cut off by end of input can be reported as an unknown packet of exactly that
   * many bytes.
   */
  private abstract class BuildingPacket implements ProtocolState
  { private int m_count;
    public BuildingPacket(int count)
    { m_count = count; }

    public void push(byte b)
    { m_count += 1;
      try
      { processByte(b); }
      catch (Corrupt e)
      { m_state = new Syncing(m_count); }
    }

    public void processEnd()
    { if (m_count > 0)
      { emit(new ITMRawPacketUnknown(m_count)); }
    }

    abstract void processByte(byte b) throws Corrupt;

    int count()
    { return m_count; }
  }

  /**
   * Collects bytes that match no packet while watching for a sync marker; its count starts with
   * the bytes that were already taken.
   */
  private class Syncing extends BuildingPacket
  { Syncing(int count)
    { super(count); }

    @Override
    public void processByte(byte b) throws Corrupt
    { if (b == -128 && m_consecutive_zeros >= 5)
      { int syncLen = m_consecutive_zeros + 1;
        int unmatchedLen = count() - syncLen;
        // unmatchedLen can be zero or negative because the zero count may include a trailing zero
        // byte of a packet already emitted, such as an 8-bit payload of 0x00 followed by more
        // zeros.
        if (unmatchedLen > 0)
        { emit(new ITMRawPacketUnknown(unmatchedLen)); }
        emit(new ITMRawPacketSync());
      }
    }
  }

  /**
   * super(1) counts the header byte up front; the first payload byte completes the packet and the
   * handler's result is emitted.
   */
  private class BuildingSource8 extends BuildingPacket
  { public BuildingSource8(PayloadHandler<Byte> payload_handler)
    { super(1);
      m_payload_handler = payload_handler;
    }

    @Override
    public void processByte(byte b) throws Corrupt
    { emit(m_payload_handler.eat(b)); }

    private final PayloadHandler<Byte> m_payload_handler;
  }

  private class BuildingSource16 extends BuildingPacket
  { public BuildingSource16(PayloadHandler<Short> payload_handler)
    { super(1);
      m_payload_handler = payload_handler;
    }

    private short m_payload_value;

    @Override
    public void processByte(byte b) throws Corrupt
    { int payloadBytes = count()-1;

      // Payload bytes arrive least significant first: byte 1 shifts by 0 and byte 2 by 8, so 34
      // then 12 yields 0x1234. The compound |= narrows the int back to short.
      m_payload_value |= ubyte(b) << 8*(payloadBytes-1);

      // Emits only after the second payload byte; until then processEnd would report the header
      // and any byte read as unknown.
      if (payloadBytes == 2)
      { emit(m_payload_handler.eat(m_payload_value)); }
    }

    private final PayloadHandler<Short> m_payload_handler;
  }

  private class BuildingSource32 extends BuildingPacket
  { public BuildingSource32(PayloadHandler<Integer> payload_handler)
    { super(1);
      m_payload_handler = payload_handler;
    }

    private int m_payload_value;

    @Override
    public void processByte(byte b) throws Corrupt
    { int payloadBytes = count()-1;

      // The same little-endian assembly over four bytes, the last shifted by 24; that byte can set
      // the sign bit of the int.
      m_payload_value |= ubyte(b) << 8*(payloadBytes-1);

      // Emits after the fourth payload byte, so a complete packet spans five bytes including the
      // header.
      if (payloadBytes == 4)
      { emit(m_payload_handler.eat(m_payload_value)); }
    }

    private final PayloadHandler<Integer> m_payload_handler;
  }

  /**
   * Maps the two function bits of an exception trace payload; the value 0 has no mapping and, like
   * any value outside 1 to 3, marks the packet corrupt.
   */
  private static ITMRawPacketExceptionTrace.Function decodeExceptionTraceFunction(byte fn) throws Corrupt
  { switch (fn)
    { case 1 : return ITMRawPacketExceptionTrace.Function.Entered;
      case 2 : return ITMRawPacketExceptionTrace.Function.Exited;
      case 3 : return ITMRawPacketExceptionTrace.Function.ReturnedTo;
      default: throw new Corrupt();
    }
  }

  /**
   * Payload bytes each carry 7 bits plus a continuation flag in bit 7, up to m_max_payload_count
   * bytes; the byte at that limit contributes all 8 bits and always ends the packet.
   */
  private class BuildingProtocolPacket extends BuildingPacket  // Checks the continuation bit on each byte
  { public BuildingProtocolPacket(int maxPayloadCount, ProtocolPayloadHandler<Long> payloadHandler)
    { super(1);
      m_max_payload_count = maxPayloadCount;
      m_payload_handler = payloadHandler;
    }

    private long m_payload;
    private final int m_max_payload_count;
    private final ProtocolPayloadHandler<Long> m_payload_handler;

    void processByte(byte b) throws Corrupt
    { int payloadBytes = count()-1;
      byte thisPayload;
      boolean hasContinuation;

      if (payloadBytes == m_max_payload_count)
      { thisPayload = b;
        hasContinuation = false;
      }
      else
      { thisPayload = (byte)(b & 127);
        hasContinuation = continued(b);
      }

      // Payload byte n lands at bit 7*(n-1). Example: bytes 0x85 0x01 give 0x05 | 0x01<<7 = 0x85
      // with size 2. With a limit of 4 the final byte sits at bit 21, giving at most 29 payload
      // bits.
      m_payload |= ((long)ubyte(thisPayload)) << (payloadBytes-1)*7;

      if (!hasContinuation)
      { emit(m_payload_handler.eat(m_payload, payloadBytes)); }
    }
  }

  private class BetweenPackets implements ProtocolState
  { public void push(byte b)
    { m_state = new Syncing(1);

      if (b == 0)
      { return; }

      // Bits 0, 1 and 3 clear mark protocol packets such as 0x70, 0x94 and 0xB4; bits 0 and 1
      // clear with bit 3 set mark an extension; any nonzero size code in bits 0-1 marks a source
      // packet.
      if ((b & 0xb) == 0) protocolPacket(b);
      else if ((b & 0x3) == 0) extensionPacket(b);
      else sourcePacket(b);
    }

    private void extensionPacket(byte header)
    {
      // Bit 2 is kept as the sh flag and bits 4-6 as the low three bits of the extension value.
      boolean sh = (header & 0x4) != 0;
      byte ex_2_0 = (byte)((ubyte(header) >> 4) & 7);
      if (continued(header))
      { m_state = new BuildingProtocolPacket(4, (payload, size) -> new ITMRawPacketExtension(sh, checkedToInt(payload << 3 | ex_2_0)));
      }
      else if (sh)
      { emit(new ITMRawPacketExtension(sh, ex_2_0)); }
      else
      { emit(new ITMRawPacketStimulusPortPage(ex_2_0)); }
    }

    /**
     * packetType is the top two bits of the source id, comparator the next two, and bit 0 selects
     * address versus PC value for type 1 and write versus read for type 2. Other packet types set
     * no builder, so the header stays in the Syncing(1) fallback.
     */
    private void dataTracePacket8(byte packetType, byte comparator, byte typeOrTransferDirection)
    { if (packetType == 1 && typeOrTransferDirection == 1)
      { m_state = new BuildingSource8((payload) -> new ITMRawPacketDataTraceAddress<>(comparator, payload)); }
      else if (packetType == 1 && typeOrTransferDirection == 0)
      { m_state = new BuildingSource8((payload) -> makeMatchOrBytePCValue(comparator, payload)); }
      else if (packetType == 2)
      { m_state = new BuildingSource8((payload) -> typeOrTransferDirection == 1
                                                  ? new ITMRawPacketDataTraceDataValueWrite<>(comparator, payload)
                                                  : new ITMRawPacketDataTraceDataValueRead<>(comparator, payload));
      }
    }

    private void dataTracePacket16(byte packetType, byte comparator, byte typeOrTransferDirection)
    { if (packetType == 1 && typeOrTransferDirection == 1)
      { m_state = new BuildingSource16((payload) -> new ITMRawPacketDataTraceAddress<>(comparator, payload)); }
      else if (packetType == 1 && typeOrTransferDirection == 0)
      { m_state = new BuildingSource16((payload) -> new ITMRawPacketDataTracePCValue<>(comparator, payload)); }
      else if (packetType == 2)
      { m_state = new BuildingSource16((payload) -> typeOrTransferDirection == 1
                                                    ? new ITMRawPacketDataTraceDataValueWrite<>(comparator, payload)
                                                    : new ITMRawPacketDataTraceDataValueRead<>(comparator, payload));
      }
    }

    private void dataTracePacket32(byte packetType, byte comparator, byte typeOrTransferDirection)
    { if (packetType == 1 && typeOrTransferDirection == 1)
      { m_state = new BuildingSource32((payload) -> new ITMRawPacketDataTraceAddress<>(comparator, payload)); }
      else if (packetType == 1 && typeOrTransferDirection == 0)
      { m_state = new BuildingSource32((payload) -> new ITMRawPacketDataTracePCValue<>(comparator, payload)); }
      else if (packetType == 2)
      { m_state = new BuildingSource32((payload) -> typeOrTransferDirection == 1
                                                    ? new ITMRawPacketDataTraceDataValueWrite<>(comparator, payload)
                                                    : new ITMRawPacketDataTraceDataValueRead<>(comparator, payload));
      }
    }

    /**
     * Only 0xFF (sample prohibited) and 0x00 (sleep) are accepted as single-byte PC sample
     * payloads; anything else throws Corrupt and the two bytes pass to Syncing.
     */
    private ITMRawSourcePacket makeDegeneratePCSample(Byte payload) throws Corrupt
    { switch (payload)
      { case -1: return new ITMRawPacketPCSampleProhibited();
        case 0: return new ITMRawPacketPCSleep();
        default: throw new Corrupt();
      }
    }

    /**
     * An odd payload other than 1 fits neither a match nor an even PC value and is treated as
     * corrupt.
     */
    private ITMRawSourcePacket makeMatchOrBytePCValue(byte comparator, Byte payload) throws Corrupt
    { if (payload == 1)
      { return new ITMRawPacketDataTraceMatch(comparator); }
      else if ((payload & 1) == 0)
      { return new ITMRawPacketDataTracePCValue<>(comparator, payload); }
      else
      { throw new Corrupt(); }
    }

    /**
     * Software sources become SWIT packets carrying the source id; hardware ids 0 and 2 have
     * dedicated 8-bit meanings and the remaining ids go to data trace decoding.
     */
    private void packet8(byte sourceId/*5 bits*/, boolean isHardwareSource)
    { if (!isHardwareSource)
      { m_state = new BuildingSource8((handler) -> new ITMRawPacketSWIT<>(sourceId, handler)); }
      else if (sourceId == 0) // 00_000
      { m_state = new BuildingSource8((payload) -> new ITMRawPacketEventCounter((payload & 1) != 0
                                                                                        , (payload & 2) != 0
                                                                                        , (payload & 4) != 0
                                                                                        , (payload & 8) != 0
                                                                                        , (payload & 16) != 0
                                                                                        , (payload & 32) != 0));
      }
      else if (sourceId == 2) // 00_010
      { m_state = new BuildingSource8(this::makeDegeneratePCSample); }
      else
      { dataTracePacket8((byte)(ubyte(sourceId) >> 3), (byte)((ubyte(sourceId) >> 1) & 3), (byte)(sourceId & 1)); }
    }

    private void packet16(byte sourceId/*5 bits*/, boolean isHardwareSource)
    { if (!isHardwareSource)
      { m_state = new BuildingSource16((handler) -> new ITMRawPacketSWIT<>(sourceId, handler)); }
      else if (sourceId == 1) // 00_001
      { m_state = new BuildingSource16((payload) -> new ITMRawPacketExceptionTrace((short)(payload & 0x1FF)
                                                                                               , decodeExceptionTraceFunction((byte)(payload >> 12 & 3))));
      }
      else
      { dataTracePacket16((byte)(ubyte(sourceId) >> 3), (byte)((ubyte(sourceId) >> 1) & 3), (byte)(sourceId & 1)); }
    }

    /**
     * Hardware id 2 with a 4-byte payload is a full PC sample, while the same id with one byte is
     * the degenerate form handled in packet8.
     */
    private void packet32(byte sourceId/*5 bits*/, boolean isHardwareSource)
    { if (!isHardwareSource)
      { m_state = new BuildingSource32((handler) -> new ITMRawPacketSWIT<>(sourceId, handler)); }
      else if (sourceId == 2) // 00_010
      { m_state = new BuildingSource32(ITMRawPacketPCSample::new); }
      else
      { dataTracePacket32((byte)(ubyte(sourceId) >> 3), (byte)((ubyte(sourceId) >> 1) & 3), (byte)(sourceId & 1)); }
    }

    /**
     * The 5-bit source id is the top of the header, bit 2 selects hardware versus software and
     * bits 0-1 give size code 1, 2 or 3 for 1, 2 or 4 payload bytes. Example: 0x47 gives size code
     * 3, hardware, id 8, which dataTracePacket32 splits into packetType 1, comparator 0, bit 0
     * clear: a 32-bit PC value.
     */
    private void sourcePacket(byte header)
    { byte sourceId = (byte)(ubyte(header) >> 3);
      byte sizeCode = (byte)(header & 3);
      boolean isHardwareSource = (header & 4) != 0;

      switch(sizeCode)
      { case 0:  // handled by protocol packet, shouldn't appear here
        { throw new AssertionError("Unreachable");
        }
        case 1:
        { packet8(sourceId, isHardwareSource);
          break;
        }
        case 2:
        { packet16(sourceId, isHardwareSource);
          break;
        }
        case 3:
        { packet32(sourceId, isHardwareSource);
          break;
        }
      }
    }

    private boolean isLocalTimestampFormat1(byte header)
    { if ((header & 0xCF) == 0xC0)
      { return true; }
      else
      { return false; }
    }

    private void lts1Packet(byte header)
    { boolean timestampDelayed = (header & 0x10) != 0;
      boolean packetDelayed = (header & 0x20) != 0;
      m_state = new BuildingProtocolPacket(6 /* implementation defined*/
                                                , (payload, size) -> new ITMRawPacketLocalTimestamp(checkedToInt(payload)
                                                                                                  , timestampDelayed
                                                                                                  , packetDelayed));
    }

    private boolean isLocalTimestampFormat2(byte header)
    { if ((header & (~0x70)) == 0)
      { return true; }
      else
      { return false; }
    }

    private void lts2Packet(byte header) // no further payload
    { emit(new ITMRawPacketLocalTimestamp((byte)ubyte(header) >> 4
                                                    , false
                                                    , false));
    }

    /**
     * Sizes 1 to 4 give masks of 7, 14, 21 and 26 bits; the 26-bit cap matches the 0x3FFFFFF field
     * taken in gts1Packet.
     */
    private int makeMask(int size) // bit mask of all bits being used in the GTS packet
    { switch (size)
      { case 1:
        { return 0x7F;
        }
        case 2:
        { return 0x3FFF;
        }
        case 3:
        { return 0x1FFFFF;
        }
        case 4:
        { return 0x3FFFFFF;
        }
        default: throw new RuntimeException();
      }
    }

    /**
     * Size comes from BuildingProtocolPacket, which allows up to six payload bytes; sizes 5 and 6
     * become Corrupt rather than reaching the RuntimeException in makeMask.
     */
    private int checkedMask(int size) throws Corrupt
    { if (size > 4)
      { throw new Corrupt(); }
      return makeMask(size);
    }

    private void gts1Packet()
    { m_state = new BuildingProtocolPacket(6 /* implementation defined */
                                                , (payload, size) -> new ITMRawPacketGlobalTimestamp1(checkedToInt(payload) & 0x3FFFFFF
                                                                                                    , checkedMask(size)
                                                                                                    , (payload & 0x8000000) != 0 // wrap
                                                                                                    , (payload & 0x4000000) != 0)); // clkch
    }

    private void gts2Packet()
    { m_state = new BuildingProtocolPacket(6 /* implementation defined */
                                                , (payload, size) -> new ITMRawPacketGlobalTimestamp2(payload));
    }

    /**
     * Headers matching none of these emit nothing and leave the Syncing(1) fallback from push in
     * place.
     */
    private void protocolPacket(byte header)
    {
      if (header == 0x70)
      { emit(new ITMRawPacketOverflow()); }
      else if (isLocalTimestampFormat1(header))
      { lts1Packet(header); }
      else if (isLocalTimestampFormat2(header))
      { lts2Packet(header); }
      else if (header == (byte)0x94)
      { gts1Packet(); }
      else if (header == (byte)0xB4)
      { gts2Packet(); }
    }

    public void processEnd()
    { }
  }

  /**
   * Turns an assembled source payload into a packet; throwing Corrupt lets the builder fall back
   * to Syncing.
   */
  @FunctionalInterface
  private interface PayloadHandler<T>
  { ITMRawPacket eat(T payload) throws Corrupt;
  }

  @FunctionalInterface
  private interface ProtocolPayloadHandler<T>
  { ITMRawPacket eat(T payload, int size) throws Corrupt;
  }

  /**
   * Starts as Skipping; processStart replaces it with Syncing(0), so bytes before the first sync
   * are reported as unknown.
   */
  private ProtocolState m_state = new Skipping();

  /**
   * Every completed packet, unknown or not, returns the machine to header parsing and clears the
   * zero count; processItem may then add the current byte to that count.
   */
  private void emit(ITMRawPacket p)
  { m_sink.accept(p);
    m_state = new BetweenPackets();
    m_consecutive_zeros = 0;
  }

  private int m_consecutive_zeros = 0;

  @Override
  public void processItem(Byte b)
  {
    // The state sees the zero count as it stood before this byte, which is why sync detection asks
    // for at least five zeros ahead of 0x80.
    m_state.push(b);
    if (b == 0)
    { m_consecutive_zeros += 1; }
    else
    { m_consecutive_zeros = 0; }
  }

  @Override
  protected void processStart()
  { m_state = new Syncing(0);
  }

  @Override
  protected void processEnd()
  { m_state.processEnd(); }

  /**
   * Rejects a value that needs bits above 32; a value using bit 31 still comes back as a negative
   * int.
   */
  private static int checkedToInt(long x) throws Corrupt
  { if ((x & ~0xFFFFFFFFL) != 0)
    { throw new Corrupt(); }
    else
    { return (int) x; }
  }

  /**
   * Bit 7 is the continuation flag of protocol and extension bytes.
   */
  private static boolean continued(byte b)
  {
    if ((b & 0x80) != 0)
    { return true; }
    else
    { return false; }
  }
}
