/*
 * Supplies a fixed set of ISignalPrinter constants that turn a stopped core's exception vector
 * into a user message. Generic printers return a message formatted once at class initialisation
 * and ignore the target. Offset printers read target registers each time getMessage runs, compute
 * a return address and format it into their message. For offset printers, the width of the current
 * execution address picks the path: a 64-bit address reads the ELR and SPSR of the current
 * exception level, and any other width reads a banked link register and adds a fixed or
 * SPSR-selected offset. Register read failures propagate as DebugException, except the SCR_EL3
 * read, which falls back to non-secure.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.signals.ISignalPrinter;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ExceptionLevel;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ObanRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * Holds only static printers and helper types, and nothing in the shown code creates an instance
 * of it.
 */
public class ARMVectorPrinters
{

	/**
	 * Generic printers such as this one carry a message formatted during class initialisation, so
	 * every call returns the same object whatever the connection or context.
	 */
	public static final ISignalPrinter RESET_PRINTER = getGenericPrinter(Messages.EXCEPTION_RESET.format());
                                                    	     
	/**
	 * For AArch32 stops the return address is R14_UND plus -4 in ARM state or -2 in Thumb state,
	 * chosen from the T bit of SPSR_UND; e.g. R14_UND 0x8004 with SPSR 0x30 gives Thumb and
	 * 0x8002, while SPSR 0x10 gives ARM and 0x8000.
	 */
	public static final ISignalPrinter UNDEF_PRINTER = new ComputedOffsetVectorPrinter(Messages.EXCEPTION_UNDEF_INST, ARMRegisterNames.SPSR_UND, ARMRegisterNames.R14_UND, -4, -2);
	                                                   	
	public static final ISignalPrinter SVC_PRINTER = new ComputedOffsetVectorPrinter(Messages.EXCEPTION_SVC, ARMRegisterNames.SPSR_SVC, ARMRegisterNames.R14_SVC, -4, -2);
	
	/**
	 * A fixed -4 is applied to R14_ABT whatever the instruction set, so a link value of 0x2004
	 * prints 0x2000.
	 */
	public static final ISignalPrinter PABT_PRINTER = new OffsetVectorPrinter(Messages.EXCEPTION_PREFETCH_ABORT, -4, ARMRegisterNames.R14_ABT);
	
	/**
	 * Shares R14_ABT with the prefetch-abort printer but steps back 8, so a link value of 0x1008
	 * prints 0x1000.
	 */
	public static final ISignalPrinter DABT_PRINTER = new OffsetVectorPrinter(Messages.EXCEPTION_DATA_ABORT, -8, ARMRegisterNames.R14_ABT);
	
	public static final ISignalPrinter IRQ_PRINTER = new OffsetVectorPrinter(Messages.EXCEPTION_IRQ, -4, ARMRegisterNames.R14_IRQ);
	
	public static final ISignalPrinter FIQ_PRINTER = new OffsetVectorPrinter(Messages.EXCEPTION_FIQ, -4, ARMRegisterNames.R14_FIQ);
	
	/**
	 * A Thumb offset of 0 means a Thumb stop prints R14_MON unchanged, while ARM state still
	 * subtracts 4.
	 */
	public static final ISignalPrinter SMC_PRINTER = new ComputedOffsetVectorPrinter(Messages.EXCEPTION_SMC, ARMRegisterNames.SPSR_MON, ARMRegisterNames.R14_MON, -4, 0);
	
	/**
	 * Offset 0 prints ELR_HYP as read; the hypervisor-trap and EL2 non-secure printers below use
	 * the same register and offset.
	 */
	public static final ISignalPrinter HVC_PRINTER = new OffsetVectorPrinter(Messages.EXCEPTION_HVC, 0, ARMRegisterNames.ELR_HYP);
	
	public static final ISignalPrinter HTRAP_PRINTER = new OffsetVectorPrinter(Messages.EXCEPTION_HTRAP, 0, ARMRegisterNames.ELR_HYP);
	
	public static final ISignalPrinter HRD_ERR_PRINTER = getGenericPrinter(Messages.EXCEPTION_HRD_ERR.format());
	
	public static final ISignalPrinter INT_ERR_PRINTER = getGenericPrinter(Messages.EXCEPTION_INT_ERR.format());

	public static final ISignalPrinter B_ERR_PRINTER = getGenericPrinter(Messages.EXCEPTION_BERR.format());
	
	public static final ISignalPrinter UF_STAT_PRINTER = getGenericPrinter(Messages.EXCEPTION_UF_STAT.format());
	
	public static final ISignalPrinter UF_CHK_PRINTER = getGenericPrinter(Messages.EXCEPTION_UF_CHK.format());
	
	public static final ISignalPrinter UF_CP_PRINTER = getGenericPrinter(Messages.EXCEPTION_UF_CP.format());
	
	public static final ISignalPrinter MM_ERR_PRINTER = getGenericPrinter(Messages.EXCEPTION_MM_ERR.format());
	
	/**
	 * Both EL1 printers read the SVC-banked SPSR and link register with the same offsets, so they
	 * differ only in message.
	 */
	public static final ISignalPrinter EL1NS_PRINTER = new ComputedOffsetVectorPrinter(Messages.EXCEPTION_EL1NS, ARMRegisterNames.SPSR_SVC, ARMRegisterNames.R14_SVC, -4, -2);
	
	public static final ISignalPrinter EL1S_PRINTER = new ComputedOffsetVectorPrinter(Messages.EXCEPTION_EL1S, ARMRegisterNames.SPSR_SVC, ARMRegisterNames.R14_SVC, -4, -2);
	
	public static final ISignalPrinter EL2NS_PRINTER = new OffsetVectorPrinter(Messages.EXCEPTION_EL2NS, 0, ARMRegisterNames.ELR_HYP);
	
	/**
	 * Uses the same Monitor-mode registers and offsets as SMC_PRINTER.
	 */
	public static final ISignalPrinter EL3S_PRINTER = new ComputedOffsetVectorPrinter(Messages.EXCEPTION_EL3S, ARMRegisterNames.SPSR_MON, ARMRegisterNames.R14_MON, -4, 0);

	private static class OffsetVectorPrinter implements ISignalPrinter
	{
		// formatted with the return address for the exception
		private final IMessage message;
		/**
		 * Added to the link register value on the AArch32 path only; the AArch64 path never reads
		 * it.
		 */
		private final int offset;
		/**
		 * Banked link or ELR register read on the AArch32 path; ignored for 64-bit stops.
		 */
		private final IRegisterName regName;

		protected OffsetVectorPrinter(IMessage message, int offset, IRegisterName regName)
		{
			this.message = message;
			this.offset = offset;
			this.regName = regName;
		}

		// allows subclasses to provide own offset computation
		protected int getOffset(IConnection connection, IExecutionContext execContext) throws DebugException
		{
			// The base printer returns the constructor value on each call; it is asked for only
			// when the stop address is not 64 bits wide.
			return offset;
		}

		/**
		 * The stop address is read first only to learn its width: 64 bits selects the AArch64 path
		 * and any other width the AArch32 path. Because the conditional evaluates only the chosen
		 * branch, getOffset and any SPSR read it makes run only for AArch32 stops.
		 */
		public IFormattedMessage getMessage(IConnection connection, IExecutionContext execContext) throws DebugException
		{
			IAddress stopAddress = connection.getExecutionState().getExecutionAddress(execContext);

			IAddress returnAddress = (stopAddress.getSizeInBits() == 64) ? (getAArch64ReturnAddress(connection, execContext))
					: (getAArch32ReturnAddress(connection, execContext, regName, getOffset(connection, execContext)));
			
			// The computed address becomes the message argument, and the message itself is the one
			// given at construction.
			return message.format(returnAddress);
		}
		
		/**
		 * Takes the raw value of the named register and applies the offset, which arrives as an
		 * int widened to long, so negative offsets subtract.
		 */
		private IAddress getAArch32ReturnAddress(IConnection connection, IExecutionContext execContext, IRegisterName registerName, long offset) throws DebugException
		{
			IRegisterContext registerContext = connection.getRegisterContext(execContext);
			IRegister lrRegister = registerContext.findRegister(registerName);
			// The address space comes from the current execution state, not from the register, so
			// the return address is shown in the space the core is stopped in.
			IAddressSpace addressSpace = connection.getExecutionState().getExecutionAddressSpace(execContext);
			return connection.getAddressFactory().createAddress(addressSpace, lrRegister.getValueAsLong(execContext)).addOffset(offset);
		}
		
		/**
		 * Ignores regName and offset: the ELR of the current exception level is returned
		 * unchanged, and only the address space is derived, from the SPSR's width bit, the SPSR's
		 * exception level and, for EL0 or EL1, SCR_EL3.
		 */
		private IAddress getAArch64ReturnAddress(IConnection connection, IExecutionContext execContext) throws DebugException
		{
			IRegisterContext registerContext = connection.getRegisterContext(execContext);
			
			// Get the Exception level to calculate the return address from
			long cpsrVal = registerContext.findRegister(ObanRegisterNames.CPSR).getValueAsLong(execContext);
			// The level decoded from CPSR picks which ELR and SPSR pair belongs to the handler now
			// running.
			ExceptionLevel exceptionLevel = ExceptionLevel.getCurrentExceptionLevel(cpsrVal);
			
			// ELR and SPSR points to the exception handler that has been just activated
			IRegisterName elrName;
			IRegisterName spsrName;
			
			switch (exceptionLevel) 
			{
				case EL1:
					elrName = ObanRegisterNames.ELR_EL1;
					spsrName = ObanRegisterNames.SPSR_EL1;
					break;
					
				case EL2:
					elrName = ObanRegisterNames.ELR_EL2;
					spsrName = ObanRegisterNames.SPSR_EL2;
					break;
					
				case EL3:
					elrName = ObanRegisterNames.ELR_EL3;
					spsrName = ObanRegisterNames.SPSR_EL3;
					break;

				// Any level not listed above, EL0 included, ends in a DebugException rather than
				// an address.
				default:
					throw new DebugException(Messages.EXCEPTION_LEVEL_NOT_HANDLED.format(exceptionLevel));
			}
			
			// Check to see if the core will be in AArch64 mode when returning
			long spsrVal = registerContext.findRegister(spsrName).getValueAsLong(execContext);
			// Bit 4 of the SPSR (mask 0x10) clear means the return is to 64-bit state; e.g. an
			// SPSR of 0x3C5 gives 0x3C5 & 0x10 = 0 and a 64-bit space, while 0x1D3 & 0x10 = 0x10
			// gives a 32-bit space.
			boolean returnTo64BitMode = (spsrVal & (1 << 4)) == 0;
			
			IAddressSpace addressSpace;
			// The same SPSR value is decoded again, this time for the level being returned to,
			// which picks the address space family.
			ExceptionLevel returnExceptionLevel = ExceptionLevel.getCurrentExceptionLevel(spsrVal);
			
			switch (returnExceptionLevel) 
			{
				case EL0:
				case EL1:
					// EL0 is treated as EL1
					
					// Calculate if we're going to a secure or non secure execution mode from the SCR
					// We may not have the SCR EL3 available for us to read from, so we'll just treat it as non-secure by default.
					boolean returnToSecure = false;
					
					try
					{
						// Bit 0 of SCR_EL3 clear selects the secure spaces; for example 0x530 has
						// bit 0 = 0 and gives secure, while 0x531 gives non-secure.
						long scrVal = registerContext.findRegister(ObanRegisterNames.SCR_EL3).getValueAsLong(execContext);
						returnToSecure = (scrVal & (0x1)) == 0;
					}
					catch(DebugException ex)
					{
						// Do nothing, we are NOT going to be in secure mode
					}
					
					// The 64-bit flag then chooses between the EL1 64-bit space and the 32-bit
					// space of the same security state.
					if (returnToSecure)
					{
						addressSpace = returnTo64BitMode ? ARMAddressSpaces.EL1_SECURE64 : ARMAddressSpaces.SECURE;
					}
					else
					{
						addressSpace = returnTo64BitMode ? ARMAddressSpaces.EL1_NORMAL64 : ARMAddressSpaces.NORMAL;
					}
					break;
				
				case EL2:
					addressSpace = returnTo64BitMode ? ARMAddressSpaces.EL2_64 : ARMAddressSpaces.HYPERVISOR;
					break;

				case EL3:
					// A 32-bit return to EL3 maps to the secure space, the same one a secure
					// 32-bit EL1 return uses.
					addressSpace = returnTo64BitMode ? ARMAddressSpaces.EL3_64 : ARMAddressSpaces.SECURE;
					break;
					
				// Levels outside EL0 to EL3 abort with DebugException.
				default:
					throw new DebugException(Messages.EXCEPTION_LEVEL_NOT_HANDLED.format(returnExceptionLevel));
			}
			
			
			// The ELR value is wrapped unchanged in the chosen space; unlike the AArch32 path, no
			// offset is added.
			long retval = registerContext.findRegister(elrName).getValueAsLong(execContext);
			return addressSpace.createAddress(retval);
		}
	}

	/**
	 * Replaces the fixed offset with one chosen per call from the T bit of an SPSR, so the same
	 * printer handles ARM and Thumb stops.
	 */
	private static class ComputedOffsetVectorPrinter extends OffsetVectorPrinter
	{
		/**
		 * SPSR register whose T bit decides which of the two offsets applies.
		 */
		private final IRegisterName spsr;
		private final int thumbOffset;
		private final int armOffset;

		public ComputedOffsetVectorPrinter(IMessage message, IRegisterName spsr, ARMRegisterNames offsetReg, int armOffset, int thumbOffset)
		{
			super(message, -1, offsetReg); // offset is unused here, getOffset is overridden
			this.spsr = spsr;
			this.thumbOffset = thumbOffset;
			this.armOffset = armOffset;
		}
		
		/**
		 * The SPSR is read on every call, so the offset follows the target's state at the time of
		 * printing.
		 */
		@Override
		public int getOffset(IConnection connection, IExecutionContext execContext) throws DebugException
		{
			boolean thumb = isThumb(connection, execContext);
			return thumb ? thumbOffset : armOffset;
		}

		private boolean isThumb(IConnection connection, IExecutionContext execContext) throws DebugException
		{
			// get the spsr value, check its T bit for thumb or arm code
			IRegister reg = connection.getRegisterContext(execContext).findRegister(spsr);
			boolean thumb = false;
			// If the register context has no such SPSR, thumb stays false and the ARM offset is
			// used.
			if (reg != null)
			{
				long tMask = 0x20;
				// Mask 0x20 keeps only bit 5; e.g. 0x1F0 & 0x20 = 0x20 gives Thumb, and 0x1D0 &
				// 0x20 = 0 gives ARM.
				int tBit = (int)(reg.getValueAsLong(execContext) & tMask);
				thumb = tBit != 0;
			}
			return thumb;
		}
	}
	
	// AArch64 status printers
	
	public static final ISignalPrinter EL1_CURRENT_SP0_SYNC_S_PRINTER = getGenericPrinter(Messages.EL1_CURRENT_SP0_SYNC_S.format());
	public static final ISignalPrinter EL1_CURRENT_SP0_IRQ_S_PRINTER = getGenericPrinter(Messages.EL1_CURRENT_SP0_IRQ_S.format());
	public static final ISignalPrinter EL1_CURRENT_SP0_FIQ_S_PRINTER = getGenericPrinter(Messages.EL1_CURRENT_SP0_FIQ_S.format());
	public static final ISignalPrinter EL1_CURRENT_SP0_ABORT_S_PRINTER = getGenericPrinter(Messages.EL1_CURRENT_SP0_ABORT_S.format());
	public static final ISignalPrinter EL1_CURRENT_SPX_SYNC_S_PRINTER = getGenericPrinter(Messages.EL1_CURRENT_SPX_SYNC_S.format());
	public static final ISignalPrinter EL1_CURRENT_SPX_IRQ_S_PRINTER = getGenericPrinter(Messages.EL1_CURRENT_SPX_IRQ_S.format());
	public static final ISignalPrinter EL1_CURRENT_SPX_FIQ_S_PRINTER = getGenericPrinter(Messages.EL1_CURRENT_SPX_FIQ_S.format());
	public static final ISignalPrinter EL1_CURRENT_SPX_ABORT_S_PRINTER = getGenericPrinter(Messages.EL1_CURRENT_SPX_ABORT_S.format());
    public static final ISignalPrinter EL1_LOWER_64_SYNC_S_PRINTER = getGenericPrinter(Messages.EL1_LOWER_64_SYNC_S.format());
    public static final ISignalPrinter EL1_LOWER_64_IRQ_S_PRINTER = getGenericPrinter(Messages.EL1_LOWER_64_IRQ_S.format());
    public static final ISignalPrinter EL1_LOWER_64_FIQ_S_PRINTER = getGenericPrinter(Messages.EL1_LOWER_64_FIQ_S.format());
    public static final ISignalPrinter EL1_LOWER_64_ABORT_S_PRINTER = getGenericPrinter(Messages.EL1_LOWER_64_ABORT_S.format());
    public static final ISignalPrinter EL1_LOWER_32_SYNC_S_PRINTER = getGenericPrinter(Messages.EL1_LOWER_32_SYNC_S.format());
    public static final ISignalPrinter EL1_LOWER_32_IRQ_S_PRINTER = getGenericPrinter(Messages.EL1_LOWER_32_IRQ_S.format());
    public static final ISignalPrinter EL1_LOWER_32_FIQ_S_PRINTER = getGenericPrinter(Messages.EL1_LOWER_32_FIQ_S.format());
    public static final ISignalPrinter EL1_LOWER_32_ABORT_S_PRINTER = getGenericPrinter(Messages.EL1_LOWER_32_ABORT_S.format());
    
    /**
     * These and the secure block above are generic printers: they carry a message only, and no
     * return address is computed.
     */
    public static final ISignalPrinter EL1_CURRENT_SP0_SYNC_NS_PRINTER = getGenericPrinter(Messages.EL1_CURRENT_SP0_SYNC_NS.format());
	public static final ISignalPrinter EL1_CURRENT_SP0_IRQ_NS_PRINTER = getGenericPrinter(Messages.EL1_CURRENT_SP0_IRQ_NS.format());
	public static final ISignalPrinter EL1_CURRENT_SP0_FIQ_NS_PRINTER = getGenericPrinter(Messages.EL1_CURRENT_SP0_FIQ_NS.format());
	public static final ISignalPrinter EL1_CURRENT_SP0_ABORT_NS_PRINTER = getGenericPrinter(Messages.EL1_CURRENT_SP0_ABORT_NS.format());
	public static final ISignalPrinter EL1_CURRENT_SPX_SYNC_NS_PRINTER = getGenericPrinter(Messages.EL1_CURRENT_SPX_SYNC_NS.format());
	public static final ISignalPrinter EL1_CURRENT_SPX_IRQ_NS_PRINTER = getGenericPrinter(Messages.EL1_CURRENT_SPX_IRQ_NS.format());
	public static final ISignalPrinter EL1_CURRENT_SPX_FIQ_NS_PRINTER = getGenericPrinter(Messages.EL1_CURRENT_SPX_FIQ_NS.format());
	public static final ISignalPrinter EL1_CURRENT_SPX_ABORT_NS_PRINTER = getGenericPrinter(Messages.EL1_CURRENT_SPX_ABORT_NS.format());
    public static final ISignalPrinter EL1_LOWER_64_SYNC_NS_PRINTER = getGenericPrinter(Messages.EL1_LOWER_64_SYNC_NS.format());
    public static final ISignalPrinter EL1_LOWER_64_IRQ_NS_PRINTER = getGenericPrinter(Messages.EL1_LOWER_64_IRQ_NS.format());
    public static final ISignalPrinter EL1_LOWER_64_FIQ_NS_PRINTER = getGenericPrinter(Messages.EL1_LOWER_64_FIQ_NS.format());
    public static final ISignalPrinter EL1_LOWER_64_ABORT_NS_PRINTER = getGenericPrinter(Messages.EL1_LOWER_64_ABORT_NS.format());
    public static final ISignalPrinter EL1_LOWER_32_SYNC_NS_PRINTER = getGenericPrinter(Messages.EL1_LOWER_32_SYNC_NS.format());
    public static final ISignalPrinter EL1_LOWER_32_IRQ_NS_PRINTER = getGenericPrinter(Messages.EL1_LOWER_32_IRQ_NS.format());
    public static final ISignalPrinter EL1_LOWER_32_FIQ_NS_PRINTER = getGenericPrinter(Messages.EL1_LOWER_32_FIQ_NS.format());
    public static final ISignalPrinter EL1_LOWER_32_ABORT_NS_PRINTER = getGenericPrinter(Messages.EL1_LOWER_32_ABORT_NS.format());

    /**
     * The EL2 and EL3 vector printers have no secure or non-secure variants, unlike the EL1 set.
     */
    public static final ISignalPrinter EL2_CURRENT_SP0_SYNC_PRINTER = getGenericPrinter(Messages.EL2_CURRENT_SP0_SYNC.format());
	public static final ISignalPrinter EL2_CURRENT_SP0_IRQ_PRINTER = getGenericPrinter(Messages.EL2_CURRENT_SP0_IRQ.format());
	public static final ISignalPrinter EL2_CURRENT_SP0_FIQ_PRINTER = getGenericPrinter(Messages.EL2_CURRENT_SP0_FIQ.format());
	public static final ISignalPrinter EL2_CURRENT_SP0_ABORT_PRINTER = getGenericPrinter(Messages.EL2_CURRENT_SP0_ABORT.format());
	public static final ISignalPrinter EL2_CURRENT_SPX_SYNC_PRINTER = getGenericPrinter(Messages.EL2_CURRENT_SPX_SYNC.format());
	public static final ISignalPrinter EL2_CURRENT_SPX_IRQ_PRINTER = getGenericPrinter(Messages.EL2_CURRENT_SPX_IRQ.format());
	public static final ISignalPrinter EL2_CURRENT_SPX_FIQ_PRINTER = getGenericPrinter(Messages.EL2_CURRENT_SPX_FIQ.format());
	public static final ISignalPrinter EL2_CURRENT_SPX_ABORT_PRINTER = getGenericPrinter(Messages.EL2_CURRENT_SPX_ABORT.format());
    public static final ISignalPrinter EL2_LOWER_64_SYNC_PRINTER = getGenericPrinter(Messages.EL2_LOWER_64_SYNC.format());
    public static final ISignalPrinter EL2_LOWER_64_IRQ_PRINTER = getGenericPrinter(Messages.EL2_LOWER_64_IRQ.format());
    public static final ISignalPrinter EL2_LOWER_64_FIQ_PRINTER = getGenericPrinter(Messages.EL2_LOWER_64_FIQ.format());
    public static final ISignalPrinter EL2_LOWER_64_ABORT_PRINTER = getGenericPrinter(Messages.EL2_LOWER_64_ABORT.format());
    public static final ISignalPrinter EL2_LOWER_32_SYNC_PRINTER = getGenericPrinter(Messages.EL2_LOWER_32_SYNC.format());
    public static final ISignalPrinter EL2_LOWER_32_IRQ_PRINTER = getGenericPrinter(Messages.EL2_LOWER_32_IRQ.format());
    public static final ISignalPrinter EL2_LOWER_32_FIQ_PRINTER = getGenericPrinter(Messages.EL2_LOWER_32_FIQ.format());
    public static final ISignalPrinter EL2_LOWER_32_ABORT_PRINTER = getGenericPrinter(Messages.EL2_LOWER_32_ABORT.format());

    public static final ISignalPrinter EL3_CURRENT_SP0_SYNC_PRINTER = getGenericPrinter(Messages.EL3_CURRENT_SP0_SYNC.format());
	public static final ISignalPrinter EL3_CURRENT_SP0_IRQ_PRINTER = getGenericPrinter(Messages.EL3_CURRENT_SP0_IRQ.format());
	public static final ISignalPrinter EL3_CURRENT_SP0_FIQ_PRINTER = getGenericPrinter(Messages.EL3_CURRENT_SP0_FIQ.format());
	public static final ISignalPrinter EL3_CURRENT_SP0_ABORT_PRINTER = getGenericPrinter(Messages.EL3_CURRENT_SP0_ABORT.format());
	public static final ISignalPrinter EL3_CURRENT_SPX_SYNC_PRINTER = getGenericPrinter(Messages.EL3_CURRENT_SPX_SYNC.format());
	public static final ISignalPrinter EL3_CURRENT_SPX_IRQ_PRINTER = getGenericPrinter(Messages.EL3_CURRENT_SPX_IRQ.format());
	public static final ISignalPrinter EL3_CURRENT_SPX_FIQ_PRINTER = getGenericPrinter(Messages.EL3_CURRENT_SPX_FIQ.format());
	public static final ISignalPrinter EL3_CURRENT_SPX_ABORT_PRINTER = getGenericPrinter(Messages.EL3_CURRENT_SPX_ABORT.format());
    public static final ISignalPrinter EL3_LOWER_64_SYNC_PRINTER = getGenericPrinter(Messages.EL3_LOWER_64_SYNC.format());
    public static final ISignalPrinter EL3_LOWER_64_IRQ_PRINTER = getGenericPrinter(Messages.EL3_LOWER_64_IRQ.format());
    public static final ISignalPrinter EL3_LOWER_64_FIQ_PRINTER = getGenericPrinter(Messages.EL3_LOWER_64_FIQ.format());
    public static final ISignalPrinter EL3_LOWER_64_ABORT_PRINTER = getGenericPrinter(Messages.EL3_LOWER_64_ABORT.format());
    public static final ISignalPrinter EL3_LOWER_32_SYNC_PRINTER = getGenericPrinter(Messages.EL3_LOWER_32_SYNC.format());
    public static final ISignalPrinter EL3_LOWER_32_IRQ_PRINTER = getGenericPrinter(Messages.EL3_LOWER_32_IRQ.format());
    public static final ISignalPrinter EL3_LOWER_32_FIQ_PRINTER = getGenericPrinter(Messages.EL3_LOWER_32_FIQ.format());
    public static final ISignalPrinter EL3_LOWER_32_ABORT_PRINTER = getGenericPrinter(Messages.EL3_LOWER_32_ABORT.format());
	
	/**
	 * Returns an anonymous printer that captures the pre-formatted message and ignores both
	 * arguments, so it never reads the target.
	 */
	private static ISignalPrinter getGenericPrinter(final IFormattedMessage msg)
	{
		return new ISignalPrinter()
		{
			public IFormattedMessage getMessage(IConnection connection, IExecutionContext execContext) throws DebugException
			{
				return msg;
			}
		};
	}
}
