package com.belbelio.debug.os.linuxkernel;

import com.belbelio.debug.core.engine.execution.AbstractExecutionContextControl;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelControl;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.memory.IMemoryContext;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameDecoder;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.abstraction.IOSVersion;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSLogControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSModuleControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSSubControl;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.linuxkernel.arm.ARMLinuxStackFrameDecoderFactory;
import com.belbelio.debug.os.linuxkernel.arm.ARMRegisterMapping;
import com.belbelio.debug.os.linuxkernel.memory.LinuxKernelMemoryMapControl;
import com.belbelio.debug.os.linuxkernel.modules.LinuxKernelModuleControl;
import com.belbelio.debug.os.linuxkernel.modules.ModuleListHeadSetting;
import com.belbelio.debug.os.linuxkernel.oban.ObanRegisterMapping;
import com.belbelio.debug.os.linuxkernel.registers.IRegisterMapping;
import com.belbelio.debug.os.linuxkernel.registers.LinuxKernelRegister;
import com.belbelio.debug.os.linuxkernel.tasks.LinuxKernelExecutionContextSupport;
import com.belbelio.debug.os.linuxkernel.tasks.LinuxKernelTaskControl;
import com.belbelio.debug.os.linuxkernel.version.LinuxKernelVersionControl;
import com.belbelio.debug.os.stopmode.OsEnabledSetting;
import com.belbelio.debug.os.stopmode.StopModeOSAbstraction;
import com.belbelio.debug.os.stopmode.registers.StopModeNonCoreRegister;

import java.util.ArrayList;
import java.util.List;

/**
 * This OS abstraction implementation provides support for Linux Kernel target images.
 * <br>
 * The abstraction provides support for stop mode debug, kernel modules, the kernel log
 * and the execution contexts of the system.
 */
public class LinuxKernelOSAbstraction extends StopModeOSAbstraction {

	/** Logging mechanism */
	private static final Log log = LogFactory.getLog(LinuxKernelOSAbstraction.class);
	private static final String ID = "linux-kernel";
	private static final String NAME = "Linux Kernel";
	/** Memory map control */
	private LinuxKernelMemoryMapControl memoryMapControl;
	/** Module control */
	private IOSModuleControl moduleControl;
	/** Capture log control */
	private IOSLogControl logControl;
	/** Version control */
	private LinuxKernelVersionControl versionControl;
	/** Execution context control */
	private AbstractExecutionContextControl execContextControl;
	
	/** Page size for paging arithmetic purposes */
	private static final int PAGE_SIZE = 4096 << 2;

	/**
	 * Return the String id for this abstraction type.
	 * 
	 * @return The identifier of this abstraction.
	 */
    @Override
	public String getIdentifier()
	{
		return ID;
	}
	
	/**
	 *  Returns the LinuxKernelTargetAccessShim object to allow for activity intercepting by
	 *  this OS abstraction 
	 *  
	 *  @param targetConnection The base target connection
	 *  @return The access shim for this abstraction used to intercept target connection behaviour.
	 */
	@Override
	public ITargetConnection getTargetAccessShim(ITargetConnection targetConnection) throws DebugException {
		// The shim is stored because createControls reaches the execution context support through
		// getShim(), so this must run before createControls.
		setShim(new LinuxKernelTargetAccessShim(targetConnection, this));		
		return getShim();
	}
		
	/** 
	 * Overridden method to add settings for linux kernel.
	 * <br><br>
	 * {@inheritDoc}
	 */
	@Override
	protected void addSettings(IConnection connection) throws SettingsException {
		super.addSettings(connection);
		super.addSetting(new ModuleListHeadSetting());
	}
	
	/**
	 * Uses an ARMLinuxStackFrameDecoderFactory to create a stack frame decoder
	 * for this abstraction. No decoder is used for 64-bit frames.
	 * @return the stack frame decoder, or null
	 */
	@Override
	public IStackFrameDecoder getStackFrameDecoder(IStackFrame previousStackFrame) {
		
		// With no previous frame there is nothing to decode from, so no decoder is returned.
		if (previousStackFrame == null)
		{
			return null;
		}
		try {
			// Only 32-bit frames get the ARM decoder. A 64-bit program address yields null, and so
			// does a failure to read the address.
			if (previousStackFrame.getProgramAddress().getSizeInBits() ==  64)
			{
				// AArch64 is dealing with the frame pointer chain for us
				return null;
			}
		} catch (DebugException e) {
			// If the core is AArch64 then the instruction address should 
			// always be available
			return null;
		}
		
		LinuxKernelStackFrameDecoderFactory stackDecoderFactory;
		stackDecoderFactory = new ARMLinuxStackFrameDecoderFactory();
		return stackDecoderFactory.createStackFrameDecoder(previousStackFrame);
		
	}

	@Override
	public IDataModelControl getDataModelControl() throws FeatureNotSupportedException {
		// Always unsupported for this OS.
		throw new FeatureNotSupportedException(IDataModelControl.class, getClass());
	}
	@Override
	public IOSModuleControl getOSModuleControl() throws FeatureNotSupportedException {
		// Returns null rather than throwing before createControls and after destroyControls. The
		// execution context and log control getters behave the same way.
		return moduleControl;
	}

	@Override
	public IOSVersion getVersion() throws FeatureNotSupportedException, DebugException {
		// Null when the controls are not yet created or have been destroyed.
		return versionControl != null ? versionControl.getVersion() : null;
	}

	@Override
	public IExecutionContextControl getExecutionContextControl() throws FeatureNotSupportedException, DebugException {
		return execContextControl;
	}

	@Override
	public IOSLogControl getOSLogControl() throws FeatureNotSupportedException {
		return logControl;
	}

	// Interface support implementations
	
	/**
	 * Sets all the controls to null and clears the objects for gc
	 * {@inheritDoc}
	 */
	@Override
	protected void destroyControls()
	{
		// With the fields nulled, the getters return null until createControls runs again.
		memoryMapControl = null;
		execContextControl = null;
		logControl = null;
		moduleControl = null;
		versionControl = null;
	}
		
	/**
	 * Create all the controls.
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected List<IOSSubControl> createControls(IConnection connection) throws DebugException {

		// create all the controls
		versionControl = new LinuxKernelVersionControl(getConnection());
		moduleControl = new LinuxKernelModuleControl(getConnection(), this);
		
		execContextControl = new LinuxKernelTaskControl(getConnection()); // Must implement IExecutionContextControl
		logControl = new LogControl(getConnection(), this);
		// The cast holds because the shim set in getTargetAccessShim returns a
		// LinuxKernelExecutionContextSupport, which it only creates when it connects.
		memoryMapControl = new LinuxKernelMemoryMapControl(getConnection(), (LinuxKernelExecutionContextSupport)getShim().getStopModeExecutionContextSupport());

		// add created controls to the list of sub controls to return
		List<IOSSubControl> subControls = new ArrayList<IOSSubControl>();
		// moduleControl and logControl are declared by their feature interfaces rather than
		// IOSSubControl, so they are added through a raw List.
		subControls.add(versionControl);
		((List) subControls).add(moduleControl);
		subControls.add(getShim().getStopModeExecutionContextSupport());
		((List) subControls).add(logControl);
		subControls.add(memoryMapControl);
		return subControls;
	}
	
	/**
	 * Call findKernelImage in the version control to find the kernel image symbols.
	 * {@inheritDoc}
	 */
	@Override
	protected IImageSymbol findOSSymbols(ISymbolContext symbolContext) {
		// versionControl is only set by createControls, so this method and isOSInitialised rely on
		// the controls existing.
		return versionControl.findKernelImage(symbolContext);
	}
		
	/**
	 * If the kernel version is known it can be extracted.
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOSInitialised(IExecutionContext execContext) throws DebugException {
		return versionControl.canReadKernelVersion(execContext);
	}
	
	/**
	 * The Linux Kernel abstraction is enabled automatically by default.
	 * {@inheritDoc}
	 */
	@Override
	protected OsEnabledSetting.EnableMode getDefaultEnableMode() {
		return OsEnabledSetting.EnableMode.AUTO;
	}
	
	/**
	 * Return the name of the OS
	 * {@inheritDoc}
	 */	
	@Override
	protected String getName() {
		return NAME;
	}
	
	/**
	 * Handles when operating system support is switched off.  
	 * {@inheritDoc}
	 */
	@Override
	protected void osSupportInactive(IExecutionContext execContext) throws DebugException {
		log.info(Messages.DISABLED_LINUX_SUPPORT);
	}
	
	/**
	 * Handles when operating system support is switched on.  
	 * {@inheritDoc}
	 */
	@Override
	protected void osSupportActive() throws DebugException {
		// Assumes the kernel version is readable once support is active; a null version here would
		// throw.
		log.info(Messages.ENABLE_LINUX_SUPPORT.format(versionControl.getVersion().getDisplayVersion()));
	}
	
	/**
	 * Handles when operating system support is invalid.  
	 * {@inheritDoc}
	 */
	@Override
	protected void osSupportNotActive() throws DebugException {
		throw new DebugException(Messages.LINUX_SUPPORT_NOT_ACTIVE);		
	}
	
	public void cachePage(IAddress addr) throws DebugException {	
		// Temporarily cache the whole page containing the given address.
		IMemoryContext memContext = getConnection().getMemoryContext();
		// PAGE_SIZE must stay a power of two for this mask to work. At 16384, ~(PAGE_SIZE-1)
		// clears the low 14 bits, so 0x80012345 becomes 0x80010000. The int mask is negative and
		// sign-extends to long, so the upper address bits are kept.
		long page = addr.getAddress() & ~(PAGE_SIZE-1);
		IAddress pageAddress = getConnection().getAddressFactory().createAddress(addr.getAddressSpace(), page);
		// The whole 16384-byte page is cached from its aligned start, not just the requested
		// address.
		IAddressRange range = AddressRangeFactory.getAddressRange(pageAddress, PAGE_SIZE);
		memContext.getMemoryManager().cacheRangeTemporarily(range);
	}
	
	@Override
	public IRegister createOSRegister(IRegister underlyingRegister) {
		final IRegisterMapping mapping;
		// The register mapping follows the core width. Only registers the mapping treats as core
		// registers are backed by a kernel member name; all others stay non-core stop mode
		// registers.
		if (is64Bit()) {
			mapping = new ObanRegisterMapping();
		} else {
			mapping = new ARMRegisterMapping();
		}

		IRegisterName name = underlyingRegister.getName();
		if (mapping.isCoreRegister(name)) {
			return new LinuxKernelRegister(underlyingRegister, this, mapping.getRegisterMemberName(name));
		} else {
			return new StopModeNonCoreRegister(underlyingRegister, this);
		}
	}
}
