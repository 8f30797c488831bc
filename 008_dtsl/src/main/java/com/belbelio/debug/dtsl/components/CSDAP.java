/*
 * Gives a debugger access to an Arm-style debug access port: its DP registers, the registers of up
 * to 256 access ports, and memory behind a given AP. Every memory call goes through the same
 * steps: check that the AP number is in 0..255, mask the address to 32 bits, and build a page
 * value from the AP's protection bits and AP number. The call is then forwarded to the inherited
 * memRead/memWrite/memDownload/memFill/memCopy methods, and their DTSLException is rewrapped with
 * context. Protection bits come from a per-AP map set by setProt, or else from the default set by
 * setHProt. connect and disconnect power the DAP up and down through config keys when auto power
 * control is on, which is the initial setting.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.RDDI_ACC_SIZE;
import com.belbelio.util.HexNumberHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CSDAP extends ConnectableDevice {

	/**
	 * Kept only as aliases: each constant takes its ID from the MemAPRegister of the same name, so
	 * old and new callers produce identical register IDs.
	 */
	@Deprecated
	public enum APRegister implements IAPRegister
	{
		@Deprecated CSW(MemAPRegister.CSW),
		@Deprecated TAR(MemAPRegister.TAR),
		@Deprecated DRW(MemAPRegister.DRW),
		@Deprecated BD0(MemAPRegister.BD0),
		@Deprecated BD1(MemAPRegister.BD1),
		@Deprecated BD2(MemAPRegister.BD2),
		@Deprecated BD3(MemAPRegister.BD3)
		;
	
		APRegister(int id)
		{
			mID = id;
		}
		
		/**
		 * Copies the alias's numeric ID rather than storing the alias itself, so getID returns the
		 * same value either way.
		 */
		APRegister(MemAPRegister alias)
		{
			mID = alias.getID();
		}
		
		@Override
		public int getID() {
			return mID;
		}
		
		private final int mID;
	}
	
	public static interface IAPRegister
	{
		public int getID();
	}
	
	/**
	 * IDs are the register's index within its AP, which getAPRegID places in the low 3 bits, for
	 * example DRW=3 and BD3=7.
	 */
	public enum MemAPRegister implements IAPRegister
	{
		CSW(0),
		TAR(1),
		DRW(3),
		BD0(4),
		BD1(5),
		BD2(6),
		BD3(7)
		;
	
		MemAPRegister(int id)
		{
			mID = id;
		}
		
		@Override
		public int getID() {
			return mID;
		}
		
		private final int mID;
	}
	
	/**
	 * Register indexes used when the AP is a JTAG-AP. Index 3 is not defined here.
	 */
	public enum JTAGAPRegister implements IAPRegister
	{
		CSW(0),
		PSEL(1),
		PSTA(2),
		BFIFO1(4),	
		BFIFO2(5),
		BFIFO3(6),
		BFIFO4(7);

		JTAGAPRegister(int id)
		{
			mID = id;
		}
		
		@Override
		public int getID() {
			return mID;
		}
		
		private final int mID;
	}

	/**
	 * Each constant stores a raw register ID. DP registers start at 0x2080 and AP_n uses 0x2000+n.
	 */
	public enum DAPRegister
	{
		/**
		 * Shares 0x2080 with DP_DPIDR, so readRegister rejects this constant and writeRegister
		 * rejects DP_DPIDR. The same ID therefore reads as DPIDR and writes as ABORT.
		 */
		DP_ABORT(0x2080),

		/** Debug part ID */
		DP_DPIDR(0x2080),

		/** Control */
		DP_CTRL_STAT(0x2081),

		/** Select */
		DP_SELECT(0x2082),

		/** Read buffer */
		DP_RDBUFF(0x2083),

		DP_SELECT1(0x2084),

		DP_BASEPTR0(0x2085),

		DP_BASEPTR1(0x2086),

		DP_DPIDR1(0x2087),

		/** Access port 0 */
		AP_0(0x2000),

		/** Access port 1 */
		AP_1(0x2001),

		/** Access port 2 */
		AP_2(0x2002),

		/** Access port 3 */
		AP_3(0x2003),

		/**
		 * Alias constants reuse the target's ID, so DP_CSW is 0x2081 and DP_ADDR is 0x2082.
		 */
		DP_CSW(DAPRegister.DP_CTRL_STAT),

		/** Select */
		DP_ADDR(DAPRegister.DP_SELECT)
		;

		DAPRegister(int id)
		{
			mID = id;
		}

		DAPRegister(DAPRegister alias)
		{
			mID = alias.getID();
		}

		public int getID()
		{
			return mID;
		}

		private final int mID;
	}

	public CSDAP(IConfiguration configuration, int deviceNo, String name) throws DTSLException
	{
		super(configuration, deviceNo, name);
	}

	@Override
	public synchronized void connect() throws DTSLException
	{
		// The base connection is made first, so the power-up config writes go to a connected
		// device.
		super.connect();

		if (m_PowerControl)
			powerUp();
	}

	@Override
	public synchronized void disconnect()
	{
		// Power-down happens before the base disconnect. powerDown never throws, so
		// super.disconnect is always reached.
		if (m_PowerControl)
			powerDown();
	
		super.disconnect();
	}

	public void powerUp() throws DTSLException
	{
		try
		{
			// The ignore-failure flag is written before the power-up request.
			setConfig(CFG_IGNORE_POWERUP_FAIL, m_IgnorePowerUpFailure ? "1" : "0");
			setConfig(CFG_DAP_POWER_UP, "1");

			StringBuilder powerStatus = new StringBuilder();
			// Reads the setting back. Any value other than exactly "1" counts as a failed
			// power-up.
			getConfig(CFG_DAP_POWER_UP, powerStatus);
			if (!powerStatus.toString().equals("1"))
				throw new DTSLException(Messages.DAP_POWER_UP_FAILED.format(getName()));
		}
		catch (DTSLException e)
		{
			// Catches both the mismatch above and setConfig/getConfig failures and rethrows them
			// with the same message, so callers see one failure type.
			throw new DTSLException(Messages.DAP_POWER_UP_FAILED.format(getName()), e);
		}
	}

	/**
	 * Errors are only logged as warnings, so that disconnect can continue.
	 */
	public void powerDown()
	{
		try
		{
			setConfig(CFG_DAP_POWER_UP, "0");
		}
		catch (DTSLException e)
		{
			s_Log.warn(Messages.DAP_POWER_DOWN_FAILED.format(getName()), e);
		}
	}

	public boolean getAutoPowerControl()
	{
		return m_PowerControl;
	}

	public void setAutoPowerControl(boolean enable)
	{
		m_PowerControl = enable;
	}

	public boolean getIgnorePowerUpFailure()
	{
		return m_IgnorePowerUpFailure;
	}

	public void setIgnorePowerUpFailure(boolean ignore)
	{
		m_IgnorePowerUpFailure = ignore;
	}

	public void setHProt(int prot) throws DTSLException
	{
		// Only the low 8 bits may be set, because the value is later shifted into bits 8 and up of
		// the page. For example, 0x43 is accepted and 0x143 is rejected.
		if ((prot & ~0xFF) != 0)
			throw new DTSLException(Messages.INVALID_PROT_BITS.format(prot));
		
		m_DefaultHProt = prot;
	}
	
	/**
	 * Overrides the default protection bits for one AP number. The same 8-bit limit applies. The
	 * AP number itself is not range-checked here.
	 */
	public void setProt(int ap, int prot) throws DTSLException
	{
		if ((prot & ~0xFF) != 0)
			throw new DTSLException(Messages.INVALID_PROT_BITS.format(prot));
		
		m_APProtBits.put(ap, prot);
	}
	
	public long readRegister(DAPRegister reg) throws DTSLException
	{
		if (reg.equals(DAPRegister.DP_ABORT))
			throw new DTSLException(Messages.REGISTER_READ_FAILED.format(getName(), reg.toString()));

		int id = getDAPRegID(reg);
		int val = readRegister(id);
		// Converts the signed int to its unsigned 32-bit value. For example, -1 becomes
		// 0xFFFFFFFF.
		return ((long)val) & 0xFFFFFFFFL;
	}

	public void writeRegister(DAPRegister reg, long val) throws DTSLException
	{
		// Both ID registers are read-only here. DP_ABORT has the same ID as DP_DPIDR, and writes
		// to it are allowed.
		if (reg.equals(DAPRegister.DP_DPIDR) || reg.equals(DAPRegister.DP_DPIDR1))
			throw new DTSLException(Messages.REGISTER_WRITE_FAILED.format(getName(), reg.toString()));

		int id = getDAPRegID(reg);
		writeRegister(id, val);
	}

	/**
	 * The AP number and register index are combined into one register ID by getAPRegID, which also
	 * rejects AP numbers outside 0..255.
	 */
	public long readAPRegister(int ap, IAPRegister reg) throws DTSLException
	{
		int id = getAPRegID(ap, reg);
		int val = readRegister(id);
		return ((long)val) & 0xFFFFFFFFL;
	}

	public long readAPRegister(int ap, int regID) throws DTSLException
	{
		int id = getAPRegID(ap, regID);
		int val = readRegister(id);
		return ((long)val) & 0xFFFFFFFFL;
	}

	public void writeAPRegister(int ap, IAPRegister reg, long val) throws DTSLException
	{
		int id = getAPRegID(ap, reg);
		writeRegister(id, val);
	}

	public void writeAPRegister(int ap, int regID, long val) throws DTSLException
	{
		int id = getAPRegID(ap, regID);
		writeRegister(id, val);
	}

	/**
	 * count is passed to doReadMem unchanged, so it is the number of bytes to fill in data.
	 */
	public void readMem(int ap, long addr, RDDI_ACC_SIZE accessSize, int count, byte[] data) throws DTSLException
	{
		doReadMem(ap, addr, accessSize, count, data);
	}

	public void readMem(int ap, long addr, int count, byte[] data) throws DTSLException
	{
		readMem(ap, addr, RDDI_ACC_SIZE.RDDI_ACC_DEF, count, data);
	}

	public void readMem(int ap, long addr, RDDI_ACC_SIZE accessSize, int count, int[] data) throws DTSLException
	{
		// count is a number of 32-bit words, so the buffer and the requested byte count are
		// count*4.
		byte[] buf = new byte[count*4];
		doReadMem(ap, addr, accessSize, count*4, buf);

		for (int i = 0; i < count; i++)
		{
			// The four bytes are assembled little-endian. For example, bytes 78 56 34 12 give
			// 0x12345678.
			data[i] =  ((int)buf[(i*4)+0])&0xFF;
			data[i] |= (((int)buf[(i*4)+1])&0xFF)<<8;
			data[i] |= (((int)buf[(i*4)+2])&0xFF)<<16;
			data[i] |= (((int)buf[(i*4)+3])&0xFF)<<24;
		}
	}

	public void readMem(int ap, long addr, int count, int[] data) throws DTSLException
	{
		readMem(ap, addr, RDDI_ACC_SIZE.RDDI_ACC_WORD, count, data);
	}

	public void readMem(int ap, long addr, RDDI_ACC_SIZE accessSize, int count, long[] data) throws DTSLException
	{
		byte[] buf = new byte[count*4];
		doReadMem(ap, addr, accessSize, count*4, buf);

		for (int i = 0; i < count; i++)
		{
			data[i] =  ((long)buf[(i*4)+0])&0xFF;
			data[i] |= (((long)buf[(i*4)+1])&0xFF)<<8;
			data[i] |= (((long)buf[(i*4)+2])&0xFF)<<16;
			data[i] |= (((long)buf[(i*4)+3])&0xFF)<<24;
			// Keeps the result an unsigned 32-bit value in the long.
			data[i] &= 0xFFFFFFFFL;
		}
	}

	public void readMem(int ap, long addr, int count, long[] data) throws DTSLException
	{
		readMem(ap, addr, RDDI_ACC_SIZE.RDDI_ACC_WORD, count, data);
	}

	/**
	 * Reads exactly 4 bytes and returns them little-endian as an unsigned 32-bit value, whatever
	 * accessSize is.
	 */
	public long readMem(int ap, long addr, RDDI_ACC_SIZE accessSize) throws DTSLException
	{
		byte[] buf = new byte[4];

		doReadMem(ap, addr, accessSize, 4, buf);

		long data =  ((long)buf[0])&0xFF;
		data |= (((long)buf[1])&0xFF)<<8;
		data |= (((long)buf[2])&0xFF)<<16;
		data |= (((long)buf[3])&0xFF)<<24;
		data &= 0xFFFFFFFFL;
		return data;
	}

	public long readMem(int ap, long addr) throws DTSLException
	{
		return readMem(ap, addr, RDDI_ACC_SIZE.RDDI_ACC_WORD);
	}

	protected void doReadMem(int ap, long addr, RDDI_ACC_SIZE accessSize, int count, byte[] buf) throws DTSLException
	{
		checkAPValid(ap);
		
		// Drops any bits above 32, so the upper half of a long address is ignored.
		addr = addr & 0xFFFFFFFFL;

		// The 'page' field carries the protection bits above the AP number in its LSB.
		long page = ((long)(getProtBits(ap))<<8) | ((long)ap & 0xFF);

		try
		{
			// DEFAULT_RULE is passed unchanged on every memory operation in this class.
			memRead(page, addr, accessSize, DEFAULT_RULE, count, buf);
		}
		catch (DTSLException e)
		{
			// The wrapped message records the byte count, the AP and the address in hex.
			throw new DTSLException(Messages.DAP_MEM_READ_FAILED.format(getName(), count, ap, HexNumberHelper.longToHexString(addr)), e);
		}
	}

	public void writeMem(int ap, long addr, RDDI_ACC_SIZE size, boolean check, int[] data) throws DTSLException
	{
		byte[] buf = new byte[data.length * 4];

		for (int i = 0; i < data.length; i++)
		{
			// Each int is split little-endian into 4 bytes. For example, 0x12345678 becomes 78 56
			// 34 12.
			buf[(i*4)+0] = (byte)( data[i]     & 0xFF);
			buf[(i*4)+1] = (byte)((data[i]>>8) & 0xFF);
			buf[(i*4)+2] = (byte)((data[i]>>16)& 0xFF);
			buf[(i*4)+3] = (byte)((data[i]>>24)& 0xFF);
		}

		doWriteMem(ap, addr, size, buf.length, check, buf);
	}

	public void writeMem(int ap, long addr, boolean check, int[] data) throws DTSLException
	{
		writeMem(ap, addr, RDDI_ACC_SIZE.RDDI_ACC_WORD, check, data);
	}

	public void writeMem(int ap, long addr, int[] data) throws DTSLException
	{
		writeMem(ap, addr, false, data);
	}

	public void writeMem(int ap, long addr, RDDI_ACC_SIZE size, boolean check, int data) throws DTSLException
	{
		byte[] buf = new byte[4];

		buf[0] = (byte)( data     & 0xFF);
		buf[1] = (byte)((data>>8) & 0xFF);
		buf[2] = (byte)((data>>16)& 0xFF);
		buf[3] = (byte)((data>>24)& 0xFF);

		doWriteMem(ap, addr, size, buf.length, check, buf);
	}

	public void writeMem(int ap, long addr, boolean check, int data) throws DTSLException
	{
		writeMem(ap, addr, RDDI_ACC_SIZE.RDDI_ACC_WORD, check, data);
	}

	public void writeMem(int ap, long addr, int data) throws DTSLException
	{
		writeMem(ap, addr, false, data);
	}

	/**
	 * Only the low 32 bits of each long are sent, because just four bytes are taken from each
	 * value.
	 */
	public void writeMem(int ap, long addr, RDDI_ACC_SIZE size, boolean check, long[] data) throws DTSLException
	{
		byte[] buf = new byte[data.length * 4];

		for (int i = 0; i < data.length; i++)
		{
			buf[(i*4)+0] = (byte)( data[i]     & 0xFF);
			buf[(i*4)+1] = (byte)((data[i]>>8) & 0xFF);
			buf[(i*4)+2] = (byte)((data[i]>>16)& 0xFF);
			buf[(i*4)+3] = (byte)((data[i]>>24)& 0xFF);
		}

		doWriteMem(ap, addr, size, data.length * 4, check, buf);
	}

	public void writeMem(int ap, long addr, boolean check, long[] data) throws DTSLException
	{
		writeMem(ap, addr, RDDI_ACC_SIZE.RDDI_ACC_WORD, check, data);
	}

	public void writeMem(int ap, long addr, long[] data) throws DTSLException
	{
		writeMem(ap, addr, false, data);
	}

	public void writeMem(int ap, long addr, RDDI_ACC_SIZE size, boolean check, long data) throws DTSLException
	{
		byte[] buf = new byte[4];

		buf[0] = (byte)( data     & 0xFF);
		buf[1] = (byte)((data>>8) & 0xFF);
		buf[2] = (byte)((data>>16)& 0xFF);
		buf[3] = (byte)((data>>24)& 0xFF);

		doWriteMem(ap, addr, size, buf.length, check, buf);
	}

	public void writeMem(int ap, long addr, boolean check, long data) throws DTSLException
	{
		writeMem(ap, addr, RDDI_ACC_SIZE.RDDI_ACC_WORD, check, data);
	}

	public void writeMem(int ap, long addr, long data) throws DTSLException
	{
		writeMem(ap, addr, false, data);
	}

	/**
	 * data is handed on as-is, and count says how many of its bytes to write.
	 */
	public void writeMem(int ap, long addr, RDDI_ACC_SIZE size, boolean check, int count, byte[] data) throws DTSLException
	{
		doWriteMem(ap, addr, size, count, check, data);
	}

	public void writeMem(int ap, long addr, boolean check, int count, byte[] data) throws DTSLException
	{
		writeMem(ap, addr, RDDI_ACC_SIZE.RDDI_ACC_DEF, check, count, data);
	}

	/**
	 * Mirror of doReadMem: same AP check, address mask and page layout. check is passed through to
	 * memWrite.
	 */
	private void doWriteMem(int ap, long addr, RDDI_ACC_SIZE size, int count, boolean check, byte[] buf) throws DTSLException
	{
		checkAPValid(ap);
		
		addr = addr & 0xFFFFFFFFL;

		// The 'page' field carries the protection bits above the AP number in its LSB.
		long page = ((long)(getProtBits(ap))<<8) | ((long)ap & 0xFF);

		try
		{
			memWrite(page, addr, size, DEFAULT_RULE, check, count, buf);
		}
		catch (DTSLException e)
		{
			throw new DTSLException(Messages.DAP_MEM_WRITE_FAILED.format(getName(), count, ap, HexNumberHelper.longToHexString(addr)), e);
		}
	}

	//
	// RDDI DAP register ID
	//
	private int getDAPRegID(DAPRegister reg)
	{
		return reg.getID();
	}

	//
	// RDDI access port ID
	//
	private int getAPRegID(int ap, IAPRegister reg) throws DTSLException
	{
		return getAPRegID(ap, reg.getID());
	}
	
	//
	// RDDI access port ID
	//
	public static int getAPRegID(int ap, int regID) throws DTSLException
	{
		checkAPValid(ap);
		// Layout: 0x1800, then the AP number in bits 3 to 10, then the register index in bits 0 to
		// 2. For example, AP 2 with TAR (1) gives 0x1800|0x10|1 = 0x1811. regID is ORed in
		// unmasked, so it is expected in 0..7, as in the enums.
		return (0x1800 | ((ap & 0xFF)<<3) | regID);
	}
	
	/**
	 * Used by every path that takes an AP number, so that the AP fits the 8-bit field used in both
	 * register IDs and pages.
	 */
	private static void checkAPValid(int ap) throws DTSLException
	{
		if (ap < 0 || ap > 255)
			throw new DTSLException(Messages.INVALID_AP.format(ap));
	}

	/**
	 * Each operation is rebuilt with this AP's page and a masked address, and then the whole list
	 * is submitted in one memReadList call. The caller's op objects are not modified. The new ops
	 * keep the same values arrays, which hold the read data.
	 */
	public void readMemList(int ap, IDebug.MemReadOp[] memList) throws DTSLException
	{
		checkAPValid(ap);
		
		List<IDebug.MemReadOp> modifiedOps = new ArrayList<IDebug.MemReadOp>(memList.length);
		for (IDebug.MemReadOp op : memList) {
			// The 'page' field carries the protection bits above the AP number in its LSB.
			long page = ((long)(getProtBits(ap))<<8) | ((long)ap & 0xFF);
			long address = op.address & 0xFFFFFFFFL;
			modifiedOps.add(new IDebug.MemReadOp(page, address, op.accessSize, op.byteCount, op.values));
		}
		
		try
		{
			memReadList(DEFAULT_RULE, modifiedOps.toArray(new IDebug.MemReadOp[0]));
		}
		catch (DTSLException e)
		{
			throw new DTSLException(Messages.DAP_MEM_READ_LIST_FAILED.format(getName(), ap), e);
		}
	}

	public void downloadMem(int ap, long addr, RDDI_ACC_SIZE size, boolean check, byte[] buf) throws DTSLException
	{
		checkAPValid(ap);
		
		addr = addr & 0xFFFFFFFFL;

		// The 'page' field carries the protection bits above the AP number in its LSB.
		long page = ((long)(getProtBits(ap))<<8) | ((long)ap & 0xFF);

		try
		{
			memDownload(page, addr, size, DEFAULT_RULE, check, buf.length, buf);
		}
		catch (DTSLException e)
		{
			throw new DTSLException(Messages.DAP_MEM_DOWNLOAD_FAILED.format(getName(), buf.length, ap, HexNumberHelper.longToHexString(addr)), e);
		}
	}

	public void downloadMem(int ap, long addr, boolean check, byte[] buf) throws DTSLException
	{
		downloadMem(ap, addr, RDDI_ACC_SIZE.RDDI_ACC_DEF, check, buf);
	}

	/**
	 * Takes no AP, so its failure message names only the device. The four arrays are passed
	 * straight to memDownloadEnd.
	 */
	public void endDownloadMem(int[] pErrorValue, long[] pErrorPage, long[] pErrorAddr, long[] pErrorOffset) throws DTSLException
	{
		try
		{
			memDownloadEnd(pErrorValue, pErrorPage, pErrorAddr, pErrorOffset);
		}
		catch (DTSLException e)
		{
			throw new DTSLException(Messages.DAP_MEM_DOWNLOAD_END_FAILED.format(getName()), e);
		}
	}

	/**
	 * iterations and pattern are passed through unchanged. The overload without a size uses word
	 * accesses.
	 */
	public void fillMem(int ap, long addr, RDDI_ACC_SIZE size, boolean check, int iterations, long pattern) throws DTSLException
	{
		checkAPValid(ap);
		
		addr = addr & 0xFFFFFFFFL;

		// The 'page' field carries the protection bits above the AP number in its LSB.
		long page = ((long)(getProtBits(ap))<<8) | ((long)ap & 0xFF);

		try
		{
			memFill(page, addr, size, DEFAULT_RULE, check, iterations, pattern);
		}
		catch (DTSLException e)
		{
			throw new DTSLException(Messages.DAP_MEM_FILL_FAILED.format(getName(), iterations, HexNumberHelper.longToHexString(pattern), ap, HexNumberHelper.longToHexString(addr)), e);
		}
	}

	public void fillMem(int ap, long addr, boolean check, int iterations, long pattern) throws DTSLException
	{
		fillMem(ap, addr, RDDI_ACC_SIZE.RDDI_ACC_WORD, check, iterations, pattern);
	}

	public void copyMem(int ap,long addr, RDDI_ACC_SIZE accessSize, boolean check, int count, long destAddr) throws DTSLException
	{
		checkAPValid(ap);
		
		addr = addr & 0xFFFFFFFFL;
		destAddr = destAddr & 0xFFFFFFFFL;

		// The 'page' field carries the protection bits above the AP number in its LSB.
		long page = ((long)(getProtBits(ap))<<8) | ((long)ap & 0xFF);

		try
		{
			// The same page is used for source and destination, so a copy stays within one AP and
			// uses one set of protection bits.
			memCopy(page, addr, accessSize, DEFAULT_RULE, check, count, page, destAddr);
		}
		catch (DTSLException e)
		{
			throw new DTSLException(Messages.DAP_MEM_COPY_FAILED.format(getName(), count, HexNumberHelper.longToHexString(addr), HexNumberHelper.longToHexString(destAddr), ap), e);
		}
	}

	public void copyMem(int ap, long addr, boolean check, int count, long destAddr) throws DTSLException
	{
		copyMem(ap, addr, RDDI_ACC_SIZE.RDDI_ACC_DEF, check, count, destAddr);
	}

	/**
	 * A per-AP entry from setProt takes precedence. Otherwise the value from setHProt, or the
	 * initial 0x43, is used. For example, with no entry, AP 1 gets page 0x4301.
	 */
	private int getProtBits(int ap)
	{
		Integer apProt = m_APProtBits.get(ap);
		if (apProt != null)
			return apProt;
		
		return m_DefaultHProt;
	}

	private static final int DP_REG_BASE = 0x2080;

	private static final int AP_REG_BASE = 0x2000;

	/**
	 * Read by connect and disconnect. It starts true, so the DAP is powered on connect unless this
	 * is turned off.
	 */
	private boolean m_PowerControl = true;
	/**
	 * Written to the IGNORE_POWERUP_FAIL config key on each powerUp, not when the setter is
	 * called.
	 */
	private boolean m_IgnorePowerUpFailure = true;
	private int m_DefaultHProt = 0x43;
	private Map<Integer,Integer> m_APProtBits = new HashMap<Integer,Integer>();

	private static final String CFG_DAP_POWER_UP = "DAP_POWER_UP";
	private static final String CFG_IGNORE_POWERUP_FAIL = "IGNORE_POWERUP_FAIL";
	
	private static final Log s_Log = LogFactory.getLog(CSDAP.class);
	
	private static final int DEFAULT_RULE = 0x320;
}
