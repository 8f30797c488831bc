package com.belbelio.debug.service.breakpoints;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointProperties;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.service.address.descriptions.AddressDescriptionAdapter;
import com.belbelio.debug.service.address.descriptions.IAddressInformation;

/**
 * Converts {@link Watchpoint}s from a {@link IUserBreakpoint} by extracting the 
 * feature relevant for watchpoints and creating {@link WatchpointProperties} 
 * from the user breakpoint.
 * 
 */
public class WatchpointAdapter {
	
	/**
	 * Converts a user breakpoint to a watchpoint 
	 * @param connection
	 *            the {@link IConnection} is needed to retrieve capabilities
	 *            and symbol context in {@link AddressDescriptionAdapter} 
	 * @param userBreakpoint
	 *           the {@link IUserBreakpoint} to be converted
	 * @param execContext 
	 *            Current context for symbol resolution
	 * @return
	 *            the {@link Watchpoint}
	 * @throws DebugException
	 */
	public static Watchpoint adapt(
			IConnection connection,
			IUserBreakpoint userBreakpoint,
			IExecutionContext execContext) throws DebugException {
		
		// -1 stands for a breakpoint without an ID property. The stored property is cast to
		// Integer.
		int id = -1;
		if (userBreakpoint.getUserBreakpointProperties().contains(UserBreakpointProperties.ID_PROPERTY) ) {
			id = (Integer) userBreakpoint.getUserBreakpointProperties().getProperty(UserBreakpointProperties.ID_PROPERTY);
		}
		// Properties are built before the location. A breakpoint with no data-access condition
		// therefore fails in getType before any address or symbol lookup.
		WatchpointProperties properties = createProperties(connection, userBreakpoint);
		WatchpointLocation location = createLocation(connection, userBreakpoint, execContext);
		return new Watchpoint(id, properties, location);
	}

	/**
	 *  Creates the properties of a watchpoint
	 *  
	 * @param breakpoint the user breakpoint the watch point is created from
	 * @return {@link WatchpointProperties}  
	 * @throws DebugException
	 */
	private static WatchpointProperties createProperties(
			IConnection connection, IUserBreakpoint breakpoint) throws DebugException {
		
		WatchpointType type = getType(breakpoint);
		String expression = breakpoint.
				getUserBreakpointProperties().
				getProperty(UserBreakpointProperties.ORIGINAL_EXPRESSION);
		boolean enabled = breakpoint.isEnabled();
		boolean pended = breakpoint.isDeferred();
		
		// VMID support reflects the connection's virtualization capability, not anything set on
		// the breakpoint.
		boolean supportsVmid = connection.getCapabilities().checkIf(ConnectionCapabilities.HAS_VIRTUALIZATION);
		Integer vmid = breakpoint.getVMID();
		
		return new WatchpointProperties(
				type, expression, enabled, pended,supportsVmid,vmid);
	}


	
	/**
	 * Read-watchpoint, write-watchpoint or read-write-watchpoint
	 */
	private static WatchpointType getType(IUserBreakpoint breakpoint) {
		for (PropertyKey<IAddress> condition : breakpoint.getAddressConditionsForBreakpoint()) {
			if (BreakpointConditions.DATA_READ_ADDRESS.equals(condition)) {
				return WatchpointType.READ;
			} else if (BreakpointConditions.DATA_WRITE_ADDRESS.equals(condition)) {
				return WatchpointType.WRITE;
			} else if (BreakpointConditions.DATA_ACCESS_ADDRESS.equals(condition)) {
				return WatchpointType.ACCESS;
			}
		}
		throw new IllegalArgumentException("Cannot adapt non data access breakpoint");
	}
	
	private static WatchpointLocation createLocation(
			IConnection connection, IUserBreakpoint userBreakpoint, IExecutionContext execContext) throws DebugException {
		// With no underlying breakpoints, the watchpoint is given a null location.
		if(userBreakpoint.listUnderlyingBreakpoints().isEmpty()){
			return null;
		}
		// Only the first underlying breakpoint is used, and it must be an IUserAddressBreakpoint
		// or the cast throws ClassCastException.
		IUserAddressBreakpoint breakpoint = (IUserAddressBreakpoint) userBreakpoint.listUnderlyingBreakpoints().get(0);
		IAddress address = breakpoint.getAddress();
		// Address information is resolved in the symbol context of the given execution context.
		IAddressInformation info = AddressDescriptionAdapter.adaptIAddressDescription(address, connection.getSymbolContext(execContext));
		return new WatchpointLocation(address, info);
	}
}
