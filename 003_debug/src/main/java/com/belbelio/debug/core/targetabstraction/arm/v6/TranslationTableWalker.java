package com.belbelio.debug.core.targetabstraction.arm.v6;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.mmu.TranslationTable;
import com.belbelio.debug.core.interfaces.memory.mmu.TranslationTableDescriptor;
import com.belbelio.debug.core.interfaces.memory.mmu.TranslationTablePage;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.arm.registers.CP15RegisterNames;

/**
 * Walks the ARM V6 Translation Tables to fill in a TranslationTable object with associated TranslationTableDescriptors (L1 Descriptors) and TranslationTablePages
 * (Section, Super Section, Large Page and Small Page).
 */
public class TranslationTableWalker {

    private final IConnection connection;
    private final IExecutionContext context;
    private final IAddressFactory addressFactory;
    private final IMemoryAccess memory;

    /**
     * Constructor
     * 
     * @param connection
     * @param context
     * @throws DebugException
     */
    public TranslationTableWalker(IConnection connection, IExecutionContext context) throws DebugException {
        this.connection = connection;
        this.context = context;
        addressFactory = connection.getAddressFactory();
        memory = connection.getDataMemoryAccess();
    }

    /***
     * Walk the translation tables.
     * 
     * @return
     * @throws DebugException
     */
    public TranslationTable walkTranslationTables() throws DebugException {
        // Names are tried in the given order and the first one the register context knows is used,
        // so the same walker works on cores that expose TTBCR under different names.
        IRegister ttbcr = findRegister(CP15RegisterNames.CP15_TTBC, CP15RegisterNames.CP15_TTBCR, CP15RegisterNames.TTBCR);

        IRegister ttbr0 = findRegister(CP15RegisterNames.CP15_TTBR0, CP15RegisterNames.TTBR0);

        // The Translation Table Base Control Register value determines the size of
        // the table addressed by TTBR0
        int width = (int) (ttbcr.getValueAsLong(context) & 0x7);
        long ttbr = ttbr0.getValueAsLong(context) & (0xffffffffL & ~(0x3fffL >> width));

        // Check the virtual address space so physical address space can match it.
        IAddressSpace virtualAddressSpace = connection.getExecutionState().getExecutionAddressSpace(context);

        // The physical space follows the security state of the virtual space; PHYSICAL is the
        // fallback when the virtual space is neither NORMAL nor SECURE.
        IAddressSpace physicalAddressSpace = ARMAddressSpaces.PHYSICAL;
        if (ARMAddressSpaces.NORMAL.equals(virtualAddressSpace)) {
            physicalAddressSpace = ARMAddressSpaces.NORMAL_PHYSICAL;
        } else if (ARMAddressSpaces.SECURE.equals(virtualAddressSpace)) {
            physicalAddressSpace = ARMAddressSpaces.SECURE_PHYSICAL;
        }

        IAddress address = addressFactory.createAddress(physicalAddressSpace, ttbr);

        TranslationTable ttTable = new TranslationTable();

        // With width 0 this reads 4096 four-byte entries, a 16KB table, one entry per 1MB of
        // virtual space.
        walkBaseTable(ttTable, address, 12 - width, physicalAddressSpace, virtualAddressSpace);

        // Walk the table addressed by TTBR1 as well.
        IRegister ttbr1 = findRegister(CP15RegisterNames.CP15_TTBR1, CP15RegisterNames.TTBR1);

        // The base address is TTBR1 with the low 14 bits cleared.
        ttbr = (ttbr1.getValueAsLong(context) & ~0x3fffL);
        address = addressFactory.createAddress(physicalAddressSpace, ttbr);
        // When TTBCR N is nonzero, TTBR1 is walked with 4096 entries, in the same physical space as
        // TTBR0, and its results are added to the same table object.
        if (width != 0) {
            walkBaseTable(ttTable, address, 12, physicalAddressSpace, virtualAddressSpace);
        }

        return ttTable;
    }

    /***
     * walk base tables
     * 
     * @param ttTable
     * @param address
     * @param significant
     * @param physicalAddressSpace
     * @param virtualAddressSpace
     * @throws DebugException
     */

    private void walkBaseTable(TranslationTable ttTable, IAddress address, int significant, IAddressSpace physicalAddressSpace, IAddressSpace virtualAddressSpace) throws DebugException {
        // 2^significant entries will be read from the base table.

        long[] entries = memory.readMemory32(context, address, (int) Math.pow(2.0, significant));
        for (int index = 0; index < entries.length; index++) {
            // Each first-level descriptor is 4 bytes, so entry n sits at base + 4n; the virtual
            // address of a mapping is later recovered from this address.
            IAddress entryAddress = address.addOffset(index * 4);
            long entry = entries[index];
            // The low two bits give the descriptor type; types 0 and 3 are skipped, so neither
            // adds anything to the table.
            int type = (int) entry & 0x3;
            switch (type) {
            case 0:
            case 0x3:
                // Invalid nothing to do here.
                break;
            case 1:
                walkPageTableDescriptor(ttTable, entryAddress, significant, entry, physicalAddressSpace, virtualAddressSpace);
                break;
            case 2:
                // bit 18 distinguishes supersections from sections
                if ((entry & 0x00040000L) == 0) {
                    walkSection(ttTable, entryAddress, significant, entry, physicalAddressSpace, virtualAddressSpace);
                } else {
                    walkSuperSection(ttTable, entryAddress, significant, entry, physicalAddressSpace, virtualAddressSpace);
                }
                break;
            }
        }
    }

    private void walkPageTableDescriptor(TranslationTable ttTable, IAddress firstAddress, int significant, long baseEntry, IAddressSpace physicalAddressSpace, IAddressSpace virtualAddressSpace)
            throws DebugException {
        // The page table base is bits 31:10, giving a 1KB-aligned table of 256 four-byte entries.
        // Because of this alignment, bits 9:2 of a second-level entry address equal the entry
        // index times 4.
        long base = baseEntry & ~0x3ffL;
        IAddress address = addressFactory.createAddress(physicalAddressSpace, base);
        // Lets not go crazy. If Large Pages were only in play it could be as low as 16 and small pages 256.
        // Getting 256 entries all at once appears to work Ok.
        long[] entries = memory.readMemory32(context, address, 0x100);

        // One descriptor is created per first-level entry and is added to the table even when all
        // 256 second-level entries are invalid.
        TranslationTableDescriptor ttDescriptor = new TranslationTableDescriptor(firstAddress);
        for (int index = 0; index < entries.length; index++) {

            IAddress entryAddress = address.addOffset(index * 4);
            long entry = entries[index];

            // Large = 0x1
            // Small = 0x2
            if ((entry & 0x2) == 0x2) {
                // Bit 1 is tested first because a small-page entry can also have bit 0 set; the
                // large-page branch runs only when bit 1 is clear.
                walkSmallPage(ttDescriptor, firstAddress, entryAddress, significant, entry, physicalAddressSpace, virtualAddressSpace);
            } else if ((entry & 0x1) == 0x1) {
                walkLargePage(ttDescriptor, firstAddress, entryAddress, significant, entry, physicalAddressSpace, virtualAddressSpace);
            }
            // Else do nothing as this row will be invalid.
        }

        // Add the TTD to the translation table.
        ttTable.addPageDescriptior(ttDescriptor);
    }

    private void walkSmallPage(TranslationTableDescriptor ttDescriptor, IAddress firstAddress, IAddress secondAddress, int significant, long entry, IAddressSpace physicalAddressSpace,
            IAddressSpace virtualAddressSpace) throws DebugException {
        long physicalAddr = entry & ~0xfffL;
        // mask off table increment
        long virtualAddr = (firstAddress.getAddress() & ((int) Math.pow(2.0, significant) - 1) << 2) << 18 | (secondAddress.getAddress() & 0x3fcL) << 10;

        // The virtual address joins the first-level index, shifted to bit 20, with the
        // second-level index, shifted to bit 12. With significant 12, first index 3 and second
        // index 5 give 0x300000 | 0x5000 = 0x305000.
        IAddress virtualAddress = addressFactory.createAddress(virtualAddressSpace, virtualAddr & 0xffffffffL);
        IAddress physicalAddress = addressFactory.createAddress(physicalAddressSpace, physicalAddr & 0xffffffffL);
        // Small pages are 4KB.
        ttDescriptor.addPage(new TranslationTablePage(secondAddress, virtualAddress, physicalAddress, 0x1000L));

    }

    private void walkLargePage(TranslationTableDescriptor ttDescriptor, IAddress firstAddress, IAddress secondAddress, int significant, long entry, IAddressSpace physicalAddressSpace,
            IAddressSpace virtualAddressSpace) throws DebugException {
        // The int literal 0xffff0000 sign-extends to a long, so the upper 32 bits of the mask are
        // set; the 0xffffffffL masks below bring both addresses back to 32 bits.
        long physicalAddr = entry & 0xffff0000;
        // A large page repeats over 16 entries; only the first of the group is recorded.
        if ((secondAddress.getAddress() & 0x3cL) != 0) {
            return;
        }
        // mask off table increment
        long virtualAddr = (firstAddress.getAddress() & ((int) Math.pow(2.0, significant) - 1) << 2) << 18 | (secondAddress.getAddress() & 0x3fcL) << 10;
        IAddress virtualAddress = addressFactory.createAddress(virtualAddressSpace, virtualAddr & 0xffffffffL);
        IAddress physicalAddress = addressFactory.createAddress(physicalAddressSpace, physicalAddr & 0xffffffffL);

        // Large pages are 64KB.
        ttDescriptor.addPage(new TranslationTablePage(secondAddress, virtualAddress, physicalAddress, 0x10000L));
    }

    private void walkSection(TranslationTable table, IAddress firstAddress, int significant, long entry, IAddressSpace physicalAddressSpace, IAddressSpace virtualAddressSpace) throws DebugException {
        // Section base is bits 31:20; the int mask sign-extends as in walkLargePage.
        long physicalAddr = entry & 0xfff00000;
        // mask off table increment an shift to upper bits
        long virtualAddr = (firstAddress.getAddress() & ((int) Math.pow(2.0, significant) - 1) << 2) << 18;

        // With significant 12, (entryAddress & 0x3ffc) << 18 is index << 20, so first-level entry
        // 0x123 maps virtual 0x12300000.
        IAddress virtualAddress = addressFactory.createAddress(virtualAddressSpace, virtualAddr & 0xffffffffL);
        IAddress physicalAddress = addressFactory.createAddress(physicalAddressSpace, physicalAddr & 0xffffffffL);
        // Sections are added to the table directly rather than through a
        // TranslationTableDescriptor.
        table.addSection(new TranslationTablePage(firstAddress, virtualAddress, physicalAddress, 0x100000L));
    }

    private void walkSuperSection(TranslationTable table, IAddress firstAddress, int significant, long entry, IAddressSpace physicalAddressSpace, IAddressSpace virtualAddressSpace)
            throws DebugException {
        // supersection base address is held in the top 8 bits
        long physicalAddr = entry & 0xff000000;
        // A supersection repeats over 16 entries; only the first of the group is recorded.
        if ((firstAddress.getAddress() & 0x3cL) != 0) {
            return;
        }

        // mask off table increment an shift to upper bits
        long virtualAddr = (firstAddress.getAddress() & ((int) Math.pow(2.0, significant) - 1) << 2) << 18;

        IAddress virtualAddress = addressFactory.createAddress(virtualAddressSpace, virtualAddr & 0xffffffffL);
        IAddress physicalAddress = addressFactory.createAddress(physicalAddressSpace, physicalAddr & 0xffffffffL);
        table.addSection(new TranslationTablePage(firstAddress, virtualAddress, physicalAddress, 0x1000000L));
    }

    /**
     * This method finds the first found register of the set of register provided. This allows finding the register without the ARMCore needing to know which processor it is running
     * on.
     * 
     * @param names
     * @return
     * @throws DebugException
     */
    private IRegister findRegister(IRegisterName... names) throws DebugException {
        // This guard ensures the loop sets notFound at least once before the final throw, so that
        // throw never rethrows null.
        if (names.length == 0) {
            throw new IllegalArgumentException("empty register name set"); //$NON-NLS-1$
        }

        IRegisterContext registerContext = connection.getRegisterContext(context);
        RegisterNotFoundException notFound = null;

        for (IRegisterName name : names) {
            try {
                return registerContext.findRegister(name);
            } catch (RegisterNotFoundException exc) {
                // Only the latest failure is kept, so the exception thrown is the one for the last
                // name tried.
                notFound = exc;
            }
        }

        // it is safe; a RegisterNotFoundException will be generated on the first failed
        // find. At least one name has to exist because we already checked it.
        throw notFound;
    }
}
