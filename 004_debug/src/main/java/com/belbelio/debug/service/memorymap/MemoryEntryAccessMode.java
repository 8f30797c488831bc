package com.belbelio.debug.service.memorymap;

/**
 * The access mode of a memory map entry.
 */
public enum MemoryEntryAccessMode {
    /**
     * Read and write access.
     */
    READ_WRITE("rw"),

    /**
     * Write only access.
     */
    WRITE_ONLY("wo"),

    /**
     * Read only access.
     */
    READ_ONLY("ro"),

    /**
     * No access.
     */
    NO_ACCESS("na");

    /**
     * Short token placed in the command built by MemoryMapService.add, e.g. READ_ONLY writes "ro".
     */
    private String mode;

    /**
     * Creates the memory entry access mode.
     * @param mode The internal mode
     */
    private MemoryEntryAccessMode(final String mode) {
        this.mode = mode;
    }

    /**
     * Get the internal mode.
     * @return The mode
     */
    String getMode() {
        return mode;
    }
}
