/*
 * Maps addresses to source positions and manages where source files are looked for: the
 * search-directory list and the directory substitution pairs of the connection's source locator.
 * Setters replace the whole list, first removing every existing entry and then adding the given
 * ones in order. Substitution pairs travel as single strings, with the two paths joined by the
 * platform path separator.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.engine.files.PathStringContainer;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;
import com.belbelio.debug.core.interfaces.sources.ISourceFileLocate;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.interpreter.jython.JythonInterpreterException;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.util.Platform;
import com.belbelio.util.Tuple;

import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.List;

public class SourceService extends PerExecutionContext implements ISourceService {
    private SourceService(ExecutionContext executionContextObject) {
        super(executionContextObject);
    }
    /**
     * Callers receive a proxy that routes every ISourceService call through an EngineTaskSubmitter
     * wrapping this instance.
     */
    static ISourceService create(ExecutionContext executionContextObject) {
        SourceService ss = new SourceService(executionContextObject);
        return (ISourceService)Proxy.newProxyInstance(Debugger.class.getClassLoader(), new Class[] { ISourceService.class },new EngineTaskSubmitter(ss));
    }
    @Override
    public List<ISourcePosition> getSourceLocations(Object address) throws AddressFormatException, FeatureNotSupportedException, DebugException {
        return getSourceLocations(parseAddress(address));
    }
    private List<ISourcePosition> getSourceLocations(IAddress addr) throws FeatureNotSupportedException, JythonInterpreterException, DebugException {
        List<ISourcePosition> res=new LinkedList<ISourcePosition>();
        // An empty line table is reported as an error instead of returning an empty list, so a
        // script can tell no line table from no match.
        if (getConnection().getSymbolController().getSourceLocationTable().isSourceLocationTableEmpty()) {
            throw JythonInterpreterExceptionFactory.createJythonInterpreterException(com.belbelio.debug.interpreter.jython.Messages.NO_LINE_TABLE_LOADED);
        }
        for (ISourceLocation sl : getConnection().getSourceLocationSearch().findSourceLocationsByAddress(addr, null)) {
            res.add(new PySourcePosition(sl.getSourcePosition()));
        }
        return res;
    }
    /**
     * Formats as "path:line:column", for example "/src/main.c:12:4".
     */
    static String sourcePositionToString(ISourcePosition sp) {
        StringBuilder res=new StringBuilder();
        res.append(sp.getSourceFile().getFullPathName());res.append(":");res.append(sp.getLine());res.append(":");res.append(sp.getColumn());
        return res.toString();
    }

    @Override
    public String[] getSourceSearchDirectories() throws DebugException {
        List<String> res=new LinkedList<String>();
        for (IPathStringContainer p : getConnection().getSymbolController().getSourceLocate().listSearchDirectories()) {
            res.add(p.toOriginalString());
        }
        return res.toArray(new String [0]);
    }

    @Override
    public String[] getSubstitutePaths() throws DebugException {
        List<String> res=new LinkedList<String>();
        for (Tuple<IPathStringContainer, IPathStringContainer> m : getConnection().getSymbolController().getSourceLocate().listDirectoryMapping()) {
            // Each mapping is returned as from-path, separator, to-path, the same format
            // setSubstitutePaths accepts.
            res.add(m.ta.toOriginalString()+Platform.PS+m.tb.toOriginalString());
        }
        return res.toArray(new String [0]);
    }

    @Override
    public void setSourceSearchDirectories(String [] directories) throws DebugException {
        ISourceFileLocate sourceLocate=getConnection().getSymbolController().getSourceLocate();
        // The list is re-read on every pass and its first entry removed until none remain; an
        // empty input array therefore just clears the directories.
        while (!sourceLocate.listSearchDirectories().isEmpty()) {
            IPathStringContainer p = sourceLocate.listSearchDirectories().get(0);
            sourceLocate.removeSearchDirectory(p);
        }
        for (String dir : directories) {
            sourceLocate.addSearchDirectory(new PathStringContainer(dir));
        }
    }

    @Override
    public void setSubstitutePaths(String [] paths) throws DebugException {
        // Each entry must be two non-empty paths separated by exactly one PS
        String ps=Platform.PS;
        // With ";" as the separator, "a;b" matches while "a;b;c", ";b" and "a;" do not.
        String pattern="[^"+ps+"]+"+ps+"[^"+ps+"]+";
        for (String m : paths) {
            if (!m.matches(pattern)) {
                throw JythonInterpreterExceptionFactory.createJythonInterpreterException(com.belbelio.debug.interpreter.jython.Messages.BAD_PATH_SUBST_FORMAT);
            }
        }
        // Every entry has been validated before anything is removed, so a single bad entry leaves
        // the existing mappings untouched.
        ISourceFileLocate sourceLocate=getConnection().getSymbolController().getSourceLocate();
        while (!sourceLocate.listDirectoryMapping().isEmpty()) {
            Tuple<IPathStringContainer, IPathStringContainer> m = sourceLocate.listDirectoryMapping().get(0);
            sourceLocate.removeDirectoryMapping(m.ta, m.tb);
        }
        for (String m : paths) {
            // The pattern guarantees exactly two non-empty parts, so p[0] and p[1] always exist.
            String [] p=m.split(Platform.PS);
            sourceLocate.addDirectoryMapping(new PathStringContainer(p[0]), new PathStringContainer(p[1]));
        }
    }

}
