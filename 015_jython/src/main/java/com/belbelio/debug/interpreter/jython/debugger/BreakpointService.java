package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.engine.breakpoints.UserBreakpointLocation;
import com.belbelio.debug.core.engine.files.PathString;
import com.belbelio.debug.core.engine.sources.SourceFileName;
import com.belbelio.debug.core.engine.sources.SourcePosition;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointProperties;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.interpreter.jython.JythonInterpreterException;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.debug.interpreter.jython.Messages;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.python.core.PyBoolean;
import org.python.core.PyInteger;
import org.python.core.PyString;

/**
 * This class provides commands for managing breakpoints.
 */
public class BreakpointService extends PerExecutionContext implements IBreakpointService {

	/**
	 * Private constructor
	 * 
	 * @param executionContextObject The object this instance of
	 *            the API is providing functionality on behalf of.
	 */
	private BreakpointService(final ExecutionContext executionContextObject) {
		super(executionContextObject);
	}

	/**
	 * Static factory method
	 * 
	 * @param executionContextObject The object this instance of the API is
	 *            providing functionality on behalf of.
	 */
	static IBreakpointService create(final ExecutionContext executionContextObject) {
		// The instance is reachable only through this proxy, because the constructor is private.
		// Every interface call is routed through EngineTaskSubmitter, which the private helpers
		// depend on when they query the connection.
		final BreakpointService result = new BreakpointService(executionContextObject);
		return (IBreakpointService) Proxy.newProxyInstance(Debugger.class.getClassLoader(),
				new Class[] { IBreakpointService.class }, new EngineTaskSubmitter(result));
	}

	/**
	 * Disable the breakpoint by some id.
	 * 
	 * @param breakpointId The breakpoint ID
	 * @throws BreakpointException 
	 * @throws DebugException 
	 * @throws JythonInterpreterException 
	 */
	@Override
	public void disableBreakpoint(final int breakpointId) throws BreakpointException, JythonInterpreterException, DebugException {
		// An unknown ID fails in getBreakpoint before anything is disabled.
		getBreakpoint(breakpointId).disable(getConnection(), executionContext);
	}

	/**
	 * Enable the breakpoint by some id.
	 * 
	 * @param breakpointId The breakpoint ID
	 * @throws BreakpointException 
	 * @throws DebugException 
	 */
	@Override
	public void enableBreakpoint(final int breakpointId) throws BreakpointException, DebugException {
		getBreakpoint(breakpointId).enable(getConnection(), executionContext);

	}

	/*
	 * This should be called from within the task thread to get the
	 * breakpoint with the given identifier.
	 * 
	 * @param id The identifier of the breakpoint to be retrieved.
	 * 
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	private IUserBreakpoint getBreakpoint(final int id) throws PropertyException, DebugException {
		for (final IUserBreakpoint b : getConnection().getUserBreakpointControl().listUserBreakpoints()) {
			// The ID property is unboxed and compared by value. The first breakpoint with a
			// matching ID is returned, and if none matches the lookup throws instead of returning
			// null.
			if (b.getUserBreakpointProperties().getProperty(UserBreakpointProperties.ID_PROPERTY) == id) {
				return b;
			}
		}
		throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.NO_BREAKPOINT_WITH_ID.format(id));
	}

	/**
	 * @param id
	 *            breakpoint number
	 * @return a list of target addresses of the breakpoint, can be empty
	 * @throws PropertyException
	 * @throws DebugException 
	 */
	@Override
	public List<Address> getBreakpointAddresses(final int id) throws PropertyException, DebugException {
		// The list is empty when the breakpoint has no underlying address breakpoints.
		final List<Address> res = new LinkedList<Address>();
		final List<IUserAddressBreakpoint> breakpoints = getBreakpoint(id).listUnderlyingBreakpoints();

		for (final IUserAddressBreakpoint uab : breakpoints) {
			res.add(new Address(uab.getAddress()));
		}
		return res;
	}

	/**
	 * Get the breakpoint condition associated with a breakpoint id.
	 * 
	 * @param breakpointId The breakpoint ID
	 * @return The breakpoint condition 
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	@Override
	public String getBreakpointCondition(final int breakpointId) throws PropertyException, DebugException {
		return getBreakpoint(breakpointId).getCondition();
	}

	/**
	 * Get the breakpoint ignore count.
	 * 
	 * @param breakpointId The breakpoint ID
	 * @return The current number of times to ignore the breakpoint
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	@Override
	public int getBreakpointCurrentIgnoreCount(final int breakpointId) throws PropertyException, DebugException {
		return getBreakpoint(breakpointId).getCurrentIgnoreCount();
	}

	/**
	 * Get the breakpoint location.
	 * 
	 * @param breakpointId The breakpoint ID
	 * @return The breakpoint location
	 * @throws DebugException 
	 */
	@Override
	public String getBreakpointLocation(final int breakpointId) throws DebugException {
		final IUserBreakpoint breakpoint = getBreakpoint(breakpointId);
		// Only source-position and expression locations can be rendered as text. Any other
		// location kind throws rather than returning null.
		switch (breakpoint.getBreakLocation().getBreakLocationKind()) {
		case SOURCEPOSITION:
			return SourceService.sourcePositionToString(breakpoint.getBreakLocation().getSourceLocation());
		case EXPRESSION:
			return breakpoint.getBreakLocation().getExpression();
		default:
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.UNSUPPORTED_BREAKPOINT_KIND);
		}
	}

	/**
	 * List the breakpoint ids.
	 * 
	 * @return An array of breakpoint IDs
	 * @throws FeatureNotSupportedException 
	 * @throws DebugException 
	 */
	@Override
	public int[] getBreakpoints() throws FeatureNotSupportedException, DebugException {
		final List<IUserBreakpoint> breakpoints = getConnection().getUserBreakpointControl().listUserBreakpoints();
		// The array is sized from the same list it is filled from, so the order of IDs follows
		// listUserBreakpoints.
		final int[] res = new int[breakpoints.size()];
		int pos = 0;
		for (final IUserBreakpoint b : breakpoints) {
			final int id = b.getUserBreakpointProperties().getProperty(UserBreakpointProperties.ID_PROPERTY);
			res[pos++] = id;
		}
		return res;
	}

	/**
	 * Get set breakpoint ignore count.
	 * 
	 * @param breakpointId The breakpoint ID
	 * @return The number of times a breakpoint should be ignored
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	@Override
	public int getBreakpointSetIgnoreCount(final int breakpointId) throws PropertyException, DebugException {
		return getBreakpoint(breakpointId).getSetIgnoreCount();
	}

	/**
	 * Do multiple ignores of a breakpoint.
	 * 
	 * @param breakpointId The breakpoint ID
	 * @param numberOfTimes The number of times to ignore the breakpoint
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	@Override
	public void ignoreBreakpoint(final int breakpointId, final int numberOfTimes) throws PropertyException, DebugException {
		getBreakpoint(breakpointId).setIgnoreCount(getConnection(), numberOfTimes);
	}

	/**
	 * Test if the breakpoint is enabled or not.
	 * 
	 * @param breakpointId The breakpoint ID
	 * @return true indicates the breakpoint is enabled; false indicates the breakpoint is disabled
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	@Override
	public boolean isBreakpointEnabled(final int breakpointId) throws PropertyException, DebugException {
		return getBreakpoint(breakpointId).isEnabled();
	}

	/**
	 * Test if the breakpoint is a hardware breakpoint.
	 * 
	 * @param breakpointId The breakpoint ID
	 * @return true if the breakpoint is a hardware breakpoint, false otherwise
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	@Override
	public boolean isHardwareBreakpoint(final int breakpointId) throws PropertyException, DebugException {
		final List<IUserAddressBreakpoint> uabps = getBreakpoint(breakpointId).listUnderlyingBreakpoints();
		// A breakpoint with no underlying address breakpoints is reported as not hardware.
		if (uabps.isEmpty()) {
			return false;
		}
		// It counts as hardware only if every underlying breakpoint has the hardware execution
		// condition selected. One that lacks it makes the result false.
		for (final IUserAddressBreakpoint uabp : uabps) {
			if (uabp.getInternalBreakpoint()
					.findSelectedCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Test if the breakpoint is a temporary breakpoint or not.
	 * 
	 * @param breakpointId The breakpoint ID
	 * @return true indicates the breakpoint is a temporary breakpoint; 
	 * false indicates the breakpoint is not a temporary breakpoint
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	@Override
	public boolean isTemporaryBreakpoint(final int breakpointId) throws PropertyException, DebugException {
		// Temporary status depends only on whether the property is present, not on the value
		// stored in it.
		return getBreakpoint(breakpointId).getUserBreakpointProperties().contains(UserBreakpointProperties.TEMP_BREAK_PROPERTY);
	}

	/**
	 * Remove all the breakpoints from the list of breakpoints to be
	 * managed.
	 * 
	 * @throws BreakpointException 
	 * @throws FeatureNotSupportedException 
	 * @throws DebugException 
	 */
	@Override
	public void removeBreakpoints() throws BreakpointException, FeatureNotSupportedException, DebugException {

		Iterator<IUserBreakpoint> iter;
		// Only a failure to list the breakpoints is converted into an interpreter exception.
		// Deletion failures propagate unchanged.
		try {
			iter = getConnection().getUserBreakpointControl().listUserBreakpoints().iterator();
		} catch (final DebugException e1) {
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(e1.getFormattedMessage());
		}
		// Deletion stops at the first failure, so breakpoints after it in the list remain.
		while (iter.hasNext()) {
			final IUserBreakpoint b = iter.next();
			getConnection().getUserBreakpointControl().deleteUserBreakpoint(b, getExecutionContext().executionContext);
		}
	}

	/**
	 * Remove breakpoint by ID.
	 * 
	 * @param breakpointId The breakpoint ID
	 * @throws BreakpointException 
	 * @throws FeatureNotSupportedException 
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	@Override
	public void removeBreakpoint(final int breakpointId) throws BreakpointException, FeatureNotSupportedException, PropertyException, DebugException {
		getConnection().getUserBreakpointControl().deleteUserBreakpoint(getBreakpoint(breakpointId), getExecutionContext().executionContext);
	}

	/**
	 * Set breakpoint at an address or expression.
	 * 
	 * @param location An <code>Address</code> record or a <code>String</code> as an expression
	 * @return The breakpoint ID
	 * @throws DebugException 
	 */
	@Override
	public int setBreakpoint(final Object location) throws DebugException {
		// A null condition leaves the choice between hardware and software to the breakpoint
		// control.
		return setBreakpoint(parseBreakpointLocation(location), null, false);
	}

	/**
	 * Set breakpoint at an address or expression.
	 * 
	 * @param location An <code>Address</code> record or a <code>String</code> as an expression
	 * @param hardwareBreakpoint true indicates the breakpoint is hardware; false indicates the breakpoint is software
	 * @return The breakpoint ID
	 * @throws DebugException 
	 */
	@Override
	public int setBreakpoint(final Object location, final PyBoolean hardwareBreakpoint) throws DebugException {
		return setBreakpoint(parseBreakpointLocation(location), getCondFromBool(hardwareBreakpoint), false);
	}

	/**
	 * Set breakpoint at file and line number.
	 * 
	 * @param fileName The pathname to the file
	 * @param lineNumber The line number in the file
	 * @return The breakpoint ID
	 * @throws DebugException 
	 */
	@Override
	public int setBreakpoint(final String fileName, final PyInteger lineNumber) throws DebugException {
		return setBreakpoint(parseBreakpointLocation(fileName, lineNumber), null, false);
	}

	/**
	 * Set breakpoint at file and line number.
	 * 
	 * @param fileName The pathname to the file
	 * @param lineNumber The line number in the file
	 * @param hardwareBreakpoint true indicates the breakpoint is hardware; false indicates the breakpoint is software
	 * @return The breakpoint ID
	 * @throws DebugException 
	 */
	@Override
	public int setBreakpoint(final String fileName, final PyInteger lineNumber, final PyBoolean hardwareBreakpoint)
			throws DebugException {
		return setBreakpoint(parseBreakpointLocation(fileName, lineNumber), getCondFromBool(hardwareBreakpoint), false);
	}

	/**
	 * Parse the breakpoint location as a source file and line number.
	 * 
	 * @param fileName The file name
	 * @param lineNumberObject The line number object
	 * @return An IUserBreakpointLocation
	 * @throws JythonInterpreterException 
	 */
	private IUserBreakpointLocation parseBreakpointLocation(final String fileName, final PyInteger lineNumberObject)
			throws JythonInterpreterException {
		return parseBreakpointLocation(fileName, lineNumberObject.getValue());
	}

	/**
	 *  Parse the breakpoint location as a source file and line number.
	 * 
	 * @param fileName Name of the file
	 * @param lineNumber The line number of the file where breakpoint can be set
	 * @return a new IUserBreakpointLocation object
	 * @throws JythonInterpreterException 
	 */
	private IUserBreakpointLocation parseBreakpointLocation(final String fileName, final int lineNumber)
			throws JythonInterpreterException {
		// The same string serves as the file name and the local path. A null full path afterwards
		// means the file could not be found, and that is reported as an error.
		final SourceFileName sourceFileName = new SourceFileName(fileName);
		sourceFileName.setLocalPathName(new PathString(fileName));
		if (sourceFileName.getFullPathName() == null) {
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.FILE_NOT_EXIST.format(fileName));
		} else {
			// Column 0 is passed, so the line number alone selects the position.
			return new UserBreakpointLocation(new SourcePosition(sourceFileName, lineNumber, 0));
		}
	}

	/**
	 * This returns the internal identifier of the breakpoint that is created
	 * after resolving the user breakpoint location to an address and creating 
	 * a internal breakpoint.
	 * 
	 * @param userBpLocation the {@link IUserBreakpointLocation}
	 * @param bpCond the type of condition {@link BreakpointConditions} to be added to the user breakpoint location
	 * @param temporary whether the breakpoint is marked as temporary
	 * @return a integer corresponding to the internal identifier of the breakpoint
	 * @throws DebugException 
	 */
	private int setBreakpoint(final IUserBreakpointLocation userBpLocation, final PropertyKey<IAddress> bpCond, final boolean temporary)
			throws DebugException {
		 
		// With no hardware/software choice, an empty condition list is passed instead of a list
		// holding null.
		final LinkedList<PropertyKey<IAddress>> addressConditions = new LinkedList<PropertyKey<IAddress>>();
		if(bpCond != null){
			addressConditions.add(bpCond);
		}

		final IUserBreakpointControl ubpControl = getConnection().getUserBreakpointControl();
		final ISymbolContext symbolContext = getConnection().getSymbolContext(executionContext);
		final IUserBreakpoint ub = ubpControl.createAndResolveUserBreakpoint(executionContext, userBpLocation,
				addressConditions, null, symbolContext);
		// The temporary flag is set before the breakpoint is enabled.
		if (temporary) {
			ub.getUserBreakpointProperties().setProperty(UserBreakpointProperties.TEMP_BREAK_PROPERTY, true);
		}
		// The ID is read before enabling so that it can be returned, but it is returned only if
		// enable succeeds.
		final int id = ub.getUserBreakpointProperties().getProperty(UserBreakpointProperties.ID_PROPERTY);
		try {
			ub.enable(getConnection(), executionContext);
			return id;
		} catch (final DebugException de) {
			// If enabling fails, the newly created breakpoint is deleted so no half-set breakpoint
			// remains, and the original exception is rethrown to the caller.
			ubpControl.deleteUserBreakpoint(ub, getExecutionContext().executionContext);
			throw de;
		}
	}

	/**
	 * Set breakpoint condition (expression).
	 * 
	 * @param breakpointId The breakpoint ID
	 * @param condition The condition to set against the breakpoint
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	@Override
	public void setBreakpointCondition(final int breakpointId, final String condition) throws PropertyException, DebugException {
		getBreakpoint(breakpointId).setCondition(getConnection(), condition);
	}

	/**
	 * Set temporary breakpoint at address or expression.
	 * 
	 * @param location An <code>Address</code> record or a <code>string</code> as an expression
	 * @return The breakpoint ID
	 * @throws DebugException 
	 */
	@Override
	public int setTemporaryBreakpoint(final Object location) throws DebugException {
		return setBreakpoint(parseBreakpointLocation(location), null, true);
	}

	/**
	 * Set temporary breakpoint at an address or expression.
	 * 
	 * @param location An <code>Address</code> record or a <code>string</code> as an expression
	 * @param hardwareBreakpoint true indicates the breakpoint is hardware; false indicates the breakpoint is software
	 * @return The breakpoint ID
	 * @throws DebugException 
	 */
	@Override
	public int setTemporaryBreakpoint(final Object location, final PyBoolean hardwareBreakpoint) throws DebugException {
		return setBreakpoint(parseBreakpointLocation(location), getCondFromBool(hardwareBreakpoint), true);
	}

	/**
	 * Set temporary breakpoint at file and line number.
	 * 
	 * @param fileName The pathname to the file
	 * @param lineNumber The line number in the file
	 * @return The breakpoint ID
	 * @throws JythonInterpreterException 
	 * @throws DebugException 
	 */
	@Override
	public int setTemporaryBreakpoint(final String fileName, final PyInteger lineNumber) throws JythonInterpreterException, DebugException {
		return setBreakpoint(parseBreakpointLocation(fileName, lineNumber), null, true);
	}

	/**
	 * Set temporary breakpoint at file and line number.
	 * 
	 * @param fileName The pathname to the file
	 * @param lineNumber The line number in the file
	 * @param hardwareBreakpoint true indicates the breakpoint is hardware; false indicates the breakpoint is software
	 * @return The breakpoint ID
	 * @throws JythonInterpreterException 
	 * @throws DebugException 
	 */
	@Override
	public int setTemporaryBreakpoint(final String fileName, final PyInteger lineNumber, final PyBoolean hardwareBreakpoint)
			throws JythonInterpreterException, DebugException {
		return setBreakpoint(parseBreakpointLocation(fileName, lineNumber), getCondFromBool(hardwareBreakpoint), true);
	}

	/**
	 * See if a breakpoint has been hit.
	 * 
	 * @return An array of breakpoint IDs that were hit
	 */
	@Override
	public int[] getBreakpointsHit() {
		List<Integer> res = null;
		res = getDebugger().breakpointsHit.get(executionContext);
		// A context with no recorded hits yields an empty array rather than null.
		if (res == null) {
			res = new LinkedList<Integer>();
		}

		// make sure we can't return data twice
		getDebugger().breakpointsHit.put(executionContext, new LinkedList<Integer>());

		final int[] result = new int[res.size()];
		int pos = 0;
		for (final Integer i : res) {
			result[pos++] = i;
		}
		return result;
	}

	/**
	 * Parse the location object to a breakpoint object Creates a {@link IUserBreakpointLocation}
	 * from a string or another {@link Address} 
	 * @param location a {@link String} or {@link Address} instance
	 * @return new IUserBreakpointLocation object
	 * @throws FeatureNotSupportedException
	 * @throws DebugException 
	 * @throws AddressFormatException
	 */
	private IUserBreakpointLocation parseBreakpointLocation(final Object location) throws AddressFormatException, FeatureNotSupportedException,
			DebugException {
		// Java and Jython strings are both treated as expressions. Any other object is handed to
		// parseAddress as an address.
		if (location instanceof String) {
			return new UserBreakpointLocation((String) location);
		} else if (location instanceof PyString) {
			return new UserBreakpointLocation(((PyString) location).getString());
		} else {
			return new UserBreakpointLocation(Collections.singleton(parseAddress(location)));
		}
	}

	/**
	 * Get breakpoint condition, to create a hardware
	 * breakpoint or a software breakpoint 
	 * @param hardwareBreakpoint true if it is a hardware breakpoint else false, or null for the default
	 * @return the property key {@link BreakpointConditions#HARDWARE_EXECUTION_ADDRESS}
	 * or {@link BreakpointConditions#SOFTWARE_EXECUTION_ADDRESS}, or null
	 */
	private PropertyKey<IAddress> getCondFromBool(final PyBoolean hardwareBreakpoint) {
		final PropertyKey<IAddress> condType;
		// Null means no explicit choice; true selects the hardware execution condition and false
		// selects the software one.
		if (hardwareBreakpoint == null) {
			condType = null; // default
		} else {
			if (hardwareBreakpoint.getBooleanValue()) {
				condType = BreakpointConditions.HARDWARE_EXECUTION_ADDRESS;
			} else {
				condType = BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS;
			}
		}
		return condType;
	}

}
