package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.configdatabase.interfaces.IMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;

import java.io.File;

/**
 * Implemented by SVDConversionManager.SVDConverterImpl and obtained through getInstance.
 */
interface SVDConverter
{
	/**
	 * Retrieves the peripherals present in the given SVD file.
	 */
	IRegisterList getPeripherals(File svd, IMemoryMap coreMemMap);
}
