/*
 * Replays the DWARF call-frame instructions of a CIE and then an FDE to build the rules that
 * recover a frame's registers at a stop address. evaluate gets a starting row from the parser and
 * runs the CIE's initial instructions over it. It then feeds that result into a second run over
 * the FDE's instructions. execute decodes one opcode at a time and edits the row on top of a stack
 * that remember_state and restore_state push and pop. It returns that row once the tracked address
 * passes the stop address or the stream ends.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.stack;

import com.belbelio.debug.core.engine.stack.registers.StackFrameRegisterRules;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfBuffer;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfException;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfParser;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameRegisterRules;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ICompilationUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class DwarfStackFrameEvaluator {
	
	/**
	 * Supplies the initial location both passes start from, the architecture register-name
	 * provider for the starting row, and the instruction stream that runs second.
	 */
	private final DwarfFrameDescriptionEntry fde;
	
	// Using a common information entry rather than the eh_frame specific variant so we can
	// pass in either type
	private final DwarfCommonInformationEntry cie;
	
	/**
	 * Provides the starting register rules and the mapping from DWARF register numbers to register
	 * names used by getBaseRegister.
	 */
	private final DwarfParser parser;
	
	/**
	 * Only stores its three inputs; nothing is decoded until evaluate runs.
	 */
	public DwarfStackFrameEvaluator(DwarfParser parser, DwarfFrameDescriptionEntry fde, DwarfCommonInformationEntry cie)
	{
		this.parser = parser;
		this.fde = fde;
		this.cie = cie;
	}
	
	/**
	 * Generates an IStackFrameRegisterRules defining how to recover all the register values.
	 * 
	 * @param stackFrame the IStackFrame to evaluate the IRegisterRules for
	 * @param stopAddress the target address to recover the register values for. Evaluation will stop at the last
	 * 		row before the target address.
	 * @param previousStackFrame the IStackFrame of the context of the parent of stackFrame
	 * @return a StackFrameRegisterRules object defining how to recover the register values for stackFrame
	 * @throws DebugException
	 */
	IStackFrameRegisterRules evaluate(IStackFrame stackFrame, IAddress stopAddress, IStackFrame previousStackFrame) throws DebugException
	{
		// The CIE pass must run first because its resulting row is the input the FDE pass builds
		// on; swapping them would let CIE defaults overwrite the FDE's rules. Both passes restart
		// the address at fde.getInitialLocation(), so an advance inside the CIE instructions is
		// not carried into the FDE pass.
		try {
			// Registers are resolved in previousStackFrame's execution context, not stackFrame's.
			IExecutionContext execContext = previousStackFrame.getExecutionContext();
			IAddress initialAddress = fde.getInitialLocation();
		    IStackFrameRegisterRules registerRules = parser.getInitialRegisterRules(stackFrame, cie, fde.getArchRegNameProvider());
		    registerRules = execute(stackFrame, registerRules, execContext, stopAddress, initialAddress, cie.getInitialInstructions());
			return execute(stackFrame, registerRules, execContext, stopAddress, initialAddress, fde.getInstructions());
    	}
    	catch (IOException e) {
    		// Any read error while decoding the instruction bytes surfaces as a DwarfException
    		// carrying the invalid call frame information message.
    		throw new DwarfException(Messages.DWARF_INVALID_CALL_FRAME_INFORMATION, e);
    	}
	}

	/**
	 * Interprets one instruction buffer on top of initialRow and returns the row in force at
	 * stopAddress. It returns only when the address strictly exceeds stopAddress, so rules set at
	 * an address equal to stopAddress still apply. Example: initial location 0x1000, code
	 * alignment factor 2 and an advance_loc1 of 8 give 0x1010; with stopAddress 0x100C the method
	 * returns before decoding anything after that advance.
	 */
	private IStackFrameRegisterRules execute(IStackFrame stackFrame, IStackFrameRegisterRules initialRow,
			IExecutionContext execContext, IAddress stopAddress, IAddress initialAddress, DwarfBuffer instructions)
			throws IOException, DebugException {
		// stackFrame's own previous frame supplies the connection and is passed to every new rules
		// object created below, including the rows pushed by remember_state.
		IStackFrame previousStackFrame = stackFrame.getPreviousStackFrame();
		
		Deque<IStackFrameRegisterRules> stackFrameRowStack = new ArrayDeque<IStackFrameRegisterRules>();
		// defaultRow is built from initialRow before any instruction is decoded, and the restore
		// and restore_extended cases look up registers in it to put them back to their starting
		// rule.
		IStackFrameRegisterRules defaultRow = new StackFrameRegisterRules(previousStackFrame, initialRow);

		// Every opcode edits whichever row is on top of this stack; initialRow starts as its only
		// entry.
		stackFrameRowStack.push(initialRow);
	    
		IConnection connection = previousStackFrame.getSymbolContext().getConnection();
		IAddress address = initialAddress;
		
	    // Rewinding lets the same DwarfBuffer be decoded again on a later call.
	    instructions.position(0);
	    while(instructions.hasMore()) {
	    	
	    	int code = instructions.readUnsignedByte();
	    	
	    	// When the top two bits are set, they select a primary opcode that packs its operand
	    	// into the low six bits; when they are zero, the whole byte is an extended opcode
	    	// numbered 0 to 22. For example, 0x0C is def_cfa here, while 0x45 goes to the else
	    	// branch as advance_loc by 5. Unlisted codes match no case and are passed over without
	    	// reading operands.
	    	if((code&0xC0)==0) {
	    		
	    		switch(code) {
	    		case 0:
	    			// nop
	    			break;
	    		// set_loc replaces the address outright with an address-size value from the stream
	    		// instead of adding a delta.
	    		case 1:
	    			// DW_CFA_set_loc
	    			address = instructions.readAddress(cie.getAddressSizeInBytes());
	    			if(address.compareTo(stopAddress)>0)
	    				return stackFrameRowStack.peek();
	    			break;
	    		case 2:
	    			// DW_CFA_advance_loc1
	    			long advancement1 = instructions.readUnsignedByte()*cie.getCodeAlignmentFactor();
	    			address = address.addOffset(advancement1);
	    			if(address.compareTo(stopAddress)>0)
	    				return stackFrameRowStack.peek();
	    			break;
	    		case 3:
	    			// DW_CFA_advance_loc2
	    			long advancement2 = instructions.read2UnsignedBytes()*cie.getCodeAlignmentFactor();
	    			address = address.addOffset(advancement2);
	    			if(address.compareTo(stopAddress)>0)
	    				return stackFrameRowStack.peek();
	    			break;
	    		case 4:
	    			// DW_CFA_advance_loc4
	    			long advancement4 = instructions.read4UnsignedBytes()*cie.getCodeAlignmentFactor();
	    			address = address.addOffset(advancement4);
	    			if(address.compareTo(stopAddress)>0)
	    				return stackFrameRowStack.peek();
	    			break;
	    		case 5:
	    			// DW_CFA_offset_extended
	    			long offsetExtendedRegisterID = instructions.readUnsignedLEB128();
	    			// The unsigned operand is scaled by the data alignment factor, so a raw 2 with
	    			// factor -8 puts the saved register at CFA-16.
	    			long offsetExtendedOffset = instructions.readUnsignedLEB128()*cie.getDataAlignmentFactor();
	    			
	    			stackFrameRowStack.peek().setCFAOffsetRegister(getBaseRegister(connection, execContext, parser, offsetExtendedRegisterID), stackFrame, offsetExtendedOffset);
	    			break;
	    		case 6:
	    			// DW_CFA_restore_extended
	    			long restoreExtendedID = instructions.readUnsignedLEB128();
	    			IRegister restoreExtendedRegister = getBaseRegister(connection, execContext, parser, restoreExtendedID);
	    			
	    			// Takes the rule defaultRow holds for this register name, returning the
	    			// register to its starting rule.
	    			stackFrameRowStack.peek().setRegister(restoreExtendedRegister, defaultRow.findRegister(restoreExtendedRegister.getName()));
	    			break;
	    		case 7:
	    			// DW_CFA_undefined
	    			long undefinedRegisterID = instructions.readUnsignedLEB128();
	    			stackFrameRowStack.peek().setUndefinedRegister(getBaseRegister(connection, execContext, parser, undefinedRegisterID));
	    			break;
	    		case 8:
	    			// DW_CFA_same_value
	    			long sameValueID = instructions.readUnsignedLEB128();
	    			stackFrameRowStack.peek().setSameValueRegister(getBaseRegister(connection, execContext, parser, sameValueID), previousStackFrame);
	    			break;
	    		case 9:
	    			// DW_CFA_register
	    			long fromRegisterID = instructions.readUnsignedLEB128();
	    			long toRegisterID = instructions.readUnsignedLEB128();
	    			
	    			// The first operand is the register being described and the second is the
	    			// register that holds its value.
	    			stackFrameRowStack.peek().setRegisterRegister(getBaseRegister(connection, execContext, parser, fromRegisterID), getBaseRegister(connection, execContext, parser, toRegisterID));
	    			break;
	    		case 10:
	    			// DW_CFA_remember_state
	    			StackFrameRegisterRules rememberRules = new StackFrameRegisterRules(previousStackFrame);
	    			rememberRules.setRegisterRules(stackFrameRowStack.peek());
	    			stackFrameRowStack.push(rememberRules);

	    			break;
	    		case 11:
	    			// DW_CFA_restore_state
	    			stackFrameRowStack.pop();
	    			
	    			break;
	    		case 12:
	    			// DW_CFA_def_cfa
	    			if(cie.getVersion()<3&&compilerUsesDataFactor(stackFrame.getSymbolContext(), stopAddress)) {
	    				long defCFARegisterID = instructions.readUnsignedLEB128();
						long defCFAOffset = instructions.readUnsignedLEB128()*-cie.getDataAlignmentFactor();
						stackFrameRowStack.peek().setCallFrameAddress(getBaseRegister(connection, execContext, parser, defCFARegisterID), defCFAOffset);
	    			} else {
	    				long defCFARegisterID = instructions.readUnsignedLEB128();
	    				long defCFAOffset = instructions.readUnsignedLEB128();
	    				stackFrameRowStack.peek().setCallFrameAddress(getBaseRegister(connection, execContext, parser, defCFARegisterID), defCFAOffset);
	    			}
	    			break;
	    		case 13:
	    			// DW_CFA_def_cfa_register
	    			long defCFARegisterID = (int)instructions.readUnsignedLEB128();
	    			stackFrameRowStack.peek().setCallFrameAddress(getBaseRegister(connection, execContext, parser, defCFARegisterID));
	    			break;
	    		case 14:
	    			// DW_CFA_def_cfa_offset
	    			if(cie.getVersion()<3&&compilerUsesDataFactor(stackFrame.getSymbolContext(), stopAddress)) {
	    				long defCFAOffset = instructions.readUnsignedLEB128()*-cie.getDataAlignmentFactor();
	    				stackFrameRowStack.peek().setCallFrameAddress(defCFAOffset);
	    			} else {
	    				long defCFAOffset = instructions.readUnsignedLEB128();
	    				stackFrameRowStack.peek().setCallFrameAddress(defCFAOffset);
	    			}
	    			break;
	    		case 15:
	    			// DW_CFA_def_cfa_expression
	    			long expressionBlockLengthCFA = instructions.readUnsignedLEB128();
	    			DwarfBuffer expressionBufferCFA = instructions.readBlock(expressionBlockLengthCFA);
	    			// The CFA rule becomes a DwarfStackExpression over the length-prefixed block
	    			// instead of a register plus an offset.
	    			stackFrameRowStack.peek().setCallFrameAddress(new DwarfStackExpression(expressionBufferCFA));
	    			break;
	    		case 16:
	    			// DW_CFA_expression
	    			long expressionRegisterID = instructions.readUnsignedLEB128();
	    			long expressionBlockLength = instructions.readUnsignedLEB128();
	    			DwarfBuffer expressionBuffer = instructions.readBlock(expressionBlockLength);
	    			stackFrameRowStack.peek().setExpressionRegister(getBaseRegister(connection, execContext, parser, expressionRegisterID), stackFrame, new DwarfStackExpression(expressionBuffer));
	    			break;
	    		case 17:
	    			// DW_CFA_offset_extended_sf
	    			long offsetExtendedSFRegisterID = instructions.readUnsignedLEB128();
	    			// The _sf forms read a signed LEB128 before scaling, so a negative scaled
	    			// offset can be encoded directly.
	    			long offsetExtendedSFOffset = instructions.readSignedLEB128()*cie.getDataAlignmentFactor();
	    			
	    			stackFrameRowStack.peek().setCFAOffsetRegister(getBaseRegister(connection, execContext, parser, offsetExtendedSFRegisterID), stackFrame, offsetExtendedSFOffset);
	    			break;
	    		case 18:
	    			// DW_CFA_def_cfa_sf
	    			long defCFASFRegisterID = instructions.readUnsignedLEB128();
    				// Example: a signed operand of -2 with factor 4 gives -8; under CIE versions
    				// below 4 this becomes 8, and from version 4 on it stays -8.
    				long defCFASFOffset = instructions.readSignedLEB128()*cie.getDataAlignmentFactor();
    				if(cie.getVersion()<4) {
    					// In earlier DWARF specifications the factor was always positive
    					if(defCFASFOffset<0)
    						defCFASFOffset = -defCFASFOffset;
    				}
    				stackFrameRowStack.peek().setCallFrameAddress(getBaseRegister(connection, execContext, parser, defCFASFRegisterID), defCFASFOffset);
	    			break;
	    		case 19:
	    			// DW_CFA_def_cfa_offset_sf
	    			long defCFAOffsetSFOffset = instructions.readSignedLEB128()*cie.getDataAlignmentFactor();
    				if(cie.getVersion()<4) {
    					// In earlier DWARF specifications the factor was always positive
    					if(defCFAOffsetSFOffset<0)
    						defCFAOffsetSFOffset = -defCFAOffsetSFOffset;
    				}
    				stackFrameRowStack.peek().setCallFrameAddress(defCFAOffsetSFOffset);
	    			break;
	    		case 20:
	    			// DW_CFA_val_offset
	    			long valOffsetRegisterID = instructions.readUnsignedLEB128();
	    			// val_offset records the register's value itself as CFA plus the offset, which
	    			// is why it calls setCFAOffsetValueRegister rather than setCFAOffsetRegister.
	    			long valOffsetOffset = instructions.readUnsignedLEB128()*cie.getDataAlignmentFactor();
	    			stackFrameRowStack.peek().setCFAOffsetValueRegister(getBaseRegister(connection, execContext, parser, valOffsetRegisterID), stackFrame, valOffsetOffset);
	    			break;
	    		case 21:
	    			// DW_CFA_val_offset_sf
	    			long valOffsetSFRegisterID = instructions.readUnsignedLEB128();
	    			long valOffsetSFOffset = instructions.readSignedLEB128()*cie.getDataAlignmentFactor();
	    			stackFrameRowStack.peek().setCFAOffsetValueRegister(getBaseRegister(connection, execContext, parser, valOffsetSFRegisterID), stackFrame, valOffsetSFOffset);
	    			break;
	    		case 22:
	    			// DW_CFA_val_expression
	    			long valExpressionRegisterID = instructions.readUnsignedLEB128();
	    			long valExpressionBlockLength = instructions.readUnsignedLEB128();
	    			DwarfBuffer valExpressionBuffer = instructions.readBlock(valExpressionBlockLength);
	    			stackFrameRowStack.peek().setExpressionRegister(getBaseRegister(connection, execContext, parser, valExpressionRegisterID), stackFrame, new DwarfStackExpression(valExpressionBuffer));
	    			break;
	    		}
	    	} else {
    			switch(code&0xC0) {
    			case 0x40:{
	    			// DW_CFA_advance_loc
	    			long increment = (code&0x3F)*cie.getCodeAlignmentFactor();
	    			address = address.addOffset(increment);
	    			if(address.compareTo(stopAddress)>0)
	    				return stackFrameRowStack.peek();
	    			break;}
    			case 0x80: {
    				// DW_CFA_offset
    				long offsetRegisterID = (code&0x3F);
					long offset = instructions.readUnsignedLEB128()*cie.getDataAlignmentFactor();
    				stackFrameRowStack.peek().setCFAOffsetRegister(getBaseRegister(connection, execContext, parser, offsetRegisterID), stackFrame, offset);
	    			break;}
    			case 0xC0: {
    				// DW_CFA_restore
    				long registerID = code&0x3F;
	    			IRegister restoreRegister = getBaseRegister(connection, execContext, parser, registerID);
	    			stackFrameRowStack.peek().setRegister(restoreRegister, defaultRow.findRegister(restoreRegister.getName()));
	    		}
    			}
	    	}
	    }
	    
	    // Reaching the end of the stream without passing stopAddress means the last row built
	    // covers stopAddress.
	    return stackFrameRowStack.peek();
	}
	
	/**
	 * Decides from the producer string of the compilation unit that encloses the function at
	 * address. It returns false when no function symbol is found, when no compilation-unit parent
	 * exists, or when that unit has no producer. Only the first function symbol returned is
	 * examined, and the parent walk stops at the first compilation unit it meets.
	 */
	private boolean compilerUsesDataFactor(ISymbolContext symbolContext, IAddress address) throws DebugException {
		// Older ARM compilers (RVCT, ADS, Norcroft) emit a CFA offset that has to be multiplied by the
		// negated data alignment factor; they are recognised by the producer of the compilation unit
		boolean usesDataFactor = false;
    	List<IAddressRangeSymbol> symbols = symbolContext.getSymbolTable().findSymbolsByAddress(address, SymbolFilterFactory.FUNCTION_FILTER);
    	if(!symbols.isEmpty()) {
	    	for(IScopeSymbol parent = symbols.get(0).getParentSymbol(); parent!=null; parent = parent.getParentSymbol())
	    	{
	    		if(parent.getKind() == SymbolKinds.COMPILATION_UNIT)
	    		{
	    			ICompilationUnitSymbol compUnit = parent.asCompilationUnitSymbol();
	    			if(compUnit.hasProducer())
	    			{
	    				String producer = compUnit.getProducer();
	    				// Matching is by prefix, so any text after these strings still matches.
	    				if(producer.startsWith("ARM C/C++ Compiler, RVCT") || 
	    						producer.startsWith("ARM/Thumb C/C++ Compiler, RVCT") || 
	    						producer.startsWith("ARM C++ Compiler, RVCT") || 
	    						producer.startsWith("Thumb C++ Compiler, RVCT") || 
	    						producer.startsWith("ARM C Compiler, RVCT") || 
	    						producer.startsWith("Thumb C Compiler, RVCT") || 
	    						producer.startsWith("ARM/Thumb Macro Assembler vsn RVCT") || 
	    						producer.startsWith("ARM/Thumb Macro Assembler, RVCT") ||
	    						producer.startsWith("ARM C++ Compiler, ADS") ||
	    						producer.startsWith("Thumb C++ Compiler, ADS") ||
	    						producer.startsWith("ARM C Compiler, ADS") ||
	    						producer.startsWith("Thumb C Compiler, ADS") ||
	    						producer.startsWith("ARM/Thumb Macro Assembler vsn ADS") ||
	    						producer.startsWith("Norcroft  ARM C++") || // Note: This is actually two spaces
	    						producer.startsWith("Norcroft  ARM C") || // Note: This is actually two spaces
	    						producer.startsWith("Norcroft  Thumb C") || // Note: This is actually two spaces
	    						producer.startsWith("ARM AOF Macro Assembler")) {
	    					usesDataFactor = true;
	    				}
	    			}
	    			break;
	    		}
	    	}
    	}
    	return usesDataFactor;
	}
	
	/**
	 * Packs longVal into eight bytes, most significant first: the low byte goes to index 7 and
	 * each shift moves the next byte into place, so 0x0102 yields 00 00 00 00 00 00 01 02.
	 */
	protected byte[] getBytesFromLong(long longVal) throws TargetException, DebugException
	{
		byte[] result = new byte[8];
		long copy = longVal;
		
		for (int i=0; i<result.length; i++)
		{
			result[result.length - 1 - i] = (byte) (copy & 0xFF);
			copy >>= Byte.SIZE;
		}
		
		return result;
	}
	
	/**
	 * Maps a DWARF register number to a name through the parser's provider, then looks that name
	 * up in the register context for execContext. A name the context lacks yields a
	 * DwarfUnfoundRegister with the same name, so decoding can continue and the failure only shows
	 * when that register's value or size is requested.
	 */
	private IRegister getBaseRegister(IConnection connection, IExecutionContext execContext, DwarfParser parser, long registerID) throws RegisterNotFoundException, FeatureNotSupportedException, DebugException {
		IRegisterName registerName = parser.getRegisterNameProvider().lookupName(registerID);
		try {
			return connection.getRegisterContext(execContext).findRegister(registerName);
		}
		catch(RegisterNotFoundException e) {
			return new DwarfUnfoundRegister(registerName.getName());
		}
	}
}
