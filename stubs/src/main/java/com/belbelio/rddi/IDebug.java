package com.belbelio.rddi;

import java.util.Set;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public interface IDebug {

    /**
     * One read of a list: byteCount bytes at page:address into values.
     */
    class MemReadOp {
        public long page;
        public long address;
        public RDDI_ACC_SIZE accessSize;
        public int byteCount;
        public byte[] values;

        public MemReadOp(long page, long address, RDDI_ACC_SIZE accessSize, int byteCount, byte[] values) {
            this.page = page;
            this.address = address;
            this.accessSize = accessSize;
            this.byteCount = byteCount;
            this.values = values;
        }
    }

    /**
     * A MemReadOp that reports its own failure instead of failing the list.
     */
    class MemReadOpEx extends MemReadOp {
        public long errorCode;
        public String errorMsg;

        public MemReadOpEx(long page, long address, RDDI_ACC_SIZE accessSize, int byteCount, byte[] values) {
            super(page, address, accessSize, byteCount, values);
        }
    }

    /**
     * One register read or write of a list.
     */
    class RegAccOp {
        public enum RWFlag { READ, WRITE }

        private final RWFlag rwFlag;
        private final int registerID;
        private final int[] value;
        public long errorCode;
        public String errorMsg;

        public RegAccOp(RWFlag rwFlag, int registerID, int[] value) {
            this.rwFlag = rwFlag;
            this.registerID = registerID;
            this.value = value;
        }

        public RWFlag getRWFlag() {
            return rwFlag;
        }

        public int getRegisterID() {
            return registerID;
        }

        public int[] getValue() {
            return value;
        }
    }

    // Connection

    void connect(String clientInfo, String reserved, StringBuilder iceInfo, StringBuilder reserved2) throws RDDIException;

    void disconnect(int flags) throws RDDIException;

    void registerCallback(IDebugCallback callback) throws RDDIException;

    int getDeviceCount() throws RDDIException;

    void getDeviceDetails(int device, StringBuilder pName, StringBuilder pOptions) throws RDDIException;

    void openConn(int device, int[] pId, int[] pVersion, StringBuilder pMessage) throws RDDIException;

    void openPassiveConn(int device, int[] pId, int[] pVersion, StringBuilder pMessage) throws RDDIException;

    void closeConn(int device) throws RDDIException;

    void getCapabilities(int device, RDDI_CAP_ID blockID, int[] pBlockData, int[] pBlockDataUsed) throws RDDIException;

    void getConfig(int device, String configName, StringBuilder pValue) throws RDDIException;

    void getConfigInfo(int device, String configName, String keyName, StringBuilder pValue) throws RDDIException;

    void setConfig(int device, String configName, String value) throws RDDIException;

    void transaction(byte[] dataIn, byte[] dataOut, int[] pDataOutUsed) throws RDDIException;

    void synchronize(RDDI_SYNCH_OP operation, int[] devices) throws RDDIException;

    void systemReset(int device, int resetType) throws RDDIException;

    void TAPReset() throws RDDIException;

    void chanCtrl(int device, int channelID, int operation) throws RDDIException;

    void chanSend(int device, int channelID, byte[] pDataIn, int[] pOutBufSpace, int[] pInBufData) throws RDDIException;

    // Run control

    void go(int device) throws RDDIException;

    void reverseGo(int device) throws RDDIException;

    int step(int device, int count, int flags) throws RDDIException;

    int reverseStep(int device, int count, int flags) throws RDDIException;

    void stop(int device) throws RDDIException;

    void getExecStatus(int device, int[] pState, int[] pCause, long[] pDetail, long[] pTripPage, long[] pTripAddress) throws RDDIException;

    void getExecStatusRegs(int device, int[] pState, int[] pCause, long[] pDetail, long[] pTripPage, long[] pTripAddress, int[] pRegValuesLen, int[] pRegValues) throws RDDIException;

    void setCurrentThread(int device, int thread) throws RDDIException;

    int getCurrentThread(int device) throws RDDIException;

    Set<Integer> getThreadList(int device) throws RDDIException;

    void setResolvedSymbolsList(int device, String list) throws RDDIException;

    String getResolveSymbolsList(int device) throws RDDIException;

    // Registers

    void regReadList(int device, int[] pRegisterList, int[] pDataOut) throws RDDIException;

    void regWriteList(int device, int[] pRegisterList, int[] pDataIn) throws RDDIException;

    void regReadBlock(int device, int startID, int count, int[] pDataOut) throws RDDIException;

    void regWriteBlock(int device, int startID, int count, int[] pDataIn) throws RDDIException;

    void regRWList(int device, RegAccOp[] regAccOpList) throws RDDIException;

    void regSetList(int device, int listNo, int[] pRegisterList, int registerListLen) throws RDDIException;

    void regCodeSequence(int device, int type, RDDI_ARM_ISET instSet, int flags, int dirtyMap, byte[] pCode, int[] pDataIn, int outCount, int[] pDataOut) throws RDDIException;

    // Memory

    void memRead(int device, long page, long address, RDDI_ACC_SIZE size, int rule, int count, byte[] pDataOut) throws RDDIException;

    void memReadList(int device, int rule, MemReadOp[] memList) throws RDDIException;

    void memReadListEx(int device, int rule, MemReadOpEx[] memList) throws RDDIException;

    void memWrite(int device, long page, long address, RDDI_ACC_SIZE size, int rule, boolean verify, int count, byte[] pDataIn) throws RDDIException;

    void memDownload(int device, long page, long address, RDDI_ACC_SIZE size, int rule, boolean verify, int count, byte[] pDataIn) throws RDDIException;

    void memDownloadEnd(int device, int[] pErrorValue, long[] pErrorPage, long[] pErrorAddr, long[] pErrorOffset) throws RDDIException;

    void memFill(int device, long page, long address, RDDI_ACC_SIZE size, int rule, boolean scramble, int elementCount, long value) throws RDDIException;

    void memCopy(int device, long sourcePage, long sourceAddr, RDDI_ACC_SIZE size, int rule, boolean scramble, int byteCount, long destPage, long destAddr) throws RDDIException;

    // Breakpoints

    int setSWBreak(int device, long page, long addr, int flags) throws RDDIException;

    void clearSWBreak(int device, int breakpointID) throws RDDIException;

    int setHWBreak(int device, RDDI_HWBRK_TYPE type, RDDI_HWBRK_ATYPE addressMatch, long page, long addr, long addr2, int count, int thenHandle,
            RDDI_HWBRK_DTYPE dataMatch, long data, long data2, long input, long output, int flags) throws RDDIException;

    void clearHWBreak(int device, int breakpointID) throws RDDIException;

    void getHWBreakPassCount(int device, int breakpointID, int[] pCount) throws RDDIException;

    void resetHWBreakPassCount(int device, int breakpointID) throws RDDIException;

    void clearAllBreaks(int device, int type) throws RDDIException;

    void setProcBreak(int device, String breakID) throws RDDIException;

    void clearProcBreak(int device, String breakID) throws RDDIException;

    String[] listProcBreaks(int device) throws RDDIException;

    void getProcBreakDetail(int device, String breakID, int[] pEnabled, StringBuilder pName, StringBuilder pDescription) throws RDDIException;
}
