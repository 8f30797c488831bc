package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.nativelayer.NativeException;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.rddi.RDDI_HWBRK_ATYPE;
import com.belbelio.rddi.RDDI_HWBRK_DTYPE;
import com.belbelio.rddi.RDDI_HWBRK_TYPE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sets a hardware breakpoint on each selected core in the SMP device and
 * tracks the per-core breakpoint IDs under a single ID.
 */
class SMPHardwareBreakpoints 
{
    private static Log s_log = LogFactory.getLog(SMPHardwareBreakpoints.class);
	private final AbstractMPDevice mpDevice;
	
	/**
	 * Constructor: enter with the SMP device whose sub devices receive the
	 * breakpoints.
	 */
	public SMPHardwareBreakpoints(AbstractMPDevice mpDevice)
	{
		this.mpDevice = mpDevice;
	}

	/**
	 * If thenHandle is zero, mapping is to the same HW breakpoint on each device; otherwise
	 * we should have been given a previously-returned value that maps to the equivalent list
	 * of sub-device IDs.
	 * 
	 * @param thenHandle
	 *            an ID previously returned from {@link #set},
	 * @return a list of per-child sub-device hardware breakpoint IDs.
	 * @throws DTSLException 
	 *             if parameter thenHandle is not a known breakpoint ID.
	 */
	private List<Integer> getChildThenHandles (int thenHandle) throws DTSLException
	{
		// A thenHandle of 0 means no link: every core gets 0 as its own then-handle.
		if(thenHandle == 0) {
			return Collections.nCopies (numDevices(),0);
		}
		
		// A stored list is indexed by sub-device position, with -1 for cores that hold no
		// breakpoint.
		final List<Integer> result = childHwBps.get (thenHandle);
		if (result == null) {
			throw new DTSLException(Messages.UNKNOWN_BREAKPOINT_LINK_TARGET.format(Integer.valueOf(thenHandle)));
		}
		
		return result;
	}

	private int numDevices ()
	{
		return mpDevice.getSubDevices ().size ();
	}

	public int set(
	        RDDI_HWBRK_TYPE breakpointType, RDDI_HWBRK_ATYPE addressMatch, 
	        long page, long addr, long addr2, int count, int thenHandle, 
	        RDDI_HWBRK_DTYPE dataMatch, long data, long data2, long input, long output,
	        int flags, Collection<Integer> cores) 
			throws DTSLException
	{
		List<IDevice> allDevices = mpDevice.getSubDevices();
		Map<Integer,IDevice> filteredDevices = new HashMap<Integer, IDevice>();
		
		// Null or empty cores selects every sub device. Core numbers are indices into
		// getSubDevices. An out-of-range index throws before any breakpoint is set, and a
		// duplicate core collapses to one map entry.
		if (cores != null && !cores.isEmpty()) {
			for (Integer core : cores) {
				try {
					IDevice device = allDevices.get(core.intValue());
					filteredDevices.put(core, device);
				} catch (IndexOutOfBoundsException e) {
					throw new DTSLException(Messages.CANNOT_FIND_DEVICE.format(core.intValue()));
				}
			}
		} else {
			for (int i = 0; i < allDevices.size(); i++) {
				Integer coreID = Integer.valueOf(i);
				filteredDevices.put(coreID, allDevices.get(i));
			}
		}
		
		return doSet(breakpointType, addressMatch, page, addr, addr2, count, thenHandle, dataMatch, data, data2, input, output, flags, filteredDevices);
	}
	
	protected int doSet(
	        RDDI_HWBRK_TYPE breakpointType, RDDI_HWBRK_ATYPE addressMatch, 
	        long page, long addr, long addr2, int count, int thenHandle, 
	        RDDI_HWBRK_DTYPE dataMatch, long data, long data2, long input, long output,
	        int flags, Map<Integer,IDevice> devices)
			throws DTSLException
	{
		// The list is pre-filled with -1 so position i always matches sub device i. Clearing and
		// mapFromDeviceID rely on this. A core that was not selected, or whose error was ignored,
		// stays at -1.
		final List<Integer> ids = new ArrayList<Integer> (numDevices());
		ids.addAll(Collections.nCopies(numDevices(), -1));
		List<Integer> thenHandles = getChildThenHandles (thenHandle);
		try {
			for (Map.Entry<Integer,IDevice> entry : devices.entrySet()) {
				int i = entry.getKey();
				IDevice dev = entry.getValue();
				try {
					ids.set(i, dev.setHWBreak(
							breakpointType, addressMatch, 
							page, addr, addr2, count, thenHandles.get(i), dataMatch, data, data2, input, output, flags, null));
				} catch (NativeException e) {
					// The listed error codes only log a warning and leave that core at -1. Any
					// other error aborts the set and rolls back the cores already set.
					if (ignoreError(e.getRDDIErrorCode())) {
						s_log.warn(Messages.HARDWARE_BREAK_NOT_SET_ON_CORE.format( dev.getName(), e.getMessage()), e);
					} else {
						throw e;
					}
				}
			}
			// The ID is allocated only after every core has been handled, so a failed set leaves
			// no entry behind.
			int newId = generateHwBpId(); 
			childHwBps.put(newId, ids);
			return newId;
		} catch (DTSLException e) {
			// Rollback clears every entry that is not -1. Its own errors are suppressed so the
			// original exception reaches the caller.
			rollbackHwBreaks (ids);
			throw e;
		} catch (RuntimeException e) {
			rollbackHwBreaks (ids);
			throw e;
		}
	}

	public void clear(int breakpointID) throws DTSLException
	{
		try {
			tryToClearChildHwBreaks (childHwIds(breakpointID));
		} catch (Throwable e) {
			// Any failure is wrapped, including an unknown breakpoint ID.
			throw new DTSLException ("Failed to clear breakpoint(s)", e);
		} finally {
			// The entry is removed even when clearing failed, so the ID becomes free for
			// leastNotIn to hand out again.
			childHwBps.remove(breakpointID);
		}
	}
	
	public void clearAll() throws DTSLException
	{
        Throwable t = null;
		// Every breakpoint is attempted and only the last failure is reported. The map is emptied
		// regardless.
		for (Iterable<Integer> children : childHwBps.values()) {
			try {
				tryToClearChildHwBreaks(children);
			} catch (Throwable e) {
			    t = e;
			}
		}
		childHwBps.clear();
		if (t != null) {
            throw new DTSLException ("Failed to clear breakpoint(s)", t);
		}
	}
	

	/**
	 * Find the breakpoint ID used for this sub device, which matches the breakpoint ID for the child.
	 * 
	 * @param childDeviceID the id of the sub device.
	 * @param childBreakpointID the breakpoint ID of that sub device.
	 * @return the matching breakpoint ID, or -1 if none matches.
	 */
    public int mapFromDeviceID (int childDeviceID, int childBreakpointID)
	{
		int foundId = -1;
		int childIndex = -1;
		List<IDevice> devices = mpDevice.getSubDevices();
		for (int i = 0; i < devices.size(); i++) {
			IDevice dev = devices.get(i);
			if (dev.getID() == childDeviceID) {
				childIndex = i;
				break;
			}
		}
		
		if (childIndex != -1) {
			for (Map.Entry<Integer, List<Integer>> bp : childHwBps.entrySet()) {
				if (bp.getValue().get(childIndex) == childBreakpointID) {
					foundId = bp.getKey();
					break;
				}
			}
		}
		return foundId;
	}
	
	private void rollbackHwBreaks (Iterable<Integer> ids)
	{
		try {
			tryToClearChildHwBreaks (ids);
		} catch (Throwable e) {
			// suppress it
		}
	}
	
	private void tryToClearChildHwBreaks (Iterable<Integer> ids) throws Throwable
	{
        Throwable t = null;
		// ids and sub devices are walked in step, so the list length must equal the number of sub
		// devices.
		Iterator<IDevice> it = mpDevice.getSubDevices ().iterator ();
		for (int id : ids) {
			IDevice dev = it.next ();
			if (id != -1) {
				try {
					dev.clearHWBreak (id);
				} catch (NativeException e) {
					if (ignoreError(e.getRDDIErrorCode())) {
						s_log.warn(Messages.HARDWARE_BREAK_NOT_CLEARED_ON_CORE.format(dev.getName(), e.getMessage()), e);
					} else {
						// A non-ignorable failure is recorded and the remaining cores are still
						// cleared. Only the last failure is thrown.
						t = e;
					}
				} catch (Throwable e) {
				    t = e;
				}
			}
		}
		if (t != null) {
			throw t;
		}
	}
	
	/**
	 * Return true if this error should be ignored [with a warning] on
	 * individual cores, otherwise return false.
	 * 
	 * @param error the RDDI error value
	 * @return true if the error can be ignored for the operation [warning is logged instead].
	 */
	private boolean ignoreError (int error)
	{
		// The same error codes appear in SMPProcBreakpoints.ignoreError, so per-core tolerance
		// matches for both breakpoint kinds.
		switch (error) {
		case 84:
		case 32:
		case 114:
		case 85:
		case 87:
			return true;
		}
		return false;
	}
	
	private int generateHwBpId ()
	{
		return leastNotIn(childHwBps.keySet());
	}

	private Iterable<Integer> childHwIds (int breakpointID) throws DTSLException
	{
		final Iterable<Integer> result = childHwBps.get(breakpointID);
		if (result == null) {
			throw new DTSLException (Messages.UNKNOWN_BREAKPOINT_ID.format(breakpointID));
		}
		return result;
	}

	private static int leastNotIn (Set<Integer> set)
	{
	    int i;
	    // This returns the smallest positive integer not in use, e.g. keys {1,2,4} give 3. IDs
	    // start at 1, so a returned ID is never 0, which means "no link" as a thenHandle.
	    for (i = 1; set.contains(i); i++)
	        ;
	    return i;
	}
	
	private Map<Integer, List<Integer>> childHwBps = new HashMap<Integer, List<Integer>> ();
}
