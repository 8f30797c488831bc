package com.belbelio.debug.core.targetabstraction.arm;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.InstructionSetARM;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.InstructionSetThumb;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.IVeneerDetector;

import javax.annotation.Nonnull;

/**
 * Class to detect ARM/Thumb veneers
 * Depends on Architecture at the address passed in.
 * Uses Instruction Sequences to detect veneers.
 */
public class ARMVeneerDetector implements IVeneerDetector {

    private final IConnection connection;
    private final ARMTargetAbstraction armTa;

    public ARMVeneerDetector(IConnection connection, ARMTargetAbstraction armTa) {
        this.connection = connection;
        this.armTa = armTa;
    }

    /**
     * Never returns null. If no veneer pattern matches, or the instruction set is neither ARM nor
     * Thumb, the input address comes back unchanged.
     */
    @Override
    @Nonnull
    public IAddress getVeneerAddress(IExecutionContext execContext, IAddress address) throws DebugException, MemoryException {
        IInstructionSet instructionSet = armTa.determineInstructionSet(execContext, address, true);
        IAddress targetAddress;

        if (instructionSet instanceof InstructionSetARM) {
            targetAddress = detectARMVeneer(execContext, address);
            if (targetAddress == null) {
                targetAddress = address;
            }
        } else if (instructionSet instanceof InstructionSetThumb) {
            targetAddress = detectThumbVeneer(execContext, address);
            if (targetAddress == null) {
                targetAddress = address;
            }
        } else {
            targetAddress = address;
        }
        return targetAddress;
    }

    /**
     * Returns null when the words at address match no known pattern. Each branch reads only the
     * words its pattern needs.
     */
    private IAddress detectARMVeneer(IExecutionContext execContext, IAddress address)
        throws MemoryException, DebugException {
        IAddress destination = null;

        long opcode = connection.getCodeMemoryAccess().readMemory32(execContext, address);
        // Now we have to check to see which type of veneer it is and get the destination address.
        if (opcode == 0xe59fc000L) {
            // Type "ldr ip, [pc, #0]"
            long opcode2 = connection.getCodeMemoryAccess().readMemory32(execContext, address.addOffset(4));

            // ldr ip, [pc, #0] at address sees pc as address+8, so the literal target sits at
            // address+8.
            if (opcode2 == 0xe12fff1cL) {
                // Followed by "bx ip"
                // Now get the final target address of this branch.
                long value = connection.getCodeMemoryAccess().readMemory32(execContext, address.addOffset(8));
                destination = connection.getAddressFactory().createAddress(address.getAddressSpace(), value);
            }
        } else if (opcode == 0xe28fc001L) {
            // add ip, pc, #1
            long opcode2 = connection.getCodeMemoryAccess().readMemory32(execContext, address.addOffset(4));
            if (opcode2 == 0xe12fff1cL) {
                // ip = address+8+1. bx ip then enters Thumb code at address+8, and that address is
                // returned with bit 0 clear.
                destination = address.addOffset(8);
            }
        } else if ((opcode & 0xff000000L) == 0xaa000000L) { // keep only the condition and opcode bits.
            // bge <offset>
            int loadOffset = (int) (opcode & 0xffffff);
            // Shift left then arithmetic right: this sign-extends the 24-bit field and multiplies
            // it by 4. For example, 0x000010 becomes 64 and 0xFFFFFE becomes -8.
            loadOffset <<= 8;
            loadOffset >>= 6;
            destination = address.addOffset(loadOffset+8);
        } else if (opcode == 0xe51ff004L) {
            // ldr pc, [pc, #-4]
            long value = connection.getCodeMemoryAccess().readMemory32(execContext, address.addOffset(4));
            // pc reads as address+8, and subtracting 4 gives the literal at address+4.
            destination = connection.getAddressFactory().createAddress(address.getAddressSpace(), value);
        } else if ((opcode & 0xfffff000L) == 0xe28fc000L) {
            // Type "add ip, pc, #offset12"
            long opcode2 = connection.getCodeMemoryAccess().readMemory32(execContext, address.addOffset(4));
            destination = sharedLibraryVeneer(execContext, address, destination, opcode, opcode2);
        }
        return destination;
    }

    /**
     * destination is returned unchanged when opcode2 or opcode3 does not match.
     */
    private IAddress sharedLibraryVeneer(IExecutionContext execContext, IAddress address, IAddress destination,
            long opcode, long opcode2) throws DebugException, MemoryException, FeatureNotSupportedException,
            AddressFormatException {
        if ((opcode2 & 0xfffff000L) == 0xe28cc000L) {
            // Followed by "add ip, ip,#offset12"
            long opcode3 = connection.getCodeMemoryAccess().readMemory32(execContext, address.addOffset(8));

            if ((opcode3 & 0xfffff000L) == 0xe5bcf000L) {
                // Followed by "ldr pc, [ip,#offset12]!"

                // Now get the final target address of this branch.
                long pc = address.getAddress();
                // The +8 is the ARM pc read-ahead of the first add. The result is
                // address+8+imm1+imm2+offset12, and the target is loaded from data memory at that
                // location.
                pc += expandImm12(opcode) + 8;
                pc += expandImm12(opcode2);
                long value = expandOffset12(opcode3);

                IAddressFactory fac = connection.getAddressFactory();
                IAddress locAddr = fac.createAddress(address.getAddressSpace(), pc + value);
                long target = connection.getDataMemoryAccess().readMemory32(execContext, locAddr);
                destination = connection.getAddressFactory().createAddress(address.getAddressSpace(), target);

            }
        } else if (opcode2 == 0xe08fc00cL) {
            // Followed by "add ip, pc, ip"
            long opcode3 = connection.getCodeMemoryAccess().readMemory32(execContext, address.addOffset(8));

            if ((opcode3 & 0xfffff000L) == 0xe59cf000L) {
                // followed by ldr pc, [ip, #offset12]
                long value = connection.getCodeMemoryAccess().readMemory32(execContext, address.addOffset(12));
                destination = connection.getAddressFactory().createAddress(address.getAddressSpace(), value);
            }
        }

        return destination;
    }

    private long expandOffset12(long offset12) {
        return offset12 & 0xfffL;
    }

    /**
     * ARM modified immediate: the low 8 bits rotated right by twice the top 4 bits. For example,
     * 0x601 gives 1 ROR 12 = 0x00100000.
     */
    private long expandImm12(long imm12) {
        long imm8 = imm12 & 0xffL;
        long rot4 = (imm12 & 0xf00) >> 8;
        return rotateRight((int)imm8, 2*(int)rot4);
    }

    private int rotateRight(int value, int rotAmount) {
        rotAmount &= 0x1f;
        return (value >> rotAmount) | (value << (32 - rotAmount));
    }

    /**
     * Returns null when nothing matches, or when the register of a bx Rm cannot be found.
     */
    private IAddress detectThumbVeneer(IExecutionContext execContext, IAddress address) throws DebugException{
        IAddress destination = null;

        // Stored as Little Endian, still. So need to flip pairs of 16 bits.
        long opcode = connection.getCodeMemoryAccess().readMemory32(execContext, address);
        // Little-endian 32-bit read: the halfword at address lands in the low 16 bits, so
        // opcodePt2 is the first Thumb instruction and opcodePt1 the second.
        long opcodePt2 = opcode & 0xFFFF;
        long opcodePt1 = opcode >> 16;

        // There are two kinds of detectable THUMB veneer.

        // First is this one:
        // Type "bx pc" followed by "nop", switching to ARM state
        if (opcodePt2 == 0x4778 && opcodePt1 == 0x46c0) {

            // The ARM code after the state switch starts 4 bytes on, past the two 16-bit
            // instructions.
            long opcode3 = connection.getCodeMemoryAccess().readMemory32(execContext, address.addOffset(4));

            // Then ldr ip, [pc, #0]
            if (opcode3 == 0xe59fc000L) {

                // Followed by two words of address data.
                long target = connection.getCodeMemoryAccess().readMemory32(execContext, address.addOffset(12));
                // Bit 0 is cleared so the result is an instruction address, whatever state the
                // literal encodes.
                target = target & 0xFFFFFFFEL;
                destination = connection.getAddressFactory().createAddress(address.getAddressSpace(), target);

            } else if (opcode3 == 0xe51ff004L) {
                // Followed by ldr pc, [pc, #-4]
                long target = connection.getCodeMemoryAccess().readMemory32(execContext, address.addOffset(8));
                target = target & 0xFFFFFFFEL;
                destination = connection.getAddressFactory().createAddress(address.getAddressSpace(), target);
            } else if ((opcode3 & 0xff000000L) == 0xeaL << 24) {
                // Type "b <offset>"
                int imm24 = (int) (opcode3 & 0xffffffL);
                imm24 <<= 8;
                imm24 >>= 6;

                // The ARM branch sits at address+4, so its pc is address+4+8.
                destination = address.addOffset(imm24+4+8);

            } else if((opcode3 & 0xFFFFF000L) == 0xe28fc000L){
                // Type "add ip, pc, #offset12"
                long opcode4 = connection.getCodeMemoryAccess().readMemory32(execContext, address.addOffset(8));
                // address+4 is passed because sharedLibraryVeneer assumes its address holds the
                // first ARM instruction.
                destination = sharedLibraryVeneer(execContext, address.addOffset(4), destination, opcode3, opcode4);
            } else {
                // Otherwise continue at the ARM code following the state switch.
                destination = address.addOffset(0x4);
            }

        } else if ((opcodePt2 & 0xFF00) == 0x4700) {
            // Type "bx Rm"
            // register number is represented by bits 3 through 6.
            long regNo = (opcodePt2 & 0x78) >> 3;

            // Only R0 to R7 are resolved. Any higher register number gives a null result.
            if (regNo >= 0 && regNo <= 7) {
                // The branch target is the value of the register
                try {
                    IRegisterContext registerContext = connection.getRegisterContext(execContext);
                    IRegister reg = registerContext.findRegister(ARMRegisterNames.fromString("R"+regNo));
                    destination = connection.getAddressFactory().createAddress(address.getAddressSpace(), reg.getValueAsLong(execContext));
                } catch (RegisterNotFoundException ignored ) {
                }

            }
        }



        return destination;
    }
}
