package com.belbelio.debug.core.imagereader.binary;

import com.belbelio.debug.core.engine.image.imagewriter.BinaryImageWriter;
import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageHandlerFactory;
import com.belbelio.debug.core.interfaces.image.IImageReader;
import com.belbelio.debug.core.interfaces.image.IImageSectionRelocInformation;
import com.belbelio.debug.core.interfaces.image.IImageWriter;
import com.belbelio.debug.core.interfaces.image.ISymbolParser;
import com.belbelio.debug.core.interfaces.image.ImageProperties;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.image.elf.IElfFile;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Factory for BinaryImageReader objects.
 */
public class BinaryImageReaderFactory implements IImageHandlerFactory {

	/**
	 * Logging only records which file a reader was requested for.
	 */
	private static Log log = LogFactory.getLog(BinaryImageReaderFactory.class);
	
	/**
	 * Returns the display name of the image type this factory manages.
	 *
	 * @return the display name of the image type this factory manages
	 */
	public String getDisplayName() {
		return Messages.DISPLAY_NAME_BINARY_IMAGE.getLocalisedValue();
	}

	/**
	 * Returns the list of text file extensions which this factory handles.
	 *
	 * @return Array of String containing the extensions which this class handles.
	 */
	public String[] getExtensions() {
		return new String[] {"bin"};
	}

	// Methods that deal with factory processing follow

	/**
	 * Returns the <code>IImageReader</code> for this class. As with all image readers, they cannot be expected to work with invalid images.
	 *
	 * @param file
	 *            the input image to read
	 * @param imageProperties
	 *            the image properties (for ImageProperties.DISPLAY_NAME)
	 * @return IImageReader for this image class.
	 * @throws PropertyException
	 *             if a required property is not found
	 * @throws DebugException
	 *             if there are problems reading, parsing or constructing the image
	 */
	@Override
	public IImageReader getImageReader(File file, ImageProperties imageProperties) throws PropertyException, DebugException {
		log.debug("filename=\"" + file + "\"");

		// Each call builds a new reader, which queues its own indexing job for the file.
		return new BinaryImageReader(file, imageProperties);
	}

	/**
	 * Binary images are not ELF files, so this always fails.
	 *
	 * @param file
	 *            the file to open
	 * @param baseAddress
	 *            the image start address
	 * @param loadOffsets
	 *            the section relocation information
	 * @return never returns normally
	 * @exception DebugException
	 *                always, as the file is not an ELF file
	 */
	@Override
    public IElfFile openElfFile(File file, IAddress baseAddress, List<IImageSectionRelocInformation> loadOffsets)
                    throws DebugException, IOException {
        // A binary image has no ELF structure, so any attempt to open it as ELF is reported as an
        // image reader error naming the file.
        throw new ImageReaderException(Messages.NOT_ELF_FILE.format(file.getAbsoluteFile()));
    }

    @Override
    public void registerSettings(ISettingsRegistry settingsRegistry) throws DebugException {
        // No settings registered here
    }

    /**
     * Always false: raw bytes have no header to test, so a content check never selects this
     * factory. A binary image must be chosen some other way.
     */
    @Override
    public boolean isAppropriateFile(File file) {
        // Binary images cannot be recognised by their content
        return false;
    }

    @Override
    public IImageWriter getImageWriter() {
        // A new writer is returned on each call, so callers do not share writer state.
        return (new BinaryImageWriter());
    }

    @Override
    public ISymbolParser getSymbolParser() throws IOException, DebugException {
        // A raw binary carries no symbols, so no symbol parser is offered.
        return null;
    }
}
