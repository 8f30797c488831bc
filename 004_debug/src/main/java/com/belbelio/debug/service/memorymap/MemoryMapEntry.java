package com.belbelio.debug.service.memorymap;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;

/**
 * A single memory block's properties.
 */
public class MemoryMapEntry {

    // The memory map entry number
    private Integer entryNumber;

    // The memory table properties
    private MemoryTableProperties properties;

    /**
     * Creates a memory map entry.
     * @param entryNumber The entry number
     * @param properties The table properties
     */
    MemoryMapEntry(final Integer entryNumber, final MemoryTableProperties properties) {
        // Package-private; MemoryMapService.list builds entries from the memory manager's visible
        // entries, so the number is the one delete, disable and enable send.
        this.entryNumber = entryNumber;
        this.properties = properties;
    }

    /**
     * Returns the entry number.
     * @return The entry number
     */
    public Integer getEntryNumber() {
        return entryNumber;
    }

    /**
     * Returns the memory entry access mode.
     * @return The access mode
     * @throws DebugException
     */
    public MemoryEntryAccessMode getAccessMode() throws DebugException {
        // An access property that is not set counts as granted, so an entry with neither read nor
        // write set maps to READ_WRITE.
        boolean read = true;
        if (properties.hasReadAccess()) {
            read = properties.getReadAccess();
        }
        boolean write = true;
        if (properties.hasWriteAccess()) {
            write = properties.getWriteAccess();
        }
        // Every read/write pair maps to one mode, e.g. read false and write true gives WRITE_ONLY.
        if (read && write) {
            return MemoryEntryAccessMode.READ_WRITE;
        }
        if (read && !write) {
            return MemoryEntryAccessMode.READ_ONLY;
        }
        if (!read && write) {
            return MemoryEntryAccessMode.WRITE_ONLY;
        }
        return MemoryEntryAccessMode.NO_ACCESS;
    }

    /**
     * Returns the address range for the memory map entry.
     * @return The address range
     * @throws DebugException
     */
    public IAddressRange getAddressRange() throws DebugException {
        return properties.getRange();
    }

    /**
     * Sets the address range for the memory map entry.
     * @param range The address range
     * @throws DebugException
     */
    public void setAddressRange(final IAddressRange range) throws DebugException {
        // Changes only the held properties; nothing is sent until the entry is passed to
        // MemoryMapService.add.
        properties.setRange(range);
    }

    /**
     * Returns the access width for the memory map entry.
     * @return The access width
     * @throws DebugException
     */
    public long getAccessWidth() throws DebugException {
        if (properties.hasAccessWidth()) {
            return properties.getAccessWidth();
        }
        // Zero means no width is set; MemoryMapService.add then leaves the width token out of the
        // command.
        return 0;
    }

    /**
     * Returns true if the memory map entry supports use of hardware breakpoints, false if not.
     * @return True or false
     * @throws DebugException
     */
    public boolean getHardwareBreakpointAccess() throws DebugException {
        if (properties.hasHardwareBreakpointAccess()) {
            return properties.getHardwareBreakpointAccess();
        }
        // Hardware breakpoints are allowed when the property is not set.
        return true;
    }

    /**
     * Returns true if the memory map entry supports use of software breakpoints, false if not.
     * @return True or false
     * @throws DebugException
     */
    public boolean getSoftwareBreakpointAccess() throws DebugException {
        if (properties.hasSoftwareBreakpointAccess()) {
            return properties.getSoftwareBreakpointAccess();
        }
        // Software breakpoints are allowed when the property is not set.
        return true;
    }

    /**
     * Returns true if the memory map entry is declared to be cacheable, false otherwise.
     * @return True or false
     * @throws DebugException
     */
    public boolean getCacheable() throws DebugException {
        if (properties.hasCacheable()) {
            return properties.getCacheable();
        }
        // Not cacheable unless the property says so.
        return false;
    }

    /**
     * Returns true if the memory map entry should verify the result of writes, false otherwise.
     * @return True or false
     * @throws DebugException
     */
    public boolean getVerifyWrite() throws DebugException {
        if (properties.hasVerifyWrite()) {
            return properties.getVerifyWrite();
        }
        // Writes are verified unless the property says otherwise.
        return true;
    }

    /**
     * Returns true if the memory map entry is disabled, false otherwise.
     * @return True or false
     * @throws DebugException
     */
    public boolean getDisabled() throws DebugException {
        if (properties.hasDisabled()) {
            return properties.getDisabled();
        }
        // Enabled unless the property says otherwise.
        return false;
    }
}
