/*
 * Tracks the loadable modules of a Linux kernel target and loads or unloads their symbols as the
 * kernel adds and removes them. enableControl installs two function handlers, one for
 * sys_init_module and one for sys_delete_module, and only then walks the kernel's existing module
 * list. Each module found passes through the same path: readModule decodes the kernel struct into
 * an OSModule with its section addresses, then loadModule registers it and calls
 * loadSymbolsForObject once a local file is found. Removal goes through deleteObject. The
 * kernelSymbolsLoaded flag, the modules list and the moduleType and nameOffset fields are shared
 * by all of these, and the struct layout fields are only valid after enableControl has read the
 * existing modules.
 */
package com.belbelio.debug.os.linuxkernel.modules;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationAddress;
import com.belbelio.debug.core.engine.progress.ProgressJob;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointResolutionException;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.OSState;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.DynamicObjectLoadedEvent;
import com.belbelio.debug.core.interfaces.events.DynamicObjectUnloadedEvent;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.files.IFileName;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.image.IExecSection;
import com.belbelio.debug.core.interfaces.image.IImageControl;
import com.belbelio.debug.core.interfaces.image.IImageInformation;
import com.belbelio.debug.core.interfaces.image.IImageSectionRelocInformation;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.IMemoryManager;
import com.belbelio.debug.core.interfaces.memory.MutableMemoryTableProperties;
import com.belbelio.debug.core.interfaces.progress.NullProgressMonitor;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IModuleFileLocate;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSModule;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSModuleControl;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.linux.Messages;
import com.belbelio.debug.os.linuxkernel.BaseFunctionHandler;
import com.belbelio.debug.os.linuxkernel.BreakOnEntryAndTemporaryHandler;
import com.belbelio.debug.os.linuxkernel.KernelDataStructureHelper;
import com.belbelio.debug.os.linuxkernel.KernelList;
import com.belbelio.debug.os.linuxkernel.KernelListHeadExpressionSetting;
import com.belbelio.debug.os.linuxkernel.LinuxKernelOSAbstraction;
import com.belbelio.debug.os.stopmode.DebuggerIterator;
import com.belbelio.text.IFormattedMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Internal control class to handle Linux Kernel Modules.
 */
public class LinuxKernelModuleControl implements IOSModuleControl {
	/**
	 * C expression evaluator, used only to evaluate the notifier list head expression when a
	 * temporary breakpoint is placed.
	 */
	private final IExpressionEvaluator evaluator;
	private final IConnection connection;
	/**
	 * Live list of tracked modules. addObject and deleteObject change it, disableControl clears
	 * it, and listObjects hands out this same list rather than a copy.
	 */
	private final List<IOSModule> modules = new ArrayList<IOSModule>();
	private final IModuleFileLocate locate;
	private final LinuxKernelOSAbstraction osAbstraction;
	private final KernelListHeadExpressionSetting headListSetting;
	/**
	 * Set true only at the end of enableControl and reset by disableControl. Until then
	 * listObjects throws, both handler callbacks do nothing and no temporary breakpoint is
	 * created.
	 */
	private boolean kernelSymbolsLoaded = false;
	/**
	 * Type of the kernel module struct, taken from the module list in readAlreadyLoadedModules.
	 * readModule and castToModuleStructPtr size and interpret memory with it, so it is null before
	 * enableControl runs.
	 */
	private ITypeSymbol moduleType;
	/**
	 * Offset of the name member, divided by 8 when computed, so a member at offset 96 gives 12.
	 * Stays 0 until readAlreadyLoadedModules sets it, and getModuleName depends on it.
	 */
	private int nameOffset;

	private static final Log log = LogFactory.getLog(LinuxKernelModuleControl.class);
	private static final String SYS_INIT_MODULE_FUNC = "sys_init_module"; //$NON-NLS-1$
	private static final String SYS_DELETE_MODULE_FUNC = "sys_delete_module"; //$NON-NLS-1$
	private static final String MODULE_STRUCT = "module"; //$NON-NLS-1$
	private static final String MODULES_STRUCT_LIST = "list"; //$NON-NLS-1$
	private static final String INIT_TEXT_REGION = ".init.text"; //$NON-NLS-1$
	private static final String EXIT_TEXT_REGION = ".exit.text"; //$NON-NLS-1$

	/**
	 * Null means the handlers are not installed. enableControl does nothing while it is non-null,
	 * and cleanupControl sets it back to null so a later enableControl installs fresh handlers.
	 */
	private List<BaseFunctionHandler> functionHandlers = null;

	/**
	 * Only wires up collaborators: the file locator, the module list head setting from the
	 * registry and a C evaluator. Target memory is not read until enableControl.
	 */
	public LinuxKernelModuleControl(IConnection connection, LinuxKernelOSAbstraction abstraction)
		throws DebugException {
		this.connection = connection;
		this.osAbstraction = abstraction;
		locate = new OSModuleFileLocate(this, this.connection);
		headListSetting = connection.getSettingsRegistry().findSetting(ModuleListHeadSetting.KEY);
		evaluator = ExpressionEvaluatorFactory.createExpressionEvaluator("C"); //$NON-NLS-1$
	}

	/**
	 * Symbols are unloaded only for modules that have them, but the module is always dropped from
	 * the list and an unload event is always sent.
	 */
	public void deleteObject(IExecutionContext execContext, IOSModule module)
		throws FeatureNotSupportedException, DebugException {
		if (module.isLoaded()) {
			unloadSymbolsForObject(execContext, module);
			module.setUnloaded();
		}
		modules.remove(module);
		connection.getEventSource().sendEvent(new DynamicObjectUnloadedEvent(connection, execContext, module));
	}

	/**
	 * Unload symbols for the module.
	 * 
	 * @param execContext the ExecutionContext
	 * @param module the module to be unloaded 
	 * @throws DebugException in case of failure
	 */
	public void unloadSymbolsForObject(IExecutionContext execContext, IOSModule module) throws DebugException {
		// Reads the local path before marking the module unloaded. The path is the one
		// loadSymbolsForObject stored, and it identifies the image to drop from image control.
		IPathString path = module.getLocalPathName();
		module.setUnloaded();
		connection.getImageControl().unloadImage(execContext, new NullProgressMonitor(), new File(path.toString()),
				true);
		log.info(Messages.UNLOAD_MODELS_SYMBOLS.format(module.getName()));
	}

	/**
	 * Registers and announces the module before looking for its file. A module with no local file
	 * therefore still appears in listObjects, just without symbols. Synchronized together with
	 * readModule.
	 */
	private synchronized void loadModule(IExecutionContext execContext, IOSModule module) throws DebugException {
		addObject(execContext, module);
		IFileName path = this.locate.findFile(module.getName());
		if (null != path) {
			loadSymbolsForObject(execContext, module, path.getFullPathName());
		}
	}

	/**
	 * Decodes one kernel module struct at modAddress. It takes module_core as the base address and
	 * name as the module name, then walks the sect_attrs array of nsections entries and records
	 * each section's name and address. It returns null, without touching memory, if the struct
	 * would wrap past the end of the address space. The size comes from the moduleType field.
	 */
	private synchronized IOSModule readModule(IConnection connection, IExecutionContext execContext, IAddress modAddress,
			ITypeSymbol moduleType) throws DebugException {
		ISymbolContext symbolContext = connection.getSymbolContext(execContext);
		long modSize = SymbolUtil.getSymbolSize(this.moduleType, symbolContext);
		if (hasNotWrapped(modAddress, modSize)) {
			IMemoryAccess dataAccess = connection.getDataMemoryAccess();
			// All struct values here are read as little-endian.
			ByteOrder byteOrder = ByteOrder.LE;
			IExpressionValue moduleValue = castToModuleStructPtr(modAddress, symbolContext);
			IAddress loadAddress = KernelDataStructureHelper.getMember(moduleValue, "module_core", symbolContext).readTypedAsAddress(execContext); //$NON-NLS-1$
			String name = KernelDataStructureHelper.getMember(moduleValue, "name", symbolContext).readTypedAsString(execContext); //$NON-NLS-1$
			IOSModule module = new OSModule(name, loadAddress);
			IExpressionValue sectionAttrs = KernelDataStructureHelper.getMember(moduleValue, "sect_attrs", symbolContext); //$NON-NLS-1$
			int numberSections = (int) KernelDataStructureHelper.dereferenceAndGetMember(sectionAttrs, "nsections", symbolContext).readTypedAsLong(execContext); //$NON-NLS-1$
			IExpressionValue attrs = KernelDataStructureHelper.dereferenceAndGetMember(sectionAttrs, "attrs", symbolContext); //$NON-NLS-1$
			ILocation attrLoc = attrs.getLocation();
			// The array start is the attrs location's address plus its offset divided by 8, so an
			// offset of 64 moves it 8 addresses.
			IAddress attrAddr = attrLoc.getAddress().addOffset(attrLoc.getOffset() / 8L);
			// The element type is the property type of the attrs member's underlying type. Its
			// size is the stride of the loop below.
			ITypeSymbol sectionAttrType = attrs.getTypeSymbol().getUnderlyingType().getProperties().getType();
			int size = (int) SymbolUtil.getSymbolSize(sectionAttrType, symbolContext);
			// Caches the whole attribute array before the loop so that the per-element reads below
			// can be served from that cached range.
			connection.getMemoryContext().getMemoryManager().cacheRangeTemporarily(
					AddressRangeFactory.getAddressRange(attrAddr, size * numberSections));
			for (int i = 0; i < numberSections; i++) {
				// Builds a value for the current array element at attrAddr, using the same
				// little-endian memory access as the struct.
				ILocation sectionAttributeLoc = new LocationAddress(size, size, 0L, attrAddr, dataAccess, byteOrder);
				IExpressionValue sectionAttribute = new ExpressionValue(symbolContext, sectionAttrType,
						sectionAttributeLoc);
				IExpressionValue nameValue = KernelDataStructureHelper.getMember(sectionAttribute, "name", symbolContext); //$NON-NLS-1$
				// The page holding the section name string is cached before the string is read.
				osAbstraction.cachePage(nameValue.readTypedAsAddress(execContext));
				String sectName = nameValue.readTypedAsString(execContext);
				// Sections listed in IGNORED_SECTIONS are not recorded, so they never reach the
				// relocation list in loadSymbolsForObject.
				if (!isIgnoredSection(sectName)) {
					IAddress sectAddress = KernelDataStructureHelper.getMember(sectionAttribute, "address", symbolContext).readTypedAsAddress(execContext); //$NON-NLS-1$
					module.addSection(sectName, sectAddress);
				}
				// Moves to the next element by size divided by 8, so an element size of 256
				// advances 32 addresses.
				attrAddr = attrAddr.addOffset(size / 8);
			}
			return module;
		} else {
			return null;
		}
	}

	/**
	 * Adding the offset gives a result lower than the start only when the sum wrapped around the
	 * address space. An offset of 0 therefore returns true.
	 */
	private boolean hasNotWrapped(IAddress address, long offset) {
		if (address.addOffset(offset).compareTo(address) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	private static String[] IGNORED_SECTIONS = { ".symtab", ".strtab" }; //$NON-NLS-1$ //$NON-NLS-2$

	private boolean isIgnoredSection(String sectName) {
		for (String s : IGNORED_SECTIONS) {
			if (s.equals(sectName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops symbols and tracked modules and deactivates the control. The function handlers stay
	 * installed; only cleanupControl removes them.
	 */
	public void disableControl(IExecutionContext targetExecContext) throws DebugException {
		unloadAllSymbols(targetExecContext);
		modules.clear();
		locate.clearPendingFiles();
		kernelSymbolsLoaded = false;
	}

	/**
	 * Calls cleanUp on each handler and removes it from the list, then nulls the list so
	 * enableControl can run again.
	 */
	public void cleanupControl(IExecutionContext targetExecContext) throws DebugException {
		if (null != functionHandlers) {
			Iterator<BaseFunctionHandler> it = functionHandlers.iterator();
			while (it.hasNext()) {
				BaseFunctionHandler fh = it.next();
				fh.cleanUp(targetExecContext);
				it.remove();
			}
			functionHandlers = null;
		}
	}

	/**
	 * Throws until enableControl has finished reading the existing modules.
	 */
	public List<IOSModule> listObjects() throws DebugException {
		if (!kernelSymbolsLoaded) {
			throw new DebugException(com.belbelio.debug.os.linuxkernel.Messages.LINUX_SUPPORT_NOT_ACTIVE);
		} else {
			return modules;
		}
	}

	public boolean isActive() {
		return kernelSymbolsLoaded;
	}

	public boolean isAppropriateObject(IPathString pathString) throws FeatureNotSupportedException, DebugException {
		return LinuxKernelModuleHelper.isOSModule(pathString, this.connection.getImageControl());
	}

	/**
	 * Exact, case-sensitive match. With duplicate names the first module added wins, and null
	 * means no match.
	 */
	private IOSModule findModuleByName(String name) {
		for (IOSModule module : modules) {
			if (module.getName().equals(name)) {
				return module;
			}
		}
		return null;
	}

	/**
	 * Wraps modAddress as a value of moduleType in little-endian data memory so its members can be
	 * read. Needs moduleType to be set first.
	 */
	private IExpressionValue castToModuleStructPtr(IAddress modAddress, ISymbolContext symbolContext)
		throws DebugException {
		int size = (int) SymbolUtil.getSymbolSize(moduleType, symbolContext);
		ILocation moduleValueLoc = new LocationAddress(size, size, 0L, modAddress, this.connection.getDataMemoryAccess(),
				ByteOrder.LE);
		return new ExpressionValue(symbolContext, moduleType, moduleValueLoc);
	}

	/**
	 * Returns null unless the OS state is ACTIVE and a module name can be derived from the file.
	 * Otherwise it returns the first tracked module with that name.
	 */
	public IOSModule findObject(IPathString filePath) throws DebugException {
		if (this.connection.getOSState() == OSState.ACTIVE) {
			String name = getModuleName(filePath, this.connection);
			if (null != name) {
				return findModuleByName(name);
			}
		}
		return null;
	}

	/**
	 * Appends the module file's symbols with each section placed at its kernel address. It then
	 * marks the module loaded, records its address range and blocks software breakpoints in the
	 * init and exit text. Finally it re-resolves user breakpoints. Any DebugException is rethrown
	 * wrapped with the module name.
	 */
	public void loadSymbolsForObject(IExecutionContext execContext, IOSModule module, IPathString path)
		throws DebugException {
		try {
			log.info(Messages.LOADING_OS_MODULE_SYMBOLS.format(module.getName()));

			// Offset is zero, as sections addresses are provided in absolute addresses
			IAddressSpace addressSpace = module.getBaseAddress().getAddressSpace();
			IAddress loadOffset = this.connection.getAddressFactory().getZeroAddress(addressSpace);

			IImageControl imageControl = this.connection.getImageControl();

			ProgressJob job = new ProgressJob(this.connection, Messages.LOADING_OS_MODULE_SYMBOLS.format(module
					.getName()));

			List<IImageSectionRelocInformation> sectionInformation = new ArrayList<IImageSectionRelocInformation>();

			// Each section recorded by readModule becomes one relocation entry. The anonymous
			// class reads the captured map entry on demand.
			for (final Map.Entry<String, IAddress> entry : module.getSections().entrySet()) {
				IImageSectionRelocInformation section = new IImageSectionRelocInformation() {
					public String getSectionName() throws DebugException {
						return entry.getKey();
					}

					public IAddress getStartAddress() throws DebugException {
						return entry.getValue();
					}
				};
				sectionInformation.add(section);
			}

			File moduleFile = new File(path.toString());
			IImageSymbol image = imageControl.appendSymbols(execContext, job, moduleFile, loadOffset, true, false,
					sectionInformation);

			// A module image without ranges is marked loaded with an empty range list rather than
			// null.
			List<IAddressRange> ranges;
			if (image.hasRanges()) {
				ranges = image.getRanges();
			} else {
				ranges = Collections.emptyList();
			}
			module.setLoaded(ranges);
			module.setLocalPathName(path);

			// Compute the module range and disable software breakpoints in the init and exit text regions
			Set<IImageInformation> infos = imageControl.getImages(moduleFile);
			IAddress startAddress = null;
			IAddress endAddress = null;
			for (IImageInformation info : infos) {
				// Only images appended at the zero load offset, as done above, are examined.
				if (loadOffset.equals(info.getLoadOffset())) {
					IMemoryManager manager = this.connection.getMemoryContext().getMemoryManager();
					MutableMemoryTableProperties props = new MutableMemoryTableProperties();
					props.setSoftwarebreakpointAccess(false);
					for (IExecSection section : info.getExecSections()) {
						String name = section.getName();
						IAddressRange range = section.getAddressRange();
						long size = range.getEnd().offsetFrom(range.getStart());
						// Sections with zero size are left out of the module range.
						if (size > 0) {
							// offsetFrom gives this address minus the argument. With a start of
							// 0x1000 and a section at 0xF00 the result is 0x100, which is
							// positive, so the lower address is taken.
							if (null == startAddress
									|| startAddress.offsetFrom(section.getAddressRange().getStart()) > 0) {
								startAddress = section.getAddressRange().getStart();
							}

							// A negative difference means the section ends later. An end of 0x2000
							// against a section ending at 0x2400 gives -0x400, so the end moves
							// up.
							if (null == endAddress
									|| endAddress.offsetFrom(section.getAddressRange().getEnd()) < 0) {
								endAddress = section.getAddressRange().getEnd();
							}
						}

						// Regions for .init.text and .exit.text get properties with software
						// breakpoint access turned off.
						if (INIT_TEXT_REGION.equals(name) || EXIT_TEXT_REGION.equals(name)) {
							manager.createRegion(section.getAddressRange(), props);
						}
					}
				}
			}

			// The module range is set only if at least one non-empty section was seen.
			if ((null != startAddress) && (null != endAddress)) {
				module.setModuleRange(AddressRangeFactory.getAddressRange(startAddress, endAddress));
			}

			// Check for any breakpoints which could now be resolved
			IUserBreakpointControl ubc = this.connection.getUserBreakpointControl();
			List<IUserBreakpoint> breakpoints = ubc.listUserBreakpoints();
			// Each user-modifiable breakpoint is resolved again so that those naming symbols from
			// this module can now bind. A resolution failure skips only that breakpoint.
			for (IUserBreakpoint ubp : breakpoints) {
				try {
					if (ubp.isUserModifiable()) {
						ubc.resolveUserBreakpoint(execContext, ubp, this.connection.getSymbolContext(execContext));
					}
				} catch (BreakpointResolutionException e1) {
					// Ignore
				}
			}
		} catch (DebugException e) {
			throw new DebugException(Messages.UNABLE_TO_LOAD_OS_MODULE.format(module.getName()), e);
		}
	}

	/**
	 * Handler for sys_delete_module. The entry hit does nothing itself; the work happens when the
	 * temporary breakpoint chosen by createTemporaryBreakpoint is hit.
	 */
	private BaseFunctionHandler createRemoveModule(final IExecutionContext targetExecContext) throws DebugException {
		BaseFunctionHandler fh = new BreakOnEntryAndNotifierCallChainHandler(this.connection, SYS_DELETE_MODULE_FUNC,
				Messages.MODULE_DELETE_BREAKPOINT_DESCRIPTION.format()) {

			@Override
			protected void functionEntryHit(IConnection connection, IExecutionContext execContext) {
			}

			@Override
			protected void temporaryBreakpointHit(IConnection connection, IExecutionContext execContext) {
				// Only do anything if we are monitoring module loads
				if (kernelSymbolsLoaded) {
					try {
						long notifierHead = connection.getFunctionParameter(execContext, 0);
						IAddressSpace space = connection.getExecutionState().getExecutionAddressSpace(execContext);
						IAddress listHead = getListHead();
						// A null head means the breakpoint sits in the notifier function itself,
						// so any hit counts. Otherwise the breakpoint is in the shared call chain
						// function, and only calls whose first parameter equals the module
						// notifier list head are handled.
						if ((null == listHead) || listHead.equals(space.createAddress(notifierHead))) {
							// The third function parameter is taken as the address of the module
							// struct.
							IAddress modAddress = space.createAddress(connection.getFunctionParameter(execContext, 2));
							ISymbolContext symbolContext = connection.getSymbolContext(execContext);
							IExpressionValue moduleValue = castToModuleStructPtr(modAddress, symbolContext);
							String name = KernelDataStructureHelper.getMember(moduleValue, "name", symbolContext).readTypedAsString(execContext); //$NON-NLS-1$
							// The struct is matched to a tracked module by name. An unknown name
							// changes nothing.
							IOSModule module = findModuleByName(name);
							if (null != module) {
								deleteObject(execContext, module);
							}
						}
					} catch (DebugException e) {
						// The callback cannot throw, so failures are logged and the module list
						// stays as it was.
						log.error(new DebugException(
								com.belbelio.debug.os.linuxkernel.Messages.UNABLE_FIND_UNLOADED_MOD_DETAILS, e));
					}
				}
			}
		};
		return fh;
	}

	/**
	 * Handler for sys_init_module. It uses the same head filter as the delete handler, then
	 * decodes the struct at parameter 2 and loads it, skipping it when readModule returns null.
	 */
	private BaseFunctionHandler createLoadModule(final IExecutionContext targetExecContext) throws DebugException {
		BaseFunctionHandler loadFuncHandler = new BreakOnEntryAndNotifierCallChainHandler(this.connection,
				SYS_INIT_MODULE_FUNC, Messages.MODULE_LOAD_BREAKPOINT_DESCRIPTION.format()) {

			@Override
			protected void functionEntryHit(IConnection connection, IExecutionContext execContext) {
			}

			@Override
			protected void temporaryBreakpointHit(IConnection connection, IExecutionContext execContext) {
				// Only do anything if we are monitoring module loads
				if (kernelSymbolsLoaded) {
					try {
						long notifierHead = connection.getFunctionParameter(execContext, 0);
						IAddressSpace space = connection.getExecutionState().getExecutionAddressSpace(execContext);
						IAddress listHead = getListHead();
						if ((null == listHead) || listHead.equals(space.createAddress(notifierHead))) {
							IAddress modAddress = space.createAddress(connection.getFunctionParameter(execContext, 2));
							IOSModule module = readModule(connection, execContext, modAddress, moduleType);
							if (null != module) {
								loadModule(execContext, module);
							}
						}
					} catch (DebugException e) {
						log.error(new DebugException(
								com.belbelio.debug.os.linuxkernel.Messages.UNABLE_FIND_LOADED_MOD_DETAILS, e));
					}
				}
			}
		};
		return loadFuncHandler;
	}

	/**
	 * Does nothing if handlers already exist. The handlers are created and initialised before the
	 * existing modules are read, and the flag is set only afterwards. Their callbacks and
	 * temporary breakpoints stay inert until then, and the existing modules are read without their
	 * involvement.
	 */
	public void enableControl(final IExecutionContext targetExecContext) throws DebugException {

		if (null == functionHandlers) {
			functionHandlers = new ArrayList<BaseFunctionHandler>();
		} else {
			return;
		}

		functionHandlers.add(createLoadModule(targetExecContext));
		functionHandlers.add(createRemoveModule(targetExecContext));

		for (BaseFunctionHandler fh : functionHandlers) {
			fh.init(targetExecContext);
		}

		readAlreadyLoadedModules(targetExecContext);
		kernelSymbolsLoaded = true;
	}

	/**
	 * Appends without a duplicate check and announces the module with its base address.
	 */
	public void addObject(IExecutionContext execContext, IOSModule object) throws DebugException {
		modules.add(object);
		this.connection.getEventSource().sendEvent(
				new DynamicObjectLoadedEvent(this.connection, execContext, object, object.getBaseAddress()));
	}

	public IModuleFileLocate getLibraryLocate() {
		return locate;
	}

	/**
	 * Uses the first address space the factory reports, together with nameOffset, so results are
	 * only meaningful after enableControl.
	 */
	public String getModuleName(IPathString path, IConnection connection) throws DebugException {
		IAddressSpace addressSpace = connection.getAddressFactory().getAddressSpaces().iterator().next();
		return LinuxKernelModuleHelper.getModuleName(path, connection, nameOffset, addressSpace);
	}

	/**
	 * Walks the kernel's module list, whose entries are chained through the list member and start
	 * at the configured head. Each entry is decoded by readModule at the entry's address.
	 */
	private class KernelModuleList extends KernelList<IOSModule> {

		public KernelModuleList(IConnection connection, IExecutionContext execContext,
				KernelListHeadExpressionSetting listHeadSetting) throws DebugException {
			super(connection, listHeadSetting, MODULE_STRUCT, MODULES_STRUCT_LIST, false, execContext,
					osAbstraction);
		}

		@Override
		protected IOSModule createElement(IAddressSpace addressSpace, IExpressionValue item, ISymbolContext context)
				throws DebugException {
			return readModule(LinuxKernelModuleControl.this.connection, creatingContext, item.getLocation().getAddress(), structType);
		}
	}

	/**
	 * Captures the struct type and the name offset from the list, then loads every module found. A
	 * DebugException while iterating stops the walk and is logged, not rethrown. Modules loaded
	 * before the failure stay tracked.
	 */
	private void readAlreadyLoadedModules(IExecutionContext execContext) throws DebugException {
		KernelList<IOSModule> modulesList = new KernelModuleList(connection, execContext, headListSetting);
		moduleType = modulesList.getTypeSymbol();
		ISymbolContext symbolContext = connection.getSymbolContext(execContext);
		nameOffset = KernelDataStructureHelper.computeMemberOffset(moduleType,
				KernelDataStructureHelper.findMember(moduleType, "name"), symbolContext) / 8; //$NON-NLS-1$

		// iterate and load the module symbols
		DebuggerIterator<IOSModule> iterator = modulesList.iterator();
		try {
			while (iterator.hasNext()) {
				IOSModule module = iterator.next();
				loadModule(execContext, module);
			}
		} catch (DebugException exc) {
			log.error(exc);
			log.warn(com.belbelio.debug.os.linuxkernel.Messages.UNABLE_TO_READ_ALREADY_LOADED_MODULES);
		}
	}

	/**
	 * Unloads symbols for loaded modules only and leaves the module list untouched.
	 */
	public void unloadAllSymbols(IExecutionContext execContext) throws DebugException {
		for (IOSModule module : modules) {
			if (module.isLoaded()) {
				this.unloadSymbolsForObject(execContext, module);
			}
		}
	}

	/**
	 * Handler that first breaks on a function's entry and then places its temporary breakpoint on
	 * the module notifier callback, or on the generic notifier call chain function when no
	 * callback is registered.
	 */
	private abstract class BreakOnEntryAndNotifierCallChainHandler extends BreakOnEntryAndTemporaryHandler {
		private static final String NOTIFIER_LIST_HEAD = "\"module.c\"::module_notify_list.head"; //$NON-NLS-1$
		private static final String NOTIFIER_CALL_CHAIN_FUNCTION = "blocking_notifier_call_chain"; //$NON-NLS-1$
		private static final String NOTIFIER_CALL_MEMBER = "notifier_call"; //$NON-NLS-1$

		/**
		 * Written on every temporary breakpoint creation. It keeps the head address only when the
		 * breakpoint is on the call chain function, and it is null when the breakpoint is on the
		 * callback.
		 */
		private IAddress listHeadAddress;

		protected BreakOnEntryAndNotifierCallChainHandler(IConnection connection, String funcName,
				IFormattedMessage description) {
			super(connection, funcName, description);
		}

		protected IAddress getListHead() {
			return listHeadAddress;
		}

		/**
		 * Returns null while the control is inactive. Otherwise it evaluates the notifier list
		 * head and picks the breakpoint addresses from it. If no symbol for the call chain
		 * function is found, addresses stays null.
		 */
		protected IUserBreakpoint createTemporaryBreakpoint(IConnection connection, IExecutionContext execContext,
				IAddress current) throws DebugException {
			if (!kernelSymbolsLoaded) {
				return null;
			}

			// Find the address of the module notifier list head
			ISymbolContext symContext = connection.getSymbolContext(execContext);
			Set<IAddress> addresses = null;
			IExpressionValue notifyListHead = evaluator.evaluate(NOTIFIER_LIST_HEAD, symContext);
			listHeadAddress = notifyListHead.getLocation().getAddress();

			// With no notifier registered, break in the notifier call chain function instead
			if (current.getAddressSpace().getZeroAddress().equals(notifyListHead.readTypedAsAddress(execContext))) {
				List<ISymbol> symbols = findFunctionSymbol(symContext,
						NOTIFIER_CALL_CHAIN_FUNCTION, execContext);
				if (symbols.size() > 0) {
					addresses = getFunctionAddressFromSymbol(symContext, symbols.get(0));
				}
			} else {
				// Read function pointer out of notifier structure
				addresses = Collections.singleton(KernelDataStructureHelper.dereferenceAndGetMember(notifyListHead, NOTIFIER_CALL_MEMBER, symContext).readTypedAsAddress(execContext));
				// Cleared because every hit on the callback belongs to the module chain, so the
				// callbacks skip the parameter check.
				listHeadAddress = null;
			}

			return createAndEnableBreakpoint(execContext, addresses);
		}
	}
}
