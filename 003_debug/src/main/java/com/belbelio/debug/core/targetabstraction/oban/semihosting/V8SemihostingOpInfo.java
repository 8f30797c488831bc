/*
 * Decides once, at construction, whether a stop is a semihosting request. If it is, the
 * constructor also fixes the op number, resume address, marshaller, command and completion
 * handler. A stop counts when a saved status register exists and the stop address is in the trap
 * set. Failing that, it counts when the 32-bit word at the stop address equals a fixed encoding.
 * In the trap-set case the saved status chooses between 64-bit and 32-bit conventions; the
 * instruction case always uses 64-bit ones. Every getter only returns these fields.
 */
package com.belbelio.debug.core.targetabstraction.oban.semihosting;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.memory.ICodeMemoryAccess;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.semihosting.ICommandCompletionHandler;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ObanConstants;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ObanRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.arm.semihosting.ARMSemihostingCommandFactory;
import com.belbelio.debug.core.targetabstraction.oban.ObanTargetAbstraction;
import com.belbelio.debug.os.semihosting.ISemihostingMarshaller;
import com.belbelio.debug.os.semihosting.ISemihostingReturnInfo;
import com.belbelio.debug.os.semihosting.commands.ISemihostingCommand;

import java.util.Set;

/**
 * A class for determining whether a stop is a semihosting request, and in what state, and the commands and command
 * handler that can handle that request.
 */
public class V8SemihostingOpInfo implements ISemihostingReturnInfo {

	/**
	 * Compared with the zero-extended 32-bit word read at the stop address.
	 */
	private static final long OBAN_SH_HLT_ENCODING = 0xD45E0000L;
	private final boolean isSemihostingOp;
	private final ICommandCompletionHandler completionHandler;
	private final long opNumber;
	private final IAddress returnAddress;
	private final ISemihostingMarshaller marshaller;
	/**
	 * Left null when the stop is not a semihosting operation, because only the two semihosting
	 * branches assign it.
	 */
	private ISemihostingCommand command;

	/**
	 * @param connection
	 * @param execContext
	 * @param ta
	 * @param event
	 *            the stop event
	 * @param semihostingTrapAddresses
	 * @param a64Factory
	 * @param a32Factory
	 * @throws DebugException
	 */
	public V8SemihostingOpInfo(IConnection connection, IExecutionContext execContext, ObanTargetAbstraction ta,
			final IExecutionStatus event, final Set<IAddress> semihostingTrapAddresses,
			AArch64CommandFactory a64Factory, ARMSemihostingCommandFactory a32Factory) throws DebugException {

		IAddress stopAddress = event.getStopAddress().getAddress();

		IRegisterContext registerContext = connection.getRegisterContext(execContext);
		IRegister spsrReg = ta.getSavedProcessorStatusRegister(execContext);
		// Both a saved status register and a stop address in the trap set are required; if either
		// is missing, the code falls back to reading the instruction.
		if (spsrReg != null && semihostingTrapAddresses.contains(stopAddress)) {
			// we've hit an ARMv8 vector table entry

			isSemihostingOp = true;

			long spsr = spsrReg.getValueAsLong(execContext);

			// A clear nRW bit means the trapped code was in 64-bit state; with the bit set, the
			// 32-bit branch is taken.
			boolean from64BitMode = (spsr & ObanConstants.CPSR_nRW_BIT) == 0;

			IRegister elr = ta.getCurrentELR(execContext, registerContext);

			// The op number is read from X0 whichever state the trap came from.
			opNumber = registerContext.findRegister(ObanRegisterNames.X0).getValueAsLong(execContext);

			if (from64BitMode) {
				// Execution resumes after the trapping instruction, so ELR 0x80000 gives a return
				// address of 0x80004.
				returnAddress = stopAddress.getAddressSpace().createAddress(elr.getValueAsLong(execContext) + 4);
				marshaller = new AArch64SemihostingMarshaller(connection, ta, 8);
				command = a64Factory.getCommand(opNumber);
			} else {
				// In 32-bit state ELR is used unchanged, with no offset added.
				returnAddress = stopAddress.getAddressSpace().createAddress(elr.getValueAsLong(execContext));
				// This is the same X0/X1 marshaller but with 4-byte words, and commands come from
				// the 32-bit factory.
				marshaller = new AArch64SemihostingMarshaller(connection, ta, 4);
				command = a32Factory.getCommand(opNumber);
			}

			// The raw saved status is passed along so the handler can write it back into CPSR when
			// the op completes.
			completionHandler = new V8TrappedDebuggerBkptCompletionHandler(connection, ta, execContext, returnAddress,
					spsr);
		} else {

			// This is reached only when the trap-set test fails, and costs one 32-bit code memory
			// read per such stop.
			if (getInstruction(connection, execContext, stopAddress) == OBAN_SH_HLT_ENCODING) {

				// we've hit a HLT instruction used in HLT based semihosting

				isSemihostingOp = true;
				// Execution resumes 4 bytes on; returnToHlt in the handler subtracts 4 to get back
				// to the instruction.
				returnAddress = stopAddress.addOffset(4);

				opNumber = registerContext.findRegister(ObanRegisterNames.X0).getValueAsLong(execContext);
				// This path always uses 8-byte words and the AArch64 factory.
				marshaller = new AArch64SemihostingMarshaller(connection, ta, 8);
				command = a64Factory.getCommand(opNumber);
				completionHandler = new V8TrappedHltCompletionHandler(connection, execContext, returnAddress);
			} else {
                // Not semihosting: the op number is -1, and the handler, return address and
                // marshaller are null.
                isSemihostingOp = false;
                opNumber = -1;
                completionHandler = null;
				returnAddress = null;
				marshaller = null;
			}
        }
    }

    /**
     * Reads the instruction at the given address for a given engine context.
     * 
     * @param address
     * 
     * @return the instruction
     * @throws DebugException
     */
    private long getInstruction(IConnection connection, IExecutionContext execContext, IAddress address)
    		throws DebugException {
        final ICodeMemoryAccess cma = connection.getCodeMemoryAccess();

        // The mask keeps only the low 32 bits as an unsigned value, so a word with its top bit set
        // equals the positive long constant instead of a sign-extended negative.
        return (0xFFFFFFFFL & cma.readMemory32(execContext, address));
    }

	/**
	 * Returns the constructor's decision; nothing is recomputed on each call.
	 */
	@Override
	public boolean isSemihostingOperation() throws DebugException {
		return isSemihostingOp;
	}

	@Override
	public IAddress getReturnAddress() throws DebugException {
		return returnAddress;
	}

	@Override
	public ICommandCompletionHandler getCompletionHandler() throws DebugException {
		return completionHandler;
	}

	@Override
	public ISemihostingMarshaller getMarshaller() {
		return this.marshaller;
	}

	@Override
	public long getOpNumber() {
		return opNumber;
	}

	@Override
	public ISemihostingCommand getCommand() {
		return command;
	}

}
