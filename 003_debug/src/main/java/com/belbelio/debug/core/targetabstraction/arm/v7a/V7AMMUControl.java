package com.belbelio.debug.core.targetabstraction.arm.v7a;

import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.memory.mmu.IMMUControl;
import com.belbelio.debug.core.interfaces.memory.mmu.TranslationTable;
import com.belbelio.debug.core.interfaces.memory.mmu.TranslationTableDescriptor;
import com.belbelio.debug.core.interfaces.memory.mmu.TranslationTablePage;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.core.targetabstraction.arm.registers.CP15RegisterNames;
import com.belbelio.debug.core.targetabstraction.arm.v6.TranslationTableWalker;
import com.belbelio.debug.core.targetabstraction.arm.v6.V6MMUControl;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class V7AMMUControl extends V6MMUControl implements IMMUControl {

	private IConnection connection;

	public V7AMMUControl(IConnection connection) throws DebugException {
		super(connection);
		this.connection = connection;
	}

	/**
	 *
	 * Resolve the address by walking the translation tables, checking page
	 * descriptors first and then sections.
	 * 
	 */
	public IAddress resolvePhysicalAddressViaTranslationTable(IExecutionContext execContext, IAddress virtualAddress)
			throws DebugException {
		// Only the first table is searched; dumpTranslationTables always builds its list with
		// exactly one table.
		List<TranslationTable> tables = dumpTranslationTables(execContext);
		TranslationTable table = tables.get(0);

		// Pages are checked before sections, so a page mapping wins where both cover the address.
		// E.g. a page at VA 0x8000 of 0x1000 bytes maps 0x8123 to its PA plus 0x123.
		for (TranslationTableDescriptor desc : table.getPageDescriptors()) {
			for (TranslationTablePage page : desc.getPages()) {
				IAddressRange range = AddressRangeFactory.getAddressRange(page.getVirtualAddress(),
						page.getSizeInBytes());
				if (range.contains(virtualAddress)) {
					long offset = virtualAddress.offsetFrom(range.getStart());
					return page.getPhysicalAddress().addOffset(offset);
				}
			}
		}

		for (TranslationTablePage page : table.getSections()) {
			IAddressRange range = AddressRangeFactory.getAddressRange(page.getVirtualAddress(), page.getSizeInBytes());
			if (range.contains(virtualAddress)) {
				long offset = virtualAddress.offsetFrom(range.getStart());
				return page.getPhysicalAddress().addOffset(offset);
			}
		}

		// No page or section covers the address.
		return null;
	}

	private IRegister getControlReg(IExecutionContext execContext)
			throws RegisterNotFoundException, FeatureNotSupportedException, DebugException {
		IRegisterContext registerContext = connection.getRegisterContext(execContext);
		try {
			// Falls back to the SCTLR name when the target does not define CP15_CONTROL.
			return registerContext.findRegister(CP15RegisterNames.CP15_CONTROL);
		} catch (RegisterNotFoundException e) {
			// use the new name
			return registerContext.findRegister(CP15RegisterNames.CP15_SCTLR);
		}
	}

	/**
	 * 
	 * @return true, if MMU is enabled
	 * @throws DebugException
	 *             if in a wrong state to perform operation or register not
	 *             found.
	 */
	@Override
	public boolean isMMUEnabled(IExecutionContext execContext) throws DebugException {
		IRegister CP15ControlReg = getControlReg(execContext);
		long value = CP15ControlReg.getValueAsLong(execContext);

		// Bit 0 of the control register is the MMU enable; the mask is 1, so the result is 0 or 1.
		if ((value & MMU_SET_MASK) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @throws DebugException
	 *             if in a wrong state to perform operation or register not
	 *             found.
	 */
	@Override
	public void enableMMU(IExecutionContext execContext) throws DebugException {
		IRegister CP15ControlReg = getControlReg(execContext);
		// Read-modify-write, so every other control bit is written back unchanged.
		long value = CP15ControlReg.getValueAsLong(execContext);
		value |= MMU_SET_MASK;

		CP15ControlReg.setValueAsLong(execContext, value);
	}

	/**
	 * 
	 * @throws DebugException
	 *             if in a wrong state to perform operation or register not
	 *             found.
	 */
	@Override
	public void disableMMU(IExecutionContext execContext) throws DebugException {
		IRegister CP15ControlReg = getControlReg(execContext);
		long value = CP15ControlReg.getValueAsLong(execContext);
		// Clears only bit 0; every other control bit is written back unchanged.
		value &= ~MMU_SET_MASK;

		CP15ControlReg.setValueAsLong(execContext, value);
	}

	/**
	 * Parse translation table(s) and store result for future access.
	 * 
	 * @throws DebugException
	 */
	@Override
	public List<TranslationTable> dumpTranslationTables(IExecutionContext execContext)
			throws DebugException {

		// Tables are cached per execution context, so later calls return the same list without
		// walking the target again.
		List<TranslationTable> tables = translationTable.get(execContext);
		if (tables == null) {
			// parse tables
			TranslationTableWalker tableWalker = new TranslationTableWalker(connection, execContext);

			tables = new LinkedList<>();
			tables.add(tableWalker.walkTranslationTables());

			translationTable.put(execContext, tables);
		}

		return tables;
	}

	/**
	 * 
	 * Do an address translation and return the PA address
	 * 
	 * @throws DebugException
	 * @throws RegisterNotFoundException
	 *             if the PA register does not exists
	 */
	@Override
	public IAddress resolvePhysicalAddress(IExecutionContext execContext, IAddress virtualAddress) throws DebugException {

		try {

			// new way
			IRegisterContext registerContext = connection.getRegisterContext(execContext);
			IRegister resultRegister = registerContext.findRegister(CP15RegisterNames.CP15_PA);
			IRegister currentUserRead = registerContext.findRegister(CP15RegisterNames.CP15_VA_CW_USER_READ);
			long virtualPart = virtualAddress.getAddress();
			// The PA register holds the address only from bit 12 up, so the low 12 bits are taken
			// from the VA.
			virtualPart &= 0xfff; // 12 bits

			// Writing the VA starts the translation, so the PA register must be read only after
			// this write.
			currentUserRead.setValueAsLong(execContext, virtualAddress.getAddress());

			long newContent = resultRegister.getValueAsLong(execContext);
			PhysicalAddressRegister pContents = new PhysicalAddressRegister(newContent);
			if (!pContents.conversionSucceeded()) {
				DFSR dfsr = pContents.getFaultStatus();
				// A fault code with no DFSR constant gets the generic lookup-failed message.
				if (dfsr != null) {
					throw new MemoryException(
							Messages.ADDRESS_LOOKUP_FAILED.format(dfsr.getMessage().getLocalisedValue()));
				} else {
					throw new MemoryException(Messages.ADDRESS_LOOKUP_FAILED_UNKNOWN);
				}
			}

			IAddressFactory factory = connection.getAddressFactory();
			// E.g. VA 0x80001234 and PAR address 0x40001000 give 0x40001000 | 0x234 = 0x40001234.
			return factory.createAddress(ARMAddressSpaces.PHYSICAL,
					(pContents.getAddress() & ~0xfff) | virtualPart);

		} catch (DebugException e) {

			// Falls back to walking the tables, which returns null rather than throwing when no
			// mapping covers the address. If the walk also throws, the first exception is
			// reported.
			try {
				// old way , translate tables
				return resolvePhysicalAddressViaTranslationTable(execContext, virtualAddress);
			} catch (DebugException e1) {
				/*
				 * both failed, complain about the old exception as the new
				 * register is not expected on some architectures.
				 */
				throw e;
			}
		}
	}

	private static final int MMU_SET_MASK = 0x0001;

	// clears the low 11 bits
	private static final int PA_MASK = 0xfffff800;
}
