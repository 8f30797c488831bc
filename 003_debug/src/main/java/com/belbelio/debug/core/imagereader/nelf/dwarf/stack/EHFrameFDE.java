/*
 * Adds an optional eh_frame augmentation data buffer to a frame description entry and passes every
 * other field to the superclass unchanged.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.stack;

import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfBuffer;
import com.belbelio.debug.core.imagereader.nelf.dwarf.IArchtitecturalDwarfRegisterNameProvider;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;

public class EHFrameFDE extends DwarfFrameDescriptionEntry {

	private DwarfBuffer augmentationData;
	
	public EHFrameFDE(int CIEPointer, IAddressRange range, DwarfBuffer instructions, DwarfBuffer augmentationData,
			IArchtitecturalDwarfRegisterNameProvider nameProvider) {
		super(CIEPointer, range, instructions, nameProvider);
		this.augmentationData = augmentationData;
	}
	
	public DwarfBuffer getAugmentationData() {
		return augmentationData;
	}
	
	/**
	 * Presence depends only on the buffer reference, so an empty but non-null buffer still counts
	 * as present.
	 */
	public boolean hasAugmentationData() {
		if(augmentationData!=null)
			return true;
		
		return false;
	}
}
