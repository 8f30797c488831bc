package com.belbelio.debug.core.engine.expreval.dataaccess;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.ByteManipulator;

import java.util.Arrays;

/**
 * This is a value in target memory at address. Container size, size and offset are in bits, with
 * the offset counted from address.
 */
public class LocationAddress extends AbstractLocation implements ILocation {

    private final IAddress address;
    private final ByteOrder byteOrder;

    private final IMemoryAccess memoryAccess;
    
    public LocationAddress(long containerSizeInBits, long sizeInBits, long offsetInBits,
        IAddress address, IMemoryAccess memoryAccess, ByteOrder byteOrder) {
        super(containerSizeInBits, sizeInBits, offsetInBits);

        this.address = address;
        this.byteOrder = byteOrder;
        this.memoryAccess = memoryAccess;
    }
    
    public ByteOrder getByteOrder() {
        return this.byteOrder;
    }

    @Override
    public IAddress getAddress() throws DebugException {
        return address;
    }

    @Override
    public IMemoryAccess getMemoryAccess() throws DebugException {
        return memoryAccess;
    }

    @Override
    public LocationKind getKind() {
        return LocationKind.LOCATION_ADDRESS;
    }
    
    @Override
    protected byte[] readRawData(IExecutionContext execContext, long size, long offset) throws  MemoryException, DebugException {
        // Here the offset is in bytes and the size is narrowed to int.
        return memoryAccess.readMemory(execContext, address.addOffset(offset), (int)size);
    }
       
    /**
     * The order matters: data is trimmed to the value size, then byte swapped, and only then
     * merged into its container bytes. Swapping after the merge would reorder neighbouring bits.
     */
    @Override
    public void writeTyped(IExecutionContext execContext, byte[] data, int wordSize) throws DebugException, TargetException {

        byte[] dataToWrite = fixToContainerSize(data, (int)getSize());

        byteswapIfNecessary(dataToWrite, wordSize);
        
        // If the value doesn't fill its container, we need to mask it into the appropriate offset in the container.
        if (getContainerSize() != getSize()) {

            // Calculate total amount of required buffer.
            // The '1 +' signifies that we're going to need an extra byte as a buffer for the shifting up!
            long size = 1 + (((getSize() + getOffset() - 1) / 8) - (getOffset() / 8));

            // The span read covers every byte the field touches plus one. For example, offset 3
            // and size 10 bits give 1 + (12/8 - 3/8) = 2 bytes starting at byte 0.
            byte[] containerData = readRawData(execContext, size, getOffset() / 8);

            // Calculate the total amount of bits to shift up.
            long shift = (8 - ((getOffset() + getSize()) % 8)) % 8;

            // The shift is the count of free bits after the field's end in its last byte; offset 3
            // and size 10 end at bit 13, so the shift is 3. A byte-aligned offset and size need no
            // merge with existing memory.
            if ((getOffset() % 8) == 0 && (getSize() % 8) == 0) {
                // We won't require any shifting, and therefore containerData is not needed.
                containerData = null;
            } else {
                containerData = readRawData(execContext, size, getOffset() / 8);
            }

            // Shift up any bytes to ensure that they're aligned to the left.
            if (shift != 0) {
                dataToWrite = ByteManipulator.shiftArrayLeftWithZeroPadding(dataToWrite, (int) shift);

                // These '1's are a bit dodgy, but we explicitly define this shifting proc to shift up the entire structure by a bit[1-7].
                // We can therefore only have lost the leading first byte.
                if (dataToWrite.length > size) {
                    // A 1 to 7 bit shift can only spill into one extra leading byte, so that byte
                    // is dropped to match the span.
                    dataToWrite = Arrays.copyOfRange(dataToWrite, 1, dataToWrite.length);
                }
            }

            if (containerData != null) {
                // The mask covers getSize() bits and is shifted and trimmed exactly like the data
                // so the two line up.
                byte[] mask = ByteManipulator.createBitMask(getSize());
                if (shift != 0) {
                    mask = ByteManipulator.shiftArrayLeftWithZeroPadding(mask, (int) shift);

                    if (mask.length > size) {
                        mask = Arrays.copyOfRange(mask, 1, mask.length);
                    }
                }

                // And the SHIFTED data with the mask. This gives us our pure data.
                ByteManipulator.and(dataToWrite, mask);

                // Now mask down the REAL data so that it has the value 0x0 in the desired region.
                // While it may seem cleaner to just 'and' with the inverted mask, this may cause included padding bits to be unexpectedly writen with the value one!!!
                ByteManipulator.andNot(containerData, mask);

                // And finally, OR together. (This will cause any leading or trailing data to be written here).
                ByteManipulator.or(dataToWrite, containerData);
            }

            // The merged bytes are written from the byte holding the first bit of the field.
            memoryAccess.writeMemory(execContext, address.addOffset(getOffset() / 8), dataToWrite);

        } else {
            // A value that fills its container is written as trimmed and swapped, without reading
            // memory.
            memoryAccess.writeMemory(execContext, address.addOffset(getOffset() / 8), dataToWrite);

        }
    }
    
    @Override
    public ByteOrder getContainerEndian() {
        return this.byteOrder;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(new StringBuilder("Address :").append(address.toString()).append(" , ").toString());
        builder.append(new StringBuilder("Container size :").append(getContainerSize()).append(" , ").toString());
        // If getSize or getOffset throws, the remaining fields are left out of the string.
        try {
            builder.append(new StringBuilder("Size :").append(getSize()).append(" , ").toString());
            builder.append(new StringBuilder("Offset :").append(getOffset()).append(" , ").toString());
        } catch (DebugException e) {
        }
        return builder.toString();
    }
    
    /**
     * Data longer than ceil(size/8) bytes keeps its last bytes, and shorter data is copied
     * unpadded. For example, size 12 keeps the last 2 of 8 bytes.
     */
    protected byte[] fixToContainerSize(byte[] data, int size) {
        byte[] dataToWrite;
        int containerBytes = (size / 8) + ((size % 8 == 0) ? 0 : 1);

        if (data.length > containerBytes) {
            dataToWrite = Arrays.copyOfRange(data, data.length - containerBytes, data.length);
        } else {
            dataToWrite = Arrays.copyOf(data, data.length);
        }

        return dataToWrite;
    }
    
    /**
     * The result is the byte address, plus ".n" for a bit offset within that byte. For example,
     * offset 11 gives address+1 followed by ".3".
     */
    @Override
    public String getLocationAsString() throws DebugException, TargetException {
        
        String string = address.addOffset(getOffset() / 8).toString();
        
        long bitOffset = getOffset() % 8;
        if (bitOffset != 0) {
            string += "." + bitOffset;
        }
        
        return string;
    }
}
