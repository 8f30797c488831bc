package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.util.HexNumberHelper;

import java.util.Map;

/**
 * A class representing a CSATB Replicator
 * <p>
 * This class provides a way to configure filters for the source channels.
 * <p>
 * For port filters there are 8 bits. Each bit represents a range of 16
 * IDs. 
 * 
 * So f (0 through to f) will have ID Range 00 through to 0f meaning
 * setting the range_0_to_f will provide a filter for devices in the range
 * above. Setting range_10_to_1f will provide a filter for devices in the range
 * 10 through to 1f and so on.
 */
public class CSATBReplicator extends ConnectableTraceDevice {
	/**
	 * Programmers model of the CSATB Replicator. This can be used if the 
	 * available configuration methods are not sufficient.
	 * 
	 */
	public enum CSATBReplicatorRegisters {
		/** IDFILTER0 programmers model */
		IDFILTER0(0x000),
		/** IDFILTER1 programmers model */
		IDFILTER1(0x001);
		
		private int registerAddress;
		
		CSATBReplicatorRegisters(int address) { registerAddress=address; }

		/**
		 * Returns the register address
		 * 
		 * @return the register address
		 */
		public int address() { return registerAddress; }
		
		/**
		 * Returns the register name and address
		 * 
		 * @return the register name and address
		 */
		public String getNameAndID() { 
			// For IDFILTER1 this produces "IDFILTER1(0x1)".
			StringBuilder res = new StringBuilder();
			res.append(toString());
			res.append("(0x");
			res.append(Integer.toHexString(registerAddress).toUpperCase());
			res.append(")");
			return res.toString();
		} 
	}
	
	private static final int NUM_MASTER_PORTS = 2;		// Number of master ports in the replicator
	
	/** Defines the bit ranges controlled by each of the 8 bits in the 8 bit filter */
	public enum CSATBReplicatorFilterRange {
		/** Range from 00 through to 0f **/
		RANGE_0_TO_F(0),
		/** Range from 10 through to 1f **/
		RANGE_10_TO_1F(1),
		/** Range from 20 through to 2f **/
		RANGE_20_TO_2F(2),
		/** Range from 30 through to 3f **/
		RANGE_30_TO_3F(3),
		/** Range from 40 through to 4f **/
		RANGE_40_TO_4F(4),
		/** Range from 50 through to 5f **/
		RANGE_50_TO_5F(5),
		/** Range from 60 through to 6f **/
		RANGE_60_TO_6F(6),
		/** Range from 70 through to 7f **/
		RANGE_70_TO_7F(7);
		
		private int registerBit;
		
		CSATBReplicatorFilterRange(int regBit) {
			this.registerBit=regBit;
		}
		
		/** Returns the bit associated with the filter range */
		public int getBit() {
			return this.registerBit;
		}
	}

	private int[] filters = new int[NUM_MASTER_PORTS];
	
	/**
	 * Constructs a CSATB Replicator component associated with a particular configuration.
	 * The caller supplies a reference to the parent trace configuration and a device number.
	 * 
	 * @param configuration The trace configuration this CSATB Replicator belongs to.
	 * @param deviceNo The position of this replicator in a sequence or list.
	 * @param name Device name as it appears in the GUI.
	 * @throws DTSLException
	 */
	public CSATBReplicator(IConfiguration configuration, int deviceNo, String name) throws DTSLException {		
		super(configuration, deviceNo, name);
		
		// Clear all filters
		clearAllIDFilters();
	}

	/**
	 * Clears the ID filters on all ports
	 */
	public void clearAllIDFilters() {
		// Only the cache is cleared; the hardware is unchanged until traceStart.
		for (int i=0;i<NUM_MASTER_PORTS;i++) {
			filters[i]=0;
		}
	}

	/**
	 * Clears the ID filters for the port specified
	 * 
	 * @param port The port number
	 * @throws DTSLException  if the port number is not a valid port
	 */
	public void clearPortIDFilters(int port) throws DTSLException {
		setPortFilters(port, 0);
	}

	/**
	 * Sets the given value as the filter value for the port specified
	 * 
	 * @param port The port number
	 * @param filterVal The filter value
	 * @throws DTSLException  if the port number is not a valid port
	 */
	public void setPortFilters(int port, int filterVal) throws DTSLException {
		checkPort(port);
		// The whole filter word is replaced without masking, so bits above the 8 range bits are
		// kept as given.
		filters[port]=filterVal;
	}

	/**
	 * Sets the given bitfield range enabled in the port specified
	 * 
	 * @param port The port number
	 * @param range The range to enable
	 * @throws DTSLException  if the port number is not a valid port
	 */
	public void setFilterRangeEnabled(int port, CSATBReplicatorFilterRange range) throws DTSLException {
		checkPort(port);
		// Bit n covers IDs n*16 to n*16+15. RANGE_20_TO_2F sets bit 2, so filters[port] |= 0x04
		// covers IDs 0x20 to 0x2f.
		filters[port] |= (1 << range.getBit() );
	}

	/**
	 * Removes (clears) the given bitfield range in the port specified
	 * 
	 * @param port The port number
	 * @param range The range to clear
	 * @throws DTSLException  if the port number is not a valid port
	 */
	public void setFilterRangeDisabled(int port, CSATBReplicatorFilterRange range) throws DTSLException {
		checkPort(port);
		filters[port] &= ~(1 << range.getBit() );
	}

	/**
	 * Internal check for port being valid
	 *
	 * @param port
	 * @throws DTSLException throws exception if port is not valid
	 */
	private void checkPort(int port) throws DTSLException {
		// Valid ports are 0 and 1, matching the size of the filters array.
		if ( !(port>=0 && port < NUM_MASTER_PORTS ) ) {
			throw new DTSLException(Messages.INVALID_REPLICATOR_PORT.format(port));
		}
	}
	
	@Override
	public void traceStart(ITraceCapture traceCapture) throws DTSLException {
		try {
			// Cached filter values reach the hardware only here, at trace start; the setters only
			// change the cache. Both ports are always written, so a port never set gets 0.
			RegisterWriteSequence seq = new RegisterWriteSequence();

			// Write filter values
			seq.add(CSATBRRegisters.IDFILTER0, filters[0]);
			seq.add(CSATBRRegisters.IDFILTER1, filters[1]);

			writeRegisterSequence(seq);
		} catch (DTSLException e) {
			// Any write failure is wrapped, so callers see a replicator configuration error with
			// the cause attached.
			throw new DTSLException(Messages.REPLICATOR_CONFIGURATION_FAILED,e);
		}
	}

	/**
	 * This replicator will add metadata from the registers that store the
	 * current programmed filter values
	 */
	@Override
	public Map<String,String> getMetadata() {
		Map<String,String> metadata = super.getMetadata();
		try {
			// This reads the hardware registers, not the cached filters. If the first read fails,
			// the second is not tried and both entries are left out.
			metadata.put(CSATBReplicatorRegisters.IDFILTER0.getNameAndID(), HexNumberHelper.toHexString( readRegister( CSATBReplicatorRegisters.IDFILTER0.address() ) ) );
			metadata.put(CSATBReplicatorRegisters.IDFILTER1.getNameAndID(), HexNumberHelper.toHexString( readRegister( CSATBReplicatorRegisters.IDFILTER1.address() ) ) );
		} catch (DTSLException e) {
			// Unable to read registers, so these pieces of metadata will be missing;
			// carry on with the other pieces of metadata gathered
		}
		return metadata;
	}

}
