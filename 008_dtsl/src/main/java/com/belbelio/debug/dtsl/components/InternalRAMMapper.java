package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.rddi.CapabilityUtils;
import com.belbelio.rddi.RDDI_CAP_ID;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the RAM names reported by the device's RAMINFO capability to RAM IDs. The table is parsed
 * on the first lookup and kept for later lookups.
 */
public class InternalRAMMapper
{
    public InternalRAMMapper(IDevice device)
    {
        m_device = device;
    }

    public int getRAMID(String name) throws DTSLException
    {
        // Capabilities are read from the device only once per instance. A map parsed as empty is
        // kept too, so it is never read again.
        if (m_ramIDs==null) {
        	m_ramIDs = parseRAMCapabilities(m_device);
        }
        Integer res = m_ramIDs.get(name);
        // An unknown name is an error, never a default ID.
        if (res==null)
        	throw new DTSLException(Messages.INVALID_CACHE_CONFIG.format(name));
        return (int)res;
    }

    private static Map<String, Integer> parseRAMCapabilities(IDevice dev) throws DTSLException
    {
        Map<String, Integer> ramIDs = new HashMap<String, Integer>();

        int[] capRams = CapabilityUtils.getCapabilitiesBlock(dev, RDDI_CAP_ID.RDDI_CAP_RAMINFO, 256);
        int[] capStrings = CapabilityUtils.getCapabilitiesBlock(dev, RDDI_CAP_ID.RDDI_CAP_STRINGS, 256);

        // We need at very least the size of this RDDI_CAP_RAMINFO block header.
        // We will use this to skip looking at the block if it isn't big enough.
        if (capRams.length >= 2) {
            // RAM names are stored as offsets into this string table, not as inline text.
            byte[] stringData = CapabilityUtils.convertStringData(capStrings);

            int numberOfRams = capRams[1];

            int p = 2; // Skip the block header
            int blockCounter = 0;

            for (int i = 0; i < numberOfRams; ++i) {
                int blockSize = capRams[p++];

                // ram entries, of the form:
                // word 1: name  (offset into string array)
                // word 2: RAM ID
                // followed by four further words that are not used here
                while (p < (blockCounter + blockSize + 2)) {
                    String ramName = CapabilityUtils.extractString(stringData, capRams[p++]);
                    // Keys use underscores, so callers must look up "a_b" to find a RAM reported
                    // as "a-b".
                    String ramPrefix = ramName.replace("-", "_");

                    int ramID = capRams[p++];
                    
                    ramIDs.put(ramPrefix, ramID);

                    // Each entry is six words long: the name offset, the ID and four skipped
                    // words.
                    p += 4; // Skip the remaining fields of the entry
                }

                blockCounter += blockSize;
            }
        	
        	return ramIDs;
        }
        
        // Fewer than two words of RAMINFO gives an empty map, and every lookup then throws.
        return ramIDs;
    }

    private final IDevice m_device;
    private Map<String, Integer> m_ramIDs = null;
}
