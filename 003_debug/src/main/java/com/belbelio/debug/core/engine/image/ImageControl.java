package com.belbelio.debug.core.engine.image;

import com.belbelio.debug.DeviceInitializationException;
import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.connection.ConnectionTimer;
import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.imagereader.UnableToReadELFImageType;
import com.belbelio.debug.core.imagereader.binary.BinaryImageReaderFactory;
import com.belbelio.debug.core.imagereader.intel32.Intel32ImageReaderFactory;
import com.belbelio.debug.core.imagereader.motorola32.Motorola32ImageReaderFactory;
import com.belbelio.debug.core.imagereader.verilogvhx.VerilogImageReaderFactory;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.blocks.IDataBlock;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointResolutionException;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.OSState;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.EntryPointSetEvent;
import com.belbelio.debug.core.interfaces.events.IEvent;
import com.belbelio.debug.core.interfaces.execution.OperationCancelledException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.image.IExecSection;
import com.belbelio.debug.core.interfaces.image.IImageControl;
import com.belbelio.debug.core.interfaces.image.IImageFormat;
import com.belbelio.debug.core.interfaces.image.IImageHandlerFactory;
import com.belbelio.debug.core.interfaces.image.IImageInformation;
import com.belbelio.debug.core.interfaces.image.IImageReader;
import com.belbelio.debug.core.interfaces.image.IImageSection;
import com.belbelio.debug.core.interfaces.image.IImageSectionRelocInformation;
import com.belbelio.debug.core.interfaces.image.IImageSectionsInformation;
import com.belbelio.debug.core.interfaces.image.IImageWriter;
import com.belbelio.debug.core.interfaces.image.IJob;
import com.belbelio.debug.core.interfaces.image.ISymbolParser;
import com.belbelio.debug.core.interfaces.image.ImageChangedEvent;
import com.belbelio.debug.core.interfaces.image.ImageDetails;
import com.belbelio.debug.core.interfaces.image.ImageException;
import com.belbelio.debug.core.interfaces.image.ImageFormat;
import com.belbelio.debug.core.interfaces.image.ImageLoadedEvent;
import com.belbelio.debug.core.interfaces.image.ImageProperties;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.image.ImageReaderIOException;
import com.belbelio.debug.core.interfaces.image.ImageUnloadedEvent;
import com.belbelio.debug.core.interfaces.image.elf.IElfFile;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.IMemoryHandlerManager;
import com.belbelio.debug.core.interfaces.memory.IMemoryManager;
import com.belbelio.debug.core.interfaces.memory.MutableMemoryTableProperties;
import com.belbelio.debug.core.interfaces.memory.RegionTableProperties;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.stack.StackFrameDecoderTableProperties;
import com.belbelio.debug.core.interfaces.symbols.IElfSectionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.IUnloadedSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.symbols.UnloadedImageSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.connection.IWriteMemoryListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.arm.elf.ARMELFHandlerFactory;
import com.belbelio.debug.core.targetabstraction.oban.elf.ObanElfHandlerFactory;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.targetaccess.device.AtEntrySetting;
import com.belbelio.imagereaders.elf.Elf_Ehdr;
import com.belbelio.util.Tuple;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

/**
 * Loads code and symbols into the debug agent and manages images that have already been loaded.
 * 
 */
public class ImageControl implements IImageControl {
    static final long TIMEOUT = 5000;

    /** logger */
    private static final Log log = LogFactory.getLog(ImageControl.class);

	private final static ImageFilter IMAGE_FILTER = new ImageFilter();

	private static final long WRITE_BLOCK_SIZE = 0x2000000;

	/**
	 * Information about the image. File name, file load offset
	 */
	private Tuple<File, IAddress> image;
	/**
	 * Is true if the last image downloaded to the target
	 */
	private boolean lastImageDownloaded;

	/**
	 * Keeps track of which images have been loaded for which address spaces and image file names which were loaded (and succeeded)
	 */
	private final List<IImageInformation> loadedImages = new ArrayList<IImageInformation>();
	private final List<Integer> cachedRegions = new ArrayList<Integer>();

	/**
	 * A map of the images we are currently reading and provides a mapping from file name to ImageLoader.
	 */
	private final Map<String, IImageReader> imageLoaders = new HashMap<String, IImageReader>();

	/**
	 * The current entry point address. A <code>null</code> value means that the entry point has never been set.
	 */
	private IAddress entryPoint;

	/** The connection we are running over. */
	protected IConnectionPrivateImplementation connection;

	
	/**
	 * The map of factories which enable the creation of new 
	 * {@link IImageReader}s and {@link IImageWriter}s as required
	 */
	private final Map<IImageFormat, IImageHandlerFactory> imageReaderFactoryMap;

	/**
	 * Progress listener shared by every block of one download. The memory layer reports bytes done
	 * within the current write, and this turns that into increments on a single monitor sized for
	 * the whole image.
	 */
	private static final class MultiBlockWriteMemoryListener implements IWriteMemoryListener {
		private final IUpdatableProgressMonitor monitor;
		private long previousBlockProgress = 0;

		public MultiBlockWriteMemoryListener(IUpdatableProgressMonitor monitor) {
			this.monitor = monitor;
		}

		public void stateChanged(IWriteMemoryListener.WriteMemoryState newState, String msg) {
			if (newState == IWriteMemoryListener.WriteMemoryState.Running) {
				// A new write restarts its byte count at zero. Without this reset, the first
				// report of the next block would be subtracted from the previous block's total,
				// giving a negative increment.
				previousBlockProgress = 0;
			}
		}

		public void updateProgress(int bytesRead, int totalBytes) {
			// Converts the cumulative count into a delta. Example: reports of 100 then 250 add 100
			// then 150. After the next Running state, a report of 80 adds 80.
			monitor.increment((bytesRead - previousBlockProgress));
			previousBlockProgress = bytesRead;
		}

		public boolean isCancelled() {
			return monitor.isCancelled();
		}
	}


	/**
	 * Create a new ImageControl
	 * 
	 * @param connection The connection to load images over
	 * @throws DebugException If the image control couldn't be constructed for some reason
	 */
	public ImageControl(IConnectionPrivateImplementation connection) throws DebugException {
		// Set before initTimer so the scheduled change check has a connection when it first fires.
		this.connection = connection;
		
		initTimer();
		
		// Build map of all available image handler factories
		imageReaderFactoryMap = new LinkedHashMap<IImageFormat, IImageHandlerFactory>();
        
        // Register formats known in the core (downloads etc)
        registerImageHanderFactory(ImageFormat.BINARY, new BinaryImageReaderFactory());
        // Registration order matters. autoDetectFormatOfImage walks this LinkedHashMap in
        // insertion order and keeps the last factory that accepts the file. Formats registered
        // later therefore win over earlier ones that also match.
        registerImageHanderFactory(ImageFormat.IHEX, new Intel32ImageReaderFactory());
        registerImageHanderFactory(ImageFormat.SREC, new Motorola32ImageReaderFactory());
        registerImageHanderFactory(ImageFormat.VHX, new VerilogImageReaderFactory());

        // Register the ELF format factories
        registerImageHanderFactory(ImageFormat.ELF, new ARMELFHandlerFactory());
        registerImageHanderFactory(ImageFormat.ELF64, new ObanElfHandlerFactory());
	}

	protected void initTimer() {
		// The first check runs 5000 ms after construction and then every 5000 ms.
		FileChanger f = new FileChanger();
		// Run every 5 seconds - first run happens after those 5 seconds
		ConnectionTimer.getTimer().schedule(f, TIMEOUT, TIMEOUT);
	}

    /**
     * Replaces all loaded images with this file's symbols without downloading code, and sets the
     * entry point. A result without an image symbol is an ImageException.
     */
    public IImageSymbol loadSymbols(IExecutionContext execContext, IUpdatableProgressMonitor job, File file, 
            IAddress loadOffset, boolean doDemandLoad, boolean resolveUserBps, List<IImageSectionRelocInformation> sectionInformation) throws DebugException {
        
        ImageProperties properties = new ImageProperties();
        if (loadOffset != null) {
            properties.setProperty(ImageProperties.BASE_ADDRESS, loadOffset);
        }

        // This call is exclusively about reading symbols, replacing any images already loaded
        properties.setProperty(ImageProperties.LOAD_CODE, false);
        properties.setProperty(ImageProperties.LOAD_SYMBOLS, true);
        properties.setProperty(ImageProperties.LOAD_APPEND, false);
        properties.setProperty(ImageProperties.LOAD_SET_REGS, true);
        properties.setProperty(ImageProperties.DEMAND_LOAD, doDemandLoad);
        properties.setProperty(ImageProperties.RE_RESOLVE_BREAKPOINTS, resolveUserBps);
        if (sectionInformation != null) {
            properties.setProperty(ImageProperties.SECTION_INFORMATION, sectionInformation);
        }
        
        try {
            ImageDetails details;
            
            details = loadImage(execContext, job, file, properties);

            IImageSymbol imageSymbol = details.getImageSymbol();
            
            if (imageSymbol == null) {
                throw new ImageException(Messages.CANT_LOAD.format(file));
            }
            
            return imageSymbol;
        } catch (IOException e) {
            throw new ImageException(Messages.CANT_LOAD.format(file), e);
        }
        
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.image.IImageControl#appendSymbols(com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext, com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor, java.io.File, com.belbelio.debug.core.interfaces.addresses.IAddress, boolean, boolean, java.util.List)
     */
    @Override
    public IImageSymbol appendSymbols(IExecutionContext execContext, IUpdatableProgressMonitor job, File file, 
            IAddress loadOffset, boolean doDemandLoad, boolean reResolveUserBps, List<IImageSectionRelocInformation> sectionInformation) throws DebugException {
        
        ImageProperties properties = new ImageProperties();
        if (loadOffset != null) {
            properties.setProperty(ImageProperties.BASE_ADDRESS, loadOffset);
        }

        // This call is exclusively about reading (more) symbols 
        properties.setProperty(ImageProperties.LOAD_CODE, false);
        properties.setProperty(ImageProperties.LOAD_SYMBOLS, true);
        properties.setProperty(ImageProperties.LOAD_APPEND, true);
        properties.setProperty(ImageProperties.LOAD_SET_REGS, false);
        properties.setProperty(ImageProperties.DEMAND_LOAD, doDemandLoad);
        properties.setProperty(ImageProperties.RE_RESOLVE_BREAKPOINTS, reResolveUserBps);
        if (sectionInformation != null) {
            properties.setProperty(ImageProperties.SECTION_INFORMATION, sectionInformation);
        }
        
        try {
            ImageDetails details;
            
            details = loadImage(execContext, job, file, properties);

            IImageSymbol imageSymbol = details.getImageSymbol();
            
            if (imageSymbol == null) {
                throw new ImageException(Messages.CANT_LOAD.format(file));
            }
            
            return imageSymbol;
        } catch (IOException e) {
            throw new ImageException(Messages.CANT_LOAD.format(file), e);
        }
    }

    /**
     * Each loaded instance of the file is unloaded and appended again. Its original load offset,
     * demand-load flag and section relocation data are reused, and breakpoints are re-resolved.
     * Only instances that have an image symbol count. If there are none, an ImageException is
     * thrown.
     */
    public Set<IImageSymbol> reloadSymbols(IExecutionContext execContext, IUpdatableProgressMonitor job, File file) throws DebugException {
        // Find list of image info which reference the file name (go through each instance of file loaded)
        // cache the property settings for the image info list
        List<IImageInformation> toReload = new ArrayList<IImageInformation>();
        synchronized (loadedImages) {
            for (IImageInformation candidate : loadedImages) {
                if (file.getAbsolutePath().equals(candidate.getFilePath()) && candidate.getImage() != null) {
                    toReload.add(candidate);
                }
            }
        }
        
        if (toReload.isEmpty()) {
            // Cant re-load since we didn't load symbols in the first place
            throw new ImageException(Messages.SYMBOLS_NOT_ALREADY_LOADED.format(file.getName()));
        }
        
        Set<IImageSymbol> result = new HashSet<IImageSymbol>();
        
        // Unload and reload each instance
        job.start(toReload.size()*5);
        try {
            // Iterating the separate toReload list lets loadedImages be changed inside the loop
            // without a ConcurrentModificationException.
            for (IImageInformation fileInfo : toReload) {
                // do the unload
                unloadImage(execContext, job.newSubMonitor(1l), fileInfo.getImage(), true);
                // unloadImage(IImageSymbol) does not touch loadedImages, so the entry is removed
                // here. appendSymbols then adds a fresh one.
                synchronized (loadedImages) {
                    loadedImages.remove(fileInfo);
                }
                
                // Load symbols again
                IImageSymbol newImageSymbol = appendSymbols(execContext, job.newSubMonitor(4), file, fileInfo.getLoadOffset(), fileInfo.demandLoaded(), true, fileInfo.getSectionRelocInformation());
                result.add(newImageSymbol);
            }
        } finally {
            job.done();
        }
        
        return result;
    }

    /**
     * Downloads code only, appending to what is loaded, and sets the entry point. The format is
     * auto-detected when null.
     */
    public ImageDetails loadImage(IExecutionContext execContext, IUpdatableProgressMonitor job, File file, IAddress loadOffset, IImageFormat imageFormat) throws DebugException { 
   		ImageProperties properties = new ImageProperties();
        if (imageFormat == null) {
            imageFormat = autoDetectFormatOfImage(file);
        }
        if (imageFormat == null) {
            throw new ImageReaderException(Messages.UNKNOWN_IMAGE_TYPE.format(file.getName()));
        }
        
        properties.setProperty(ImageProperties.FORMAT, imageFormat);
        if (loadOffset != null) {
            properties.setProperty(ImageProperties.BASE_ADDRESS, loadOffset);
        }
         // Doing downloads only 
        properties.setProperty(ImageProperties.LOAD_CODE, true);
        properties.setProperty(ImageProperties.LOAD_SYMBOLS, false);
        properties.setProperty(ImageProperties.LOAD_APPEND, true);
        properties.setProperty(ImageProperties.LOAD_SET_REGS, true);
        
        try {
        	return loadImage(execContext, job, file, properties);
        	
        } catch (IOException e) {
        	throw new ImageException(Messages.CANT_LOAD.format(file), e);
        }
    }
    		

	/*
	 * (non-Javadoc)
	 * @see com.belbelio.debug.core.interfaces.image.IImageControl#loadImage(com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext, com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor, java.io.File, com.belbelio.debug.core.interfaces.image.ImageProperties)
	 */
    @Override
	public ImageDetails loadImage(IExecutionContext execContext, IUpdatableProgressMonitor job, File file, ImageProperties properties) throws DebugException, TargetException, IOException, ImageException {

		// Callers must set LOAD_CODE, LOAD_SYMBOLS, LOAD_APPEND and LOAD_SET_REGS, because they
		// are unboxed without a presence check. BASE_ADDRESS, FORMAT, DEMAND_LOAD, FORGET_LOAD,
		// START_ADDRESS, END_ADDRESS and the other properties are optional.
		if (file.isDirectory()) {
			throw new ImageException(com.belbelio.debug.core.imagereader.Messages.FILENAME_IS_DIRECTORY.format(file.getName()));
		}
		
		
		log.debug("Loading file \"" + file.toString() + "\" " + properties.toString());

		// When both code and symbols are loaded, the 20 units of work are split 10 and 10.
		// Otherwise the single phase gets all 20. The 21st unit covers unloading existing images.
		long scale = (properties.getProperty(ImageProperties.LOAD_CODE).booleanValue() && properties.getProperty(ImageProperties.LOAD_SYMBOLS).booleanValue() ? 2 : 1);

		job.start(21);
		try {
			connection.checkConnected();

			IAddress loadOffset = null;
			if (properties.contains(ImageProperties.BASE_ADDRESS)) {
			    loadOffset = properties.getProperty(ImageProperties.BASE_ADDRESS);
			}
			else {

				// Only reached when no BASE_ADDRESS was given. In that case the zero address of
				// the context's execution space is used, and the attach@entry setting may supply
				// an adjusted entry point.
				IAddressSpace space = this.connection.getExecutionState().getExecutionAddressSpace(execContext);
	
				// Set the default load offset zero, unless the target is running.
				loadOffset = space.getZeroAddress();
	
				if (connection.isRunning(execContext)) {
					String spaceName;
					// (just) check for address spaces that are virtual
					Set<IAddressSpace> spaces = connection.getAddressFactory().getAddressSpaces();
					
					boolean seenVirtual = false;
					// While the target runs, more than one virtual address space means the load
					// space cannot be chosen, so the load is refused. The trailing colon is
					// dropped from the prefix for the message.
					for (IAddressSpace otherSpace : spaces) {
	                    if (otherSpace.isVirtual()) {
	                    	if (seenVirtual) {
	                    		spaceName = space.getAddressPrefix();
								if (spaceName.endsWith(":")) {
									spaceName = spaceName.substring(0, spaceName.length() - 1);
								}
								throw new DebugException(Messages.CANNOT_DETERMINE_ADDRESS_SPACE.format(spaceName));
	                    	}
	                    	seenVirtual = true;
	                    }
                    }
				}
				
	            IAddress adjustedEntryPoint = getAdjustedEntryPoint(execContext, loadOffset, file);
	            if (adjustedEntryPoint != null) {
	            	properties.setProperty(ImageProperties.ADJUSTED_ENTRY_POINT, adjustedEntryPoint);
	            }
			}
			
			// Written back so that the ImageLoadedEvent and any later reader of these properties
			// see the offset actually used.
			properties.setProperty(ImageProperties.BASE_ADDRESS, loadOffset);

			boolean updateImageTrack = true;
			
			// FORGET_LOAD=true loads without touching the last-image tuple or the downloaded flag.
			if (properties.contains(ImageProperties.FORGET_LOAD)) {
				updateImageTrack = !properties.getProperty(ImageProperties.FORGET_LOAD);
			}
			
            // Loading a different file clears the downloaded flag, even if this load only reads
            // symbols.
            if (updateImageTrack && this.image != null && !file.equals(this.image.ta)) {
				// The image has changed. Forget that the last image booted.
				lastImageDownloaded = false;
			}

			ImageDetails details = null;

			IImageFormat format;
            if (properties.contains(ImageProperties.FORMAT)) {
                format = properties.getProperty(ImageProperties.FORMAT);
            } else {
                format = autoDetectFormatOfImage(file);
            }
            
            if (format == null) {
				throw new ImageReaderException(Messages.UNKNOWN_IMAGE_TYPE.format(file.getName()));
			}
			IImageSymbol imageSymbol = null;
			if (format != null) {
				
			    IImageHandlerFactory factory = getFactory(format);
				// The reader is opened and indexed before any existing image is unloaded. A parse
				// or open error therefore leaves the previously loaded images in place.
				IImageReader image = getIndexImage(factory, file, loadOffset);
				try {
				    if (!properties.getProperty(ImageProperties.LOAD_APPEND)) {
				        // Unload images if not appending
				        unloadAllImages(execContext, job.newSubMonitor(1), false);
				    }
					
					try {

                        if (properties.getProperty(ImageProperties.LOAD_CODE)) {
                        	IAddress startAddress = null;
                        	if (properties.contains(ImageProperties.START_ADDRESS)) {
                                startAddress = properties.getProperty(ImageProperties.START_ADDRESS);
                            }
                        	IAddress endAddress = null;
                            if (properties.contains(ImageProperties.END_ADDRESS)) {
                                endAddress = properties.getProperty(ImageProperties.END_ADDRESS);
                            }

                            details = loadImage(execContext, job.newSubMonitor(20 / scale), factory, file, loadOffset, startAddress, endAddress);
		                    if (updateImageTrack) {
                                lastImageDownloaded = true;
                            }
		                }
		                
		                if (properties.getProperty(ImageProperties.LOAD_SET_REGS)) {
		                	resetRegisters(execContext, format, image, loadOffset);
		                }
		                
                        // Demand loading defaults to on.
                        boolean doDemandLoading = true;
                        if (properties.contains(ImageProperties.DEMAND_LOAD)) {
                             doDemandLoading = properties.getProperty(ImageProperties.DEMAND_LOAD);
                        }
                        
                        @SuppressWarnings("unchecked")
                        List<IImageSectionRelocInformation> sectionInformation = null;
                        if (properties.contains(ImageProperties.SECTION_INFORMATION)) {
                            sectionInformation = properties.getProperty(ImageProperties.SECTION_INFORMATION);
                        }
                        
				        if (properties.getProperty(ImageProperties.LOAD_SYMBOLS)) {

                            IAddress adjustedEntrypoint;
                            if (properties.contains(ImageProperties.ADJUSTED_ENTRY_POINT)) {
                                adjustedEntrypoint = properties.getProperty(ImageProperties.ADJUSTED_ENTRY_POINT);
                            } else {
                                adjustedEntrypoint = null;
                            }
                            
                            // Image-based memory handlers default to on.
                            boolean addImageHandlers = true;
                            if (properties.contains(ImageProperties.TRUST_READONLY_SECTIONS_FOR_OPCODES)) {
                                addImageHandlers = properties.getProperty(ImageProperties.TRUST_READONLY_SECTIONS_FOR_OPCODES);
                            }
                            
				            ISymbolParser parser = factory.getSymbolParser();
				            imageSymbol = readSymbols(file, parser, loadOffset, adjustedEntrypoint, job.newSubMonitor(20 / scale), doDemandLoading, addImageHandlers, sectionInformation, execContext);
				            
				            boolean relocatable;
				            switch (imageSymbol.getImageKind()) {
				            case RELOCATABLE_OBJECT:
				            	relocatable = true;
				            	break;
				            default:
				            	relocatable = false;
				            }

                            ImageInformation imInfo = new ImageInformation(this.connection, file, doDemandLoading, loadOffset, imageSymbol, sectionInformation, relocatable);

                            // Cache regions are made only for sections with a known end that
                            // differs from the start. A section whose range throws DebugException
                            // is skipped, and the rest are still processed.
                            for (ExecSection section : imInfo.getVirtualSections()) {
				                try {
                                    IAddressRange range = section.getAddressRange();
                                    IAddress end = range.getEnd();
				                    if ((end != null) && !(range.getStart().equals(end))) {
				                        createCache(imageSymbol, section);
				                    }
				                } catch (DebugException e) {
				                    /* end may be not valid address !!! */
				                }
				            }

                            // Remember the loaded image for change detection and reload behaviour
                            synchronized (loadedImages) {
                                loadedImages.add(imInfo);
                            }

                            // A code download already produced details and keeps them. For a
                            // symbols-only load, details are built from the symbol tree. When an
                            // adjusted entry point was used and the symbol has a base address,
                            // that address replaces loadOffset, which also feeds the last-image
                            // tuple and setBaseAddress below.
                            if (details == null) {
                                if ((adjustedEntrypoint != null) && imageSymbol.hasBaseAddress()) {
                                    loadOffset = imageSymbol.getBaseAddress();
                                }
                                details = createImageDetailsFromSymbolInfo(loadOffset, imageSymbol, imInfo);
                            }
				            
				        }
				        
				        if (properties.contains(ImageProperties.RE_RESOLVE_BREAKPOINTS) && properties.getProperty(ImageProperties.RE_RESOLVE_BREAKPOINTS)) {
                            reResolveUserBreakpoints(execContext);
                        }
				        
                    } catch (ImageReaderException e) {
						// Loading can throw an ImageReaderException in parsing. Have to rethrow as a ImageException
						throw new ImageException(Messages.CANT_LOAD.format(file), e);
					}
				} finally {
					image.close();
				}
				// Only reached when loading succeeded. The reader is kept under the file's
				// absolute path, which is the key that unloadImage and getImageSectionsInformation
				// use to find it.
				imageLoaders.put(file.getAbsolutePath(), image);
			}

			if (updateImageTrack) {
				this.image = Tuple.getInstance(file, loadOffset);
			}
				
			// The event is sent only when code or symbols were loaded. With neither, null is
			// returned and no event is sent.
			if (details != null) {
			    details.setImageSymbol(imageSymbol);
			    if (imageSymbol != null) {
			        imageSymbol.setBaseAddress(loadOffset);
			    }
				connection.getEventSource().sendEvent(new ImageLoadedEvent(connection, execContext, file, properties, details.getImageSymbol()));
			}

			return details;
		} finally {
			job.done();
		}
	}

	/**
	 * Return the entry point address from the attach@entry setting
	 * @param execContext
	 * @param loadOffset
	 * @param elf
	 * @return the entry point address, or <code>null</code> if it is not set or can't be read
	 */
    private IAddress getAdjustedEntryPoint(IExecutionContext execContext,
            IAddress loadOffset, File elf) {
    	// Any DebugException while reading the attach@entry setting, or parsing it as an address,
    	// means no adjusted entry point.
    	try {
			ISettingsRegistry registry = connection.getSettingsRegistry();
			ISetting setting = registry.findSetting(AtEntrySetting.KEY);
			String entryString = setting.getStringValue(execContext);
			if (entryString == null) {
				return null;
			}
			return loadOffset.getAddressSpace().createAddress(entryString);
		} catch (DebugException e) {
			return null;
		}
    }

    /**
     * Create a limited set of image details from the image symbol
     * 
     * @param loadOffset
     * @param imageSymbol
     * @param imInfo
     * @return
     * @throws DebugException
     */
    private ImageDetails createImageDetailsFromSymbolInfo(IAddress loadOffset, IImageSymbol imageSymbol,
            IImageInformation imInfo) throws DebugException {
        // Only the first image child symbol is examined. Sections without ranges are skipped, and
        // only the first range of each section is used.
        List<IExecSection> sections = new ArrayList<IExecSection>();
        
        List<ISymbol> imageSymbols = imageSymbol.findChildSymbols(SymbolFilterFactory.IMAGE_SYMBOLS_FILTER);
        if (!imageSymbols.isEmpty()) {
            List<ISymbol> sectionSymbols = imageSymbols.get(0).findChildSymbols(ExecSection.SECTION_FILTER);
            for (ISymbol sectionSymbol : sectionSymbols) {
                IElfSectionSymbol elfSection = sectionSymbol.asElfSectionSymbol();
                if (elfSection.hasRanges()) {
                    // hopefully just picking up the first range
                    IAddressRange range = elfSection.getRanges().get(0); 
                    sections.add(new ExecSection(sectionSymbol.getName(), range));
                }
            }
        }
        
        ImageDetails details = new ImageDetails();
        details.setEntryPoint(imInfo.getEntryPoint());
        details.setOffset(loadOffset);
        details.setImageSymbol(imageSymbol);
        details.setSections(sections);
        
        return details;
    }

    private IImageSymbol readSymbols(File file, ISymbolParser parser, IAddress loadOffset, IAddress adjustedEntryPoint, IUpdatableProgressMonitor job, boolean doDemandLoading, boolean addImageHandlers, List<IImageSectionRelocInformation> sectionInformation, IExecutionContext execContext) throws IOException, DebugException, FileNotFoundException, ImageException {
        IImageSymbol imageSymbol = null;
        
        try {
		    ImageReaderException exception = null;
		    RuntimeException exception2 = null;
		    
		    // Exceptions are held until parser.cleanup() has run and are then rethrown.
		    // ImageReaderExceptions become ImageException, while RuntimeExceptions pass through
		    // unchanged.
		    try {
		        // Get the symbol parsing started
		        if (parser != null) {
		            imageSymbol = parser.parseImage(file, connection, loadOffset, adjustedEntryPoint, job, doDemandLoading, addImageHandlers, sectionInformation, execContext);
		        }
		    } catch (UnableToReadELFImageType e) {
		    	// This particular ELF read failure is reported with a dedicated message when the
		    	// OS state is INACTIVE. Every other case keeps the original exception.
		    	if ((connection.getOSState() == OSState.INACTIVE) && (e.getType() == Elf_Ehdr.ET_REL)) {
		    		// symbol parsing of this image type fails while the OS is inactive
		    		exception = new ImageReaderException(Messages.UNABLE_TO_READ_REL_IMAGE);
		    	} else {
		    		exception = e;
		    	}
		    } catch (ImageReaderException e) {
		        exception = e;
		    } catch (RuntimeException e) {
		        exception2 = e;
		    } finally {
		        if (parser != null) { 
		            parser.cleanup();
		        }

		        if (exception != null) {
		            throw exception;
		        }
                if (exception2 != null) {
                    throw exception2;
                }
		    }
        } catch (ImageReaderException e) {
            throw new ImageException(Messages.CANT_READ_SYMBOLS.format(file), e);
        }
        
        return imageSymbol;
    }


	/**
	 * Set the entry point from the image's execution start address
	 * 
	 * @param execContext The execution context
	 * @param format The current {@link ImageFormat}
	 * @param image The current {@link IImageReader}
	 * @param offset The offset address
	 * @throws DebugException
	 * @throws ImageException
	 */
	private void resetRegisters(IExecutionContext execContext, IImageFormat format, IImageReader image, IAddress offset) throws DebugException, ImageException, RegisterException, IOException {
		// The entry point is left unchanged when the image has no execution start address.
		IAddress execAddress = image.getExecutionStartAddress(offset);

        if (execAddress != null) {
    		setEntryPoint(execContext, execAddress);
        }

	}


	/**
	 * Set the entry point address to be used on the next go
	 * 
	 * @param entryPoint The current value of the entry point address
	 * @throws DebugException If the entry point address could not be set
	 */
	private void setEntryPoint(IExecutionContext execContext, IAddress entryPoint) throws DebugException {
		// Stored before the event so that listeners calling getEntryPoint see the new value.
		this.entryPoint = entryPoint;
		connection.getEventSource().sendEvent(new EntryPointSetEvent(connection, execContext, entryPoint));
	}


	/**
	 * Unload all images and symbols from the board
	 * @param execContext
	 * 
	 * @param job
	 *            A monitor used to process the file
	 * @throws DebugException If the command fails
	 */
	public void unloadAllImages(IExecutionContext execContext, IUpdatableProgressMonitor job, boolean resolveUserBps) throws DebugException {
	    // Work is one unit per image symbol plus one for the tidy-up. After the unloads, the
	    // tracked images, image memory regions and all kept readers are cleared.
	    List<ISymbol> symbols = connection.getSymbolController().getSymbolTable().getRootSymbol().findChildSymbols(IMAGE_FILTER);
		job.start(symbols.size() + 1);
		try {
			for (ISymbol imageSymbol : symbols) {
				unloadImage(execContext, job.newSubMonitor(1), imageSymbol.asImageSymbol(), resolveUserBps);
			}

			synchronized (loadedImages) {
				loadedImages.clear();
			}
			
			IMemoryManager manager = connection.getMemoryContext().getMemoryManager();
			if (manager != null) {
				manager.deleteImageRegions();
			}

            // The iterator is used so entries can be removed during the walk. A reader whose
            // cleanup fails is logged and still removed.
            for (Iterator<Map.Entry<String, IImageReader>> it = imageLoaders.entrySet().iterator(); it.hasNext();) {
                final Map.Entry<String, IImageReader> e = it.next();
                try {
                    e.getValue().cleanup();
                } catch (IOException e1) {
                    ImageControl.log.warn(Messages.UNABLE_TO_CLOSE_IMAGE.format(e.getKey()), e1);
                }
                it.remove();
            }
		} finally {
		    job.done();
		}
	}

	/**
	 * Unloads the file from the target.
	 * 
	 * @param file The name of the file.
	 * @return <code>true</code> if the file has been successfully unloaded
	 * @throws DebugException When there is an error communicating with the agent.
	 */
	@Override
	public boolean unloadImage(IExecutionContext execContext, IUpdatableProgressMonitor monitor, final File file, boolean resolveUserBps) throws DebugException {
	    final ISymbolTable symtab = connection.getSymbolController().getSymbolTable();
	    
	    // Find all the image symbols with the given name and unload them
        List<ISymbol> symbols = symtab.getRootSymbol().findChildSymbols(new ISymbolFilter() {
            @Override
            public boolean returnSymbol(ISymbol symbol) throws DebugException {
                // Same kind test as ImageFilter, narrowed to symbols whose name is this file's
                // absolute path.
                if (symbol.getKind() == SymbolKinds.IMAGE && symbol.getName().equals(file.getAbsolutePath())) {
                    return true;
                }
                return false;
            }

            @Override
            public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException {
                return symbol.findChildSymbols(null);
            }
        });
        
        monitor.start(symbols.size());
        try {
        	for (ISymbol imageSymbol : symbols) {
        	    unloadImage(execContext, monitor.newSubMonitor(1), imageSymbol.asImageSymbol(), resolveUserBps);
        	}
        } finally {
            monitor.done();
        }
        
        // Runs even when no symbol matched. It matches on the file's absolute path.
        synchronized (loadedImages) {
            for (Iterator<IImageInformation> it = loadedImages.iterator(); it.hasNext();) {
                if (file.getAbsolutePath().equals(it.next().getFilePath())) {
                    it.remove();
                }
            }
        }
        
        // Returns true only if at least one image symbol with this path was unloaded.
        if(symbols.size()>0){
        	return true;
        }else{
        	return false;
        }
	}

    public void removeRegisteredImageInfo(String name){
        synchronized (loadedImages) {
            for (Iterator<IImageInformation> it = loadedImages.iterator(); it.hasNext();) {
                IImageInformation iinfo = it.next();
                // Suffix match: "app.axf" also removes an entry for "/x/myapp.axf".
                if (iinfo.getFilePath().endsWith(name)) {
                    it.remove();
                }
            }
        }
    }

    @Override
	public boolean unloadImage(IExecutionContext execContext, IUpdatableProgressMonitor monitor, IImageSymbol imageSymbol, boolean resolveUserBps) throws DebugException {
        monitor.start(1);
        try {
            // Name, kind and properties are captured before erase() so that the ImageUnloadedEvent
            // still describes the image.
            IUnloadedSymbol symbolToUnload = new UnloadedImageSymbol(imageSymbol.getName(), imageSymbol.getKind(), imageSymbol.getProperties());
            final String name = imageSymbol.getName();

            imageSymbol.erase();

            // erase the macros related to the unloaded image
            connection.getSymbolController().getMacroTable().deleteMacroImageTable(imageSymbol);

            RegionTableProperties props = new RegionTableProperties();
            props.setProperty(RegionTableProperties.IMAGE, imageSymbol);
            connection.getMemoryContext().getRegionTable().remove(props);
            
            // Ensure all region based memory handlers are removed as well
            MutableMemoryTableProperties memProps = new MutableMemoryTableProperties();
            memProps.setImage(imageSymbol);
            connection.getMemoryContext().getMemoryManager().remove(memProps);

            // Ensure all image has been removed from core handler map
            IMemoryHandlerManager handlerManager = connection.getMemoryContext().getMemoryManager().getHandlerManager();
            handlerManager.removeHandler(imageSymbol);
            
            // Ensure all image related stack frame decoders are removed as well
            StackFrameDecoderTableProperties decoderProperties = new StackFrameDecoderTableProperties();
            decoderProperties.setProperty(StackFrameDecoderTableProperties.IMAGE, imageSymbol);
            connection.getStackContext().getStackFrameDecoderTable().remove(decoderProperties);
            
                    
            // remove any source locations related to unloaded image
            connection.getSymbolController().getSourceLocationTable().deleteSourceLocationsForImage(imageSymbol);
            // remove any source files related to unloaded image
            connection.getSymbolController().getSourceLocationTable().deleteSourceFilesForImage(imageSymbol);
            
            // Sent only after region, memory handler, stack decoder and source tables have been
            // cleared, and before breakpoints are re-resolved.
            connection.getEventSource().sendEvent(new ImageUnloadedEvent(connection, execContext, symbolToUnload));
            
            // Move any newly broken breakpoints back into a pending state
            if (resolveUserBps) {
                reResolveUserBreakpoints(execContext);
            }
            
            // remove and close the image we are unloading
            IImageReader reader = imageLoaders.get(name);
            if (reader != null) {
            	try {
            		reader.close();
            	} catch (IOException e) {
            		ImageControl.log.warn(Messages.UNABLE_TO_CLOSE_IMAGE.format(imageSymbol.getName()), e);
            	}
            	imageLoaders.remove(name);
            }
 
            
        } finally {
            monitor.done();
        }
        
        return true;
	}

    private void reResolveUserBreakpoints(IExecutionContext execContext) throws DebugException {
        // Each breakpoint is tried on its own. Ones that still fail stay pending and do not stop
        // the rest.
        IUserBreakpointControl ubc = connection.getUserBreakpointControl();
        for (IUserBreakpoint ubp : ubc.listUserBreakpoints()) {
            try {
                ubc.resolveUserBreakpoint(execContext, ubp, connection.getSymbolContext(execContext));
            } catch (BreakpointResolutionException e) {
                // still not resolved
            }
        }
    }

	private IImageReader getIndexImage(IImageHandlerFactory factory, File file, IAddress loadOffset) throws IOException, DebugException {
		ImageProperties imageProperties = new ImageProperties();
		if (loadOffset != null) {
			imageProperties.setProperty(ImageProperties.BASE_ADDRESS, loadOffset);
		}
		IImageReader image = factory.getImageReader(file.getAbsoluteFile(), imageProperties);
		try {
			indexImage(image);
		} catch (DebugException e) {
			image.close();
			throw e;
		}
		return image;
	}

	private void indexImage(IImageReader image) throws DebugException {
		// Runs indexing jobs until none remain. The first error from initialise or run aborts the
		// whole index.
		while (image.hasMoreJobs()) {
			IJob job = image.nextJob();
			job.initialise();
			if (job.hasErrors()) {
				// error initialising job.
				// Cant open file
				throw job.getErrors().get(0);
			} else {
				job.run();
				if (job.hasErrors()) {
					// Error parsing image
					throw job.getErrors().get(0);
				}
			}
		}
	}

	/**
	 * Loads the specified image to the board.
	 * 
	 * @param image The image reader.
	 * @param startAddress The address to load the image from or null
	 * @param endAddress The address to stop loading the image at or null
	 * @throws IOException If we got an error reading the file
	 * @throws DeviceInitializationException
	 * @throws DebugException 
	 */
	private ImageDetails loadImage(IExecutionContext execContext, IUpdatableProgressMonitor job, IImageReader image,
			IAddress loadOffset, IAddress startAddress, IAddress endAddress)
			throws IOException, DeviceInitializationException, DebugException {

	    // The reader is indexed before its blocks and start address are read. The entry point is
	    // taken before any memory is written.
	    indexImage(image);
	    
        List<IAddressRange> addressRangesWritten = new ArrayList<IAddressRange>();
        ImageDetails imageDetails = new ImageDetails();
        imageDetails.setEntryPoint(image.getExecutionStartAddress(loadOffset));        
        downloadImageToBoard(execContext, job, image, loadOffset.getAddressSpace(), startAddress, endAddress, addressRangesWritten);
        imageDetails.setAddressRangesWritten(addressRangesWritten);
        
        return imageDetails;
        
	}


	/**
	 * Loads the specified file to the board.
	 * 
	 * @param file The name of the file.
	 * @param startAddress The address to load the image from or null
	 * @param endAddress The address to stop loading the image at or null
	 * @throws ImageException If the target does not support loading images.
	 * @throws IOException If we got an error reading the file
	 * @throws DebugException If the image could not be loaded
	 */
	private ImageDetails loadImage(IExecutionContext execContext, IUpdatableProgressMonitor job, IImageHandlerFactory factory, 
            final File file, IAddress loadOffset, IAddress startAddress, IAddress endAddress)
			throws IOException, DebugException {

		// Checked before any reader is opened or memory is touched.
		if (!connection.getCapabilities().checkIf(ConnectionCapabilities.ALLOW_LOAD)) {
			throw new ImageException(Messages.TARGET_DOES_NOT_SUPPORT_LOADING_IMAGE);
		}

		ImageProperties imageProperties = new ImageProperties();
		imageProperties.setProperty(ImageProperties.BASE_ADDRESS, loadOffset);

        IImageReader image = factory.getImageReader(file.getAbsoluteFile(), imageProperties);
        try {
	    ImageDetails details = loadImage(execContext, job, image, loadOffset, startAddress, endAddress);

        IAddressSpace space = loadOffset.getAddressSpace();
        
        List<IImageSection> imageSections = image.getSections();
        if (imageSections != null) {
            List<IExecSection> execSection = new ArrayList<IExecSection>();
            for (IImageSection imageSection : imageSections) {
                // Section addresses are treated as offsets from the zero address of the load
                // space.
                IAddress start = space.getZeroAddress().addOffset(imageSection.getAddress());
                IAddressRange range = AddressRangeFactory.getAddressRange(start, imageSection.getSize());
                execSection.add(new ExecSection(imageSection.name(),range));
            }
            details.setSections(execSection);
        }
        
	    return details;
        } finally {
            image.close();
        }
	}
	
	/**
	 * Gets the factory for the specified format. If such a factory does not exist in the {@link #imageReaderFactoryMap} map
	 * then an {@link ImageException} will be generated.
	 * 
	 * @param format The Image format
	 * @return the associated {@link IImageHandlerFactory} factory
	 * @throws ImageException If there is no factory for the given format
	 */
	private IImageHandlerFactory getFactory(IImageFormat format) throws ImageException {
		IImageHandlerFactory factory = imageReaderFactoryMap.get(format);
		if (factory == null) {
		    throw new ImageException(Messages.UNSUPPORTED_IMAGE_FORMAT.format(format));
        }

		return factory;
	}

	/**
	 * Download an image to the board
	 * 
	 * @param monitor The progress monitor
	 * @param image The image to download
	 * @param loadSpace The address space to load to
	 * @param startAddress address to start loading. Start address is written to. (inclusive)
	 * @param endAddress address to end loading. End address is written to. (inclusive)
	 * @throws IOException If there was an problem reading to image
	 * @throws DebugException
	 */
	private void downloadImageToBoard(IExecutionContext execContext, IUpdatableProgressMonitor monitor, final IImageReader image, IAddressSpace loadSpace, IAddress startAddress, IAddress endAddress, List<IAddressRange> addressRangesWritten
			) throws IOException, DebugException {
		long imageLen = 0;
	
		// get the image length
		for (Iterator<IDataBlock> it = image.getBlocks(); it.hasNext();) {
			IDataBlock block = it.next();
			imageLen += block.getLength();
		}
		
		monitor.start(imageLen);
		try {
			// One listener tracks progress across all blocks
			MultiBlockWriteMemoryListener listener = new MultiBlockWriteMemoryListener(monitor);
			for (Iterator<IDataBlock> blocks = image.getBlocks(); blocks.hasNext();) {
				// Cancellation is checked before each block. After the loop, a cancelled monitor
				// becomes OperationCancelledException, even if every block had already been
				// written.
				if (!monitor.isCancelled()) {
					IDataBlock block = blocks.next();
					byte[] data = block.getData();
					// Empty blocks are skipped.
					if (data.length!=0) {
						long startOffset = 0;
						IAddress startWriteAddress = loadSpace.getZeroAddress().addOffset(block.getOffset());
						IAddress endWriteAddress = startWriteAddress.addOffset(data.length);

                        // There is a start address, check if it starts inside the block, if not just continue (block ends before start addr)
						if (startAddress != null) {
							// endWriteAddress is exclusive, so a block that ends exactly at
							// startAddress is not skipped here. It reaches the trimming below with
							// startOffset equal to the whole length.
							if (startAddress.getAddress() > endWriteAddress.getAddress()) {
								continue;
							}

							// The block starts after the start address, no need for offset to trim the start
							if (startWriteAddress.getAddress() > startAddress.getAddress()) {
								startOffset = 0;
							} else {
								// The start address falls inside this block. Example: a block at
								// 0x1000 with startAddress 0x1040 gives startOffset 0x40.
								startOffset = startAddress.offsetFrom(startWriteAddress);
	                        }
						}
						
						long endOffset = 0;
						// Check if the end address ends inside this data block.
						if (endAddress != null && endWriteAddress.getAddress() > endAddress.getAddress()) {
							// The write end address is after the end address
							// The data is written up to the endAddress inclusive
							endOffset = endWriteAddress.offsetFrom(endAddress.addOffset(1));
						}

						// Convert to int after we've checked against start and end addresses
						int length = (int) (data.length - startOffset - endOffset);
						
						// The length is zero or negative when endAddress lies before this block's
						// start, because endOffset then exceeds data.length. Such blocks are
						// skipped.
						if (length > 0) {
							byte[] dataToWrite = new byte[length];
							System.arraycopy(data, (int) startOffset, dataToWrite, 0, length);
							
							IAddress address = startWriteAddress.addOffset(startOffset);
							// The range end is inclusive: address plus length minus 1.
							IAddressRange writeRange = AddressRangeFactory.getAddressRange(address, address.addOffset(length - 1));
							connection.getDataMemoryAccess().writeMemory(execContext, address, dataToWrite, 0, listener);
							if (addressRangesWritten != null) {
								addressRangesWritten.add(writeRange);
							}
						}
					}
				} else {
					if (log.isDebugEnabled()) log.debug("Job cancelled: " + monitor.getName());
					break;
				}
			}

			if (monitor.isCancelled()) {
				throw new OperationCancelledException();
			}
		} finally {
            monitor.done();
		}
	}

    @Override
	public IImageFormat autoDetectFormatOfImage(File imageFile) throws DebugException {
        IImageFormat result = null;
        
        try {
        	// Every factory is asked, and a later match overwrites an earlier one. A
        	// DebugException only rules out that one factory. An IOException aborts detection for
        	// all of them. The result is null when nothing matched.
        	for (Map.Entry<IImageFormat, IImageHandlerFactory> entry : imageReaderFactoryMap.entrySet()) {
        		
        		try {
        			if (entry.getValue().isAppropriateFile(imageFile)) {
        				result = entry.getKey();
        			}
        		} catch(DebugException e){
        			//this factory indicated that it can't handle the image
        		}
        	}
        
        } catch (IOException e) {
            throw new DebugException(Messages.UNABLE_TO_DETECT_IMAGE_TYPE.format(imageFile.getAbsoluteFile()), new ImageReaderIOException(e));
        }
        
        return result;
    }

    /**
     * Request a write of <code>data</code> to <code>address</code> in the
     * image file <code>file</code>.
     * @param execContext an execution context
     * @param file Image file to write to
     * @param address the address to start writing data to
     * @param data   Data to write
     * @param format Image file format
     * @param append if <code>true</code> will append data to the existing file
     * @throws ImageException
     */
	public void uploadImage(IExecutionContext execContext, File file, IAddress address, byte[] data, IImageFormat format, boolean append) throws ImageException {
		IImageWriter imageWriter = getImageWriter(format);

		try {
			imageWriter.openFile(file, append);
			try {
				ByteOrder byteOrder = connection.getMemoryContext().getMemoryByteOrder(execContext, address);
				imageWriter.writeHeader(byteOrder);
				imageWriter.writeBlock(address, data);
				imageWriter.writeFooter();
			} finally {
				imageWriter.closeFile();
			}
		} catch (IOException e) {
			throw new ImageException(Messages.UNABLE_TO_WRITE_FILE.format(file.getAbsolutePath()), e);
		} catch (AddressFormatException e) {
			// A fresh file is deleted when an address cannot be written in this format. Failing to
			// delete it is only logged.
			if (!append) {
				if (!file.delete()) {
					log.debug("couldn't delete empty file " + file.getAbsolutePath());
				}
			}
			throw new ImageException(Messages.UNABLE_TO_WRITE_FILE.format(file.getAbsolutePath()), e);
		} catch (DebugException e) {
			throw new ImageException(Messages.UNABLE_TO_WRITE_FILE.format(file.getAbsolutePath()), e);
		}
	}

    /**
     * Upload memory blocks (loop around {@link IMemoryAccess#readMemory}
     * for each {@link IAddressRange} in the collection) to the image 
     * in the suitable writing format
     * @param execContext an execution context - used to get the byte order
     * @param file Image file to write to
     * @param ranges A range of addresses to upload
     * @param format Image file format
     * @param append if <code>true</code> will append data to the existing file
     * @throws ImageException if there's a general error with the file
     * @throws DebugException if there's an error during a ReadMemory request
     */
	@Override
	public void uploadImage(IExecutionContext execContext, File file, List<IAddressRange> ranges, IImageFormat format, boolean append) throws ImageException, DebugException {
		IImageWriter imageWriter = getImageWriter(format);
		if (imageWriter == null) {
		    throw new ImageException(Messages.UNSUPPORT_IMAGE_WRITE_FORMAT.format(format.getCliName()));
		}
		try {
            boolean fileOpened = false;
			try {
		        IMemoryAccess memory = connection.getDataMemoryAccess();
				for (IAddressRange range: ranges) {
				    // The range end is inclusive. Example: 0x0..0xFFF gives 0x1000 bytes.
				    long total = (range.getEnd().offsetFrom(range.getStart()) + 1);
				    long processed = 0;
				    byte[] data;
				    IAddress address = range.getStart();		    
				    while (processed < total) {
						// Reads are capped at WRITE_BLOCK_SIZE (0x2000000, 32 MiB). Example:
						// 0x5000000 bytes are read as 0x2000000, 0x2000000 and 0x1000000. The cap
						// also keeps the int cast below exact.
						long blockSize = (processed + WRITE_BLOCK_SIZE > total) ? 
								(total - processed) : WRITE_BLOCK_SIZE;
						data = memory.readMemory(execContext, address, (int)blockSize);
						// The file is opened only after the first successful read, so a failing
						// first read leaves the file untouched. The byte order of the first
						// range's start address is used for the whole file.
						if (!fileOpened) {
							ByteOrder byteOrder = connection.getMemoryContext().getMemoryByteOrder(execContext, address);
							imageWriter.openFile(file, append);
							imageWriter.writeHeader(byteOrder);
                            fileOpened = true;
						}
						imageWriter.writeBlock(address, data);
						processed += blockSize;
						address = address.addOffset(blockSize);
	                }
				}
				imageWriter.writeFooter();
		    } finally {
		        // Close only what was opened. When the file was never opened there is nothing to
		        // close.
		        if (fileOpened) {
		            imageWriter.closeFile();
		        }
		    }		
        } catch (IOException e) {
            throw new ImageException(Messages.UNABLE_TO_WRITE_FILE.format(file.getAbsolutePath()), e);
        }
	}

    /**
     * Throws when the format has no factory or the factory cannot write. It never returns null.
     */
    private IImageWriter getImageWriter(IImageFormat format) throws ImageException {
        IImageHandlerFactory factory = imageReaderFactoryMap.get(format);
		IImageWriter imageWriter = null;
		if (factory != null) {
			imageWriter = factory.getImageWriter();
		}
		if (imageWriter == null) {
		    throw new ImageException(Messages.UNSUPPORT_IMAGE_WRITE_FORMAT.format(format.getCliName()));
		}
		return imageWriter;
    }

	public Tuple<File, IAddress> getLastImageLoaded() {
		return image;
	}

	public boolean wasLastImageDownloadedToTarget() {
		return this.lastImageDownloaded;
	}

	/**
	 * Total of all data block lengths. The format is auto-detected when null.
	 */
	public long getImageSize(IImageFormat format, File imageFile) throws ImageException, DebugException {
		try {
			if (format==null) {
				format = autoDetectFormatOfImage(imageFile);
			}
			IImageHandlerFactory factory = getFactory(format);
			IImageReader image = getIndexImage(factory, imageFile, null);
			try {
				long imageLen = 0;

				// get the image length
				for (Iterator<IDataBlock> it = image.getBlocks(); it.hasNext();) {
					IDataBlock block = it.next();
					imageLen += block.getLength();
				}

				return imageLen;
			} finally {
				image.close();
			}
		} catch (IOException e) {
			throw new ImageException(Messages.UNABLE_TO_GET_IMAGE_SIZE.format(imageFile.getAbsolutePath()), e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.belbelio.debug.core.interfaces.image.IImageControl#getEntryPoint()
	 */
    @Override
	public IAddress getEntryPoint() {
		return entryPoint;
	}
	

    @Override
    public List<IImageInformation> getImages() {
        synchronized (loadedImages) {
            // Read-only view of loadedImages, so it reflects later loads and unloads.
            return Collections.unmodifiableList(loadedImages);
        }
    }
    
    @Override
    public Set<IImageInformation> getImages(File file) {
        // A copy of the entries whose path equals the file's absolute path.
        HashSet<IImageInformation> result = new HashSet<IImageInformation>();
        
        synchronized (loadedImages) {
            for (IImageInformation i : loadedImages) {
                if (i.getFilePath().equals(file.getAbsolutePath())) {
                    result.add(i);
                }
            }
        }
        
        return result;
    }

	/**
	 * Runnable used by timer to look for changed images
	 * 
	 */
	class FileChanger extends TimerTask {

		/** {@inheritDoc} */
		@Override
        public void run() {
			// get the images
            synchronized (loadedImages) {
                // Runs on the shared connection timer thread while holding the loadedImages lock.
                // A failed send is ignored, so the other images are still checked.
                for (IImageInformation imageInfo : loadedImages) {
                    if (imageInfo.hasBeenModified()) {
                        IEvent event = new ImageChangedEvent(connection, new File(imageInfo.getFilePath()));
                        try {
                            connection.getEventSource().sendEvent(event);
                        } catch (FeatureNotSupportedException e) {
                        } catch (DebugException e) {
                        }
                    }
                }
            }
		}
	}
	
	/**
	 * Cacheable region tied to the image, described as "[section]image". Its number is kept for
	 * deleteAllCachedRegions.
	 */
	private void createCache(IImageSymbol imageSymbol,ExecSection section) throws DebugException{
		MutableMemoryTableProperties prop = new MutableMemoryTableProperties();
		prop.setCacheable(true);
		prop.setImage(imageSymbol);
		prop.setDescription("["+section.getName()+"]"+imageSymbol.getName());
		int regionNum = connection.getMemoryContext().getMemoryManager().createRegion(section.getAddressRange(), prop);
		cachedRegions.add(regionNum);
	}

	@Override
	public void deleteAllCachedRegions() throws DebugException {
		// A region that cannot be deleted is ignored, and the list is cleared regardless.
		for (Integer i: cachedRegions){
			try{
				connection.getMemoryContext().getMemoryManager().deleteRegion(i);
			}catch(DebugException e){
				// the region may already be gone
			}
		}
		cachedRegions.clear();
	}

    @Override
    public List<IImageSectionsInformation> getImageSectionsInformation() {
        List<IImageSectionsInformation> infos = new ArrayList<IImageSectionsInformation>();
        
        // One entry per kept reader that reports sections, keyed by absolute path.
        for (Map.Entry<String, IImageReader> entry : imageLoaders.entrySet()) {
            IImageReader reader = entry.getValue();
            if (reader.getSections() != null) {
                infos.add(new ImageSectionsInformation(entry.getKey(), reader.getSections()));
            }
        }
        
        return infos;
    }
	
	/**
	 * Accepts kind-2 symbols and searches every child, so nested matches are found too.
	 */
	private static final class ImageFilter implements ISymbolFilter {
		@Override
		public boolean returnSymbol(ISymbol symbol) throws DebugException {
			if (symbol.getKind() == SymbolKinds.IMAGE) {
				return true;
			}
			
			return false;
		}

		@Override
		public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException {
			return symbol.findChildSymbols(null);
		}
	}

    @Override
    public void registerImageHanderFactory(IImageFormat format, IImageHandlerFactory factory)
            throws DebugException {
        // Registering a format that is already present replaces its factory. LinkedHashMap keeps
        // the key's original position, so auto-detection precedence does not change.
        imageReaderFactoryMap.put(format, factory);
        factory.registerSettings(connection.getSettingsRegistry());
    }

    
    /**
     * Format chosen from the file's content. An unrecognised file is an ImageReaderException.
     */
    public IElfFile openElfFile(File elfFile, IAddress baseAddress, List<IImageSectionRelocInformation> sections)
            throws DebugException, IOException {
        
        IImageFormat imageFormat = autoDetectFormatOfImage(elfFile);
        if (imageFormat == null) {
            throw new ImageReaderException(Messages.UNKNOWN_IMAGE_TYPE.format(elfFile.getName()));
        }
        
        IImageHandlerFactory factory = getFactory(imageFormat);
        return factory.openElfFile(elfFile, baseAddress, sections);
    }
}
