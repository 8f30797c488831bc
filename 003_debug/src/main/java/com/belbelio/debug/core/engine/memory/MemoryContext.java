package com.belbelio.debug.core.engine.memory;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.memory.IMemoryAreaTable;
import com.belbelio.debug.core.interfaces.memory.IMemoryContext;
import com.belbelio.debug.core.interfaces.memory.IMemoryManager;
import com.belbelio.debug.core.interfaces.memory.RegionTableProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 *	Implementation of IMemoryContext
 *
 */
public class MemoryContext implements IMemoryContext
{
	/*
	 * The table of memory regions
	 */
	protected IMemoryAreaTable<RegionTableProperties> regionTable = null;

	/*
	 * Object handling memory read/write requests
	 */
	protected IMemoryManager memoryManager = null;

	/*
	 * The connection on which it operates
	 */
	protected IConnectionPrivateImplementation connection = null;

	/*
	 * The byte order that has been set explicitly, if any.
	 */
	private ByteOrder byteOrder = null;

	public MemoryContext() throws PropertyException, DebugException
	{
		// Starts with an empty region table; the memory manager and connection stay null until
		// connect.
		cleanup();
	}

	public void connect(IConnection connection, ConnectionProperties connectProperties) throws DebugException
	{
		if (connection instanceof IConnectionPrivateImplementation)
		{
			// Stored before setUpMemoryManager because the new MemoryManager and table provider
			// are built from it.
			this.connection = (IConnectionPrivateImplementation) connection;
			setUpMemoryManager(connectProperties);
		}
		else
		{
			throw new DebugException(Messages.INVALID_CONNECTION_PARAMETERS.format(""));
		}
	}

	/**
	 * Sets up the memory manger. Override this if you wish to use your own memory table/memory manager
	 *
	 * @param connectProperties
	 * @throws DebugException
	 */
	protected void setUpMemoryManager(ConnectionProperties connectProperties) throws DebugException
	{
		// An existing manager, set by a subclass or a previous connect, is reused rather than
		// replaced.
		if (memoryManager == null)
		{
			memoryManager = new MemoryManager(connection);
		}

		try
		{
			// Next of all get the memory table from the target
			DefaultMemoryTableProvider memoryTableProvider = new DefaultMemoryTableProvider(connection);
			// A target without a memory table still connects, because FeatureNotSupportedException
			// is ignored below.
			memoryTableProvider.provideProperties(null);
		}
		catch (FeatureNotSupportedException e)
		{
			// don't care at this point
		}
	}

	public void cleanup()
	{
		// Only the region table is reset; the memory manager and any explicit byte order are kept.
		regionTable = new MemoryMap<RegionTableProperties>();
	}

	public void destroy()
	{
		memoryManager = null;
	}

	public IMemoryAreaTable<RegionTableProperties> getRegionTable()
	{
		return regionTable;
	}

	public IMemoryManager getMemoryManager()
	{
		return memoryManager;
	}

	public ByteOrder getMemoryByteOrder(IExecutionContext execContext, IAddress address) throws DebugException
	{
		// Precedence is the explicit byte order, then the BYTE_ORDER property of the region
		// holding the address, then the target, which needs connect to have run. A null address
		// skips the region lookup.
		if (byteOrder == null)
		{
			if (address != null)
			{
				//check to see if this address is mapped to a memory region and get the byte order from that
				RegionTableProperties properties = regionTable.find(address);
				if (properties != null)
				{
					if (properties.contains(RegionTableProperties.BYTE_ORDER))
					{
						return  properties.getProperty(RegionTableProperties.BYTE_ORDER);
					}
				}

			}

			//byte order has not been set, so go to the target
			return connection.getTargetAbstraction().getMemoryByteOrder(execContext, address);
		}
		return byteOrder;
	}

	/**
	 *	Sets the byte order of the reading/writing from the memory
	 *	When an attempt to read/write a memory location will be done, the set value for byte order will be used
	 *	NOTE: calling this method and setting the byte order of the memory look ups will cause the target to not be queried for byte order again.
	 * @param byteOrder The input byte order
	 */
	public void setByteOrder(ByteOrder byteOrder)
	{
		// Passing null drops the explicit order, so lookups go back to the region table and the
		// target.
		this.byteOrder = byteOrder;
	}

	/**
	 * Returns true if the byte order has been set explicitly by the user (and thus will not be updated after target modes change)
	 * @return true if the byte order has been set explicitly (using setByteOrder) false otherwise
	 */
	public boolean isByteOrderUserDefined()
	{
		if (this.byteOrder != null)
		{
			return true;
		}
		return false;
	}

}
