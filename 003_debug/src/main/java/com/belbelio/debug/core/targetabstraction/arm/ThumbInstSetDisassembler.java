/*
 * Disassembles Thumb code through a native disassembler, both forwards from an address and
 * backwards to find the instructions that end at one. Every decode goes through the private
 * disassemble, which passes two halfwords, the Thumb2EE flag and the core and VFP/NEON versions
 * chosen in the constructor, then packs the opcode bytes to the decoded length. Backward
 * disassembly picks a start point: a statement location, the start of a memory region, or the base
 * of a function in an image that covers the address. From there it walks forwards until it reaches
 * the address. When no start point lies within 400 bytes, it walks from two starts two bytes apart
 * and merges the results, and a 4-byte buffer heuristic handles addresses very close to the lower
 * bound.
 */
package com.belbelio.debug.core.targetabstraction.arm;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.instructions.IDisassemblyDataProvider;
import com.belbelio.debug.core.interfaces.memory.ICodeMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.MemoryProperties;
import com.belbelio.debug.core.interfaces.memory.RegionTableProperties;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationFilter;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolResolver;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.abstraction.IARMArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSetDisassembler.InstDisasInfo;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.disasm.arm.Disassembler;
import com.belbelio.debug.disasslib.swig.Architecture;
import com.belbelio.debug.disasslib.swig.DisasslibCallbackBase;
import com.belbelio.debug.icodec.InstructionDecoder;
import com.belbelio.util.ByteManipulator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 
 * The Thumb instruction set disassembler 
 */
public class ThumbInstSetDisassembler extends BaseARMInstSetDisassembler
{
	/**
	 * Number of 4-byte steps in the backward search window, so a start point counts as near when
	 * it is at most 100 * 4 = 400 bytes below the address.
	 */
	static final int BULK_COUNT = 100;

	/**
	 * Passed to every disassembleThumb call to select Thumb2EE decoding.
	 */
	private final boolean thumb2ee;
	/**
	 * Set once in the constructor from the target architecture and passed, with vfpNeonVersion, to
	 * every native decode.
	 */
	private final Architecture.CoreVersion coreVersion;
	private final Architecture.VFPNEONVersion vfpNeonVersion;
	
	// Statement-location filter
	private static final ISourceLocationFilter statementFilter = new ISourceLocationFilter()
	{
		@Override
		public boolean returnLocation(ISourceLocation location) throws DebugException
		{
			// Only locations that are break positions count as statement starts for the backward
			// search.
			return location.getBreakPosition();
		}
	};

	public ThumbInstSetDisassembler(IConnection connection, ARMDisassembler disas, Disassembler disassembler, 
									InstructionDecoder decoder, boolean thumb2ee, IARMArchitecture arch)
	{
		super(connection, disas, disassembler, decoder, ARMInstructionSets.THUMB);
		this.thumb2ee = thumb2ee;
		
		// ARMv7-M and ARMv6-M both decode as v7E-M, ARMv8 decodes as the 32-bit v8-A core, and any
		// other architecture falls back to v7-A; all three branches use the same VFP/NEON setting.
		if (arch == ARMArchitectures.ARM_V7M || arch == ARMArchitectures.ARM_V6M)
		{
			coreVersion = Architecture.CoreVersion.core_v7EM;
			vfpNeonVersion = Architecture.VFPNEONVersion.vfpneon_unsafe;
		}
		else if (arch == ARMArchitectures.ARM_V8)
		{	
			coreVersion = Architecture.CoreVersion.core_v8A_32;
			vfpNeonVersion = Architecture.VFPNEONVersion.vfpneon_unsafe;
		}
		else
		{	
			coreVersion = Architecture.CoreVersion.core_v7A;
			vfpNeonVersion = Architecture.VFPNEONVersion.vfpneon_unsafe;
		}
	}

	/**
	 * Decodes one instruction from two halfwords and returns its opcode bytes, 2 or 4 depending on
	 * the size the native disassembler reports; the text is appended to b.
	 */
	private byte[] disassemble(IExecutionContext execContext, IAddress address, IMemoryAccess dma, short instr, short instr2,
			StringBuilder b) throws DebugException 
	{
		// The widening casts sign-extend, but getInstData only takes the low 16 bits of each
		// entry, so the bytes come out unchanged.
		int[] content = new int[]{(int)instr, (int)instr2};
		byte[] opcodes;
		
		DisasslibCallbackBase symbolCallback = new DisasslibCallback(execContext, dma, address.getAddressSpace());
		try
		{
			int size;
            size = disassembler.disassembleThumb(address.getAddress(), instr, instr2, thumb2ee, symbolCallback, b, coreVersion, vfpNeonVersion);
			
			opcodes = getInstData(content, size);
		}
		finally
		{
			// The callback is released in finally, so it is freed even when decoding throws.
			symbolCallback.delete();
		}
		
		return opcodes;
	}

	/**
	 * Reads up to two halfwords from the data provider and decodes them; a failure to read the
	 * second halfword is only an error if the decoded instruction needs it.
	 */
	@Override
	public byte[] disassemble(IExecutionContext execContext, IAddress address, IDisassemblyDataProvider dataProvider, StringBuilder b) throws DebugException 
	{
		byte[] opcodes;
		boolean disasToSetError = false;
		short instr = ByteManipulator.shortFromBytes(dataProvider.readCode16(address));
		// Stays 0 when the second read fails, so a 16-bit instruction at the end of readable code
		// still decodes.
		short instr2 = 0; 
		try {
			instr2 = ByteManipulator.shortFromBytes(dataProvider.readCode16(address.addOffset(2)));
		} catch (Exception e) {
			disasToSetError = true;
		}

		opcodes = disassemble(execContext, address, connection.getDataMemoryAccess(), instr, instr2, b);
		
		// A 32-bit instruction was decoded although its second halfword could not be read
		if (disasToSetError && (opcodes.length > 2)) {
			throw new DebugException(Messages.THUMB_DISASSEMBLY_FAILED);
		}
		return opcodes;			
	}
	
	/**
	 * Picks a start point below the address, then disassembles forwards so that instruction
	 * boundaries come from real decoding rather than guessing.
	 */
	@Override
	public List<InstDisasInfo> disassembleBackwards(IExecutionContext execContext, ICodeMemoryAccess cma, IMemoryAccess dma,
			IAddress address, ISymbolResolver resolver, ByteOrder byteOrder, int accessWidth, boolean useImageIfAvailable)
			throws DebugException 
	{
		// Check for a statement address
		IAddress statementAddress = null;
		// The search uses address - 2, the lowest place a preceding 16-bit instruction can start,
		// and takes the first matching statement location.
		List<ISourceLocation> locations = connection.getSourceLocationSearch().findSourceLocationsByAddress(address.addOffset(-2), statementFilter);
		if (!locations.isEmpty())
			statementAddress = locations.get(0).getAddress();
					
		// Check for start of memory region or function
		if(statementAddress == null){
			// Used only when no statement location was found; the start of the region that holds
			// address - 2 is a known instruction boundary.
			RegionTableProperties properties = connection.getMemoryContext().getRegionTable().find(address.addOffset(-2));
			if(properties != null && properties.contains(MemoryProperties.RANGE)){
				statementAddress = properties.getProperty(MemoryProperties.RANGE).getStart();
			}
			
			// Look for the nearest function symbol lying in an image whose ranges contain the address
			IAddress addressToCompareWithSymbol = null;
			// A function's base address is only taken when one of its enclosing image scopes has a
			// range containing the address itself, so a symbol from an unrelated image is skipped.
			List<IAddressRangeSymbol> symbols = connection.getSymbolController().getSymbolTable().findNearestSymbolsByAddress(address.addOffset(-2),  SymbolFilterFactory.ALL_FUNCTION_TYPES_FILTER);
			
			symbolSearch:
			for(IAddressRangeSymbol symbol :symbols){
				// Symbols without a base address or without a scope chain cannot give a start
				// point.
				if(!symbol.hasBaseAddress() || !symbol.isScopeSymbol()){
					continue;
				}
				IAddress baseAddress = symbol.getBaseAddress();
				// Walks outwards through the parent scopes until an image scope is found.
				for(IScopeSymbol scope = symbol.asScopeSymbol(); scope != null; scope = scope.getParentSymbol()){
					if(scope.getKind() != SymbolKinds.IMAGE){
						continue;
					}
					IImageSymbol imagesymbol = scope.asImageSymbol();
					if(!imagesymbol.hasRanges()){
						continue;
					}
					
					for(IAddressRange range : imagesymbol.getRanges()){
						if(range.contains(address)){
							addressToCompareWithSymbol = baseAddress;
							break symbolSearch;
						}
					}
				}
			}
		
			// Keep the closer of the region start and the function start
			if( (statementAddress == null) || ((addressToCompareWithSymbol != null) && (statementAddress.compareTo(addressToCompareWithSymbol) < 0))){
				// For example, with a region start of 0x8000 and a function base of 0x8100, 0x8100
				// is kept because it lies nearer the address; the region start is kept when no
				// function base was found.
				statementAddress = addressToCompareWithSymbol;
			}
		}
		
		// A start point close enough to the address is disassembled forwards directly
		if (statementAddress != null && address.offsetFrom(statementAddress) <= BULK_COUNT * 4L) {
			// For example, with the address at 0x8190 and a start point at 0x8000, the offset
			// 0x190 = 400 is within the limit, so one forward pass is enough.
			return disassembleForwardsTillAddress(execContext, cma, dma, resolver, byteOrder, accessWidth, statementAddress, address, useImageIfAvailable);
		}

		// Bad news - we disassemble the preceding bytes
		statementAddress = address.addOffset(-BULK_COUNT * 4L);
		
		// Guard against wrapping below address zero
		if (statementAddress.compareTo(address) > 0)
			statementAddress = address.getAddressSpace().getZeroAddress();
		
		// Check against the limit of the image
		IAddress startBoundary = genericDisassembler.getStartBoundary(address);
		// The start is raised to the image boundary so the walk never reads below it.
		if (startBoundary.compareTo(statementAddress) > 0)
			statementAddress = startBoundary;
		
		List<InstDisasInfo> disasInstList = null;
		
		byte[] backwardsCompacedData;
		
		// Fewer than 4 bytes remain between the clamped start and the address, so a single
		// instruction is decoded from the bytes just before the address.
		if (address.getAddress() - statementAddress.getAddress() < 4)
		// As the bulk disassembly does not handle address sufficiently close
		// to the start
		{
			IAddress previousInstrAddr = address.addOffset(-4);
			byte[] disassemble;

			// A smaller result after subtracting 4 means the address space wrapped, so only the
			// two bytes below the address are read and then zero-padded to the 4 bytes the buffer
			// decoder expects.
			if (address.compareTo(previousInstrAddr) < 0)
			// Address wrapped below zero, only two bytes are available
			{
				previousInstrAddr = address.addOffset(-2);
				disassemble = cma.readMemory(execContext, previousInstrAddr, 2);
				ARMDisassembler.byteSwapIfNecessary(connection, execContext, byteOrder, disassemble);
				byte[] newArray = new byte[4];
				System.arraycopy(disassemble, 0, newArray, 0, 2);
				disassemble = newArray;
			}
			else
			{
				disassemble = cma.readMemory(execContext, previousInstrAddr, 4);
				ARMDisassembler.byteSwapIfNecessary(connection, execContext, byteOrder, disassemble);
			}

			StringBuilder builder = new StringBuilder();

			backwardsCompacedData = disassembleBackwardsFromBuffer(execContext, address,
																	disassemble, builder);

			// The single result starts at the address minus the decoded length, 2 or 4 bytes.
			return Collections.singletonList(new InstDisasInfo(address.addOffset(-backwardsCompacedData.length),
																backwardsCompacedData, builder.toString()));
		}
		else
		{
			 disasInstList = bulkDisassemblePreviousInstruction(execContext,
																cma,
																dma,
																resolver,
																byteOrder,
																accessWidth,
																statementAddress,
																address,
																useImageIfAvailable);
		}

		return disasInstList;
	}

	/**
	 * Disassembles forwards from the start and from start + 2, because the start may fall inside a
	 * 32-bit instruction; once the two passes resynchronise they yield the same instructions near
	 * the address.
	 */
	private List<InstDisasInfo> bulkDisassemblePreviousInstruction(IExecutionContext execContext, ICodeMemoryAccess cma,
			IMemoryAccess dma, ISymbolResolver resolver, ByteOrder byteOrder, int accessWidth, IAddress statementAddress,
			IAddress address, boolean useImageIfAvailable) throws DebugException 
	{
		List<InstDisasInfo> adjustedDisAsmLst;

		adjustedDisAsmLst = new ArrayList<InstDisasInfo>();

		/*
		 * We take 2 steps:
		 * 
		 * 1. Bulk disassembly from statement address
		 * 
		 * 2. Bulk disassembly from statement address + 2
		 *
		 * The two results are then compared and merged.
		 */

		List<InstDisasInfo> fooDisAs = disassembleForwardsTillAddress(execContext,
																		cma, dma, resolver, byteOrder,
																		accessWidth,
																		statementAddress, address, useImageIfAvailable);
		
		// This pass is offset by one halfword, so if the first pass starts mid-instruction, this
		// one starts on a boundary.
		List<InstDisasInfo> adjustedFooDisAs = disassembleForwardsTillAddress(execContext,
																				cma, dma, resolver, byteOrder,
																				accessWidth,
																				statementAddress.addOffset(+2),
																				address, useImageIfAvailable);
		
		// Create merged list of instructions
		{
			int x = fooDisAs.size();
			int y = adjustedFooDisAs.size();
			
			// 1. Take the matching instructions at the end of both lists
			boolean matchingInstructions;

			// x and y count how many entries of each list are still unmerged, working back from
			// the end.
			for (matchingInstructions = (x > 0) && (y > 0); 
				 matchingInstructions;
				 matchingInstructions = (x > 0) && (y > 0)) 
			{
				IAddress xAddressOverlaped = fooDisAs.get(x - 1).address;
				IAddress yAddressOverlaped = adjustedFooDisAs.get(y - 1).address;
				
				// Two entries match when they start at the same address; each match is taken from
				// the start + 2 pass, and both counts step back by one.
				matchingInstructions = xAddressOverlaped.equals(yAddressOverlaped);
				
				if (matchingInstructions)
				{
					// Matching instructions are taken from the adjusted list
					InstDisasInfo disAsBits = adjustedFooDisAs.get(y - 1);
					adjustedDisAsmLst.add(disAsBits);
					
					x--;
					y--;
				}
			}
			
			// 2. Take the rest from the disassembly that has fewer DCIs
			int counterDCIs1 = countDCIs(fooDisAs, x);
			// The unmerged prefix with more DCI entries is treated as misaligned; on a tie the
			// pass from the original start is used.
			int counterDCIs2 = countDCIs(adjustedFooDisAs, y);

			if (counterDCIs1 > counterDCIs2)
			{
				adjustedDisAsmLst.addAll(adjustedFooDisAs.subList(0, y));
			}
			else
			{
				adjustedDisAsmLst.addAll(fooDisAs.subList(0, x));
			}
		}

		// The matched tail was gathered last-first, so reversing puts it in ascending address
		// order at the end of the result.
		Collections.reverse(adjustedDisAsmLst);

		return adjustedDisAsmLst;
	}

	// Counts the DCI entries among the first limit instructions
	private int countDCIs(List<InstDisasInfo> disasInfo, int limit)
	{
		// Only the first limit entries are examined, so a limit of 0 gives 0.
		int result = 0;
		for (int i = limit; i > 0; i--)
			if ((disasInfo.get(i - 1).disassembly).startsWith("DCI"))
				result++;
		return result;
	}
	
	private List<InstDisasInfo> disassembleForwardsTillAddress(	IExecutionContext execContext, 
																ICodeMemoryAccess cma, 
																IMemoryAccess dma, 
																ISymbolResolver resolver, 
																ByteOrder byteOrder,
																int accessWidth, 
																IAddress statementAddress, IAddress address, boolean useImageIfAvailable) throws DebugException 
	{
		List<InstDisasInfo> disasLines = new ArrayList<InstDisasInfo>();

		byte[] inst;
		
		StringBuilder builder = new StringBuilder();
		IAddress currAddy = statementAddress;

		// The loop stops once the current address reaches or passes the target, so the last
		// instruction may extend past it, and a start at or above the target gives an empty list.
		while (currAddy.compareTo(address) < 0) 
		{
			byte[] bigger = cma.readMemory(execContext, currAddy, 4, accessWidth, useImageIfAvailable);
			ARMDisassembler.byteSwapIfNecessary(connection, execContext, byteOrder, bigger);
			int instContent = ByteManipulator.intFromBytes(bigger);
			// The low halfword of the swapped word is decoded as the first halfword and the high
			// one as the second.
			short instr = (short) (instContent & 0xffff);
			short instr2 = (short) (instContent >>> 16);
			inst = this.disassemble(execContext, currAddy, dma, instr, instr2, builder);
			disasLines.add(new InstDisasInfo(currAddy, inst, builder.toString()));
			
			builder.delete(0, builder.length());
			// Advancing by the decoded length, 2 or 4, keeps the walk on instruction boundaries.
			currAddy = currAddy.addOffset(inst.length);
		}

		return disasLines;
	}

	/**
	 * Disassemble the instruction that ends at startAt from the four bytes
	 * preceding it.
	 * 
	 * @param startAt
	 * @param b
	 * @throws DebugException 
	 */
	@Override
	public byte[] disassembleBackwardsFromBuffer(IExecutionContext execContext, IAddress startAt, byte[] buffer,
			StringBuilder b) throws DebugException
	{
		byte[] opcodes;
		int c;
		int instContent = ByteManipulator.intFromBytes(buffer);
		
		DisasslibCallbackBase symbolCallback = new DisasslibCallback(execContext, connection.getDataMemoryAccess(), startAt.getAddressSpace());
		try
		{
			// The heuristic decides whether the four bytes before startAt form one 32-bit
			// instruction or end with a 16-bit one held in the upper halfword.
			if (is4ByteInstruction(instContent)) {
                int[] content = new int[]{instContent & 0xffff, instContent >>> 16};
                short instr = (short)(instContent & 0xffff);
                short instr2 = (short)(instContent >>> 16);
                c = disassembler.disassembleThumb(startAt.getAddress(), instr, instr2, thumb2ee, symbolCallback, b, coreVersion, vfpNeonVersion);
                opcodes = getInstData(content, c);
			} else {
				// Only the upper halfword, the one just before startAt, is decoded, with a zero
				// second halfword.
				disassembler.disassembleThumb(startAt.getAddress() + 2, (short)(instContent >>> 16), (short)0, thumb2ee, symbolCallback, b, coreVersion, vfpNeonVersion);
                int[] content = new int[]{instContent >>> 16, 0};
                // The size comes from a separate decoder that reads the whole word as ARMv7-A
                // Thumb, whatever the constructor chose.
                c = decoder.decode(instContent, ARMArchitectures.ARM_V7A, ARMInstructionSets.THUMB).getSize();
                if (c == 4) {
                    b.delete(0, b.length());
                    // The halfword starts a 32-bit instruction, so show it as data
                    b.append("DCI      ");
                    b.append("0x");
                    // For example, a halfword of 0x0BAD becomes "DCI      0xBAD", because
                    // toHexString drops leading zeros.
                    b.append(Integer.toHexString(content[0]).toUpperCase());
                    c = 2;
                }
                opcodes = getInstData(content, c);
			}
		}
		finally
		{
			symbolCallback.delete();
		}
		return opcodes;
	}

	/**
	 * Packs each 16-bit value high byte first: content {0xF7FF, 0xFFFE} with c = 4 gives F7 FF FF
	 * FE, and any c other than 2 produces 4 bytes.
	 */
	public byte[] getInstData(int[] content, int c) 
	{
		byte[] opcodes;
		if(c == 2) {
			opcodes = new byte[2];
			opcodes[1] =  (byte)((content[0]) & 0xFF);
			opcodes[0] =  (byte)(content[0] >>> 8);
		} else {
			opcodes = new byte[4];
			opcodes[1] =  (byte)((content[0]) & 0xFF);				
			opcodes[0] =  (byte)(content[0] >>> 8);
			opcodes[3] =  (byte)((content[1]) & 0xFF);					
			opcodes[2] =  (byte)(content[1] >>> 8); 
		}
		return opcodes;
	}
	
	/**
	 * Heuristically determine whether the passed halfwords hold a single
	 * 4-byte Thumb instruction.
	 */
	private boolean is4ByteInstruction(long tistr)
	{
		// The first two tests need every bit of the mask set across both halfwords.
		if ( (tistr & 0x8f0ff3b7L) == 0x8f0ff3b7L )
			return true;
	
		if ( (tistr & 0xe800f000L) == 0xe800f000L )
			return true;
	
		// This test looks only at the top five bits of the low halfword: 0xF000 passes because it
		// is above 0xE000, while 0xE000 itself fails.
		if ( (tistr & 0xf800L) > 0xe000L )
			return true;
	
		return false;
	}
}
