/*
 * Maps a program address to the source positions that the connection's line table associates with
 * it, for one execution context. Instances come only from create, which wraps them in a dynamic
 * proxy implementing ISourceService whose handler is an EngineTaskSubmitter holding the real
 * object, so interface calls go through that handler. Each position is returned as a
 * "path:line:column" string.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.interpreter.jython.JythonInterpreterException;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.debug.interpreter.jython.Messages;

import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.List;

public class SourceService extends PerExecutionContext implements ISourceService
{
    private SourceService(ExecutionContext executionContextObject)
    {
        super(executionContextObject);
    }

    static ISourceService create(ExecutionContext executionContextObject)
    {
        SourceService ss = new SourceService(executionContextObject);
        return (ISourceService)Proxy.newProxyInstance(
                Debugger.class.getClassLoader(),
                new Class<?>[] {ISourceService.class},
                new EngineTaskSubmitter<SourceService>(ss));
    }

    public List<String> getSourceLocations(Object address) throws
        AddressFormatException, FeatureNotSupportedException, DebugException
    {
        // The caller's address object is converted with parseAddress before any lookup, so a
        // malformed address fails before the line table is touched.
        return getSourceLocations(parseAddress(address));
    }

    private List<String> getSourceLocations(IAddress addr)
            throws FeatureNotSupportedException, JythonInterpreterException, DebugException
    {
        List<String> res = new LinkedList<String>();
        // An empty line table is reported as an error rather than as an empty list, so an empty
        // result means a table is loaded but no entry covers the address.
        if(getConnection().getSymbolController().getSourceLocationTable().isSourceLocationTableEmpty()) {
            throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.NO_LINE_TABLE_LOADED);
        } else {
            for(ISourceLocation sl : getConnection().getSourceLocationSearch()
                    .findSourceLocationsByAddress(addr, null)) {
                ISourcePosition sp = sl.getSourcePosition();
                res.add(sourcePositionToString(sp));
            }
            return res;
        }
    }

    static String sourcePositionToString(ISourcePosition sp)
    {
        StringBuilder res = new StringBuilder();
        res.append(sp.getSourceFile().getFullPathName());
        res.append(":");
        res.append(sp.getLine());
        res.append(":");
        res.append(sp.getColumn());
        return res.toString();
    }
}
