package com.belbelio.debug.core.targetabstraction.oban;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ExceptionLevel;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ObanConstants;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ObanRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.AbstractTarget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps CPSR state and SCR_EL3.NS to an address space, and writes them back when an address space
 * is selected.
 */
public class AbstractObanTarget extends AbstractTarget  {
	/**
	 * 32-bit mode numbers, compared against the low four CPSR bits.
	 */
	public static final long CPSR_MODE_MONITOR32 = 6; //secure
	public static final long CPSR_MODE_HYP32 = 10; //normal
	public static final long SCR_NS_MASK = 1;

		
	private final IConnection connection;
	private final Map<List<RegisterSetKey>, IRegister> processorStatusRegisters = new HashMap<>();
	private final Map<IExecutionContext, Long> processorStatusRegisterValue = new HashMap<>();
	private final Map<IAddressSpace, ExceptionLevel> maskMap;
	private final boolean hasEl2;
	private final boolean hasEl3;


	public AbstractObanTarget(IConnection connection) throws DebugException {
		super(connection);
		this.connection = connection;

		// Which ELs exist is decided once, from the address spaces the target offers.
		Set<IAddressSpace> addressSpaces = connection.getAddressFactory().getAddressSpaces();
		hasEl2 = addressSpaces.contains(ARMAddressSpaces.EL2_64);
		hasEl3 = addressSpaces.contains(ARMAddressSpaces.EL3_64);

		// build a table to go from the address space to the EL mask
		maskMap = new HashMap<>();
		// With EL3, both EL1 spaces map to EL1 and SCR_EL3.NS tells them apart. Without EL3, the
		// single flat VIRTUAL64 space stands for EL1.
		if (hasEl3) {
			maskMap.put(ARMAddressSpaces.EL3_64, ExceptionLevel.EL3);
			maskMap.put(ARMAddressSpaces.EL1_SECURE64, ExceptionLevel.EL1);
			maskMap.put(ARMAddressSpaces.EL1_NORMAL64, ExceptionLevel.EL1);
		} else {
			maskMap.put(ARMAddressSpaces.VIRTUAL64, ExceptionLevel.EL1);
		}
		if (hasEl2) {
			maskMap.put(ARMAddressSpaces.EL2_64, ExceptionLevel.EL2);
		}
	}

	@Override
	public IAddressSpace getAddressSpace(IExecutionContext execContext) throws DebugException {
		
		/*
		 * In the absence of ELs we are just a flat 64bit arch. This allows us to be backwards compatible with
		 * clients which were built before the OBAN names were available
		 */
		if (!hasEl3 && !hasEl2) {
			return ARMAddressSpaces.VIRTUAL64;
		}

		try {
			// Uses the cached value, which is kept until flushCachedValues runs or setCpsrValue
			// replaces it.
			long cpsrVal = readCpsrValue(execContext);
			// bit 4 set means AArch32 state
			boolean in64BitMode = (cpsrVal & ObanConstants.CPSR_nRW_BIT) == 0x0;
			
			if (in64BitMode == false) {
				// is a 32-bit mode
				long masked = cpsrVal &ObanConstants.CPSR_MODE_MASK;
				// E.g. CPSR 0x16 has bit 4 set and low nibble 6, giving SECURE; 0x1A gives
				// HYPERVISOR; any other mode gives NORMAL.
				if (masked == CPSR_MODE_MONITOR32) {
					return ARMAddressSpaces.SECURE;
				} else if (masked == CPSR_MODE_HYP32) {
					return ARMAddressSpaces.HYPERVISOR;
				} else {
					return ARMAddressSpaces.NORMAL;
				}
			} else {
				// EL0 and EL1 fall through to the checks below, as do EL2 or EL3 when their
				// address space is absent.
				switch (ExceptionLevel.getCurrentExceptionLevel(cpsrVal)) {
				case EL2:
					if (hasEl2) {
						return ARMAddressSpaces.EL2_64;
					}
					break;
				case EL3:
					if (hasEl3) {
						return ARMAddressSpaces.EL3_64;
					}
					break;
				default:
					break;
				}
				
				// can arrive here on legacy targetes only, old target pack
				if (!hasEl3) {
					return ARMAddressSpaces.VIRTUAL64;
				}

				// ok, so we are running and have el3 and/or el2 memory spaces but are not in any of those modes! We must be in el0 or el1. Gulp.
				try {
					long scrVal = connection.getRegisterContext(execContext).findRegister(ObanRegisterNames.SCR_EL3).getValueAsLong(execContext);
					// NS clear in SCR_EL3 means the secure EL1 regime.
					if ((scrVal & SCR_NS_MASK) == 0) {
						return ARMAddressSpaces.EL1_SECURE64;
					} else {
						return ARMAddressSpaces.EL1_NORMAL64;
					}
				} catch (DebugException e) {
					//finally, in legacy mode is there just to keep old clients happy. having el3 without SCR is an odd configuration in any case
					return ARMAddressSpaces.EL1_NORMAL64;
				}
			}

		} catch (RegisterException e) {
			//in legacy mode having no default is probably wrong
			// can arrive here when disconnecting on legacy targetes only, old target pack
			return ARMAddressSpaces.EL1_NORMAL64;
		}
	}

	protected long readCpsrValue(IExecutionContext execContext) throws DebugException {
		// Cached per context, so repeated address-space queries do not read the target each time.
		Long value = processorStatusRegisterValue.get(execContext);
		if (value == null) {
			value = getProcessorStatusRegister(execContext).getValueAsLong(execContext);
			processorStatusRegisterValue.put(execContext, value);
		}
		return value;
	}
	
	protected void setCpsrValue(IExecutionContext execContext, long value) throws DebugException {
		// The target is written before the cache, so a failed write leaves the cache untouched.
		getProcessorStatusRegister(execContext).setValueAsLong(execContext, value);
		processorStatusRegisterValue.put(execContext, value);
	}

	private IRegister getProcessorStatusRegister(IExecutionContext execContext) throws FeatureNotSupportedException, DebugException {
		IRegisterContext registerContext = connection.getRegisterContext(execContext);
		List<RegisterSetKey> keySet = registerContext.getRegisterSetKeys();
		// The CPSR handle is cached by register-set key list, so contexts with the same register
		// sets share it.
		if (!processorStatusRegisters.containsKey(keySet)) {
			processorStatusRegisters.put(keySet, registerContext.findRegister(ObanRegisterNames.CPSR));
		}
		return processorStatusRegisters.get(keySet);
	}

	

	@Override
	public void setAddressSpace(IExecutionContext execContext, IAddressSpace addressSpace) throws DebugException {
		
		// Only address spaces the constructor put in maskMap can be selected; any other throws.
		ExceptionLevel el  = maskMap.get(addressSpace);
		if (el == null) {
			throw new DebugException(Messages.CANNOT_SET_TRANSLATION_REGIME.format(addressSpace.getAddressPrefix()));
		}
		IRegister cpsr = getProcessorStatusRegister(execContext);
		// Read from the register rather than the cache, so the new value is built from the live
		// CPSR.
		long oldCpsrVal = cpsr.getValueAsLong(execContext);
		long newVal = ExceptionLevel.getCpsrValForEl(oldCpsrVal, el);

		// and now, depending on the EL we take different actions
		switch(el) {
		case EL0:
		case EL1:
			setCpsrValue(execContext, newVal);
			if (hasEl3) { // only adjust NS if the arch really has it
				boolean secure = addressSpace.equals(ARMAddressSpaces.EL1_SECURE64);
				//if the address space carries a hint toward security use that to configure NS
				IRegister scrReg = connection.getRegisterContext(execContext).findRegister(ObanRegisterNames.SCR_EL3);
				long scrVal = scrReg.getValueAsLong(execContext);
				// clear NS
				scrVal &= ~SCR_NS_MASK;
				if (!secure) { //set NS if el1 translation is normal
					scrVal |= SCR_NS_MASK;
				}
				scrReg.setValueAsLong(execContext, scrVal);
			}
			break;
		case EL2: //fall through
		case EL3:
			setCpsrValue(execContext, newVal);
			break;
		default:
			break;
		}

		// Drops the CPSR values just cached, so the next read comes from the target.
		flushCachedValues();
	}
	
	@Override
	public void flushCachedValues() throws DebugException {
		processorStatusRegisterValue.clear();
	}

}
