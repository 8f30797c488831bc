package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.nativelayer.NativeException;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Sets a processor breakpoint on every core in the SMP device.
 */
class SMPProcBreakpoints 
{   
    private static Log s_log = LogFactory.getLog(SMPProcBreakpoints.class);
    private final AbstractMPDevice mpDevice;
    private static final String[] EMPTY_PROC_BREAKS = new String[0];
    /**
     * This holds the IDs set through this object. clearAll clears only these.
     */
    private Set<String> ourBreaks = new HashSet<String>();
    
    /**
     * Constructor: enter with the SMP device whose sub devices receive the
     * breakpoints.
     */
    public SMPProcBreakpoints(AbstractMPDevice mpDevice)
    {
        this.mpDevice = mpDevice;
    }
    
    public void set(String bid) throws DTSLException
    {
        List<Boolean> rollbackList = new ArrayList<Boolean>();
        try {
            for (IDevice dev : mpDevice.getSubDevices ()) {
                // Every core gets an entry so entries stay paired with cores by position.
                rollbackList.add(true);
                try {
                    // A core where the breakpoint is already enabled is left alone.
                    boolean wasSet = isProcBreakSet(dev, bid);
                    if (!wasSet) {
                        dev.setProcBreak(bid);
                        // The entry is marked for clearing only for a core this call enabled.
                        rollbackList.set(rollbackList.size() - 1, wasSet);
                    }
                } catch (NativeException e) {
                    // The listed error codes only log a warning for that core. Any other error
                    // rolls back and rethrows.
                    if (ignoreError(e.getRDDIErrorCode())) {
                        s_log.warn(Messages.PROC_BREAK_NOT_SET_ON_CORE.format( dev.getName(), e.getMessage()), e);
                    } else {
                        throw e;
                    }
                }
            }
            // The ID is recorded only when every core either succeeded or failed with an ignorable
            // error.
            ourBreaks.add(bid);
        } catch (DTSLException e) {
            rollbackProcBreaks (rollbackList, bid);
            throw e;
        } catch (RuntimeException e) {
            rollbackProcBreaks (rollbackList, bid);
            throw e;
        }
    }

    public void clear(String bid) throws DTSLException
    {
        try {
            // Every core is attempted. Non-ignorable failures are collected, and the last one is
            // wrapped and thrown after the loop.
            Throwable t = null;
            for (IDevice dev : mpDevice.getSubDevices ()) {
                try {
                    dev.clearProcBreak(bid);
                } catch (NativeException e) {
                    if (ignoreError(e.getRDDIErrorCode())) {
                        s_log.warn(Messages.PROC_BREAK_NOT_CLEARED_ON_CORE.format( dev.getName(), e.getMessage()), e);
                    } else {
                        t = e;
                    }
                } catch (Throwable e) {
                    t = e;
                }
            }
            if (t != null) {
                throw new DTSLException ("Failed to clear breakpoint(s)", t);
            }
        } finally {
            // The ID is forgotten even if clearing failed on some core.
            ourBreaks.remove(bid);
        }
    }
    
    public void clearAll() throws DTSLException
    {
        Throwable t = null;
        // iterate a copy, clear() removes entries from ourBreaks
        for (String id : new ArrayList<String>(ourBreaks)) {
            try {
                clear(id);
            } catch (Throwable e) {
                t = e;
            }
        }
        // Only the last failure is reported, and the set is emptied either way.
        ourBreaks.clear();
        if (t != null) {
            throw new DTSLException ("Failed to clear breakpoint(s)", t);
        }
    }

    public String[] list() throws DTSLException
    {
        // The result keeps only IDs listed by every core that answered, e.g. {a,b} and {b,c} give
        // {b}.
        Set<String> result = null;
        for (IDevice dev : mpDevice.getSubDevices ()) {
            try {
                Set<String> next = settify (dev.listProcBreaks ());
                result = (result == null) ? next : intersection (result, next);
            } catch (NativeException e) {
                // An ignorable NativeException from a core is swallowed, and that core is left out
                // of the intersection.
                if (ignoreError(e.getRDDIErrorCode())) {
                    // ignore the error
                } else {
                    throw e;
                }
            }
        }
        
        // An empty array is returned when no core answered.
        return (result == null) ? EMPTY_PROC_BREAKS : result.toArray (EMPTY_PROC_BREAKS);
    }
    
    public void getDetail(String pBreakID, int[] pEnabled, StringBuilder pName, StringBuilder pDescription) throws DTSLException
    {
        // Detail is read from the current core only, not merged across cores.
        mpDevice.getCurrentDevice ().getProcBreakDetail (pBreakID, pEnabled, pName, pDescription);
    }

    private static boolean isProcBreakSet (IDevice dev, String pBreakID) throws DTSLException
    {
        int [] enabled = new int[1];
        // Only the enabled flag is read; name and description are passed as null.
        dev.getProcBreakDetail (pBreakID, enabled, null, null);
        return enabled[0] != 0;
    }

    private void rollbackProcBreaks (Iterable<Boolean> wereSet, String bid)
    {
        Iterator<IDevice> it = mpDevice.getSubDevices ().iterator ();
        // Entries are paired with sub devices in iteration order. Clear errors are suppressed so
        // the original exception reaches the caller.
        for (boolean wasSet : wereSet) {
            IDevice dev = it.next();
            try {
                if (!wasSet)
                    dev.clearProcBreak(bid);
            } catch (Throwable e) {
               // suppress it
            }
        }
    }
    
    /**
     * For some errors we don't care if the set or clear fails on individual 
     * cores.  
     * 
     * So return true if this error should be ignored [with a warning] on 
     * individual cores, otherwise return false.
     * 
     * @param error the RDDI error value
     * @return true if the error can be ignored for the operation [warning 
     *         is logged instead].
     */
    private boolean ignoreError (int error)
    {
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
    
    private static <T> Set<T> intersection (Set<T> s1, Set<T> s2)
    {
        Set<T> result = new HashSet<T> (s1);
        result.retainAll(s2);
        return result;
    }
    
    private static <T> Set<T> settify (T[] arr)
    {
        Set<T> result = new HashSet<T> ();
        for (T s : arr) 
            result.add(s);
        return result;
    }
}
