/*
 * Maps an address given as Object to a list of source location strings.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.List;

public interface ISourceService {

    List<String> getSourceLocations(Object address) throws DebugException;

}
