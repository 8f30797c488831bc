/*
 * Performs register access as 32-bit memory access on a proxy device, with register n at
 * baseAddress + 4n. The base's upper 32 bits are passed as the page and its lower 32 bits as the
 * address. Values travel as little-endian bytes. When the proxy is a MEMAP, each list operation
 * first refreshes the rule from it; otherwise the rule stays 0. The block calls and regRWList all
 * reduce to regReadList and regWriteList.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.RDDI_ACC_SIZE;

import java.util.ArrayList;
import java.util.List;

public class ProxyRegisterAccessWrapper implements Device.IRegisterAccessWrapper {
	private final IDevice proxyDevice;
	private final long baseAddressLower;
	private final long baseAddressUpper;
	/**
	 * Held between calls, so a non-MEMAP proxy always uses 0.
	 */
	private int rule = 0;

	public ProxyRegisterAccessWrapper(IDevice proxyDevice, long baseAddress) {
		this.proxyDevice = proxyDevice;
		// Example: base 0x180000000 gives upper 0x1 and lower 0x80000000.
		this.baseAddressUpper = baseAddress >>> 32;
		this.baseAddressLower = baseAddress & 0xFFFFFFFFL;
	}
	
	public IDevice getProxy() {
		return proxyDevice;
	}

	@Override
	public void regReadList(int[] pRegisterList, int[] pDataOut) throws DTSLException {
		if (proxyDevice instanceof MEMAP)
			rule = ((MEMAP) proxyDevice).makeRule();

		// Register reads are batched into a single memReadList call, one 4-byte op per register.
		List<IDebug.MemReadOp> ops = new ArrayList<IDebug.MemReadOp>();
		// one 4-byte read op per register
		for (int currReg : pRegisterList)
			ops.add(new IDebug.MemReadOp(baseAddressUpper, baseAddressLower + (currReg * 4), RDDI_ACC_SIZE.RDDI_ACC_WORD, 4, new byte[4]));
		
		proxyDevice.memReadList(rule, ops.toArray(new IDebug.MemReadOp[0]));
		
		for (int i = 0; i < ops.size(); i++) {
			byte[] byteVals = ops.get(i).values;
			// Builds the word from little-endian bytes: 78 56 34 12 gives 0x12345678. pDataOut
			// must hold at least as many entries as pRegisterList.
			pDataOut[i] = (byteVals[0] & 0xFF) | ((byteVals[1] & 0xFF) << 8) | ((byteVals[2] & 0xFF) << 16) | ((byteVals[3] & 0xFF) << 24);
		}
	}

	@Override
	public void regWriteList(int[] pRegisterList, int[] pDataIn) throws DTSLException {
		if (proxyDevice instanceof MEMAP)
			rule = ((MEMAP) proxyDevice).makeRule();

		// Writes are sent one per register with check set to false, so a failure stops the loop
		// after earlier registers were already written.
		for (int index = 0; index < pRegisterList.length; index++) {
			int currReg = pRegisterList[index];
			int val = pDataIn[index];

			byte[] buf = new byte[4];
			buf[0] = (byte) (val & 0xFF);
			buf[1] = (byte) ((val >> 8) & 0xFF);
			buf[2] = (byte) ((val >> 16) & 0xFF);
			buf[3] = (byte) ((val >> 24) & 0xFF);

			// send the write op
			proxyDevice.memWrite(baseAddressUpper, baseAddressLower + (currReg * 4), RDDI_ACC_SIZE.RDDI_ACC_WORD, rule, false, buf.length, buf);
		}
	}

	@Override
	public void regWriteBlock(int startID, int count, int[] pDataIn) throws DTSLException {
		// Builds consecutive IDs; for example, startID 10 and count 3 give 10, 11, 12.
		int[] regIDs = new int[count];
		for (int i = 0; i < count; i++)
			regIDs[i] = startID + i;
		regWriteList(regIDs, pDataIn);
	}

	@Override
	public void regReadBlock(int startID, int count, int[] pDataOut) throws DTSLException {
		int[] regIDs = new int[count];
		for (int i = 0; i < count; i++)
			regIDs[i] = startID + i;
		regReadList(regIDs, pDataOut);
	}

	@Override
	public void regRWList(IDebug.RegAccOp[] regAccOpList) throws DTSLException {
		// Each op is handled as a one-register block. On failure the op records error code 3 and
		// the message, then the exception is rethrown, so later ops are not processed.
		for (IDebug.RegAccOp op : regAccOpList) {
			try {
				// regID, count, data
				if (op.getRWFlag().equals(IDebug.RegAccOp.RWFlag.READ))
					regReadBlock(op.getRegisterID(), 1, op.getValue());
				else
					regWriteBlock(op.getRegisterID(), 1, op.getValue());
			} catch (DTSLException e) {
				op.errorCode = 3L;
				op.errorCode = 3L;
				op.errorMsg = e.getLocalizedMessage();
				throw e;
			}
		}
	}

}
