package com.belbelio.debug.osext;

import java.util.Collection;

import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * A running debug session, which may be different to any current execution on the debug target.
 */
public interface IDebugSession {

  SessionState getState();

  void addSessionStateListener( ISessionStateListener listener );

  void removeSessionStateListener( ISessionStateListener listener );

  ILaunchConfiguration getLaunchConfiguration();

  /**
   * While the session is still connecting, methods here that throw DebugSessionException throw
   * DebugSessionNotReadyException.
   */
  Collection<IExecutionContext> listExecutionContexts()
    throws DebugSessionException;

  void addExecutionContextStateChangeListener( IExecutionContextStateListener listener )
    throws DebugSessionException;

  void removeExecutionContextStateChangeListener( IExecutionContextStateListener listener )
    throws DebugSessionException;

  Collection<ISymbolsImage> listSymbolsImages()
    throws DebugSessionException;

  /**
   * One listener receives both load and unload events. Remove it with an equal listener.
   */
  void addSymbolsLoadedListener( ISymbolsListener listener )
    throws DebugSessionException;

  void removeSymbolsLoadedListener( ISymbolsListener listener )
    throws DebugSessionException;

  ByteOrder getMemoryByteOrder( IExecutionContext executionContext )
    throws DebugSessionException;

  /**
   * The returned block reports the byte order that applies at startAddress.
   */
  IMemoryBlock readMemory( IExecutionContext executionContext, IAddress startAddress, int numberOfBytes, int byteStride )
    throws DebugSessionException;

  /**
   * Looks up the address of the given symbol.
   * @param symbol The name of the symbol to look up; e.g., myFunction, my_array
   * @return The address of the symbol, or null if it couldn't be resolved
   * @throws DebugSessionException Lookup failure
   */
  IAddress lookupSymbolAddress( String symbol )
    throws DebugSessionException;

  Collection<IAddressSpace> listAddressSpaces()
    throws DebugSessionException;
}
