/*
 * Snapshot of one disassembled instruction, copied from the engine's details when it is built. The
 * constructor also turns the registers the instruction uses into RegisterValue objects. It matches
 * local variables whose location is one of those registers into Variable objects, doing both right
 * away with the proxy and execution context it is given. When the engine reports no register set,
 * both sets stay null to mark that information as unsupported.
 */
package com.belbelio.debug.service.disassembly;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.instructions.IDisassemblyDetails;
import com.belbelio.debug.core.interfaces.registers.DisplayFormat;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.registers.RegisterValue;
import com.belbelio.debug.service.registers.RegisterValueService;
import com.belbelio.debug.service.variables.Variable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DisassembledInstruction implements IDisassembledInstruction {

	private final ByteOrder byteOrder;
	private final IAddress address;
	private final String disassembly;
	/**
	 * Holds the raw bytes read at the address; only the first instructionSize bytes are exposed.
	 */
	private final byte[] memoryAtAddress;
	private final int instructionSize;
	private final List<String> labels;
	private final Set<RegisterValue> registers;
	private final Set<Variable> variables;
	private final String opcode;
	private final IInstructionSet instSet;
	
	public DisassembledInstruction(IDisassemblyDetails details, DebugServiceProxy proxy, 
			IExecutionContext execContext, ISymbolContext context) throws DebugException{
		
		this.byteOrder = details.getByteOrder();
		this.address = details.getDisassembledInstructionAddress();
		this.disassembly = details.getDisassembly();
		this.memoryAtAddress = details.getMemoryAtAddress();
		this.instructionSize = details.getInstructionSize();
		this.opcode = details.getOpCode();
		this.labels = details.getLabels();
		this.instSet = details.getInstructionSet();		
		// These calls come last because getVariablesUsed reads this.address, which must already be
		// assigned.
		this.registers = getRegistersUsed(details, proxy, execContext, context);
		this.variables = getVariablesUsed(details, proxy, execContext, context);
	}
	
	@Override
	public ByteOrder getByteOrder() {
		return this.byteOrder;
	}

	@Override
	public IAddress getDisassembledInstructionAddress() {
		return this.address;
	}

	@Override
	public String getDisassembly() {
		return this.disassembly;
	}

	@Override
	public byte[] getMemoryAtInstructionAddress() {
		// Returns a copy of the first instructionSize bytes so callers cannot change the stored
		// array; with size 4, a 4-byte array is returned even if more memory was read.
		byte[] copy = new byte[this.instructionSize];
		System.arraycopy(this.memoryAtAddress, 0, copy, 0, this.instructionSize);
		return copy;
	}

	@Override
	public int getInstructionSize() {
		return this.instructionSize;
	}

	@Override
	public List<String> getLabels() {
		return this.labels;
	}

	@Override
	public Set<RegisterValue> getRegistersUsedByInstruction() {
		return this.registers;
	}

	@Override
	public Set<Variable> getVariablesUsedByInstruction() {
        return this.variables;
	}

	@Override
	public String toString() {
		return this.address + " " + this.disassembly;
	}

	@Override
	public String getOpcode() {
		return this.opcode;
	}

	@Override
	public IInstructionSet getInstructionSet() {
		return this.instSet;
	}

	private Set<RegisterValue> getRegistersUsed(IDisassemblyDetails details, DebugServiceProxy proxy, 
			IExecutionContext execContext, ISymbolContext context) throws DebugException {
		
		Set<IRegister> engineRegisters = details.getRegistersUsedByInstruction();
		
		// Null means the engine does not report register usage, and it is passed on as null rather
		// than as an empty set so callers can tell the two cases apart.
		if(engineRegisters == null){
			return null;
		}
		Set<RegisterValue> registers = new HashSet<RegisterValue>();
		
		for(IRegister register : engineRegisters){
			// Registers without a symbol are skipped because RegisterValue is built from that
			// symbol; access flags and display format come from RegisterValueService.
			if(register.getProperties().hasSymbol()){
				boolean readAccess = RegisterValueService.getReadAccess(register);
				boolean writeAccess = RegisterValueService.getWriteAccess(register);
				DisplayFormat displayFormat = RegisterValueService.getPreferedDisplayFormat(register);
				registers.add(new RegisterValue(proxy, execContext, register.getProperties().getSymbol(), readAccess, writeAccess, displayFormat));
			}
		}
		
        return registers;
	}

	/**
	 * Finds the locals at this instruction's address and keeps only those whose location,
	 * evaluated at this address, is a register the instruction uses. A local held in such a
	 * register becomes a Variable, while one held in memory or in an unused register is dropped.
	 */
	private Set<Variable> getVariablesUsed(IDisassemblyDetails details, DebugServiceProxy proxy, 
			IExecutionContext execContext, ISymbolContext context) throws DebugException{
		
		Set<IRegister> engineRegisters = details.getRegistersUsedByInstruction();
		
		if(engineRegisters == null){
			return null;
		}
		
		List<ISymbol> locals = SymbolUtil.findLocalVariables(context, this.address);

		Set<Variable> variables = new HashSet<Variable>();
		for(ISymbol local : locals){
			if(local.getProperties().hasLocation()){
				ITypeSymbol type = local.getProperties().getType();

				// Use the location of the variable, only supporting registers at the moment
				ISymbolContext instructionContext = new InstructionLocalSymbolContext(proxy.getConnection(), this.address, context.getExecutionContext());
				// The location is evaluated through a context fixed to this instruction's address,
				// so locations that depend on the program address resolve for this instruction; a
				// new context is built for each local.
				IExpressionValue value = local.getProperties().getLocation(instructionContext, type);
				ILocation location =  value.getLocation();
				if(location.getKind() == ILocation.LocationKind.LOCATION_REGISTER){
					IRegister register = location.getRegister();
					// A local counts only if the register its location names is in the set the
					// engine listed for this instruction.
					if(engineRegisters.contains(register)){
						boolean readAccess = RegisterValueService.getReadAccess(register);
						boolean writeAccess = RegisterValueService.getWriteAccess(register);
						DisplayFormat displayFormat = RegisterValueService.getPreferedDisplayFormat(register);
						
						variables.add(new Variable(proxy, execContext, local, readAccess, writeAccess, displayFormat));						
					}				
				}
			}
		}
        return variables;
	}
}
