/*
 * Serves code and data reads from a private copy of a byte buffer placed at a start address. Each
 * read checks that the whole range from address to address plus size minus one lies inside the
 * buffer, copies those bytes, and passes them to ByteManipulator.reverseEndian when the relevant
 * byte order, code or data, is little-endian. Out-of-range reads throw IllegalArgumentException
 * rather than DebugException.
 */
package com.belbelio.debug.core.targetabstraction;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.instructions.IDisassemblyDataProvider;
import com.belbelio.util.ByteManipulator;

import java.util.Arrays;

public class DisassemblyBufferDataProvider implements IDisassemblyDataProvider {

    private final ByteOrder byteOrder;
    private final IAddress startAddress;
    private final IAddress endAddress;
    private final byte[] buffer;

    public DisassemblyBufferDataProvider(ByteOrder byteOrder, IAddress address, byte[] buffer) {
        this.byteOrder = byteOrder;
        this.startAddress = address;
        // Cloned so that later changes to the caller's array do not affect reads.
        this.buffer = buffer.clone();
        // Inclusive end: a 16-byte buffer at 0x8000 ends at 0x800F. An empty buffer ends one
        // before start, so every read fails.
        this.endAddress = address.addOffset(buffer.length - 1);
    }

    private byte[] getCode(IAddress address, int size) throws DebugException {
        if (startAddress.compareTo(address) > 0) {
            throw new IllegalArgumentException("Address " + address + " is prior to start of buffer " + startAddress);
        }
        // A four-byte read at 0x800D would end at 0x8010, past 0x800F, and throws.
        IAddress addressEnd = address.addOffset(size - 1);
        if (endAddress.compareTo(addressEnd) < 0) {
            throw new IllegalArgumentException("Address " + addressEnd + " is beyond end of buffer " + endAddress);
        }
        // The checks above keep the offset between zero and the buffer length minus size.
        int offset = (int) address.offsetFrom(startAddress);
        byte[] result = Arrays.copyOfRange(buffer, offset, offset + size);

        // Code reads use the code byte order, which can differ from the data byte order used by
        // getData.
        if (!byteOrder.isBigEndianCode()) {
            ByteManipulator.reverseEndian(size, result);
        }
        return result;
    }

    private byte[] getData(IAddress address, int size) throws DebugException {
        if (startAddress.compareTo(address) > 0) {
            throw new IllegalArgumentException("Address " + address + " is prior to start of buffer " + startAddress);
        }
        IAddress addressEnd = address.addOffset(size - 1);
        if (endAddress.compareTo(addressEnd) < 0) {
            throw new IllegalArgumentException("Address " + addressEnd + " is beyond end of buffer " + endAddress);
        }
        int offset = (int) address.offsetFrom(startAddress);
        byte[] result = Arrays.copyOfRange(buffer, offset, offset + size);

        // Same range checks as getCode, but the data byte order decides the reordering.
        if (!byteOrder.isBigEndianData()) {
            ByteManipulator.reverseEndian(size, result);
        }
        return result;
    }

    public byte[] readCode8(IAddress address) throws DebugException {
        return getCode(address, 1);
    }

    @Override
    public byte[] readCode16(IAddress address) throws DebugException {
        return getCode(address, 2);
    }

    @Override
    public byte[] readCode32(IAddress address) throws DebugException {
        return getCode(address, 4);
    }

    @Override
    public byte[] readData8(IAddress address) throws DebugException {
        return getData(address, 1);
    }

    @Override
    public byte[] readData16(IAddress address) throws DebugException {
        return getData(address, 2);
    }

    @Override
    public byte[] readData32(IAddress address) throws DebugException {
        return getData(address, 4);
    }

}
