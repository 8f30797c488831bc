/*
 * Tracks software breakpoints on an SMP device. set places each breakpoint on a single core and
 * records that core with the core's own breakpoint ID under a small local ID. It uses the current
 * core if that core is stopped, otherwise the first stopped core. clear tries the recorded core,
 * or a stopped substitute, then any other stopped core. mapFromDeviceID turns a core-level ID back
 * into the local one.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IDevice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Records a pseudo swbreak that maps to a swbreak on one of the stopped 
 * cores.
 */
class SMPSoftwareBreakpoints 
{
    final SMPDevice mpDevice;

    /**
     * Pairs the core that accepted the breakpoint with the ID it returned; clearing needs both.
     */
    private static class SWBreakInfo
    {
        IDevice device;
        int breakID;
        
        SWBreakInfo(IDevice _dev, int _bp)
        {
            device=_dev;
            breakID=_bp;
        }
    }
    
    
    public SMPSoftwareBreakpoints(SMPDevice mpDevice)
    {
        this.mpDevice = mpDevice;
    }

    public int set(long page, long addr, int flags) throws DTSLException    
    {
        // The ID is only recorded after setSWBreak succeeds, so a failed set leaves it free.
        int newId = generateSwBpId();
        // Bit value 8 is always added to the caller's flags before they reach the core.
        flags |= 8;
        // falls back to the current core if no core is stopped
        IDevice device = getDevice (mpDevice.getCurrentDevice());
        SWBreakInfo bpInfo = new SWBreakInfo(device, device.setSWBreak(page, addr, flags));
        childSwBps.put(newId, bpInfo);
        return newId;
    }

    public void clear(int breakpointID) throws DTSLException
    {
        final SWBreakInfo bpInfo = getChildBPInfo(breakpointID);
        clear(bpInfo);
        // Reached only when clearing succeeded; a failure throws first and leaves the entry
        // recorded.
        childSwBps.remove(breakpointID);
    }

    public void clearAll() throws DTSLException
    {
        Throwable t = null;
        // Every entry is attempted and the last failure is rethrown, but the map is emptied either
        // way.
        for (SWBreakInfo bpInfo : childSwBps.values()) {
            try {
                clear(bpInfo);
            } catch (Throwable e) {
                t = e;
            }
        }
        childSwBps.clear();
        if (t != null) {
            throw new DTSLException ("Failed to clear breakpoint(s)", t);
        }
    }
    
    /**
     * Map from a sub device breakpoint ID to our breakpoint ID, or -1 if none matches.
     */
    public long mapFromDeviceID (long detail)
    {
        long id = -1;
        // Only breakID is compared, not the core, so the first match in HashMap order wins.
        for (Map.Entry<Integer, SWBreakInfo> e : childSwBps.entrySet ()) {
            if (e.getValue ().breakID == detail) {
                id = e.getKey ();
                break;
            }
        }
        return id;
    }

    
    private IDevice getDevice (IDevice preferred)
    {
        // if possible return the preferred core
        // returning a non-stopped core from the set will most likely fail
        List<IDevice> stoppedCores = mpDevice.getStoppedCores();
        // Example: with cores 1 and 2 stopped, preferred core 2 gives core 2; a running preferred
        // core 0 gives core 1; with none stopped, the current device is used.
        if (stoppedCores.contains(preferred)) {
            return preferred;
        }
        if (!stoppedCores.isEmpty()) {
            return stoppedCores.get(0);
        }
        return mpDevice.getCurrentDevice ();
    }

    private void clear(SWBreakInfo bpInfo) throws DTSLException
    {
        // we will try the device we used first and then the other stopped cores.
        IDevice preferred = getDevice (bpInfo.device);
        Throwable t = null;
        try {
            preferred.clearSWBreak(bpInfo.breakID);
        } catch (Throwable thr) {
            t = thr;
            // The first other stopped core that clears successfully resets t to null; failures on
            // these cores are ignored.
            for (IDevice device : mpDevice.getStoppedCores()) {
                try {
                    if (device != preferred) {
                        device.clearSWBreak(bpInfo.breakID);
                        t = null;
                        break;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        
        // Thrown only if every attempt failed, carrying the first core's exception.
        if (t != null) {
            throw new DTSLException ("Failed to clear breakpoint(s)", t);
        }
    }


    private SWBreakInfo getChildBPInfo (int breakpointID) throws DTSLException
    {
        final SWBreakInfo result = childSwBps.get (breakpointID);
        if (result == null) {
            throw new DTSLException(Messages.UNKNOWN_BREAKPOINT_ID.format(breakpointID));
        }
        return result;
    }

    private int generateSwBpId ()
    {
        // Smallest positive integer not in use, so cleared IDs are reused: keys {1, 2, 4} give 3.
        return leastNotIn(childSwBps.keySet());
    }

    private static int leastNotIn (Set<Integer> set)
    {
        int i;
        // Counting starts at 1, so 0 is never returned as an ID.
        for (i = 1; set.contains(i); i++)
            ;
        return i;
    }
    
    private Map<Integer, SWBreakInfo> childSwBps = new HashMap<Integer, SWBreakInfo> ();
}
