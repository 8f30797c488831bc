package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.properties.SimpleProperties;

import java.util.List;

/**
 * Provides a set of properties for image load requests.
 *
 */
public class ImageProperties extends SimpleProperties {
	/**
	 * The Boolean property depicting whether code and data should be loaded to the target.
	 */
	public static final PropertyKey<Boolean> LOAD_CODE = new PropertyKey<Boolean>("load_code");
	/**
	 * The Boolean property depicting whether symbols should be updated.
	 */
	public static final PropertyKey<Boolean> LOAD_SYMBOLS = new PropertyKey<Boolean>("load_symbols");
	/**
	 * The Boolean property depicting whether an address range is to be re-appended when already intersected to the image load ranges.
	 */
	public static final PropertyKey<Boolean> LOAD_APPEND = new PropertyKey<Boolean>("load_append");
	/**
	 * The Boolean property depicting whether the program counter should be set at the image entry point.
	 */
	public static final PropertyKey<Boolean> LOAD_SET_REGS = new PropertyKey<Boolean>("set_regs");
	/**
	 * The {@link IAddress} property depicting the base address for the load.
	 */
	public static final PropertyKey<IAddress> BASE_ADDRESS = new PropertyKey<IAddress>("base-address");
	/**
	 * The {@link IImageFormat} property depicting the format of the image file.
	 */
	public static final PropertyKey<IImageFormat> FORMAT = new PropertyKey<IImageFormat>("format");
	/**
	 * The {@link IAddress} property depicting the earliest address to be loaded.
	 */
	public static final PropertyKey<IAddress> START_ADDRESS = new PropertyKey<IAddress>("startAddress");
	/**
	 * The {@link IAddress} property depicting the latest address to be loaded.
	 */
	public static final PropertyKey<IAddress> END_ADDRESS = new PropertyKey<IAddress>("endAddress");
	/**
	 * The Boolean property indicating if this load instance is a demand load.
	 * We define "demand load" as the user specifically requesting a load of the given image (aka "load <file>" in the command window).
	 * In order to distinguish manual load requests to auto-load requests, this flag indicates the given load instance
	 * is a demand load.
	 */
	public static final PropertyKey<Boolean> DEMAND_LOAD = new PropertyKey<Boolean>("demandLoad");
	/**
	 * The Boolean property indicating that breakpoints should be re-resolved after the load.
	 */
	public static final PropertyKey<Boolean> RE_RESOLVE_BREAKPOINTS = new PropertyKey<Boolean>("ResolveBreakpoints");
	/**
	 * The {@link List} of {@link IImageSectionRelocInformation} property depicting the section relocation information.
	 */
	public static final PropertyKey<List<IImageSectionRelocInformation>> SECTION_INFORMATION = new PropertyKey<List<IImageSectionRelocInformation>>("sectionMap");
	/**
	 * The Boolean property indicating if this load instance is a forget load.
	 */
	public static final PropertyKey<Boolean> FORGET_LOAD = new PropertyKey<Boolean>("forget_load");

	/**
	 * Adjusted ELF ENTRY point address, used by Loaders to indicate to
	 * IImage.loadIntoTarget() the correct, perhaps adjusted ELF ENTRY point.
	 */
	public static final PropertyKey<IAddress> ADJUSTED_ENTRY_POINT = new PropertyKey<IAddress>("adjusted_entry_point");

	/**
	 * The Boolean property Trust READONLY sections for opcodes when this is an ELF dump file.
	 */
	public static final PropertyKey<Boolean> TRUST_READONLY_SECTIONS_FOR_OPCODES = new PropertyKey<Boolean>(
			"trustReadonlySectionsForOpcodes");

}
