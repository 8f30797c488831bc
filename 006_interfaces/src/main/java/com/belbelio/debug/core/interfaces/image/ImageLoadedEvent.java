package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.events.AbstractExecutionContextEvent;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.io.File;

/**
 *
 * Indicate that an image file was loaded into the target model.
 *
 */
public class ImageLoadedEvent extends AbstractExecutionContextEvent {
	private final File imageFile;

	private final ImageProperties imageProperties;

	private final IImageSymbol imageSymbol;
	
	/**
	 * Creates a new event describing that an image has been loaded.
	 *
	 * @param connection The connection the image was loaded into.
	 * @param imageFile The file that was loaded.
	 * @param imageProperties The properties struct describing properties of the loaded image.
	 * @param imageSymbol the symbol for of the added image (as {{@link IImageSymbol}})
	 */
	public ImageLoadedEvent(IConnection connection, 
			IExecutionContext executionContext,
			File imageFile, ImageProperties imageProperties, IImageSymbol imageSymbol) {
		// Java requires the super call first, so AbstractExecutionContextEvent handles the
		// connection and context before these checks run.
		super(connection, executionContext);
		// Only the file and the properties are checked. imageSymbol is stored as passed, so
		// getImageSymbol can return null.
		if(imageFile == null)
			throw new NullPointerException("Image file must not be null");
		if(imageProperties == null)
			throw new NullPointerException("Image properties data struct must not be null");
		this.imageFile = imageFile;
		this.imageProperties = imageProperties;
		this.imageSymbol = imageSymbol;
	}

	/**
	* @return The image file that was loaded.
	*/
	public File getImageFile() {
		return imageFile;
	}

	/**
	 * @return The properties describing how the image was loaded.
	 */
	public ImageProperties getImageProperties() {
		return imageProperties;
	}

	/**
	 * @return The image symbol used to identify the loaded image.
	 */
	public IImageSymbol getImageSymbol() {
		return imageSymbol;
	}

	@Override
	public String toString() {
		// Only the file appears here, so events for the same file with different properties print
		// alike.
		return "ImageLoadedEvent: " + imageFile;
	}
}
