/*
 * Forwards every IDevice operation to one other device given at construction, so a subclass can
 * replace single methods while the rest pass straight through. Each method calls the same-named
 * method on the held device with its arguments unchanged and returns that device's result.
 * Out-parameter arrays and StringBuilders are therefore filled by the held device, and its
 * DTSLException reaches the caller unchanged. The wrapper keeps no state beyond that one
 * reference, so any order the calls need and any breakpoint, thread or observer state live in the
 * held device. getWrappedDevice is the one member outside IDevice, giving callers direct access to
 * the held device.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IAddressSpace;
import com.belbelio.debug.dtsl.interfaces.ICacheInfo;
import com.belbelio.debug.dtsl.interfaces.ICluster;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.interfaces.IDeviceInfo;
import com.belbelio.debug.dtsl.rddi.IDebugObserver;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.RDDI_ACC_SIZE;
import com.belbelio.rddi.RDDI_ARM_ISET;
import com.belbelio.rddi.RDDI_CAP_ID;
import com.belbelio.rddi.RDDI_HWBRK_ATYPE;
import com.belbelio.rddi.RDDI_HWBRK_DTYPE;
import com.belbelio.rddi.RDDI_HWBRK_TYPE;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/*
 * A class that accesses the functionality of another (wrapped) device. This can
 * be used to override, intercept or extend the functionality provided by the
 * wrapped device.
 * 
 * Note: Only IDevice methods are currently in place.
 */
@Deprecated
public class DeviceWrapper implements IDevice 
{
	/**
	 * Set only in the constructor and read by every forwarding method; replacing it would redirect
	 * all later calls at once.
	 */
	private IDevice backingDevice;
	
	/**
	 * The argument is stored without a null check, so a null device only fails later, with a
	 * NullPointerException on the first forwarded call.
	 */
	public DeviceWrapper(IDevice device)
	{
		backingDevice = device;
	}

	/**
	 * Name and ID both come from the held device, so the wrapper reports the same identity as the
	 * device it wraps.
	 */
	@Override
	public String getName() {
		return backingDevice.getName();
	}

	@Override
	public int getID() {
		return backingDevice.getID();
	}

	/**
	 * Both builders are handed on as they are, so the held device writes the details into the
	 * caller's objects.
	 */
	@Override
	public void getDeviceDetails(StringBuilder pName, StringBuilder pOptions) throws DTSLException {
		backingDevice.getDeviceDetails(pName, pOptions);
	}

	/**
	 * The caller's arrays and message builder go to the held device unchanged, and any connection
	 * it opens belongs to that device rather than to the wrapper.
	 */
	@Override
	public void openConn(int pId[], int pVersion[], StringBuilder pMessage)
			throws DTSLException {
		backingDevice.openConn(pId, pVersion, pMessage);		
	}

	@Override
	public void openPassiveConn(int pId[], int pVersion[], StringBuilder pMessage)
			throws DTSLException {
		backingDevice.openPassiveConn(pId, pVersion, pMessage);		
	}
	
	@Override
	public void closeConn() throws DTSLException {
		backingDevice.closeConn();
	}

	/**
	 * The caller's arrays receive whatever capability data the held device writes, and the wrapper
	 * never checks their lengths.
	 */
	@Override
	public void getCapabilities(RDDI_CAP_ID blockID, int[] pBlockData,
			int[] blockDataUsed) throws DTSLException {
		backingDevice.getCapabilities(blockID, pBlockData, blockDataUsed);
	}

	@Override
	public void chanCtrl(int channelID, int operation) throws DTSLException {
		backingDevice.chanCtrl(channelID, operation);
	}

	@Override
	public void chanSend(int channelID, byte[] pDataIn, int[] pOutBufSpace,
			int[] pInBufData) throws DTSLException {
		backingDevice.chanSend(channelID, pDataIn, pOutBufSpace, pInBufData);
	}
	
	@Override
	public void getConfig(String pConfigName, StringBuilder pConfigValueOut) throws DTSLException { 
		backingDevice.getConfig(pConfigName, pConfigValueOut);
	}

	@Override
	public void getConfigInfo(String pConfigName, String pKeyName, StringBuilder pConfigValueOut) throws DTSLException {
		backingDevice.getConfigInfo(pConfigName, pKeyName, pConfigValueOut);
	}

	@Override
	public void setConfig(String pConfigName, String pConfigValueIn) throws DTSLException { 
		backingDevice.setConfig(pConfigName, pConfigValueIn);
	}

	/**
	 * Memory calls pass page, address, access size and rule untouched, so an override here is the
	 * single place to remap or filter these accesses for callers using this wrapper.
	 */
	@Override
	public void memWrite(long page, long address, RDDI_ACC_SIZE size, int rule,
			boolean check, int count, byte[] pDataIn) throws DTSLException {
		backingDevice.memWrite(page, address, size, rule, check, count, pDataIn);
	}

	@Override
	public void memRead(long page, long address, RDDI_ACC_SIZE size, int rule,
			int count, byte[] pDataOut) throws DTSLException {
		backingDevice.memRead(page, address, size, rule, count, pDataOut);
	}

	@Override
	public void memReadList(int rule, IDebug.MemReadOp[] memList)
			throws DTSLException {
		backingDevice.memReadList(rule, memList);
	}

	@Override
	public void memReadListEx(int rule, IDebug.MemReadOpEx[] memList)
			throws DTSLException {
		backingDevice.memReadListEx(rule, memList);
	}

	/**
	 * Download and its end call forward independently; the wrapper tracks no pending download, so
	 * any pairing between them is kept by the held device.
	 */
	@Override
	public void memDownload(long page, long address, RDDI_ACC_SIZE size,
			int rule, boolean check, int count, byte[] pDataIn)
			throws DTSLException {
		backingDevice.memDownload(page, address, size, rule, check, count, pDataIn);
	}

	/**
	 * The four error arrays are filled by the held device, not by the wrapper.
	 */
	@Override
	public void memDownloadEnd(int[] pErrorValue, long[] pErrorPage,
			long[] pErrorAddr, long[] pErrorOffset) throws DTSLException {
		backingDevice.memDownloadEnd(pErrorValue, pErrorPage, pErrorAddr, pErrorOffset);
	}

	@Override
	public void memFill(long page, long addr, RDDI_ACC_SIZE accessSize,
			int rule, boolean check, int iterations, long pattern)
			throws DTSLException {
		backingDevice.memFill(page, addr, accessSize, rule, check, iterations, pattern);
	}

	@Override
	public void memCopy(long sourcePage, long sourceAddr,
			RDDI_ACC_SIZE accessSize, int rule, boolean check,
			int byteCopySize, long destPage, long destAddr)
			throws DTSLException {
		backingDevice.memCopy(sourcePage, sourceAddr, accessSize, rule, check, byteCopySize, destPage, destAddr);
	}

	@Override
	public void regWriteBlock(int startID, int count, int[] pDataIn)
			throws DTSLException {
		backingDevice.regWriteBlock(startID, count, pDataIn);
	}

	@Override
	public void regReadBlock(int startID, int count, int[] pDataOut)
			throws DTSLException {
		backingDevice.regReadBlock(startID, count, pDataOut);
	}

	@Override
	public void regCodeSequence(int type, RDDI_ARM_ISET instSet, int flags,
			int dirtyMap, byte[] pCode, int[] pDataIn, int outCount,
			int[] pDataOut) throws DTSLException {
		backingDevice.regCodeSequence(type, instSet, flags, dirtyMap, pCode, pDataIn, outCount, pDataOut);
	}

	@Override
	public void regReadList(int[] pRegisterList, int[] pDataOut)
			throws DTSLException {
		backingDevice.regReadList(pRegisterList, pDataOut);
	}

	@Override
	public void regWriteList(int[] pRegisterList, int[] pDataIn)
			throws DTSLException {
		backingDevice.regWriteList(pRegisterList, pDataIn);
	}

	@Override
	public void systemReset(int resetType) throws DTSLException {
		backingDevice.systemReset(resetType);
	}

	@Override
	public void TAPReset() throws DTSLException {
		backingDevice.TAPReset();
	}

	/**
	 * This overload, with a sub-device collection, forwards to the matching overload on the held
	 * device; overriding it does not affect the form without sub-devices below, which forwards
	 * separately.
	 */
	@Override
	public int setHWBreak(RDDI_HWBRK_TYPE breakpointType,
			RDDI_HWBRK_ATYPE addressMatch, long page, long addr, long addr2,
			int count, int thenHandle, RDDI_HWBRK_DTYPE dataMatch, long data,
			long data2, long input, long output, int flags,
			Collection<Integer> subDevices) throws DTSLException {
		return backingDevice.setHWBreak(breakpointType, addressMatch, page, addr, addr2, count, thenHandle, dataMatch, data, data2, input, output, flags, subDevices);
	}
	
	/**
	 * Forwards to the held device's overload without sub-devices rather than calling the form
	 * above, so interception must cover both overloads.
	 */
	@Override
	public  int setHWBreak(
			RDDI_HWBRK_TYPE breakpointType,
			RDDI_HWBRK_ATYPE addressMatch,
			long page,
			long addr,
			long addr2,
			int count,
			int thenHandle,
			RDDI_HWBRK_DTYPE dataMatch,
			long data,
			long data2,
			long input,
			long output,	
			int flags) throws DTSLException {
		return backingDevice.setHWBreak(breakpointType, addressMatch, page, addr, addr2, count, thenHandle, dataMatch, data, data2, input, output, flags);
	}	

	/**
	 * Breakpoint IDs come from the held device's setHWBreak and setSWBreak, so they are passed
	 * back to it without translation.
	 */
	@Override
	public void clearHWBreak(int breakpointID) throws DTSLException {
		backingDevice.clearHWBreak(breakpointID);
	}

	@Override
	public void getHWBreakPassCount(int breakpointID, int[] pCount)
			throws DTSLException {
		backingDevice.getHWBreakPassCount(breakpointID, pCount);		
	}

	@Override
	public void resetHWBreakPassCount(int breakpointID) throws DTSLException {
		backingDevice.resetHWBreakPassCount(breakpointID);		
	}

	@Override
	public void setProcBreak(String breakID) throws DTSLException {
		backingDevice.setProcBreak(breakID);		
	}

	@Override
	public void clearProcBreak(String breakID) throws DTSLException {
		backingDevice.clearProcBreak(breakID);		
	}

	@Override
	public String[] listProcBreaks() throws DTSLException {
		return backingDevice.listProcBreaks();
	}

	@Override
	public void getProcBreakDetail(String pBreakID, 
			int[] pEnabled, 
			StringBuilder pName,
			StringBuilder pDescription) throws DTSLException {
		backingDevice.getProcBreakDetail(pBreakID, pEnabled, pName, pDescription);
	}

	/**
	 * The returned ID is the held device's own and is only meaningful to that device.
	 */
	@Override
	public int setSWBreak(long page, long addr, int flags) throws DTSLException {
		return backingDevice.setSWBreak(page, addr, flags);
	}

	@Override
	public void clearSWBreak(int breakpointID) throws DTSLException {
		backingDevice.clearSWBreak(breakpointID);
	}

	@Override
	public void clearAllBreaks(int type) throws DTSLException {
		backingDevice.clearAllBreaks(type);
	}

	/**
	 * The count and flags go through unchanged, and the held device's return value comes back as
	 * is.
	 */
	@Override
	public int step(int count, int flags) throws DTSLException {
		return backingDevice.step(count, flags);
	}

	@Override
	public int reverseStep(int count, int flags) throws DTSLException {
		return backingDevice.reverseStep(count, flags);
	}

	@Override
	public void go() throws DTSLException {
		backingDevice.go();
	}

	@Override
	public void reverseGo() throws DTSLException {
		backingDevice.reverseGo();
	}

	@Override
	public void stop() throws DTSLException {
		backingDevice.stop();
	}

	/**
	 * All five arrays are caller-supplied and are filled by the held device.
	 */
	@Override
	public void getExecStatus(int[] pState, int[] pCause, long[] pDetail,
			long[] pTripPage, long[] pTripAddress) throws DTSLException {
		backingDevice.getExecStatus(pState, pCause, pDetail, pTripPage, pTripAddress);		
	}

	/**
	 * The register length and value arrays are handed over untouched, so any size agreement
	 * between them is checked by the held device.
	 */
	@Override
	public void getExecStatusRegs(int[] pState, int[] pCause, long[] pDetail,
			long[] pTripPage, long[] pTripAddress, int[] regValuesLen, int[] pRegValues) throws DTSLException {
		backingDevice.getExecStatusRegs(pState, pCause, pDetail, pTripPage, pTripAddress, regValuesLen, pRegValues);
	}

	@Override
	public void regSetList(int listNo, int[] pRegisterList,
			int registerListLen) throws DTSLException {
		backingDevice.regSetList(listNo, pRegisterList, registerListLen);
	}

	@Override
	public void regRWList(IDebug.RegAccOp[] regAccOpList) throws DTSLException {
		backingDevice.regRWList(regAccOpList);
	}

	@Override
	public void setCurrentThread(int thread) throws DTSLException {
		backingDevice.setCurrentThread(thread);
	}

	@Override
	public int getCurrentThread() throws DTSLException {
		return backingDevice.getCurrentThread();
	}

	@Override
	public Set<Integer> getThreadList() throws DTSLException {
		return backingDevice.getThreadList();
	}

	/**
	 * Observers are registered on the held device itself, so the wrapper never sees the events
	 * delivered to them.
	 */
	@Override
	public void addDebugEventObserver(IDebugObserver observer)
			throws DTSLException {
		backingDevice.addDebugEventObserver(observer);
	}

	@Override
	public void removeDebugEventObserver(IDebugObserver observer)
			throws DTSLException {
		backingDevice.removeDebugEventObserver(observer);
	}

	@Override
	public void setResolvedSymbolsList(String resolvedSymbolList)
			throws DTSLException {
		backingDevice.setResolvedSymbolsList(resolvedSymbolList);
	}

	@Override
	public String getResolveSymbolsList() throws DTSLException {
		return backingDevice.getResolveSymbolsList();
	}

	/**
	 * The list comes back from the held device as is, so sub-devices reached through it are not
	 * wrapped and calls on them bypass any override here.
	 */
	@Override
	public List<IDevice> getSubDevices() {
		return backingDevice.getSubDevices();
	}
	
	/**
	 * Calls made on the returned device skip every override in a subclass of this wrapper.
	 */
	public IDevice getWrappedDevice()
	{
		return backingDevice;
	}

	/**
	 * Clusters are returned as the held device gives them, with no wrapping of their entries.
	 */
	@Override
	public List<ICluster> getClusters() {
		return backingDevice.getClusters();
	}

	@Override
	public int getRegisterID(String name) throws DTSLException {
		return backingDevice.getRegisterID(name);
	}

	@Override
	public int getRegisterSize(String name) throws DTSLException {
		return backingDevice.getRegisterSize(name);
	}

	@Override
	public void writeRegisterSequence(IDevice.IRegisterWriteSequence seq)
			throws DTSLException {
		backingDevice.writeRegisterSequence(seq);
	}

	/**
	 * The long and int overloads forward separately, and the compiler picks one by the static type
	 * of value; an int argument lands in the int overload below.
	 */
	@Override
	public void writeRegister(int id, long value) throws DTSLException {
		backingDevice.writeRegister(id, value);
	}

	/**
	 * Overriding only the long form leaves int writes going straight to the held device.
	 */
	@Override
	public void writeRegister(int id, int value) throws DTSLException {
		backingDevice.writeRegister(id, value);
	}

	@Override
	public long readRegisterAsLong(int id) throws DTSLException {
		return backingDevice.readRegisterAsLong(id);
	}

	@Override
	public int readRegister(int id) throws DTSLException {
		return backingDevice.readRegister(id);
	}

	/**
	 * Filters go to the held device, so they act on its memory accesses, including those this
	 * wrapper forwards to it.
	 */
	@Override
	public void registerAddressFilter(IMemoryAccess filter)
			throws DTSLException {
		backingDevice.registerAddressFilter(filter);
		
	}

	@Override
	public void registerAddressFilters(List<IMemoryAccess> filters)
			throws DTSLException {
		backingDevice.registerAddressFilters(filters);
	}

	@Override
	public List<IAddressSpace> getAddressSpaces() {
		return backingDevice.getAddressSpaces();
	}

	/**
	 * Both buffers go to the held device, and its int result is returned unchanged.
	 */
	@Override
	public int transaction(byte[] in, byte[] out) throws DTSLException {
		return backingDevice.transaction(in, out);
	}

	@Override
	public ICacheInfo getCacheInfo() {
		return backingDevice.getCacheInfo();
	}

	/**
	 * Cache and device information come from the held device, so they describe that device and not
	 * the wrapper.
	 */
	@Override
	public IDeviceInfo getDeviceInfo() {
		return backingDevice.getDeviceInfo();
	}
};
