/*
 * Turns packets decoded from a nibble queue into output objects and hands them to a receiver.
 * generate pulls one packet at a time from the decoder and dispatches it by type. Master and
 * channel packets change the current source, which is stamped on every data object. Untimestamped
 * data packets from a matching source collect in a merge list, which is flushed as one multi-value
 * object when any other output, a source change or the end of the stream arrives. Timestamps, the
 * current source and the per-clock-domain times are all state carried from packet to packet, so
 * one instance must see the stream in order.
 */
package com.belbelio.debug.dtsl.decoders.stm;

import com.belbelio.debug.dtsl.decoders.stm.stmobjects.ISTMObjectReceiver;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.ISTMSourceMatcher;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData16;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData32;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData4;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData64;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData8;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMDecodeError;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMDecodeException;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMError;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMFlag;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMNull;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMObject;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMSource;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMTime;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMTimestamp;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMTrig;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMUser;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMXSync;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STPDecodeException;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STPDecoder;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STPNibbleQueue;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STPPacket;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STPTimestamp;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STP_C16;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STP_C8;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STP_D;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STP_FLAG;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STP_FREQ;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STP_GERR;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STP_M16;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STP_M8;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STP_MERR;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STP_NULL;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STP_TIME;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STP_TRIG;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STP_USER;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STP_VERSION;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STP_XSYNC;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class STMObjectGenerator {
  private STPDecoder stpDecoder;
  private ISTMSourceMatcher sourceMatcher;
  /**
   * Starts as master 0, channel 0 and goes back to that on every VERSION packet. Merged and single
   * data objects are built with whatever value this holds when they are written.
   */
  private STMSource curSTMSource;
  /**
   * Stays 0 until a FREQ packet arrives and is copied into every STMTimestamp created after that.
   */
  private long timestampFreq;
  /**
   * Running 64-bit timestamp as 8 bytes, least significant byte first; nibble 0 is the low nibble
   * of byte 0. It is replaced, never edited in place, on each timestamped packet.
   */
  private byte[] lastTimestamp;
  /**
   * One 8-byte running time per clock domain, indexed directly by the TIME packet's clock domain,
   * so only domains 0 to 15 fit.
   */
  private byte[][] clockDomainTime;
  
  
  /**
   * Chooses how generateTimestamp applies each timestamp update; set by setTimestampFormat or by a
   * VERSION packet.
   */
  protected STP_VERSION.STPV2VERSION stpTimestampFormat;
  /**
   * Pending data packets waiting to be emitted as one object. Every entry has no timestamp and the
   * same nibble count and marker flag as the first, as dataMergeCandidate enforces.
   */
  protected List<STP_D> dataMergeList;
  
  // Constructor
  public STMObjectGenerator(STPNibbleQueue stpNibbleQueue, ISTMSourceMatcher source) {
  	stpDecoder = new STPDecoder(stpNibbleQueue);
    sourceMatcher = source;        
    curSTMSource = new STMSource(0, 0);
    timestampFreq = 0;
    clockDomainTime = new byte[16][8];
    lastTimestamp = new byte[8];
    stpTimestampFormat = STP_VERSION.STPV2VERSION.STPUNKNOWN; // Unknown gives us version exception prior to VERSION packet.
    dataMergeList = new LinkedList<STP_D>();
  }
  
  /**
   * Drops pending data without emitting it, so callers that want it output must flush first, as
   * generate does before calling this after an error.
   */
  public void reSync()
  {
  	stpDecoder.reSync();
  	dataMergeList.clear();
  }
  
  public void assumeSynced() 
  {
    stpDecoder.assumeSynced();
  }
  
  /**
   * Sets the format both here and in the packet decoder; a VERSION packet only changes the field
   * here.
   */
  public void setTimestampFormat(STP_VERSION.STPV2VERSION stpTimestampFormat)
  {
  	this.stpTimestampFormat = stpTimestampFormat;
  	this.stpDecoder.setTimestampFormat(stpTimestampFormat);
  }
  
  /**
   * Nibble n sits in byte n/2, the low nibble for even n. Example: data[0] = 0xA5 gives nibble 0 =
   * 0x5 and nibble 1 = 0xA.
   */
  private static byte getNibble(byte[] data, int nibble) {
    byte b = data[nibble / 2];
    if ((nibble & 1) == 0)
      return (byte)(b & 0xf);
    else
      return (byte)((b >> 4) & 0xf);
  }
 
  /**
   * Read-modify-write that keeps the other nibble of the byte. Example: writing 0x3 into nibble 1
   * of 0xA5 gives 0x35.
   */
  private static void setNibble(byte[] data, int nibble, byte value) {
    byte b = data[nibble / 2];
    if ((nibble & 1) == 0)
      b = (byte)((b & 0xf0) | (value & 0xf));
    else
      b = (byte)((b & 0xf) | ((value << 4) & 0xf0));
    
    data[nibble / 2] = b;    
  }
 
  
	/**
	 * Overwrites the lowest nibbleCount nibbles of a copy of curTS with those of tsUpdate and
	 * leaves the higher nibbles as they were. Example: cur {0x34, 0x12}, update {0x0B}, count 1
	 * gives {0x3B, 0x12}. The 8-byte arrays limit nibbleCount to 16.
	 */
	private static byte[] updateTimestampNibbles(byte[] curTS, byte[] tsUpdate, int nibbleCount)
	{
		byte[] newTS = curTS.clone();
		int srcNibble, dstNibble;
    srcNibble = 0;
    dstNibble = 0;
    
		// Update the Timestamp entries for all nibbles.
		while (nibbleCount-- > 0) 
		{
			setNibble(newTS, dstNibble++, getNibble(tsUpdate, srcNibble++));
		}
		return newTS;
	}
	
	
	private byte[] decodeSTPv1Timestamp(byte[] curTS, int nibbleCount, byte[] tsUpdate)
	{
		// Algorithm for STPv1 differs from STPv2-NAT so use adjusted STPv2-NATDELTA routine. 
		// STPv1 uses IS INCREMENTED algorithm:
		// Is_timestamp_incremented:  Use the STP_V2NATDELTA algorithm with +1 of the LSN.
		// -------------------------- 
    byte[] adjustedTS = updateSTPv2NATDELTATimestamp(curTS, nibbleCount, tsUpdate);
		// The second call adds 1 in the least significant nibble. Example: a running value of 0x10
		// with a one-nibble update of 0x5 becomes 0x15 and then 0x16.
		return updateSTPv2NATDELTATimestamp(adjustedTS, 1, new byte[] { 1 });
	}
    
	/**
	 * Adds the update to the running value as an unsigned 64-bit sum, byte by byte with carry. A
	 * carry out of the top byte is dropped, so the value wraps at 2^64.
	 */
	private byte[] updateSTPv2NATDELTATimestamp(byte[] curTS, int nibbleCount, byte[] tsUpdate)
	{
    int     temp, idx, carry;
    byte[]  sum = curTS.clone();
    byte[]  tsUpdateWide = Arrays.copyOf(tsUpdate, 8); // Need up to 16 (8 nibble packed) entries when we get a nibble aligned update
    
    // Masks off the unused high nibble of the last partly filled byte so stray bits in it are not
    // added. Example: with count 3, byte 1 keeps only its low nibble and the count becomes 4.
    if ((nibbleCount & 1) != 0) // Odd nybble count so partially written MS nybble in last byte entry
    {
      tsUpdateWide[nibbleCount / 2] &= 0x0F;
      ++nibbleCount;   
    }
    
    // Zeroes every byte past the update, including any extra bytes copied from a longer tsUpdate.
    // For an even count up to 16 the loop ends at exactly 16, so the sum below runs over all 8
    // bytes and carries reach the top.
    while (nibbleCount < (8 * 2)) { tsUpdateWide[nibbleCount / 2] = 0; nibbleCount += 2; } // zero up to max 16 
    carry = 0;
    nibbleCount /= 2; // use just for byte count
    for (idx = 0; idx < nibbleCount; ++idx)
    {
      // Example: byte 0 = 0xF8 plus update 0x10 gives 0x108, so byte 0 becomes 0x08 and a carry of
      // 1 goes into byte 1.
      temp =   (sum[idx] & 0xFF)  
            + (tsUpdateWide[idx] & 0xFF)  // Mask to get the full 256 unsigned range
            + carry;
      sum[idx] = (byte)temp;
      carry = (temp > 255) ? 1 : 0;
    }
    
		return sum;
	}

	/**
	 * Absolute format: the sent nibbles replace the low nibbles of the running value, with no
	 * arithmetic.
	 */
	private byte[] updateSTPv2NATTimestamp(byte[] curTS, int nibbleCount, byte[] tsUpdate)
	{
		// Timestamp nibbles overlay the current full Timestamp.
		return updateTimestampNibbles(curTS, tsUpdate, nibbleCount);
	}


	// Repeated Gray Code to Binary code conversion algorithm.

	private static int getBit(byte[] data, int bit)
	{
	  // Bit numbering follows the byte order of the timestamps: bit i is bit i%8 of byte i/8, so
	  // bit 0 is the least significant.
	  int idx = bit / 8;
	  int mask = 1 << (bit & 7);
	  if ((data[idx] & mask) == 0)
	    return 0;
	  else
	    return 1;
	}
	
	private static void setBit(byte[] data, int bit, int value)
	{
	  int idx = bit / 8;
	  int mask = 1 << (bit & 7);
	  if (value == 0)
	    data[idx] &= ~mask;
	  else
	    data[idx] |= mask;
	}
	
	
	/**
	 * Builds a new array holding gray = binary XOR (binary shifted right by 1) over 64 bits: the
	 * top bit is copied, and each lower bit is the XOR of itself and the bit above. Example in 4
	 * bits: 0110 gives 0101.
	 */
	private static byte[] convertBinaryToGrayCode(byte[] binary) 
	{
		byte[] grayCode = new byte[8];


		setBit(grayCode, 63, getBit(binary, 63));
		for (int i = 62; i >= 0; i--) 
		{
			int bitValue = getBit(binary, i + 1) ^ getBit(binary, i);
			setBit(grayCode, i, bitValue);
		}
		return grayCode;
	}

	/**
	 * Each binary bit is the XOR of the gray bit at the same position and every gray bit above it.
	 * This takes about 2000 bit reads per call. Example in 4 bits: 0101 gives 0110.
	 */
	private static byte[] convertGrayCodeToBinary(byte[] grayCode) 
	{
    byte[] binary = new byte[8];
    
		for(int binBit = 0; binBit < 64; ++binBit)
		{
			int tmp = getBit(grayCode, binBit);
			for (int grayBit = binBit + 1; grayBit < 64; ++grayBit) {
        tmp ^= getBit(grayCode, grayBit);
      }
      setBit(binary, binBit, tmp);
		}
		return binary;
	}
  
	/**
	 * The update nibbles are Gray-coded, so they can only be overlaid in the Gray domain.
	 * Converting to Gray first and back afterwards keeps the result in binary like the other
	 * formats.
	 */
	private byte[] updateSTPv2GRAYTimestamp(byte[] curTS, int nibbleCount, byte[] tsUpdate)
	{
		// Convert the binary timestamp to Gray code, then update it.
		// Only update nibbles specified in the update.
		byte[] grayCode = convertBinaryToGrayCode(curTS);

		grayCode = updateTimestampNibbles(grayCode, tsUpdate, nibbleCount);

		// Convert back to binary again.
		return convertGrayCodeToBinary(grayCode);
	}




	/**
	 * Assembles the bytes least significant first. The mask after each shift cancels sign
	 * extension; for example, byte 0x80 widens to 0xFFFFFFFFFFFFFF80, and masking keeps only 0x80
	 * in its slot.
	 */
	private static long convertTimeStampDataToLong(byte[] tsData)
	{
    long  tsRealValue;
	
		// Convert Timestamp array to the long value.
		tsRealValue = tsData[0] & 0x00000000000000FFl;
		tsRealValue |= (((long)tsData[1] << 8) & 0x0000000000000FF00l);
		tsRealValue |= (((long)tsData[2] << 16) & 0x0000000000FF0000l);
		tsRealValue |= (((long)tsData[3] << 24) & 0x00000000FF000000l);
		tsRealValue |= (((long)tsData[4] << 32) & 0x000000FF00000000l);
		tsRealValue |= (((long)tsData[5] << 40) & 0x0000FF0000000000l);
		tsRealValue |= (((long)tsData[6] << 48) & 0x00FF000000000000l);
		tsRealValue |= (((long)tsData[7] << 56) & 0xFF00000000000000l);
		
    return tsRealValue;
	}
	
	/**
	 * Advances lastTimestamp by the current format and returns the new value. Because the running
	 * value is changed as a side effect, callers that discard the result still call it to keep
	 * later timestamps right. An unset format raises STMParseException, which generate catches.
	 */
	private STMTimestamp generateTimestamp(STPTimestamp stpTS)
	{
		long tsRealValue = 0l;
		
		switch (stpTimestampFormat) {
		case STPv1: // Single timestamp version, interpreted as an increment.
			lastTimestamp = decodeSTPv1Timestamp(lastTimestamp, stpTS.getNibbleCount(), stpTS.getData());
			break;

			case STPv2NATDELTA:  // Timestamp is a increment.
				lastTimestamp = updateSTPv2NATDELTATimestamp(lastTimestamp, stpTS.getNibbleCount(), stpTS.getData());
			break;

		case STPv2NAT: // Timestamp is absolute.
			lastTimestamp = updateSTPv2NATTimestamp(lastTimestamp, stpTS.getNibbleCount(), stpTS.getData());
			break;

		case STPv2GRAY:  // Timestamp is in Gray code form.
			lastTimestamp = updateSTPv2GRAYTimestamp(lastTimestamp, stpTS.getNibbleCount(), stpTS.getData());
			break;

		default:
      throw new STMParseException(STMParseException.Cause.TimestampPriorToVersion);
		}
			
		// now timestamp bytes to long.
		tsRealValue = convertTimeStampDataToLong(lastTimestamp);
		return new STMTimestamp(tsRealValue, timestampFreq);
	}
	
  
  
	private boolean matchingSource()
	{
		return sourceMatcher.matches(curSTMSource);
	}

	
  /**
   * A timestamped packet never merges. An untimestamped packet joins an empty list, and otherwise
   * joins only if its nibble count and marker match the first entry's. Example: D8, D8, D16 in a
   * row means the D16 is not a candidate.
   */
  private boolean dataMergeCandidate(STP_D packet)
  {
    boolean isMergeCandidate = true;
    
    if (packet.hasTimestamp())
    {
      isMergeCandidate = false;
    }
    else if (!dataMergeList.isEmpty())
    {
      // Check for data packet types mix.
      
      STP_D first = dataMergeList.get(0);
      
      if (first.getData().getNibbleCount() != packet.getData().getNibbleCount())
      {
        isMergeCandidate = false;
      }
      else if (first.getHasMarker() != packet.getHasMarker())
      {
        isMergeCandidate = false;
      }
    }
    return isMergeCandidate;
  }

  
  /**
   * Handles data from a matching source: candidates are queued; any other packet first flushes the
   * queue, then either starts a new queue or is written alone with its timestamp. Data from other
   * sources is dropped, but its timestamp still advances the running value.
   */
  private boolean process_STP_D(STP_D packet, ISTMObjectReceiver stmObjectSink)
  {
    boolean okToContinue = true;
    
    if (matchingSource())
    {
      if (dataMergeCandidate(packet))
      {
        dataMergeList.add(packet);
      }
      else
      {
        // Flushed data is tagged with this packet's buffer position rather than that of the first
        // queued packet.
        okToContinue &= processDataMergeList(stmObjectSink, packet.getBufferLocation());
        
        // if this packet has no timestamp it starts a new merge list
        if (!packet.hasTimestamp())
        {
          dataMergeList.add(packet);
        }
        // can't merge so have to output just this item
        else
        {
          //
          // Need to construct correct data type based on nibble count field.
          // Cannot merge timestamped packets as it would lose the timestamp.
          //
          
          STMData d = null;
          
          // Note: Only able to handle up to 64 bit on a timestamp boundary.
          switch (packet.getData().getNibbleCount()) 
          {
          case 1:  // STP_D4
            byte[] data = new byte[1];
            
            data[0] = packet.getData().getWord8();
            if (packet.hasTimestamp())
            {
              STMTimestamp t = generateTimestamp(packet.getTimestamp());
              
              d = new STMData4(curSTMSource, packet.getHasMarker(), data, t);
            }
            else
              d = new STMData4(curSTMSource, packet.getHasMarker(), data);
            break;
          case 2:
            data = new byte[1];
            
            data[0] = packet.getData().getWord8();
            if (packet.hasTimestamp())
            {
              STMTimestamp t = generateTimestamp(packet.getTimestamp());
              
              d = new STMData8(curSTMSource, packet.getHasMarker(), data, t);
            }
            else
              d = new STMData8(curSTMSource, packet.getHasMarker(), data);
            break;
            
          case 4:
            int[] dataInt = new int[1];

            dataInt[0] = packet.getData().getWord16();
            if (packet.hasTimestamp())
            {
              STMTimestamp t = generateTimestamp(packet.getTimestamp());

              d = new STMData16(curSTMSource, packet.getHasMarker(), dataInt, t);
            }
            else
              d = new STMData16(curSTMSource, packet.getHasMarker(), dataInt);
            break;
            
          case 8:
            dataInt = new int[1];

            dataInt[0] = packet.getData().getWord32();
            if (packet.hasTimestamp())
            {
              STMTimestamp t = generateTimestamp(packet.getTimestamp());

              d = new STMData32(curSTMSource, packet.getHasMarker(), dataInt, t);
            }
            else
              d = new STMData32(curSTMSource, packet.getHasMarker(), dataInt);
            break;
              
          case 16:
            long[] dataLong = new long[1];

            dataLong[0] = packet.getData().getWord64();
            if (packet.hasTimestamp())
            {
              STMTimestamp t = generateTimestamp(packet.getTimestamp());

              d = new STMData64(curSTMSource, packet.getHasMarker(), dataLong, t);
            }
            else
              d = new STMData64(curSTMSource, packet.getHasMarker(), dataLong);
            break;

          default:
            break;
          }

          // The receiver's write result decides whether generate keeps reading packets.
          if (d != null)
          {
            d.setBufferPosition(packet.getBufferLocation());
            okToContinue &= stmObjectSink.write(d);
          }
        }
      }
    }
    else if (packet.hasTimestamp())
    {
      generateTimestamp(packet.getTimestamp());
    }
    return okToContinue;
  }
  
	/**
	 * Sets the full master ID and resets the channel to 0. The queue is flushed before the source
	 * changes because the flush stamps objects with curSTMSource; for example, data queued under
	 * master 1 stays master 1 when an M16 for master 2 arrives. A repeated, unchanged source does
	 * not flush, so merging continues.
	 */
	private boolean process_STP_M16(STP_M16 packet, ISTMObjectReceiver stmObjectSink)
	{		
	  boolean okToContinue = true;
    STMSource newSource = new STMSource(packet.getMasterID(),0);
		if (!newSource.isEqual(curSTMSource))
		{
				okToContinue &= processDataMergeList(stmObjectSink, packet.getBufferLocation());
			curSTMSource = newSource;
		}
    return okToContinue;
	}

	/**
	 * Replaces only the low byte of the master ID and resets the channel to 0. Example: master
	 * 0x1234 with LSB 0x56 becomes 0x1256.
	 */
	private boolean process_STP_M8(STP_M8 packet, ISTMObjectReceiver stmObjectSink)
	{
    boolean okToContinue = true;
    STMSource newSource = new STMSource( ((curSTMSource.masterID & 0xFF00) | (packet.getMasterIDLSB() & 0xFF)),0);
		if (!newSource.isEqual(curSTMSource))
		{
        okToContinue &= processDataMergeList(stmObjectSink, packet.getBufferLocation());
          
      curSTMSource = newSource;
		}
    return okToContinue;
	}	
	
	/**
	 * Keeps the master and sets the full 16-bit channel, flushing first only if the source really
	 * changes.
	 */
	private boolean process_STP_C16(STP_C16 packet, ISTMObjectReceiver stmObjectSink)
	{
    boolean okToContinue = true;
    STMSource newSource = new STMSource(curSTMSource.masterID ,packet.getChannelID());
    if (!newSource.isEqual(curSTMSource))
    {
      okToContinue &= processDataMergeList(stmObjectSink, packet.getBufferLocation());
      
			curSTMSource = newSource;
    }
    return okToContinue;		
	}
	
	
	
	/**
	 * Keeps the master and the channel's high byte. Example: channel 0x0102 with LSB 0xFF becomes
	 * 0x01FF.
	 */
	private boolean process_STP_C8(STP_C8 packet, ISTMObjectReceiver stmObjectSink)
	{
    boolean okToContinue = true;
    STMSource newSource = new STMSource(curSTMSource.masterID ,(curSTMSource.channelID & 0xFF00) | (packet.getChannelIDLSB() & 0xFF));
		if (!newSource.isEqual(curSTMSource))
		{
        okToContinue &= processDataMergeList(stmObjectSink, packet.getBufferLocation());        
          
			curSTMSource = newSource;
		}
    return okToContinue;
	}
		
	/**
	 * Flags from a non-matching source emit nothing and do not flush pending data. Their
	 * timestamps still advance the running timestamp.
	 */
	private boolean process_STP_FLAG(STP_FLAG packet, ISTMObjectReceiver stmObjectSink)
	{
	  boolean okToContinue = true;
    if (matchingSource())
    {
      // Flushing first keeps the output order the same as the packet order.
      okToContinue &= processDataMergeList(stmObjectSink, packet.getBufferLocation());
      
      STMFlag f;
      if (packet.hasTimestamp())
      {
        STMTimestamp ts = generateTimestamp(packet.getTimestamp());
        
        f = new STMFlag(ts);
      }
      else
        f = new STMFlag();
      
      f.setBufferPosition(packet.getBufferLocation());
      okToContinue &= stmObjectSink.write(f);
    }
    else if (packet.hasTimestamp())
    {
      generateTimestamp(packet.getTimestamp());
    }
    return okToContinue;     
	}
	
	/**
	 * Affects only timestamps created after this packet; earlier STMTimestamp objects keep the old
	 * frequency.
	 */
	private void process_STP_FREQ(STP_FREQ packet)
	{
		timestampFreq = packet.getFreq();
	}
	
	/**
	 * Global errors are written whatever the current source is.
	 */
	private boolean process_STP_GERR(STP_GERR packet, ISTMObjectReceiver stmObjectSink)
	{
	  boolean okToContinue = true;
    okToContinue &= processDataMergeList(stmObjectSink, packet.getBufferLocation());
    
		STMError e = new STMError(STMError.ERRCLASS.GLOBAL, packet.getErrInfo());
		e.setBufferPosition(packet.getBufferLocation());
		okToContinue &= stmObjectSink.write(e);
		return okToContinue;
	}

	/**
	 * Matched on the master ID alone, so the channel does not matter, and errors for other masters
	 * produce nothing.
	 */
	private boolean process_STP_MERR(STP_MERR packet, ISTMObjectReceiver stmObjectSink)
	{
    boolean okToContinue = true;
    if (sourceMatcher.matches(curSTMSource.masterID))
    {
      okToContinue &= processDataMergeList(stmObjectSink, packet.getBufferLocation());
      
      STMError e = new STMError(STMError.ERRCLASS.MASTER, packet.getErrInfo());
      e.setBufferPosition(packet.getBufferLocation());
      okToContinue &= stmObjectSink.write(e);
    }
    return okToContinue;
	}
	
	/**
	 * A NULL without a timestamp does nothing: the queue is not flushed, so data on either side of
	 * it can still merge.
	 */
	private boolean process_STP_NULL(STP_NULL packet, ISTMObjectReceiver stmObjectSink)
	{
	  boolean okToContinue = true;
	  
	  if (packet.hasTimestamp())
	  {
	    //Note: we don't check source for a NULL - it's generic
	    
	    okToContinue &= processDataMergeList(stmObjectSink, packet.getBufferLocation());
	    
	    STMTimestamp ts = generateTimestamp(packet.getTimestamp());
	    STMObject n = new STMNull(ts);
	    n.setBufferPosition(packet.getBufferLocation());
	    okToContinue &= stmObjectSink.write(n);
	  }
	  return okToContinue;
	}

	private boolean process_STP_TIME(STP_TIME packet, ISTMObjectReceiver stmObjectSink)
	{
		long time;
		int clockDomain;
	  boolean okToContinue = true;
    okToContinue &= processDataMergeList(stmObjectSink, packet.getBufferLocation());
    
		clockDomain = packet.getClockDomain();
		// Only Gray and NAT time versions update the domain's value; any other version leaves it
		// unchanged and reports it as it stands.
		if (packet.getTimeVersion() == STP_VERSION.STPV2VERSION.STPv2GRAY)
		{
			// Each domain keeps its own running value, so updates apply to that domain's last time
			// only.
			clockDomainTime[clockDomain] = updateSTPv2GRAYTimestamp(clockDomainTime[clockDomain], packet.getTime().getNibbleCount(), packet.getTime().getData());
		}
		else if (packet.getTimeVersion() == STP_VERSION.STPV2VERSION.STPv2NAT)
		{
			clockDomainTime[clockDomain] = updateSTPv2NATTimestamp(clockDomainTime[clockDomain], packet.getTime().getNibbleCount(), packet.getTime().getData());
		}
		time = convertTimeStampDataToLong(clockDomainTime[clockDomain]);
		
		STMTime t;
		if (packet.hasTimestamp())
		{
      // The packet's own timestamp is separate from the domain time and advances the shared
      // running timestamp.
      STMTimestamp ts = generateTimestamp(packet.getTimestamp());
      
      t = new STMTime(time, clockDomain, ts);
		}
		else
		  t = new STMTime(time, clockDomain);

		t.setBufferPosition(packet.getBufferLocation());
		okToContinue &= stmObjectSink.write(t);
		return okToContinue;
	}
	
	/**
	 * Triggers, like user, XSYNC and TIME packets, are written whatever the current source is.
	 */
	private boolean process_STP_TRIG(STP_TRIG packet, ISTMObjectReceiver stmObjectSink)
	{
	  boolean okToContinue = true;
    okToContinue &= processDataMergeList(stmObjectSink, packet.getBufferLocation());
    
		STMTrig t;
		if (packet.hasTimestamp())
		{
		  STMTimestamp ts = generateTimestamp(packet.getTimestamp());
		  
		  t = new STMTrig(packet.getTrigID(), ts);
		}
		else
		  t = new STMTrig(packet.getTrigID());
		
		t.setBufferPosition(packet.getBufferLocation());
		okToContinue &= stmObjectSink.write(t);
    return okToContinue;	
	}
	
	private boolean process_STP_USER(STP_USER packet, ISTMObjectReceiver stmObjectSink)
	{
	  boolean okToContinue = true;
    okToContinue &= processDataMergeList(stmObjectSink, packet.getBufferLocation());
    
    STMUser u;
    if (packet.hasTimestamp())
    {
      STMTimestamp ts = generateTimestamp(packet.getTimestamp());
      
      u = new STMUser(packet.getNibbleData(), ts);
    }
    else
      u = new STMUser(packet.getNibbleData());

    u.setBufferPosition(packet.getBufferLocation());
    okToContinue &= stmObjectSink.write(u);
		
    return okToContinue;
	}
	
	/**
	 * Resets the source to master 0, channel 0 and takes the format from the packet. Only this
	 * object's field changes; the decoder's format is set only through setTimestampFormat.
	 */
	private boolean process_STP_VERSION(STP_VERSION packet, ISTMObjectReceiver stmObjectSink)
	{
	  boolean okToContinue = true;
    okToContinue &= processDataMergeList(stmObjectSink, packet.getBufferLocation());
    
		STMSource newSource = new STMSource(0,0);
		curSTMSource = newSource;
		stpTimestampFormat = packet.getVersion();
    return okToContinue;		
	}

	
  private boolean process_STP_XSYNC(STP_XSYNC packet, ISTMObjectReceiver stmObjectSink)
  {
    boolean okToContinue = true;
    okToContinue &= processDataMergeList(stmObjectSink, packet.getBufferLocation());
    
    STMXSync x;
    if (packet.hasTimestamp())
    {
      STMTimestamp ts = generateTimestamp(packet.getTimestamp());
      
      x = new STMXSync(packet.getSyncID(), ts);
    }
    else
      x = new STMXSync(packet.getSyncID());

    x.setBufferPosition(packet.getBufferLocation());
    okToContinue &= stmObjectSink.write(x);
    return okToContinue;
  }
  
  /**
   * Emits every queued packet as one object whose width comes from the first entry, taking the
   * values in arrival order. Example: three D8 packets carrying 0x11, 0x22 and 0x33 become one
   * STMData8 holding {0x11, 0x22, 0x33}. An empty queue writes nothing and returns true.
   */
  private boolean processDataMergeList(ISTMObjectReceiver stmObjectSink, long bufferLocation)
  {
    boolean okToContinue = true;
    if (!dataMergeList.isEmpty())
    {
      STP_D first = dataMergeList.get(0);
      int nSize = first.getData().getNibbleCount();
      
      boolean hasMarker = first.getHasMarker();
      int mergeRunLen = dataMergeList.size();
      
      switch (nSize) 
      {
      case 1:  // STP_D4
        byte[] data = new byte[mergeRunLen];
        for (int idx=0; idx < mergeRunLen; ++idx)
          data[idx] = dataMergeList.remove(0).getData().getWord8();
        
        STMData4 stmData = new STMData4(curSTMSource, hasMarker, data);
        stmData.setBufferPosition(bufferLocation);
        okToContinue &= stmObjectSink.write(stmData);
        break;
        
      case 2: // STPD8
        data = new byte[mergeRunLen];
        for (int idx=0; idx < mergeRunLen; ++idx)
          data[idx] = dataMergeList.remove(0).getData().getWord8();
        
        STMData8 stmDataS8 = new STMData8(curSTMSource, hasMarker, data);
        stmDataS8.setBufferPosition(bufferLocation);
        okToContinue &= stmObjectSink.write(stmDataS8);
        break;
        
      case 4: // STPD16
        int[] dataInt = new int[mergeRunLen];
        for (int idx=0; idx < mergeRunLen; ++idx)
          dataInt[idx] = dataMergeList.remove(0).getData().getWord16();
        
        STMData16 stmDataS16 = new STMData16(curSTMSource, hasMarker, dataInt);
        stmDataS16.setBufferPosition(bufferLocation);
        okToContinue &= stmObjectSink.write(stmDataS16);
        break;
        
      case 8: // STPD32
        dataInt = new int[mergeRunLen];
        for (int idx=0; idx < mergeRunLen; ++idx)
          dataInt[idx] = dataMergeList.remove(0).getData().getWord32();
        
        STMData32 stmDataS32 = new STMData32(curSTMSource, hasMarker, dataInt);
        stmDataS32.setBufferPosition(bufferLocation);
        okToContinue &= stmObjectSink.write(stmDataS32);
        break;
        
      case 16: // STPD64
        long[] dataLong = new long[mergeRunLen];
        for (int idx=0; idx < mergeRunLen; ++idx)
          dataLong[idx] = dataMergeList.remove(0).getData().getWord64();
        
        STMData64 stmDataS64 = new STMData64(curSTMSource, hasMarker, dataLong);
        stmDataS64.setBufferPosition(bufferLocation);
        okToContinue &= stmObjectSink.write(stmDataS64);
        break;          
      }
    }
    // Also drops any entries the switch did not take out, for nibble counts with no case.
    dataMergeList.clear();    
    return okToContinue;
  }  
  
  /**
   * Chooses whether decode failures in generate end the call with an exception or are written to
   * the receiver as error objects before decoding resumes.
   */
  public enum ThrowModel
  {
    THROW_STMDECODEEXCEPTIONS,
    GENERATE_STMDECODEERROR_OBJECTS
  }
  
	/**
	 * Uses the mode that rethrows decode failures.
	 */
	public void
	generate(ISTMObjectReceiver stmObjectSink)
	  throws STMDecodeException
	{
	  generate(stmObjectSink, ThrowModel.THROW_STMDECODEEXCEPTIONS);
	}
	
  /**
   * Loops until the decoder has no more packets or a receiver write returns false. In error-object
   * mode, a failure flushes pending data, writes an STMDecodeError and resyncs the decoder, then
   * keeps going. In throw mode, pending data is flushed before the exception leaves, so the
   * receiver never loses queued values.
   */
  public void
  generate(ISTMObjectReceiver stmObjectSink, ThrowModel throwModel)
    throws STMDecodeException
  {
    boolean okToContinue = true;

    while (okToContinue)
    {
      try {
        STPPacket packet = stpDecoder.getPacket();
        
        if (packet == null)
        { 
          // End of stream: the final flush has no packet position, so it uses -1.
          processDataMergeList(stmObjectSink, -1);
          okToContinue = false;
        } 
        else if (packet instanceof STP_NULL) 
          okToContinue = process_STP_NULL((STP_NULL)packet, stmObjectSink);
        else if (packet instanceof STP_D)
          okToContinue = process_STP_D((STP_D)packet, stmObjectSink);
        else if (packet instanceof STP_C8)
          okToContinue = process_STP_C8((STP_C8)packet, stmObjectSink);
        else if (packet instanceof STP_C16)
          okToContinue = process_STP_C16((STP_C16)packet, stmObjectSink);        
        else if (packet instanceof STP_FLAG)
          okToContinue = process_STP_FLAG((STP_FLAG)packet, stmObjectSink);
        else if (packet instanceof STP_M16)
          okToContinue = process_STP_M16((STP_M16)packet, stmObjectSink);
        else if (packet instanceof STP_M8)
          okToContinue = process_STP_M8((STP_M8)packet, stmObjectSink);
        else if (packet instanceof STP_FREQ)
        {
          // FREQ produces no output and leaves okToContinue true.
          process_STP_FREQ((STP_FREQ)packet);
          // Continue to next packet
        } 
        else if (packet instanceof STP_TIME)
          okToContinue = process_STP_TIME((STP_TIME)packet, stmObjectSink); 
        else if (packet instanceof STP_TRIG)
          okToContinue = process_STP_TRIG((STP_TRIG)packet, stmObjectSink);
        else if (packet instanceof STP_USER)
          okToContinue = process_STP_USER((STP_USER)packet, stmObjectSink);
        else if (packet instanceof STP_VERSION)
          okToContinue = process_STP_VERSION((STP_VERSION)packet, stmObjectSink);
        else if (packet instanceof STP_XSYNC)
          okToContinue = process_STP_XSYNC((STP_XSYNC)packet, stmObjectSink);
        else if (packet instanceof STP_GERR)
          okToContinue = process_STP_GERR((STP_GERR)packet, stmObjectSink);
        else if (packet instanceof STP_MERR)
          okToContinue = process_STP_MERR((STP_MERR)packet, stmObjectSink);
        else
          throw new STMDecodeException(STMDecodeException.Cause.UnknownSTPPacket);
      } catch (STPDecodeException e) {
        // Decoder and timestamp failures are both wrapped with the STPDecoderFailed cause. An
        // unknown packet type, thrown above, is caught by the last handler and treated the same
        // way.
        okToContinue &= processDataMergeList(stmObjectSink, -1);
        STMDecodeException stmDecodeException = new STMDecodeException(STMDecodeException.Cause.STPDecoderFailed, e);
        if (throwModel == ThrowModel.GENERATE_STMDECODEERROR_OBJECTS)
        {
          okToContinue &= stmObjectSink.write(new STMDecodeError(stmDecodeException));
          // The queue was just flushed, so reSync here only resets the decoder's position.
          reSync();
        }
        else
          throw stmDecodeException;
        
      } catch (STMParseException e) {
        okToContinue &= processDataMergeList(stmObjectSink, -1);
        STMDecodeException stmDecodeException = new STMDecodeException(STMDecodeException.Cause.STPDecoderFailed, e);
        if (throwModel == ThrowModel.GENERATE_STMDECODEERROR_OBJECTS)
        {
          okToContinue &= stmObjectSink.write(new STMDecodeError(stmDecodeException));
          reSync();
        }
        else
          throw stmDecodeException;
    
      } catch (STMDecodeException e) {
        okToContinue &= processDataMergeList(stmObjectSink, -1);
        if (throwModel == ThrowModel.GENERATE_STMDECODEERROR_OBJECTS)
        {
          okToContinue &= stmObjectSink.write(new STMDecodeError(e));
          reSync();
        }
        else
          throw e;
      }
    }
  }
}
