package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.snapshot.RegisterValue;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Control and (optionally) manage trace capture to a Embedded Trace Buffer
 * or Embedded Trace Router (ETB/ETR).
 */
public class CSTMC extends ConnectableFormattingFlushingTraceDevice {

    /**
     * Register ids listed here are read as-is by getRegistersForCurrentConfiguration in ETF mode.
     * BUFWM's 0x00D is 13, the same register tmcStart writes with the watermark.
     */
    public enum ETFRegisters {
        FFCR(0x0C1),
        BUFWM(0x00D);

        private int id;

        private ETFRegisters(int id) {
            this.id = id;
        }

        public int getID() {
            return id;
        }

        public String getName() {
            return this.toString();
        }
    }

    /**
     * Different modes/configurations are supported by the TMC, they change the behaviour of the device
     */
    public enum Mode {
        /** Embedded Trace Buffer */
        ETB,
        /** Embedded Trace FIFO */
        ETF,
        /** Embedded Trace Router */
        ETR,
        /** Embedded Trace Router with Scatter-Gather */
        ETR_SCATTER_GATHER,
        /** Embedded Trace Serial */
        ETS
    }

    /**
     * Width of the master interface memory in bits
     */
    public enum MemoryWidth {
        bits32(32),
        bits64(64),
        bits128(128),
        bits256(256);

        private final int m_Bits;

        private MemoryWidth(int bits) {
            m_Bits = bits;
        }

        /**
         * Example: bits128 gives 128 / 8 = 16 bytes. ETR buffer sizes must be a multiple of this.
         */
        public int getWidthInBytes() {
            return m_Bits / 8;
        }

        /**
         * Codes 2 to 5 map to 32, 64, 128 and 256 bits, so code 3 gives bits64. Any other code
         * throws, which fails postConnect.
         */
        public static MemoryWidth getWidthFromCode(int code) throws DTSLException {
            switch (code) {
                case 2:
                    return bits32;
                case 3:
                    return bits64;
                case 4:
                    return bits128;
                case 5:
                    return bits256;
                default:
                    throw new DTSLException(Messages.TMC_INVALID_MEMORY_WIDTH.format(code));
            }
        }
    }

    private static final Log s_Log = LogFactory.getLog(CSTMC.class);

    /** The mode of the TMC, see Mode enum. */
    private Mode m_Mode;

    /** The buffer level watermark for an ETF/ETB. */
    private int m_BufferLevelWaterMark = 0;

    /** The base address for the ETR buffer. */
    private long m_BufferAddress = -1L;

    /** The memory region size for the ETR buffer. */
    private int m_BufferSize = -1;

    /** The memory width. Read from the device on connect. */
    private MemoryWidth m_MemoryWidth = MemoryWidth.bits64;

    /** Are we started. */
    private boolean m_bStarted = false;

    /**
     * Creator for this component.
     *
     * @param configuration
     * @param deviceNo
     * @param name
     * @throws DTSLException
     */
    public CSTMC(IConfiguration configuration, int deviceNo, String name) throws DTSLException {
        super(configuration, deviceNo, name);
        setEnabled(true);
    }

    /**
     * Set the configuration mode for this TMC.
     * Must be set to a valid value before the TMC is connected.
     *
     * @param mode The new mode (for example ETR mode).
     * @throws DTSLException
     */
    public void setMode(Mode mode) throws DTSLException {
        // The mode register is only written here when connected. Otherwise the mode takes effect
        // in postConnect. The device type is not rechecked here.
        m_Mode = mode;
        if (isConnected()) {
            writeRegister(TMCRegisters.MODE, getModeReg());
        }
    }

    /**
     * @return current mode
     */
    public Mode getMode() {
        return m_Mode;
    }

    /**
     * Get the buffer level water mark for an ETF
     *
     * @return BufferLevel value
     */
    public int getBufferLevelWaterMark() {
        return m_BufferLevelWaterMark;
    }

    /**
     * Set the buffer level water mark for an ETF
     *
     * @param value
     */
    public void setBufferLevelWaterMark(int value) {
        m_BufferLevelWaterMark = value;
    }

    /**
     * Set the DDR address that an ETR will use as a trace buffer
     *
     * @param address
     */
    public void setBufferAddress(long address) {
        m_BufferAddress = address;
    }

    /**
     * Get the DDR address that an ETR will use as a trace buffer
     *
     * @return buffer address
     */
    public long getBufferAddress() {
        return m_BufferAddress;
    }

    /**
     * Set the length of DDR that an ETR will use as a trace buffer
     *
     * @param size
     */
    public void setBufferSize(int size) {
        m_BufferSize = size;
    }

    /**
     * Get the DDR length that an ETR will use as a trace buffer
     *
     * @return size
     */
    public int getBufferSize() {
        return m_BufferSize;
    }

    public MemoryWidth getMemoryWidth() {
        return m_MemoryWidth;
    }

    @Override
    public void postConnect() throws DTSLException {
        // The formatter is detected from hardware on every connect. It is only created here for
        // ETF. Without one, any formatter left from an earlier connect is dropped.
        if (hasFormatter()) {
            if (m_Mode == Mode.ETF) {
                setFormatterMode(FormatterMode.CONTINUOUS);
            }
        } else {
            m_formatter = Optional.empty();
        }

        // check if we've been configured for the right type of device
        checkDeviceType();

        // Initialize control registers
        writeRegister(TMCRegisters.CTL, 0);
        // Wait until TMC is ready
        waitForTMCReady();
        // Write mode and AXI control registers
        writeRegister(TMCRegisters.MODE, getModeReg());
        // getAXIControl reads this register and changes only bit 7, so the other AXI control bits
        // keep their hardware values.
        writeRegister(TMCRegisters.AXCTL, getAXIControl());

        // m_MemoryWidth was read by checkDeviceType above, so the size check uses the width the
        // device reports. -1 means unset for both size and address.
        if (m_Mode.equals(Mode.ETR)) {
            // Init buffer address from already set address, fail if not set
            if (m_BufferSize == -1 || m_BufferAddress == -1) {
                throw new DTSLException(Messages.TMC_ETR_UNCONFIGURED.format(getName()));
            }

            // Size must be a nonzero multiple of the width in bytes. Example: at 64 bits (8
            // bytes), 4096 passes but 4100 and 0 throw.
            if (m_BufferSize % m_MemoryWidth.getWidthInBytes() != 0 || m_BufferSize == 0) {
                throw new DTSLException(Messages.TMC_INVALID_BUFFER_SIZE.format(getName(), m_MemoryWidth.getWidthInBytes()));
            }

            // Write Buffer address registers
            writeBufferAddessRegs();
            // Write buffer size register
            writeRegister(TMCRegisters.RSZ, m_BufferSize);
        } else if (m_Mode.equals(Mode.ETR_SCATTER_GATHER)) {
            // Read buffer address from register if not already set
            if (m_BufferAddress != -1) {
                // A caller-set address overrides the hardware. Otherwise the address already in
                // the registers is adopted, with register 71 as the high word and 70 as the low
                // word.
                writeBufferAddessRegs();
            } else {
                m_BufferAddress = ((long) readRegister(TMCRegisters.DBAHI) << 32) | (readRegister(TMCRegisters.DBALO) & 0xFFFFFFFFL);
            }
        } else {
            // Init buffer size register and address from register
            m_BufferSize = readRegister(TMCRegisters.RSZ);
            // Other modes take the size from register 1 and always report address 0.
            m_BufferAddress = 0L;
        }
    }

    private void writeBufferAddessRegs() throws DTSLException {
        // The addressable range is restricted by the master interface width of
        // the device: 32 bits for a 32 bit memory width, 40 bits otherwise.
        // Addresses outside that range are rejected.
        int bitCount = 40;
        if (m_MemoryWidth == MemoryWidth.bits32) {
            bitCount = 32;
        }
        // Example: at 32 bits, 0x1_0000_0000 >>> 32 is 1 and throws. At 64 bits, 0xFF_FFFF_FFFF
        // passes and 0x100_0000_0000 throws. The shift is unsigned, so any negative address also
        // throws.
        if (m_BufferAddress >>> bitCount > 0) {
            throw new DTSLException(Messages.TMC_INVALID_BUFFER_ADDRESS.format(String.format("0x%X", m_BufferAddress), bitCount));
        }

        writeRegister(TMCRegisters.DBALO, m_BufferAddress & 0xFFFFFFFFL);
        // With a 32-bit width the high address register is never written.
        if (bitCount > 32) {
            writeRegister(TMCRegisters.DBAHI, m_BufferAddress >>> 32);
        }
    }

    @Override
    public void traceStart(ITraceCapture traceCapture) throws DTSLException {
        // Start the TMC if configured as ETF, or as an enabled ETS
        switch (m_Mode) {
            // Only ETF always starts and stops with trace. ETS does so only when enabled, and ETB
            // and ETR modes do nothing here.
            case ETF:
                tmcStart();
                break;

            case ETS:
                if (getEnabled()) {
                    tmcStart();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void traceStop(ITraceCapture traceCapture) throws DTSLException {
        // Stop the TMC if configured as ETF, or as an enabled ETS
        switch (m_Mode) {
            case ETF:
                tmcStop();
                break;

            case ETS:
                if (getEnabled()) {
                    tmcStop();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Start the TMC
     *
     * @throws DTSLException
     */
    private void tmcStart() throws DTSLException {
        // Repeated starts are no-ops. m_bStarted is set only after the sequence is written, so a
        // throw leaves it false.
        if (m_bStarted == false) {
            // Wait until not in triggered state
            if (waitForTMCReady() == false) {
                throw new DTSLException(Messages.TMC_HWFIFO_START_FAILED_NOT_READY.format(getName()));
            }

            // Start form
            if (m_formatter.isPresent()) {
                m_formatter.get().start(null);
            }

            // Start - init buffer level in event it's been changed from the default
            RegisterWriteSequence seq = new RegisterWriteSequence();
            if (m_Mode == Mode.ETF) {
                // The watermark goes in the same sequence ahead of the enable write to register 8.
                // It is therefore in place before capture begins.
                seq.add(TMCRegisters.BUFWM, m_BufferLevelWaterMark);
            }
            seq.add(TMCRegisters.CTL, TMCRegisters.CTL_TraceCaptEn);

            writeRegisterSequence(seq);

            m_bStarted = true;
        }
    }

    /**
     * Stop the TMC
     *
     * @throws DTSLException
     */
    private void tmcStop() throws DTSLException {
        // Flush form
        m_bStarted = false;
        // m_bStarted is already cleared, so the next tmcStart runs even if something below throws.
        if (m_formatter.isPresent()) {
            m_formatter.get().stop();
        }

        // Wait until not in triggered state
        if (waitForTMCReady() == false) {
            // A not-ready TMC only logs here. Register 8 is still written with 0 so the device is
            // stopped regardless.
            s_Log.warn(Messages.TMC_HWFIFO_STOP_FAILED_NOT_READY.format(getName()));
        }

        // Stop
        writeRegister(TMCRegisters.CTL, 0);
    }

    /**
     * Wait until the TMC is in ready state.
     *
     * @return true if the TMC became ready, false otherwise
     * @throws DTSLException
     */
    boolean waitForTMCReady() throws DTSLException {
        // Wait until not in triggered state
        for (int i = 0; i < 10; i++) {
            // Ready is bit 2 (mask 4) of register 3. There are at most ten back-to-back reads with
            // no delay, then false is returned after logging.
            if ((readRegister(TMCRegisters.STS) & TMCRegisters.STS_TMCReady) != 0) {
                return true;
            }
        }

        s_Log.warn(Messages.FAILED_TO_GET_TMC_READY);
        return false;
    }

    /**
     * Check that the correct mode has been set with respect to the
     * configuration type reported by the hardware, and read the memory width.
     *
     * @throws DTSLException
     */
    private void checkDeviceType() throws DTSLException {
        // Mode must be set before any register is read. Every later step switches on m_Mode.
        if (m_Mode == null) {
            throw new DTSLException(Messages.TMC_MODE_NOT_SET.format(getName()));
        }

        // Bits 6-7 (mask 0xC0) give the configuration type and bits 8-10 give the memory width
        // code. Example: 0x380 gives type 128 and width code 3, which is 64 bits.
        final int devID = readRegister(TMCRegisters.DEVID);

        // Configuration type field of DEVID
        switch (devID & TMCRegisters.DEVID_ConfigType_Mask) {
            case TMCRegisters.DEVID_ConfigType_ETB:
                if (!m_Mode.equals(Mode.ETB)) {
                    throw new DTSLException(Messages.TMC_WRONG_CONFIGURATION.format(getName(), "ETB", m_Mode.toString()));
                }
                break;

            case TMCRegisters.DEVID_ConfigType_ETR:
                if (!m_Mode.equals(Mode.ETR) && !m_Mode.equals(Mode.ETR_SCATTER_GATHER)) {
                    throw new DTSLException(Messages.TMC_WRONG_CONFIGURATION.format(getName(), "ETR", m_Mode.toString()));
                }
                break;

            case TMCRegisters.DEVID_ConfigType_ETF:
                // ETF-configured hardware accepts both ETF and ETB modes.
                if (!m_Mode.equals(Mode.ETF) && !m_Mode.equals(Mode.ETB)) {
                    throw new DTSLException(Messages.TMC_WRONG_CONFIGURATION.format(getName(), "ETF", m_Mode.toString()));
                }
                break;

            case TMCRegisters.DEVID_ConfigType_ETS:
                if (!m_Mode.equals(Mode.ETS)) {
                    throw new DTSLException(Messages.TMC_WRONG_CONFIGURATION.format(getName(), "ETS", m_Mode.toString()));
                }
                break;

            // The mask yields only 0, 64, 128 or 192, all handled above.
            default:
                break;
        }

        // Get memory width
        m_MemoryWidth = MemoryWidth.getWidthFromCode((devID >> 8) & 0x7);
    }

    /**
     * @return the TMC mode register bits for the Mode
     * @throws DTSLException
     */
    private int getModeReg() throws DTSLException {
        // Only ETF writes a nonzero value (2). Every other mode writes 0.
        switch (m_Mode) {
            case ETB:
            case ETR:
            case ETR_SCATTER_GATHER:
            case ETS:
                return TMCRegisters.MODE_CIRC_BUFFER;
            case ETF:
                return TMCRegisters.MODE_HW_FIFO;
            default:
                throw new DTSLException(Messages.TMC_INVALID_MODE.format(getName(), m_Mode));
        }
    }

    /**
     * get the AXI control register bits for the Mode
     *
     * @return AXI Control bits for the Mode
     * @throws DTSLException
     */
    private int getAXIControl() throws DTSLException {
        // Read-modify-write: bit 7 (0x80) is set only for scatter-gather and cleared for every
        // other mode.
        int currentVal = readRegister(TMCRegisters.AXCTL);
        if (m_Mode.equals(Mode.ETR_SCATTER_GATHER)) {
            currentVal |= TMCRegisters.AXCTL_ScatterGather;
        } else {
            currentVal &= ~TMCRegisters.AXCTL_ScatterGather;
        }

        return currentVal;
    }

    @Override
    public void setFormatterMode(FormatterMode mode) {
        // Lazy instantiation of the formatters as this depends on access to
        // memory mapped registers (accessed in hasFormatter())
        if (!m_formatter.isPresent()) {
            // Created once and reused. Later calls only change the mode.
            m_formatter = Optional.of(new TMCTraceFormatter(this));
        }
        m_formatter.get().setMode(mode);
    }

    /**
     * Determine if the TMC has a formatter using the ffsr
     *
     * @return true if a formatter is present, false otherwise
     * @throws DTSLException
     */
    private boolean hasFormatter() throws DTSLException {
        int ffsr = dtslReadRegister(TMCRegisters.FFSR, Messages.FAILED_TO_READ_FFSR);
        // FFSR bit 4 (0x10) clear means a formatter is present.
        if ((ffsr & TMCRegisters.FFSR_FtNotPresent) == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Map<String, String> getMetadata() {
        return Collections.emptyMap();
    }

    public List<RegisterValue> getRegistersForCurrentConfiguration() {
        List<RegisterValue> regs = new ArrayList<RegisterValue>();
        // Only ETF returns registers. Registers that fail to read are omitted, so the list may be
        // shorter than ETFRegisters or empty.
        if (Mode.ETF.equals(m_Mode)) {
            for (ETFRegisters register : ETFRegisters.values()) {
                int[] regValues;
                try {
                    regValues = new int[]{readRegister(register.getID())};
                    regs.add(new RegisterValue(register.getName(), register.getID(), 32, regValues));
                } catch (DTSLException e) {
                    // skip the register
                }
            }
            return regs;
        }
        return regs;
    }

    @Override
    public FormatterMode getFormatterMode() {
        if (m_formatter.isPresent()) {
            return m_formatter.get().getMode();
        }
        // No formatter reads as BYPASS.
        return FormatterMode.BYPASS;
    }
}
