package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.IEventSource;
import com.belbelio.debug.core.interfaces.events.MemoryWriteEvent;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterGroup;
import com.belbelio.debug.core.interfaces.registers.IRegisterSet;
import com.belbelio.debug.core.interfaces.registers.IRegisterTable;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterProperties;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.nativelayer.NativeException;
import com.belbelio.debug.dtsl.rddi.DeviceRegisterInfo;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.util.ByteManipulator;
import com.belbelio.util.HexNumberHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Methods that provide explicit register access to the target.
 * <p>
 * Explicit register operations include:
 * <ul>
 * <li>reading/writing register values
 * </ul>
 */
class RegisterAccess implements IRegisterAccess
{
	public static class Cache<K>
	{
		private boolean m_enabled = false;
		private final Map<K, byte[]> m_data = new HashMap<K, byte[]>();

		synchronized boolean isEnabled()
		{
			return m_enabled;
		}

		synchronized void setEnabled(boolean enabled)
		{
			// Only a change from disabled to enabled clears the data. Values stored before a
			// disable are kept while the cache is disabled, but they are never returned and are
			// dropped on re-enable.
			if (!m_enabled && enabled)
			{
				// Clean any stale data prior to enabling the cache
				clear();
			}

			m_enabled = enabled;
		}

		/**
		 * This always returns false while the cache is disabled.
		 */
		public synchronized boolean contains(K id)
		{
			if (m_enabled && m_data.containsKey(id))
			{
				return true;
			}

			return false;
		}

		/**
		 * This returns null both on a miss and when the cache is disabled.
		 */
		synchronized byte[] getValue(K id)
		{
			if (m_enabled)
			{
				if (m_log.isDebugEnabled())
				{
					m_log.debug("Read value of cached register " + id); //$NON-NLS-1$
				}

				byte[] v = m_data.get(id);
				if (v != null)
				{
					// Clone register value to ensure that callers cannot
					// change the cache contents.
					v = v.clone();
				}

				return v;
			}

			return null;
		}

		/**
		 * The array is stored as given, not copied. Only getValue hands out copies.
		 */
		synchronized void setValue(K id, byte[] value)
		{
			if (m_enabled)
			{
				m_data.put(id, value);
			}
		}

		synchronized void clearValue(K id)
		{
			if (m_enabled)
			{
				m_data.remove(id);
			}
		}

		synchronized void clear()
		{
			m_data.clear();
		}
	}

	class MemWriteObserver implements MemoryAccess.WriteObserver
	{
		// A memory write invalidates all memory-mapped register caches.
		@Override
		public synchronized void notifyWrite(IAddress addr, int size)
		{
			// Every context's memory-register cache is dropped, because neither the address nor
			// the size of the write is checked.
			synchronized (RegisterAccess.this)
			{
				clearMemCaches();
			}
		}
	}

	static class ContextCache
	{
		// Registers marked cacheable and not volatile
		private Cache<String> coreRegsCache = new Cache<String>();

		// Registers whose parent group is cacheable
		private Cache<String> cpRegsCache = new Cache<String>();

		private Cache<IAddress> memRegsCache = new Cache<IAddress>();
	}

	/**
	 * This is the fallback register set key, added only when no group declares a filter, so that
	 * the table is never left without a key.
	 */
	private static final RegisterSetKey TEMPORARY_KEY = new RegisterSetKey(""); //$NON-NLS-1$

	private final IDevice m_device;

	private final IRDDIErrorHandler m_errorHandler;
	private final IConnection m_connection;
	private final MemoryAccess m_memAccess;

	private final IRealExecutionContextSupport m_execContextSupport;

	private final RegisterFactory m_regFactory;

	// List of registers we would prefer to read with a multi-register
	// operation. Calls to setPrefetchOnStopRegisters will update this list.
	Collection<Register> m_prefetchOnStop = Collections.unmodifiableList(new ArrayList<Register>());

	// Register list used in a multi-register read. We keep a cache of the
	// last register list we set so we don't bother churning it per
	// register read.
	List<IRegister> m_regList = Collections.unmodifiableList(new ArrayList<IRegister>());

	/**
	 * The target's view of the registers
	 */
	private RegisterFactory.RegisterGroup m_registers;

	private final Map<IExecutionContext, ContextCache> m_contextCaches = new HashMap<IExecutionContext, ContextCache>();

	private boolean m_cachesEnabled;

	private static Log m_log = LogFactory.getLog(RegisterAccess.class);

	// Hold a set of registers that we need to pre-read as part of a future
	// access. We can use this to prevent multiple reads to a single execution
	// context. This pre-read data structure is only used in the current
	// interaction with the target - once used it is not used again. Registers
	// should be added to this structure when performing an operation which
	// potentially requires several target reads.
	private Set<IRegister> m_preReadRegSet = null;

	/**
	 * Constructor
	 * 
	 * @param device the IDevice to use to access the target's registers.
	 * @param errorHandler the error handler for error mapping
	 * @param connection the connection object for the debug target
	 * @param memAccess the memory access object for accessing all types of
	 * target memory
	 * @param execContextSupport a mechanism for changing the current execution
	 * context.
	 * @param regFactory the factory that creates the register tree
	 */
	public RegisterAccess(IDevice device, IRDDIErrorHandler errorHandler, IConnection connection,
		MemoryAccess memAccess, IRealExecutionContextSupport execContextSupport, RegisterFactory regFactory)
	{
		m_device = device;
		m_errorHandler = errorHandler;
		m_connection = connection;
		m_memAccess = memAccess;
		m_execContextSupport = execContextSupport;
		m_regFactory = regFactory;

		if (m_memAccess != null)
		{
			m_memAccess.addWriteObserver(new MemWriteObserver());
		}
	}

	/**
	 * Register the list of registers which can be viewed/modified through this
	 * RegisterAccess instance
	 * 
	 * @param table the table to register the abstract registers to
	 * @throws DebugException if an error occurs
	 * @throws RegisterException if an error occurs
	 */
	public synchronized void registerRegisters(IRegisterTable table) throws DebugException, RegisterException
	{
		if (m_log.isDebugEnabled())
		{
			m_log.debug("Registering registers"); //$NON-NLS-1$
		}

		RegisterFactory.RegisterGroup registers = getRegisters();

		if (null == registers)
		{
			m_log.warn(Messages.REGISTER_TABLE_FAILED.format(m_device.getName()));
		}
		else
		{
			createRegisterSets(table, registers);
			// always have at least one key, even when there are no filters
			if (table.listRegisterSetKeys().isEmpty())
			{
				table.addRegisterSet(TEMPORARY_KEY);
			}
			
			// Use the first register set found as the default
			RegisterSetKey guessAtDefaultKey = table.listRegisterSetKeys().iterator().next();
			table.setDefaultRegisterSetKey(guessAtDefaultKey);
			
			registerRegisterGroup(table, table.getRegisterSet(guessAtDefaultKey).getRootRegisterGroup(), registers);

			if (m_log.isDebugEnabled())
			{
				m_log.debug("Registering registers completed"); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Recursively create filter based register sets
	 * @param table
	 * @param registers
	 * @throws DebugException
	 * @throws RegisterException
	 */
	private void createRegisterSets(IRegisterTable table, RegisterFactory.RegisterGroup registers) throws RegisterException, DebugException
	{
		createRegisterSetForFilter(table, registers.getFilter());
		
		if (null != registers.subGroups)
		{
			for (RegisterFactory.RegisterGroup subGroup : registers.subGroups)
			{
				createRegisterSets(table, subGroup);
			}
		}
	}

	private void registerRegisterGroup(IRegisterTable table, IRegisterGroup group, RegisterFactory.RegisterGroup registers)
			throws RegisterException, DebugException
	{
		if (null != registers.registers)
		{
			for (IRegister r : registers.registers)
			{
				group.addRegister(r);
			}
		}
		
		if (null != registers.subGroups)
		{
			for (RegisterFactory.RegisterGroup g : registers.subGroups)
			{
				if (null != g && g.isVisible())
				{
					try
					{					
						// A DebugException for one subgroup is logged and that subgroup is
						// skipped. Its siblings are still registered.
						IRegisterGroup[] childGroups = createChildGroups(group.getName(), g, table);
						
						for (IRegisterGroup childGroup : childGroups)
						{
							registerRegisterGroup(table, childGroup, g);
						}
					}
					catch (DebugException e)
					{
						m_log.warn(Messages.REGISTER_GROUP_CREATION_FAILED.format(g.getName()));
					}	
				}
			}
		}
	}

	/**
	 * Create register child groups. If the child element doesn't have a filter associated with it, then this belongs to all register sets - and, 
	 * many register sets will have a group with the same name. If the group has a filter, it only goes in the registerset with that same filter.
	 *
	 * @param parentGroupName The parent group name from which a group must be created/retrieved.
	 * @param registerGroup The specified register group.
	 * @param table The register table.
	 *
	 * @return Array of group(s).
	 */
	private IRegisterGroup[] createChildGroups(String parentGroupName, RegisterFactory.RegisterGroup registerGroup, IRegisterTable table)
			throws DebugException, RegisterException
	{
		IRegisterGroup[] children = null;

		if (null != registerGroup.getFilter() && !registerGroup.getFilter().isEmpty())
		{
			children = createFilteredChildGroup(parentGroupName, registerGroup, table);
		}
		else
		{
			children = createUnfilteredChildGroup(parentGroupName, registerGroup, table);
		}

		return children;
	}

	/**
	 * Create a group from a register set that has a filter. If the parent group is a rootgroup, then we just have a top level categorization
	 * otherwise, it belongs underneath a filtered group
	 *
	 * @param parentGroupName The parent group name from which a group must be created/retrieved.
	 * @param registerGroup The specified register group.
	 * @param table The register table.
	 *
	 * @return Array of one register group.
	 */
	private IRegisterGroup[] createFilteredChildGroup(String parentGroupName, RegisterFactory.RegisterGroup registerGroup, IRegisterTable table)
			throws RegisterException, DebugException
	{
		IRegisterGroup[] children = new IRegisterGroup[1];

		RegisterSetKey filter = new RegisterSetKey(registerGroup.getFilter());
		IRegisterSet set = table.getRegisterSet(filter);
		IRegisterGroup parentGroup = set.getRootRegisterGroup();

		// An empty parent name means the group sits directly under the set's root group.
		if (!parentGroupName.isEmpty())
		{
			// Filtered registerGroups must always have a filtered parent group. We skip unfiltered register groups
			// when adding into a filtered set
			parentGroup = set.findRegisterGroup(parentGroupName);
		}

		// An existing group with this name is reused, and one is created only when the lookup
		// throws. Repeated registration therefore does not duplicate groups.
		try
		{
			children[0] = parentGroup.findRegisterGroup(registerGroup.getName());
		}
		catch (RegisterException e)
		{
			children[0] = parentGroup.createRegisterGroup(registerGroup.getName(), registerGroup.getDescription());
		}

		return children;
	}

	/**
	 * Create a group from a register set that is unfiltered. If the parent group is a rootgroup, then we just have a top level categorization
	 * otherwise, it belongs underneath an unfiltered group
	 *
	 * @param parentGroupName The parent group name from which a group must be created/retrieved.
	 * @param registerGroup The specified register group.
	 * @param table The register table.
	 *
	 * @return Array of register groups, one per register set
	 */
	private IRegisterGroup[] createUnfilteredChildGroup(String parentGroupName, RegisterFactory.RegisterGroup registerGroup, IRegisterTable table)
			throws RegisterException, DebugException
	{
		Set<RegisterSetKey> tableKeys = table.listRegisterSetKeys();
		IRegisterGroup[] children = new IRegisterGroup[tableKeys.size()];

		int currentIndex = 0;

		// The child for the subGroup needs to point to/belong to each different register set
		for (RegisterSetKey key : tableKeys)
		{
			IRegisterSet set = table.getRegisterSet(key);
			IRegisterGroup parentGroup = set.getRootRegisterGroup();

			if (!parentGroupName.isEmpty())
			{
				parentGroup = set.findRegisterGroup(parentGroupName);
			}

			try
			{
				children[currentIndex] = parentGroup.findRegisterGroup(registerGroup.getName());
			}
			catch (RegisterException e)
			{
				children[currentIndex] = parentGroup.createRegisterGroup(registerGroup.getName(), registerGroup.getDescription());
			}

			currentIndex++;
		}

		return children;
	}

	/**
	 * Add a register set to the RegisterTable for other registerGroups to identify with
	 *
	 * @param table - The register table.
	 * @param filterName name of the desired registerSet
	 */
	private void createRegisterSetForFilter(IRegisterTable table, String filterName) throws RegisterException, DebugException
	{
		if (null != filterName && !filterName.isEmpty())
		{
			RegisterSetKey key = new RegisterSetKey(filterName);

			if (!table.listRegisterSetKeys().contains(key))
			{
				table.addRegisterSet(key);
			}
		}
	}

	/**
	 * Lazily create the register tree.
	 */
	private RegisterFactory.RegisterGroup getRegisters() throws DebugException
	{
		if (null == m_registers)
		{
			m_registers = m_regFactory.createRegisters();
		}

		return m_registers;
	}

	/**
	 * Set up a list of core registers which we will use in a multi-register
	 * access on stop. We keep references to the Register objects in an ordered
	 * collection so that the "hint" is guaranteed to be returned in the same
	 * order on each stop.
	 * 
	 * @param regs a list of IRegister objects which we should prefetch on stop
	 * @throws RegisterException if an error occurs
	 * @throws DebugException if an error occurs
	 * @throws PropertyException if an error occurs
	 */
	@Override
	public synchronized void setPrefetchOnStopRegisters(Collection<IRegister> regs)
		throws RegisterException, PropertyException, DebugException
	{
		// Only Register instances are kept as hints, and other IRegister types are dropped
		// silently. The input order is preserved.
		m_prefetchOnStop = new ArrayList<Register>();
		for (IRegister r : regs)
		{
			// The hint list is rebuilt from scratch on every call, replacing any earlier list.
			if (r instanceof Register)
			{
				m_prefetchOnStop.add((Register) r);
			}
		}

		setupRegList();

	}

	/**
	 * Read a register value, using the cache when it is enabled.
	 * 
	 * @param register the register to read
	 * @param execContext the execution context
	 * @return the register value
	 */
	synchronized byte[] getRegisterValue(Register register, IExecutionContext execContext) throws DebugException, DebugException
	{
		// Only an explicit denial of read access rejects the read. A register with no read-access
		// property is treated as readable.
		if (register.getProperties().hasReadAccess() && !register.getProperties().getReadAccess())
		{
			throw new RegisterException(Messages.REGISTER_WRITE_ONLY.format(register.getName().getCanonicalName()));
		}

		byte[] value = null;

		// Attempt to get the register value from a cache first
		Cache<String> cache = getCacheForRegister(execContext, register);
		// A disabled or absent cache falls through to the direct target read below.
		if (null != cache && cache.isEnabled())
		{
			String regID = getRegisterDeviceName(register);

			value = cache.getValue(regID);

			if (null == value)
			{
				// Not cached, so read from the target ...
				value = getRegisterValueFromTarget(execContext, register);

				// ... and cache it
				cache.setValue(regID, value);
			}
		}

		// If there is no usable cache, read from the target now
		if (null == value)
		{
			value = getRegisterValueFromTarget(execContext, register);
		}

		return value;
	}
	
	private byte[] getRegisterValueFromTarget(IExecutionContext execContext, Register register) throws RegisterException, DebugException
	{
		try
		{
			// The execution context is selected before any device access, since every read below
			// goes to the device without naming a context.
			m_execContextSupport.setCurrentExecutionContext(execContext);

			byte[] result = null;

			// Attempt to read the register on stop prefetch
			result = readPrefetchOnStopRegister(execContext, register);

			// If the register has a prefetch group, try to do the more aggressive prefetch
			if ((null == result) && register.getProperties().hasCachePrefetch())
			{
				Collection<IRegister> group = register.getProperties().getCachePrefetch();

				// Reduce the group down to registers that are cacheable and readable
				Collection<IRegister> prefetchRegs = getPrefetchGroup(register, group);

				// Remove any registers that are currently in the cache
				removeCachedRegisters(execContext, prefetchRegs);

				result = readRegisterAndPrefetch(execContext, register, prefetchRegs);
			}

			if ((null == result) && (null != m_preReadRegSet))
			{
				// The requested register is removed so it is not read twice in the same list.
				m_preReadRegSet.remove(register);

				Collection<IRegister> prefetchRegs = getPrefetchGroup(register, m_preReadRegSet);

				// Remove any registers that are currently in the cache
				removeCachedRegisters(execContext, prefetchRegs);

				result = readRegisterAndPrefetch(execContext, register, prefetchRegs);

				// Clear pre-read registers structure after first use
				m_preReadRegSet = null;
			}

			// Last ditch attempt -- this handles cases where prefetch fails.
			if (null == result)
			{
				result = readSingleRegister(execContext, register);
			}

			return result;
		}
		catch (DTSLException e)
		{
			m_errorHandler.handleRDDIError(e);
			throw new RegisterException(
										Messages.REGISTER_READ_FAILED.format(register.getName().getCanonicalName()),
										e);
		}
	}

	/**
	 * Write a register value to the target and invalidate affected caches.
	 * 
	 * @param register the register to write
	 * @param data the new value
	 * @param execContext the execution context
	 * @throws DebugException
	 * @throws RegisterException
	 */
	synchronized void setRegisterValue(Register register, byte[] data, IExecutionContext execContext)
			throws RegisterException, DebugException
	{
		m_execContextSupport.setCurrentExecutionContext(execContext);

		// Size is in bits and data is in bytes. For example, a 32-bit register needs exactly 4
		// bytes.
		if (register.getSize() != (data.length * 8))
		{
			throw new RegisterException(Messages.REGISTER_SIZE_NOT_SUPPORTED.format(data.length * 8));
		}

		int[] value = byteArrayToIntArray(data);

		String regID = getRegisterDeviceName(register);

		// Mark simply the register as invalid
		getCoreRegsCache(execContext).clearValue(regID);

		// Mark any dependent registers as invalid
		RegisterProperties props = register.getProperties();
		if (props.hasCacheDependants())
		{
			Collection<IRegister> depRegs = props.getCacheDependants();
			for (IRegister r : depRegs)
			{
				r.clearCachedValue(execContext);
			}
		}

		// Writing any register in a cacheable group drops that context's whole group cache, not
		// just this register's entry.
		if (props.contains(RegisterBase.PARENT_GROUP))
		{
			RegisterFactory.RegisterGroup g = props.getProperty(RegisterBase.PARENT_GROUP);
			if (g.isCacheable())
			{
				// Clear entire cache if the register's group is cacheable
				getCPRegsCache(execContext).clear();
			}
		}

		// Writing a non-core register drops the memory-mapped register caches in every context.
		if (!register.isCoreRegister())
		{
			// Clear all memory register caches when writing a non-core register
			clearMemCaches();
		}

		try
		{
			writeRegister(regID, value);
		}
		catch (DTSLException e)
		{
			m_errorHandler.handleRDDIError(e);

			IFormattedMessage msg;
			// Error code 62 produces the not-supported message naming the device. Any other error
			// names the register.
			if ((e instanceof NativeException)
				&& (((NativeException) e).getRDDIErrorCode() == 62))
			{
				msg = Messages.REGISTER_WRITE_NOT_SUPPORTED.format(m_device.getName());
			}
			else
			{
				msg = Messages.REGISTER_WRITE_FAILED.format(register.getName().getName());
			}

			throw new RegisterException(msg, e);
		}
	}

	/**
	 * After reading a register we may want to prefetch some related registers.
	 * This group is refined to cacheable, readable registers that have a
	 * device name, excluding the requested register itself.
	 * 
	 * @param register the register that the client has asked us to read
	 * @param group the group of registers we might want to prefetch (and that
	 * "register" is part of)
	 * @return a refined list of registers, limited to those that we want to
	 * prefetch.
	 * @throws RegisterException
	 * @throws DebugException
	 */
	private Collection<IRegister> getPrefetchGroup(Register register, Collection<IRegister> group)
		throws RegisterException, DebugException
	{
		// A register qualifies only if it is cacheable, has a device name and is not denied read
		// access. The requested register is excluded by device name.
		Collection<IRegister> prefetchRegs = new ArrayList<IRegister>();
		String regID = getRegisterDeviceName(register);

		for (IRegister reg : group)
		{
			if (!isCacheable(reg))
			{
				continue;
			}

			// See if this cachable register can actually be read
			if (reg.getProperties().contains(Register.InternalProperties.DEVICE_NAME))
			{
				if (!reg.getProperties().hasReadAccess()
					|| reg.getProperties().getReadAccess())
				{
					// Register can be read
					String id = getRegisterDeviceName(reg);

					// Skip the requested register itself
					if (!id.equals(regID))
					{
						prefetchRegs.add(reg);
					}
				}
			}
		}

		return prefetchRegs;
	}

	/**
	 * Any register that is currently in the cache does not need to be read
	 * from the target.
	 * 
	 * @param execContext the current execution context.
	 * @param regs the set of registers to scan. Any registers in this set that
	 * have current/up-to-date values in the cache will be removed from the set.
	 * @throws RegisterException
	 * @throws DebugException
	 */
	private void removeCachedRegisters(IExecutionContext execContext, Collection<IRegister> regs)
		throws RegisterException, DebugException
	{
		// The list is modified in place through the iterator, so callers must pass a list they
		// own.
		Iterator<IRegister> iReg = regs.iterator();
		while (iReg.hasNext())
		{
			IRegister reg = iReg.next();
			Cache<String> cache = getCacheForRegister(execContext, reg);
			if (null != cache)
			{
				String id = getRegisterDeviceName(reg);
				if (cache.contains(id))
				{
					// Remove registers with valid cached values from this list
					iReg.remove();
				}
			}
		}
	}

	/**
	 * Construct a multi-register access list for the set of core registers
	 * we can efficiently access on a single stop. In order to provide register
	 * values from this operation we keep track of the order that they were
	 * written to the target handle.
	 * <p>
	 * Our code sets up the registers we expect the client to request. For
	 * efficiency we read other register too (in {@link #getRegisterValueFromTarget(IExecutionContext, Register)})
	 * and put them in the cache for use later.
	 * 
	 * @throws DebugException
	 * @throws RegisterException
	 */
	private void setupRegList() throws RegisterException, DebugException
	{
		List<IRegister> regList = new ArrayList<IRegister>();
		// The hint registers come first, followed by members of their prefetch groups that are not
		// already present. The order is therefore stable from call to call.
		regList.addAll(m_prefetchOnStop);

		for (Register r : m_prefetchOnStop)
		{
			if (r.getProperties().hasCachePrefetch())
			{
				Collection<IRegister> group = getPrefetchGroup(r, r.getProperties().getCachePrefetch());
				for (IRegister r2 : group)
				{
					if (!regList.contains(r2))
					{
						regList.add(r2);
					}
				}
			}
		}

		// Do not proceed if the hint is the same as the current reg list.
		if (!regList.isEmpty() && !regList.equals(m_regList))
		{
			try
			{
				synchronized (m_device)
				{
					int[] regIDs = new int[regList.size()];
					for (int i = 0; i < regIDs.length; i++)
					{
						m_log.debug("Adding register to reg list: " + regList.get(i).getName().getName()); //$NON-NLS-1$
						String devName = getRegisterDeviceName(regList.get(i));
						int id = m_device.getRegisterID(devName);
						regIDs[i] = id;
					}

					m_device.regSetList(0, regIDs, regIDs.length);

					// Save references to the IRegisters!
					m_regList = Collections.unmodifiableList(regList);
				}
			}
			catch (DTSLException e)
			{
				m_errorHandler.handleRDDIError(e);

				// Error code 62: treat register lists as not supported and return.
				if ((e instanceof NativeException)
					&& (((NativeException) e).getRDDIErrorCode() == 62))
				{
					// Empty reg list.
					m_regList = Collections.unmodifiableList(new ArrayList<IRegister>());
					// Correct the hint list.
					m_prefetchOnStop = Collections.unmodifiableList(new ArrayList<Register>());
					return;
				}

				throw new RegisterException(Messages.REGISTER_SETUP_FAILED, e);
			}
		}
	}

	/**
	 * Read the register list values collected at stop. The passed register
	 * has its value returned; the other registers in the list are stored in
	 * the core register cache when they are cacheable.
	 * 
	 * @param execContext the current execution context
	 * @param register the register that the client wants to access
	 * @return the value of the register, or null if it could not be read.
	 * @throws DebugException
	 * @throws DTSLException
	 */
	private byte[] readPrefetchOnStopRegList(IExecutionContext execContext, IRegister register)
		throws DTSLException, DebugException
	{
		byte[] results = null;

		// Fetch the execution status together with the register list values.
		try
		{
			// status: state, cause, detail, trip page and trip address
			int[] state = new int[1];
			int[] cause = new int[1];
			long[] detail = new long[1];
			long[] tripPage = new long[1];
			long[] tripAddress = new long[1];

			int[] regListLen = new int[1];
			regListLen[0] = m_regList.size();

			int[] regValues = new int[m_regList.size()];
			m_device.getExecStatusRegs(state,
				cause,
				detail,
				tripPage,
				tripAddress,
				regListLen,
				regValues);

			// We use the returned length to determine if the operation was
			// successful - if it isn't as long as the values array, skip
			// the results processing.
			if (regListLen[0] == regValues.length)
			{
				// Using the saved list of registers we set up in setupRegList
				// parse the returned array and store information into the cache.
				int i = 0;
				String targetID = getRegisterDeviceName(register);
				// Index i lines up with regValues only because m_regList holds the exact order
				// passed to regSetList in setupRegList.
				for (IRegister r : m_regList)
				{
					String id = getRegisterDeviceName(r);

					// Rather than duplicate code we make the returned array look
					// like the usual Integer[] returned by readRegister calls.
					final Integer[] temp = new Integer[1];
					temp[0] = regValues[i];

					if (m_log.isDebugEnabled())
					{
						m_log.debug("Using precollected value " + HexNumberHelper.toHexString(regValues[i]) + " for register " + r.getName()); //$NON-NLS-1$ //$NON-NLS-2$
					}

					byte[] data = intArrayToByteArray(temp, r.getSize());

					// Store result in the cache, if the register is to be cached
					// because that might not always be the case. We return the
					// value for "register" even if it isn't to be cached.
					if (id.equals(targetID))
					{
						results = data;
					}
					else
					{
						Cache<String> cache = getCacheForRegister(execContext, r);
						if (null != cache)
						{
							getCoreRegsCache(execContext).setValue(id, data);
						}
					}
					i++;
				}
			}
		}
		catch (NativeException e)
		{
			// Codes 58 and 65 propagate to the caller. Every other native error yields null, so
			// the caller tries the next read strategy.
			switch (e.getRDDIErrorCode())
			{
			// Propagate errors that we want to see.
			case 58:
			case 65:
				throw e;
				// All other errors return null indicating error.
			default:
				break;
			}
		}

		return results;
	}

	/**
	 * Read a register that we previously setup for on stop prefetching. To
	 * read the actual value we will call readPrefetchOnStopRegList.
	 * 
	 * @param execContext the current execution context
	 * @param r the register that the client wants to access
	 * @return the value of the given register
	 * @throws RegisterException
	 * @throws DebugException
	 * @throws DTSLException
	 */
	private byte[] readPrefetchOnStopRegister(IExecutionContext execContext, IRegister r) throws RegisterException, DebugException, DTSLException
	{
		byte[] regValue = null;

		if (m_regList.contains(r))
		{
			regValue = readPrefetchOnStopRegList(execContext, r);
		}
		// The register is on the prefetch list but not in the register list, so rebuild it
		else if (m_prefetchOnStop.contains(r))
		{
			// The list is only rebuilt here and the method returns null, so this call's value
			// comes from the later read paths in getRegisterValueFromTarget.
			setupRegList();
		}
		else if (!m_prefetchOnStop.isEmpty())
		{
			// If the register's prefetch group contains a prefetch-on-stop
			// register, rebuild the register list.
			if (r.getProperties().hasCachePrefetch())
			{
				Collection<IRegister> prefetch = r.getProperties().getCachePrefetch();

				for (IRegister p : m_prefetchOnStop)
				{
					if (prefetch.contains(p))
					{
						// One matching hint register is enough to rebuild the list, so the loop
						// stops there.
						setupRegList();
						break;
					}
				}
			}
		}

		return regValue;
	}

	/**
	 * Read a register together with its prefetch registers, caching the
	 * values of the prefetch registers.
	 * 
	 * @param execContext the current execution context
	 * @param reg the register to read
	 * @param prefetchRegs the registers to read along with it
	 * @return the value of reg, or null if the read failed
	 * @throws DebugException
	 * @throws DTSLException
	 */
	private byte[] readRegisterAndPrefetch(IExecutionContext execContext, IRegister reg, Collection<IRegister> prefetchRegs) throws DebugException, DTSLException
	{
		byte[] result = null;

		try
		{
			List<IRegister> regs = new ArrayList<IRegister>();
			regs.add(reg);
			regs.addAll(prefetchRegs);

			List<Integer[]> values = readRegisters(execContext, regs);
			// Element 0 is always reg itself, because it was added to regs first.
			result = intArrayToByteArray(values.get(0), reg.getSize());

			for (int i = 1; i < regs.size(); i++)
			{
				IRegister p = regs.get(i);
				String id = getRegisterDeviceName(p);
				byte[] data = intArrayToByteArray(values.get(i), p.getSize());

				Cache<String> cache = getCacheForRegister(execContext, p);
				// cache is not null here because every prefetch register has passed isCacheable in
				// getPrefetchGroup, which uses the same rule as getCacheForRegister.
				cache.setValue(id, data);
			}
		}
		catch (NativeException e)
		{
			// Codes 58 and 65 propagate to the caller. Any other native error returns null so that
			// readSingleRegister is tried instead.
			switch (e.getRDDIErrorCode())
			{
			// Propagate errors that we want to see.
			case 58:
			case 65:
				throw e;
				// All other errors return null indicating error.
			default:
				break;
			}
		}

		return result;
	}

	/**
	 * Read a single register from the target
	 * 
	 * @param execContext - The execution context.
	 * @param r The register to read.
	 * @return The value read.
	 * @throws DebugException
	 * @throws DTSLException
	 */
	private byte[] readSingleRegister(IExecutionContext execContext, final IRegister r) throws DebugException, DTSLException
	{
		List<Integer[]> values = readRegisters(execContext, new ArrayList<IRegister>()
		{
			{
				add(r);
			}
		});

		return intArrayToByteArray(values.get(0), r.getSize());
	}

	/**
	 * Read many registers from the target. A list of registers are read in a single
	 * RDDI call.
	 * 
	 * @param execContext - The execution context.
	 * @param regs The list of registers to read.
	 * @return the values of the registers, one 32-bit word array per register
	 * @throws DebugException
	 * @throws DTSLException
	 */
	private List<Integer[]> readRegisters(IExecutionContext execContext, List<IRegister> regs) throws DebugException, DTSLException
	{
		synchronized (m_device)
		{
			List<Integer> regIDList = new ArrayList<Integer>();
			for (IRegister r : regs)
			{
				String regName = getRegisterDeviceName(r);
				int id = m_device.getRegisterID(regName);
				// This is the size rounded up to whole 32-bit words. A 64-bit register gives 2 and
				// a 40-bit register also gives 2. Wider registers are read as consecutive IDs
				// starting at the register's own ID.
				int numRegs = (r.getSize() / 32) + ((r.getSize() % 32) > 0 ? 1 : 0);

				for (int i = 0; i < numRegs; i++)
				{
					regIDList.add(id + i);
				}
			}
			int[] regIDs = new int[regIDList.size()];
			for (int i = 0; i < regIDList.size(); i++)
			{
				regIDs[i] = regIDList.get(i);
			}

			int[] regData = new int[regIDList.size()];

			// regData is filled in the same order as regIDs, so the second loop must consume words
			// in exactly the order the first loop added IDs.
			m_device.regReadList(regIDs, regData);

			List<Integer[]> results = new ArrayList<Integer[]>();
			int outPos = 0;

			for (IRegister r : regs)
			{
				// This must match the word count used when building regIDs, otherwise outPos
				// drifts onto the next register's words.
				int numRegs = (r.getSize() / 32) + ((r.getSize() % 32) > 0 ? 1 : 0);
				Integer[] value = new Integer[numRegs];
				for (int i = 0; i < numRegs; i++)
				{
					value[i] = regData[outPos++];
				}

				m_log.debug("Read register " + r.getName() + ", value = " + HexNumberHelper.toHexString(value[0])); //$NON-NLS-1$ //$NON-NLS-2$

				results.add(value);
			}

			return results;
		}
	}

	/**
	 * Write a register. The register value is written to the target.
	 * 
	 * @param devName the device specific name of the register.
	 * @param val the new value.
	 * @throws DTSLException
	 */
	private void writeRegister(String devName, int[] val) throws DTSLException
	{
		synchronized (m_device)
		{
			if (m_log.isDebugEnabled())
			{
				m_log.debug("Setting register " + devName + " to " + HexNumberHelper.toHexString(val[0])); //$NON-NLS-1$ //$NON-NLS-2$
			}

			int id = m_device.getRegisterID(devName);
			m_device.regWriteBlock(id, val.length, val);
		}
	}

	synchronized byte[] readMemRegister(IExecutionContext execContext, MemoryMappedRegister reg) throws MemoryException, DebugException
	{
		byte[] value = null;
		IAddress address = reg.registerAddress();
		int size = reg.getSize();

		// On a hit, the cached value is already byte-reversed and is returned without reversing
		// again.
		if (getMemRegsCache(execContext).isEnabled())
		{
			value = getMemRegsCache(execContext).getValue(address);
			if (null == value)
			{
				if (m_log.isDebugEnabled())
				{
					m_log.debug("Cache miss for " + address.toString()); //$NON-NLS-1$
				}

				if (null != m_preReadRegSet)
				{
					// The pre-read set is used once and then cleared, whether or not the prefetch
					// succeeded. The register itself is removed so it is not read twice.
					m_preReadRegSet.remove(reg);
					Collection<IRegister> prefetchRegCollection = new ArrayList<IRegister>();
					prefetchRegCollection.addAll(m_preReadRegSet);

					Collection<IRegister> prefetchRegs = getMemPrefetchGroup(execContext, reg, prefetchRegCollection);

					value = readMemRegisterAndPrefetch(execContext, reg, prefetchRegs);

					// Clear pre-read registers structure after first use
					m_preReadRegSet = null;
				}

				// Last ditch attempt -- this is same as reading single if prefetch fails
				if (null == value)
				{
					// The length argument is the register size in bytes, for example 4 for a
					// 32-bit register.
					value = m_memAccess.readMemory(execContext, address, size / 8, size, false);
				}

				if (null != value)
				{
					// Memory values are reversed in place before caching. The cache therefore
					// holds reversed byte order.
					ByteManipulator.reverseEndian(size / 8, value);
					getMemRegsCache(execContext).setValue(address, value);
				}
			}
			else
			{
				if (m_log.isDebugEnabled())
				{
					m_log.debug("Cache hit for " + address.toString()); //$NON-NLS-1$
				}
			}
		}
		else
		{
			value = m_memAccess.readMemory(execContext, address, size / 8, size, false);
			if (null != value)
			{
				ByteManipulator.reverseEndian(size / 8, value);
			}
		}

		return value;
	}

	private Collection<IRegister> getMemPrefetchGroup(IExecutionContext execContext, IRegister register,
		Collection<IRegister> group)
		throws RegisterException, DebugException
	{
		// A register is skipped if it has no address, shares the requested register's address, is
		// already cached, or is explicitly denied read access.
		Collection<IRegister> prefetchRegs = new ArrayList<IRegister>();
		Cache<IAddress> cache = getMemRegsCache(execContext);

		for (IRegister r : group)
		{
			IAddress addr = r.registerAddress();
			if (null == addr)
			{
				continue;
			}

			// Skip registers that cannot be read
			if (!r.getProperties().hasReadAccess() || r.getProperties().getReadAccess())
			{
				if (!addr.equals(register.registerAddress()) && !cache.contains(addr))
				{
					prefetchRegs.add(r);
				}
			}
		}

		return prefetchRegs;
	}

	/**
	 * Read a memory mapped register together with its prefetch registers,
	 * combining contiguous reads and caching the prefetched values.
	 * 
	 * @param execContext the current execution context
	 * @param reg the register to read
	 * @param prefetchRegs the registers to read along with it
	 * @return the value of reg
	 * @throws DebugException
	 */
	private byte[] readMemRegisterAndPrefetch(IExecutionContext execContext, MemoryMappedRegister reg, Collection<IRegister> prefetchRegs) throws DebugException
	{
		byte[] result = null;

		List<IRegister> regs = new ArrayList<IRegister>();
		regs.add(reg);
		regs.addAll(prefetchRegs);

		// Contiguous registers can only be merged into one read once the list is sorted by
		// address.
		Collections.sort(regs, new Comparator<IRegister>()
		{
			@Override
			public int compare(IRegister r1, IRegister r2)
			{
				try
				{
					return r1.registerAddress().compareTo(r2.registerAddress());
				}
				catch (DebugException e)
				{
					return 0;
				}
			}
		});

		// Group contiguous operations into the same read op
		List<MemoryAccess.MemReadOp> ops = new ArrayList<MemoryAccess.MemReadOp>();
		MemoryAccess.MemReadOp op = null;
		// A register joins the current op only if it starts exactly where the op ends and has the
		// same access width. For example, 32-bit registers at 0x1000, 0x1004 and 0x1008 become one
		// op of 12 bytes. A 16-bit register at 0x100C then starts a new op.
		for (IRegister r : regs)
		{
			boolean canCombine = true;
			if (null == op
				|| (!r.registerAddress().equals(op.address.addOffset(op.size)))
				|| (r.getSize() != op.accessWidth))
			{
				canCombine = false;
			}

			if (!canCombine)
			{
				// Add last op to op list and create a new one
				op = new MemoryAccess.MemReadOp(r.registerAddress(), (r.getSize() / 8), r.getSize());
				ops.add(op);
			}
			else
			{
				op.size += r.getSize() / 8;
			}
		}

		byte[][] values = m_memAccess.readMemory(execContext, ops);

		// Parse the returned data, caching values and grab the value
		// for the requested register
		Cache<IAddress> cache = getMemRegsCache(execContext);

		// The iterator walks regs in the same sorted order used to build ops, and each op covers a
		// run of consecutive registers, so the j-th slice of values[i] always belongs to the next
		// register from the iterator.
		Iterator<IRegister> regIterator = regs.iterator();

		for (int i = 0; i < ops.size(); i++)
		{
			op = ops.get(i);
			// With the example above, bytesPerReg is 4 and regsThisOp is 12 / 4 = 3.
			int bytesPerReg = op.accessWidth / 8;
			int regsThisOp = op.size / bytesPerReg;
			for (int j = 0; j < regsThisOp; j++)
			{
				byte[] val = new byte[op.accessWidth / 8];
				System.arraycopy(values[i], j * bytesPerReg, val, 0, bytesPerReg);

				IRegister r = regIterator.next();

				if (r == reg)
				{
					result = val;
				}
				else
				{
					IAddress addr = r.registerAddress();
					// Only prefetched values are byte-reversed here, because they go straight into
					// the cache. The requested register's value is returned in target order, and
					// readMemRegister reverses it before caching and returning it.
					ByteManipulator.reverseEndian(bytesPerReg, val);
					cache.setValue(addr, val);
				}
			}
		}

		return result;
	}

	void writeMemRegister(IExecutionContext execContext, IAddress address, int size, byte[] value)
		throws MemoryException, DebugException
	{
		// This reverses the caller's array in place, so the caller's value is altered after the
		// call.
		ByteManipulator.reverseEndian(size / 8, value);

		m_memAccess.writeMemory(execContext, address, value, size, false);

		// We modified the values in memory, so notify listeners.
		if (null != m_connection)
		{
			try
			{
				IEventSource eventSource = m_connection.getEventSource();

				if (null != eventSource)
				{
					eventSource.sendEvent(new MemoryWriteEvent(m_connection, execContext));
				}
			}
			catch (FeatureNotSupportedException e)
			{
				// Ignore this.
			}
		}
	}

	private byte[] intArrayToByteArray(Integer[] integers, int size)
	{
		byte[] data = new byte[size / 8];

		for (int valueIndex = 0; valueIndex < integers.length; valueIndex++)
		{
			// Words are laid out from the end of the array backwards, so word 0 is the least
			// significant. For size 64 and words {0x11223344, 0x55667788}, data is 55 66 77 88 11
			// 22 33 44. When size is not a multiple of 32, the loop bound drops the high bytes of
			// the last word. For example, size 16 keeps only the low two bytes of word 0.
			int dataOffset = data.length - ((valueIndex * 4) + 1);
			for (int byteIndex = 0; (byteIndex < 4) && ((dataOffset - byteIndex) >= 0); byteIndex++)
			{
				data[dataOffset - byteIndex] = (byte) ((integers[valueIndex] >>> (8 * byteIndex)) & 0xFF);
			}
		}

		return data;
	}

	private int[] byteArrayToIntArray(byte[] data)
	{
		// This is the inverse of intArrayToByteArray, with the number of words rounded up. For 6
		// bytes it gives 2 words: word 0 is built from bytes 2..5 and word 1 from bytes 0..1. Byte
		// 5 is the least significant byte of word 0.
		int[] value = new int[(data.length / 4) + ((data.length % 4) > 0 ? 1 : 0)];

		for (int valueIndex = 0; valueIndex < value.length; valueIndex++)
		{
			int dataOffset = data.length - ((valueIndex * 4) + 1);
			value[valueIndex] = 0;
			for (int byteIndex = 0; (byteIndex < 4) && ((dataOffset - byteIndex) >= 0); byteIndex++)
			{
				value[valueIndex] |= ((data[dataOffset - byteIndex] & 0xFF) << (8 * byteIndex));
			}
		}

		return value;
	}

	/**
	 * Find the specified register.
	 * 
	 * @param name the register name.
	 * @return the IRegister object for the named register.
	 * @throws DebugException if the register cannot be located.
	 */
	@Override
	public synchronized RegisterBase getRegister(String name) throws DebugException
	{
		RegisterBase reg = null;

		RegisterFactory.RegisterGroup regs = getRegisters();
		if (null != regs)
		{
			reg = regs.search(name);
		}

		if (null == reg)
		{
			throw new DebugException(Messages.REGISTER_NOT_SUPPORTED.format(name, m_device.getName()));
		}

		return reg;
	}

	/**
	 * Reset the target register description and rebuild the registers from it.
	 * 
	 * @param targetRegs the target register description
	 * @throws DebugException 
	 */
	public void readTCFs(DeviceRegisterInfo targetRegs) throws DebugException
	{
		// Clear cached data so the next registers call triggers creation
		m_registers = null;

		m_regFactory.resetTargetRegisters(targetRegs);
		m_registers = getRegisters();
	}

	private ContextCache getContextCache(IExecutionContext context)
	{
		ContextCache contextCache = m_contextCaches.get(context);
		if (contextCache == null)
		{
			// A new context's caches start with the current global enabled state.
			contextCache = new ContextCache();

			contextCache.coreRegsCache.setEnabled(m_cachesEnabled);
			contextCache.cpRegsCache.setEnabled(m_cachesEnabled);
			contextCache.memRegsCache.setEnabled(m_cachesEnabled);

			m_contextCaches.put(context, contextCache);
		}
		return contextCache;
	}

	private Cache<String> getCoreRegsCache(IExecutionContext context)
	{
		return getContextCache(context).coreRegsCache;
	}

	private Cache<String> getCPRegsCache(IExecutionContext context)
	{
		return getContextCache(context).cpRegsCache;
	}

	private Cache<IAddress> getMemRegsCache(IExecutionContext context)
	{
		return getContextCache(context).memRegsCache;
	}

	@Override
	public synchronized void disableCaches()
	{
		// Disabling keeps the stored data without serving it. The next enable clears it.
		m_cachesEnabled = false;

		for (ContextCache c : m_contextCaches.values())
		{
			c.coreRegsCache.setEnabled(false);
			c.cpRegsCache.setEnabled(false);
			c.memRegsCache.setEnabled(false);
		}
	}

	@Override
	public synchronized void enableCaches()
	{
		m_cachesEnabled = true;

		for (ContextCache c : m_contextCaches.values())
		{
			c.coreRegsCache.setEnabled(true);
			c.cpRegsCache.setEnabled(true);
			c.memRegsCache.setEnabled(true);
		}
	}

	@Override
	public synchronized void clearCaches()
	{
		for (ContextCache c : m_contextCaches.values())
		{
			c.coreRegsCache.clear();
			c.cpRegsCache.clear();
			c.memRegsCache.clear();
		}
	}

	@Override
	public synchronized void clearCaches(IExecutionContext context)
	{
		ContextCache contextCache = m_contextCaches.get(context);

		if (contextCache != null)
		{
			contextCache.coreRegsCache.clear();
			contextCache.cpRegsCache.clear();
			contextCache.memRegsCache.clear();
		}
	}

	@Override
	public void removeExecutionContext(IExecutionContext context)
	{
		// This drops all cached values for the context. A later access creates fresh caches for
		// it.
		m_contextCaches.remove(context);
	}

	private void clearMemCaches()
	{
		for (ContextCache c : m_contextCaches.values())
		{
			c.memRegsCache.clear();
		}
	}

	private String getRegisterDeviceName(IRegister reg) throws RegisterException, PropertyException, DebugException
	{
		return reg.getProperties().getProperty(Register.InternalProperties.DEVICE_NAME);
	}

	private boolean isCacheable(IRegister r) throws RegisterException, DebugException
	{
		boolean cacheable = false;

		// Registers that are cacheable and not volatile go in the core cache. Other registers
		// qualify only through a cacheable parent group, whose registers go in the group cache.
		// All other registers are never cached.
		if (r.getProperties().hasCachable() && !r.getProperties().hasVolatile())
		{
			cacheable = true;
		}
		else if (r.getProperties().contains(RegisterBase.PARENT_GROUP))
		{
			RegisterFactory.RegisterGroup g = r.getProperties().getProperty(RegisterBase.PARENT_GROUP);
			if (g.isCacheable())
			{
				cacheable = true;
			}
		}

		return cacheable;
	}

	private Cache<String> getCacheForRegister(IExecutionContext context, IRegister r) throws RegisterException, DebugException
	{
		Cache<String> cache = null;
		if (r.getProperties().hasCachable() && !r.getProperties().hasVolatile())
		{
			cache = getCoreRegsCache(context);
		}
		else if (r.getProperties().contains(RegisterBase.PARENT_GROUP))
		{
			RegisterFactory.RegisterGroup g = r.getProperties().getProperty(RegisterBase.PARENT_GROUP);
			if (g.isCacheable())
			{
				cache = getCPRegsCache(context);
			}
		}

		return cache;
	}

	void clearCPRegsCache(IExecutionContext context)
	{
		getCPRegsCache(context).clear();
	}

	void clearCoreRegsCacheValue(IExecutionContext context, IRegister reg)
	{
		// A failure to look up the device name is ignored, leaving nothing to clear.
		try
		{
			getCoreRegsCache(context).clearValue(getRegisterDeviceName(reg));
		}
		catch (DebugException e)
		{
			// Ignored
		}
	}

	void preReadRegisters(Set<IRegister> registers)
	{
		// The set is copied because reads remove entries from it, and this keeps the caller's set
		// unchanged.
		m_preReadRegSet = new HashSet<IRegister>();
		m_preReadRegSet.addAll(registers);
	}
}
