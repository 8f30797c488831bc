/*
 * Configures an ETMv1 trace source on top of ARMCoreTraceSourceBase. postConnect reads the
 * protocol field of ETMCCR into m_protocol, and getMinorVersion maps that field to a minor
 * version. The minor version then decides whether context IDs, trace start and stop points, and
 * extra control register bits are available. The control register is described as a mask of the
 * bits this class sets plus their values, with a fixed 16-bit port width encoded by mapPortWidth.
 * Data trace is always reported absent and cannot be enabled.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IETMTraceSource;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;

/**
 * This {@link ITraceSource} implementation provides the basis of most of the
 * configuration for ETMv1 trace cores.
 */
public class ETMv1TraceSource extends ARMCoreTraceSourceBase implements IETMTraceSource {

	/**
	 * Constructor for a trace source object with the given name.
	 *
	 * @param cfg
	 *            the Configuration from which Device access IP is obtained
	 * @param deviceNo
	 *            the CPU device number
	 * @param name
	 *            the name to associate with the trace source
	 * @throws DTSLException
	 */
	public ETMv1TraceSource(IConfiguration cfg, int deviceNo, String name) throws DTSLException {
		super(cfg, deviceNo, name, ITraceSource.TraceSourceEncodingType.ETM, Messages.ETM_DISPLAY_NAME.format().getLocalisedValue());
	}

	/**
	 * Read and decode any information required about the trace source prior to
	 * manipulating its configuration.
	 */
	@Override
	public void postConnect() throws DTSLException {
		// The protocol field is captured before super.postConnect() runs, so the version derived
		// from m_protocol is already known while the base post-connect work runs.
		int ccReg = readRegister(ETMRegisters.ETMCCR);
		m_protocol = (ccReg & ETMRegisters.ETMCCR_PROTOCOL_VERSION_MASK) >> ETMRegisters.ETMCCR_PROTOCOL_VERSION_SHIFT;

		super.postConnect();
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		// Maps the protocol field to a minor version. Values 0, 4, 6 and any unlisted value give
		// 0, 1 gives 1, 2 gives 2, and 3, 5, 7 give 3. For example, a field of 5 yields 3, which
		// passes the minor >= 2 checks. Before postConnect has run, m_protocol is 0, so this reads
		// as 0.
		switch (m_protocol) {
		case 0:
		case 4:
		case 6:
			return 0;
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
		case 5:
		case 7:
			return 3;
		default:
			return 0;
		}
	}

	/**
	 * The result is an index shifted left by 4: 4 gives 0, 8 gives 0x10, 16 gives 0x20, 24 gives
	 * 0x30, 32 gives 0x40, 48 gives 0x50 and 64 gives 0x60. Any other width throws a DTSLException
	 * carrying the width.
	 */
	private int mapPortWidth(int portWidth) throws DTSLException {
		switch (portWidth) {
		case 4:
			return 0;
		case 8:
			return 1 << 4;
		case 16:
			return 1 << 5;
		case 24:
			return 3 << 4;
		case 32:
			return 1 << 6;
		case 48:
			return 5 << 4;
		case 64:
			return 6 << 4;
		default:
			throw new DTSLException(Messages.INVALID_PORT_WIDTH.format(Integer.valueOf(portWidth)));
		}
	}

	@Override
	public boolean has32bitThumb() {
		return false;
	}

	@Override
	public boolean hasSecurityExtensions() {
		return false;
	}

	@Override
	public void setContextIDs(boolean enable) throws DTSLException {
		// Disabling is always passed on to the base class, but enabling needs minor version 2 or
		// above, that is a protocol field of 2, 3, 5 or 7.
		if (enable && getMinorVersion() < 2) {
			throw new DTSLException(Messages.CONTEXT_IDS_NOT_SUPPORTED.format(getName()));
		}

		super.setContextIDs(enable);
	}

	@Override
	public void setContextIDs(boolean enable, IARMCoreTraceSource.ContextIDSize size) throws DTSLException {
		// Applies the same version rule as the one-argument overload before the size reaches the
		// base class.
		if (enable && getMinorVersion() < 2) {
			throw new DTSLException(Messages.CONTEXT_IDS_NOT_SUPPORTED.format(getName()));
		}

		super.setContextIDs(enable, size);
	}

	@Override
	protected void setupRegisterValues(Device.RegisterWriteSequence etmConfig) throws DTSLException {
		// The whole sequence is built here without calling the base implementation. ETMTEEVR is
		// set to EVENT_ALWAYS, while the trigger, ViewData, counter, sequencer and external output
		// events are set to EVENT_NEVER.
		etmConfig.add(ETMRegisters.ETMASICCR, 0);
		etmConfig.add(ETMRegisters.ETMTECR2, 0);
		etmConfig.add(ETMRegisters.ETMFFRR, 0);

		etmConfig.add(ETMRegisters.ETMTSSCR, 0x0);
		etmConfig.add(ETMRegisters.ETMTEEVR, ETMRegisters.EVENT_ALWAYS);
		etmConfig.add(ETMRegisters.ETMTRIGGER, ETMRegisters.EVENT_NEVER);
		etmConfig.add(ETMRegisters.ETMTSSCR, 0x0);
		etmConfig.add(ETMRegisters.ETMVDEVR, ETMRegisters.EVENT_NEVER);
		etmConfig.add(ETMRegisters.ETMVDCR1, 0);
		etmConfig.add(ETMRegisters.ETMVDCR2, 0);
		etmConfig.add(ETMRegisters.ETMVDCR3, 0);

		// Each bank is written by offset from its base number, so the COUNT constants decide how
		// many registers get an entry.
		for (int i = 0; i < ETMRegisters.ETMDCVR_COUNT; i++) {
			etmConfig.add(ETMRegisters.ETMDCVR_BASE + i /* ETMDCVR0-15 */, 0);
		}
		for (int i = 0; i < ETMRegisters.ETMDCMR_COUNT; i++) {
			etmConfig.add(ETMRegisters.ETMDCMR_BASE + i /* ETMDCMR0-15 */, 0);
		}

		for (int i = 0; i < ETMRegisters.ETMCNTRLDVR_COUNT; i++) {
			etmConfig.add(ETMRegisters.ETMCNTRLDVR_BASE + i, 0);
		}
		for (int i = 0; i < ETMRegisters.ETMCNTENR_COUNT; i++) {
			etmConfig.add(ETMRegisters.ETMCNTENR_BASE + i, (1 << 17) | ETMRegisters.EVENT_NEVER);
		}
		for (int i = 0; i < ETMRegisters.ETMCNTRLDEVR_COUNT; i++) {
			etmConfig.add(ETMRegisters.ETMCNTRLDEVR_BASE + i, ETMRegisters.EVENT_NEVER);
		}
		for (int i = 0; i < ETMRegisters.ETMCNTVR_COUNT; i++) {
			etmConfig.add(ETMRegisters.ETMCNTVR_BASE + i, 0);
		}

		for (int i = 0; i < ETMRegisters.ETMSQabEVR_COUNT; i++) {
			etmConfig.add(ETMRegisters.ETMSQabEVR_BASE + i, ETMRegisters.EVENT_NEVER);
		}
		for (int i = 0; i < ETMRegisters.ETMEXTOUTEVR_COUNT; i++) {
			etmConfig.add(ETMRegisters.ETMEXTOUTEVR_BASE + i, ETMRegisters.EVENT_NEVER);
		}
	}

	public int getPortWidth() {
		return m_PortWidth;
	}

	public boolean hasAlternativeBranchPacketEncoding() {
		return false;
	}

	/**
	 * This field is static and final with no setter, so getPortWidth always returns 16 and
	 * getControlRegBitValues always encodes it as 0x20.
	 */
	static final int m_PortWidth = 16; // fixed for ETM v1

	@Override
	public int getStreamID() {
		return 0x01;
	}

	@Override
	protected int getControlRegValueMask() {
		// The 0x2000 bit and the context ID field are added only for minor version 2 or above, the
		// same test getControlRegBitValues uses, so both methods cover the same bits.
		int valueMask = super.getControlRegValueMask();
		valueMask |= ETMRegisters.ETMCR_PORT_SELECT;
		valueMask |= ETMRegisters.ETMCR_DATA_ACCESS_MASK;
		valueMask |= 0x10000;
		valueMask |= ETMRegisters.ETMCR_PORTWIDTH_MASK;
		if (getMinorVersion() > 1) {
			valueMask |= 0x2000;
			valueMask |= ETMRegisters.ETMCR_CONTEXT_ID_MASK;
		}

		return valueMask;
	}

	@Override
	protected int getControlRegBitValues() {
		int controlRegValue = super.getControlRegBitValues();
		controlRegValue |= ETMRegisters.ETMCR_PORT_SELECT;
		controlRegValue |= 0xc;
		controlRegValue |= 0x10000;
		int portWidth;
		try {
			// With the fixed width of 16 the mapping succeeds; the catch supplies 0 so this
			// method, which declares no checked exception, can still return a value.
			portWidth = mapPortWidth(m_PortWidth);
		} catch (DTSLException e) {
			portWidth = 0;
		}
		controlRegValue |= portWidth;
		// The context ID size last chosen through setContextIDs is encoded by mapContextIDSize
		// only when the version allows context IDs.
		if (getMinorVersion() > 1) {
			controlRegValue |= 0x2000;
			controlRegValue |= mapContextIDSize(getContextIDSize());
		}

		return controlRegValue;
	}

	@Override
	public boolean hasTraceStartPoints() {
		// Start points follow the same minor >= 2 gate as context IDs, and stop points do likewise
		// below.
		if (getMinorVersion() < 2) {
			return false;
		}

		return true;
	}

	@Override
	public boolean hasTraceStopPoints() {
		if (getMinorVersion() < 2) {
			return false;
		}

		return true;
	}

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

	/**
	 * Each of the four data trace setters treats false as a no-op and throws
	 * UnsupportedOperationException for true, consistent with the has-queries that all return
	 * false.
	 */
	public void setDataTraceEnabled(boolean enable) {
		if (enable) {
			throw new UnsupportedOperationException();
		}
	}

	public boolean dataTraceEnabled() {
		return false;
	}

	public void setDataAddressTraceEnabled(boolean enable) {
		if (enable) {
			throw new UnsupportedOperationException();
		}
	}

	public boolean dataAddressTraceEnabled() {
		return false;
	}

	public void setDataValueTraceEnabled(boolean enable) {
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

	private int m_protocol;
}
