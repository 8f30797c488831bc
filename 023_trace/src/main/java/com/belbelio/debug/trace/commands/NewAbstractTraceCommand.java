package com.belbelio.debug.trace.commands;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.instructions.IDisassemblyDetails;
import com.belbelio.debug.core.interfaces.memory.MemoryParameter;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFormatter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolResolver;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.abstraction.IARMArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.arm.v8.disas.A64DisassLibSetting;
import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.dtsl.interfaces.IETMv4TraceSource;
import com.belbelio.debug.dtsl.interfaces.IMemoryParameter;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.icodec.Instruction;
import com.belbelio.debug.icodec.ct.CompilerTools;
import com.belbelio.debug.output.SymbolFormatter;
import com.belbelio.debug.trace.InstructionDecodeCommon;
import com.belbelio.debug.trace.decode.InstructionDecode;
import com.belbelio.debug.trace.decode.InstructionRecord;
import com.belbelio.debug.trace.decode.InstructionSet;
import com.belbelio.debug.trace.decode.TraceCallbacks;
import com.belbelio.debug.trace.decode.TraceFunction;
import com.belbelio.debug.trace.decode.TraceOpCode;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Base class for trace commands.
 * 
 * Uses the DTSL trace capture and trace source interfaces.
 */
abstract public class NewAbstractTraceCommand implements TraceCallbacks {
    /**
     * Memory parameters that can be passed into the disassemble method to indicate the
     * content to be disassembled can come from the image.
     */
    private static final List<IMemoryParameter> WITH_IMAGE_PARAMS = Collections
            .singletonList(new MemoryParameter("use_image", 1L));
	
	private static final boolean IGNORE_NON_CACHABLE = true;
	
	/**
	 * This maps name-plus-start keys to shared TraceFunction instances for the life of this
	 * command.
	 */
	protected HashMap<String, TraceFunction> mFunctionCache = new HashMap<String, TraceFunction>();
	
	protected IARMCoreTraceSource mTraceSource;
	protected ITraceCapture mTraceCapture;
	protected IExecutionContext mExecutionContext = null;
	/**
	 * This is null until initialize() runs, and every getInstructionRecord overload dereferences
	 * it, so initialize() must come first.
	 */
	private   NewTraceResults   mTraceResults;
	private   TraceDecoderWrapper mDecoder;
	private   ISymbolContext    mSymbolContext;
	private   IARMArchitecture  mTargetArchitecture;
	private   final IConnection mConnection;

	public NewAbstractTraceCommand(boolean isLastCommand, boolean useToleranceAddress, boolean showDisassemblyError,
			IConnection connection, IARMCoreTraceSource traceSource, ITraceCapture traceCapture, IExecutionContext executionContext)
	{
		mConnection = connection;
		mTraceSource = traceSource;
		mExecutionContext = executionContext;
		mTraceCapture = traceCapture;
	}
	
	/**
	 * Sets up the target architecture, symbol context, decoder and result cache.
	 * @throws DebugException if the target details or symbol context cannot be obtained
	 */
	protected void initialize() throws DebugException {
		// The cast requires an ARM target architecture; any other type fails here with
		// ClassCastException.
		mTargetArchitecture = (IARMArchitecture) mConnection.getTargetDetails().getArchitecture();
        mSymbolContext = mConnection.getSymbolContext(mExecutionContext);
        mDecoder = new TraceDecoderWrapper(CompilerTools.instructionDecoder());
        mTraceResults = new NewTraceResults();
    } 	
	
	/**
	 * This returns null before initialize() has run.
	 */
	protected IArchitecture getTargetArchitecture(){
	    return mTargetArchitecture;
	}
	
	/**
	 * Returns the instruction information at the specified address for this
	 * target. Additionally a cache of instructions is kept so a disassembly of
	 * the instruction is only required once.
	 * 
	 * @param addr64 address to return instruction details for.
	 * @param is64bit is this address part of a 64-bit address space.
	 * @param isSecure is this address part of a secure address space.
	 * @param excLevel exception level to return instruction details from.
	 * @param iSet instruction set.
	 * @return instruction information.
	 */
	@Override
    public InstructionRecord getInstructionRecord64b(long addr64, boolean is64bit, boolean isSecure, int excLevel, InstructionSet iSet)
    {
		IAddress addr;
		InstructionRecord Info;
		IAddressSpace addrSpace = mTraceResults.getAddressSpace(mConnection, is64bit, isSecure, excLevel);
		
		try{
		    addr = addrSpace.createAddress(addr64);
		} catch (DebugException e) {
		    // If the address cannot be created in this space, the zero address is used instead, so
		    // the lookup and caching below happen at address zero.
		    addr = addrSpace.getZeroAddress();
		    
		    log(e);
		}

		// The cache is keyed by instruction set and address, so the same address decoded as ARM
		// and as Thumb yields separate records.
		Info = mTraceResults.getInstruction(iSet, addr);
		if (Info == null)
		{
			Info = createInstructionRecord(iSet, addr);
			mTraceResults.putInstruction(iSet, addr, Info);
		}

		return Info;
    }
	
	/**
	 * This does nothing here, so logged failures are dropped unless a subclass overrides it.
	 */
	protected void log(Exception e) {
	    
    }

    /**
     * Returns the instruction information at the specified address for this
	 * target. Additionally a cache of instructions is kept so a disassembly of
	 * the instruction is only required once.
     * @param addr32 address to return instruction details for.
     * @param isSecure is this address part of a secure address space.
     * @param isHyp is this address part of the hypervisor address space.
     * @param iSet instruction set.
     * @return instruction information.
     */
	@Override
    public InstructionRecord getInstructionRecord(long addr32, boolean isSecure, boolean
	        isHyp, InstructionSet iSet)
    {
	    // Passing isHyp as a boolean selects the overload that builds the space from the
	    // hypervisor flag, with is64bit fixed to false.
	    return getInstructionRecord64b(addr32, false, isSecure, isHyp, iSet);
    }
    
	/**
	 * Returns the instruction information at the specified address for this
	 * target. Additionally a cache of instructions is kept so a disassembly of
	 * the instruction is only required once.
	 * 
	 * @param addr64 address to return instruction details for.
	 * @param is64bit whether we are dealing with 32 or 64 bit address.
	 * @param isSecure is this address part of a secure address space.
	 * @param isHyp is this address part of the hypervisor address space.
	 * @param iSet Instruction Set to obtain instruction information for.
	 * @return instruction information.
	 */
	public InstructionRecord getInstructionRecord64b(long addr64, boolean is64bit, boolean isSecure, boolean isHyp, InstructionSet iSet)
	{
		IAddress addr;
		InstructionRecord Info;
		IAddressSpace addrSpace = mTraceResults.getAddressSpace(mConnection, is64bit, isSecure, isHyp);
		
		try{
		    addr = addrSpace.createAddress(addr64);
		} catch (DebugException e) {
		    // As in the exception-level overload, a failed conversion falls back to the zero
		    // address and is cached there.
		    addr = addrSpace.getZeroAddress();
		    
		    log(e);
		}

		Info = mTraceResults.getInstruction(iSet, addr);
		if (Info == null)
		{
			Info = createInstructionRecord(iSet, addr);
			mTraceResults.putInstruction(iSet, addr, Info);
		}

		return Info;
	}

	/**
	 * Returns the instruction information at the specified address for this
	 * target. Additionally a cache of instructions is kept so a disassembly of
	 * the instruction is only required once.
	 * 
	 * @param addr
	 *            Address to return instruction details for
	 * @param iSet
	 *            Instruction Set to obtain instruction information for
	 * @return instruction information
	 */
	@Override
    public InstructionRecord getInstructionRecord(IAddress addr, InstructionSet iSet)
	{
		InstructionRecord Info;
		Info = mTraceResults.getInstruction(iSet, addr);
		if (Info == null)
		{
			Info = createInstructionRecord(iSet, addr);

			mTraceResults.putInstruction(iSet, addr, Info);
		}
		return Info;
	}

	/**
	 * Create an instruction record for the given address.
	 * 
	 * @param iSet Instruction Set to obtain instruction information for
	 * @param addr Address to return instruction details for
	 * @return instruction information
	 */
	private InstructionRecord createInstructionRecord(InstructionSet iSet,
			IAddress addr)
	{
		TraceOpCode opCode = null;
		boolean fetchCode = true;
		
		InstructionRecord Info = null;
		
		if (fetchCode == false)
		{
			Info = new InstructionRecord(addr, TraceOpCode.UNKNOWN, iSet);
			Info.setDisassembly(Messages.DISASSEMBLY_NOT_PERMITTED_BY_MEMORY_MAP.getLocalisedValue());
			// The address data of the instruction can still be setup
			setupAddressInfo(addr, Info);
			return Info;
		}

		try
		{
			IDisassemblyDetails disassembledInstruction = null;
			// Disassemble the instruction data at the current address
			try
			{
				// Exactly one instruction is disassembled, with no endianness override, and
				// WITH_IMAGE_PARAMS lets the bytes come from the image.
				disassembledInstruction = disassemble(
		        		mSymbolContext,
		                addr,
		                WITH_IMAGE_PARAMS,
		                1,
		                0,
		                iSet.getCoreInstructionSet(),
		                null,
		                0,
		                false,
		                true);				
				// A null result is turned into an exception so it takes the same UNKNOWN-record
				// path as a disassembler failure, with "Disassembly failed" as the message.
				if (disassembledInstruction == null) 
				{
				    throw new Exception("Disassembly failed");
				}
			}
			catch (Exception e)
			{
				Info = new InstructionRecord(addr, TraceOpCode.UNKNOWN, iSet);
				String msg = Messages.DISASSEMBLY_FAILED.format(e.getLocalizedMessage()).getLocalisedValue();
				Info.setDisassembly(msg);
				// The address data of the instruction can still be setup
				setupAddressInfo(addr, Info);
				return Info;
			}

			// Get the memory data and size of the instruction
			byte[] memData = disassembledInstruction.getMemoryAtAddress();
			// Get the size of the memory data in bytes
			int size = disassembledInstruction.getInstructionSize();
			
			ByteOrder byteOrder = disassembledInstruction.getByteOrder();
			// Without a byte order the opcode bytes cannot be interpreted, so the record is marked
			// UNKNOWN. This path uses the English message, while the other failure paths use
			// localised text.
			if (byteOrder == null)
			{
				Info = new InstructionRecord(addr, TraceOpCode.UNKNOWN,	iSet);
				String msg = Messages.CANNOT_ACCESS_TARGET_MEMORY.getEnglishValue();
				Info.setDisassembly(msg);
				// The address data of the instruction can still be setup
				setupAddressInfo(addr, Info);
				return Info;
			}

			// Read the opcode using the code endianness of the instruction
			int opCodeValue;
			ByteBuffer disassemblyBuffer = ByteBuffer.wrap(memData);
			// The opcode is read in the code byte order the disassembler reported. A size of
			// exactly 4 is read as an int, and every other size is read as a halfword and masked,
			// so a halfword of 0x8000 yields 32768 rather than a negative value.
			disassemblyBuffer.order((byteOrder.isBigEndianCode() ? java.nio.ByteOrder.BIG_ENDIAN : java.nio.ByteOrder.LITTLE_ENDIAN));

			// Check for the size of the opCode, if the size equals 4 it is infact an
			// int, otherwise it is a short
			if (size == Integer.BYTES)
			{
				opCodeValue = disassemblyBuffer.getInt(0);
			}
			else
			{
				// Require short (16 bit) opCode.
				opCodeValue = disassemblyBuffer.getShort(0) & 0x0000FFFF;
			}

			opCode = new TraceOpCode(opCodeValue, disassembledInstruction.getOpCode());
			// TODO: Can't this use the original byte[] from disassembledInstruction?
			Info = new InstructionRecord(addr, opCode, iSet);
			Info.setDisassembly(disassembledInstruction.getDisassembly());

			// The address data of the instruction can still be setup
			setupAddressInfo(addr, Info);
		}
		catch (IndexOutOfBoundsException e)
		{
			// ByteBuffer throws this when memData holds fewer bytes than the read above needs, for
			// example under 4 bytes with a size of 4. The record is still marked UNKNOWN and still
			// gets its function info.
			Info = new InstructionRecord(addr, TraceOpCode.UNKNOWN, iSet);
			Info.setDisassembly(e.getLocalizedMessage());
			// The address data of the instruction can still be setup
			setupAddressInfo(addr, Info);
			return Info;
		}

		InstructionDecode decode = new InstructionDecode();

		int opCc = opCode.getOpCode();
		// Perform the processor specific decode of the instruction.
		switch (iSet)
		{
			case ARM:
			case A64:
				decode = decodeInstruction(iSet, opCc);
				break;
			case THUMB:
			case THUMBEE:
				// Thumb opcodes are decoded with their halfwords swapped
				decode = decodeInstruction(iSet,
						swapThumbOpcode(opCc));
				break;
			// Instruction sets other than ARM, A64, THUMB and THUMBEE keep the default-constructed
			// decode created above.
			default:
				break;
		}

		if (decode == null)
		{
			decode = new InstructionDecode();
		}

		InstructionRecord currentInfo = Info;

		if (decode.isBranchDirect())
		{
			// Check whether the instruction is 16 or 32-bit and whether the
			// processor supports 32 bit thumb instructions
			switch (iSet)
			{
				case THUMB:
				case THUMBEE:
					// Only 32-bit direct branches on a source without 32-bit Thumb support take
					// this path. The record at addr keeps only the discard flag, while the decode
					// goes on a separate record at addr + 2, which is neither cached nor returned.
					if ((!mTraceSource.has32bitThumb()) && (decode.is32Bit()))
					{
						// Without 32 bit thumb support the atom for this
						// instruction is discarded
						Info.setDiscardAtom(true);
						// the true destination is the second hword
						IAddress finalAddr = addr.addOffset(2L);
						currentInfo = new InstructionRecord(finalAddr, opCode, iSet);
					}

					break;
				default:
					break;
			}
		}

		currentInfo.setInstructionDecode(decode);
		// The record at addr is returned even when the decode was attached to the second-halfword
		// record.
		return Info;
	}

	/**
	 * Disassembles the instruction at the given address using the connection's
	 * disassembler, after selecting the ROSETTA A64 disassembly library.
	 * 
	 * @param symbolContext the symbol context (unused; the execution context is disassembled in)
	 * @param address the address
	 * @param params the memory parameters; WITH_IMAGE_PARAMS lets the bytes come from the image
	 * @param numOpCodesForward the number of opcodes forward (unused)
	 * @param numOpCodesBackward the number of opcodes backwards (unused)
	 * @param instrSet the instruction set
	 * @param endianness the byte order, or <code>null</code>
	 * @param accessWidth the access width
	 * @param provideAdditionalInformation whether additional information should be provided
	 * @param useCache whether the cache should be used (unused)
	 * @return the {@link IDisassemblyDetails}
	 * @throws FeatureNotSupportedException if disassembly is not supported
	 * @throws DebugException if disassembly fails
	 */
    private IDisassemblyDetails disassemble(ISymbolContext symbolContext, 
                                            IAddress address, 
                                            List<IMemoryParameter> params, 
                                            int numOpCodesForward, 
                                            int numOpCodesBackward,
                                            IInstructionSet instrSet, 
                                            ByteOrder endianness,    
                                            int accessWidth,
                                            boolean provideAdditionalInformation, 
                                            boolean useCache) throws FeatureNotSupportedException, DebugException 
    {
        ISymbolResolver resolver = null;
        
        ISettingsRegistry reg = mConnection.getSettingsRegistry();
        try {
            // This runs before every disassembly, so a library chosen elsewhere for this execution
            // context is replaced by ROSETTA whenever the setting can be found and parsed.
            A64DisassLibSetting libSetting = reg.findSetting(A64DisassLibSetting.KEY);
            libSetting.setParseFromString(mExecutionContext, A64DisassLibSetting.A64DisassLib.ROSETTA.getName());
        } catch (SettingsException e) {
            // Keep the current disassembly library setting
        }
        
        // The resolver passed here is always null.
        return mConnection.getDisassembler().disassemble(
                mExecutionContext, 
                resolver, 
                instrSet, 
                endianness, 
                accessWidth, 
                address, 
                provideAdditionalInformation,
                params == WITH_IMAGE_PARAMS
        );
    }

	/***************************************************************************
	 * Swaps the two halfwords of a 32-bit thumb opcode.
	 * 
	 * @param op
	 *            thumb opcode to swap words around in
	 * @return the 32bit thumb opcode with the hwords swapped
	 ***************************************************************************/
	private static int swapThumbOpcode(int op)
	{
		// Each half is masked after shifting so sign extension cannot leak into the result. For
		// example, 0xF800F000 becomes 0xF000F800, because op >> 16 gives 0xFFFFF800 before the
		// mask.
		return ((0x0000FFFF & op) << 16) | (0x0000FFFF & (op >> 16));
	}

	/***************************************************************************
	 * Performs a full decode of the instruction, and populates a
	 * InstructionDecode instance accordingly.
	 * 
	 * @param iSet
	 *            the instruction set.
	 * @param opCode
	 *            the opcode.
	 * @return the decode structure containing the decode details of the
	 *         instruction, or <code>null</code> if decoding failed.
	 **************************************************************************/
	private InstructionDecode decodeInstruction(InstructionSet iSet, int opCode)
	{
		InstructionDecode decode = null;
		// The int opcode is zero-extended before decoding, so 0xF000F800 is passed as
		// 0x00000000F000F800 rather than as a negative long. The Instruction is closed on exit,
		// and on a DebugException the error is logged and null is returned.
		try(Instruction disassembly = mDecoder.decode((long) opCode & 0xffffffffL, mTargetArchitecture, iSet))
		{
			decode = InstructionDecodeCommon.doDecodeInstruction(disassembly, iSet, opCode, WFxAreBranches());
		}
		catch (DebugException e)
		{
			log(e);
		}
		return decode;
	}

	private boolean WFxAreBranches()
	{
		// WFx instructions count as branches only for ETMv4 sources that report so; every other
		// source gives false.
		if (mTraceSource instanceof IETMv4TraceSource
				&& ((IETMv4TraceSource) mTraceSource).WFxAreBranches())
			return true;

		return false;
	}
	
	
	/**
	 * Setup the function information in the passed InstructionRecord, given
	 * the specified instruction address.
	 * 
	 * @param address
	 *            target address used to determine the function
	 * @param instInfo
	 *            the InstructionRecord we are to setup
	 */
	private void setupAddressInfo(
			IAddress address,
			InstructionRecord instInfo)
	{
		// A null result leaves the record's function unset. This also runs on the failure paths,
		// so UNKNOWN records can still name their function.
		TraceFunction function = findFunction(address);
		
		if(function != null)
			instInfo.setFunction(function);
	}
	
	
	/**
	 * Return the fully qualified name for a symbol.
	 * 
	 * @param symbol the symbol
	 * @return the fully qualified name of the object
	 * @throws DebugException if something went wrong
	 */
	private static String getFullyQualifiedName(ISymbol symbol) throws DebugException {
		ISymbolFormatter symbolFormatter = SymbolFormatter.create();
		return symbolFormatter.getFullyQualifiedName(symbol);
	}
	
	/**
	 * Find function at the given address.
	 * 
	 * @param pAddress the address
	 * @return the {@link TraceFunction} at the given address or <code>null</code>
	 */
	private TraceFunction findFunction(IAddress pAddress)
	{
		try
	    {
			String fullyQualName;
			
			// Getting the symbol context for the given virtual address
			ISymbolContext symbolContext = mConnection.getSymbolContext(mExecutionContext);  
		
			// Getting the symbol table form the target
			ISymbolTable symbolTable = symbolContext.getSymbolTable();
			
			// Look up the most local function or inline function symbol, falling
			// back to any code object
			IAddressRangeScopeSymbol mainScope = symbolTable.getMostLocalScopeSymbol(pAddress, 
					    																					SymbolFilterFactory.FUNCTION_AND_INLINE_FILTER);

			if (null == mainScope)
			{
				// This is used only when no function or inline function covers the address.
				mainScope = symbolTable.getMostLocalScopeSymbol(pAddress, 
																					  	  SymbolFilterFactory.CODE_OBJECT_FILTER);
			}
			
			// No symbol at this address
			if(mainScope == null)
				return null;
						
			// Get the fully qualified name
			fullyQualName = getFullyQualifiedName(mainScope);
			// Get the start address for this function. 
			IAddress start = SymbolUtil.getAddress(mainScope, symbolContext);
			
			// we treat inline functions as a mainscope; kind 11 is an inline function
			boolean isInlined = (mainScope.getKind() == SymbolKinds.INLINED_FUNCTION);

			// Check if exists in the cache first
			TraceFunction traceFunction = mFunctionCache.get(fullyQualName + start.getAddress());
			
			// Keying on name plus start address keeps functions that share a name but start
			// elsewhere as separate entries. A repeated hit returns the same TraceFunction
			// instance.
			if (traceFunction == null)
			{
				traceFunction = new TraceFunction(fullyQualName, start, isInlined);	
				mFunctionCache.put(fullyQualName + start.getAddress(), traceFunction);
			}
						
			return traceFunction;
		}
	    catch (FeatureNotSupportedException fnse)
	    {
	        // Ignore if symbols not available.
		    return null;
		}
	    catch (DebugException de)
	    {
		    // Any symbol lookup failure yields null, which leaves the record without a function.
		    return null;
		}
	}

	protected IARMCoreTraceSource getTraceSource() {
		return mTraceSource;
	}

}
