/*
 * Wraps an RDDI debug connection as one debug device, identified by the device number passed on
 * nearly every connection call, and turns each RDDIException into a NativeException. Memory calls
 * go through MemoryAccessWrapper, which splits each 32-bit rule into a filter index and an RDDI
 * rule and routes the call to the matching IMemoryAccess. Register, run-control and capability
 * calls go through replaceable objects whose defaults call the connection directly. The
 * constructor builds all of these defaults before it adds the device to the configuration, and
 * forwardEvent passes on only events carrying this device number.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IAddressSpace;
import com.belbelio.debug.dtsl.interfaces.ICacheInfo;
import com.belbelio.debug.dtsl.interfaces.ICluster;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.interfaces.IDeviceInfo;
import com.belbelio.debug.dtsl.nativelayer.NativeException;
import com.belbelio.debug.dtsl.rddi.AbstractRDDIEventForwarder;
import com.belbelio.debug.dtsl.rddi.DeviceRegisterInfo;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.RDDIException;
import com.belbelio.rddi.RDDI_ACC_SIZE;
import com.belbelio.rddi.RDDI_ARM_ISET;
import com.belbelio.rddi.RDDI_CAP_ID;
import com.belbelio.rddi.RDDI_Event;
import com.belbelio.rddi.RDDI_HWBRK_ATYPE;
import com.belbelio.rddi.RDDI_HWBRK_DTYPE;
import com.belbelio.rddi.RDDI_HWBRK_TYPE;
import com.belbelio.util.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Represents a physical device accessed via RDDI
 */
public class Device extends AbstractRDDIEventForwarder implements IDevice
{
	/**
	 * Passes the raw buffers straight to the connection without the device number, and returns the
	 * count the connection writes into the one-element array, which serves as an output parameter.
	 */
	@Override
	public int transaction(byte[] in, byte[] out) throws DTSLException
	{
		int[] used = new int[1];
		try {
			m_debugConnection.transaction(in, out, used);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
		return used[0];
	}

	/**
	 * Register table loaded lazily by lookupRegister on the first name lookup; while the loader
	 * returns null it stays null, so the load is tried again on each lookup.
	 */
	private DeviceRegisterInfo m_regInfo = null;
	
	/**
	 * Query debugger capabilities
	 */
	interface ICapabilityProvider
	{
		/** Set base provider
		 * 
		 */
		public void setBaseProvider(ICapabilityProvider provider);
		/**
		 * Does the capability block exist?
		 * 
		 * @param blockID The block identifier
		 * @return true if supported, otherwise false.
		 */
		public boolean providesBlock(RDDI_CAP_ID blockID);

		/**
		 * Retrieve the contents of a block
		 * 
		 * @param blockID The block identifier
		 * @param pBlockData capablity block data
		 * @param blockDataUsed count of data
		 * @throws DTSLException
		 */
		public void getCapabilities(RDDI_CAP_ID blockID, int[] pBlockData, int[] blockDataUsed)	throws DTSLException;
	}

	/**
	 * Device implementation of {@link #ICapabilityProvider()}
	 */
	private class DeviceCapabilities implements ICapabilityProvider
	{
		/**
		 * Ignores the base because this provider is always the last link of the chain, so there is
		 * nothing below it to fall back to.
		 */
		@Override
		public void setBaseProvider(ICapabilityProvider provider) { }

		/**
		 * Claims every block, so a chain ending here never reports a block as missing; whether the
		 * block really exists is decided by the connection in getCapabilities.
		 */
		@Override
		public boolean providesBlock(RDDI_CAP_ID blockID) { return true; }

		/**
		 * Queries the connection for this device's block, filling pBlockData and the used count in
		 * blockDataUsed.
		 */
		@Override
		public void getCapabilities(RDDI_CAP_ID blockID, int[] pBlockData, int[] blockDataUsed) throws DTSLException
		{
			try {
				m_debugConnection.getCapabilities(m_device, blockID, pBlockData, blockDataUsed);
			} catch (RDDIException e) {
				throw new NativeException(e);
			}
		}
	}

	/**
	 * Routes each memory operation to the IMemoryAccess chosen by the upper half of its rule,
	 * passing only the lower half on as the RDDI rule.
	 */
	protected static class MemoryAccessWrapper
	{
		final IDebug m_debugConnection;
		final AddressFilterAdapter m_addressFilter;
		/**
		 * Accessor of the last memDownload, kept so memDownloadEnd finishes the download on the
		 * same accessor that started it; null when no download is open.
		 */
		private IMemoryAccess m_downloadAccess;

		public MemoryAccessWrapper(IDebug debugConnection, AddressFilterAdapter filter) {
			m_debugConnection = debugConnection;
			m_addressFilter = filter;
		}

		/** convert the rule into the filter ID and return
		 * 
		 * @param rule = uint32 (filterIdx:openRule)
		 */
		private IMemoryAccess getMemAccessorFromRule(int rule) throws DTSLException {
			// Keeps the upper 16 bits as the filter index; for example rule 0x00030005 masks to
			// 0x00030000 and shifts to index 3.
			int index = (rule & 0xFFFF0000) >> 16;
			
			try {
				// retrive the access, and return it to use
				return m_addressFilter.getAccess(index);
			} catch (IndexOutOfBoundsException e) {
				// An out-of-range index becomes a DTSLException whose message carries the index,
				// so callers see a DTSL error rather than a runtime exception.
				throw new DTSLException(Messages.BAD_FILTER.getLocalisedValue(index));
			}
			
		}
		
		/**
		 * Get the RDDI rule
		 * @param rule
		 * @return uint16(openRule)
		 */
		private int getRDDIRule(int rule) {
			// Keeps the lower 16 bits; for example rule 0x00030005 gives RDDI rule 5.
			return (rule & 0xFFFF);
		}

		/**
		 * The same rule value is used twice: its upper half picks the accessor and its lower half
		 * is handed to it.
		 */
		public void memWrite(long page, long address, RDDI_ACC_SIZE size, int rule, boolean check, int count, byte[] pDataIn) throws DTSLException, RDDIException
		{
			IMemoryAccess acc = getMemAccessorFromRule(rule);
			acc.memWrite(page, address, size, getRDDIRule(rule), check, count, pDataIn);
		}
	

		public void memRead(long page, long address, RDDI_ACC_SIZE size, int rule, int count, byte[] pDataOut) throws DTSLException, RDDIException
		{
			IMemoryAccess acc = getMemAccessorFromRule(rule);
			acc.memRead(page, address, size, getRDDIRule(rule), count, pDataOut);
		}
	
		public void memReadList(int rule, IDebug.MemReadOp[] memList) throws DTSLException
		{
			IMemoryAccess acc = getMemAccessorFromRule(rule);
			acc.memReadList(getRDDIRule(rule), memList);
		}

		public void memReadListEx(int rule, IDebug.MemReadOpEx[] memList) throws DTSLException
		{
			IMemoryAccess acc = getMemAccessorFromRule(rule);
			acc.memReadListEx(getRDDIRule(rule), memList);
		}

		/**
		 * Starts a download that must be finished with memDownloadEnd; a second download before
		 * that call replaces the saved accessor.
		 */
		public void memDownload(long page, long address, RDDI_ACC_SIZE size, int rule, boolean check, int count, byte[] pDataIn) throws DTSLException
		{
			IMemoryAccess acc = getMemAccessorFromRule(rule);
			// save the access method, this is needed for end download
			m_downloadAccess = acc;
			
			acc.memDownload(page, address, size, getRDDIRule(rule), check, count, pDataIn);
		}
	
		/**
		 * Finishes the download on the saved accessor, or, when no download was started, on the
		 * accessor for filter index 0, which is what rule 0 selects.
		 */
		public void memDownloadEnd(int[] pErrorValue, long[] pErrorPage, long[] pErrorAddr, long[] pErrorOffset) throws DTSLException
		{
			if (m_downloadAccess != null) {
				m_downloadAccess.memDownloadEnd(pErrorValue, pErrorPage, pErrorAddr, pErrorOffset);
			} else {
				IMemoryAccess acc = getMemAccessorFromRule(0);
				acc.memDownloadEnd(pErrorValue, pErrorPage, pErrorAddr, pErrorOffset);
			}
			// Reached only if the accessor's memDownloadEnd returns normally; if it throws, the
			// saved accessor is kept.
			m_downloadAccess = null;
		}

		public void memFill(long page, long addr, RDDI_ACC_SIZE accessSize, int rule, boolean check, int iterations, long pattern) throws DTSLException
		{
			IMemoryAccess acc = getMemAccessorFromRule(rule);
			acc.memFill(page, addr, accessSize, getRDDIRule(rule), check, iterations, pattern);
		}
	
		public void memCopy(long sourcePage, long sourceAddr, RDDI_ACC_SIZE accessSize, int rule, boolean check, int byteCopySize, long destPage, long destAddr) throws DTSLException
		{
			IMemoryAccess acc = getMemAccessorFromRule(rule);
			acc.memCopy(sourcePage, sourceAddr, accessSize, getRDDIRule(rule), check, byteCopySize, destPage, destAddr);
		}

		/**
		 * Register an IMemoryAccess object with this device.
		 * <p>
		 * This will cause all subsequent calls to memory functions to be routed to the corresponding
		 * address.
		 */
		public void addFilter(IMemoryAccess filter) {
			m_addressFilter.add(filter);
		}

		public void addFilters(List<IMemoryAccess> filters) {
			m_addressFilter.add(filters);
		}
		
		/**
		 * Lists the address spaces as reported by the adapter for the registered accessors.
		 */
		public List<IAddressSpace> getAddressSpaces() {
			return m_addressFilter.getAddressSpaces();
		}
	}

	/**
	 * Interface for chaining different implementations
	 */
	public static interface IRegisterAccessWrapper
	{
		/**
		 * Register read list wrapper method.
		 *
		 * @param pRegisterList
		 * @param pDataOut
		 * @throws DTSLException
		 */
		void regReadList(int[] pRegisterList, int[] pDataOut) throws DTSLException;

		/**
		 * Register write list wrapper method.
		 *
		 * @param pRegisterList
		 * @param pDataIn
		 * @throws DTSLException
		 */
		void regWriteList(int[] pRegisterList, int[] pDataIn) throws DTSLException;

		void regWriteBlock(int startID, int count, int[] pDataIn) throws DTSLException;
		void regReadBlock(int startID, int count, int[] pDataOut) throws DTSLException;
		void regRWList(IDebug.RegAccOp[] regAccOpList) throws DTSLException;
	}
	
	/**
	 * Set in the constructor to a wrapper that calls the connection directly;
	 * setRegisterAccessWrapper can put another wrapper in front of it.
	 */
	protected IRegisterAccessWrapper m_register_access_wrapper;
	/**
	 * Created in the constructor with an AddressFilterAdapter bound to this connection and device
	 * number.
	 */
	protected MemoryAccessWrapper m_memAccWrapper;

	/**
	 * Run control implementation.
	 */
	public static interface IRunControl
	{
		/**
		 * Device.openConn calls connect after the connection opens, and Device.closeConn calls
		 * disconnect after it closes.
		 */
		public abstract void connect() throws DTSLException;
		public abstract void disconnect() throws DTSLException;
		public abstract void go() throws DTSLException;
		public abstract void reverseGo() throws DTSLException;
		public abstract int step(int count, int flags) throws DTSLException;
		public abstract int reverseStep(int count, int flags) throws DTSLException;
		public abstract void stop() throws DTSLException;
	}

	/**
	 * Run control might be provided by underlying stuff.
	 */
	public static class DefaultRunControl implements IRunControl
	{
		
		private final IDebug m_debug;
		private final int m_device;

		/**
		 * Binds the connection and device number that every run-control call uses.
		 */
		DefaultRunControl(IDebug debug, int device) {
			m_debug = debug;
			m_device = device;
		}
		
		/**
		 * Does nothing, since each run-control call here goes straight to the connection and needs
		 * no setup or teardown.
		 */
		@Override
		public void connect() throws DTSLException {}

		@Override
		public void disconnect() throws DTSLException {}

		@Override
		public void go() throws DTSLException {
			try {
				m_debug.go(m_device);
			} catch (RDDIException e) {
				throw new NativeException(e);
			}
		}

		@Override
		public void reverseGo() throws DTSLException {
			try {
				m_debug.reverseGo(m_device);
			} catch (RDDIException e) {
				throw new NativeException(e);
			}
		}

		@Override
		public int step(int count, int flags) throws DTSLException {
			try {
				// Returns whatever value the connection returns for the step request, unchanged.
				return m_debug.step(m_device, count, flags);
			} catch (RDDIException e) {
				throw new NativeException(e);
			}
		}

		@Override
		public int reverseStep(int count, int flags) throws DTSLException {
			try {
				return m_debug.reverseStep(m_device, count, flags);
			} catch (RDDIException e) {
				throw new NativeException(e);
			}
		}

		@Override
		public void stop() throws DTSLException {
			try {
				m_debug.stop(m_device);
			} catch (RDDIException e) {
				throw new NativeException(e);
			}
		}
		
	}
	
	/**
	 * Defaults to a DefaultRunControl built in the constructor; step, go, stop and their reverse
	 * forms all go through it.
	 */
	protected IRunControl m_runControl;
	
	final IConfiguration m_configuration;
	final IDebug m_debugConnection;
	/**
	 * Device number passed with nearly every connection call and compared against incoming event
	 * device numbers.
	 */
	final int m_device;
	final String m_name;

	
    /**
     * Set the object that will be initially called for register accesses
     * on this device.
     * 
     * This may be used by chains of register access methods.
     */
    public final void setRegisterAccessWrapper(IRegisterAccessWrapper registerAccessWrapper) {
        // The wrapper receives every regReadList, regWriteList, regReadBlock, regWriteBlock and
        // regRWList call made through this Device, including those from readRegister,
        // writeRegister and writeRegisterSequence; regCodeSequence and regSetList call the
        // connection directly and bypass it.
        m_register_access_wrapper = registerAccessWrapper;
    }

    public final IRegisterAccessWrapper getRegisterAccessWrapper() {
    	return m_register_access_wrapper; 
    }

	/**
	 * The new run control also receives connect and disconnect from openConn and closeConn.
	 */
	public final void setRunControl(IRunControl runControl) { m_runControl = runControl; }
	public final IRunControl getRunControl() { return m_runControl; }

	/** Capability provider .
	 * 
	 * capabilities can come from different layers.  Every layer can be have a base provider to
	 * allow layers to be reaped into one chain. 
	 */
	private ICapabilityProvider m_CapabilityProvider;
	
	/**
	 * Constructor for simple devices.
	 * <p>
	 * This creates a single-core Device object with no parent Cluster.
	 * 
	 * @param configuration
	 *        The DTSL configuration object
	 * 
	 * @param deviceNumber
	 *        The Device number assigned by the DTSL configuration
	 *        
	 * @param name
	 * 		  The name by which the Device can be identified within this DTSL configuration 
	 */
	public Device(IConfiguration configuration, int deviceNumber, String name) throws DTSLException {
		m_configuration = configuration;
		// The debug connection is fetched from the configuration once; every later call on this
		// device uses this same object.
		m_debugConnection = configuration.getDebug();
		m_device = deviceNumber;
		m_name = name;	
		
		// initialize memory access
		m_memAccWrapper = new MemoryAccessWrapper(m_debugConnection, new AddressFilterAdapter(m_debugConnection, deviceNumber));

		// Cache information stays null until setCacheInfo is called, so getCacheInfo can return
		// null.
		m_cacheInfo = null;
		
		/* initialise register access */
		m_register_access_wrapper = new IRegisterAccessWrapper() {
			
			// Default register access calls the connection with this device's number and turns
			// RDDIException into NativeException.
			public void regReadList(int[] pRegisterList, int[] pDataOut) throws DTSLException {
				try {
					m_debugConnection.regReadList(m_device, pRegisterList, pDataOut);
				} catch (RDDIException e) {
					throw new NativeException(e);
				}
			}
			
			public void regWriteList(int[] pRegisterList, int[] pDataIn) throws DTSLException {
				try {
					m_debugConnection.regWriteList(m_device, pRegisterList, pDataIn);
				} catch (RDDIException e) {
					throw new NativeException(e);
				}
			}
	
			public void regWriteBlock(int startID, int count, int[] pDataIn) throws DTSLException {
				try {
					m_debugConnection.regWriteBlock(m_device, startID, count, pDataIn);
				} catch (RDDIException e) {
					throw new NativeException(e);
				}
			}
			public void regReadBlock(int startID, int count, int[] pDataOut) throws DTSLException {
				try {
					m_debugConnection.regReadBlock(m_device, startID, count, pDataOut);
				} catch (RDDIException e) {
					throw new NativeException(e);
				}
			}
			public void regRWList(IDebug.RegAccOp[] regAccOpList) throws DTSLException {
				try {
					m_debugConnection.regRWList(m_device, regAccOpList);
				} catch (RDDIException e) {
					throw new NativeException(e);
				}
			}
		};

		/* initialise run control */
		m_runControl = new DefaultRunControl(m_debugConnection, m_device);
		
		// Starts the capability chain with the provider that queries the connection;
		// addCapabilities pushes other providers in front of it.
		m_CapabilityProvider = new DeviceCapabilities();

		/* add us to the configuration */
		m_configuration.addDevice(this);
	}

    /**
     * Allows a component to add a capability provider, which will be pushed to
     * the front of the chain.  The component will be the new provider.
     *
     * This may be used by chains of capability providers.
     * 
     * @param capabilityProvider The component providing the capability
     */
	public void addCapabilities(ICapabilityProvider capabilityProvider) {
		// The previous head becomes the new provider's base, so after adding A and then B,
		// getCapabilities calls B, whose base is A, whose base is DeviceCapabilities; whether B
		// consults A is up to B.
		capabilityProvider.setBaseProvider(m_CapabilityProvider); // this provider can use this read caps for a capability is does not provide
		m_CapabilityProvider = capabilityProvider;
	}

	public void getDeviceDetails(StringBuilder pName, StringBuilder pOptions) throws DTSLException
	{
		try {
			m_debugConnection.getDeviceDetails(m_device, pName, pOptions);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	/**
	 * Run control connects only after the connection call succeeds; if connect then throws, the
	 * DTSLException propagates while the connection stays open.
	 */
	public void openConn(int[] pId, int[] pVersion, StringBuilder pMessage) throws DTSLException
	{
		try {
			m_debugConnection.openConn(m_device, pId, pVersion, pMessage);
			m_runControl.connect();
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	/**
	 * Unlike openConn, this does not call the run control's connect.
	 */
	public void openPassiveConn(int[] pId, int[] pVersion, StringBuilder pMessage) throws DTSLException
	{
		try {
			m_debugConnection.openPassiveConn(m_device, pId, pVersion, pMessage);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	/**
	 * Closes the connection first and then calls disconnect; if closeConn throws, disconnect is
	 * skipped.
	 */
	public void closeConn() throws DTSLException
	{
		try {
			m_debugConnection.closeConn(m_device);
			m_runControl.disconnect();
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	/**
	 * Asks the head of the provider chain, not the connection, so providers added with
	 * addCapabilities are consulted first.
	 */
	public void getCapabilities(RDDI_CAP_ID blockID, int[] pBlockData, int[] blockDataUsed) throws DTSLException
	{
		m_CapabilityProvider.getCapabilities(blockID, pBlockData, blockDataUsed);
	}
	
	public void chanCtrl(int channelID, int operation) throws DTSLException
	{
		try {
			m_debugConnection.chanCtrl(m_device, channelID, operation);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}
	
	public void chanSend(int channelID, byte[] pDataIn, int[] pOutBufSpace, int[] pInBufData) throws DTSLException
	{
		try {
			m_debugConnection.chanSend(m_device, channelID, pDataIn, pOutBufSpace, pInBufData);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}
	
	public void getConfig(String pConfigName, StringBuilder pConfigValueOut) throws DTSLException
	{
		try {
			m_debugConnection.getConfig(m_device, pConfigName, pConfigValueOut);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	public void getConfigInfo(String pConfigName, String pKeyName, StringBuilder pConfigValueOut) throws DTSLException
	{
		try {
			m_debugConnection.getConfigInfo(m_device, pConfigName, pKeyName, pConfigValueOut);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	public void setConfig(String pConfigName, String pConfigValueIn) throws DTSLException
	{
		try {
			m_debugConnection.setConfig(m_device, pConfigName, pConfigValueIn);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	/**
	 * The accessor's memWrite and memRead can throw RDDIException, which is wrapped here; the
	 * other memory calls declare only DTSLException and are passed through as is.
	 */
	public void memWrite(long page, long address, RDDI_ACC_SIZE size, int rule, boolean check, int count, byte[] pDataIn) throws DTSLException
	{
		try {
			m_memAccWrapper.memWrite(page, address, size, rule, check, count, pDataIn);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}


	public void memRead(long page, long address, RDDI_ACC_SIZE size, int rule, int count, byte[] pDataOut) throws DTSLException
	{
		try {
			m_memAccWrapper.memRead(page, address, size, rule, count, pDataOut);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	public void memReadList(int rule, IDebug.MemReadOp[] memList) throws DTSLException
	{
		m_memAccWrapper.memReadList(rule, memList);
	}

	public void memReadListEx(int rule, IDebug.MemReadOpEx[] memList) throws DTSLException
	{
		m_memAccWrapper.memReadListEx(rule, memList);
	}

	/**
	 * Must be followed by memDownloadEnd on this same device so the download is closed on the
	 * accessor that began it.
	 */
	public void memDownload(long page, long address, RDDI_ACC_SIZE size, int rule, boolean check, int count, byte[] pDataIn) throws DTSLException
	{
		m_memAccWrapper.memDownload(page, address, size, rule, check, count, pDataIn);
	}

	public void memDownloadEnd(int[] pErrorValue, long[] pErrorPage, long[] pErrorAddr, long[] pErrorOffset) throws DTSLException
	{
		m_memAccWrapper.memDownloadEnd(pErrorValue, pErrorPage, pErrorAddr, pErrorOffset);
	}

	public void memFill(long page, long addr, RDDI_ACC_SIZE accessSize, int rule, boolean check, int iterations, long pattern) throws DTSLException
	{
		m_memAccWrapper.memFill(page, addr, accessSize, rule, check, iterations, pattern);
	}

	public void memCopy(long sourcePage, long sourceAddr, RDDI_ACC_SIZE accessSize, int rule, boolean check, int byteCopySize, long destPage, long destAddr) throws DTSLException
	{
		m_memAccWrapper.memCopy(sourcePage, sourceAddr, accessSize, rule, check, byteCopySize, destPage, destAddr);
	}

	public void regWriteBlock(int startID, int count, int[] pDataIn) throws DTSLException
	{
		m_register_access_wrapper.regWriteBlock(startID, count, pDataIn);
	}

	public void regReadBlock(int startID, int count, int[] pDataOut) throws DTSLException
	{
		m_register_access_wrapper.regReadBlock(startID, count, pDataOut);
	}

	/**
	 * Calls the connection directly, so it does not go through the register access wrapper.
	 */
	public void regCodeSequence(int type, RDDI_ARM_ISET instSet, int flags, int dirtyMap, byte[] pCode, int[] pDataIn, int outCount, int[] pDataOut) throws DTSLException
	{
		try {
			m_debugConnection.regCodeSequence(m_device, type, instSet, flags, dirtyMap, pCode, pDataIn, outCount, pDataOut);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}
	
	public void regReadList(int[] pRegisterList, int[] pDataOut) throws DTSLException
	{
		m_register_access_wrapper.regReadList(pRegisterList, pDataOut);
	}

	public void regWriteList(int[] pRegisterList, int[] pDataIn) throws DTSLException
	{
		m_register_access_wrapper.regWriteList(pRegisterList, pDataIn);
	}

	public void systemReset(int resetType) throws DTSLException
	{
		try {
			m_debugConnection.systemReset(m_device, resetType);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	/**
	 * Passes no device number, so the reset is not tied to this device.
	 */
	public void TAPReset() throws DTSLException
	{
		try {
			m_debugConnection.TAPReset();
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	@Override
	public int setHWBreak(RDDI_HWBRK_TYPE breakpointType,
			RDDI_HWBRK_ATYPE addressMatch, long page, long addr, long addr2, int count,
			int thenHandle, RDDI_HWBRK_DTYPE dataMatch, long data, long data2,
			long input, long output, int flags, Collection<Integer> subDevices)
			throws DTSLException {
		try {
			return m_debugConnection.setHWBreak(m_device, breakpointType,
				addressMatch, page, addr, addr2, count, thenHandle,
				dataMatch, data, data2, input, output, flags
			);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	public int setHWBreak(RDDI_HWBRK_TYPE breakpointType, RDDI_HWBRK_ATYPE addressMatch, long page, long addr, long addr2, int count, int thenHandle,
			RDDI_HWBRK_DTYPE dataMatch, long data, long data2, long input, long output, final int flags) throws DTSLException
	{
		// Delegates to the overload above with a null subDevices collection.
		return setHWBreak(breakpointType, addressMatch, page, addr, addr2, count, thenHandle, dataMatch, data, data2, input, output, flags, null);
	}

	public void clearHWBreak(int breakpointID) throws DTSLException
	{
		try {
			m_debugConnection.clearHWBreak(m_device, breakpointID);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	public void getHWBreakPassCount(int breakpointID, int[] pCount) throws DTSLException
	{
		try {
			m_debugConnection.getHWBreakPassCount(m_device, breakpointID, pCount);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	public void resetHWBreakPassCount(int breakpointID) throws DTSLException
	{
		try {
			m_debugConnection.resetHWBreakPassCount(m_device, breakpointID);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	public void setProcBreak(String breakID) throws DTSLException
	{
		try {
			m_debugConnection.setProcBreak(m_device, breakID);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	public void clearProcBreak(String breakID) throws DTSLException
	{
		try {
			m_debugConnection.clearProcBreak(m_device, breakID);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	public String[] listProcBreaks() throws DTSLException
	{
		try {
			return m_debugConnection.listProcBreaks(m_device);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	public void getProcBreakDetail(String pBreakID, int[] pEnabled, StringBuilder pName, StringBuilder pDescription) throws DTSLException
	{
		try {
			m_debugConnection.getProcBreakDetail(m_device, pBreakID, pEnabled, pName, pDescription);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	public int setSWBreak(long page, long addr, int flags) throws DTSLException
	{
		try {
			return m_debugConnection.setSWBreak(m_device, page, addr, flags);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	public void clearSWBreak(int breakpointID) throws DTSLException
	{
		try {
			m_debugConnection.clearSWBreak(m_device, breakpointID);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	public void clearAllBreaks(int type) throws DTSLException
	{
		try {
			m_debugConnection.clearAllBreaks(m_device, type);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	/**
	 * Each run-control call here goes through m_runControl, so a replaced run control changes
	 * stepping, running and stopping.
	 */
	public int step(int count, int flags) throws DTSLException
	{
		return m_runControl.step(count, flags);
	}

	public int reverseStep(int count, int flags) throws DTSLException
	{
		return m_runControl.reverseStep(count, flags);
	}

	public void go() throws DTSLException
	{
		m_runControl.go();
	}

	public void reverseGo() throws DTSLException
	{
		m_runControl.reverseGo();
	}

	public void stop() throws DTSLException
	{
		m_runControl.stop();
	}

	public void getExecStatus(int[] pState, int[] pCause, long[] pDetail, long[] pTripPage, long[] pTripAddress) throws DTSLException
	{	
		try {
			m_debugConnection.getExecStatus(m_device, pState, pCause, pDetail, pTripPage, pTripAddress);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	public void getExecStatusRegs(int[] pState, int[] pCause, long[] pDetail, long[] pTripPage, long[] pTripAddress, int[] regValuesLen, int[] pRegValues) throws DTSLException
	{	
		try {
			m_debugConnection.getExecStatusRegs(m_device, pState, pCause, pDetail, pTripPage, pTripAddress, regValuesLen, pRegValues);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	/**
	 * Goes to the connection directly, bypassing the register access wrapper.
	 */
	public void regSetList(int listNo, int[] pRegisterList, int registerListLen) throws DTSLException
	{
		try {
			m_debugConnection.regSetList(m_device, listNo, pRegisterList, registerListLen);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	public void regRWList(IDebug.RegAccOp[] regAccOpList) throws DTSLException
	{
		m_register_access_wrapper.regRWList(regAccOpList);
	}

	public void setCurrentThread(int thread) throws DTSLException
	{
		try {
			m_debugConnection.setCurrentThread(m_device, thread);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	public int getCurrentThread() throws DTSLException
	{
		try {
			return m_debugConnection.getCurrentThread(m_device);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	public Set<Integer> getThreadList() throws DTSLException
	{
		try {
			return m_debugConnection.getThreadList(m_device);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	public void setResolvedSymbolsList(String list) throws DTSLException
	{
		try {
			m_debugConnection.setResolvedSymbolsList(m_device, list);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	public String getName() {
		return m_name;
	}

	public int getID() {
		return m_device;
	}

	/**
	 * Adds this device as a debug event observer on the configuration; unregisterFromEventSources
	 * removes it again.
	 */
	protected void registerWithEventSources() throws DTSLException {
		m_configuration.addDebugEventObserver(this);
	}

	protected void unregisterFromEventSources() throws DTSLException {
		m_configuration.removeDebugEventObserver(this);
	}

	/**
	 * Returns the event unchanged when its device number matches this device, and null for any
	 * other device.
	 */
	public RDDI_Event forwardEvent(RDDI_Event event) {
		if (event.getDeviceNo() == m_device) {
			return event;
		}
		return null;
	}

	@Override
	public String getResolveSymbolsList() throws DTSLException {
		try {
			return m_debugConnection.getResolveSymbolsList(m_device);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	/**
	 * A Device built by this class has no sub-devices or clusters, so both getters return the
	 * shared empty immutable list.
	 */
	@Override
	public List<IDevice> getSubDevices() {
		return Collections.emptyList();
	}

	@Override
	public List<ICluster> getClusters() {
		return Collections.emptyList();
	}

	/**
	 * Loads the register table on first use; a missing table and an unknown name both raise
	 * UNKNOWN_REGISTER with the device and register names.
	 */
	private DeviceRegisterInfo.RegInfo lookupRegister(String name) throws DTSLException {
		if (m_regInfo == null) {
			m_regInfo = DeviceRegisterInfo.getRegisterInfo(this);
		}
		if (m_regInfo == null) {
			throw new DTSLException(Messages.UNKNOWN_REGISTER.format(this.getName(), name));
		}
		DeviceRegisterInfo.RegInfo regInfo = m_regInfo.get(name);
		if (regInfo == null) {
			throw new DTSLException(Messages.UNKNOWN_REGISTER.format(this.getName(), name));
		}
		return regInfo;
	}

	@Override
	public int getRegisterID(String name) throws DTSLException {
		return lookupRegister(name).getId();
	}
	
	@Override
	public int getRegisterSize(String name) throws DTSLException {
		return lookupRegister(name).getSize();
	}

	/**
	 * Reads one 32-bit value through regReadBlock, and so through the register access wrapper; any
	 * failure is rethrown with a message naming the device and register id, keeping the original
	 * as its cause.
	 */
	@Override
	public int readRegister(int id) throws DTSLException {
		try {
			int[] v = new int[1];
			regReadBlock(id, 1, v);
			return v[0];
		} catch (DTSLException e) {
			throw new DTSLException(Messages.REGISTER_READ_FAILED.format(this.getName(), id), e);
		}
	}

	@Override
	public long readRegisterAsLong(int id) throws DTSLException {
		try {
			int[] v = new int[1];
			regReadBlock(id, 1, v);
			// Widens without sign extension: a raw value of -1 (0xFFFFFFFF) becomes 4294967295
			// rather than -1.
			return v[0] & 0xFFFFFFFFL;
		} catch (DTSLException e) {
			throw new DTSLException(Messages.REGISTER_READ_FAILED.format(this.getName(), id), e);
		}
	}

	@Override
	public void writeRegister(int id, int value) throws DTSLException {
		try {
			int[] v = new int[]{value};
			regWriteBlock(id, 1, v);
		} catch (DTSLException e) {
			throw new DTSLException(Messages.REGISTER_WRITE_FAILED.format(this.getName(), id), e);
		}
	}
	
	@Override
	public void writeRegister(int id, long value) throws DTSLException {
		try {
			// Only the low 32 bits are written; for example 0x100000005L becomes 5.
			int[] v = new int[] { (int)value };
			regWriteBlock(id, 1, v);
		} catch (DTSLException e) {
			throw new DTSLException(Messages.REGISTER_WRITE_FAILED.format(this.getName(), id), e);
		}
	}
	
	/**
	 * Collects register id and value pairs in the order they are added; getRegisterValues returns
	 * the live list, not a copy.
	 */
	public static class RegisterWriteSequence implements IRegisterWriteSequence
	{
		List<Tuple<Integer,Integer>> regVals = new ArrayList<Tuple<Integer,Integer>>();
		@Override public void add(int id, int val) {
			regVals.add(new Tuple<Integer,Integer>(id, val));
		}
		public void add(int id, long val) {
			// The long value is cut to its low 32 bits, just as in writeRegister(int, long).
			regVals.add(new Tuple<Integer,Integer>(id, (int)val));
		}
		@Override public List<Tuple<Integer, Integer>> getRegisterValues() {
			return regVals;
		}
	}
	
	/**
	 * Flattens the sequence into parallel id and value arrays and writes them with one
	 * regWriteList call, so they go through the register access wrapper as a single request.
	 */
	@Override
	public void writeRegisterSequence(IRegisterWriteSequence seq) throws DTSLException {
		List<Tuple<Integer,Integer>> regVals = seq.getRegisterValues();
		// An empty sequence returns without calling regWriteList at all.
		if (regVals.isEmpty()) return;
		
		int[] ids = new int[regVals.size()];
		int[] vals = new int[regVals.size()];
		for (int i=0; i<regVals.size(); i++) {
			ids[i] = regVals.get(i).ta;
			vals[i] = regVals.get(i).tb;
		}
		try {
			this.regWriteList(ids, vals);
		} catch (DTSLException e) {
			// The error message lists every id in the sequence, for example [1, 2], because the
			// single call does not say which write failed.
			throw new DTSLException(Messages.REGISTER_WRITE_FAILED.format(getName(), Arrays.toString(ids)), e);
		}
	}

	private ICacheInfo m_cacheInfo;
	
	/**
	 * New accessors become reachable through the filter index part of memory rules once the
	 * adapter has added them.
	 */
	public void registerAddressFilter(IMemoryAccess filter) throws DTSLException {
		m_memAccWrapper.addFilter(filter);
	}
	
	public void registerAddressFilters(List<IMemoryAccess> filters) throws DTSLException {
		m_memAccWrapper.addFilters(filters);
	}

	@Override
	public List<IAddressSpace> getAddressSpaces() {
		return m_memAccWrapper.getAddressSpaces();
	}

	@Override
	public ICacheInfo getCacheInfo() {
		return m_cacheInfo;
	}

	public void setCacheInfo(ICacheInfo cacheInfo) {
		m_cacheInfo = cacheInfo;
	}

	/**
	 * Device information stays null until setDeviceInfo is called; getDeviceInfo returns the
	 * current value as is.
	 */
	private IDeviceInfo m_deviceInfo;

	@Override
	public IDeviceInfo getDeviceInfo() {
		return m_deviceInfo;
	}

	public void setDeviceInfo(IDeviceInfo info) {
		m_deviceInfo = info;
	}
}
