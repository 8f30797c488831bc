/*
 * Picks the ARM address space for a traced instruction from its width, security state and either a
 * hypervisor flag or an exception level, and caches instruction records by instruction set and
 * address. Whether the target has a virtual address space is read from the connection once, on the
 * first getAddressSpace call, and reused after that. The connection passed on later calls is not
 * consulted again for this.
 */
package com.belbelio.debug.trace.commands;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.trace.decode.InstructionRecord;
import com.belbelio.debug.trace.decode.InstructionSet;

import java.util.HashMap;
import java.util.Set;

/**
 * Resolves address spaces for trace records and caches previously fetched instructions.
 */
public class NewTraceResults
{
	private boolean mHasVirtual;
	/**
	 * Set once the virtual address space lookup has run, even if it failed, so the lookup is never
	 * repeated.
	 */
	private boolean mHasVirtualInitialized = false;
	private HashMap<InstructionSet, HashMap<IAddress, InstructionRecord>> mInstructionCache = new HashMap<InstructionSet, HashMap<IAddress, InstructionRecord>>();
	
	/**
	 * If the address factory throws, mHasVirtual stays false and physical spaces are chosen from
	 * then on.
	 */
	private void initializeVirtualAddressSpace(IConnection connection)
	{
		try
		{
			Set<IAddressSpace> addressSpaces = connection.getAddressFactory().getAddressSpaces();
			
			if (addressSpaces.contains(ARMAddressSpaces.VIRTUAL))
			{
				mHasVirtual = true;
			}
			else if (addressSpaces.contains(ARMAddressSpaces.VIRTUAL64))
			{	
				mHasVirtual = true;
			}
		}
		catch (DebugException ignore)
		{
			// ignore
		}
		mHasVirtualInitialized = true;
	}
	
	/**
	 * Checks run in this order: hypervisor, then virtual, then non-secure, then secure. A 64-bit,
	 * non-hypervised, non-secure record on a target without virtual spaces gives EL1_NORMAL64.
	 */
	public IAddressSpace getAddressSpace(IConnection connection, boolean is64bit, boolean isNS, boolean isHypervised)
	{
		if ( ! mHasVirtualInitialized )
		{
			initializeVirtualAddressSpace(connection);
		}
		
		if (is64bit)
		{
			if (isHypervised)
			{
				return ARMAddressSpaces.EL2_64;
			}

			if (mHasVirtual)
			{
				return ARMAddressSpaces.VIRTUAL64;
			}
			
			if (isNS)
			{
				return ARMAddressSpaces.EL1_NORMAL64;
			}
			return ARMAddressSpaces.EL1_SECURE64;
		}


		// 32bit
		if (isHypervised)
		{
			return ARMAddressSpaces.HYPERVISOR;
		}
	
		if (mHasVirtual)
		{
			return ARMAddressSpaces.VIRTUAL;
		}
		
		if (isNS)
		{
			return ARMAddressSpaces.NORMAL;
		}
		
		return ARMAddressSpaces.SECURE;
	}

	/**
	 * Selects the address space from the exception level.
	 */
	public IAddressSpace getAddressSpace(IConnection connection, boolean is64bit, boolean isNS, int exceptionLevel)
	{
		if ( ! mHasVirtualInitialized )
		{
			initializeVirtualAddressSpace(connection);
		}
		
		if (is64bit)
		{
			// Only 64-bit code picks a dedicated space for levels 3 and 2. Levels 0 and 1 fall
			// through to the virtual, normal or secure choice.
			if (exceptionLevel == 3)
			{
				return ARMAddressSpaces.EL3_64;
			}

			if (exceptionLevel == 2)
			{
				return ARMAddressSpaces.EL2_64;
			}

			if (mHasVirtual)
			{
				return ARMAddressSpaces.VIRTUAL64;
			}
			
			if (isNS)
			{
				return ARMAddressSpaces.EL1_NORMAL64;
			}
			return ARMAddressSpaces.EL1_SECURE64;
		}


		// 32bit
		if (exceptionLevel == 2)
		{
			// In 32-bit code only level 2 is singled out, and every other level, including 3,
			// falls through to the checks below.
			return ARMAddressSpaces.HYPERVISOR;
		}
	
		if (mHasVirtual)
		{
			return ARMAddressSpaces.VIRTUAL;
		}
		
		if (isNS)
		{
			return ARMAddressSpaces.NORMAL;
		}
		
		return ARMAddressSpaces.SECURE;
	}

	// Cache previously fetched instructions
	public InstructionRecord getInstruction(InstructionSet instructionSet, IAddress address)
	{
		// Returns null when nothing is cached for either the instruction set or the address.
		HashMap<IAddress, InstructionRecord> addressMap = mInstructionCache.get(instructionSet);
		if (addressMap != null)
		{
			return addressMap.get(address);
		}
		
		return null;
	}

	// Cache newly fetched instructions
	public void putInstruction(InstructionSet instructionSet, IAddress address, InstructionRecord instruction)
	{
		HashMap<IAddress, InstructionRecord> addressMap = mInstructionCache.get(instructionSet);
		// The per-set map is created on first use, and a repeated address overwrites the earlier
		// record.
		if (addressMap == null)
		{
			addressMap = new HashMap<IAddress, InstructionRecord>();
			mInstructionCache.put(instructionSet, addressMap);
		}
		addressMap.put(address, instruction);
	}

	/**
	 * Gives package code the live map itself, so changes made through it affect this cache.
	 */
	HashMap<InstructionSet, HashMap<IAddress, InstructionRecord>> getInstructionCache()
	{
		return mInstructionCache;
	}

	void setInstructionCache(HashMap<InstructionSet, HashMap<IAddress, InstructionRecord>> instructionCache)
	{
		// Replaces the cache by reference, so the new map is the one used from now on.
		this.mInstructionCache = instructionCache;
	}
}
