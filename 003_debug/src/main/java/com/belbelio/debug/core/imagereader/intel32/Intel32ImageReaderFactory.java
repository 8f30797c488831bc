package com.belbelio.debug.core.imagereader.intel32;

import com.belbelio.debug.core.engine.image.imagewriter.Intel32ImageWriter;
import com.belbelio.debug.core.imagereader.AbstractHexParser;
import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.imagereader.asciihex.HexImageHandlerFactory;
import com.belbelio.debug.core.imagereader.asciihex.HexImageReader;
import com.belbelio.debug.core.imagereader.asciihex.HexImageSymbolParser;
import com.belbelio.debug.core.imagereader.asciihex.RecordParseException;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * Handles Intel hex images with the "i32" extension. Reading is delegated to the shared hex reader
 * with an Intel-specific parser.
 */
public class Intel32ImageReaderFactory implements IImageHandlerFactory, HexImageHandlerFactory {

	/**
	 * Returns the display name of the image type this factory manages.
	 *
	 * @return the display name of the image type this factory manages
	 */
	public String getDisplayName() {
		return Messages.INTEL_DISPLAY_NAME.getLocalisedValue();
	}

	/**
	 * Returns the list of text file extensions which this factory handles.
	 *
	 * @return Array of String containing the extensions which this class handles.
	 */
	public String[] getExtensions() {
		return new String[] {"i32"};
	}

	/**
	 * Returns the <code>IImageReader</code> for this class. As with all image readers, they cannot be expected to work with invalid images.
	 *
	 * @param file
	 *            the input image to read
	 * @param imageProperties
	 *            the image properties (for ImageProperties.DISPLAY_NAME and ImageProperties.BASE_ADDRESS)
	 * @return IImageReader for this image class.
	 * @throws PropertyException
	 *             if a required property is not found
	 * @throws DebugException
	 *             if there are problems reading, parsing or constructing the image
	 */
	@Override
	public IImageReader getImageReader(File file, ImageProperties imageProperties) throws PropertyException, DebugException {
		// The base address property becomes the parser's load address, which is added to every
		// data record's absolute address.
		IAddress loadAddress = imageProperties.getProperty(ImageProperties.BASE_ADDRESS);
		return new HexImageReader(new Intel32Parser(loadAddress), file, imageProperties);
	}

	/**
	 * Checks that the specified file is the correct file format.
	 *
	 * @param file
	 *            the file check
	 * @return true if the file appears to be in the Intel32 format.
	 * @exception IOException
	 *                when upper stream close causes an error
	 */
	@Override
	public boolean isAppropriateFile(File file) throws IOException {
		// Only the first line is checked: the file is accepted if that line is a complete,
		// well-formed record with a valid checksum.
		BufferedReader is = null;
		try {
			is = new BufferedReader(new FileReader(file));
			// An empty file has no first line and is rejected.
			String line = is.readLine();
			if (line == null) {
				return false;
			}

			// Only a RecordParseException means "not this format". I/O errors propagate to the
			// caller.
			Intel32Record record = new Intel32Record();
			record.parseRecord(line);
		} catch (RecordParseException e) {
			// File is not in Intel32 format
			return false;

		} finally {
			// The reader is closed on every path, including the early returns.
			if (is != null) {
				is.close();
			}
		}

		return true;
	}

	@Override
    public IElfFile openElfFile(File file, IAddress baseAddress, List<IImageSectionRelocInformation> loadOffsets)
                    throws DebugException, IOException {
        throw new ImageReaderException(Messages.NOT_ELF_FILE.format(file.getAbsoluteFile()));
    }

    @Override
    public void registerSettings(ISettingsRegistry settingsRegistry) throws DebugException {
        // No settings for this image format
    }

    @Override
    public IImageWriter getImageWriter() {
        return (new Intel32ImageWriter());
    }

    @Override
    public ISymbolParser getSymbolParser() throws IOException, DebugException {
        return new HexImageSymbolParser(this);
    }

    @Override
    public AbstractHexParser getParser(IAddress loadAddress) throws DebugException {
        // A new parser is needed per file because a parser keeps per-file state: current segment
        // and linear offsets, the EOF flag and the line count.
        return new Intel32Parser(loadAddress);
    }
}
