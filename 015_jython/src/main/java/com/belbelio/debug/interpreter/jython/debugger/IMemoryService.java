/*
 * Reads, writes, fills, dumps, appends and restores target memory, with addresses passed as Object
 * and fixed-width accessors for 8, 16, 32 and 64 bits.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;

public interface IMemoryService {

    /**
     * Takes an address, so the supported width can differ from one address to another.
     */
    long getSupportedAccessWidth(Object address) throws DebugException;

    /**
     * Takes a count and a size of elements rather than a byte length, and returns raw bytes.
     */
    byte[] readMemory(Object address, int numElements, int elementSize) throws DebugException;

    void writeMemory(Object address,
                            int memAccessWidth,
                            byte[] buffer) throws DebugException;

    /**
     * The byte count is a long, and the pattern is an Object whose form is left to the
     * implementation.
     */
    void fillMemory(Object address,
                           Object pattern,
                           long byteCount,
                           int elementSize) throws DebugException;

    /**
     * Each fixed-width writer takes a long whatever its width, and each reader returns a long.
     */
    void writeMemory8(Object address,
                             long value) throws DebugException;

    long readMemory8(Object address) throws DebugException;

    void writeMemory16(Object address,
                              long value) throws DebugException;

    long readMemory16(Object address) throws DebugException;

    void writeMemory32(Object address,
                              long value) throws DebugException;

    long readMemory32(Object address) throws DebugException;

    void writeMemory64(Object address,
                              long value) throws DebugException;

    long readMemory64(Object address) throws DebugException;

    String[] getSupportedFileFormats() throws DebugException;

    /**
     * Unlike dumpMemory and appendMemory, restoring takes a target address in addition to start
     * and end.
     */
    void restoreMemory(String file,
                              String format,
                              Object address,
                              Object start,
                              Object end) throws DebugException;

    void dumpMemory(String file,
                           String format,
                           Object start,
                           Object end) throws DebugException;

    void appendMemory(String file,
                             String format,
                             Object start,
                             Object end) throws DebugException;

    /**
     * Byte order is queried per address.
     */
    String getByteOrder(Object address) throws DebugException;

}
