package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.elf.IElfFile;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.Tuple;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * @brief Interface to loading of images.
 */
public interface IImageControl {
	/**
	 * Load an image into the target model and update the symbols on the debugger client side.
	 * <br><em>Note that there are sister methods to this one, see {@see IImageControl#appendSymbols(File, IAddress, boolean, boolean, List) 
	 * appendSymbols} and {@see ImageControl#loadSymbols(File, IAddress, boolean, boolean, List) loadSymbols} for doing
	 * only symbol ops. The reason for this being that sometimes loading of symbols takes time, and can be a blocking operation.
	 * It can be inefficient to load both image and symbols all at once.</em>
	 * @param context The context that the image is to be loaded into.
	 * @param monitor The progress monitor, used for reporting progress. This can be NULL.
	 * @param imageFile The image to load.
	 * @param properties The image properties struct. 
	 * Use {@see IImageControl#autoDetectFormatOfImage(File image) autoDetectFormatOfImage} if the format
	 * of the image is unknown.
	 * 
	 * @return Details of what was loaded.
	 * @throws DebugException
	 * @throws TargetException 
	 * @throws IOException
	 * @throws ImageException
	 */
	ImageDetails loadImage(@NonNull IExecutionContext context,
			IUpdatableProgressMonitor monitor, File imageFile, ImageProperties properties) throws DebugException, TargetException, IOException, ImageException;

	/**
	 * Load an image into the target model and update the symbols on the debugger client side.
	 * <br><em>Note that there are sister methods to this one, see {@see IImageControl#appendSymbols(File, IAddress, boolean, boolean, List) 
	 * appendSymbols} and {@see IImageControl#loadSymbols(File, IAddress, boolean, boolean, List) loadSymbols} for doing
	 * only symbol ops. The reason for this being that sometimes loading of symbols takes time, and can be a blocking operation.
	 * It can be inefficient to load both image and symbols all at once.</em>
	 * @param context The context that the image is to be loaded into.
	 * @param monitor The progress monitor, used for reporting progress. This can be NULL.
	 * @param imageFile The image to load.
	 * @param loadOffset If the image contains offsets, as per the RD_GetImageOptions_t image options, set this to zero.
	 * Otherwise this is the absolute offset to load the image at.
	 * @param dataFormat The format of the file. See {@link IImageFormat}.
	 * 
	 * @return Details of what was loaded.
	 * @throws DebugException
	 */
	ImageDetails loadImage(@NonNull IExecutionContext context,
			IUpdatableProgressMonitor monitor, File imageFile,
			IAddress loadOffset, IImageFormat dataFormat) throws DebugException;

	/**
	 * Load parsed symbols into the corresponding context of the connection.
	 * @param context The context that the image is to be loaded into.
	 * @param monitor The progress monitor, used for reporting progress. This can be NULL.
	 * @param imageFile The image to load symbols from.
	 * @param loadOffset The offset applied to symbols addresses, to be able to reference them correctly. For project connections this is ignored.
	 * @param appendSymbols If this is <code>true</code> these are load symbols are appended to any existing symbols. Otherwise (<code>false</code>) the existing symbols are removed
	 * and replaced by the new set.
	 * @param recordImageModifications If the image hasn't changed since the last load, then don't attempt to parse the symbols and return null
	 * @param relocationInfo If the name offset pairs that describe the load addresses relative to their respective load section names.
	 * @return An empty IImageSymbol object that holds the full symbols within it once it is finished. If <code>recordImageModifications
 	 * == true</code> and file has changed returns <code>null</code>.
	 * @throws DebugException if the method encounters a problem initialising the symbol reading process of
	 *             the image, or if the load symbol job has not been added to the PTCO.
	 */
	IImageSymbol loadSymbols(@NonNull IExecutionContext context,
			IUpdatableProgressMonitor monitor, File imageFile,
			IAddress loadOffset, boolean appendSymbols,
			boolean recordImageModifications,
			List<IImageSectionRelocInformation> relocationInfo)
			throws DebugException;

	/**
	 * @brief Loads additional symbols into the corresponding context of the connection.
	 * @param context The context that the image is to be loaded into.
	 * @param monitor The progress monitor, used for reporting progress. This can be NULL.
	 * @param imageFile The image to load symbols from.
	 * @param loadOffset The offset applied to symbols addresses, to be able to reference them correctly. For project connections this is ignored.
	 * @param replaceSymbols If this is <code>true</code> these are load symbols replace any existing symbols. Otherwise (<code>false</code>) the existing symbols are kept
	 * @param recordImageModifications If the image hasn't changed since the last load, then don't attempt to parse the symbols and return null
	 * @param relocationInfo If the name offset pairs that describe the load addresses relative to their respective load section names.
	 * @return An empty IImageSymbol object that holds the full symbols within it once it is finished. If <code>recordImageModifications
	 * == true</code> and file has changed returns <code>null</code>.
	 * @throws DebugException if the method encounters a problem initialising the symbol reading process of
	 *             the image, or if the load symbol job has not been added to the PTCO.
	 */
	IImageSymbol appendSymbols(@NonNull IExecutionContext context, IUpdatableProgressMonitor monitor, File imageFile, @Nonnull IAddress loadOffset,
			boolean replaceSymbols, boolean recordImageModifications,
			List<IImageSectionRelocInformation> relocationInfo)
			throws DebugException;

	/**
	 * @brief Reloads symbols for all currently loaded images.
	 * @param context
	 * @param monitor The progress monitor, used for reporting progress. This can be NULL.
	 * @param imageFile An image that has already been loaded. The image must exist in the list of a preexisting IImageInformation
	 * in the list of loaded ones for this connection's target model.
	 * @return A set of symbols for all the existing loaded images. The symbols are not ready for use until they are placed into the debugger.
	 * @throws DebugException If no image loaded, or the image file doesn't exist in list.
	 * @throws ImageException 
	 */
	Set<IImageSymbol> reloadSymbols(@NonNull IExecutionContext context,
			IUpdatableProgressMonitor monitor, File imageFile)
			throws DebugException, ImageException;

	/**
	 * @brief Returns the format that the image is in.
	 *
	 * @param imageFile A file to autodetect the file format of.
	 * @return A format type.
	 * @throws DebugException If an autodetection wasn't possible, then this exception will be thrown.
	 */
	IImageFormat autoDetectFormatOfImage(File imageFile) throws DebugException;

	/**
	 * @brief Upload an image's data to a context.
	 * @param context                              The target context that the image is to be loaded into.
	 * @param imageFile                            The file to load.
	 * @param ranges                               The ranges to upload. Make sure these correspond with the image blocks that you wish to write data to.
	 * @param dataFormat                           The format of the file.
	 * @param autoDetectDataFormat                 Used to auto-detect the image format if the file does not have a previously known suffix. If set to
	 * 		                                 <code>true</code> the <tt>dataFormat</tt> parameter will be ignored.
	 * @throws DebugException  Catch-all exception for debugger internal failures, such as the unsupported image format or a currently unsupported
	 *                                             capability being requested.
	 * @throws ImageException  Thrown if a problem is found opening or writing to an image.
	 */
	void uploadImage(@NonNull IExecutionContext context, File imageFile, List<IAddressRange> ranges,
			@Nonnull IImageFormat dataFormat, boolean autoDetectDataFormat) throws ImageException, DebugException;

	/**
	 * @brief Upload an image's data to a context at the specified load address.
	 * @param context                              The host RDI connection supplying the register read service to which the image is to be loaded.
	 * @param imageFile                            The image file to load from.
	 * @param loadOffset                           The address offset within the target device where the image is to be loaded.
	 * @param format                               The format of the file.
	 * @throws ImageException    Thrown if a problem is found opening or writing to an image.
	 * @throws DebugException                      If an incompatible image format and DataUtilsModule-derived module couldn't be found to upload the image.
	 */
	void uploadImage(@NonNull IExecutionContext context, File imageFile, IAddress loadOffset, 
			byte[] compressionBitField,
			@Nonnull IImageFormat format, boolean autoDetectDataFormat) throws ImageException, DebugException;

	/**
	 * @brief Returns the last image that was loaded into the debugger target. If an image hasn't been loaded into the target.
	 * 		  This image may not have been written into the debuggers target model. If so, then it will come back as <code>null</code>.
	 * @return The image last loaded, and the offset associated with it. If no image has been loaded into the target will be <code>null</code>.
	 */
	@Nullable
	public Tuple<File, IAddress> getLastImageLoaded();

	/**
	 * @brief The last image loaded was explicitly downloaded to the target.
	 * @return <code>true</code> if image was downloaded to the target's memory model. Otherwise <code>false</code>.
	 */
	public boolean wasLastImageDownloadedToTarget();

	/**
	 * @brief Unload an image from the target model and remove its symbols.
	 * @param context The target context.
	 * @param monitor The progress monitor, used for reporting progress. This can be NULL.
	 * @param symbol The image symbol to unload.
	 * @param removeSymbols If <code>true</code> the symbols for the image are removed.
	 * @return <code>true</code> if it was a success and likewise <code>false</code> if not.
	 * @throws DebugException
	 */
	boolean unloadImage(@NonNull IExecutionContext context,
			IUpdatableProgressMonitor monitor, IImageSymbol symbol,
			boolean removeSymbols) throws DebugException;

	/**
	 * @brief Unload an image from the target model and remove its symbols.
	 * @param context The target context.
	 * @param monitor The progress monitor, used for reporting progress. This can be NULL.
	 * @param imageFile The image file to remove.
	 * @param removeSymbols If <code>true</code> the symbols for the image are removed.
	 * @return <code>true</code> if it was a success and likewise <code>false</code> if not.
	 * @throws DebugException
	 */
	boolean unloadImage(@NonNull IExecutionContext context,
			IUpdatableProgressMonitor monitor, File imageFile,
			boolean removeSymbols) throws DebugException;

	/**
	 * @brief Unloads all the images from the target.
	 * @param context The target context.
	 * @param monitor The progress monitor, used for reporting progress. This can be NULL.
	 * @param removeSymbols If <code>true</code> the symbols for the image are removed.
	 * @throws DebugException
	 */
	void unloadAllImages(@NonNull IExecutionContext context,
			IUpdatableProgressMonitor monitor, boolean removeSymbols)
			throws DebugException;

	/**
	 * @brief Find out big an image or data file will be when it's read into an instance of IImageSymbol.
	 * @param imageFormat 
	 * @param imageFile 
	 * @return the size in bytes of the data when held by IImageSymbol.
	 * @throws ImageException 
	 */
	long getImageSize(IImageFormat imageFormat, File imageFile)
			throws ImageException, DebugException;

	/**
	 * @brief Retrieves the entry point of the first loaded image.
	 * @note Not of much use when multiple images are loaded.
	 *
	 * @return the current entry point of an image file if one has been loaded previously, else null.
	 */
	IAddress getEntryPoint();

	/**
	 * @brief Get the information about the <b>currently loaded</b> image
	 */
	List<IImageInformation> getImages();

	/**
	 * @brief Returns a set of images that are derived from <code>imageFile</code>
	 * @param imageFile The file to find the derived images from.
	 * @return A set of IImageInformation that corresponds to a subset of images in the returned set of getImages(). Basically a subset
	 * that are a result of <code>imageFile</code>.
	 */
	Set<IImageInformation> getImages(File imageFile);

	/**
	 * @brief Removes all cached memory regions we were holding from image load/write.
	 */
	void deleteAllCachedRegions()  throws DebugException;

	/**
	 * @brief Remove a registered image information
	 *
	 * @param pathStringInput The path that was used to load the image
	 */
	void removeRegisteredImageInfo(String pathStringInput);

	/**
	 * @brief Returns a list of information derived from various images. Supports both ELF and Arm.
	 * @return A list of sections in the image. Specifically details where each section belongs to, and where it is loaded in target memory.
	 */
	List<IImageSectionsInformation> getImageSectionsInformation();

	/**
	 * @brief Register an ImageHandlerFactory for this connection (session).
	 *
	 * @param imageFormat The type of image format that this factory is designed for. Overrides the other factories that have already been installed into the connection (session).
	 * Can be <code>null</code> which imply a wildcard. If new imageFormat is the same as an existing one, then the old factory is deleted.
	 * @param factory The ImageHandlerFactory to use.
	 * @note Factories are freed by the connection.
	 */
	void registerImageHanderFactory(IImageFormat imageFormat, IImageHandlerFactory factory) throws DebugException;

	/**
	 * For best for of this function, use full path names.
	 *
	 * @param imageFile
	 * @param loadOffset
	 * @param relocationInfo
	 * @throws IOException 
	 * @throws DebugException 
	 */
	IElfFile openElfFile(File imageFile, IAddress loadOffset, List<IImageSectionRelocInformation> relocationInfo) throws DebugException, IOException;
}
