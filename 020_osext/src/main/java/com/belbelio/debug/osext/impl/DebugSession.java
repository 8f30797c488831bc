/*
 * Implements IDebugSession on top of a ConnectionController: state, launch configuration and
 * session-state listeners go through the controller, while data queries and event observers go
 * through the controller's debug service. Each service access first checks the session state and
 * throws DebugSessionNotReadyException while it is still connecting, then wraps core results in
 * osext adapters and, in most methods, turns core DebugExceptions into DebugSessionException. Add
 * and remove methods each build fresh wrapper objects, so removal depends on wrappers comparing
 * equal by their listener, as ECStateChangedObserver and ControllerStateChangeListener do.
 */
package com.belbelio.debug.osext.impl;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.image.IImageInformation;
import com.belbelio.debug.osext.ByteOrder;
import com.belbelio.debug.osext.DebugSessionException;
import com.belbelio.debug.osext.DebugSessionNotReadyException;
import com.belbelio.debug.osext.IAddress;
import com.belbelio.debug.osext.IAddressSpace;
import com.belbelio.debug.osext.IDebugSession;
import com.belbelio.debug.osext.IExecutionContext;
import com.belbelio.debug.osext.IExecutionContextStateListener;
import com.belbelio.debug.osext.IMemoryBlock;
import com.belbelio.debug.osext.ISessionStateListener;
import com.belbelio.debug.osext.ISymbolsImage;
import com.belbelio.debug.osext.ISymbolsListener;
import com.belbelio.debug.osext.SessionState;
import com.belbelio.debug.service.IDebugService;
import com.belbelio.debugger.control.ConnectionController;
import com.belbelio.debugger.control.ControllerState;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.debug.core.ILaunchConfiguration;

public class DebugSession implements IDebugSession
{
  private final ConnectionController controller;

  public DebugSession( final ConnectionController controller ) {
    if(controller == null){ throw new NullPointerException("controller can't be null");}
    this.controller = controller;
  }

  /**
   * CONNECTING, DISCONNECTING and CLOSED map to their session counterparts; every other controller
   * state counts as CONNECTED, so a state added to the controller later would appear connected
   * here.
   */
  static SessionState adaptSessionState( final ControllerState controllerState ) {
    switch ( controllerState.getState() ) {
      case CONNECTING:
        return SessionState.CONNECTING;
      case DISCONNECTING:
        return SessionState.DISCONNECTING;
      case CLOSED:
        return SessionState.DISCONNECTED;
      default:
        return SessionState.CONNECTED;
    }
  }

  /**
   * Guards all debug-service access: while the controller is CONNECTING,
   * DebugSessionNotReadyException is thrown instead, whereas DISCONNECTING and DISCONNECTED still
   * reach the controller.
   */
  private IDebugService getDebugService() throws DebugSessionNotReadyException
  {
    if (SessionState.CONNECTING.equals(getState())) throw new DebugSessionNotReadyException();

    return controller.getDebugService();
  }

  private ILaunchConfiguration getConfig()
  {
    return controller.getLaunchConfiguration();
  }

  @Override
  public SessionState getState() {
    return adaptSessionState(controller.getState());
  }

  @Override
  public void addSessionStateListener( final ISessionStateListener listener ) {
    // The wrapper is attached to the ControllerState object the controller returns, so controller
    // events arrive as session state events naming this session.
    controller.getState().addControllerStateChangeListener(new ControllerStateChangeListener(this,listener));
  }

  @Override
  public void removeSessionStateListener( final ISessionStateListener listener ) {
    // The fresh wrapper matches the registered one because ControllerStateChangeListener equality
    // depends only on the listener.
    controller.getState().removeControllerStateChangeListener(new ControllerStateChangeListener(this,listener));
  }

  @Override
  public ILaunchConfiguration getLaunchConfiguration() {
    return getConfig();
  }

  @Override
  public String toString()
  {
    // The launch configuration's name serves as the session's text form.
    return getConfig().getName();
  }

  @Override
  public Collection<IExecutionContext> listExecutionContexts()
    throws DebugSessionException {
    try {
      final Collection<IExecutionStatus> statuses = getDebugService().listExecutionStatuses();
      // Result is a new list sized to the service's collection, holding one ExecutionContext
      // wrapper per core status in iteration order.
      final Collection<IExecutionContext> result = new ArrayList<IExecutionContext>(statuses.size());
      for ( final IExecutionStatus status : statuses ) {
        result.add(new ExecutionContext(status));
      }
      return result;
    } catch ( final DebugException de ) {
      throw new DebugSessionException(de);
    }
  }

  @Override
  public Collection<ISymbolsImage> listSymbolsImages()
    throws DebugSessionException {
    try {
      final Collection<IImageInformation> images = getDebugService().listImages();
      final Collection<ISymbolsImage> result = new ArrayList<ISymbolsImage>(images.size());
      for ( final IImageInformation image : images ) {
        result.add(new SymbolsImage(image));
      }
      return result;
    } catch ( final DebugException de ) {
      throw new DebugSessionException(de);
    }
  }

  @Override
  public void addSymbolsLoadedListener( final ISymbolsListener listener )
    throws DebugSessionException
  {
    // Two observers are registered for one listener; if the second registration throws, the first
    // stays registered.
    final ImageLoadedObserver observer = new ImageLoadedObserver(this,listener);
    final ImageUnloadedObserver unloadedObserver = new ImageUnloadedObserver(this,listener);
    try {
      getDebugService().addEventObserver(observer);
      getDebugService().addEventObserver(unloadedObserver);
    } catch ( final DebugException de ) {
      throw new DebugSessionException(de);
    }
  }

  @Override
  public void removeSymbolsLoadedListener( final ISymbolsListener listener )
    throws DebugSessionException
  {
    // Removal builds fresh observers for the listener and removes both, mirroring
    // addSymbolsLoadedListener.
    final ImageLoadedObserver observer = new ImageLoadedObserver(this,listener);
    final ImageUnloadedObserver unloadedObserver = new ImageUnloadedObserver(this,listener);
    try {
      getDebugService().removeEventObserver(observer);
      getDebugService().removeEventObserver(unloadedObserver);
    } catch ( final DebugException de ) {
      throw new DebugSessionException(de);
    }
  }

  @Override
  public void addExecutionContextStateChangeListener( final IExecutionContextStateListener listener )
    throws DebugSessionException {
    // Removal later finds this observer through ECStateChangedObserver equality, which uses the
    // listener alone.
    final ECStateChangedObserver observer = new ECStateChangedObserver(this,listener);
    try {
      getDebugService().addEventObserver(observer);
    } catch ( final DebugException de ) {
      throw new DebugSessionException(de);
    }
  }

  @Override
  public void removeExecutionContextStateChangeListener( final IExecutionContextStateListener listener )
    throws DebugSessionException
  {
    final ECStateChangedObserver observer = new ECStateChangedObserver(this,listener);
    try {
      getDebugService().removeEventObserver(observer);
    } catch ( final DebugException de ) {
      throw new DebugSessionException(de);
    }
  }

  @Override
  public ByteOrder getMemoryByteOrder( final IExecutionContext executionContext )
    throws DebugSessionException
  {
    // The context must be this package's ExecutionContext, since it is cast to reach the core
    // context; null is passed where readMemory passes the start address.
    return MemoryBlock.adaptByteOrder(getDebugService().getByteOrder(((ExecutionContext)executionContext).getWrapped(),null));
  }

  @Override
  public IMemoryBlock readMemory( final IExecutionContext executionContext, final IAddress startAddress, final int numberOfBytes, final int byteStride )
    throws DebugSessionException {
    try {
      // Context and address are cast to this package's wrappers to reach the core objects, so
      // instances from other implementations raise ClassCastException.
      final byte[] bytes = getDebugService().getMemoryService().readMemory(((ExecutionContext)executionContext).getWrapped(),((Address)startAddress).getWrapped(),numberOfBytes,byteStride,false);
      // The byte order is queried for this context and start address and stored in the MemoryBlock
      // together with the bytes read.
      return new MemoryBlock(bytes,getDebugService().getByteOrder(((ExecutionContext)executionContext).getWrapped(),((Address)startAddress).getWrapped()));
    } catch ( final DebugException de ) {
      throw new DebugSessionException(de);
    }
  }

  @Override
  public IAddress lookupSymbolAddress( final String symbol )
    throws DebugSessionException {
    try {
      final com.belbelio.debug.core.interfaces.addresses.IAddress address = getDebugService().lookupELFSymbolAddress(symbol);
      // A null from the core lookup means the symbol was not resolved; it is returned as null
      // rather than wrapped.
      return address != null ? new Address(address) : null;
    } catch ( final DebugException de ) {
      throw new DebugSessionException(de);
    }
  }

  @Override
  public Collection<IAddressSpace> listAddressSpaces()
    throws DebugSessionException {
    try {
      final Collection<com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace> spaces = getDebugService().listAddressSpaces();
      // Each core space is wrapped in a new AddressSpace, keeping the service's order.
      final Collection<IAddressSpace> result = new ArrayList<IAddressSpace>(spaces.size());
      for ( final com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace space : spaces ) {
        result.add(new AddressSpace(space));
      }
      return result;
    } catch ( final DebugException de ) {
      throw new DebugSessionException(de);
    }
  }

}
