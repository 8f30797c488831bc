package com.belbelio.debug.configdatabase.internal.coreparser;

import com.belbelio.debug.configdatabase.internal.RegisterList;

/**
 * Class to hold a parsed register list and memory map.
 * 
 */
class Phase2ParsedData
{
    private RegisterList rootRegisterList = new RegisterList(null, null, null);
    private MemoryMap memoryMap = new MemoryMap();

    /**
     * Copy constructor
     * 
     * @param rhs The parsed data to copy
     */
    Phase2ParsedData(Phase2ParsedData rhs)
    {
        // Shares the register list and memory map with rhs rather than copying them, so changes
        // through either object are seen by both.
        this.rootRegisterList = rhs.getRootRegisterList();
        this.memoryMap = rhs.memoryMap;
    }

    Phase2ParsedData()
    {
    }

    /**
     * Get the memory map
     * 
     * @return The memory map
     */
    MemoryMap getMemoryMap()
    {
        return memoryMap;
    }

    /**
     * Get the (root) register list
     * 
     * @return The register list
     */
    RegisterList getRootRegisterList()
    {
        return rootRegisterList;
    }
}
