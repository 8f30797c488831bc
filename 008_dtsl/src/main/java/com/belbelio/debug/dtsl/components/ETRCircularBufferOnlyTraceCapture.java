package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.rddi.RDDI_ACC_SIZE;

/**
 * This class provides access to the CSTMC (ETB/ETR) via the Debug Interface.
 */
public class ETRCircularBufferOnlyTraceCapture extends ETRTraceCaptureBase
{  
    /**
     * Used only when neither a MEM-AP nor a CSDAP is set.
     */
    private IDevice m_memDevice;

    /**
     * Constructor - can be instantiated by components implementing ICSTMCCommands
     * @param configuration The configuration which owns this component
     * @param deviceNo The device number this ITMC CS unit resides on
     * @param name The name of this trace sink
     * @param ap The MEM-AP used to read from the capture device
     * @throws DTSLException
     */
    public ETRCircularBufferOnlyTraceCapture(IConfiguration configuration, int deviceNo, String name, MEMAP ap) throws DTSLException
    {
        super(configuration, deviceNo, name);
        // setMEMAP also clears any CSDAP, so reads go through this MEM-AP.
        setMEMAP(ap);
    }

    /**
     * Constructor using a memory device to read the trace data.
     * @param configuration The configuration which owns this component
     * @param deviceNo The device number this ITMC CS unit resides on
     * @param name The name of this trace sink
     * @param dev The memory device used to read from the capture buffer
     * @throws DTSLException
     */
    public ETRCircularBufferOnlyTraceCapture(IConfiguration configuration, int deviceNo, String name, IDevice dev) throws DTSLException
    {
        super(configuration, deviceNo, name);
        // m_ap and m_dap stay null here, so every read goes to this device.
        setMemDevice(dev);
    }
    
    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.components.TMCETBTraceCapture#TMCETBTraceCapture(com.belbelio.debug.dtsl.interfaces.IConfiguration, int, java.lang.String)
     */
    public ETRCircularBufferOnlyTraceCapture(IConfiguration configuration, int deviceNo, String name) throws DTSLException
    {
        // With no reader set, readMemory throws until setMEMAP, setDAP or setMemDevice is called.
        super(configuration, deviceNo, name);        
    }
    
    @Override
    protected void readMemory (long address, int readSize, byte[] buf) throws DTSLException {
        if (m_ap == null && m_dap == null) {
            if (m_memDevice == null) {
                throw new DTSLException(Messages.NO_SUITABLE_MEMORY_READER.getLocalisedValue() );
            }
            // The 64-bit address is split into a high and a low word. For example, 0x180000000
            // becomes high 1 and low 0x80000000.
            m_memDevice.memRead (address >> 32, address & 0xFFFFFFFFL, RDDI_ACC_SIZE.RDDI_ACC_WORD, 0, readSize, buf);
        } else {
            super.readMemory(address, readSize, buf);
        }
    }

    /**
     * Set a Memory Device to use in order to retrieve trace data.
     * @param device
     */
    public void setMemDevice(IDevice device)
    {
        m_memDevice = device;
    }
}
