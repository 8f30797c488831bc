package com.belbelio.debug.core.targetabstraction.arm;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.IEventManager;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.abstraction.IARMArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.GenericInstructionDecoder;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.core.targetabstraction.arm.decoder.ARMInstSetDecoder;
import com.belbelio.debug.core.targetabstraction.arm.decoder.ThumbInstSetDecoder;
import com.belbelio.debug.disasm.arm.Disassembler;
import com.belbelio.debug.icodec.InstructionDecoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ARMTargetV4 extends AbstractARMTarget
{
	/**
	 * In CPSR, bit 5 is the T bit.
	 */
	static final long tBit = 0x20L;
	/** In CPSR bit 6 is the F bit. */
	static final long fBit = 0x40L;
	/** In CPSR bit 7 is the I bit. */
	static final long iBit = 0x80L;
	/**
	 * Bit 24 is the J bit. isInThumbState tests it together with tBit (0x1000000 | 0x20 =
	 * 0x1000020).
	 */
	static final long jBit = 0x1000000L;
	/**
	 * Covers bits 25-26 and 10-15.
	 */
	static final long itMask = 0x0600FC00L;
	/**
	 * The low 5 bits are the processor mode. 0x13 is the supervisor mode value written by
	 * setEntryPointState.
	 */
	static final long modeMask = 0x1FL;
	static final long svcMode = 0x13L;

	/**
	 * Register objects are cached per register set key list. flushCachedValues never clears them,
	 * only the cached values.
	 */
	private final Map<List<RegisterSetKey>, IRegister> processorStatusRegisters = new HashMap<List<RegisterSetKey>, IRegister>();
	private final Map<List<RegisterSetKey>, IRegister> savedProcessorStatusRegistersSvc = new HashMap<List<RegisterSetKey>, IRegister>();
	/**
	 * Cached CPSR value per execution context, valid until flushCachedValues or any CPSR write
	 * clears it.
	 */
	private final Map<IExecutionContext, Long> processorStatusRegisterValue = new HashMap<IExecutionContext, Long>();

	/**
	 * To be called by subclasses.
	 * 
	 * @param targetAbstraction
	 * @param architecture
	 * @throws DebugException
	 */
	protected ARMTargetV4(ARMTargetAbstraction targetAbstraction, IARMArchitecture architecture) throws DebugException
	{
		super(targetAbstraction, architecture);
	}

	public ARMTargetV4(ARMTargetAbstraction targetAbstraction) throws DebugException
	{
		super(targetAbstraction, ARMArchitectures.ARM_V4T);
	}

	/**
	 * Clears the cached values for all contexts, not just one.
	 */
	@Override
	public void flushCachedValues()
	{
		processorStatusRegisterValue.clear();
	}

	@Override
	public boolean isSVCInThumbState(IExecutionContext execContext) throws RegisterException, DebugException
	{
		return isInThumbState(getSavedProcessorStatusRegisterSvc(execContext).getValueAsLong(execContext));
	}

	@Override
	public boolean isInThumbState(IExecutionContext execContext) throws RegisterException, DebugException
	{
		return isInThumbState(readCpsrValue(execContext));
	}

	@Override
	public void setThumbState(IExecutionContext execContext) throws RegisterException, DebugException
	{
		long orgValue = readCpsrValue(execContext);
		// Clearing J while setting T is needed, because isInThumbState treats T with J set as not
		// Thumb.
		long newValue = (orgValue & ~jBit) | tBit;
		// The write is skipped when the bits are already right, so the cache is not flushed
		// needlessly.
		if (orgValue != newValue)
		{
			writeCpsrValue(execContext, newValue);
		}
	}

	@Override
	public void setARMState(IExecutionContext execContext) throws RegisterException, DebugException
	{
		long orgValue = readCpsrValue(execContext);
		long newValue = orgValue & ~(jBit | tBit);
		if (orgValue != newValue)
		{
			writeCpsrValue(execContext, newValue);
		}
	}

	@Override
	public IInstructionSet getInstructionSet(IExecutionContext execContext) throws DebugException
	{
		IInstructionSet instructionSet = null;
		try
		{
			// A CPSR read error other than a missing register propagates to the caller.
			if (isInThumbState(readCpsrValue(execContext)))
			{
				instructionSet = ARMInstructionSets.THUMB;
			}
			else
			{
				instructionSet = ARMInstructionSets.ARM;
			}
		}
		catch (RegisterNotFoundException e)
		{
			// Returns null when the target has no CPSR.
			instructionSet = null;
		}
		return instructionSet;
	}

	@Override
	public void setEntryPointState(IExecutionContext execContext, boolean thumbEntryPoint) throws DebugException
	{
		// Unlike setThumbState, this always writes, even if nothing changes. For example,
		// 0x60000010 becomes 0x600000D3, or 0x600000F3 for a Thumb entry point.
		long cpsrValue = readCpsrValue(execContext);

		// Clear the J, IT, T and mode bits
		cpsrValue = cpsrValue & ~(jBit | itMask | tBit | modeMask);

		// Mask IRQ and FIQ and enter supervisor mode
		cpsrValue |= iBit | fBit | svcMode;

		if (thumbEntryPoint)
		{
			cpsrValue |= tBit;
		}

		writeCpsrValue(execContext, cpsrValue);
	}

	/*
	 * The default address space for ARM is virtual memory. If MMU is turned off
	 * then the address will be the same as physical, otherwise it is virtual.
	 */
	@Override
	public IAddressSpace getAddressSpace(IExecutionContext execContext) throws DebugException
	{
		return ARMAddressSpaces.VIRTUAL;
	}

	@Override
	public void setAddressSpace(IExecutionContext execContext, IAddressSpace addressSpace) throws DebugException
	{
		// Only the virtual space is accepted, and selecting it changes nothing. Any other space
		// throws.
		if (addressSpace.equals(ARMAddressSpaces.VIRTUAL))
		{
			return;
		}
		else
		{
			throw new DebugException(Messages.ADDRESS_SPACE_NOT_SUPPORTED.format(addressSpace.getAddressPrefix()));
		}
	}

	/**
	 * Read the CPSR value from cache and or read from register if not in cache.
	 * 
	 * @param execContext
	 * @return Long value of the CPSR
	 * @throws RegisterNotFoundException
	 * @throws FeatureNotSupportedException
	 * @throws DebugException
	 */
	protected Long readCpsrValue(IExecutionContext execContext) throws RegisterNotFoundException,
			FeatureNotSupportedException, DebugException
	{
		// Null marks a cache miss, so the register is read at most once per context until the next
		// flush.
		Long value = processorStatusRegisterValue.get(execContext);
		if (value == null)
		{
			value = getProcessorStatusRegister(execContext).getValueAsLong(execContext);
			processorStatusRegisterValue.put(execContext, value);
		}
		return value;
	}

	/**
	 * Write the value directly to the CPSR. This will flush the local cache of
	 * CPSR values.
	 * 
	 * @param execContext
	 * @param value
	 * @throws RegisterException
	 * @throws FeatureNotSupportedException
	 * @throws DebugException
	 */
	protected void writeCpsrValue(IExecutionContext execContext, long value) throws RegisterException,
			FeatureNotSupportedException, DebugException
	{
		// The cache is flushed after the register write, so a failed write leaves cached values in
		// place.
		getProcessorStatusRegister(execContext).setValueAsLong(execContext, value);
		flushCachedValues();
	}

	/**
	 * Returns the event manager of the target's connection.
	 */
	protected IEventManager eventManager(ARMTargetAbstraction targetAbstraction) throws FeatureNotSupportedException
	{
		return targetAbstraction.getConnection().getEventManager();
	}

	/**
	 * Returns whether the specified PSR value has the T bit set and the J bit
	 * clear [i.e. result & 0x01000020 == 0x00000020]
	 * 
	 * @param psrValue
	 * @return true if in Thumb state
	 */
	protected boolean isInThumbState(long psrValue)
	{
		// Both bits are compared at once, so T set with J set returns false.
		if ((psrValue & 0x1000020) == tBit)
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns the CPSR, cached per register set.
	 * 
	 * @param execContext
	 * @return processor status register object
	 */
	@Override
	public IRegister getProcessorStatusRegister(IExecutionContext execContext) throws FeatureNotSupportedException,
			DebugException
	{
		IRegisterContext registerContext = getConnection().getRegisterContext(execContext);
		List<RegisterSetKey> keySet = registerContext.getRegisterSetKeys();
		// The register is looked up once per key set. Later calls return the same object.
		if (!processorStatusRegisters.containsKey(keySet))
		{
			processorStatusRegisters.put(keySet, registerContext.findRegister(ARMRegisterNames.CPSR));
		}

		return processorStatusRegisters.get(keySet);
	}

	@Override
	public IRegister getSavedProcessorStatusRegisterSvc(IExecutionContext execContext)
			throws FeatureNotSupportedException, DebugException
	{
		IRegisterContext registerContext = getConnection().getRegisterContext(execContext);
		List<RegisterSetKey> keySet = registerContext.getRegisterSetKeys();
		if (!savedProcessorStatusRegistersSvc.containsKey(keySet))
		{
			savedProcessorStatusRegistersSvc.put(keySet, registerContext.findRegister(ARMRegisterNames.SPSR_SVC));
		}

		return savedProcessorStatusRegistersSvc.get(keySet);
	}

	@Override
	public void registerDisassemblersAndDecoders(ARMDisassembler genDisas, GenericInstructionDecoder genDecoder)
			throws DebugException
	{
		Disassembler disassembler = Disassembler.getInstance();
		InstructionDecoder decoder = InstructionDecoder.getInstance();

		IConnection connection = this.getConnection();
		// The ARM disassembler gets the target architecture so it can choose its core version.
		genDisas.registerInstSet(ARMInstructionSets.ARM, new ARMInstSetDisassembler(connection, genDisas, disassembler,
				decoder, arch));
		genDecoder.registerInstSet(ARMInstructionSets.ARM, new ARMInstSetDecoder(connection,
				this.targetAbstraction, decoder));

		genDisas.registerInstSet(ARMInstructionSets.THUMB, new ThumbInstSetDisassembler(connection, genDisas,
				disassembler, decoder, false, arch));
		genDecoder.registerInstSet(ARMInstructionSets.THUMB, new ThumbInstSetDecoder(connection,
				this.targetAbstraction, decoder));
	}
}
