/*
 * Forwards each memory operation to the target device, passing pages through makePage and rules
 * through makeRule on the way. In this class both hooks return their input, so requests reach the
 * target unchanged. The one exception is list reads, which mask addresses to 32 bits. Extended
 * list reads rebuild the operations, run them on the target, then copy each error code and message
 * back into the caller's array. Read and write while executing default to true and can be turned
 * off through setters. Breakpoint access and write verification are always reported as false.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.interfaces.IMemoryParametersInfo;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.RDDI_ACC_SIZE;

/**
 * An DeviceMemoryAccessor exposes access to another device via the IMemoryAccess interface.
 * It is used as an adapter between the IDevice interface and the IMemoryAccess interface.
 * Sub-classes may change how pages and rules are passed on to the target.
 *
 */
public class DeviceMemoryAccessor implements IMemoryAccess 
{
	/**
	 * The target device, usually a memory device
	 */
	protected IDevice target;
	/**
	 * The prefix of the device
	 */
	protected String prefix;
	/**
	 * The description of the memory access
	 */
	private String descr;
	
	/**
	 * Both flags are set to true in the constructor, and only the setters change them.
	 */
	private boolean canReadWhileExecuting;
	private boolean canWriteWhileExecuting;

	/**
	 * Create  a connection to which memory accesses can be issued
	 * 
	 * @param prefix   The prefix on the memory target
	 * @param target   The target memory device.
	 * @param descr    The description of the memory device
	 */
	public DeviceMemoryAccessor(String prefix, IDevice target, String descr)
	{
		this.target = target;
		this.prefix = prefix;
		this.descr = descr;
		
		this.canReadWhileExecuting = true;
		this.canWriteWhileExecuting = true;
	}
	
	@Override
	public void memWrite(long page, long address, RDDI_ACC_SIZE accessSize, int rule, boolean statusOnly,
			int byteCount, byte[] pValues) throws DTSLException 
	{
		target.memWrite(makePage(page), address, accessSize, makeRule(rule), statusOnly, byteCount, pValues);
	}

	@Override
	public void memRead(long page, long address, RDDI_ACC_SIZE accessSize, int rule, int byteCount, byte[] pValues) throws DTSLException 
	{
		target.memRead(makePage(page), address, accessSize, makeRule(rule), byteCount, pValues);
	}

	@Override
	public void memReadList(int rule, IDebug.MemReadOp[] memList) throws DTSLException
	{
		IDebug.MemReadOp[] modifiedOps = new IDebug.MemReadOp[memList.length];
		
		for (int i = 0; i < memList.length; i++)
		{
			IDebug.MemReadOp op = memList[i];
			// Keeps only the low 32 bits, matching the 32-bit address width this accessor reports;
			// for example, 0xFFFFFFFF80000000 becomes 0x80000000. New op objects are built, so the
			// caller's ops keep their original page and address.
			long address = op.address & 0xffffffffl;
			long page = op.page;
			modifiedOps[i] = new IDebug.MemReadOp(makePage(page), address, op.accessSize, op.byteCount, op.values);
		}
		
		target.memReadList(makeRule(rule), modifiedOps);
	}
	
	@Override
	public void memReadListEx(int rule, IDebug.MemReadOpEx[] memList)
			throws DTSLException
	{
		IDebug.MemReadOpEx[] modifiedOps = new IDebug.MemReadOpEx[memList.length];
		
		for (int i = 0; i < memList.length; i++)
		{
			IDebug.MemReadOpEx op = memList[i];
			long address = op.address & 0xffffffffl;
			long page = op.page;
			modifiedOps[i] = new IDebug.MemReadOpEx(makePage(page), address, op.accessSize, op.byteCount, op.values);
		}
		
		target.memReadListEx(makeRule(rule), modifiedOps);
		
		// The target reports results into the rebuilt ops, so each error code and message is
		// copied back by index. Both arrays have the same length because modifiedOps was sized
		// from memList.
		for (int i = 0; i < memList.length; i++)
		{
			memList[i].errorCode = modifiedOps[i].errorCode;
			memList[i].errorMsg = modifiedOps[i].errorMsg;
		}
	}

	@Override
	public void memDownload(long page, long address, RDDI_ACC_SIZE accessSize, int rule, boolean statusOnly,
			int byteCount, byte[] pValues) throws DTSLException
	{
		target.memDownload(makePage(page), address, accessSize, makeRule(rule), statusOnly, byteCount, pValues);
	}

	@Override
	public void memDownloadEnd(int[] pError, long[] pEndPage, long[] pEndAddr, long[] pAmountSent) throws DTSLException
	{
		// No page or rule hook applies here, and the output arrays go straight to the target.
		target.memDownloadEnd(pError, pEndPage, pEndAddr, pAmountSent);
	}

	@Override
	public void memFill(long startPage, long startAddr, RDDI_ACC_SIZE accessSize, int rule, boolean statusOnly,
			int byteCount, long pattern) throws DTSLException 
	{
		target.memFill(makePage(startPage), startAddr, accessSize, makeRule(rule), statusOnly, byteCount, pattern);
		
	}
	
	@Override
	public void memCopy(long startSrcPage, long startSrcAddr, RDDI_ACC_SIZE accessSize, int rule, boolean statusOnly, int byteCount,
			long startDestPage, long startDestAddr) throws DTSLException 
	{
		// makePage is applied separately to the source page and the destination page.
		target.memCopy(makePage(startSrcPage), startSrcAddr, accessSize, makeRule(rule), statusOnly, byteCount, makePage(startDestPage), startDestAddr);
	}

	/**
	 * makeRule and makePage are identity hooks. A subclass can override them to translate the rule
	 * or page for its target, and makePage may throw DTSLException to reject a page. Every
	 * forwarding method that takes a page or rule calls them before reaching the target.
	 */
	public int makeRule(int rule)
	{
		return rule;
	}
	
	public long makePage(long page) throws DTSLException
	{
		return page;
	}

	@Override
	public String getPrefix() 
	{
		return prefix;
	}	
	
	@Override
	public String getDescription()
	{
		return descr;
	}	

	@Override
	public boolean isVerifiableOnWrite() 
	{
		return false;
	}	

	@Override
	public boolean getHardwareBreakpointAccess()
	{
		return false;
	}

	@Override
	public boolean getSoftwareBreakpointAccess()
	{
		return false;
	}
		
	@Override
	public boolean getCanReadWhileExecuting()
	{
		return canReadWhileExecuting;
	}

	@Override
	public boolean getCanWriteWhileExecuting()
	{
		return canWriteWhileExecuting;
	}
	
	public void setCanReadWhileExecuting(boolean canRead)
	{
		canReadWhileExecuting = canRead;
	}

	public void setCanWriteWhileExecuting(boolean canWrite)
	{
		canWriteWhileExecuting = canWrite;
	}
	
	/**
	 * Fixed at 32, consistent with the address mask applied in the list reads.
	 */
	@Override
	public int getAddressWidth() {
		return 32;
	}
	
	@Override
	public IMemoryParametersInfo getAdditionalParameters() {
		// Returns a new blank parameter object on every call.
		return new BlankMemoryParameterInfo();
	}

}
