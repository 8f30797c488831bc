package com.belbelio.debug.core.targetabstraction;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.instructions.IDisassemblyDataProvider;
import com.belbelio.debug.core.interfaces.instructions.IDisassemblyDetails;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDisassembler;
import com.belbelio.debug.core.interfaces.memory.ICodeMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.memory.RegionTableProperties;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolResolver;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSetDisassembler;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.abstraction.InstructionSets;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.ByteManipulator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of the IInstructionDisassembler interface; will disassemble one or many instructions
 * taking into account instruction sets and symbols
 */
public abstract class GenericDisassembler implements IInstructionDisassembler
{
	final private IConnection connection;
	final private List<IInstructionSet> instructionSets;
	final private Map<IInstructionSet, IInstructionSetDisassembler> instSetToInstDisas;
	final private ITargetAbstraction targetAbstraction;

	public GenericDisassembler(IConnection connection, ITargetAbstraction targetAbstraction)
	{
		this.connection = connection;
		this.targetAbstraction = targetAbstraction;
		this.instSetToInstDisas = new HashMap<IInstructionSet, IInstructionSetDisassembler>();
		List<IInstructionSet> interim = new ArrayList<IInstructionSet>();
		interim.addAll(instSetToInstDisas.keySet());
		instructionSets = new ArrayList<IInstructionSet>();

		// DATA is registered up front so the data fallback lookups find a disassembler unless it
		// is later replaced.
		registerInstSet(InstructionSets.DATA, new DataDissassembler(connection));
	}

	/**
	 * register an instruction set disassembler for disassembling a supported instruction set
	 *
	 * @param instSet The instruction set to disassemble
	 * @param disassembler Disassembler for the given instruction set
	 */
	public void registerInstSet(IInstructionSet instSet, IInstructionSetDisassembler disassembler)
	{
		// Registering the same set again replaces its disassembler but adds a second entry to the
		// list.
		instSetToInstDisas.put(instSet, disassembler);
		instructionSets.add(instSet);
	}

	/**
	 * return the maximum number of instructions to disassemble backwards
	 *
	 * @return number of instructions to disassemble backwards
	 */
	protected abstract int maxOpCodesBack();


	@Override
	public IDisassemblyDetails[] disassemble(IExecutionContext analysisContext, ISymbolResolver resolver, IInstructionSet instructionSet, @Nullable ByteOrder byteOrder, int accessWidth,
			IAddress address, int numberInstructionsBackwards, int numberOfInstructionsForwards, boolean provideRegistersUsed, boolean useImageIfAvaliable) throws DebugException
	{
		if(byteOrder == null)
		{
			// Byte order is resolved at the unaligned address before it is aligned below.
			byteOrder = connection.getMemoryContext().getMemoryByteOrder(analysisContext, address);
		}

		address = alignAddressForInstructionSet(analysisContext, instructionSet, address);

		return disassemble(analysisContext, resolver, instructionSet, byteOrder, address, accessWidth, numberInstructionsBackwards, numberOfInstructionsForwards, provideRegistersUsed,
				useImageIfAvaliable);
	}


	@Override
	public IDisassemblyDetails disassemble(IExecutionContext analysisContext, ISymbolResolver resolver, IInstructionSet requestedInstructionSet, @Nullable ByteOrder byteOrder, int accessWidth,
			IAddress address, boolean provideRegistersUsed, boolean useImageIfAvaliable) throws DebugException
	{
		// create a local DMA for this call that is using a CachingMemoryAccess, as we expect multiple accesses as part of the disassembly in disassembleInstructionForwards()
		IMemoryAccess dma = new CachingMemoryAccess(connection, connection.getDataMemoryAccess());

		// create a local CMA for this call that is using a CachingCodeMemoryAccess, as we expect multiple accesses as part of the disassembly in disassembleInstructionForwards()
		ICodeMemoryAccess cma = new CachingCodeMemoryAccess(connection, connection.getCodeMemoryAccess());

		return disassembleInstructionForwards(analysisContext, resolver, requestedInstructionSet, byteOrder, accessWidth, address, provideRegistersUsed, useImageIfAvaliable,
				dma, cma);
	}

	/**
	 * Method which does the bulk of work for IInstructionDisassembler interface method disassemble(..), this method is factored out as other methods also need to disassemble forward only
	 *
	 * @param dma a caching Data Memory Access
	 * @param cma a caching Code Memory Access
	 */
	private IDisassemblyDetails disassembleInstructionForwards(IExecutionContext analysisContext, ISymbolResolver resolver, IInstructionSet requestedInstructionSet, ByteOrder byteOrder, int accessWidth,
			IAddress address, boolean provideRegistersUsed, boolean useImageIfAvaliable, IMemoryAccess dma, ICodeMemoryAccess cma)
			throws DebugException, FeatureNotSupportedException
	{
		byte[] buffer;
		IInstructionSet instructionSet = getInstructionSet(analysisContext, requestedInstructionSet, address);

		address = alignAddressForInstructionSet(analysisContext, instructionSet, address);

		if(byteOrder == null)
		{
			byteOrder = connection.getMemoryContext().getMemoryByteOrder(analysisContext, address);
		}

		// we must use the most appropriate memory interface to interrogate this memory
		IMemoryAccess memAccess;
		int alignment, size;
		// Data is read through the data memory access in 4-byte units; other sets use code memory
		// sized by the instruction set.
		if(instructionSet == InstructionSets.DATA)
		{
			memAccess = dma;
			alignment = 4;
			size = 4;
		}
		else
		{
			memAccess = cma;
			size = instructionSet.getMaximumInstructionSize();
			alignment = instructionSet.getMinimumInstructionSize();
		}

		if(address.getAddress() % alignment == 0)
		{
			// only disassemble as large as the instruction can possibly be
			try
			{
				buffer = getBuffer(memAccess, analysisContext, address, size, accessWidth, useImageIfAvaliable);
			}
			catch (DebugException ex)
			{
				// A maximum-size read can fail where a shorter one succeeds, so it is retried with
				// the minimum size; if both sizes are equal there is nothing smaller to try and
				// the error is passed on.
				if(size == instructionSet.getMinimumInstructionSize())
				{
					throw ex;
				}
				buffer = getBuffer(memAccess, analysisContext, address, instructionSet.getMinimumInstructionSize(), accessWidth, useImageIfAvaliable);
			}

			// The requested set, possibly null, is passed on and resolved again at the aligned
			// address.
			return disassemble(analysisContext, resolver, requestedInstructionSet, byteOrder, address, buffer, provideRegistersUsed);
		}
		else
		{
			memAccess = connection.getDataMemoryAccess();
			// An unaligned start reads only the bytes up to the next alignment boundary and shows
			// them as data, e.g. alignment 4 at 0x1002 reads 2 bytes; the read goes through the
			// uncached data memory access.
			size = alignment - (int)(address.getAddress() % alignment);
			buffer = getBuffer(memAccess, analysisContext, address, size, accessWidth, useImageIfAvaliable);

			return disassemble(analysisContext, resolver, InstructionSets.DATA, byteOrder, address, buffer, provideRegistersUsed);
		}
	}

	/**
	 * Returns a buffer starting 'address', of 'size', reading the memory using the memAccess
	 *
	 * @param memAccess a IMemoryAccess to perform the read operation
	 */
	private byte[] getBuffer(IMemoryAccess memAccess, IExecutionContext analysisContext, IAddress address, int size, int accessWidth, boolean useImageIfAvaliable) throws DebugException
	{
		IAddress end = address.addOffset(size - 1);
		// An end below the start means the range wrapped past the top of the address space.
		if(address.compareTo(end) > 0)
		{
			throw new MemoryException(Messages.CANNOT_READ_PAST_END_OF_MEMORY);
		}
		else
		{
			return memAccess.readMemory(analysisContext, address, size, accessWidth, useImageIfAvaliable);
		}
	}

	@Override
	public IDisassemblyDetails disassemble(IExecutionContext analysisContext, ISymbolResolver resolver, IInstructionSet instructionSet, @Nullable ByteOrder byteOrder, IAddress address, byte[] buffer,
			boolean provideRegistersUsed) throws DebugException
	{
		if(byteOrder == null)
		{
			byteOrder = connection.getMemoryContext().getMemoryByteOrder(analysisContext, address);
		}

		return disassembleInstructions(analysisContext, resolver, instructionSet, byteOrder, address, buffer, provideRegistersUsed);
	}

	@Override
	public IDisassemblyDetails disassemblePreviousInstruction(IExecutionContext analysisContext, ISymbolResolver resolver, IInstructionSet instructionSet, @Nullable ByteOrder byteOrder, IAddress address, byte[] buffer,
			boolean provideRegistersUsed) throws DebugException
	{
		IAddress startAddress = address.addOffset(-buffer.length);
		// The copy is taken before the in-place endian reversal so the result reports the bytes as
		// they were read.
		byte[] original = buffer.clone();
		Set<IRegister> registers = null;
		if(provideRegistersUsed)
		{
			registers = Collections.emptySet();
		}

		if(byteOrder == null)
		{
			byteOrder = connection.getMemoryContext().getMemoryByteOrder(analysisContext, startAddress);
		}

		instructionSet = getInstructionSet(analysisContext, instructionSet, startAddress);

		/* Disassembly should start at an aligned instruction boundary if we are disassembling A64/A32/T32 instruction */
		startAddress = alignAddressForInstructionSet(analysisContext, instructionSet, startAddress);

		if(!byteOrder.isBigEndianCode())
		{

			// Reverses the buffer in 4-byte groups whenever the code byte order is not big endian.
			ByteManipulator.reverseEndian(4, buffer);
		}


		StringBuilder b = new StringBuilder();
		IInstructionSetDisassembler instSetDisassembler = instSetToInstDisas.get(instructionSet);
		// The returned bytes may be fewer than the buffer when the instruction is shorter.
		byte[] instData = instSetDisassembler.disassembleBackwardsFromBuffer(analysisContext, startAddress, buffer, b);
		int size = instData.length;

		if(provideRegistersUsed)
		{
			registers = instSetDisassembler.getRegistersUsed(instData, targetAbstraction.getArchitecture(analysisContext), analysisContext);
		}

		// if instruction size is less than buffer size, adjust back the buffer
		// otherwise the disassembler will try to combine the current instruction opcode with the one that already retrieved
		if(size != original.length)
		{
			byte[] bytes = new byte[size];
			// Keeps the last size bytes, the ones directly before address, e.g. a 4-byte buffer
			// holding a 2-byte instruction keeps bytes 2 and 3.
			System.arraycopy(original, original.length - size, bytes, 0, size);
			original = bytes;
		}

		// The instruction starts size bytes below address, not at the aligned startAddress.
		List<String> labels = findLabels(address.addOffset(-size), resolver);
		String opcode = getOpcode(instData);

		return new DisassemblyDetails(address.addOffset(-size), b.toString(), opcode, size, labels, original, byteOrder, instructionSet, registers);
	}

	@Override
	public IDisassemblyDetails disassemblePreviousInstruction(IExecutionContext analysisContext, ISymbolResolver resolver, IInstructionSet instructionSet, @Nullable ByteOrder byteOrder, int accessWidth,
			IAddress address, boolean provideRegistersUsed, boolean useImageIfAvaliable) throws DebugException
	{
		List<IDisassemblyDetails> instructions =
				disassemblePreviousInstructions(analysisContext, connection.getCodeMemoryAccess(), connection.getDataMemoryAccess(), resolver, null, null, accessWidth, address, provideRegistersUsed,
						useImageIfAvaliable, false);

		if(instructions.isEmpty())
		{
			return null;
		}

		// With bulkHint false the shown paths yield exactly one entry, so the last is that entry.
		return instructions.get(instructions.size() - 1);
	}

	@Override
	public List<IInstructionSet> listInstructionSets(IExecutionContext analysisContext)
	{
		return Collections.unmodifiableList(instructionSets);
	}

	/**
	 * Method which does the bulk of work for IInstructionDisassembler interface method disassemble(..), disassembling
	 * backwards and then forwards.
	 *
	 */
	private IDisassemblyDetails[] disassemble(IExecutionContext analysisContext, ISymbolResolver resolver, IInstructionSet requestedInstructionSet, @Nonnull ByteOrder byteOrder, IAddress address, int accessWidth,
			int numberInstructionsBackwards, int numberOfInstructionsForwards, boolean provideRegistersUsed, boolean useImageIfAvaliable) throws DebugException
	{
		if(numberOfInstructionsForwards < 0)
		{
			throw new IllegalArgumentException("numberOfInstructionsForwards < 0: " + numberOfInstructionsForwards);
		}

		if(numberInstructionsBackwards < 0)
		{
			throw new IllegalArgumentException("numberInstructionsBackwards < 0: " + numberInstructionsBackwards);
		}

		if(accessWidth < 0)
		{
			throw new IllegalArgumentException("accessWidth < 0: " + accessWidth);
		}

		// this instructionSet should not be used if requestedInstructionSet is non-null
		IInstructionSet instructionSet = getInstructionSet(analysisContext, requestedInstructionSet, address);

		// Slots stay null when the backward walk stops early or the forward walk hits a wrap, so
		// callers must allow null entries.
		IDisassemblyDetails[] instructions = new IDisassemblyDetails[numberInstructionsBackwards + numberOfInstructionsForwards];
		int maxInstrSize = instructionSet.getMaximumInstructionSize();

		// Check for instruction sets that do not provide a valid max instruction size
		if(maxInstrSize == 1)
		{
			// A maximum size of 1 is treated as 4 for stepping back over a failed backward read.
			maxInstrSize = 4;
		}

		// Try to align the address to include correct the instruction boundary for A64/A32/T32
		// instructions
		address = alignAddressForInstructionSet(analysisContext, requestedInstructionSet, address);

		// determine the address we must not disassemble before
		IAddress boundaryAddress = getDisasStart(address, numberInstructionsBackwards, connection);

		// create a local CMA for this call that is using a CachingCodeMemoryAccess, as we expect multiple accesses as part of the disassembly in disassembleInstructionForwards()
		ICodeMemoryAccess codeMemoryAccess = new CachingCodeMemoryAccess(connection, connection.getCodeMemoryAccess());

		// create a local DMA for this call that is using a CachingMemoryAccess, as we expect multiple accesses as part of the disassembly in disassembleInstructionForwards()
		IMemoryAccess dataMemAccess = new CachingMemoryAccess(connection, connection.getDataMemoryAccess());

		// disassemble backwards first
		boolean bkwDisasSucceeded = true;
		int offset = 0;
		// Backward results fill the array from index n-1 down toward 0, so the nearest instruction
		// sits just before the forward part.
		int i = numberInstructionsBackwards - 1;
		while(i >= 0)
		{
			try
			{
				IAddress instrAddr = address.addOffset(offset);
				// The walk continues only while it has not wrapped above the starting address and
				// is still strictly after the boundary; when getDisasStart failed and returned the
				// address itself, this is false at once and no backward instructions are produced.
				if(instrAddr.addOffset(-1).compareTo(address) <= 0 && instrAddr.offsetFrom(boundaryAddress) > 0)
				{
					List<IDisassemblyDetails> backwardInstructions = disassemblePreviousInstructions(analysisContext, codeMemoryAccess, dataMemAccess, resolver, requestedInstructionSet, byteOrder,
							accessWidth, instrAddr, provideRegistersUsed, useImageIfAvaliable, true);

					// we only want the ones we need
					Collections.reverse(backwardInstructions);
					for(IDisassemblyDetails backwardInstruction : backwardInstructions)
					{
						// The offset moves back over each instruction so the next pass starts
						// below the earliest one found.
						offset -= backwardInstruction.getInstructionSize();
						instructions[i] = backwardInstruction;
						i--;
						// Stops filling once the index falls below zero, so a list longer than the
						// remaining slots never writes below the array.
						if(i < 0)
						{
							break;
						}
					}
					// Loops to fetch more instructions from the new, lower address.
					continue;
				}
				else
				{
					break;
				}
			}
			catch (DebugException de)
			{
				/* We couldn't disassemble backwards for some reason - e.g. we are in read-only
				 * memory.
				 *
				 * As we can't disassemble backwards, disassemble forwards instead.
				 */

				bkwDisasSucceeded = false;

				// A failed backward read leaves a placeholder one maximum-size step before the
				// address, carrying the error text, size 0 and no bytes; the forward pass then
				// starts from the original address because bkwDisasSucceeded is false.
				offset -= maxInstrSize;
				String errMsg = de.getLocalizedMessage();
				instructions[i] =
						new DisassemblyDetails(address.addOffset(offset), errMsg, null, 0, Collections.<String> emptyList(), new byte[0], (ByteOrder)null, (IInstructionSet)null,
								(Set<IRegister>) null);

				break;
			}
		}

		// Only a complete backward pass moves the forward start; after a failure it stays at the
		// original address.
		if(numberInstructionsBackwards > 0 && bkwDisasSucceeded)
		{
			// If we have disassembled any instructions backwards,
			// the last one we disassembled becomes our starting address:
			IDisassemblyDetails lastInst = instructions[numberInstructionsBackwards - 1];
			if(lastInst != null)
			{
				// Forward disassembly resumes right after the nearest backward instruction, e.g.
				// one at 0x0FFC of size 4 resumes at 0x1000.
				address = lastInst.getDisassembledInstructionAddress().addOffset(lastInst.getInstructionSize());
			}
		}

		offset = 0;
		for(i = numberInstructionsBackwards; i < numberInstructionsBackwards + numberOfInstructionsForwards; i++)
		{
			IAddress instrAddr = address.addOffset(offset);

			// An address below the start means the forward walk wrapped past the top of the space.
			if(instrAddr.compareTo(address) < 0)
			{
				// overflow
				break;
			}

			IDisassemblyDetails disassInstr =
					disassembleInstructionForwards(analysisContext, resolver, requestedInstructionSet, byteOrder, accessWidth, instrAddr, provideRegistersUsed, useImageIfAvaliable,
							dataMemAccess, codeMemoryAccess);

			offset += disassInstr.getInstructionSize();

			instructions[i] = disassInstr;
		}

		return instructions;
	}

	public IAddress getStartBoundary(IAddress address) throws DebugException, FeatureNotSupportedException
	{
		// Without 1K enforcement the boundary is the lowest address of the space.
		IAddress boundaryAddress = address.getAddressSpace().getZeroAddress();
		if(dontOverLap1kBoundry())
		{
			// E.g. 0x1234 rounds down to 0x1000.
			long boundary = (address.getAddress()) & ~0x3ff; // round down to a 1K boundary
			boundaryAddress = connection.getAddressFactory().createAddress(address.getAddressSpace(), boundary);
		}
		return boundaryAddress;
	}


	/**
	 * Disassembles instructions immediately preceding the specified address.
	 *
	 * @param address address to disassemble backwards from
	 * @param codeMemoryAccess an ICodeMemoryAccess storage to use to access memory
	 * @param dataMemAccess an IMemoryAccess storage to use to access memory
	 * @return a List of IDisassemblyDetails. This method should never return an empty list.
	 */
	private List<IDisassemblyDetails> disassemblePreviousInstructions(IExecutionContext analysisContext, ICodeMemoryAccess codeMemoryAccess, IMemoryAccess dataMemAccess, ISymbolResolver resolver,
			IInstructionSet requestedInstructionSet, @Nullable ByteOrder byteOrder, int accessWidth, IAddress address, boolean provideRegistersUsed, boolean useImageIfAvaliable, boolean bulkHint)
			throws DebugException
	{
		// Try to work out what instruction set we should be using to disassemble.
		IInstructionSet instructionSet = requestedInstructionSet;
		if(instructionSet == null)
		{
			// The region table is consulted two bytes below address so the lookup falls inside the
			// preceding bytes rather than at address itself.
			IAddress addressMinusTwo = address.addOffset(-2);

			RegionTableProperties properties = connection.getMemoryContext().getRegionTable().find(addressMinusTwo);
			if(properties != null)
			{
				if(properties.contains(RegionTableProperties.INSTRUCTION_SET))
				{
					instructionSet = properties.getProperty(RegionTableProperties.INSTRUCTION_SET);
				}
			}
		}

		instructionSet = getInstructionSet(analysisContext, instructionSet, address);

		IAddress alignedAddress = alignAddressForInstructionSet(analysisContext, instructionSet, address);

		// if address was not aligned we would like to return data for the skipped bytes
		if(!alignedAddress.equals(address))
		{
			// An unaligned address yields a single data entry covering the gap back to the aligned
			// address instead of decoding instructions.
			return padBackwardsToBoundary(analysisContext, dataMemAccess, alignedAddress, address, byteOrder, resolver);
		}

		if(bulkHint)
		{
			IInstructionSetDisassembler instSetDisassembler = instSetToInstDisas.get(instructionSet);

			/* Fall back to data disassembly for instruction sets without a registered disassembler */
			if(instSetDisassembler == null)
			{
				instSetDisassembler = instSetToInstDisas.get(InstructionSets.DATA);
			}

			List<IInstructionSetDisassembler.InstDisasInfo> disassembled = instSetDisassembler.disassembleBackwards(analysisContext, codeMemoryAccess, dataMemAccess, alignedAddress, resolver, byteOrder, accessWidth,
					useImageIfAvaliable);
			List<IDisassemblyDetails> result = new ArrayList<IDisassemblyDetails>();
			for(IInstructionSetDisassembler.InstDisasInfo instDisasInfo : disassembled)
			{
				String opcode = getOpcode(instDisasInfo.buffer);
				Set<IRegister> registers = null;
				if(provideRegistersUsed)
				{
					registers = instSetDisassembler.getRegistersUsed(instDisasInfo.buffer, targetAbstraction.getArchitecture(analysisContext), analysisContext);
				}
				List<String> labels = findLabels(instDisasInfo.address, resolver);
				IDisassemblyDetails details =
						new DisassemblyDetails(instDisasInfo.address, instDisasInfo.disassembly, opcode, instDisasInfo.buffer.length, labels, instDisasInfo.buffer, byteOrder, instructionSet,
								registers);
				result.add(details);
			}

			return result;

		}
		else
		{
			int maxSize = instructionSet.getMaximumInstructionSize();
			IMemoryAccess memAccess;
			if(instructionSet.equals(InstructionSets.DATA))
			{
				memAccess = dataMemAccess;
				maxSize = 4;
			}
			else
			{
				memAccess = codeMemoryAccess;
			}

			// try to fetch the required maximum bytes; if the read address wraps below zero,
			// read from address zero and reduce the size accordingly
			IAddress readAddress = address.addOffset(-maxSize);
			if(readAddress.compareTo(address) > 0)
			{
				// overflow
				readAddress = address.getAddressSpace().getZeroAddress();
				maxSize = (int)(maxSize - address.getAddress());
			}

			byte[] buffer = memAccess.readMemory(analysisContext, readAddress, maxSize, accessWidth, useImageIfAvaliable);

			// Here the address is already aligned, so alignedAddress equals address.
			IDisassemblyDetails details = disassemblePreviousInstruction(analysisContext, resolver, instructionSet, byteOrder, alignedAddress, buffer, provideRegistersUsed);

			return Collections.singletonList(details);
		}
	}

	private List<IDisassemblyDetails> padBackwardsToBoundary(IExecutionContext analysisContext, IMemoryAccess memAccess, IAddress alignedAddress, IAddress startAddress, ByteOrder byteOrder,
			ISymbolResolver resolver) throws DebugException
	{
		// Aligned address should be lower than the align address but within the same alignment range
		int gapToAlignment = (int)startAddress.offsetFrom(alignedAddress);

		// read from the aligned to the original address
		byte[] buffer = memAccess.readMemory(analysisContext, alignedAddress, gapToAlignment);
		byte[] original = buffer.clone();

		if(byteOrder == null)
		{
			byteOrder = connection.getMemoryContext().getMemoryByteOrder(analysisContext, alignedAddress);
		}

		if(!byteOrder.isBigEndianData())
		{
			// The swap is requested as LE, so byteSwapIfNecessary always reverses here.
			byteSwapIfNecessary(connection, analysisContext, ByteOrder.LE, buffer);
		}

		// disassemble in data mode
		IInstructionSetDisassembler dataInstDisas = instSetToInstDisas.get(InstructionSets.DATA);
		StringBuilder b = new StringBuilder();
		buffer = dataInstDisas.disassembleBackwardsFromBuffer(analysisContext, startAddress, buffer, b);

		String opcode = getOpcode(buffer);

		List<String> labels = findLabels(alignedAddress, resolver);

		// inform that the address is not aligned by returning a list of instructions
		IDisassemblyDetails info = new DisassemblyDetails(alignedAddress, b.toString(), opcode, gapToAlignment, labels, original, byteOrder, ARMInstructionSets.DATA, null);
		return Collections.singletonList(info);
	}

	private IDisassemblyDetails disassembleInstructions(IExecutionContext analysisContext, ISymbolResolver resolver, IInstructionSet instructionSet, @Nonnull ByteOrder byteOrder, IAddress address, byte[] buffer,
			boolean provideRegistersUsed) throws DebugException
	{
		// The bytes are kept as passed, while the data provider applies byte order when decoding.
		byte[] original = buffer.clone();
		Set<IRegister> registers = null;
		if(provideRegistersUsed)
		{
			registers = Collections.emptySet();
		}
		else
		{
			registers = null;
		}

		instructionSet = getInstructionSet(analysisContext, instructionSet, address);

		/* Disassembly should start at an aligned instruction boundary if we are disassembling A64/A32/T32 instruction */
		address = alignAddressForInstructionSet(analysisContext, instructionSet, address);

		/* Fall back to data disassembly for instruction sets without a registered disassembler */
		IInstructionSetDisassembler instSetDisassembler = instSetToInstDisas.get(instructionSet);
		if(instSetDisassembler == null)
		{
			instSetDisassembler = instSetToInstDisas.get(InstructionSets.DATA);
		}

		IDisassemblyDataProvider dataProvider = new DisassemblyBufferDataProvider(byteOrder, address, buffer);

		StringBuilder b = new StringBuilder();
		byte[] instructionData;
		try
		{
			instructionData = instSetDisassembler.disassemble(analysisContext, address, dataProvider, b);
		}
		catch (DebugException e)
		{
			// the attempt to disassemble failed,
			// reset the string builder and disassemble as data instead
			b = new StringBuilder();
			IInstructionSetDisassembler dataDisassembler = instSetToInstDisas.get(InstructionSets.DATA);
			// Retries on the same data provider with the data disassembler; if that also fails,
			// the exception propagates.
			instructionData = dataDisassembler.disassemble(analysisContext, address, dataProvider, b);
		}

		if(provideRegistersUsed)
		{
			registers = instSetDisassembler.getRegistersUsed(instructionData, targetAbstraction.getArchitecture(analysisContext), analysisContext);
		}

		int size = instructionData.length;

		List<String> labels = findLabels(address, resolver);
		String opcode = getOpcode(instructionData);

		return new DisassemblyDetails(address, b.toString(), opcode, size, labels, original, byteOrder, instructionSet, registers);
	}

	/**
	 * Reverses the byte order of the buffer in place when the given byte order is not big endian code.
	 */
	public static void byteSwapIfNecessary(IConnection connection, IExecutionContext analysisContext, @Nonnull ByteOrder byteOrder, byte[] buffer) throws DebugException, FeatureNotSupportedException
	{
		if(!byteOrder.isBigEndianCode())
		{
			// Fn to swap endianess of 'buffer'.
			if(buffer.length >= 4)
			{
				ByteManipulator.reverseEndian(4, buffer);
			}
			else
			{
				switch(buffer.length)
				{
					case 2:
						buffer[0] ^= buffer[1];
						buffer[1] ^= buffer[0];
						buffer[0] ^= buffer[1];
						break;
					case 3:
						buffer[0] ^= buffer[2];
						buffer[2] ^= buffer[0];
						buffer[0] ^= buffer[2];
						break;
				}
			}
		}
	}

	/**
	 * Get the first address after start which must not be disassembled at
	 * @param start
	 */
	private IAddress getDisasEnd(IAddress start, IConnection connection) throws DebugException, FeatureNotSupportedException
	{
		IAddress result;
		if(dontOverLap1kBoundry())
		{
			// Rounds down and adds 1K, e.g. 0x1234 gives 0x1400; a start in the top 1K of the
			// space wraps to 0.
			long boundary = (start.getAddress() & ~0x3ff) + 0x400; // next 1K boundary
			if(boundary == 0)
			{
				// overflow
				result = start.getAddressSpace().getMaxAddress();
			}
			else
			{
				IAddress next1kBoundary = connection.getAddressFactory().createAddress(start.getAddressSpace(), boundary);
				// we don't want to break code objects over boundaries either, so check
				// if we are in the middle of an object containing next1kBoundary
				ISymbolTable symtab = connection.getSymbolController().getSymbolTable();

				List<IAddressRangeSymbol> co = symtab.findNearestSymbolsByAddress(next1kBoundary, SymbolFilterFactory.CODE_OBJECT_FILTER);
				boolean spansFunction = false;
				// Only the nearest code object and its first range are examined.
				if(co.size() > 0)
				{
					IAddressRangeSymbol codeObj = co.get(0);
					if(codeObj.hasRanges())
					{
						IAddressRange range = codeObj.getRanges().get(0);
						// If the nearest code object's first range covers the next 1K boundary, no
						// limit is set so the object is not split.
						if(range.contains(next1kBoundary))
						{
							spansFunction = true;
						}
					}
				}

				if(spansFunction)
				{
					result = start.getAddressSpace().getMaxAddress();
				}
				else
				{
					result = next1kBoundary;
				}
			}
		}
		else
		{
			result = start.getAddressSpace().getMaxAddress();
		}
		return result;
	}

	/**
	 * @param address Address we wish to get the instructions before
	 * @param connection
	 * @return the address to start disassembly at
	 * @throws DebugException
	 * @throws FeatureNotSupportedException
	 */
	private IAddress getDisasStart(IAddress address, int numOpCodesBackward, IConnection connection) throws DebugException, FeatureNotSupportedException
	{

		// With zero or one instruction requested, the boundary is just the enclosing 1K block
		// start, or zero when 1K boundaries are not enforced.
		if(numOpCodesBackward <= 1)
		{
			return getStartBoundary(address);
		}

		// Add configurable constant to allow for early instruction parsing.
		if(numOpCodesBackward > 1)
		{
			numOpCodesBackward += maxOpCodesBack();
		}

		try
		{

			// Assumes 4 bytes per instruction; e.g. 3 requested plus a margin of 5 starts 32 bytes
			// back.
			IAddress candidateStart = address.addOffset(-4L * numOpCodesBackward);
			if(candidateStart.compareTo(address) > 0)
			{
				// overflow
				candidateStart = connection.getAddressFactory().getZeroAddress(address.getAddressSpace());
			}
			else
			{

				if(dontOverLap1kBoundry())
				{
					// If there are fewer than numOpCodesBackward
					// still being possible, don't cross a 1k boundary so it takes less
					// reads
					IAddress lastBoundary = getStartBoundary(address);
					// Clamp only when the 1K boundary lies above the candidate, keeping reads
					// within one 1K block unless the enclosing code object straddles that
					// boundary.
					if(lastBoundary.compareTo(candidateStart) > 0)
					{
						// as long as boundary>candidateStart so is boundary-x.
						boolean spansFunction = false;
						ISymbolTable symtab = connection.getSymbolController().getSymbolTable();
						List<IAddressRangeSymbol> co = symtab.findNearestSymbolsByAddress(address, SymbolFilterFactory.CODE_OBJECT_FILTER);
						if(co.size() > 0)
						{
							IAddressRangeScopeSymbol codeObj = co.get(0).asAddressRangeScopeSymbol();
							if(codeObj.hasRanges())
							{
								IAddressRange range = codeObj.getRanges().get(0);
								if(range.contains(lastBoundary))
								{
									// A code object that starts exactly on the boundary does not
									// count as spanning it.
									if(!range.getStart().equals(lastBoundary))
									{
										spansFunction = true;
									}
								}
							}
						}
						if(!spansFunction)
						{
							// but don't cross a function boundary
							candidateStart = lastBoundary;
						}
					}
				}
			}

			// The chosen start is rounded down again to its 1K block, or replaced by zero when
			// boundaries are not enforced.
			return getStartBoundary(candidateStart);
		}
		catch (DebugException e)
		{

			// On failure the boundary equals the address, which suppresses backward disassembly.
			return address;
		}


	}

	/**
	 * Asks the connection if 1K read boundrys should be avoided.
	 *
	 * @return whether 1K reads should be avoided.
	 * @throws DebugException
	 */
	public boolean dontOverLap1kBoundry() throws DebugException
	{
		// Boundaries are enforced only when no memory map is defined and the connection lacks an
		// OS-controlled memory space.
		boolean isUsingMemoryMap = connection.getMemoryContext().getMemoryManager().isNoMemoryMapDefined();
		boolean isAppDebug = connection.getCapabilities().checkIf(ConnectionCapabilities.HAS_OS_CONTROLLED_MEMORY_SPACE);

		if(isUsingMemoryMap && !isAppDebug)
		{
			return true;
		}

		return false;
	}

	/**
	 * Align the specified address to the instruction set
	 *
	 */
	private IAddress alignAddressForInstructionSet(IExecutionContext analysisContext, IInstructionSet instructionSet, IAddress address) throws DebugException
	{
		instructionSet = getInstructionSet(analysisContext, instructionSet, address);

		long addressLong = address.getAddress();
		int minSize = instructionSet.getMinimumInstructionSize();
		switch(minSize)
		{
			case 2:
				// Minimum size 2 clears bit 0 and size 4 clears bits 0 and 1, e.g. 0x1003 becomes
				// 0x1002 or 0x1000; any other size leaves the address unchanged.
				addressLong = addressLong & (~1L);
				break;
			case 4:
				addressLong = addressLong & (~3L);
				break;
		}
		address = connection.getAddressFactory().createAddress(address.getAddressSpace(), addressLong);
		return address;
	}


	/**
	 * Get opcode as string from read instruction data from memory
	 *
	 * @param instData
	 * @return opcode as string
	 */
	private String getOpcode(byte[] instData)
	{
		StringBuilder builder = new StringBuilder();
		for(byte b : instData)
		{
			// Each byte becomes two uppercase hex digits, e.g. 0x0A and 0xFF give "0AFF".
			int ib = (0xFF & b);
			if(ib <= 0xF)
			{
				builder.append(0);
			}

			builder.append(Integer.toHexString(ib).toUpperCase());
		}

		return builder.toString();
	}


	/**
	 * Lookup labels (symbols) at the given instruction address
	 *
	 * @param address
	 * @param resolver Symbol resolver
	 * @return List of labels (symbols) for address; empty if there are not labels for address or resolve is null
	 * @throws DebugException
	 */
	private List<String> findLabels(IAddress address, ISymbolResolver resolver) throws DebugException
	{
		List<String> labels = new ArrayList<String>();

		if(resolver != null)
		{
			// At most one label is produced per address.
			IAddressRangeSymbol symbol = resolver.resolveSymbol(address, true);
			if(symbol != null)
			{
				labels.add(symbol.getName());
			}
		}

		return labels;
	}

	/**
	 * Get the instruction set for the context supplied. If no instruction set is supplied, the instruction set at the given address is determined by the target abstraction.
	 *
	 * @param analysisContext
	 * @param instructionSet
	 * @param address Address for which to determine the instruction set (if no instruction set is supplied)
	 * @return Instruction set supplied or instructionSet at address
	 * @throws DebugException
	 */
	private IInstructionSet getInstructionSet(IExecutionContext analysisContext, IInstructionSet instructionSet, IAddress address) throws DebugException
	{
		if(instructionSet == null)
		{
			instructionSet = targetAbstraction.determineInstructionSet(analysisContext, address, true);
		}

		return instructionSet;
	}

}
