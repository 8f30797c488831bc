/*
 * Carries a changed image file as an event tied to a connection, and rejects a null file at
 * construction.
 */
package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.events.AbstractEvent;

import java.io.File;

/**
 * Event created when a directly editable image's size or contents change.
 *
 */
public class ImageChangedEvent extends AbstractEvent {
	private final File imageFile;
	
	public ImageChangedEvent(IConnection connection, 
			File imageFile) {
		super(connection);
		// A null file throws a NullPointerException with an explanatory message after the
		// connection is passed on.
		if(imageFile == null)
			throw new NullPointerException("Image file must not be null");
		this.imageFile = imageFile;

	}

	public File getImageFile() {
		return imageFile;
	}

	@Override
	public String toString() {
		return "ImageChangedEvent: " + imageFile;
	}
}
