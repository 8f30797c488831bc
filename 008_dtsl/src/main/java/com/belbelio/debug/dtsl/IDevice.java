/*
 * Declares the operations a DTSL device exposes, grouped into connection and channel handling,
 * named configuration strings, memory access and download, register access, reset, hardware,
 * process and software breakpoints, execution control and status, threads, event observers, and
 * the sub-devices and clusters beneath a device. Handles flow between groups by type: the int
 * returned by setHWBreak or setSWBreak is what the matching clear and pass-count methods take.
 * Many results come back through caller-supplied arrays and StringBuilder arguments, Java's way of
 * letting a callee hand values back through a parameter.
 */
package com.belbelio.debug.dtsl;

import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.RDDI_ACC_SIZE;
import com.belbelio.rddi.RDDI_ARM_ISET;
import com.belbelio.rddi.RDDI_CAP_ID;
import com.belbelio.rddi.RDDI_HWBRK_ATYPE;
import com.belbelio.rddi.RDDI_HWBRK_DTYPE;
import com.belbelio.rddi.RDDI_HWBRK_TYPE;

import java.util.List;
import java.util.Set;

/**
 * DTSL representation of a debug device (eg. core, ETM, etc.).
 * <p>
 * A device is the lowest level of abstraction in the DTSL model.  All access to a physical debug and trace component is via 
 * a single device object.  Most methods in DTSL are mapped onto device interface methods.
 * <p>
 */
public interface IDevice
{
	/**
	 * Get the Device Name - examples are as follows: 
	 *  Debug Cores: ca9_0, ca9_1
     *  Trace Sources: 8x ETM_0, ETM_1, PTM_0, PTM_1, PTM_2, PTM_3, ITM_0, STM_0
     *  Trace Encoders: TPIU_0
     *  Trace Exports: ATB_0, Funnel_0, Funnel_1, Funnel_2
     *  Other Components: CTM_0, CTI_0, CTI_1, CSTF_0, RAM_0
     *  Super devices: Cortex-A9_0
	 */
	String getName();

	/**
	 * Get the ID of the device (see RDDI_Device_ID specification)
	 */
	int getID();
	
	/**
	 * get device descriptive details 
	 */
	void getDeviceDetails(StringBuilder componentName, StringBuilder scanchainName) throws DTSLException;
	
	// -----------------------------------------------------------------------------------
	void openConn(int[] techs, int[] chanFrameSize, StringBuilder chanName) throws DTSLException;
	/**
	 * Takes the same technology, frame-size and channel-name arguments as openConn, so callers can
	 * switch between the two without reshaping their data.
	 */
	void openPassiveConn(int[] techs, int[] chanFrameSize, StringBuilder chanName) throws DTSLException;
	void closeConn() throws DTSLException;
	void getCapabilities(RDDI_CAP_ID capId, int[] arrayCaps, int[] scalarCaps) throws DTSLException;
	void chanCtrl(int ctrlOp, int chanID) throws DTSLException;
	/**
	 * The chanID is the same int that chanCtrl takes. The two int arrays give the callee slots to
	 * report what happened during the send, since the method itself returns nothing.
	 */
	void chanSend(int chanID, byte[] frameData, int[] sendActionPerformed, int[] readmodifywritePerformed) throws DTSLException;
	
	// -----------------------------------------------------------------------------------
	void getConfig(String name, StringBuilder value) throws DTSLException;
	/**
	 * Pairs with getConfig, which reads a named setting into a StringBuilder rather than returning
	 * a String.
	 */
	void setConfig(String name, String value) throws DTSLException;
		
	// -----------------------------------------------------------------------------------
	void memWrite(long MemOffset, long MemCount, RDDI_ACC_SIZE MemAccSize, int MemSpace, boolean writeVerifyEnabled, int bytesWritten, byte[] pDataWriteBuffer) throws DTSLException;
	void memRead(long MemOffset, long MemCount, RDDI_ACC_SIZE MemAccSize, int MemSpace, int pBytesRead, byte[] pDataReadBuffer) throws DTSLException;
	/**
	 * ListCount is passed separately from ListArray, so the count and the array length are two
	 * distinct values a caller must keep consistent.
	 */
	void memReadList(int ListCount, IDebug.MemReadOp[] ListArray) throws DTSLException;

	// -----------------------------------------------------------------------------------
	void memDownload(long MemOffset, long MemCount, RDDI_ACC_SIZE MemAccSize, int MemSpace, boolean writeVerifyEnabled, int bytesWritten, byte[] pDataWriteBuffer) throws DTSLException; //bytes loaded
	/**
	 * The four long and int arrays give the callee room to report a load handle and verification
	 * count, hash and error in one call.
	 */
	void memDownloadEnd(int[] pLoadHandle, long[] pVerifyCount, long[] pVerifyHash, long [] pVerifyError) throws DTSLException;

	// -----------------------------------------------------------------------------------
	void memFill(long toAddr, long dataSize, RDDI_ACC_SIZE AccessSize, int memSpace, boolean writeVerifyEnabled, int memFillMode, long fillData) throws DTSLException;
	/**
	 * Unlike memFill, which writes a fill value, this takes a source address and a byte count.
	 * pBytesCopied is a plain long, so the callee cannot write a value back through it.
	 */
	void memCopy(long fromAddr, long toAddr, RDDI_ACC_SIZE accSize, int memSpace, boolean writeVerifyEnabled, int memFillMode, long byteCount, long pBytesCopied) throws DTSLException;
			
	// -----------------------------------------------------------------------------------
	void regWriteBlock(int thread, int regCount, int[] pDataValues) throws DTSLException;
	/**
	 * Has the same thread, count and array shape as regWriteBlock. Here pDataValues is the buffer
	 * in which read values can be placed.
	 */
	void regReadBlock(int thread, int regCount, int[] pDataValues) throws DTSLException;
	void regCodeSequence(int thread, RDDI_ARM_ISET iClass, int instrCount, int instrAutoUpdate, byte[] pInstrSequence, int[] pregWriteArr, int regCount, int pDataValues[]) throws DTSLException;
	
	// -----------------------------------------------------------------------------------
	void regReadList(int[] pRegIDs, int[] pDataValues) throws DTSLException;
	/**
	 * pRegIDs and pDataValues are matched by position: entry i of the values array belongs to
	 * register ID i.
	 */
	void regWriteList(int[] pRegIDs, int[] pDataValues) throws DTSLException;
			
	// -----------------------------------------------------------------------------------
	void systemReset(int resetMode) throws DTSLException;
	void TAPReset() throws DTSLException;
			
	// -----------------------------------------------------------------------------------
	int setHWBreak(RDDI_HWBRK_TYPE HWHBreakType, RDDI_HWBRK_ATYPE AddressType, long AddressValue, long AddressMask, long LengthValue, int LengthMask, int AccessType, RDDI_HWBRK_DTYPE dataType, long dataValue, long dataMask, long matchValue, long matchMask, int passCount) throws DTSLException;
	/**
	 * HWBrkId is the int returned by setHWBreak. The pass-count methods below take the same ID.
	 */
	void clearHWBreak(int HWBrkId) throws DTSLException; 
	void getHWBreakPassCount(int HWBrkId, int[] pCount) throws DTSLException; 
	void resetHWBreakPassCount(int HWBrkId) throws DTSLException; 
			
	// -----------------------------------------------------------------------------------
	void setProcBreak(String procName) throws DTSLException;
	void clearProcBreak(String procBreakID) throws DTSLException;
	/**
	 * Returns String identifiers, the type clearProcBreak accepts, so an entry from this list can
	 * be passed straight back to clear that break.
	 */
	String[] listProcBreaks() throws DTSLException;
	void getProcBreakDetail(String procName, int[] accessType, StringBuilder feature1, StringBuilder feature2) throws DTSLException;
	
	// -----------------------------------------------------------------------------------
	int setSWBreak(long addr, long options, int flags) throws DTSLException;
	/**
	 * swbreakID is the int returned by setSWBreak.
	 */
	void clearSWBreak(int swbreakID) throws DTSLException;
	void clearAllBreaks(int resumeAfter) throws DTSLException;
	
	// -----------------------------------------------------------------------------------
	int step(int stepType, int byInstruction) throws DTSLException;
	/**
	 * Mirrors step's parameters and int result, so callers can treat forward and reverse stepping
	 * the same way.
	 */
	int reverseStep(int stepType, int byInstruction) throws DTSLException;
	void go() throws DTSLException;
	void reverseGo() throws DTSLException;
	void stop() throws DTSLException;
	
	// -----------------------------------------------------------------------------------
	void getExecStatus(int[] state, int[] reason, long[] pc, long[] tid, long[] info) throws DTSLException;
	/**
	 * Takes the same five status arrays as getExecStatus plus register values and a Thumb flag, so
	 * status and registers come back in one call.
	 */
	void getExecStatusRegs(int[] state, int[] reason, long[] pc, long[] tid, long[] info, int[] pRegValues, int[] thumbBitSet) throws DTSLException;
	
	// -----------------------------------------------------------------------------------
	void regSetList(int thread, int[] pregWriteArr, int numreg) throws DTSLException;
	
	// -----------------------------------------------------------------------------------
	void setCurrentThread(int context) throws DTSLException;
	int getCurrentThread() throws DTSLException;
	/**
	 * Returned as a Set, so no thread ID can appear twice. Its members are the int kind that
	 * setCurrentThread accepts.
	 */
	Set<Integer> getThreadList() throws DTSLException;
	/**
	 * Registered observers receive RDDI_Event objects through IDebugObserver.processEvent.
	 */
	void addDebugEventObserver(IDebugObserver observer) throws DTSLException;
	void removeDebugEventObserver(IDebugObserver observer) throws DTSLException;

	// -----------------------------------------------------------------------------------
	void setResolvedSymbolsList(String symbolsList) throws DTSLException;
	String getResolveSymbolsList() throws DTSLException;
	
	/**
	 * Sub-devices are themselves IDevice, so devices can form a tree. The clusters from
	 * getClusters also list their members as IDevice.
	 */
	List<IDevice> getSubDevices();
	List<ICluster> getClusters();
	
	/**
	 * Turns a register name into the int form that the pRegIDs arrays of regReadList and
	 * regWriteList take.
	 */
	int getRegisterID(String reg) throws DTSLException;
	
}
