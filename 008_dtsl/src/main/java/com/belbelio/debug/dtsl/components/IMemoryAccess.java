/*
 * Declares the operations a connection-level memory accessor supplies: block reads and writes
 * through caller-owned byte arrays, batched reads, a download sequence ended by memDownloadEnd,
 * fills and copies, plus descriptive and capability queries. Every transfer method reports failure
 * by throwing DTSLException rather than through a return value.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IMemoryParametersInfo;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.RDDI_ACC_SIZE;

/**
 * This interface defines an object that implements memory read and write operations at a connection level.
 */
public interface IMemoryAccess
{
	public void memWrite(long address, long size, RDDI_ACC_SIZE size32, int sizeHint, boolean preserveScanState, int options, byte[] data) throws DTSLException;
	
	public void memRead(long address, long size, RDDI_ACC_SIZE size32, int sizeHint, int options, byte[] data) throws DTSLException;
	
	public void memReadList(int count, IDebug.MemReadOp[] reads) throws DTSLException;
	
	public void memReadListEx(int count, IDebug.MemReadOpEx[] reads) throws DTSLException;
	
	public void memDownload(long address, long size, RDDI_ACC_SIZE size32, int sizeHint, boolean preserveScanState, int options, byte[] data) throws DTSLException;
	
	/**
	 * Returns nothing; its results come back through the four caller-supplied arrays.
	 */
	public void memDownloadEnd(int[] result, long[] address, long[] size, long[] ctrlsts) throws DTSLException;
	
	public void memFill(long address, long size, RDDI_ACC_SIZE size32, int sizeHint, boolean preserveScanState, int options, long data) throws DTSLException;
	
	/**
	 * The source and the destination are both addresses of this one accessor, each with its own
	 * size.
	 */
	public void memCopy(long destAddress, long destSize, RDDI_ACC_SIZE size32, int sizeHint, boolean preserveScanState, int options, long srcAddress, long srcSize) throws DTSLException;
				
	public String getPrefix();
	
	public String getDescription();
	
	public boolean isVerifiableOnWrite();
	
	public boolean getHardwareBreakpointAccess();

	public boolean getSoftwareBreakpointAccess();
	
	public boolean getCanReadWhileExecuting();
	
	public boolean getCanWriteWhileExecuting();
	
	public void setCanReadWhileExecuting(boolean canRead);
	
	public void setCanWriteWhileExecuting(boolean canWrite);
		
	public int getAddressWidth();

	public IMemoryParametersInfo getAdditionalParameters();
}
