/*
 * Holds the configuration shared by ETMv3 trace sources, which version-specific subclasses extend.
 * readReadOnlyRegs captures ETMIDR, from which the major and minor versions are decoded, and
 * ETMCCER, which is later passed to the decoder through getRegisterValuesForDecode. Control
 * register contents are built as a mask plus bit values, including the context ID size and a port
 * width that setPortWidth checks through mapPortWidth. ETM3_REGS names the registers this family
 * exposes, and getRegisterIDs hands it out read-only.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IETMTraceSource;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This {@link ITraceSource} implementation provides the basis of most of the
 * configuration for ETMv3 trace cores.
 */
abstract class ETMv3TraceSource extends ARMCoreTraceSourceBase implements IETMTraceSource {

	/**
	 * Constructor for a trace source object with the given stream ID and name.
	 *
	 * @param cfg
	 *            the Configuration from which Device access IP is obtained
	 * @param deviceNo
	 *            the CPU device number
	 * @param streamID
	 *            stream ID of the trace source
	 * @param name
	 *            the name to associate with the trace source
	 */
	ETMv3TraceSource(IConfiguration cfg, int deviceNo, int streamID, String name) throws DTSLException {
		// Passes the caller's stream ID to the base constructor; the second constructor leaves the
		// stream ID to the base class.
		super(cfg, deviceNo, streamID, name, ITraceSource.TraceSourceEncodingType.ETM, Messages.ETM_DISPLAY_NAME.format().getLocalisedValue());
	}

	/**
	 * Constructor for a trace source object with the given name.
	 *
	 * @param cfg
	 *            the Configuration from which Device access IP is obtained
	 * @param deviceNo
	 *            the CPU device number
	 * @param name
	 *            the name to associate with the trace source
	 */
	ETMv3TraceSource(IConfiguration cfg, int deviceNo, String name) throws DTSLException {
		super(cfg, deviceNo, name, ITraceSource.TraceSourceEncodingType.ETM, Messages.ETM_DISPLAY_NAME.format().getLocalisedValue());
	}

	/**
	 * Read and decode any information required about the trace source prior to
	 * manipulating its configuration.
	 */
	@Override
	public void postConnect() throws DTSLException {
		// Adds nothing to the base work; subclasses such as ETMv3_3TraceSource override this to
		// run their own steps before calling it.
		super.postConnect();
	}

	@Override
	void readReadOnlyRegs() throws DTSLException {
		// Base read-only registers are read first. The two values captured here feed the version
		// getters and the decode map, so those give meaningful results only after this has run.
		super.readReadOnlyRegs();

		// read the ETM ID register
		m_IDReg = readRegister(ETMRegisters.ETMIDR);

		// get the ETM Configuration Code Extension Register to use later
		m_ConfigCodeExtension = readRegister(ETMRegisters.ETMCCER);
	}

	@Override
	public int getMajorVersion() {
		// The ID register field holds the major version minus one, so a field value of 2 reports
		// major version 3.
		return (((m_IDReg & ETMRegisters.ETMIDR_MAJOR_VERSION_MASK) >> ETMRegisters.ETMIDR_MAJOR_VERSION_SHIFT) + 1);
	}

	@Override
	public int getMinorVersion() {
		return ((m_IDReg & ETMRegisters.ETMIDR_MINOR_VERSION_MASK) >> ETMRegisters.ETMIDR_MINOR_VERSION_SHIFT);
	}

	@Override
	protected void setupRegisterValues(Device.RegisterWriteSequence etmConfig) throws DTSLException {
		// The ETMv3 entries are appended after those the base class adds to the same sequence.
		super.setupRegisterValues(etmConfig);

		etmConfig.add(ETMRegisters.ETMASICCR, 0);
		etmConfig.add(ETMRegisters.ETMTECR2, 0);
		etmConfig.add(ETMRegisters.ETMFFRR, 0);

		etmConfig.add(ETMRegisters.ETMVDEVR, ETMRegisters.EVENT_NEVER);
		etmConfig.add(ETMRegisters.ETMVDCR1, 0);
		etmConfig.add(ETMRegisters.ETMVDCR2, 0);
		etmConfig.add(ETMRegisters.ETMVDCR3, 0);

		// Zeroes every data comparator value register, then every mask register, by offset from
		// each bank's base number.
		for (int i = 0; i < ETMRegisters.ETMDCVR_COUNT; i++) {
			etmConfig.add(ETMRegisters.ETMDCVR_BASE + i /* ETMDCVR0-15 */, 0);
		}
		for (int i = 0; i < ETMRegisters.ETMDCMR_COUNT; i++) {
			etmConfig.add(ETMRegisters.ETMDCMR_BASE + i /* ETMDCMR0-15 */, 0);
		}
	}

	@Override
	protected int getControlRegValueMask() {
		int valueMask = super.getControlRegValueMask();
		valueMask |= ETMRegisters.ETMCR_PORT_SELECT;
		valueMask |= ETMRegisters.ETMCR_PORTWIDTH_MASK;
		valueMask |= ETMRegisters.ETMCR_PORT_MODE_MASK;
		valueMask |= ETMRegisters.ETMCR_CONTEXT_ID_MASK;
		return valueMask;
	}

	@Override
	protected int getControlRegBitValues() {
		int cregVal = super.getControlRegBitValues();
		cregVal |= ETMRegisters.ETMCR_PORT_SELECT;
		// The 0x22000 bits, the context ID size and the port width are ORed in unconditionally,
		// unlike in ETMv1, where part of this depends on the minor version.
		cregVal |= 0x22000;
		cregVal |= mapContextIDSize(getContextIDSize());

		int portWidth;
		try {
			// m_PortWidth only ever holds the default 32 or a width mapPortWidth has already
			// accepted. The fallback of 0 just keeps this method free of checked exceptions.
			portWidth = mapPortWidth(m_PortWidth);
		} catch (DTSLException e) {
			portWidth = 0;
		}
		cregVal |= portWidth;

		return cregVal;
	}

	public int getPortWidth() {
		return m_PortWidth;
	}

	public void setPortWidth(int width) throws DTSLException {
		// validate
		mapPortWidth(width);
		m_PortWidth = width;
	}

	public void setPortWidthDefault() {
		m_PortWidth = DEFAULT_PORT_WIDTH;
	}

	public boolean hasAlternativeBranchPacketEncoding() {
		return false;
	}

	/**
	 * This is the width in bits used until setPortWidth changes it, and setPortWidthDefault
	 * restores it.
	 */
	private static final int DEFAULT_PORT_WIDTH = 32;
	private int m_PortWidth = DEFAULT_PORT_WIDTH;

	/**
	 * Accepts 1, 2, 4, 8, 16, 24, 32, 48 and 64 and returns the matching ETMCR port-width
	 * constant. Anything else, including 0 or a negative width, throws DTSLException.
	 */
	private int mapPortWidth(int portWidth) throws DTSLException {
		switch (portWidth) {
		case 1:
			return ETMRegisters.ETMCR_PORTWIDTH_1;
		case 2:
			return ETMRegisters.ETMCR_PORTWIDTH_2;
		case 4:
			return ETMRegisters.ETMCR_PORTWIDTH_4;
		case 8:
			return ETMRegisters.ETMCR_PORTWIDTH_8;
		case 16:
			return ETMRegisters.ETMCR_PORTWIDTH_16;
		case 24:
			return ETMRegisters.ETMCR_PORTWIDTH_24;
		case 32:
			return ETMRegisters.ETMCR_PORTWIDTH_32;
		case 48:
			return ETMRegisters.ETMCR_PORTWIDTH_48;
		case 64:
			return ETMRegisters.ETMCR_PORTWIDTH_64;
		default:
			throw new DTSLException(Messages.INVALID_PORT_WIDTH.format(Integer.valueOf(portWidth)));
		}
	}

	/**
	 * All data trace queries report false here and the setters reject true; ETMv3_3TraceSource
	 * overrides them with support probed from the hardware.
	 */
	public boolean hasDataTrace() {
		return false;
	}

	public boolean hasDataAddressTrace() {
		return false;
	}

	public boolean hasDataValueTrace() {
		return false;
	}

	public boolean hasDataOnlyMode() {
		return false;
	}

	public void setDataTraceEnabled(boolean enable) throws DTSLException {
		if (enable) {
			throw new UnsupportedOperationException();
		}
	}

	public boolean dataTraceEnabled() {
		return false;
	}

	public void setDataAddressTraceEnabled(boolean enable) throws DTSLException {
		if (enable) {
			throw new UnsupportedOperationException();
		}
	}

	public boolean dataAddressTraceEnabled() {
		return false;
	}

	public void setDataValueTraceEnabled(boolean enable) throws DTSLException {
		if (enable) {
			throw new UnsupportedOperationException();
		}
	}

	public boolean dataValueTraceEnabled() {
		return false;
	}

	public void setDataOnly(boolean enable) throws DTSLException {
		if (enable) {
			throw new UnsupportedOperationException();
		}
	}

	public boolean dataOnlyModeEnabled() {
		return false;
	}

	@Override
	void getRegisterValuesForDecode(Map<Integer, Integer> regValues) {
		// Adds the ETMCCER value captured in readReadOnlyRegs to the base decode values, keyed by
		// the ETMCCER register number.
		super.getRegisterValuesForDecode(regValues);
		regValues.put(Integer.valueOf(ETMRegisters.ETMCCER), Integer.valueOf(m_ConfigCodeExtension));

	}

	@Override
	public Map<String, Integer> getRegisterIDs() {
		// Callers receive a read-only view, so they cannot alter the shared static table through
		// it.
		return Collections.unmodifiableMap(ETM3_REGS);
	}

	//
	// Implementation specific registers
	//

	protected int m_ConfigCodeExtension;

	//
	// Register description
	//
	static final Map<String, Integer> ETM3_REGS = new HashMap<String, Integer>() {
		{
			// Starts from the common register names and adds the ETMv3 ones. A put after putAll
			// replaces any common entry with the same name. The numbers are the IDs that
			// getRegisterIDs returns, for example 122 for ETMCCER.
			putAll(COMMON_REGS);
			put("ETMTECR2", 7);
			put("ETMASICCR", 3);
			put("ETMFFRR", 10);
			put("ETMVDEVR", 12);
			put("ETMVDCR1", 13);
			put("ETMVDCR2", 14);
			put("ETMVDCR3", 15);
			put("ETMDCVR0", 48);
			put("ETMDCVR1", 49);
			put("ETMDCVR2", 50);
			put("ETMDCVR3", 51);
			put("ETMDCVR4", 52);
			put("ETMDCVR5", 53);
			put("ETMDCVR6", 54);
			put("ETMDCVR7", 55);
			put("ETMDCVR8", 56);
			put("ETMDCVR9", 57);
			put("ETMDCVR10", 58);
			put("ETMDCVR11", 59);
			put("ETMDCVR12", 60);
			put("ETMDCVR13", 61);
			put("ETMDCVR14", 62);
			put("ETMDCVR15", 63);
			put("ETMDCMR0", 64);
			put("ETMDCMR1", 65);
			put("ETMDCMR2", 66);
			put("ETMDCMR3", 67);
			put("ETMDCMR4", 68);
			put("ETMDCMR5", 69);
			put("ETMDCMR6", 70);
			put("ETMDCMR7", 71);
			put("ETMDCMR8", 72);
			put("ETMDCMR9", 73);
			put("ETMDCMR10", 74);
			put("ETMDCMR11", 75);
			put("ETMDCMR12", 76);
			put("ETMDCMR13", 77);
			put("ETMDCMR14", 78);
			put("ETMDCMR15", 79);
			put("ETMCCER", 122);
			put("ETMVMIDCVR", 129);
		}
	};
}
