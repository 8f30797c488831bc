/*
 * Keeps signals in a registry keyed by their id, in registration order, and answers lookups and
 * listings from that map.
 */
package com.belbelio.debug.core.engine.connection;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.signals.ISignal;
import com.belbelio.debug.core.interfaces.signals.ISignalControl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SignalControl implements ISignalControl
{
    private final LinkedHashMap<String, ISignal> signals = new LinkedHashMap<String, ISignal>();
    private final IConnection connection;

    public SignalControl(IConnection connection)
    {
        this.connection = connection;
    }

    @Override
    public ISignal getSignal(String signalId)
    {
        return signals.get(signalId);
    }

    @Override
    public void registerSignal(ISignal signal) throws DebugException
    {
        // A null signal, or one whose id is null or empty, is silently ignored; re-registering an
        // id replaces the signal but keeps the id's first position.
        if (signal != null && signal.getId() != null && signal.getId().length() > 0)
            signals.put(signal.getId(), signal);
    }

    @Override
    public List<ISignal> listSignals()
    {
        // Returns a new list, so changes to it do not reach the registry.
        return new ArrayList<ISignal>(signals.values());
    }

}
