/*
 * Renders memory as data directives, DCB for bytes, DCW for halfwords and DCD or DCDU for words,
 * for the DATA instruction set. The unit size comes from address alignment and from the region
 * table's instruction-set property, so that a unit stops where a code region begins. Forward
 * disassembly reads through the data provider and falls back to smaller reads on failure. The two
 * backward methods compute the unit that ends just before the given address, and both kinds of
 * path share formatBuffer for the text.
 */
package com.belbelio.debug.core.targetabstraction;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.instructions.IDisassemblyDataProvider;
import com.belbelio.debug.core.interfaces.memory.ICodeMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.RegionTableProperties;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.symbols.ISymbolResolver;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSetDisassembler;
import com.belbelio.debug.core.interfaces.target.abstraction.InstructionSets;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.ByteManipulator;
import com.belbelio.util.HexNumberHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DataDissassembler implements IInstructionSetDisassembler {

    /**
     * Gives access to the memory context's region table, used to find where code regions begin.
     */
    private final IConnection connection;

    public DataDissassembler(IConnection connection) {
        this.connection = connection;
    }

    public IInstructionSet getInstructionSet() {
        return ARMInstructionSets.DATA;
    }

    @Override
    public byte[] disassembleBackwardsFromBuffer(IExecutionContext execContext, IAddress startAt, byte[] buffer, StringBuilder b) throws DebugException {
        // The buffer must end just before startAt and hold at least size bytes, or copyOfRange
        // gets a negative start index and throws.
        int size = computeStartBoundary(startAt);

        IAddress address = startAt.addOffset(-size);

        buffer = Arrays.copyOfRange(buffer, buffer.length - size, buffer.length);
        formatBuffer(address, buffer, b, size);
        return buffer;
    }

    @Override
    public List<InstDisasInfo> disassembleBackwards(IExecutionContext execContext, ICodeMemoryAccess cma, IMemoryAccess ma, IAddress address, ISymbolResolver resolver, ByteOrder byteOrder,
            int accessWidth, boolean useImageIfAvailable) throws DebugException {

        int size = computeStartBoundary(address);
        IAddress startAddress = address.addOffset(-size);
        // Reads exactly the unit that ends at the byte before address.
        byte[] buffer = ma.readMemory(execContext, startAddress, size);

        if (!byteOrder.isBigEndianData()) {
            // Little-endian data is passed to GenericDisassembler.byteSwapIfNecessary before
            // formatting.
            GenericDisassembler.byteSwapIfNecessary(connection, execContext, ByteOrder.LE, buffer);
        }

        StringBuilder b = new StringBuilder();
        formatBuffer(startAddress, buffer, b, size);

        InstDisasInfo info = new InstDisasInfo(startAddress, buffer, b.toString());

        // A single entry, because one backward step covers only one data unit.
        return Collections.singletonList(info);
    }

    private int computeStartBoundary(IAddress address) throws DebugException {
        int size;

        // The low two bits give the bytes back to the previous boundary: 0x1003 gives one byte
        // (from 0x1002), 0x1002 two, 0x1000 four.
        switch ((int) (address.getAddress() & 0x3)) {
        case 1:
        case 3:
            size = 1;
            break;
        case 2:
            size = 2;
            break;
        default:
            size = 4;
            break;
        }

        if (size == 4) {
            // For a full word the byte three below address is checked; if the region table marks
            // it with an instruction set other than DATA, only the halfword before address is
            // used.
            IAddress checkAddress = address.addOffset(-3);
            IInstructionSet instSet = null;
            RegionTableProperties properties = connection.getMemoryContext().getRegionTable().find(checkAddress);
            if (properties != null && properties.contains(RegionTableProperties.INSTRUCTION_SET)) {
                instSet = properties.getProperty(RegionTableProperties.INSTRUCTION_SET);
            }
            if (instSet != null && instSet != InstructionSets.DATA) {
                size = 2;
            }

        }
        return size;
    }

    @Override
    public byte[] disassemble(IExecutionContext execContext, IAddress address, IDisassemblyDataProvider dataProvider, StringBuilder b) throws DebugException {
        int size;

        // Stops at the first of the next three bytes that lies in a code region, so size is the
        // byte count before that boundary, capped at four.
        for (size = 1; size < 4; ++size) {
            IAddress checkAddress = address.addOffset(size);
            IInstructionSet instSet = null;
            RegionTableProperties properties = connection.getMemoryContext().getRegionTable().find(checkAddress);
            if (properties != null && properties.contains(RegionTableProperties.INSTRUCTION_SET)) {
                instSet = properties.getProperty(RegionTableProperties.INSTRUCTION_SET);
            }
            // the next address is code, so a new region has been entered and the data ends here
            if (instSet != null && instSet != InstructionSets.DATA) {
                break;
            }
        }

        // Trims by alignment: 0x2002 with no code nearby gives 4 and then 2, while 0x2000 with
        // code at 0x2003 gives 3 and then 2; odd addresses always end up with one byte.
        switch (size) {
        case 2:
            if ((address.getAddress() & 0x1) == 1) {
                size = 1;
            }
            break;
        case 3:
            if ((address.getAddress() & 0x1) == 0) {
                size = 2;
            } else {
                size = 1;
            }
            break;
        case 4:
            if ((address.getAddress() & 0x3) == 2) {
                size = 2;
            }
            if ((address.getAddress() & 0x1) == 1) {
                size = 1;
            }
            break;
        default:
            break;
        }

        byte[] buffer = null;

        if (size == 4) {
            // Any exception, such as the IllegalArgumentException a buffer provider throws past
            // its end, makes it retry as a halfword and then as a byte.
            try {
                buffer = dataProvider.readData32(address);
            } catch (Exception e) {
                size = 2;
            }
        }

        if (size == 2) {
            try {
                buffer = dataProvider.readData16(address);
            } catch (Exception e) {
                size = 1;
            }
        }

        if (size == 1) {
            // A failure here is not caught, so it reaches the caller.
            buffer = dataProvider.readData8(address);
        }

        formatBuffer(address, buffer, b, size);

        // The returned length is the unit size actually shown.
        return Arrays.copyOfRange(buffer, 0, size);
    }

    /**
     * Every mnemonic plus its padding takes nine characters, so the operands line up in one
     * column.
     */
    private void formatBuffer(IAddress address, byte[] buffer, StringBuilder b, int size) {
        switch (size) {
        case 1:
            b.append("DCB      ");
            b.append(HexNumberHelper.toHexString(buffer[0]));
            break;

        case 2:
            // non-aligned halfwords are shown as bytes rather than DCW
            if (address.getAddress() % 2 != 0) {
                b.append("DCB      ");
                b.append(HexNumberHelper.toHexString(buffer[0]));
                b.append(",");
                b.append(HexNumberHelper.toHexString(buffer[1]));
            } else {
                byte[] buffer2 = new byte[2];

                System.arraycopy(buffer, 0, buffer2, 0, buffer2.length);
                b.append("DCW      ");
                // The first two bytes form one halfword value; any reordering for byte order has
                // already been done by the caller or data provider.
                b.append(HexNumberHelper.toHexString(ByteManipulator.shortFromBytes(buffer2)));
            }
            break;

        case 3:
            b.append("DCB      ");
            b.append(HexNumberHelper.toHexString(buffer[0]));
            b.append(",");
            b.append(HexNumberHelper.toHexString(buffer[1]));
            b.append(",");
            b.append(HexNumberHelper.toHexString(buffer[2]));
            break;

        default:
            b.append("DCD");
            if (address.getAddress() % 4 != 0) {
                b.append("U     ");
            } else {
                b.append("      ");
            }
            byte[] buffer2 = new byte[4];

            System.arraycopy(buffer, 0, buffer2, 0, buffer2.length);
            b.append(HexNumberHelper.toHexString(ByteManipulator.intFromBytes(buffer2)));
            break;
        }
    }

    @Override
    public Set<IRegister> getRegistersUsed(byte[] encodedInstruction, IArchitecture architecture, IExecutionContext execContext) throws DebugException {
        // Data directives use no registers.
        return Collections.emptySet();
    }

}
