/*
 * A register whose value lives in target memory at a fixed address. Every read and write goes
 * straight through the given IMemoryAccess, with no cached copy. Size is in bits and defaults to
 * 32. Properties come from RegisterProperties' no-argument constructor. Fields are added one at a
 * time.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.AbstractRegister;
import com.belbelio.debug.core.interfaces.registers.BaseRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterField;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.ByteManipulator;

import java.util.ArrayList;
import java.util.List;

public class DummyMemoryMappedRegister extends AbstractRegister {

    private final RegisterProperties properties = new RegisterProperties();
    private final IRegisterName name;
    private final int size;
    /**
     * Null until addField is first called, so getFields returns null for a register with no
     * fields.
     */
    private List<IRegisterField> fields;
    private final IAddress address;
    private final IMemoryAccess memoryAccess;

    /**
     * Wraps the string in a BaseRegisterName and uses a 32-bit size.
     */
    public DummyMemoryMappedRegister(String name, IMemoryAccess memoryAccess, IAddress address) throws PropertyException, DebugException {
        this(name, memoryAccess, address, 32);
    }

    public DummyMemoryMappedRegister(String name, IMemoryAccess memoryAccess, IAddress address, int size) throws PropertyException, DebugException {
        this(new BaseRegisterName(name), memoryAccess, address, size);
    }

    public DummyMemoryMappedRegister(IRegisterName name, IMemoryAccess memoryAccess, IAddress address) throws PropertyException, DebugException {
        this(name, memoryAccess, address, 32);
    }

    public DummyMemoryMappedRegister(IRegisterName name, IMemoryAccess memoryAccess, IAddress address, int size) throws PropertyException, DebugException {
        this.name = name;
        this.memoryAccess = memoryAccess;
        this.address = address;
        this.size = size;
    }

    @Override
    public IRegisterName getName() {
        return name;
    }

    @Override
    public RegisterProperties getProperties() throws DebugException, RegisterException {
        return properties;
    }

    @Override
    public int getSize() {
        return size;
    }

    /**
     * For example, a 12-bit register reads 2 bytes and a 32-bit one reads 4.
     */
    @Override
    public byte[] getValue(IExecutionContext execContext) throws DebugException, RegisterException {
        // size is in bits; the read length is the number of bytes needed to hold it.
        return memoryAccess.readMemory(execContext, address, (size + 7) / 8);
    }

    @Override
    public long getValueAsLong(IExecutionContext execContext) throws DebugException, RegisterException {
        return  ByteManipulator.longFromBytes(getValue(execContext));
    }

    @Override
    public void setValue(IExecutionContext execContext, byte[] value) throws DebugException, RegisterException {
        // Writes the array as given, with its own length, at the register address.
        memoryAccess.writeMemory(execContext, address, value);
    }

    @Override
    public void setValueAsLong(IExecutionContext execContext, long value) throws DebugException, RegisterException {
        // Builds four bytes with the most significant first and drops the higher bits of the long:
        // 0x12345678 becomes {0x12, 0x34, 0x56, 0x78}.
        byte[] data = new byte[4];
        data[3] = (byte)value;
        // Each step shifts value right by eight in place with an unsigned shift, and the cast
        // keeps the low byte.
        data[2] = (byte)(value = value >>> 8);
        data[1] = (byte)(value = value >>> 8);
        data[0] = (byte)(value = value >>> 8);
        setValue(execContext, data);

    }

    @Override
    public void clearCachedValue(IExecutionContext execContext) {

        //  The memory access operation is always from the target, we never cache values

    }

    @Override
    public List<IRegisterField> getFields() {
        return fields;
    }

    public void addField(IRegisterField field) {

        if (fields == null) {

            fields = new ArrayList<>();
        }

        fields.add(field);
    }

    @Override
    public String toString() {

        return name.toString();
    }

    @Override
    public String registerLocation() throws DebugException {

        // The location text is the address's own toString.
        return registerAddress().toString();
    }

    @Override
    public IAddress registerAddress() throws DebugException {

        return address;
    }
}
