package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;

import java.util.List;

/**
 * Contains details of an image loaded using {@link IImageControl#loadImage}.
 */
public class ImageDetails {

    /**
     * Every field stays null until its setter is called. Getters return whatever was last set,
     * with no defaults and no validation.
     */
    private List<IAddressRange> addressRangesWritten;

    private IAddress entryPoint;

    private IAddress offset;

    private IImageSymbol imageSymbol;

    private List<IExecSection> sections;

    /**
     * Get the address ranges that were written onto the target.
     *
     * @return the address ranges
     */
    public List<IAddressRange> getAddressRangesWritten() {
        return addressRangesWritten;
    }

    /**
     * Set the address ranges that were written onto the target.
     *
     * @param addressRangesWritten address ranges written
     */
    public void setAddressRangesWritten(List<IAddressRange> addressRangesWritten) {
        // Keeps the caller's list itself, not a copy. Later changes to that list show through
        // getAddressRangesWritten, and changes made through the getter reach the caller's list.
        this.addressRangesWritten = addressRangesWritten;
    }

    /**
     * Returns the valid entry point address where the image can be executed
     * from.
     *
     * @return The address of the entry point of the image
     */
    public IAddress getEntryPoint() {
        return entryPoint;
    }

	/**
	 * Set the entry point address where the image can be executed from.
	 *
	 * @param entryPoint The target's address. <code>null</code> if not used.
	 */
    public void setEntryPoint(IAddress entryPoint) {
        this.entryPoint = entryPoint;
    }

	/**
	 * Set the image symbol representing the loaded image.
	 *
	 * @param imageSymbol The representation of the image.
	 */
	public void setImageSymbol(IImageSymbol imageSymbol) {
		this.imageSymbol = imageSymbol;
	}

	/**
	 * Get the image symbol representing the loaded image.
	 *
	 * @return The representation of the image.
	 */
	public IImageSymbol getImageSymbol() {
		return this.imageSymbol;
	}

	/**
	 * Set the execution sections of the image that can be executed from.
	 *
	 * @param sections The image's execution sections.
	 */
	public void setSections(List<IExecSection> sections) {
		// As with the written address ranges, the list is kept by reference, so caller and holder
		// share it.
		this.sections = sections;
	}

	/**
	 * Get the execution sections of the image.
	 *
	 * @return The image's sections.
	 */
	public List<IExecSection> getSections() {
		return this.sections;
	}

	/**
	 * Get the apply offset of this image.
	 *
	 * @return The offset. Can be <code>null</code>.
	 */
	public IAddress getOffset() {
		return offset;
	}

	/**
	 * Set the offset of this image.
	 *
	 * @param offset The offset. Can be <code>null</code>.
	 */
	public void setOffset(IAddress offset) {
		this.offset = offset;
	}
}
