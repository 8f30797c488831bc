/*
 * Wraps each memory, register and configuration call of ConnectableDevice so that it first calls
 * checkConnection and then the superclass method. checkConnection calls connect and then
 * postConnect only when isConnected reports false. A disconnected device therefore reconnects on
 * first use, without the caller connecting it explicitly. If either connection step throws, the
 * exception propagates and the requested operation is not run.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.RDDI_ACC_SIZE;

/**
 * Extend the functionality of Connectable Device to automatically reconnect.
 * <p>
 * If the device is in a dis-connected state then connect to it
 * before making any calls to the device.
 * 
 * @see ConnectableDevice
 */

public class AutoConnectableDevice extends ConnectableDevice
{
	/**
	 * Constructor
	 * 
	 * @param configuration configuration object passed to DTSL
	 * @param deviceNo devices number in list of DTSL devices
	 * @param deviceName name of the device.
	 * @throws DTSLException thrown if the device cannot be created
	 */
	public AutoConnectableDevice(IConfiguration configuration, int deviceNo, String deviceName)
			throws DTSLException
	{
		super(configuration, deviceNo, deviceName);
	}

	/**
	 * Auto-reconnect. Check if the device is connected and connect if not.
	 * @throws DTSLException if connecting fails.
	 */
	protected void checkConnection() throws DTSLException
	{
		// connect runs before postConnect. postConnect is skipped if connect throws, and neither
		// runs while the device is already connected.
		if (!isConnected())
		{
			connect();
			postConnect();
		}
	}

	/**
	 * Every memory operation from here to memCopy follows the same pattern: make sure the device
	 * is connected, then pass the arguments unchanged to the superclass.
	 */
	@Override
	public void memWrite(long page, long address, RDDI_ACC_SIZE size,
			int rule, boolean verify, int count, byte[] pDataIn)
			throws DTSLException {
		checkConnection();
		super.memWrite(page, address, size, rule, verify, count, pDataIn);
	}

	@Override
	public void memRead(long page, long address, RDDI_ACC_SIZE size, int rule,
			int count, byte[] pDataOut) throws DTSLException {
		checkConnection();
		super.memRead(page, address, size, rule, count, pDataOut);
	}

	@Override
	public void memReadList(int rule, IDebug.MemReadOp[] pMemList)
			throws DTSLException {
		checkConnection();
		super.memReadList(rule, pMemList);
	}

	@Override
	public void memReadListEx(int rule, IDebug.MemReadOpEx[] pMemList)
			throws DTSLException {
		checkConnection();
		super.memReadListEx(rule, pMemList);
	}

	@Override
	public void memDownload(long page, long address, RDDI_ACC_SIZE size,
			int rule, boolean verify, int count, byte[] pDataIn)
			throws DTSLException {
		checkConnection();
		super.memDownload(page, address, size, rule, verify, count, pDataIn);
	}

	@Override
	public void memDownloadEnd(int[] pErrorCount, long[] pInvalidPage,
			long[] pInvalidAddr, long[] pInvalidAddrOffset)
			throws DTSLException {
		// Reconnects if needed before the superclass writes the download error details into the
		// caller's arrays.
		checkConnection();
		super.memDownloadEnd(pErrorCount, pInvalidPage, pInvalidAddr, pInvalidAddrOffset);
	}

	@Override
	public void memFill(long startPage, long startAddress,
			RDDI_ACC_SIZE accessSize, int rule, boolean scramble,
			int elementCount, long dataVal) throws DTSLException {
		checkConnection();
		super.memFill(startPage, startAddress, accessSize, rule, scramble, elementCount, dataVal);
	}

	@Override
	public void memCopy(long sourcePage, long sourceAddr,
			RDDI_ACC_SIZE accessSize, int rule, boolean scramble,
			int byteCopySize, long destPage, long destAddr)
			throws DTSLException {
		checkConnection();
		super.memCopy(sourcePage, sourceAddr, accessSize, rule, scramble, byteCopySize, destPage, destAddr);
	}

	/**
	 * The register block, list and read/write-list operations use the same connect-then-delegate
	 * order as the memory calls.
	 */
	@Override
	public void regWriteBlock(int startRegisterNum, int count,
			int[] pDataIn) throws DTSLException {
		checkConnection();
		super.regWriteBlock(startRegisterNum, count, pDataIn);
	}

	@Override
	public void regReadBlock(int startRegisterNum, int count,
			int[] pDataOut) throws DTSLException {
		checkConnection();
		super.regReadBlock(startRegisterNum, count, pDataOut);
	}

	@Override
	public void regReadList(int[] pOpList, int[] pDataOut)
			throws DTSLException {
		checkConnection();
		super.regReadList(pOpList, pDataOut);
	}

	@Override
	public void regWriteList(int[] pOpList, int[] pDataIn)
			throws DTSLException {
		checkConnection();
		super.regWriteList(pOpList, pDataIn);
	}

	@Override
	public void regRWList(IDebug.RegAccOp[] pRegAccOpList) throws DTSLException {
		checkConnection();
		super.regRWList(pRegAccOpList);
	}

	/**
	 * Configuration reads and writes also reconnect first, so a setting is never sent to a device
	 * that reports itself disconnected.
	 */
	@Override
	public void getConfig(String pConfigItem, StringBuilder pConfigItemValueOut)
			throws DTSLException {
		checkConnection();
		super.getConfig(pConfigItem, pConfigItemValueOut);
	}

	@Override
	public void setConfig(String pConfigItem, String pConfigItemValue)
			throws DTSLException {
		checkConnection();
		super.setConfig(pConfigItem, pConfigItemValue);
	}
	
}
