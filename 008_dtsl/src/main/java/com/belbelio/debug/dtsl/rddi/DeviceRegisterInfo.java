package com.belbelio.debug.dtsl.rddi;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.rddi.RDDI_CAP_ID;

import java.util.HashMap;

/**
 * Contains the register information for a device: a map of upper case
 * register names to {@link RegInfo} objects holding a size and an ID.
 */
public class DeviceRegisterInfo extends HashMap<String, DeviceRegisterInfo.RegInfo>
{
    static Log s_log = LogFactory.getLog(DeviceRegisterInfo.class);
    
    /**
     * Contains the information for a register. The info is the size and ID.
     */
    public static class RegInfo {
        
        /** Id of this register */
        private final int id;
        /** Size of this register */
        private final int size;
        
        /**
         * Constructs a register information object.
         * @param id The register id.
         * @param size The register size.
         */
        public RegInfo(final int id, final int size) {
            this.id = id;
            this.size = size;
        }
        
        /**
         * Returns the id.
         * @return Integer value of this register ID field
         */
        public int getId() { return id; }
        /**
         * Returns the size.
         * @return Integer value of this register Size field
         */
        public int getSize() { return size; }
    }

    /**
     * HashMap is Serializable, so this subclass declares its own version ID.
     */
    private static final long serialVersionUID = 6656604045634447075L;
    
    /**
     * Returns a DeviceRegisterInfo instance loaded  entries from the specified device if any 
     * {@linkplain CapabilityUtils#getCapabilitiesBlock capability blocks} are present describing  {@linkplain RegInfo  register detail }. 
     * If not it returns null.
	 * @param device the device to load info from
	 * @return the register info or null.
     * @throws DTSLException  on unrecoverable errors.
	 */
    public static DeviceRegisterInfo getRegisterInfo(final IDevice device) throws DTSLException {
        DeviceRegisterInfo regs = null;
    	
        int[] capInfo = null;
        int[] capStrings = null;
    	
        // Initial sizes are in ints. getCapabilitiesBlock enlarges them if the device asks for
        // more, and trims them to the used length.
        capInfo = CapabilityUtils.getCapabilitiesBlock(device, RDDI_CAP_ID.RDDI_CAP_REGINFO, 30000);
        capStrings = CapabilityUtils.getCapabilitiesBlock(device, RDDI_CAP_ID.RDDI_CAP_STRINGS, 20000);

        if ((capInfo != null) && (capStrings != null)) {
            s_log.debug("Parsing register table from target");
            regs = parseRegisterCapabilites(capInfo, capStrings);
            if (regs == null) {
                s_log.debug("Target did not provide register table");
            }
        }

        return regs;
    }
    
    /**
     * Parses the capabilities block from the target and 
     * builds up a table of register info.
     * @param capRegInfo The capabilities buffer with register info.
     * @param capStringData The capabilities buffer with string data.
     * @return The device register definitions.
     */
    public static DeviceRegisterInfo parseRegisterCapabilites(final int[] capRegInfo,
                                                              final int[] capStringData) {

        if (s_log.isDebugEnabled()) {
            s_log.debug("Examining register table: reg info is "+capRegInfo.length+
                        " words, string table is "+capStringData.length);
        }

        // Check header length
        if (capRegInfo.length < 3) { //Header is three words long
            // Fewer than three words cannot hold the header, so the caller gets null instead of a
            // table.
            return null;
        }

        byte[] stringData = CapabilityUtils.convertStringData(capStringData);
        
        // Trailing words that do not fill a whole entry are ignored. For example, 25 words give
        // (25 - 3) / 5 = 4 registers, with 2 words left over.
        int numRegs = (capRegInfo.length - 3) / 5; //5= entries in each register data set
        s_log.debug("Processing "+numRegs+" registers");

        return buildRegisterTable(capRegInfo, stringData, numRegs);
    }

	/**
	 * Parses the registers.
	 * @param capRegInfo The capabilities buffer with register info.
	 * @param stringData The string data.
	 * @param numRegs The number of registers.
	 * @return The register interface.
	 */
    private static DeviceRegisterInfo buildRegisterTable(final int[] capRegInfo,
                                                         final byte[] stringData,
                                                         final int numRegs) {
        int p;

        final DeviceRegisterInfo regInfo = new DeviceRegisterInfo();

        // Each entry is five words: name offset, size, type, group and ID. The header words are
        // skipped unread.
        p = 3; // start of first entry in word posn starting from 0
        // Process each register in turn...
        for (int i = 0; i < numRegs; i++) {
            // The name offset counts bytes in the unpacked string data, not words.
            final String regName = CapabilityUtils.extractString(stringData, capRegInfo[p++]);
            final int regSize = capRegInfo[p++];
            // Type and group are read only to advance p and for logging; the table keeps just ID
            // and size.
            final int regType = capRegInfo[p++];
            final int regGroup = capRegInfo[p++];
            final int regID = capRegInfo[p++];

            if (s_log.isDebugEnabled()) {
                s_log.debug("Register " + regName + ": " + regSize + ", " + regType + ", " + regGroup + ", "
                        + regID);
            }

            // Add the register to the table
            regInfo.put(regName.toUpperCase(),new RegInfo(regID,regSize));
        }

        // Keys are upper-cased with the default locale, so lookups must upper-case the same way.
        // Names differing only in case share an entry, and the later register wins.
        return regInfo;
    }
}
