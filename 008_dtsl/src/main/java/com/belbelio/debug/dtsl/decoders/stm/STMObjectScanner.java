package com.belbelio.debug.dtsl.decoders.stm;

import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMDecodeException;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMSource;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STPDecodeException;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STPDecoder;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STPNibbleQueue;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STPPacket;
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

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This class implements an STM object scanner. It performs
 * null object decode on the packet stream, and generates the following data about it:
 * 
 * 1. Whether the data is timestamped. 
 * 2. The total number of timestamps recorded in the file.
 * 3. Amount of packets of each type recorded.
 * 4. The range of MasterIDs recorded in the file.
 * 5. The set of channel ID's recorded on each MasterID.
 * 6. For each MasterID, Channel ID pair, the amount of records associated with that pair to be found in the trace.
 */
public class STMObjectScanner {
	
	/**
	 * List of known STP packet types.
	 */
	public enum STPPacketType {
		/**
		 * STP_D4 to STP_D64 are never produced by the decoder. scan() derives them from the nibble
		 * count of an STP_D packet, and STP_D itself counts only the sizes that are not matched.
		 */
		STP_NULL,
		STP_D,
		STP_D4,
		STP_D8,
		STP_D16,
		STP_D32,
		STP_D64,
		STP_C8,
		STP_C16,
		STP_FLAG,
		STP_M16,
		STP_M8,
		STP_FREQ,
		STP_TIME,
		STP_TRIG,
		STP_USER,
		STP_VERSION,
		STP_XSYNC,
		STP_GERR,
		STP_MERR
	}

	/**
	 * Structure containing count information
	 */
	private static class CountInfo {
		
		/**
		 * Amount of records contained
		 */
		public int recordCount;
		
		/**
		 * Amount of timestamp records contained
		 */
		public int timestampedRecordCount;
	};
	
	/**
	 * Set of MasterID's referenced 
	 */
	private Set<Integer> masterIDs;
	
	/**
	 * For each MasterID, the count information for each Channel ID it refers to.
	 */
	private Map<Integer, Map<Integer, CountInfo>> channelInfoForMasterID;
	
	/**
	 * Map of packet type to information about that type,
	 */
	private Map<STPPacketType, CountInfo> packetTypeCounts;
	
	/**
	 * Count of timestamp records read
	 */
	private long timestampCount;
	
	/**
	 * Current state of STM tracer
	 */
	private STMSource curSTMSource;
	
	/**
	 * Decoder for the raw STP packet stream
	 */
	private STPDecoder stpDecoder;

	/**
	 * Constructor for an object scanner. Scans a raw packet queue.
	 * @param rawDataQueue the incoming raw trace data queue.
	 */
	public STMObjectScanner(STPNibbleQueue rawDataQueue) {
		this.stpDecoder = new STPDecoder(rawDataQueue);
		this.packetTypeCounts = new HashMap<STPPacketType, CountInfo>();
		this.masterIDs = new TreeSet<Integer>();
		this.channelInfoForMasterID = new HashMap<Integer, Map<Integer, CountInfo>>();
		this.timestampCount = 0;
		// Data seen before any M8/M16/C8/C16 packet is attributed to MasterID 0, channel 0.
		this.curSTMSource = new STMSource(0, 0);
	}

	/**
	 * Start again, require a new synchronization before allowing packet data to be re-read
	 */
	public void reSync() {
		this.stpDecoder.reSync();
	}
	
	/**
	 * Assume existing synchronization, and allow packet data to be read.
	 */
	public void assumeSynced() {
		this.stpDecoder.assumeSynced();
	}

	/**
	 * Registers a new master ID (used after STP_M16 or STP_M8)
	 */
	private void syncMasterID() {
		
		Integer mid = Integer.valueOf(this.curSTMSource.masterID);
		
		// If the ID hasn't been seen before, add it
		if (this.masterIDs.add(mid)) {
			// If the master ID hasn't been seen in any channel id's yet, add it.
			if (this.channelInfoForMasterID.containsKey(mid) == false) {
				// A TreeMap keeps channel IDs sorted for getChannelIDsForMasterID. Channel 0 is
				// pre-registered because M8/M16 reset the channel to 0.
				Map<Integer, CountInfo> cinfo = new TreeMap<Integer, CountInfo>();
				cinfo.put(0, new CountInfo());
				this.channelInfoForMasterID.put(mid, cinfo);
			}
		}	
	}

	/**
	 * Registers a new channel ID (used after STP_C16 or STP_C8)
	 */
	private void syncChannelID() {
		// The channel map is created lazily. A null map means this master has not yet been
		// registered.
		Map<Integer, CountInfo> cinfo = this.channelInfoForMasterID.get(this.curSTMSource.masterID);
		if (cinfo == null) {
			// Synchronize in the MasterID first
			syncMasterID();
			cinfo = this.channelInfoForMasterID.get(this.curSTMSource.masterID);
		}
		// Revisiting a known channel keeps its accumulated counts.
		if (cinfo.containsKey(this.curSTMSource.channelID) == false) {
			cinfo.put(this.curSTMSource.channelID, new CountInfo());
		}
	}

	/**
	 * Updates the record count on the current MasterID/Channel pair.
	 */
	private void updateRecordCount() {
		// Entries are created on demand, so every data record lands in some master/channel pair
		// even without a preceding M or C packet.
		Map<Integer, CountInfo> cinfo = this.channelInfoForMasterID.get(this.curSTMSource.masterID);
		if (cinfo == null) {
			// Synchronize in the MasterID first
			syncMasterID();
			cinfo = this.channelInfoForMasterID.get(this.curSTMSource.masterID);
		}
		CountInfo cInfo = cinfo.get(this.curSTMSource.channelID);
		if (cInfo == null) {
			// Synchronize in the Channel ID first
			syncChannelID();
			cInfo = cinfo.get(this.curSTMSource.channelID);
		}
		cInfo.recordCount++;
		cinfo.put(this.curSTMSource.channelID, cInfo);
	}

	/**
	 * Process a C16, updating the current MasterID // Channel details, and adding
	 * details to other data structures.
	 * 
	 * @param packet the packet to process 
	 */
	private void process_STP_C16(STP_C16 packet) {
		STMSource newSource = new STMSource(this.curSTMSource.masterID, packet.getChannelID());
		this.curSTMSource = newSource;
		syncChannelID();
	}

	/**
	 * Process a C8, updating the current MasterID // Channel details, and adding
	 * details to other data structures.
	 * 
	 * @param packet the packet to process
	 */
	private void process_STP_C8(STP_C8 packet) {
		// Only the low byte of the channel is replaced and the high byte is kept. For example,
		// channel 0x1234 followed by C8 with LSB 0x56 gives 0x1256. Bits above 16 are dropped.
		STMSource newSource = new STMSource(this.curSTMSource.masterID, (this.curSTMSource.channelID & 0xFF00) | (packet.getChannelIDLSB() & 0xFF));
		this.curSTMSource = newSource;
		syncChannelID();
	}

	/**
	 * Process a M16, updating the current MasterID // Channel details, and adding
	 * details to other data structures.
	 * 
	 * @param packet the packet to process
	 */
	private void process_STP_M16(STP_M16 packet) {
		// A new master always restarts at channel 0.
		STMSource newSource = new STMSource(packet.getMasterID(), 0);
		this.curSTMSource = newSource;
		syncMasterID();
	}

	/**
	 * Process a M8, updating the current MasterID // Channel details, and adding
	 * details to other data structures.
	 * 
	 * @param packet the packet to process
	 */
	private void process_STP_M8(STP_M8 packet) {	
		// Only the low byte of the master changes and the channel resets to 0. For example, master
		// 0x0102 followed by M8 with LSB 0x03 gives 0x0103 on channel 0.
		STMSource newSource = new STMSource((this.curSTMSource.masterID & 0xFF00) | (packet.getMasterIDLSB() & 0xFF), 0);
		this.curSTMSource = newSource;			
		syncMasterID();
	}

	/**
	 * Process a VERSION, resetting the current MasterID // Channel details.
	 * 
	 * @param packet the packet to process
	 */
	private void process_STP_VERSION(STP_VERSION packet) {	
		// Nothing is registered here. The next data or flag packet registers 0/0 lazily through
		// updateRecordCount.
		STMSource newSource = new STMSource(0, 0);
		this.curSTMSource = newSource;
	}
	



	/**
	 * Update the current count for the specified packet type.
	 * 
	 * @param type the type of packet to increment the count for.
	 */
	private void incPacketType(STPPacketType type) {
		// The first occurrence of a type creates its entry with a count of 1.
		if (this.packetTypeCounts.containsKey(type)) {
			CountInfo count = this.packetTypeCounts.get(type);
			count.recordCount++;
			this.packetTypeCounts.put(type, count);
		}
		else {
			CountInfo count = new CountInfo();
			count.recordCount = 1;
			this.packetTypeCounts.put(type, count);
		}
	}

	/**
	 * Update the current timestamped count for the specified packet type.
	 * 
	 * @param type the type of packet to increment the count for.
	 */
	private void incTimestampedPacketType(STPPacketType type) {
		// A newly created entry has recordCount 0. In scan() this branch is not reached, because
		// incPacketType always runs first for the same type.
		if (this.packetTypeCounts.containsKey(type)) {
			CountInfo count = this.packetTypeCounts.get(type);
			count.timestampedRecordCount++;
			this.packetTypeCounts.put(type, count);
		}
		else {
			CountInfo count = new CountInfo();
			count.timestampedRecordCount = 1;
			this.packetTypeCounts.put(type, count);
		}
	}

	/**
	 * Process all packets contained in this file, and register the discovered information.
	 * 
	 * @throws STPDecodeException when a packet is not valid
	 */
	public void scan() throws STPDecodeException {
		
		// Reads until the decoder returns null. Counts accumulate across calls, so scanning again
		// adds to them.
		for(;;) {
			
			STPPacket packet = null;
			
			try {
				packet = this.stpDecoder.getPacket();
			} catch (STPDecodeException e) {
				// Decoder failures are rethrown wrapped, with cause STPDecoderFailed.
				throw new STMDecodeException(STMDecodeException.Cause.STPDecoderFailed, e);
			}
			
			if (packet == null) {
				return; // finished
			}
		
			if (packet instanceof STP_NULL) {
				incPacketType(STPPacketType.STP_NULL);
		
				if (((STP_NULL)packet).hasTimestamp()) {
					this.timestampCount++;
					incTimestampedPacketType(STPPacketType.STP_NULL);
				}
				continue;
			}
	
			if (packet instanceof STP_D) {
				STP_D d = (STP_D)packet;
				STPPacketType type = STPPacketType.STP_D;

				// The count is in 4-bit nibbles, so 1 nibble is D4, 2 is D8, 4 is D16, 8 is D32
				// and 16 is D64. Any other count goes to STP_D.
				switch(d.getData().getNibbleCount()) {
				case 1:
					incPacketType(STPPacketType.STP_D4);
					type = STPPacketType.STP_D4;
					break;
				case 2:
					incPacketType(STPPacketType.STP_D8);
					type = STPPacketType.STP_D8;
					break;
				case 4:
					incPacketType(STPPacketType.STP_D16);
					type = STPPacketType.STP_D16;
					break;
				case 8:
					incPacketType(STPPacketType.STP_D32);
					type = STPPacketType.STP_D32;
					break;
				case 16:
					incPacketType(STPPacketType.STP_D64);
					type = STPPacketType.STP_D64;
					break;
				default:				
					incPacketType(STPPacketType.STP_D);
					type = STPPacketType.STP_D;
					break;
				}
				
				if (d.hasTimestamp()) {
					this.timestampCount++;
					// The timestamped count is booked under the sized type chosen above, not under
					// STP_D.
					incTimestampedPacketType(type);
				}
								
				// Only STP_D and STP_FLAG packets add to the per-master/channel record counts.
				updateRecordCount();
				continue;
			}
			
			// Packets that change the master, the channel or the version are counted but never
			// checked for a timestamp.
			if (packet instanceof STP_C8) {
				incPacketType(STPPacketType.STP_C8);
				process_STP_C8((STP_C8)packet);
				continue;
			}

			if (packet instanceof STP_C16) {
				incPacketType(STPPacketType.STP_C16);
				process_STP_C16((STP_C16)packet);
				continue;
			}

			if (packet instanceof STP_FLAG) {
				incPacketType(STPPacketType.STP_FLAG);
				if (((STP_FLAG)packet).hasTimestamp()) {
					this.timestampCount++;
					incTimestampedPacketType(STPPacketType.STP_FLAG);
				}
				updateRecordCount();
				continue;
			}
			
			if (packet instanceof STP_M16) {
				incPacketType(STPPacketType.STP_M16);
				process_STP_M16((STP_M16)packet);
				continue;
			}
	
			if (packet instanceof STP_M8) {
				incPacketType(STPPacketType.STP_M8);
				process_STP_M8((STP_M8)packet);
				continue;
			}
				
			if (packet instanceof STP_FREQ) {
				incPacketType(STPPacketType.STP_FREQ);
				if (((STP_FREQ)packet).hasTimestamp()) {
					this.timestampCount++;
					incTimestampedPacketType(STPPacketType.STP_FREQ);
				}
				continue;
			}

			if (packet instanceof STP_TIME) {
				incPacketType(STPPacketType.STP_TIME);
				if (((STP_TIME)packet).hasTimestamp()) {
					this.timestampCount++;
					incTimestampedPacketType(STPPacketType.STP_TIME);
				}
				continue;
			}	

			if (packet instanceof STP_TRIG) {
				incPacketType(STPPacketType.STP_TRIG);
				if (((STP_TRIG)packet).hasTimestamp()) {
					this.timestampCount++;
					incTimestampedPacketType(STPPacketType.STP_TRIG);
				}
				continue;
			}	

			if (packet instanceof STP_USER) {
				incPacketType(STPPacketType.STP_USER);
				if (((STP_USER)packet).hasTimestamp()) {
					this.timestampCount++;
					incTimestampedPacketType(STPPacketType.STP_USER);
				}
				continue;
			}

			if (packet instanceof STP_VERSION) {
				incPacketType(STPPacketType.STP_VERSION);
				process_STP_VERSION((STP_VERSION)packet);
				continue;
			}		
	
			if (packet instanceof STP_XSYNC) {
				incPacketType(STPPacketType.STP_XSYNC);
				if (((STP_XSYNC)packet).hasTimestamp()) {
					this.timestampCount++;
					incTimestampedPacketType(STPPacketType.STP_XSYNC);
				}
				continue;
			}			
	
			// Error packets are only counted. They change neither the current source nor the
			// timestamp total.
			if (packet instanceof STP_GERR) {
				incPacketType(STPPacketType.STP_GERR);
				continue;
			}		
			
			if (packet instanceof STP_MERR) {
				incPacketType(STPPacketType.STP_MERR);
				continue;
			}		
	
			// An unmatched packet class ends the scan. Counts gathered up to this point are kept.
			throw new STMDecodeException(STMDecodeException.Cause.UnknownSTPPacket);
		}
	}

	/**
	 * Get total amount of packets of a particular kind contained in the trace,
	 * with and without timestamps
	 * 
	 * @param type the type of packet to get the total for
	 * @return the total amount of packets of the requested kind.
	 */
	public long getRecordCountForType(STPPacketType type) {
		// A type never seen returns 0 rather than failing.
		CountInfo count = this.packetTypeCounts.get(type);
		if (count == null) {
			return 0;
		}
		return count.recordCount;
	}

	/**
	 * Return the amount of times, for a specified packet type, a timestamp was recorded with that packet.
	 * @param type the type of packet to get the timestamp count for
	 * @return the amount of packets of that type that were timestamped
	 */
	public long getTimestampedRecordCountForType(STPPacketType type) {
		CountInfo count = this.packetTypeCounts.get(type);
		if (count == null) {
			return 0;
		}
		return count.timestampedRecordCount;
	}
	
	/**
	 * Total amount of data records that are timestamped, and have been scanned.
	 * 
	 * @return the total amount of data records that are timestamped
	 */
	public long getTimestampPacketCount() {
		// This is the sum of timestamped packets across all types, including those outside the
		// master/channel counts.
		return this.timestampCount;
	}

	/**
	 * Get the list of MasterID's discovered in the data stream.
	 * 
	 * @return the list of MasterID's discovered in the data stream.
	 */
	public Integer[] getMasterIDs() {
		return this.masterIDs.toArray(new Integer[0]); // NB: The resulting data will be sorted.
	}
	
	/**
	 * Return a list of valid channel ID's for the specified MasterID
	 * 
	 * @param masterID the MasterID to return valid channel ID's for.
	 * @return the list valid channel ID's for the specified master ID 
	 */
	public Integer[] getChannelIDsForMasterID(int masterID) {
		// An unknown master yields an empty array, never null.
		Map<Integer, CountInfo> cinfo = this.channelInfoForMasterID.get(masterID);
		if (cinfo == null) {
			return new Integer[0];
		}
		// Any registered master includes channel 0, even if no record was seen on it.
		return cinfo.keySet().toArray(new Integer[0]); // NB: The resulting data will be sorted. 
		
	}

	/**
	 * Return the amount of data records between the specified master and channel ID
	 * 
	 * @param masterID the master ID associated with the channel to count over
	 * @param channelID the channel to count over
	 * @return the amount of data records between the specified master and channel ID 
	 */
	public long getRecordCount(int masterID, int channelID) {
		// Unknown master or channel pairs return 0.
		Map<Integer, CountInfo> cinfo = this.channelInfoForMasterID.get(masterID);
		if (cinfo == null) {
			return 0;
		}
		CountInfo cInfo = cinfo.get(channelID);
		if (cInfo == null) {
			return 0;
		}
		return cInfo.recordCount;
	}
	
}
