package com.belbelio.debug.core.imagereader.asciihex;

import com.belbelio.debug.core.imagereader.AbstractHexParser;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.blocks.IDataBlock;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageReader;
import com.belbelio.debug.core.interfaces.image.IImageSectionRelocInformation;
import com.belbelio.debug.core.interfaces.image.ISymbolParser;
import com.belbelio.debug.core.interfaces.image.ImageProperties;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.symbols.IElfSectionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IEntryPointSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRootSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFactory;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.SymbolProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Symbol parser for hex images.
 */
public class HexImageSymbolParser implements ISymbolParser
{
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Private Data Fields
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	private static final Log log = LogFactory.getLog(HexImageSymbolParser.class);

	/**
	 * parser and baseAddress are assigned only by the full parseImage overload. getEntryPoint and
	 * the symbol helpers need it to have run first.
	 */
	private HexImageHandlerFactory factory;
	
	/** base address for segments */
	private IAddress baseAddress;
	
	/** parser for the hex image */
	private AbstractHexParser parser;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Constructor 
	 */
	public HexImageSymbolParser(HexImageHandlerFactory factory)
	{
		this.factory = factory;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Public methods
	///////////////////////////////////////////////////////////////////////////////////////////////

	
	public IAddress getEntryPoint(IAddress baseAddress)
	{
		// The argument is ignored, and the result may be null if the file gives no start address.
		return parser.getExecutionStartAddress();
	}

	/**
	 * This overload does nothing.
	 */
	public void parseImage(File symbolsFile, List<IImageSectionRelocInformation> sectionInformation) throws DebugException,
	FileNotFoundException, IOException
	{
		// No symbols to parse
	}

	/**
	 * Parse the given image and create image, section and entry point symbols.
	 * <br>
	 * @param image 				the image to parse
	 * @param connection			the connection to the target on which the image is loaded
	 * @param loadOffset			the load address for the image
	 * @param adjustedEntryPoint	specify the adjusted entry point address for the image or null if unknown
	 * @param monitor 				progress monitor callback used to indicate user cancellation request
	 * @return the image symbol, or null if the connection has no symbol controller
	 */
	@Override
	public IImageSymbol parseImage(File image, IConnection connection, IAddress loadOffset, IAddress adjustedEntryPoint, 
								   IUpdatableProgressMonitor monitor, boolean doDemandLoading, boolean addImageHandlers,
								   List<IImageSectionRelocInformation> sectionInformation, IExecutionContext execContext)
									throws DebugException,
									FileNotFoundException, IOException
	{
		
		// The file is parsed in full before the symbol controller is checked, so the work is done
		// even when null is returned.
		log.debug("image=\"" + image.getAbsolutePath() + "\"");
		
		// save the segment base address
		baseAddress = loadOffset;
		
		// get parser handle
		parser = factory.getParser(loadOffset);
		
		// initialise the in-memory parser
		parser.initialiseFile(image);

		// we need to create an image reader to pass on
		ImageProperties props = new ImageProperties();
		// The image reader gets the same base address as this parser's segments.
		props.setProperty(ImageProperties.BASE_ADDRESS, loadOffset);
		IImageReader imageReader = factory.getImageReader(image, props);
		parser.setImageReader(imageReader);
		
		// perform an immediate parse of the image
		parser.parseFile();
		
		// Without a symbol controller no symbols are created and the result is null.
		if (connection.getSymbolController() != null)
		{
		ISymbolTable symTab = connection.getSymbolController().getSymbolTable();
		ISymbolFactory symbolFactory = symTab.getSymbolFactory();
		IRootSymbol rootSymbol = symTab.getRootSymbol();
		IImageSymbol imageSymbol = createImageSymbol(symbolFactory, rootSymbol, image);
		
		processElfSections(symbolFactory, imageSymbol);
		
		return imageSymbol;
		}
		return null ;
	}

	/**
	 * Create a section symbol for each block of the hex image.
	 * 
	 * @param symbolFactory
	 * @param imageSymbol
	 * @throws DebugException
	 */
	private void processElfSections(ISymbolFactory symbolFactory, IImageSymbol imageSymbol) throws DebugException
	{
		// Sections are named .sec0, .sec1 and so on, in block order.
		int sectNum = 0;
		
		// iterate over the blocks, and set the segment boundaries...
		// this is indexed by segment number
		for (IDataBlock section: this.parser.getBlocks())
		{
			// all sections are treated as RW

			SymbolProperties.SectionType type = SymbolProperties.SectionType.OTHER;

			// Every block becomes an RW section. The OTHER value is always overwritten.
			type = SymbolProperties.SectionType.RW;
			
			// Block offsets are relative to the load address.
			IAddress start = this.baseAddress.addOffset(section.getOffset());
			IAddress end = null;
			// The end is inclusive. For example, base 0x8000, offset 0x200 and length 0x100 give
			// 0x8200..0x82FF. A zero-length block gives the single address start.
			if (section.getLength() > 0 )
			{
				end =  start.addOffset(section.getLength() - 1) ;
			}
			else
			{
				end =  start ;
			}
			
			// synthesise a section name
			String sectionName = ".sec" + sectNum;
			sectNum++;
			
			// create a range for the section
			List<IAddressRange> ranges = new ArrayList<IAddressRange>();
 			ranges.add(AddressRangeFactory.getAddressRange(start, end));

			// create the section symbol
			IElfSectionSymbol sectionSymbol = symbolFactory.createElfSectionSymbol(imageSymbol, sectionName, ranges);
			
			// must set base address and type
			sectionSymbol.setBaseAddress(start);
			sectionSymbol.setElfType(type);
		}
	}

	/**
	 * Set the initial loading address.
	 *  
	 * @param offset the initial load address
	 */
	public void setLoadAddress(IAddress offset)
	{
		// The address information is already known
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Private methods
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Create an image symbol. <br>
	 *
	 * @param image
	 *    the image to be parsed
	 * @return
	 *    the symbol that represents the source image
	 */
	private IImageSymbol createImageSymbol(ISymbolFactory symbolFactory, IScopeSymbol rootSymbol, File image) throws DebugException
	{
		// get segment range
		List<IAddressRange> ranges = new ArrayList<IAddressRange>();
		
		// Unlike the sections, these ranges are built from start and length, not start and end.
		for (IDataBlock segment: parser.getBlocks())
			ranges.add(AddressRangeFactory.getAddressRange(baseAddress.addOffset(segment.getOffset()), segment.getLength()));
		
		// create the image symbol
		IImageSymbol imageSymbol = symbolFactory.createImageSymbol(rootSymbol, image.getPath(), ranges, IImageSymbol.ImageKind.NONE);
		// An entry point symbol is added only when the file gives a start address. It has no name.
		if (parser.getExecutionStartAddress() != null)
		{
			IEntryPointSymbol entryPointSymbol = symbolFactory.createEntryPointSymbol(imageSymbol, null, null);
			entryPointSymbol.setAddress(parser.getExecutionStartAddress());
		}

		return imageSymbol;
		
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	// IImageHandler methods
	///////////////////////////////////////////////////////////////////////////////////////////////

	/* (non-Javadoc)
	 * @see com.belbelio.debug.core.interfaces.image.IImageHandler#cleanup()
	 */
	@Override
	public void cleanup() throws IOException
	{
	
	}
}
