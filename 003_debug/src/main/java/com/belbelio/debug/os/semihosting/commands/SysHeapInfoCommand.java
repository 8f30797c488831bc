package com.belbelio.debug.os.semihosting.commands;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageSection;
import com.belbelio.debug.core.interfaces.image.IImageSectionsInformation;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.ISemihostingMarshaller;
import com.belbelio.debug.os.semihosting.SemihostingServer;
import com.belbelio.debug.os.semihosting.settings.SemihostingHeapBaseSetting;
import com.belbelio.debug.os.semihosting.settings.SemihostingHeapLimitSetting;
import com.belbelio.debug.os.semihosting.settings.SemihostingStackBaseSetting;
import com.belbelio.debug.os.semihosting.settings.SemihostingStackLimitSetting;
import com.belbelio.debug.os.semihosting.settings.SemihostingTopOfMemorySetting;
import com.belbelio.util.HexNumberHelper;
import com.belbelio.util.Platform;

import java.util.List;

/**
 * Handle returning the heap and SRAM infomation to the semihosting client.
 *
 */
public class SysHeapInfoCommand extends AbstractSemihostingCommand
{
	private static final Log log = LogFactory.getLog(SysHeapInfoCommand.class);
	
	/**
	 * Stack size in bytes. The stack limit is always this far below the stack base.
	 */
	private static final long DEFAULT_STACK_SIZE = 2048;
	/**
	 * Stack base used when no image section gives a heap base: 512 KiB, 0x80000.
	 */
	private static final long DEFAULT_TOP_OF_MEMORY = 512*1024;
	/**
	 * Distance from the computed heap base up to the stack base: 64 KiB, 0x10000.
	 */
	private static final long DEFAULT_TOP_OF_MEMORY_OFFSET = 64*1024;
	private static final int ADDRESS_ALIGNMENT = 8;
	
	/**
	 * Constructor
	 * 
	 * @param connection Debug connection
	 */
	public SysHeapInfoCommand(IConnection connection)
	{
		super(connection);
	}

	@Override
	public void execute(IExecutionContext execContext,
			ISemihostingMarshaller marshaller,
			SemihostingServer semihostingServer) throws DebugException
	{
		long stackBase = 0;
		long stackLimit = 0;
		long heapBase = 0;
		long heapLimit = 0;

		log.debug("Semihosting sysheapinfo execute");

		long[] parameters = marshaller.getParameters(execContext, 1);
		IAddress heapInfoAddress = createAddress(execContext, parameters[0]);
		
		log.debug("SYS_HEAPINFO structure is at " + heapInfoAddress);

		// Priority order: all four explicit settings, then top of memory, then the loaded image
		// layout. A partial set of the four falls through to the next source.
		if (isManuallyConfigured()) {
			stackBase = getSetting(SemihostingStackBaseSetting.KEY).getValue(execContext).getAddress();
			stackLimit = getSetting(SemihostingStackLimitSetting.KEY).getValue(execContext).getAddress();
			
			heapBase = getSetting(SemihostingHeapBaseSetting.KEY).getValue(execContext).getAddress();
			heapLimit = getSetting(SemihostingHeapLimitSetting.KEY).getValue(execContext).getAddress();
		} else if (isTopOfMemoryConfigured()) { 
			stackBase = getSetting(SemihostingTopOfMemorySetting.KEY).getValue(execContext).getAddress();
			
			// If the top of memory is set then the stack limit is the stack base minus the
			// default stack size (2048) and the heap limit is the stack limit minus stack pointer align (4).
			stackLimit = stackBase - DEFAULT_STACK_SIZE;
			heapLimit = stackLimit - 4;
			// A heap base of 0 is passed to the heap info update as null rather than as an
			// address.
			heapBase = 0;
		} else {
			// calculate the heap base based on the location of the last loaded image
			heapBase = calculateHeapBase();
			
			// 0 means no section lay above address 0. The stack then sits at 0x80000, giving stack
			// limit 0x7F800 and heap limit 0x7F7FC.
			if (heapBase == 0) {
				stackBase = DEFAULT_TOP_OF_MEMORY;
				stackLimit = stackBase - DEFAULT_STACK_SIZE;
				heapLimit = stackLimit - 4;
			} else {
				// With heap base 0x20010 this gives stack base 0x30010, stack limit 0x2F810 and
				// heap limit 0x2F80C.
				stackBase = calculateStackBase(heapBase);
				stackLimit = stackBase - DEFAULT_STACK_SIZE;
				heapLimit = stackLimit - 4;
			}
		}

		// The int casts apply only to this log text; the values written to the target keep their
		// full long width.
		log.info(Messages.SEMIHOSTING_HEAP_SETTINGS.format(Platform.LS, HexNumberHelper.toHexString((int)stackBase), HexNumberHelper.toHexString((int)stackLimit),
				(heapBase > 0 ? HexNumberHelper.toHexString((int)heapBase) : Long.toString(heapBase)), HexNumberHelper.toHexString((int)heapLimit)));

		IAddressSpace addrSpace = connection.getExecutionState().getExecutionAddressSpace(execContext);
		IAddressFactory factory = connection.getAddressFactory();
		
		semihostingServer.getSemihostingHeapInfo().update(
				(heapBase == 0 ? null : factory.createAddress(addrSpace, heapBase)),
				factory.createAddress(addrSpace, heapLimit),
				factory.createAddress(addrSpace, stackBase),
				factory.createAddress(addrSpace, stackLimit));

		// The target reads this block in this order: heap base, heap limit, stack base, stack
		// limit. Reordering it changes what each field means to the target.
		long[] data = new long[4];
		data[0] = heapBase;
		data[1] = heapLimit;
		data[2] = stackBase;
		data[3] = stackLimit;
		
		marshaller.writeResult(execContext, heapInfoAddress, data);
		marshaller.setResult(execContext, 0);
	}
	
	/**
	 * Check if the stack and heap layout has been manually configure by the user.
	 * 
	 * @return TRUE if the user has manually configured the stack and heap layout
	 */
	private boolean isManuallyConfigured() {
		// A SettingsException from any of the four reads counts as not configured, so the fallback
		// layouts are used.
		try {
			if (getSetting(SemihostingStackBaseSetting.KEY).isSet() &&
				getSetting(SemihostingStackLimitSetting.KEY).isSet() &&
				getSetting(SemihostingHeapLimitSetting.KEY).isSet() &&
				getSetting(SemihostingHeapBaseSetting.KEY).isSet()) {
				return true;
			} else {
				return false;
			}
		} catch(SettingsException e ) {
			return false;
		}
	}
	
	/**
	 * Check if the top of memory location has been configured by the user.
	 * 
	 * @return TRUE if the user has configured the top of memory location
	 */
	private boolean isTopOfMemoryConfigured() {
		try {
			return getSetting(SemihostingTopOfMemorySetting.KEY).isSet();
		} catch(SettingsException e ) {
			return false;
		}
	}
	
	/**
	 * Calculate the heap base based on the location of the highest loaded image
	 * section.
	 * 
	 * @return the heap base location
	 * @throws DebugException
	 */
	private long calculateHeapBase() throws DebugException {
		long heapBase = 0;

		List<IImageSectionsInformation> images = connection.getImageControl().getImageSectionsInformation();
		for (IImageSectionsInformation image : images) {
			for (IImageSection section : image.getSections()) {
				// A section counts only if it starts above the end found so far, and its end
				// becomes the new base. Sections at 0x1000 (size 0x200) and 0x8000 (size 0x100)
				// give 0x8100.
				if (section.getAddress() > heapBase) {
					heapBase = section.getAddress() + section.getSize();	
				}
			}	
		}
		
		return align(heapBase);
	}
	
	/**
	 * Assume the stack base is some offset from calculated heap base location.
	 * 
	 * @param heapBase Low End of Stack
	 * @return The location of the High End of Stack
	 * @throws DebugException
	 */
	private long calculateStackBase(long heapBase) throws DebugException {
		// A heap base of 0x20000 gives a stack base of 0x30000.
		return heapBase + DEFAULT_TOP_OF_MEMORY_OFFSET;
	}
	
	/**
	 * Align the calculated heap base to some boundary.
	 * 
	 * @param heapBase
	 * @return an aligned heap base value
	 */
	private long align(long heapBase) {
		// Rounds up to the next multiple of 8: 0x8101 becomes 0x8108. Aligned values, including 0,
		// are unchanged.
		int misalignment = (int) (heapBase % ADDRESS_ALIGNMENT);
		if (misalignment != 0) {
			heapBase += ADDRESS_ALIGNMENT - misalignment;
		}
		return heapBase;
	}
}
