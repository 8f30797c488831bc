package com.belbelio.debug.core.interfaces.image;

/**
 * @brief Default generic representation of the image format that the debugger supports.
 * Specific implementations are handled in specific interfaces. See {@link IImageHandlerFactory}.
 */
public interface IImageFormat {

	/**
	 * Exact name used to look up a format, as in ImageFormat.getImageFormatByCliName.
	 */
	public abstract String getCliName();
}
