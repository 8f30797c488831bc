/*
 * Holds the result of disassembling one instruction: its address, text, opcode, size, labels, raw
 * bytes, byte order, instruction set and registers used. Only the raw bytes are copied, on the way
 * in and on every read, and size decides how many bytes are kept; labels and registers are stored
 * and returned as given.
 */
package com.belbelio.debug.core.targetabstraction;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.instructions.IDisassemblyDetails;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;

import java.util.List;
import java.util.Set;

public class DisassemblyDetails implements IDisassemblyDetails {

    private final IAddress address;
    private final int size;
    private final byte[] rawBytes;
    private final ByteOrder byteOrder;
    private final IInstructionSet instructionSet;
    private final String disassembled;
    private final String opcode;
    private final List<String> labels;
    private final Set<IRegister> registers;

    public DisassemblyDetails(IAddress address, String disassembled, String opcode, int size, List<String> labels, byte[] rawBytes, ByteOrder byteOrder, IInstructionSet instructionSet,
            Set<IRegister> registers) {
        this.address = address;
        this.disassembled = disassembled;
        this.opcode = opcode;
        this.size = size;
        // Stored by reference, as are the labels; later changes by the caller show through the
        // getters.
        this.registers = registers;
        // A negative size makes this allocation throw; a size of zero leaves an empty array and
        // never reads rawBytes.
        this.rawBytes = new byte[size];
        if (size > 0) {
            // Copies only the first size bytes; a rawBytes shorter than size makes the copy throw.
            System.arraycopy(rawBytes, 0, this.rawBytes, 0, size);
        }
        this.byteOrder = byteOrder;
        this.labels = labels;
        this.instructionSet = instructionSet;
    }

    @Override
    public IAddress getDisassembledInstructionAddress() {
        return address;
    }

    @Override
    public int getInstructionSize() {
        return size;
    }

    public String getDisassembly() {
        return disassembled;
    }

    public List<String> getLabels() {
        return labels;
    }

    @Override
    public String toString() {
        // Uses only the address and the disassembled text, not the opcode or bytes.
        return address + " " + disassembled;
    }

    public ByteOrder getByteOrder() {
        return byteOrder;
    }

    public Set<IRegister> getRegistersUsedByInstruction() {
        return registers;
    }

    public String getOpCode() {
        return opcode;
    }

    public byte[] getMemoryAtAddress() {
        // A new copy on each call, so callers cannot change the stored bytes.
        byte[] copy = new byte[size];
        System.arraycopy(rawBytes, 0, copy, 0, size);
        return copy;
    }

    public IInstructionSet getInstructionSet() {
        return instructionSet;
    }

}
