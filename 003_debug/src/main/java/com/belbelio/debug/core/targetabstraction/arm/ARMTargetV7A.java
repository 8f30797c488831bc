package com.belbelio.debug.core.targetabstraction.arm;

import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.memory.mmu.IMMUControl;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.target.abstraction.IARMArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.GenericInstructionDecoder;
import com.belbelio.debug.core.targetabstraction.arm.decoder.ARMInstSetDecoder;
import com.belbelio.debug.core.targetabstraction.arm.decoder.ThumbInstSetDecoder;
import com.belbelio.debug.core.targetabstraction.arm.registers.CP15RegisterNames;
import com.belbelio.debug.core.targetabstraction.arm.v7a.V7AMMUControl;
import com.belbelio.debug.disasm.arm.Disassembler;
import com.belbelio.debug.icodec.InstructionDecoder;

/**
 * ARM target abstraction class for ARMv7-A architecture.
 *
 */
public class ARMTargetV7A extends ARMTargetV6KZ
{
	
	/* The MMU Controller implementation */
	private final IMMUControl mmu;
	
	/* The J and T bits of the CPSR; both are set if the instruction set is ThumbEE */
	private static final long JT_BIT_MASK = 0x1000020L;
	
	/**
	 * Constructor.
	 * @param targetAbstraction The target abstraction to be extended.
	 * @param arch The ARM architecture
	 * @throws DebugException
	 */
	protected ARMTargetV7A(ARMTargetAbstraction targetAbstraction, IARMArchitecture arch) throws DebugException  {
		// The MMU control is created after the superclass constructor has registered its event
		// handlers and read the address spaces.
		super(targetAbstraction, arch);
		
		/* Setup the MMU implementation */
		this.mmu = new V7AMMUControl(targetAbstraction.getConnection());
		
	}
	
	
	/**
	 * @param targetAbstraction the target abstraction
	 * @throws DebugException
	 */
	public ARMTargetV7A(ARMTargetAbstraction targetAbstraction) throws DebugException {
		this(targetAbstraction, ARMArchitectures.ARM_V7A);
	}
	
	
	@Override
	public IMMUControl getMMUControl() throws FeatureNotSupportedException
	{
		return mmu;
	}
	

	/**
	 * Determine if the stage 2 address translation is enabled
	 * in the given context.
	 * It is enabled if HCR.VM is enabled.
	 * 
	 * @param context The execution context.
	 * @return True if stage 2 translation is enabled; otherwise false.
	 * @throws DebugException 
	 */
	public boolean isStageTwoAddressTranslationEnabled(IExecutionContext context) throws DebugException {
		
		/* If the feature is not supported on this connection, return false */
		IConnection connection = getConnection();
		// Without the virtualization capability, the HCR is never read and stage 2 is reported as
		// disabled.
		if(!connection.getCapabilities().checkIf(ConnectionCapabilities.HAS_VIRTUALIZATION)){
			return false;
		}
		

		/* If the HCR.VM bit is set, the second stage translation is enabled */
		IRegister hcr = connection.getRegisterContext(context).findRegister(CP15RegisterNames.CP15_HCR);
		// Bit 0 of the HCR is VM.
		if ((hcr.getValueAsLong(context) & 0x1L) == 1L) {
			return true;
		}

		return false;
	}
	
	
	/**
	 * Determine the current virtual machine ID, which is the VMID, encoded in VTTBR.
	 * @param context The Thread
	 * @return the VMID
	 * @throws DebugException 
	 */
	public Integer getCurrentVirtualMachineID(IExecutionContext context) throws DebugException {
		
		IRegister vttbr = getConnection().getRegisterContext(context).findRegister(CP15RegisterNames.CP15_VTTBR);
		byte[] value = vttbr.getValue(context);
		// Takes the second byte of the raw VTTBR value as an unsigned number from 0 to 255. The &
		// 0xff stops sign extension, so byte 0x85 gives 133 rather than -123.
		return (int) value[1] & 0xff;
		
	}
	
	
	/**
	 * Return the instruction set of currently executing processor.
	 * @param execContext The execution context
	 * @throws DebugException
	 * @return the instructionSetConstant
	 */
	public IInstructionSet getInstructionSet(IExecutionContext execContext) throws DebugException
	{
		// Stays null if the CPSR cannot be found.
		IInstructionSet instructionSet = null;
		
		try {
			long cpsrVal = readCpsrValue(execContext);
			
			/* Check whether we are executing T32 state */
			long masked = cpsrVal & JT_BIT_MASK;
			
			// The mask keeps bit 24 (J) and bit 5 (T). T only gives Thumb, both give ThumbEE, and
			// J only or neither give ARM.
			if (masked == 0x20L) {
				instructionSet = ARMInstructionSets.THUMB;
			} else if (masked == JT_BIT_MASK ) {
				instructionSet = ARMInstructionSets.THUMB2EE;
			} else {
				instructionSet = ARMInstructionSets.ARM;
			}
				
		} catch (RegisterNotFoundException e) {
			/* Register not found */
		}

		return instructionSet;
	}

	
	/**
	 * Thumb and ThumbEE share ThumbInstSetDisassembler, told apart by the boolean flag. Both use
	 * ThumbInstSetDecoder.
	 */
	@Override
	public void registerDisassemblersAndDecoders(ARMDisassembler genDisas, GenericInstructionDecoder genDecoder) throws DebugException
	{
		Disassembler disassembler = Disassembler.getInstance();
		InstructionDecoder decoder = InstructionDecoder.getInstance();
		
		IConnection connection = getConnection();
		
		/* Now register all those instruction sets which are available */
		genDisas.registerInstSet(ARMInstructionSets.ARM, new ARMInstSetDisassembler(connection, genDisas, disassembler, decoder, arch));
		genDecoder.registerInstSet(ARMInstructionSets.ARM, new ARMInstSetDecoder(connection, targetAbstraction, decoder));
		
		genDisas.registerInstSet(ARMInstructionSets.THUMB, new ThumbInstSetDisassembler(connection, genDisas, disassembler, decoder, false, arch));
		genDecoder.registerInstSet(ARMInstructionSets.THUMB, new ThumbInstSetDecoder(connection, targetAbstraction, decoder));
		
		genDisas.registerInstSet(ARMInstructionSets.THUMB2EE, new ThumbInstSetDisassembler(connection, genDisas, disassembler, decoder, true, arch));
		genDecoder.registerInstSet(ARMInstructionSets.THUMB2EE, new ThumbInstSetDecoder(connection, targetAbstraction, decoder));
	}

}
