/*
 * Keeps an ordered list that pairs each address space with a memory accessor. Position 0 is always
 * a built-in accessor that forwards every memory operation to the IDebug object, using the stored
 * device number. Accessors added later get an IAddressSpace from the factory that passes most
 * queries on to them. Each space created by the factory takes the next ID, and the default entry
 * is added first, so a space's ID equals its position in the list. getAccess looks up an accessor
 * by that position, and getAddressSpaces returns every space except the default one.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IAddressSpace;
import com.belbelio.debug.dtsl.interfaces.IMemoryParametersInfo;
import com.belbelio.debug.dtsl.nativelayer.NativeException;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.RDDIException;
import com.belbelio.rddi.RDDI_ACC_SIZE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility class for filtering different address spaces to different DSTL accessors.
 */
public class AddressFilterAdapter
{
	/**
	 * The debug interface used by the default accessor; m_device is passed as the first argument
	 * of each of its calls.
	 */
	private IDebug m_debug;
	protected int m_device;

	/**
	 * Pairs a space with the accessor it maps to; the private fields are still read directly by
	 * the enclosing class.
	 */
	public static class AccessorStore
	{

		public AccessorStore(IAddressSpace space, IMemoryAccess acc)
		{
			this.memory = acc;
			this.space = space;
		}

		private IAddressSpace space;
		private IMemoryAccess memory;
	}

	/**
	 * Position 0 holds the default entry, and position n holds the space whose getID() returns n.
	 */
	private List<AccessorStore> accessors = new ArrayList<AccessorStore>();
	private AddressSpaceFactory addressSpaceFactory = new AddressSpaceFactory();

	/**
	 * Builds IAddressSpace views over accessors and numbers them from the lastIndex counter.
	 */
	static class AddressSpaceFactory
	{
		private AddressSpaceFactory()
		{
		}

		private IAddressSpace getAddressSpace(final IMemoryAccess accessor)
		{
			return new IAddressSpace()
			{
				// Takes the current counter and then increments it, so the first space created
				// gets 0, the next gets 1, and so on.
				private int index = lastIndex++;

				@Override
				public String getPrefix()
				{
					return accessor.getPrefix();
				}

				@Override
				public long getMinimumAddress()
				{
					return 0;
				}

				// Maps the accessor's address width to its highest address: 32 gives 0xFFFFFFFF,
				// 40 gives 0xFFFFFFFFFF and 64 sets all bits. A null accessor counts as 32 bits,
				// and any other width, such as 48, falls back to the 32-bit maximum.
				@Override
				public long getMaximumAddress()
				{
					int busWidth = 32;
					if (accessor != null)
						busWidth = accessor.getAddressWidth();
					switch (busWidth)
					{
					case 32:
						return 0xFFFFFFFFL;
					case 40:
						return 0xFFFFFFFFFFL;
					case 64:
						return 0xFFFFFFFFFFFFFFFFL;
					}
					return 0xFFFFFFFFL;
				}

				@Override
				public int getID()
				{
					return index;
				}

				@Override
				public String getDescription()
				{
					return accessor.getDescription();
				}

				@Override
				public boolean isVerifiableOnWrite()
				{
					return accessor.isVerifiableOnWrite();
				}

				@Override
				public boolean getHardwareBreakpointAccess()
				{
					return accessor.getHardwareBreakpointAccess();
				}

				@Override
				public boolean getSoftwareBreakpointAccess()
				{
					return accessor.getSoftwareBreakpointAccess();
				}

				@Override
				public boolean getCanReadWhileExecuting()
				{
					return accessor.getCanReadWhileExecuting();
				}

				@Override
				public boolean getCanWriteWhileExecuting()
				{
					return accessor.getCanWriteWhileExecuting();
				}

				// A null accessor (the default entry) reports a 32-bit width and blank parameters
				// instead of querying anything.
				@Override
				public int getAddressWidth()
				{
					if (accessor == null)
						return 32;
					return accessor.getAddressWidth();
				}

				@Override
				public IMemoryParametersInfo getAdditionalParameters()
				{
					if (accessor == null)
						return new BlankMemoryParameterInfo();
					return accessor.getAdditionalParameters();
				}
			};
		}

		/**
		 * Shared by every space this factory creates; each adapter makes its own factory, so
		 * numbering starts at 0 for each adapter.
		 */
		int lastIndex = 0;
	}

	/**
	 * Maintain a list of address spaces mapped to DSTL memory accessors. The
	 * object must always keep the space at index 0 available as the device's
	 * default memory accessor
	 * 
	 * @param defaultDevice                default DSTL device to use for generic
	 *                                     access (eg specified as 0)
	 * @param deviceNo the device No
	 */
	public AddressFilterAdapter(final IDebug defaultDevice, int deviceNo)
	{
		// Passes an empty list, so only the default entry at position 0 exists until add is
		// called.
		this(defaultDevice, Collections.<IMemoryAccess> emptyList(), deviceNo);
	}

	/**
	 * Maintain a list of address spaces mapped to DSTL memory accessors.
	 * 
	 * @param debugAccess base access
	 * @param memAccessors  the list of memory accessors retrieved from memory
	 *                      filters
	 * @param deviceNo the device No
	 */
	public AddressFilterAdapter(final IDebug debugAccess, final List<IMemoryAccess> memAccessors, int deviceNo)
	{
		m_debug = debugAccess;
		m_device = deviceNo;
		// The default entry must be added before any other so that it takes position 0 and ID 0.
		// Its space is built from null, so width and parameters come from the null fallbacks
		// rather than from this accessor.
		accessors.add(new AccessorStore(addressSpaceFactory.getAddressSpace(null), new IMemoryAccess()
		{

			// Each memory operation below inserts m_device before the caller's arguments and
			// rethrows RDDIException as NativeException, so callers only see DTSLException.
			@Override
			public void memWrite(long page,
					long address,
					RDDI_ACC_SIZE size,
					int accRule,
					boolean verify,
					int count,
					byte[] pDataIn) throws DTSLException
			{
				try 
				{
					m_debug.memWrite(m_device, page, address, size, accRule, verify, count, pDataIn);
				} 
				catch (RDDIException e) 
				{
					throw new NativeException(e);
				}
			}

			@Override
			public void memRead(long page, long address, RDDI_ACC_SIZE size, int accRule, int count, byte[] pDataOut) throws DTSLException
			{
				try 
				{
					m_debug.memRead(m_device, page, address, size, accRule, count, pDataOut);
				} 
				catch (RDDIException e) 
				{
					throw new NativeException(e);
				}
			}

			@Override
			public void memReadList(int accRule, IDebug.MemReadOp[] pMemReadList) throws DTSLException
			{
				try
				{
					m_debug.memReadList(m_device, accRule, pMemReadList);
				} 
				catch (RDDIException e) 
				{
					throw new NativeException(e);
				}
			}

			@Override
			public void memReadListEx(int accRule, IDebug.MemReadOpEx[] pMemReadListEx) throws DTSLException
			{
				try
				{
					m_debug.memReadListEx(m_device, accRule, pMemReadListEx);
				} 
				catch (RDDIException e) 
				{
					throw new NativeException(e);
				}
			}

			@Override
			public void memDownload(long page,
					long address,
					RDDI_ACC_SIZE size,
					int accRule,
					boolean verify,
					int count,
					byte[] pDataIn) throws DTSLException
			{
				try 
				{
					m_debug.memDownload(m_device, page, address, size, accRule, verify ,count , pDataIn);
				} 
				catch (RDDIException e) 
				{
					throw new NativeException(e);
				}
				
			}

			@Override
			public void memDownloadEnd(int[] pErrorValue, long[] pErrorPage, long[] pErrorAddr, long[] pErrorOffset) throws DTSLException
			{
				try 
				{
					m_debug.memDownloadEnd(m_device, pErrorValue, pErrorPage, pErrorAddr, pErrorOffset);
				} 
				catch (RDDIException e) 
				{
					throw new NativeException(e);
				}
				
			}

			@Override
			public void memFill(long startPage,
					long startAddress,
					RDDI_ACC_SIZE accessSize, 
					int accRule, 
					boolean scramble, 
					int elementCount, 
					long dataVal) throws DTSLException
			{
				try 
				{
					m_debug.memFill(m_device, startPage, startAddress, accessSize, accRule, scramble, elementCount, dataVal);
				} 
				catch (RDDIException e) 
				{
					throw new NativeException(e);
				}
			}

			@Override
			public void memCopy(long sourcePage,
					long sourceAddr,
					RDDI_ACC_SIZE accessSize,
					int accRule,
					boolean scramble,
					int byteCopySize,
					long destPage,
					long destAddr) throws DTSLException
			{
				try 
				{
					m_debug.memCopy(m_device, sourcePage, sourceAddr, accessSize, accRule, scramble, byteCopySize, destPage, destAddr);
				} 
				catch (RDDIException e) 
				{
					throw new NativeException(e);
				}
			}

			// The default accessor has a null prefix and an empty description.
			@Override
			public String getPrefix()
			{
				return null;
			}

			@Override
			public String getDescription()
			{
				return "";
			}

			@Override
			public boolean isVerifiableOnWrite()
			{
				return true;
			}

			@Override
			public boolean getHardwareBreakpointAccess()
			{
				return true;
			}

			@Override
			public boolean getSoftwareBreakpointAccess()
			{
				return true;
			}

			@Override
			public boolean getCanReadWhileExecuting()
			{
				return false;
			}

			@Override
			public boolean getCanWriteWhileExecuting()
			{
				return false;
			}

			// These setters do nothing, so the matching getters above keep returning false.
			public void setCanReadWhileExecuting(boolean canReadWhileExec)
			{

			}

			public void setCanWriteWhileExecuting(boolean canWriteWhileExec)
			{

			}

			@Override
			public int getAddressWidth()
			{
				return 32;
			}

			@Override
			public IMemoryParametersInfo getAdditionalParameters()
			{
				return new BlankMemoryParameterInfo();
			}
		}));
		// Added after the default entry, so the supplied accessors take positions 1 to n in list
		// order.
		add(memAccessors);
	}

	/**
	 * @return a new list of the address spaces that this object maps to
	 *         accessors, excluding the default space at index 0.
	 */
	public List<IAddressSpace> getAddressSpaces()
	{
		// Builds a fresh list on each call, so changing it does not affect the adapter. With only
		// the default entry it is empty; with three entries it holds the spaces at positions 1 and
		// 2.
		List<IAddressSpace> addressSpaces = new ArrayList<IAddressSpace>();
		if (accessors.size() > 1)
		{
			for (AccessorStore accessor : accessors.subList(1, accessors.size()))
			{
				addressSpaces.add(accessor.space);
			}
			return addressSpaces;
		} else
			return addressSpaces;
	}

	/**
	 * Return IMemoryAccess for the index. Index 0 is the base level device.
	 * 
	 * @param index index of the accessor
	 * @return the memory accessor at that index
	 */
	public IMemoryAccess getAccess(int index)
	{
		// The index is a list position; one outside 0 to size-1 makes ArrayList.get throw
		// IndexOutOfBoundsException.
		return accessors.get(index).memory;
	}

	/**
	 * Declare a list of special DSTL memory accessors.
	 * 
	 * @param filters filters that contain accessors to declare.
	 */
	public void add(List<IMemoryAccess> filters)
	{
		// Adds the accessors in iteration order; the same accessor added twice gets two entries
		// with different IDs.
		for (IMemoryAccess accessor : filters)
		{
			add(accessor);
		}
	}

	/**
	 * Declare a special DSTL memory accessor.
	 * 
	 * @param filter accessor to declare.
	 */
	public void add(IMemoryAccess filter)
	{
		// The new space's ID comes from the factory counter and matches the position this entry
		// takes.
		this.accessors.add(new AccessorStore(addressSpaceFactory.getAddressSpace(filter), filter));
	}

}
