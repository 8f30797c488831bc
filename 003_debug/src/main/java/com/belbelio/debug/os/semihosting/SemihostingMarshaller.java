/*
 * Moves semihosting call data between the debugger and a target stopped in a context. Arguments
 * are read from a parameter block whose address is held in the parameter register. Results go back
 * either into the result register or into target memory. Whole words pass through readWord and
 * writeWord, which choose 64-bit or 32-bit memory access from the word size set at construction.
 * Each call builds addresses in the execution address space of the context it is given, and
 * subclasses supply only the registers and the word size.
 */
package com.belbelio.debug.os.semihosting;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public abstract class SemihostingMarshaller implements ISemihostingMarshaller {
	
	
	private final IConnection connection;
	private final ITargetAbstraction targetAbstraction;
	private final IRegisterName resultReg;
	private final IRegisterName paramReg;
	/**
	 * Word size in bytes. A value of 8 selects 64-bit memory access and any other value selects
	 * 32-bit access; it is also the stride between consecutive words.
	 */
	private final int wordSizeInBytes;
	

	protected SemihostingMarshaller(IConnection connection, ITargetAbstraction targetAbstraction, IRegisterName resultReg, IRegisterName paramPointerReg, int wordSize) {
		this.connection = connection;
		this.targetAbstraction = targetAbstraction;
		this.resultReg = resultReg;
		this.paramReg = paramPointerReg;
		this.wordSizeInBytes = wordSize;
	}

	/**
	 * Writes the register through the target abstraction's registerWriteWithNoEvent rather than
	 * through the register object itself.
	 */
	public void setResult(IExecutionContext execContext, long result) throws DebugException {
		setRegValue(resultReg ,execContext, result);
	}

	/**
	 * Writes each value as one word at consecutive addresses. With a word size of 4 and three
	 * values at 0x100, the words land at 0x100, 0x104 and 0x108; an empty array writes nothing.
	 */
	public void writeResult(IExecutionContext execContext, IAddress address, long buf[]) throws DebugException {
		for (long value : buf) {
			writeWord(execContext, address, value);
			address = address.addOffset(wordSizeInBytes); 
		}
	}

	
	/**
	 * Writes the string at address, then fills the first two words of the parameter block with
	 * that address and the string length plus one, so "abc" records 4. The block is found by
	 * reading the parameter register again.
	 */
	public void writeResult(IExecutionContext execContext, IAddress address, String str) throws DebugException {
		connection.getDataMemoryAccess().writeString(execContext, address, str);
		IAddress structAddr = createAddress(execContext, connection.getRegisterContext(execContext).findRegister(paramReg).getValueAsLong(execContext));
		writeWord(execContext, structAddr, address.getAddress());
		writeWord(execContext, structAddr.addOffset(wordSizeInBytes), str.length()+1);
	}

	
	/**
	 * Reads number words from the parameter block. The index is widened to long before it is
	 * multiplied by the word size, so the offset cannot overflow int; a number of zero gives an
	 * empty array.
	 */
	public long[] getParameters(IExecutionContext execContext, int number) throws DebugException {
		long offset = connection.getRegisterContext(execContext).findRegister(paramReg).getValueAsLong(execContext);
		IAddress address = createAddress(execContext, offset);
		long[] carpet = new long[number];
		for (int i = 0; i < number; i++) {
			carpet[i] = readWord(execContext, address.addOffset((long) wordSizeInBytes * i));
		}
		return carpet;
	}
	
	
	public char getCharParameter(IExecutionContext execContext) throws DebugException {
		long offset = connection.getRegisterContext(execContext).findRegister(paramReg).getValueAsLong(execContext);
		IAddress address = createAddress(execContext, offset);
		return connection.getDataMemoryAccess().readChar(execContext, address);
	}

	
	/**
	 * Returns the register value itself, whereas the other getters treat it as an address and read
	 * the target memory it points to.
	 */
	public long getParameter(IExecutionContext execContext) throws DebugException {
		return connection.getRegisterContext(execContext).findRegister(paramReg).getValueAsLong(execContext);
	}

	
	/**
	 * Reads a null-terminated string starting at the address held in the parameter register.
	 */
	public String getStringParameter(IExecutionContext execContext) throws DebugException {
		long offset = connection.getRegisterContext(execContext).findRegister(paramReg).getValueAsLong(execContext);
		IAddress address = createAddress(execContext, offset);
		return connection.getDataMemoryAccess().readNullTermString(execContext, address);
	}
	
	protected void writeWord(IExecutionContext execContext, IAddress addr, long value) throws DebugException {
		IMemoryAccess dma = connection.getDataMemoryAccess();
		if (wordSizeInBytes == 8) {
			dma.writeMemory64(execContext, addr, value);
		} else {
			dma.writeMemory32(execContext, addr, value);
		}
	}

	protected long readWord(IExecutionContext execContext, IAddress addr) throws DebugException {
		IMemoryAccess dma = connection.getDataMemoryAccess();
		if (wordSizeInBytes == 8) {
			return dma.readMemory64(execContext, addr);
		} else {
			return dma.readMemory32(execContext, addr);
		}
	}
	
	private void setRegValue(IRegisterName regName, IExecutionContext execContext, long value) throws DebugException {
		IRegister register = connection.getRegisterContext(execContext).findRegister(regName);
		targetAbstraction.registerWriteWithNoEvent(register, execContext, value);
	}
	
	private IAddress createAddress(IExecutionContext execContext, long value) throws DebugException {
		IAddressSpace addressSpace = connection.getExecutionState().getExecutionAddressSpace(execContext);
		return connection.getAddressFactory().createAddress(addressSpace, value);
	}
	
}
