package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.elf.IElfFile;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * @see IImageControl#registerImageHanderFactory
 */
public interface IImageHandlerFactory {
	/**
	 * Creates and returns a new image reader for a particular file
	 *
	 * @param fileName             the filename about to be opened.
	 * @param properties           options for image loading.
	 * @throws PropertyException   May throw {@link SetPropertyException} if an error occurs setting one of
	 *                             the properties.
	 * @throws DebugException      Exception if image reader can't be created.
	 *
	 * @return an image reader for this module.
	 */
	public IImageReader getImageReader(File fileName, ImageProperties properties) throws PropertyException, DebugException;

	/**
	 * Creates and returns a new symbol parser for a particular file.
	 *
	 * @throws IOException This will be the thrown if an open of the file fails.
	 * @throws DebugException If can't create symbol parser
	 *
	 * @return a new symbol parser for a particular file.
	 */
	public ISymbolParser getSymbolParser() throws IOException, DebugException;

	/**
	 * Creates and returns a new image writer for a particular file.
	 */
	public IImageWriter getImageWriter();

	/**
	 * Tests the input image to work out if this loader module is appropriate for
	 * loading it.
	 *
	 * @param imageFile A filename to load.
	 *
	 * @return True if yes it is appropriate, False it is not.
	 * @throws IOException This will be the thrown if an file is invalid.
	 * @throws DebugException Any debug exception..
	 */
	public boolean isAppropriateFile(File imageFile) throws IOException, DebugException;

	/**
	 * Get a description of the ARF destination module.
	 *
	 * @return A description of the ARF destination module.
	 */
	public String getDisplayName();

	/**
	 *
	 * @return The default suffixes for this type of image format
	 */
	public String[] getExtensions();

	/**
	 * Return a model of the ELF file which can be used by other DSTREAM utilities.
	 *
	 * @param imageFile
	 * @param loadOffset
	 * @param relocationInfo
	 * @throws IOException
	 * @throws DebugException
	 */
	public IElfFile openElfFile(File imageFile, IAddress loadOffset, List<IImageSectionRelocInformation> relocationInfo) throws DebugException, IOException;

	/**
	 * @brief Add this connection's settings to the DSTREAM setting ID registry and record the settings in <tt>settings</tt>.
	 * The setting IDs should be prefixed 'RVIConnection Symbols<name> <imageType> ' where <name> will be the name of the
	 * context the connection is for.
	 *
	 * @param settings
	 * @throws DebugException
	 */
	public void registerSettings(ISettingsRegistry settings) throws DebugException;
}
