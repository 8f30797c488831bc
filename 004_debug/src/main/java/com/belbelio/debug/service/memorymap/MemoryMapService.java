/*
 * Drives the debugger's memory map by turning MemoryMapEntry objects into text commands that are
 * run through the DebugServiceProxy. add spells out an entry's range and flags, while delete,
 * disable and enable refer to an existing entry by its number. list issues no command; it reads
 * the visible entries from the connection's memory manager and wraps each numbered property set in
 * a MemoryMapEntry.
 */
package com.belbelio.debug.service.memorymap;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.IDebugService;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of an IMemoryMapService.
 */
public class MemoryMapService implements IMemoryMapService {

    /**
     * Shared channel for command execution, connection access and the owning debug service.
     */
    private DebugServiceProxy proxy;

    /**
     * Creates a memory map service.
     * @param proxy The debug service proxy
     */
    public MemoryMapService(final DebugServiceProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public void add(final MemoryMapEntry entry) throws DebugException {
        IAddressRange range = entry.getAddressRange();
        StringBuilder cmd = new StringBuilder();
        cmd.append("memory ");
        cmd.append(range.getStart().toString());
        cmd.append(" ");
        cmd.append(range.getEnd().toString());
        cmd.append(" ");
        cmd.append(entry.getAccessMode().getMode());
        // A width of 0 means the properties carry no access width, so the field is left out of the
        // command.
        long accessWidth = entry.getAccessWidth();
        if (accessWidth != 0) {
            cmd.append(" ");
            cmd.append(accessWidth);
        }
        // Each of these four flags is always written in its positive or negated form; for an entry
        // whose properties set none of the optional values, the defaults give "memory <start>
        // <end> rw bp hbp nocache verify".
        cmd.append(" "); if (entry.getSoftwareBreakpointAccess()) { cmd.append("bp"); } else { cmd.append("nobp"); }
        cmd.append(" "); if (entry.getHardwareBreakpointAccess()) { cmd.append("hbp"); } else { cmd.append("nohbp"); }
        cmd.append(" "); if (entry.getCacheable()) { cmd.append("cache"); } else { cmd.append("nocache"); }
        cmd.append(" "); if (entry.getVerifyWrite()) { cmd.append("verify"); } else { cmd.append("noverify"); }
        proxy.execute(cmd.toString());
    }

    @Override
    public void delete(final MemoryMapEntry entry) throws DebugException {
        // The entry number must match one the debugger knows, such as the numbers carried by
        // entries from list.
        proxy.execute("delete memory " + entry.getEntryNumber());
    }

    @Override
    public void disable(final MemoryMapEntry entry) throws DebugException {
        proxy.execute("disable memory " + entry.getEntryNumber());
    }

    @Override
    public void enable(final MemoryMapEntry entry) throws DebugException {
        proxy.execute("enable memory " + entry.getEntryNumber());
    }

    @Override
    public List<MemoryMapEntry> list() throws DebugException {
        List<MemoryMapEntry> result = new ArrayList<MemoryMapEntry>();
        IConnection connection = proxy.getConnection();
        // Each tuple pairs the entry number (ta) with its table properties (tb), so entries
        // returned here can be handed back to delete, disable or enable.
        TupleList<Integer, MemoryTableProperties> entries = connection.getMemoryContext().getMemoryManager().listVisibleEntries();
        for (Tuple<Integer, MemoryTableProperties> e : entries) {
            result.add(new MemoryMapEntry(e.ta, e.tb));
        }
        return result;
    }

    @Override
    public IDebugService getDebugService() {
        return proxy.getDebugService();
    }
}
