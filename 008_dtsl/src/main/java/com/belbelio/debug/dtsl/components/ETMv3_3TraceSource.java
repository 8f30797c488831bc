/*
 * Adds data trace on top of the ETMv3 configuration. detectFeatures probes which data trace bits
 * the hardware accepts. Enable flags are set through the setters or recovered from an existing
 * ETMCR value in configureFromRegisterValues, and they shape both the control register bits and
 * the ViewData entries in buildRegisterImage. The class also writes the stream ID to ETMTRACEIDR
 * and clears the OS lock on connect outside snapshot mode. Its static builders return option trees
 * whose callbacks name these setters, invoked on an object located through a Python context
 * provider.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.configurations.options.BooleanOption;
import com.belbelio.debug.dtsl.configurations.options.IOption;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.python.core.PyObject;

public class ETMv3_3TraceSource extends ETMv3TraceSource {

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
	public ETMv3_3TraceSource(IConfiguration cfg, int deviceNo, int streamID, String name) throws DTSLException {
		// Only a constructor taking an explicit stream ID is offered; that ID is what
		// setupRegisterValues writes to ETMTRACEIDR.
		super(cfg, deviceNo, streamID, name);
	}

	@Override
	protected void setupRegisterValues(Device.RegisterWriteSequence etmConfig) throws DTSLException {
		// The trace ID entry is placed ahead of everything the ETMv3 and base classes append.
		etmConfig.add(ETMRegisters.ETMTRACEIDR, getStreamID());

		super.setupRegisterValues(etmConfig);
	}

	@Override
	public void postConnect()  throws DTSLException {
		// In snapshot mode the OS lock is left alone, so no ETMOSLAR write happens on connect.
		if (!getSnapshotMode())
		{
			clearOSLock();
		}
		super.postConnect();
	}

	public void clearOSLock() throws DTSLException {
		// Clear the OS Lock if it is implemented and currently set
		int oslsr = readRegister(ETMRegisters.ETMOSLSR);
		// The unlock write needs a set bit within mask 9 and bit 1 (value 2) together. For
		// example, 0xA passes both tests and is unlocked, while 0x2 fails the first test and
		// nothing is written.
		if ((oslsr & 9) != 0 &&
				((oslsr & 2) != 0)) {
			writeRegister(ETMRegisters.ETMOSLAR, 0x00000001);
		}
	}

	@Override
	protected void configureFromRegisterValues(int etmcrVal) throws DTSLException {
		super.configureFromRegisterValues(etmcrVal);
		// Data trace counts as enabled when either the address or the value bit is set. Data-only
		// mode is read on its own, and the stream ID comes back from the hardware rather than from
		// etmcrVal.
		m_DataAddressTraceEnabled = (etmcrVal & ETMRegisters.ETMCR_DATA_ACCESS_ADDR) != 0;
		m_DataValueTraceEnabled = (etmcrVal & ETMRegisters.ETMCR_DATA_ACCESS_DATA) != 0;
		m_DataTraceEnabled = m_DataAddressTraceEnabled || m_DataValueTraceEnabled;
		m_DataOnlyModeEnabled = (etmcrVal & ETMRegisters.ETMCR_DATA_ONLY) != 0;
		setStreamID(readRegister(ETMRegisters.ETMTRACEIDR));
	}

	@Override
	public void detectFeatures() throws DTSLException {
		super.detectFeatures();

		// Probe support for each feature by setting its control register bit
		// and reading the register back
		int origCR = readRegister(ETMRegisters.ETMCR);
		// Building on origCR keeps the other control bits unchanged during the probe; a data trace
		// bit that reads back as 0 marks that feature unsupported.
		int detectCR = origCR | ETMRegisters.ETMCR_DATA_ACCESS_ADDR | ETMRegisters.ETMCR_DATA_ACCESS_DATA | ETMRegisters.ETMCR_DATA_ONLY;
		writeRegister(ETMRegisters.ETMCR, detectCR);
		detectCR = readRegister(ETMRegisters.ETMCR);
		m_DataAddressTraceSupported = (detectCR & ETMRegisters.ETMCR_DATA_ACCESS_ADDR) != 0;
		m_DataValueTraceSupported = (detectCR & ETMRegisters.ETMCR_DATA_ACCESS_DATA) != 0;
		m_DataOnlyModeSupported = (detectCR & ETMRegisters.ETMCR_DATA_ONLY) != 0;

		writeRegister(ETMRegisters.ETMCR, origCR); // restore the original value

		// sanity checks
		if (m_DataTraceEnabled) {
			if (m_DataAddressTraceEnabled && !m_DataAddressTraceSupported) {
				throw new DTSLException(Messages.DATA_ADDR_TRACE_NOT_SUPPORTED.format(getName()));
			}
			if (m_DataValueTraceEnabled && !m_DataValueTraceSupported) {
				throw new DTSLException(Messages.DATA_VALUE_TRACE_NOT_SUPPORTED.format(getName()));
			}
			if (m_DataOnlyModeEnabled && !m_DataOnlyModeSupported) {
				throw new DTSLException(Messages.DATA_ONLY_MODE_NOT_SUPPORTED.format(getName()));
			}
		}
	}

	@Override
	protected Map<Integer, Integer> buildRegisterImage() throws DTSLException {
		// The four ViewData entries overwrite whatever the base image holds for them. Only the
		// overall data trace flag decides their values, not the address or value flags.
		Map<Integer, Integer> etmConfig = super.buildRegisterImage();
		// add the data trace register values
		if (m_DataTraceEnabled) {
			etmConfig.put(ETMRegisters.ETMVDEVR, ETMRegisters.EVENT_ALWAYS);
			etmConfig.put(ETMRegisters.ETMVDCR1, 0);
			etmConfig.put(ETMRegisters.ETMVDCR2, 0);
			etmConfig.put(ETMRegisters.ETMVDCR3, ETMRegisters.ETMVDCR3_EXCLUDE_ONLY);
		} else {
			etmConfig.put(ETMRegisters.ETMVDEVR, ETMRegisters.EVENT_NEVER);
			etmConfig.put(ETMRegisters.ETMVDCR1, 0);
			etmConfig.put(ETMRegisters.ETMVDCR2, 0);
			etmConfig.put(ETMRegisters.ETMVDCR3, 0);
		}

		return etmConfig;
	}

	@Override
	protected int getControlRegValueMask() {
		int valueMask = super.getControlRegValueMask();
		// Adds the same three bits that getControlRegBitValues may set, 8, 4 and 0x100000, to the
		// ETMv3 mask.
		valueMask |= (8 | 4 | 0x100000);
		return valueMask;
	}

	@Override
	protected int getControlRegBitValues() {
		int cregVal = super.getControlRegBitValues();
		// Each bit needs the overall flag as well as its own. With data trace and address trace on
		// but value and data-only off, only 8 is added. With the overall flag off, nothing is
		// added whatever the sub-flags hold.
		cregVal |= (m_DataTraceEnabled && m_DataAddressTraceEnabled) ? 8 : 0;
		cregVal |= (m_DataTraceEnabled && m_DataValueTraceEnabled) ? 4 : 0;
		cregVal |= (m_DataTraceEnabled && m_DataOnlyModeEnabled) ? 0x100000 : 0;
		return cregVal;
	}

	@Override
	public boolean hasDataTrace() {
		// Data-only support alone does not count; address or value support is needed.
		if (m_DataAddressTraceSupported == false && m_DataValueTraceSupported == false) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean hasDataAddressTrace() {
		return m_DataAddressTraceSupported;
	}

	@Override
	public boolean hasDataValueTrace() {
		return m_DataValueTraceSupported;
	}

	@Override
	public boolean hasDataOnlyMode() {
		return m_DataOnlyModeSupported;
	}

	@Override
	public void setDataTraceEnabled(boolean enable) throws DTSLException {
		// Enabling is refused only when neither address nor value trace is supported. Disabling is
		// always accepted and leaves the sub-flags as they are.
		if (enable && (m_DataAddressTraceSupported == false && m_DataValueTraceSupported == false)) {
			throw new DTSLException(Messages.DATA_TRACE_NOT_SUPPORTED.format(getName()));
		}
		m_DataTraceEnabled = enable;
	}

	@Override
	public boolean dataTraceEnabled() {
		return m_DataTraceEnabled;
	}

	@Override
	public void setDataAddressTraceEnabled(boolean enable) throws DTSLException {
		// Refused only when the probe found no address support; passing false is always accepted.
		if (enable && !m_DataAddressTraceSupported) {
			throw new DTSLException(Messages.DATA_ADDR_TRACE_NOT_SUPPORTED.format(getName()));
		}
		m_DataAddressTraceEnabled = enable;
	}

	@Override
	public boolean dataAddressTraceEnabled() {
		return m_DataAddressTraceEnabled;
	}

	@Override
	public void setDataValueTraceEnabled(boolean enable) throws DTSLException {
		if (enable && !m_DataValueTraceSupported) {
			throw new DTSLException(Messages.DATA_VALUE_TRACE_NOT_SUPPORTED.format(getName()));
		}
		m_DataValueTraceEnabled = enable;
	}

	@Override
	public boolean dataValueTraceEnabled() {
		return m_DataValueTraceEnabled;
	}

	@Override
	public void setDataOnly(boolean enable) throws DTSLException {
		if (enable && !m_DataOnlyModeSupported) {
			throw new DTSLException(Messages.DATA_ONLY_MODE_NOT_SUPPORTED.format(getName()));
		}
		m_DataOnlyModeEnabled = enable;
	}

	@Override
	public boolean dataOnlyModeEnabled() {
		return m_DataOnlyModeEnabled;
	}

	/**
	 * Support flags start true and are replaced by detectFeatures with what the hardware accepted.
	 */
	private boolean m_DataAddressTraceSupported = true;
	private boolean m_DataValueTraceSupported = true;
	private boolean m_DataOnlyModeSupported = true;

	/**
	 * Enable flags start false and change only through the setters or configureFromRegisterValues.
	 */
	private boolean m_DataTraceEnabled = false;
	private boolean m_DataAddressTraceEnabled = false;
	private boolean m_DataValueTraceEnabled = false;

	private boolean m_DataOnlyModeEnabled = false;

	/**
	 * Get the data trace option tree for this source.
	 * @param contextProvider locates the object the option callbacks are invoked on.
	 * @return the data trace option with its address and value child options.
	 */
	public static IOption dataOption(PyObject contextProvider) throws Exception {

		// The address and value children each name only their own setter, while the parent data
		// option names setDataTraceEnabled. This wires the three options to the flags that
		// getControlRegBitValues reads.
		BooleanOption addr = new BooleanOption("address",
				Messages.DATA_TRACE_ADDRESS_OPTION_NAME.getLocalisedValue(),
				Messages.DATA_TRACE_ADDRESS_OPTION_DESC.getLocalisedValue(),
				null,
				true,
				true);
		addr.setCallback(ETMv3_3TraceSource.class, "setDataAddressTraceEnabled");
		addr.setCallbackContextProvider(contextProvider);

		BooleanOption value = new BooleanOption("value",
				Messages.DATA_TRACE_VALUE_OPTION_NAME.getLocalisedValue(),
				Messages.DATA_TRACE_VALUE_OPTION_DESC.getLocalisedValue(),
				null,
				true,
				true);
		value.setCallback(ETMv3_3TraceSource.class, "setDataValueTraceEnabled");
		value.setCallbackContextProvider(contextProvider);

		List<IOption> childOpts = new ArrayList<IOption>();
		childOpts.add(addr);
		childOpts.add(value);

		BooleanOption data = new BooleanOption("data",
				Messages.DATA_TRACE_OPTION_NAME.getLocalisedValue(),
				Messages.DATA_TRACE_OPTION_DESC.getLocalisedValue(),
				childOpts,
				true,
				false);
		data.setCallback(ETMv3_3TraceSource.class, "setDataTraceEnabled");
		data.setCallbackContextProvider(contextProvider);

		return data;
	}

	/**
	 * Get v3_3 specific Data Address trace option.
	 */
	public static IOption dataAddressOption(PyObject contextProvider) throws Exception {
		// Unlike the address child in dataOption, this standalone option lists the overall setter
		// and the address setter as callbacks, in that order.
		List<String> methods = Arrays.asList("setDataTraceEnabled", "setDataAddressTraceEnabled");

		BooleanOption addr = new BooleanOption("address",
				Messages.DATA_TRACE_ADDRESS_OPTION_NAME.getLocalisedValue(),
				Messages.DATA_TRACE_ADDRESS_OPTION_DESC.getLocalisedValue(),
				null,
				true,
				true);
		addr.setCallbacks(ETMv3_3TraceSource.class, methods);
		addr.setCallbackContextProvider(contextProvider);
		return addr;
	}
}
