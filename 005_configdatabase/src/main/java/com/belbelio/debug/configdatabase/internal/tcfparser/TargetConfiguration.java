package com.belbelio.debug.configdatabase.internal.tcfparser;

import com.belbelio.debug.configdatabase.interfaces.IMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 *
 * This class is obtained from the factory and not be instantiated directly
 *
 */
public class TargetConfiguration {

	/** Identifier is the tcfFile name. */
	private String id;

	/** Handle to the TCF file. */
	private File tcf;

	/** Raw list of roots. */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("URF_UNREAD_FIELD")
	private List<File> roots;

	/** Flag to show whether this config needs parsing (again) */
	private boolean needsReparsing = true;

	/** Cache the parsed register list. */
	private IRegisterList registerList;

	/** Cache the resolved memory map. */
	private IMemoryMap memoryMap;

	/**
	 * Whether a prefix was specified when reading this configuration
	 */
	private boolean prefixSpecified;

	/**
	 *
	 * @param id identifier of the device
	 * @param tcf file containing the device description
	 * @param roots database roots
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("URF_UNREAD_FIELD")
	TargetConfiguration(String id, File tcf, List<File> roots) {
		this.id = id;
		this.tcf = tcf;
		this.roots = roots;
	}

	String getID() {
		return this.id;
	}

	/**
	 *
	 * @return The Register List mapping read from a TCF file
	 */
	public IRegisterList getRegisterList() {
		// Null until readTargetConfiguration has run.
		return registerList;
	}

	/**
	 * Reads target configuration
	 *
	 * @param addrPrefix prefix to apply to peripheral file name
	 * @param spaces all the address spaces available
	 * @param isReplaceable If true, allows overriding core peripherals
	 */
	public void readTargetConfiguration(String addrPrefix, Collection<IAddressSpace> spaces, boolean isReplaceable) {
		// A new parser is built on each call, so every read parses the TCF file again with the
		// given prefix, spaces and replaceable flag.
		TCFParserImpl parser = new TCFParserImpl(tcf, spaces, addrPrefix);
		parser.setPeripheralsAreReplaceable(isReplaceable);
		// A failed parse leaves the flag set so a later call can retry; the register list and
		// memory map are still replaced by whatever the parser holds.
		this.needsReparsing = !parser.parse();
		this.registerList = parser.getRegisterList();
		this.memoryMap = parser.getMemoryMap();

		// Set after any read, whatever value addrPrefix has, including null.
		this.prefixSpecified = true;
	}

	public boolean isReparsingRequired() {
		return this.needsReparsing;
	}

	/**
	 * Forces reparsing
	 */
	public void reparsingRequired () {
		// The cached register list and memory map stay in place until the next read replaces them.
		this.needsReparsing = true;
	}

	public IMemoryMap getMemoryMap() {
		return this.memoryMap;
	}

	/**
	 * Returns whether a prefix has been specified to load this TCF
	 */
	public boolean hasPrefixSpecified () {
		return prefixSpecified;
	}
}
