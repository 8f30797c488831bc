/*
 * Classifies one stop of an ARM core as a semihosting request or not. If it is one, the class
 * captures the return address, the operation number from R0, the matching command and an ARM
 * marshaller. All decisions are made once in the constructor and stored in final fields; the
 * getters only return them. For ARMv7-M and ARMv6-M it decodes the instruction at the stop
 * address. For other architectures it first requires an SVC vector breakpoint hit or a stop at a
 * given semihosting address, then decodes the instruction just before the R14_SVC return address.
 */
package com.belbelio.debug.core.targetabstraction.arm.semihosting;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.semihosting.ICommandCompletionHandler;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMBreakpointConditions;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv6M;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv7M;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.arm.ARMTargetAbstraction;
import com.belbelio.debug.os.semihosting.ISemihostingMarshaller;
import com.belbelio.debug.os.semihosting.ISemihostingReturnInfo;
import com.belbelio.debug.os.semihosting.SemihostingMarshaller;
import com.belbelio.debug.os.semihosting.commands.ISemihostingCommand;

import java.util.List;
import java.util.Set;

/**
 * This class determines if the supplied execution status is for a semihosting operation, and, if so, information about the
 * semihosting operation.
 */
public class ARMSemihostingOpInfo implements ISemihostingReturnInfo {
	
	/**
	 * Only SemihostingSVC changes the outcome; UserSVC marks an ordinary SVC and None anything
	 * else, and both count as not semihosting.
	 */
	private enum SVCType {None, SemihostingSVC, UserSVC};
	
	private final IConnection connection;
	private final boolean isSemihostingOperation;
	private final ISemihostingCommand command;
	private final long opNumber;
	private final IAddress returnAddress;
	private final SemihostingMarshaller marshaller;
	private final IExecutionContext execContext;
	private final ARMTargetAbstraction targetAbstraction;
	
	/**
	 * Compared against the low 24 bits of an ARM-state instruction.
	 */
	private static final long ARM_SEMIHOSTING_SVC_NUMBER = 0x123456;
	/**
	 * Compared against the low byte of a Thumb SVC or BKPT instruction.
	 */
	private static final long THUMB_SEMIHOSTING_SVC_NUMBER = 0xab;
	
	/**
	 * A constructor
	 * @param connection
	 * @param execContext
	 * @param ta
	 * @param event
	 * @param semihostingSVCAddresses
	 * @param commandFactory
	 * @throws DebugException
	 */
	public ARMSemihostingOpInfo(IConnection connection, IExecutionContext execContext, ARMTargetAbstraction ta, IExecutionStatus event, Set<IAddress> semihostingSVCAddresses, ARMSemihostingCommandFactory commandFactory) throws DebugException {
		this.connection = connection;
		this.execContext = execContext;
		this.targetAbstraction = ta;
		
		IArchitecture arch = ta.getArchitecture(execContext);
		if (arch instanceof ArchitectureARMv7M || arch instanceof ArchitectureARMv6M) {
			// On these architectures the stop is at the trigger instruction itself, so the return
			// address is one instruction further on. For example, a stop at 0x1000 with size 2
			// returns to 0x1002.
			int instructionSize = getInstructionSize(execContext);
			IAddress stopAddress = event.getStopAddress().getAddress();
			long instruction = getInstruction(execContext, stopAddress, instructionSize);
			SVCType instructionType = isSemihostingInstruction(execContext, instruction, instructionSize);
			isSemihostingOperation = instructionType == SVCType.SemihostingSVC;
			if (isSemihostingOperation) {
				returnAddress = stopAddress.addOffset(instructionSize);
				marshaller = new ARMSemihostingMarshaller(connection, ta);
			} else {
				returnAddress = null;
				marshaller = null;
			}
		} else {
			// Either test is enough; if neither holds, the stop is not semihosting and no
			// registers or memory are read.
			if (isSVCBreakpoint(event) || isAtSVCAddress(event, semihostingSVCAddresses)) { // Did we stop due to an SVC ?
				// Get the translation instruction size
				int instructionSize = getInstructionSize(execContext);

				// obtain the SVC return location from r14_SVC
				IRegister r14SvcRegister = connection.getRegisterContext(execContext).findRegister(ARMRegisterNames.R14_SVC);
				// R14_SVC points just past the SVC, so the SVC itself is one instruction back. For
				// example, with R14_SVC at 0x8004 in Thumb state, the SVC is the halfword at
				// 0x8002.
				long svcInstruction = r14SvcRegister.getValueAsLong(execContext);
	
				// obtain the instruction at the SVC location
				IAddressFactory fact = connection.getAddressFactory();
				IAddressSpace trapSpace = event.getStopAddress().getAddress().getAddressSpace();
				IAddress addr = null;
				try {
					// The address is built in the stop's address space; a failure is rethrown with
					// the register name and the computed value in the message.
					addr = fact.createAddress(trapSpace, svcInstruction - instructionSize);
				} catch (DebugException ex) {
					throw new DebugException(Messages.INVALID_ADDRESS_LOCATION.format(r14SvcRegister.getName().getCanonicalName() + "(" + (svcInstruction - instructionSize) + ")"), ex);
				}
				long instruction = getInstruction(execContext, addr, instructionSize);

				// check for a semihosting SVC
				SVCType instructionType = isSemihostingInstruction(execContext, instruction, instructionSize);
				if (instructionType == SVCType.SemihostingSVC) {
					// Handle the case where there is a user breakpoint at the returned address after a semihosting call
					// If that user breakpoint causes the core to stop, the SVC breakpoint is lost
					// and we need to check if it is still there to see if we stopped due to it or due to the user breakpoint
					if (event.isStoppedDueToBreakpoint() && event.getStopBreakpoints() == null) {
						isSemihostingOperation = false;
					} else {
						isSemihostingOperation = true;
					}
				} else {
					isSemihostingOperation = false;
				}
				if (isSemihostingOperation) {
					// obtain the address to return to from LR
					IRegister lr = connection.getRegisterContext(execContext).findRegister(ARMRegisterNames.LR);
					// On this path the return address comes from LR, not from the stop address or
					// from R14_SVC.
					returnAddress = trapSpace.createAddress(lr.getValueAsLong(execContext));
					marshaller = new ARMSemihostingMarshaller(connection, ta);
				} else {
					returnAddress = null;
					marshaller = null;
				}
			} else {
				isSemihostingOperation = false;
				returnAddress = null;
				marshaller = null;
			}
		}
		if (isSemihostingOperation) {
			IRegister r0 = connection.getRegisterContext(execContext).findRegister(ARMRegisterNames.R0);
			// The cast keeps the low 32 bits of R0, sign-extended back to long, and the command
			// factory maps that number to a command.
			opNumber = (int) r0.getValueAsLong(execContext);
			command = commandFactory.getCommand(opNumber);
		} else {
			// A stop that is not semihosting leaves opNumber at 0 and command, marshaller and
			// returnAddress null.
			opNumber = 0;
			command = null;
		}
	}

	// Implementation of the ISemihostingReturnInfo interface
	
	public ICommandCompletionHandler getCompletionHandler() throws DebugException {
		// A new handler is built on each call; for a stop that is not semihosting it receives a
		// null return address.
		return new ARMSemihostingCompletionHandler(connection, targetAbstraction, execContext, returnAddress);
	}
	
	public boolean isSemihostingOperation() throws DebugException {
		return isSemihostingOperation;
	}

	public IAddress getReturnAddress() throws DebugException {
		return returnAddress;
	}

	public ISemihostingMarshaller getMarshaller() {
		return marshaller;
	}

	public long getOpNumber() {
		return opNumber;
	}

	public ISemihostingCommand getCommand() {
		return command;
	}
	
	// Internal methods
	
	/**
	 * Determines if the supplied stop event caused by an SVC breakpoint
	 */
	private boolean isSVCBreakpoint(IExecutionStatus event) throws DebugException {
		if (event.isStoppedDueToBreakpoint()) {
			List<IBreakpoint> breakpoints = event.getStopBreakpoints();
			// A breakpoint stop may report no breakpoint list, which counts as no SVC breakpoint.
			if (breakpoints == null) {
				return false;
			}
			for (IBreakpoint breakpoint : breakpoints) {
				// Both the Secure and the Non-secure vector conditions are accepted.
				if (breakpoint.findSelectedCondition(ARMBreakpointConditions.ARM_VECTOR_SVC) != null || breakpoint.findSelectedCondition(ARMBreakpointConditions.ARM_VECTOR_SVC_NS) != null) {
					return true;
				}
			}
			return false;
			
		} else {
			return false;
		}
	}

	/**
	 * Determines if the supplied stop event is at one of the semihostingSVCAddresses.
	 */
	private boolean isAtSVCAddress(IExecutionStatus event, Set<IAddress> semihostingSVCAddresses) throws DebugException {
		// The set is iterated directly, so it must be non-null on this path; a null stop address
		// never matches.
		IAddress stoppedAddress = event.getStopAddress().getAddress();
		for (IAddress address : semihostingSVCAddresses) {
			if (stoppedAddress != null && stoppedAddress.equals(address)) {
				return true;
			}
		}
		return false;
	}

	private long getInstruction(IExecutionContext execContext, IAddress address, int instructionSize) throws DebugException {
		long instruction = 0;
		// Reads only when the whole instruction fits below the 32-bit limit and otherwise returns
		// 0. For example, a 4-byte read at 0xFFFFFFFE gives 0x100000002 and is skipped. A size
		// other than 2 or 4 also yields 0, which matches no semihosting or SVC pattern.
		if (instructionSize == 2) {
			if (address.getAddress() + 2 <= 0xFFFFFFFFL) {
				instruction = targetAbstraction.getConnection().getCodeMemoryAccess().readMemory16(execContext, address);
			}
		} else if (instructionSize == 4) {
			if (address.getAddress() + 4 <= 0xFFFFFFFFL) {
				instruction = targetAbstraction.getConnection().getCodeMemoryAccess().readMemory32(execContext, address);
			}
		}
		return instruction;
	}
	
	private SVCType isSemihostingInstruction(IExecutionContext execContext, long instruction, int instructionSize) throws DebugException {
		// Thumb SVC instruction types requires mask for full instruction
		// Mask for the SVC/BKPT number.
		boolean isSemihostingTriggerInstruction = false;
		boolean isSVCInstruction = false;
		if (instructionSize == 2) {
			long thumbSVCMask = 0xdf00;
			long thumbSVCNumberMask = 0x00ff;
			long thumbBKPTMask = 0xbe00;
			long thumbBKPTNumberMask = 0x00ff;
			long thumbSVCRelevantBitsMask = 0xff00;

			// if v7M or v6M architecture is used
			if ((targetAbstraction.getArchitecture(execContext) instanceof ArchitectureARMv7M) 
					|| (targetAbstraction.getArchitecture(execContext) instanceof ArchitectureARMv6M)) {
				// Check for BKPT
				long expectedInstruction = (thumbBKPTMask | (THUMB_SEMIHOSTING_SVC_NUMBER & thumbBKPTNumberMask));
				// M-profile cores use BKPT, expected as 0xbe00 | 0xab = 0xbeab. isSVCInstruction
				// stays false here, so this path never reports UserSVC.
				isSemihostingTriggerInstruction = (instruction == expectedInstruction);
			} else {
				// Check for SVC
				long expectedInstruction = (thumbSVCMask | (THUMB_SEMIHOSTING_SVC_NUMBER & thumbSVCNumberMask));
				// Other Thumb cores use SVC, expected as 0xdf00 | 0xab = 0xdfab; any other value
				// whose top byte is 0xdf counts as a user SVC.
				isSemihostingTriggerInstruction = (instruction == expectedInstruction);
				isSVCInstruction = (instruction & thumbSVCRelevantBitsMask) == thumbSVCMask;
			}
		} else {
			long armSVCMask = 0x0f << 24;
			long armSVCNumberMask = 0xffffff;
			long armSVCRelevantBitsMask = 0x0f << 24;

			// Any size other than 2 is decoded as ARM, expected as 0x0f000000 | 0x123456 =
			// 0x0f123456. The top four bits are masked off before comparing, so the condition
			// field does not matter; for example, 0xef123456 matches.
			long expectedInstruction = armSVCMask | (ARM_SEMIHOSTING_SVC_NUMBER & armSVCNumberMask);
			long maskedInstruction = instruction & (armSVCMask | armSVCNumberMask);
			isSemihostingTriggerInstruction = (maskedInstruction == expectedInstruction);
			isSVCInstruction = (instruction & armSVCRelevantBitsMask) == armSVCMask;
		}
		SVCType svcType = SVCType.None;
		// The semihosting match is checked first, so a semihosting SVC is never reported as
		// UserSVC.
		if (isSemihostingTriggerInstruction) {
			svcType = SVCType.SemihostingSVC;
		} else if (isSVCInstruction) {
			svcType = SVCType.UserSVC;
		}

		return svcType;
	}

	private int getInstructionSize(IExecutionContext execContext) throws DebugException {
		int instructionSize;
		// The size depends on whether the SVC runs in Thumb state, and it serves both as the read
		// width and to choose the decoding branch.
		boolean thumb = targetAbstraction.isSVCInThumbState(execContext);
		if (thumb) {
			instructionSize = 2; 
		} else {
			instructionSize = 4;
		}
		return instructionSize;
	}
}
