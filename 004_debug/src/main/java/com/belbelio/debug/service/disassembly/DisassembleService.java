/*
 * Disassembles instructions around an address and wraps each engine result as a
 * DisassembledInstruction, which also resolves the registers and variables that instruction uses.
 * Each call fills in a missing execution context, passes the DATA instruction set on as null, and
 * flushes the memory cache if asked. It then runs the disassembler inside an engine task on the
 * proxy's connection, with a fresh code-object symbol resolver. The address-space overload only
 * builds an address and delegates, and instruction-set listing leaves out the DATA entry.
 */
package com.belbelio.debug.service.disassembly;

import com.belbelio.debug.core.engine.symbols.CodeObjectSymbolResolver;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.instructions.IDisassemblyDetails;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolResolver;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.InstructionSets;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.IDebugService;

import java.util.ArrayList;
import java.util.List;

public class DisassembleService implements IDisassembleService {

	private final DebugServiceProxy proxy;
	
	public DisassembleService(DebugServiceProxy proxy){
		this.proxy = proxy;
	}

	@Override
	public IDisassembledInstruction[] disassemble(
			final IExecutionContext execContext, final IAddress address,
			final int numOpCodesForward, final int numOpCodesBackward,
			final IInstructionSet instrSet, final ByteOrder endianness,
			final int accessWidth, final boolean provideAdditionalInformation,
			final boolean useImageIfAvailable, final boolean useCache) throws DebugException {
		
		// A null execution context falls back to the interpreter's current one, so callers may
		// pass null to mean the current context.
		final IExecutionContext context = execContext == null ? proxy.getInterpreterState().getCurrentExecutionContext() : execContext;
		// The DATA set reaches the disassembler as null rather than as an instruction set,
		// matching its removal in listInstructionSets.
		final IInstructionSet insSet = InstructionSets.DATA.equals(instrSet) ? null : instrSet;
		
		final IConnection connection = proxy.getConnection();
		final CodeObjectSymbolResolver resolver = new CodeObjectSymbolResolver(connection);
		
		// The flush runs before the task, so with useCache false the cached regions are dropped
		// before this disassembly reads memory.
		if(!useCache){
			connection.getMemoryContext().getMemoryManager().flushAllCachedRegions();
		}
		
		IDisassemblyDetails[] result = connection.execute(new IEngineTask<DebugException, IDisassemblyDetails[]>(){
			@Override
			public IDisassemblyDetails[] run() throws DebugException {			
				// The disassembler takes the backward count before the forward count, the reverse
				// of this method's parameter order; swapping them here would disassemble the wrong
				// side of the address.
				return connection.getDisassembler().disassemble(context, (ISymbolResolver) resolver, insSet, endianness, accessWidth, address, numOpCodesBackward, numOpCodesForward, provideAdditionalInformation, useImageIfAvailable);
			}});
		
		DisassembledInstruction[] convertedResult = new DisassembledInstruction[result.length];
		// The symbol context is fetched once and shared by every wrapped instruction.
		ISymbolContext symbolContext = connection.getSymbolContext(context);
		for(int i = 0; i < result.length; i++){
			// Null entries from the disassembler stay null, so the output array keeps the length
			// and positions of the engine result.
			if(result[i] != null){
				convertedResult[i] = new DisassembledInstruction(result[i], proxy, context, symbolContext);
			}else{
				convertedResult[i] = null;
			}
		}
		
		return convertedResult;
	}

	@Override
	public IDisassembledInstruction[] disassemble(
			final IExecutionContext execContext, final IAddressSpace addressSpace,
			final long addressOffset, final int numOpCodesForward,
			final int numOpCodesBackward, final IInstructionSet instrSet,
			final ByteOrder endianness, final int accessWidth,
			final boolean provideAdditionalInformation, final boolean useImageIfAvailable, 
			final boolean useCache) throws DebugException {

		// The offset becomes an address in the given space; a null execution context is still
		// resolved by the delegate.
		IAddress address = proxy.getConnection().getAddressFactory().createAddress(addressSpace, addressOffset);
		return disassemble(execContext, address, numOpCodesForward, numOpCodesBackward, instrSet, endianness, accessWidth, provideAdditionalInformation, useImageIfAvailable, useCache);
	}

	@Override
	public IDebugService getDebugService() {
		return this.proxy.getDebugService();
	}

	@Override
	public List<IInstructionSet> listInstructionSets(IExecutionContext execContext) throws DebugException {		
		List<IInstructionSet> rawInstSets = this.proxy.getConnection().getDisassembler().listInstructionSets(execContext);
		List<IInstructionSet> result = new ArrayList<IInstructionSet>();
		
		for(IInstructionSet rawInstSet : rawInstSets){			
			// Only the DATA entry is removed, and the remaining sets keep their order.
			if(!rawInstSet.equals(InstructionSets.DATA)){
				result.add(rawInstSet);
			}
		}
		
		return result;
	}

}
