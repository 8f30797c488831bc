package com.belbelio.debug.dtsl.interfaces;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.components.IMemoryAccess;
import com.belbelio.debug.dtsl.rddi.IDebugObserver;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.RDDI_ACC_SIZE;
import com.belbelio.rddi.RDDI_ARM_ISET;
import com.belbelio.rddi.RDDI_CAP_ID;
import com.belbelio.rddi.RDDI_HWBRK_ATYPE;
import com.belbelio.rddi.RDDI_HWBRK_DTYPE;
import com.belbelio.rddi.RDDI_HWBRK_TYPE;
import com.belbelio.util.Tuple;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Represents a hardware device that has an RDDI interface.
 * Provides access to all the RDDI functions (except IDebug:validSession)
 * for that device.
 * 
 * @todo Fully document with links towards functions unique to streaming? etc...
 *
 */
public interface IDevice {
    
	/**
	 * @return the device's name.
	 */
    String getName();
    
	/**
	 * the device's unique ID.
	 * @return
	 */
    int getID();
    
	/**
	 * Return the details of the device.
	 * 
	 * @param name
	 * @param details
	 * @throws DTSLException
	 */
    void getDeviceDetails(StringBuilder name, StringBuilder details) throws DTSLException;

    /**
	 * Open a session on the device.
	 * 
	 * @param mode
	 * @param result
	 * @param deviceID
	 * @throws DTSLException
	 */
    void openConn(int[] deviceID, int[] mode, StringBuilder result) throws DTSLException;
    
    /**
	 * Open a session on the device in passive mode (non-invasive)
	 * 
	 * @param mode
	 * @param result
	 * @param deviceID
	 * @throws DTSLException
	 */
    void openPassiveConn(int[] deviceID, int[] mode, StringBuilder result) throws DTSLException;    
    
    /**
	 * Close a session on the device.
	 * 
	 * @throws DTSLException
	 */
    void closeConn() throws DTSLException;
    
    /**
	 * Get a device capability.
	 * 
	 * @param capabilityID
	 * @param values
	 * @param result The result of the capability query.
	 * @throws DTSLException
	 */
    void getCapabilities(RDDI_CAP_ID capabilityID, int[] values, int[] result) throws DTSLException;

    /**
	 * Send a control signal to a data channel.
	 * 
	 * @param chanID
	 * @param control
	 * @throws DTSLException
	 */
    void chanCtrl(int chanID, int control) throws DTSLException;
    
    /**
	 * Write to the specified channel.
	 * 
	 * @param channelID
	 * @param buffer
	 * @param bytesRemaining On entry to the function, this contains the number of bytes to write to the 
	 * channel. On return, this contains the number of bytes left after a successful write operation.
	 * @throws DTSLException
	 */
    void chanSend(int channelID, byte[] buffer, int[] bytesRemaining, int[] status) throws DTSLException;

    /**
	 * Get configuration string.
	 * 
	 * @param configItem Name of the configuration item.
	 * @param value Value of the configuration item.
	 * @throws DTSLException
	 */
    void getConfig(String configItem, StringBuilder value) throws DTSLException;
    
    /**
	 * Set configuration string.
	 * 
	 * @param configItem Name of the configuration item.
	 * @param value Value of the configuration item.
	 * @throws DTSLException
	 */
    void setConfig(String configItem, String value) throws DTSLException;
    
    /**
     * Single memory access
     */
    void memWrite(long address, long offset, RDDI_ACC_SIZE size, int memspace,
        boolean advance, int increment, byte[] buffer) throws DTSLException;
    /**
     * No byte count is passed apart from buffer. Unlike memWrite, there is no advance flag.
     */
    void memRead(long address, long offset, RDDI_ACC_SIZE size, int memspace,
        int increment, byte[] buffer) throws DTSLException;

    /**
     * Multiple memory access
     */
    void memReadList(int memspace, IDebug.MemReadOp[] entries) throws DTSLException;
    /**
     * One memspace applies to every entry in the call, so entries for different spaces need
     * separate calls.
     */
    void memReadListEx(int memspace, IDebug.MemReadOpEx[] entries) throws DTSLException;
    /**
     * Takes the same parameter list as memWrite, with the bytes passed as data.
     */
    void memDownload(long address, long offset, RDDI_ACC_SIZE size, int memspace,
        boolean advance, int increment, byte[] data) throws DTSLException;
    /**
     * Every parameter is an array, the same form chanSend uses to pass bytesRemaining back.
     */
    void memDownloadEnd(int[] id, long[] result, long[] address, long[] offset) throws DTSLException;

    /**
     * Special memory block operations
     */
    void memFill(long address, long offset, RDDI_ACC_SIZE size, int memspace,
        boolean advance, int increment, long data) throws DTSLException;
    /**
     * Parameter order differs from memFill: offset comes after increment, just before data.
     */
    void memCopy(long srcAddress, long dstAddress, RDDI_ACC_SIZE size,
        int memspace, boolean advance, int increment, long offset, long data) throws DTSLException;

    /**
	 * Write multiple contiguous registers.
	 * 
	 * @param firstReg
	 * @param numRegs
	 * @param regValues
	 * @throws DTSLException
	 */
	void regWriteBlock(int firstReg, int numRegs, int[] regValues) throws DTSLException;
    
	/**
	 * Read multiple contiguous registers.
	 * 
	 * @param firstReg
	 * @param numRegs
	 * @param regValues
	 * @throws DTSLException
	 */
    void regReadBlock(int firstReg, int numRegs, int[] regValues) throws DTSLException;

    /**
     * @param id
     * @param iset
     * @param flags
     * @param codesize
     * @param code
     * @param data
     * @param result
     * @param numElems
     * @throws DTSLException
     */
    void regCodeSequence(int id, RDDI_ARM_ISET iset, int flags,
        int codesize, byte[] code, int[] data, int result, int[] numElems) throws DTSLException;

    /**
	 * Read multiple non-contiguous registers.
	 * 
	 * @param regID Array of register ID numbers.
	 * @param regValues
	 * @throws DTSLException
	 */
    void regReadList(int[] regID, int[] regValues) throws DTSLException;

    /**
	 * Write multiple non-contiguous registers.
	 * 
	 * @param regID Array of register ID numbers.
	 * @param regValues
	 * @throws DTSLException
	 */
    void regWriteList(int[] regID, int [] regValues) throws DTSLException;

    /**
	 * Reset the system.
	 * 
	 * @param resetType
	 * @throws DTSLException
	 */
    void systemReset(int resetType) throws DTSLException;
    
    /**
	 * Reset the device to the JTAG TAPC RESET state.
	 * 
	 * @throws DTSLException
	 */
    void TAPReset() throws DTSLException;

    /**
     * @param bpType
     * @param hwBpSubType
     * @param resv
     * @param arg2
     * @param arg3
     * @param flags
     * @param patNum
     * @param matchType
     * @param arg4
     * @param matchExt
     * @param matchExt2
     * @param matchExt3
     * @param resv2
     * @return the ID of the hardware breakpoint
     * @throws DTSLException
     */
    int setHWBreak(RDDI_HWBRK_TYPE bpType, RDDI_HWBRK_ATYPE hwBpSubType, long resv,
        long arg2, long arg3, int flags, int patNum, RDDI_HWBRK_DTYPE matchType,
        long arg4, long matchExt, long matchExt2, long matchExt3, int resv2) throws DTSLException;

    /**
     * Same as the overload above plus threadList. A Set<Integer> from getThreadList can be passed
     * as is.
     */
    int setHWBreak(RDDI_HWBRK_TYPE bpType, RDDI_HWBRK_ATYPE hwBpSubType, long resv,
        long arg2, long arg3, int flags, int patNum, RDDI_HWBRK_DTYPE matchType,
        long arg4, long matchExt, long matchExt2, long matchExt3, int resv2, Collection<Integer> threadList) throws DTSLException;

    /**
     * @param hwBpID
     * @throws DTSLException
     */
    void clearHWBreak(int hwBpID) throws DTSLException;

    /**
     * @param hwBpID
     * @param passCount
     * @throws DTSLException
     */
    void getHWBreakPassCount(int hwBpID, int[] passCount) throws DTSLException;

    /**
     * @param hwBpID
     * @throws DTSLException
     */
    void resetHWBreakPassCount(int hwBpID) throws DTSLException;

    /**
     * @param symbolName
     * @throws DTSLException
     */
    void setProcBreak(String symbolName) throws DTSLException;

    /**
     * @param symbolName
     * @throws DTSLException
     */
    void clearProcBreak(String symbolName) throws DTSLException;

    /**
     * @return
     * @throws DTSLException
     */
    String[] listProcBreaks() throws DTSLException;

    /**
     * @param symbolName
     * @param flags
     * @param symbolOffset
     * @param symbolSize
     * @throws DTSLException
     */
    void getProcBreakDetail(String symbolName, int[] flags,
        StringBuilder symbolOffset, StringBuilder symbolSize) throws DTSLException;

    /**
     * @param address
     * @param resv
     * @param flags
     * @throws DTSLException
     */
    int setSWBreak(long address, long resv, int flags) throws DTSLException;

    /**
     * @param swBpID
     * @throws DTSLException
     */
    void clearSWBreak(int swBpID) throws DTSLException;

    /**
     * @param resv
     * @throws DTSLException
     */
    void clearAllBreaks(int resv) throws DTSLException;

    /**
     * @param stepCount
     * @param stepType
     * @throws DTSLException
     */
    int step(int stepCount, int stepType) throws DTSLException;

    /**
     * @param stepCount
     * @param stepType
     * @throws DTSLException
     */
    int reverseStep(int stepCount, int stepType) throws DTSLException;    

    /**
     * @throws DTSLException
     */
    void go() throws DTSLException;
    
      /**
     * @throws DTSLException
     */
    public void reverseGo() throws DTSLException;
    
    /**
	 * Stop one or more CPUs. The stop signal should break from any ongoing functions.
	 * 
	 * @throws DTSLException
	 */
    void stop() throws DTSLException;

    /**
     * @param status
     * @param resv2
     * @throws DTSLException
     */
    void getExecStatus(int[] status, int[] reason, long[] pc, long[] options, long[]
        resv2) throws DTSLException;

    /**
     * @param resv
     * @param execCount
     * @throws DTSLException
     */
    void getExecStatusRegs(int[] status, int[] reason, long[] pc, long[]
        options, long[] resv, int[] execCount, int[] execWait) throws DTSLException;

    /**
     * @param scope
     * @param regList
     * @param val
     * @throws DTSLException
     */
    void regSetList(int scope, int[] regList, int val) throws DTSLException;

    /**
     * @param accessList
     * @throws DTSLException
     */
    void regRWList(IDebug.RegAccOp[] accessList) throws DTSLException;
    
    /**
     * @param cpuID
     * @throws DTSLException
     */
    void setCurrentThread(int cpuID) throws DTSLException;

    /**
     * @return
     * @throws DTSLException
     */
    int getCurrentThread() throws DTSLException;

    /**
     * @return
     * @throws DTSLException
     */
    Set<Integer> getThreadList() throws DTSLException;

    /**
	 * Add an IDebug observer.
	 * 
	 * @param observer
	 * @throws DTSLException
	 */
    void addDebugEventObserver(IDebugObserver observer) throws DTSLException;

    /**
	 * Remove an IDebug observer.
	 * 
	 * @param observer
	 * @throws DTSLException
	 */
    void removeDebugEventObserver(IDebugObserver observer) throws DTSLException;
    
    /**
     * @param list
     * @throws DTSLException
     */
    void setResolvedSymbolsList(String list) throws DTSLException;

    /**
     * @return
     * @throws DTSLException
     */
    String getResolveSymbolsList() throws DTSLException;    
    
    /**
     * @return the sub devices of this device
     */
    List<IDevice> getSubDevices();
    
    /**
     * @return the clusters of this device
     */
    List<ICluster> getClusters();
    
    /**
     * readRegister and writeRegister take the int ID, so look it up here from the register name
     * first.
     */
    int getRegisterID(String register) throws DTSLException;    
    int getRegisterSize(String register) throws DTSLException;
    
    /**
     * An int holds 32 bits, so use readRegisterAsLong for a wider register.
     */
    int readRegister(int register) throws DTSLException;        
    long readRegisterAsLong(int register) throws DTSLException;

    /**
     * The argument's static type picks the overload. An int selects this one and a long selects
     * the next, so an int literal needs an L suffix to reach the long form.
     */
    void writeRegister(int register, int value) throws DTSLException;
    void writeRegister(int register, long value) throws DTSLException;
    /**
     * Applies the writes collected through IRegisterWriteSequence.add.
     */
    void writeRegisterSequence(IRegisterWriteSequence sequence) throws DTSLException;

    void registerAddressFilter(IMemoryAccess decoder) throws DTSLException;
    void registerAddressFilters(List<IMemoryAccess> decoder) throws DTSLException;
    
    List<IAddressSpace> getAddressSpaces();
    
    int transaction(byte[] sendData, byte[] recvData) throws DTSLException;
    
    ICacheInfo getCacheInfo();
    
    IDeviceInfo getDeviceInfo();
    
    /**
     * @param type
     * @param configItem Configuration string, name value pair if relevant
     * @param value The value returned
     * @throws DTSLException
     * @see RDDI_SYSTEM_INFO
     */
    public void getConfigInfo(String type, String configItem, StringBuilder value) throws DTSLException;
    
    /**
     * Builder for writeRegisterSequence. Like writeRegister, add has int and long overloads.
     */
    public interface IRegisterWriteSequence {
        void add(int register, int value);
        void add(int register, long value);
        List<Tuple<Integer,Integer>> getRegisterValues();
    }
}
