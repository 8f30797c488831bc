package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IMemoryParametersInfo;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.RDDI_ACC_SIZE;

/**
 * An accessor class giving access to APs via CSDAP.
 */
public class DapMemoryAccessor implements IMemoryAccess
{

    /**
     * Every access goes to this AP index on the CSDAP. Page and devSpecInfo arguments are never
     * forwarded.
     */
    private int    apIndex;
    private CSDAP  dap;
    private String prefix;
    private String descr;
    private boolean canReadWhileExecuting;
    private boolean canWriteWhileExecuting;

    /**
     * Constructor for accessor
     *
     * @param prefix Prefix used for component access
     * @param dap Instance of CSDAP that provides access methods
     * @param accessPort AP the device is attached to.
     */
    public DapMemoryAccessor(String prefix, CSDAP dap, int accessPort)
    {
        // Uses an empty description.
        this(prefix, dap, accessPort, "");
    }

        /**
     * Constructor for accessor
     *
     * @param prefix Prefix used for component access
     * @param dap Instance of CSDAP that provides access methods
     * @param accessPort AP the device is attached to.
     * @param desc Description of the device type attached to this AP
     */
    public DapMemoryAccessor(String prefix, CSDAP dap, int accessPort, String desc)
    {
        this.dap = dap;
        this.apIndex = accessPort;
        this.prefix = prefix;
        this.descr = desc;
        canReadWhileExecuting = true;
        // Both while-executing permissions start enabled, and only the setters below change them.
        canWriteWhileExecuting = true;
    }

    /**
     * @see IMemoryAccess#memWrite
     */
    @Override
    public void memWrite(long page, long addr, RDDI_ACC_SIZE accessSize, int devSpecInfo, boolean incr, int iterations, byte[] data) throws DTSLException
    {
        // The page is not passed on. Only the AP-relative address reaches the DAP.
        dap.writeMem(apIndex, addr, accessSize, incr, iterations, data);
    }

    /**
     * @see IMemoryAccess#memRead
     */
    @Override
    public void memRead(long page, long addr, RDDI_ACC_SIZE accessSize, int devSpecInfo, int iterations, byte[] data) throws DTSLException
    {
        dap.readMem(apIndex, addr, accessSize, iterations, data);
    }

    /**
     * @see IMemoryAccess#memReadList
     */
    @Override
    public void memReadList(int devSpecInfo, IDebug.MemReadOp[] readList) throws DTSLException
    {
        dap.readMemList(apIndex, readList);
    }

    /**
     * @see IMemoryAccess#memReadListEx
     */
    @Override
    public void memReadListEx(int devSpecInfo, IDebug.MemReadOpEx[] readList) throws DTSLException
    {
    }

    /**
     * @see IMemoryAccess#memDownload
     */
    @Override
    public void memDownload(long page, long addr, RDDI_ACC_SIZE accessSize, int devSpecInfo, boolean incr, int iterations, byte[] data) throws DTSLException
    {
        dap.downloadMem(apIndex, addr, accessSize, incr, data);
    }

    @Override
    public void memDownloadEnd(int[] errValsPtr, long[] errPagesPtr, long[] errAddrsPtr, long[] errOffsetsPtr) throws DTSLException
    {
        dap.endDownloadMem(errValsPtr, errPagesPtr, errAddrsPtr, errOffsetsPtr);
    }

    /**
     * @see IMemoryAccess#memFill
     */
    @Override
    public void memFill(long page, long addr, RDDI_ACC_SIZE accessSize, int devSpecInfo, boolean incr, int iterations, long fillValue) throws DTSLException
    {
        dap.fillMem(apIndex, addr, accessSize, incr, iterations, fillValue);
    }

    /**
     * @see IMemoryAccess#memCopy
     */
    @Override
    public void memCopy(long srcPage, long srcAddr, RDDI_ACC_SIZE accessSize, int devSpecInfo, boolean incr, int iterations, long dstPage, long dstAddr) throws DTSLException
    {
        // Only addresses reach the DAP, so both pages are dropped and source and destination share
        // the one AP.
        dap.copyMem(apIndex, srcAddr, accessSize, incr, iterations, dstAddr);
    }

    /**
     * @see IMemoryAccess#getPrefix
     */
    @Override
    public String getPrefix()
    {
        return this.prefix;
    }

    /**
     * @see IMemoryAccess#getDescription
     */
    @Override
    public String getDescription()
    {
        return this.descr;
    }

    /**
     * @see IMemoryAccess#isVerifiableOnWrite
     */
    @Override
    public boolean isVerifiableOnWrite()
    {
        // Writes through this accessor are never reported as verifiable.
        return false;
    }

    /**
     * @see IMemoryAccess#getHardwareBreakpointAccess
     */
    @Override
    public boolean getHardwareBreakpointAccess()
    {
        // Neither hardware nor software breakpoints are offered through this accessor.
        return false;
    }

    /**
     * @see IMemoryAccess#getSoftwareBreakpointAccess
     */
    @Override
    public boolean getSoftwareBreakpointAccess()
    {
        return false;
    }

    /**
     * @see IMemoryAccess#getCanReadWhileExecuting
     */
    @Override
    public boolean getCanReadWhileExecuting()
    {
        return this.canReadWhileExecuting;
    }

    /**
     * @see IMemoryAccess#getCanWriteWhileExecuting
     */
    @Override
    public boolean getCanWriteWhileExecuting()
    {
        return this.canWriteWhileExecuting;
    }

    /**
     * Do this memory space allow reads while the core is running
     * @param val The new canReadWhileExecuting value
     */
    public void setCanReadWhileExecuting(boolean val)
    {
        this.canReadWhileExecuting = val;
    }

    /**
     * Do this memory space allow writes while the core is running
     * @param val The new canWriteWhileExecuting value
     */
    public void setCanWriteWhileExecuting(boolean val)
    {
        this.canWriteWhileExecuting = val;
    }

    /**
     * @see IMemoryAccess#getAddressWidth
     */
    @Override
    public int getAddressWidth()
    {
        // The width is fixed at 32 bits whatever the AP.
        return 32;
    }

    /**
     * @see IMemoryAccess#getAdditionalParameters
     */
    @Override
    public IMemoryParametersInfo  getAdditionalParameters()
    {
        // A new instance is returned on each call.
        return new BlankMemoryParameterInfo();

    }
}
