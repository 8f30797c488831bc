package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;

/**
 * Base class for Trace Port Interface Units.
 */
public abstract class CSTPIUBase extends ConnectableFormattingFlushingTraceDevice
{
	/** set to cache the supported port sizes. */
	private Integer supportedPortSizes;

    /** requested
     * port size. */
    private Integer m_port_size;


    /**
     * Create a CSTPIUBase instance.
     *
     * @param configuration
     * @param deviceNo
     * @param name Device name
     * @throws DTSLException
     */
    public CSTPIUBase(IConfiguration configuration, int deviceNo, String name) throws DTSLException
    {
        super(configuration, deviceNo, name);
    }

    /**
     * Set the port size.
     *
     * Must be set to a valid value before trace is started.
     *
     * @param size The new port size.
     * @throws DTSLException
     */
    public void setPortSize(int size) throws DTSLException
    {
        // Only the 1..32 range is checked here. Whether the hardware supports the size is checked
        // at traceStart.
        checkPortSizeRange(size);
    	m_port_size = size;
    }

    /**
     * @return currently set port size.
     */
    public int getPortSize()
    {
    	// Unboxing throws NullPointerException if setPortSize was never called.
    	return m_port_size;
    }

    /**
     * Start the TPIU.
     *
     * Sets the port size, configures the formatter and starts it.
     *
     * @param traceCapture
     * @throws DTSLException
     */
    @Override
    public void traceStart(ITraceCapture traceCapture) throws DTSLException
    {
        // The connection check comes before the enabled check, so even a disabled TPIU throws when
        // not connected.
        if (!m_connected) {
            throw new DTSLException(Messages.START_BEFORE_CONNECT);
        }

        if (getEnabled())
        {
            // The port size register is written before the formatter starts.
            reallySetPortSize();
            startFormatter(traceCapture);
        }
    }

    /**
     * Stop the TPIU.
     *
     * Flushes the formatter but does not disable it.
     *
     * @throws DTSLException
     */
    @Override
    public void traceStop(ITraceCapture traceCapture) throws DTSLException
    {
        if (!m_connected) {
            throw new DTSLException(Messages.STOP_BEFORE_CONNECT);
        }

        if (getEnabled())
            flushFormatter();
    }

    /**
     * Actually set the port size.
     * @throws DTSLException
     */
    protected void reallySetPortSize() throws DTSLException {
        // The order matters: unset size, then hardware support, then the register write. Nothing
        // is written if either check fails.
        if (m_port_size == null)
            throw new DTSLException(Messages.NO_PORT_SIZE);
        else if(!isPortSizeSupported(m_port_size))
            throw new DTSLException(Messages.UNSUPPORTED_PORT_SIZE
                    .format(m_port_size));
        else
           dtslWriteRegister(TPIURegisters.CPS, encodePortSize(m_port_size),
                              Messages.CANT_SET_PORT_SIZE);
    }

    /**
     * Checks whether the port size is one of the available port sizes.
     * @param size port size.
     * @return true if supported, false if not.
     * @throws DTSLException
     */
    boolean isPortSizeSupported(final int size) throws DTSLException
    {
    	// Bit n-1 of the supported-sizes register marks port size n. Example: size 16 tests 1 <<
    	// 15 = 0x8000.
    	if ((getSupportedPortSizeBits() &
    		    encodePortSize(size)) != 0)
    		return true;
    	else
    		return false;
    }

    /**
     * Encodes a port size into the way stored in the port size register.
     * @param size port size. Must be between 1 and 32.
     * @return encoded form of the port size.
     */
    private static int encodePortSize(final int size)
    {
        // Example: size 1 gives 0x1 and size 32 gives 1 << 31, a negative int that is still a
        // single bit.
        return 1 << (size - 1);
    }

    /**
     * Gets the bits from the supported port sizes register
     * @return supported port size bits.
     * @throws DTSLException
     */
    private int getSupportedPortSizeBits() throws DTSLException
    {
    	// Read once on first use and cached for the life of the object. It is never refreshed on
    	// reconnect.
    	if (supportedPortSizes==null)
    		supportedPortSizes = dtslReadRegister(TPIURegisters.SPS, Messages.CANT_GET_SUPPORTED_PORT_SIZES);

   	    return supportedPortSizes;
    }

    /**
     * Checks a port size is in the correct range
     * @param size port size. Must be between 1 and 32.
     * @throws DTSLException
     */
    private static void checkPortSizeRange(final int size) throws DTSLException
    {
    	if (size < 1 || size > 32)
    		throw new DTSLException(Messages.UNSUPPORTED_PORT_SIZE.format((size)));
    }

}
