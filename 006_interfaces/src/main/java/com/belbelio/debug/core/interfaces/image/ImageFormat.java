package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.text.IFormattedMessage;

/**
 * @brief Default generic representation of the image format that the debugger supports.
 * Specific implementations are handled in specific interfaces. See {@link IImageHandlerFactory}.
 */
public enum ImageFormat implements IImageFormat {
	/**
	 * Cli names must stay unique, because getImageFormatByCliName returns the first match and a
	 * duplicate would hide later constants. Display names are formatted once, when the enum
	 * initializes.
	 */
	BINARY(Messages.IMAGE_FORMAT_NAME_BINARY.format(), "binary"),
	ELF(Messages.IMAGE_FORMAT_NAME_ELF.format(), "elf"),
	ELF64(Messages.IMAGE_FORMAT_NAME_ELF64.format(), "elf64"),
	IHEX(Messages.IMAGE_FORMAT_NAME_IHEX.format(), "ihex"),
	VHX(Messages.IMAGE_FORMAT_NAME_VHX.format(), "vhx"),
	SREC(Messages.IMAGE_FORMAT_NAME_SREC.format(), "srec");

	private final IFormattedMessage displayName;
	private final String cliName;
	
	private ImageFormat(IFormattedMessage displayName, String cliName) {
		this.displayName = displayName;
		this.cliName = cliName;
	}

	/**
	 * Get the display name of this image format.
	 *
	 * @return the image format's name
	 */
	@Override
	public String toString() {
		// Gives the localised display name, not the constant name. Use name() or getCliName when a
		// stable identifier is needed.
		return displayName.getLocalisedValue();
	}

	@Override
	public String getCliName() {
		return cliName;
	}

	/**
	 * Given an image format cli name, you can get the {@link ImageFormat} supported
	 * by the {@link IImageControl loadImage} and {@link IImageControl#uploadImage uploadImage} 
	 * methods.
	 * 
	 * @param format The image format cli name.
	 * @throws ImageException Thrown if the image format isn't in the list supported by the DebugConnection.
	 */
	public static ImageFormat getImageFormatByCliName(String format) throws ImageException {
		ImageFormat imageFormat = null;
		for (ImageFormat f : ImageFormat.values()) {
			// Matching is exact and case-sensitive. A null format matches no constant.
			if(f.getCliName().equals(format)) {
				imageFormat = f;
				break;
			}
		}
		if(imageFormat == null) {
			throw new ImageException(Messages.UNSUPPORTED_FILE_FORMAT.format(format));
		}
		return imageFormat;
	}

}
