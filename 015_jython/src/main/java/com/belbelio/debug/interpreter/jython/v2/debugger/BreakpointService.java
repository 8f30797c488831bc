package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.engine.breakpoints.UserBreakpointLocation;
import com.belbelio.debug.core.engine.breakpoints.UserWatchpointLocation;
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

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.python.core.PyBoolean;
import org.python.core.PyInteger;
import org.python.core.PyString;

/**
 * Implementation of {@link IBreakpointService}
 *
 */
public class BreakpointService extends PerExecutionContext implements IBreakpointService {

	/**
	 * 
	 * Constructor
	 * 
	 * @param executionContextObject the {@link ExecutionContext} this object belongs to
	 */
	private BreakpointService(ExecutionContext executionContextObject) {
		super(executionContextObject);
	}

	/**
	 * The constructor is private, so instances exist only behind this proxy. Callers hold an
	 * IBreakpointService, never a BreakpointService, and every interface call passes through the
	 * EngineTaskSubmitter handler.
	 */
	static IBreakpointService create(ExecutionContext executionContextObject) {
		BreakpointService bs = new BreakpointService(executionContextObject);
		return (IBreakpointService) Proxy.newProxyInstance(Debugger.class .getClassLoader(), 
				new Class[] { IBreakpointService.class }, new EngineTaskSubmitter(bs));
	}

	@Override
	public void disableBreakpoint(final int breakpointId) throws BreakpointException, JythonInterpreterException, DebugException  {
		getBreakpoint(breakpointId).disable(getConnection(), executionContext);
	}

	@Override
	public void enableBreakpoint(final int breakpointId) throws BreakpointException, DebugException  {
		getBreakpoint(breakpointId).enable(getConnection(), executionContext);
	}

	/**
	 * Locate the {@link IUserBreakpoint} representing the passed in breakpoint id.   
	 * 
	 * @param id the id of the breakpoint to locate
	 * @return the {@link IUserBreakpoint} represented by <code>id</code>
	 * 
	 * @throws JythonInterpreterException if the <code>id</code> doesn't identify a known breakpoint
	 * @throws PropertyException on property error
	 * @throws DebugException on debug error
	 */
	private IUserBreakpoint getBreakpoint(int id) throws PropertyException, DebugException{
		// Linear scan over all user breakpoints on every lookup. The first breakpoint whose ID
		// property equals id is returned.
		for (IUserBreakpoint b : getConnection().getUserBreakpointControl().listUserBreakpoints()) {
			if(b.getUserBreakpointProperties().getProperty(UserBreakpointProperties.ID_PROPERTY).intValue() == id) 
				return b;
		}
		// An unknown id always ends in an exception, never null. Every caller taking a breakpoint
		// id relies on this.
		throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.NO_BREAKPOINT_WITH_ID.format(id));
	}

	@Override
	public List<Address> getBreakpointAddresses(final int id) throws PropertyException, DebugException {
		List<Address> res = new LinkedList<Address>();

		for (IUserAddressBreakpoint uab : getBreakpoint(id).listUnderlyingBreakpoints()) {
			res.add(new Address(uab.getAddress()));
		}
		return res;
	}

	@Override
	public String getBreakpointCondition(final int breakpointId) throws PropertyException, DebugException {
		return getBreakpoint(breakpointId).getCondition();
	}

	@Override
	public int getBreakpointCurrentIgnoreCount(final int breakpointId) throws PropertyException, DebugException {
		return getBreakpoint(breakpointId).getCurrentIgnoreCount();
	}

	@Override
	public String getBreakpointLocation(final int breakpointId) throws DebugException {
		IUserBreakpoint breakpoint = getBreakpoint(breakpointId);

		// Each location kind reports a different field. A raw address gives its description, a
		// source position is formatted by SourceService, and a variable gives the function name.
		switch (breakpoint.getBreakLocation().getBreakLocationKind()) {
		case RAW_ADDRESS:
			return breakpoint.getBreakLocation().getBreakLocationDescription();
		case SOURCEPOSITION:
			return SourceService.sourcePositionToString(breakpoint.getBreakLocation().getSourceLocation());
		case EXPRESSION:
			return breakpoint.getBreakLocation().getExpression();
		case VARIABLE:
			return breakpoint.getBreakLocation().getFunctionName();
		default:
		}
		// Kinds not listed above fall out of the switch and end here.
		throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.UNSUPPORTED_BREAKPOINT_KIND);
	}

	@Override
	public String getBreakpointLocationDescription(final int breakpointId) throws DebugException {
		return getBreakpoint(breakpointId).getBreakLocation().getBreakLocationDescription();
	}

	@Override
	public int[] getBreakpoints() throws FeatureNotSupportedException, DebugException {
		List<IUserBreakpoint> breakpoints = getConnection().getUserBreakpointControl().listUserBreakpoints();
		// IDs are returned in the order listUserBreakpoints gives them. The array is sized from
		// that same list, so pos never runs past the end.
		int [] res = new int [breakpoints.size()];
		int pos = 0;
		for (IUserBreakpoint b:breakpoints) {
			int id = b.getUserBreakpointProperties().getProperty(UserBreakpointProperties.ID_PROPERTY).intValue();
			res[pos++] = id;
		}
		return res;
	}

	@Override
	public int getBreakpointSetIgnoreCount(final int breakpointId) throws PropertyException, DebugException {
		return getBreakpoint(breakpointId).getSetIgnoreCount();
	}

	@Override
	public void ignoreBreakpoint(final int breakpointId, final int numberOfTimes) throws PropertyException, DebugException {
		getBreakpoint(breakpointId).setIgnoreCount(getConnection(), numberOfTimes);
	}

	@Override
	public boolean isBreakpointEnabled(final int breakpointId) throws PropertyException, DebugException {
		return getBreakpoint(breakpointId).isEnabled();
	}

	@Override
	public boolean isHardwareBreakpoint(final int breakpointId) throws PropertyException, DebugException {
		
		List<IUserAddressBreakpoint> uabps = getBreakpoint(breakpointId).listUnderlyingBreakpoints();
		
		// A breakpoint that resolved to no addresses counts as not hardware.
		if(uabps.isEmpty()) 
			return false;
		
		// True only if every underlying address breakpoint has the hardware execution condition
		// selected. One without it makes the whole breakpoint report false.
		for(IUserAddressBreakpoint uabp : uabps) {
			if (uabp.getInternalBreakpoint().findSelectedCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS) == null) 
				return false;
		}
		return true;
	}

	@Override
	public boolean isTemporaryBreakpoint(final int breakpointId) throws PropertyException, DebugException {
		return getBreakpoint(breakpointId).getUserBreakpointProperties().contains(UserBreakpointProperties.TEMP_BREAK_PROPERTY);
	}

	@Override
	public void removeBreakpoints() throws BreakpointException, FeatureNotSupportedException, DebugException {
		Iterator<IUserBreakpoint> iter;
		try {
			iter = getConnection().getUserBreakpointControl().listUserBreakpoints().iterator();
		} catch (DebugException e1) {
			// Only a failure to list the breakpoints is rewrapped here. A failure while deleting
			// propagates as is, and breakpoints deleted before it stay deleted.
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(e1.getFormattedMessage());
		}
		while (iter.hasNext()) {
			IUserBreakpoint b = iter.next();
			getConnection().getUserBreakpointControl().deleteUserBreakpoint(b, getExecutionContext().executionContext);
		}
	}

	@Override
	public void removeBreakpoint(final int breakpointId)throws BreakpointException, FeatureNotSupportedException, PropertyException, DebugException {
		getConnection().getUserBreakpointControl().deleteUserBreakpoint(getBreakpoint(breakpointId), getExecutionContext().executionContext);
	}

	@Override
	public int setBreakpoint(Object location)throws DebugException {
		return setBreakpoint(parseBreakpointLocation(location), null, false);
	}

	@Override
	public int setBreakpoint(Object location, PyBoolean hardwareBreakpoint) throws DebugException {
		return setBreakpoint(parseBreakpointLocation(location), getCondFromBool(hardwareBreakpoint), false);
	}

	@Override
	public int setBreakpoint(String fileName, PyInteger lineNumber) throws DebugException {
		return setBreakpoint(parseBreakpointLocation(fileName, lineNumber), null, false);
	}

	@Override
	public int setBreakpoint(String fileName, PyInteger lineNumber, PyBoolean hardwareBreakpoint) throws DebugException {
		return setBreakpoint(parseBreakpointLocation(fileName, lineNumber), getCondFromBool(hardwareBreakpoint), false);
	} 

	/**
	 * Construct an {@link IUserBreakpointLocation} from a file name and line number.
	 * 
	 * @param fileName the file name of <code>lineNumber</code>
	 * @param lineNumber where to place the breakpoint
	 * @return an {@link IUserBreakpointLocation} representing the passed in <code>fileName</code> and
	 * <code>lineNumber</code>
	 * 
	 * @throws JythonInterpreterException if the file doesn't exist
	 */
	private IUserBreakpointLocation parseBreakpointLocation(String fileName, PyInteger lineNumber) throws JythonInterpreterException {
		return parseBreakpointLocation(fileName, lineNumber.getValue());
	}

	/**
	 * Construct an {@link IUserBreakpointLocation} from a file name and line number.
	 * 
	 * @param fileName the file name of <code>lineNumber</code>
	 * @param lineNumber where to place the breakpoint
	 * @return an {@link IUserBreakpointLocation} representing the passed in <code>fileName</code> and
	 * <code>lineNumber</code>
	 * 
	 * @throws JythonInterpreterException if the file doesn't exist
	 */
	private IUserBreakpointLocation parseBreakpointLocation(String fileName, int lineNumber) throws JythonInterpreterException {
		SourceFileName sourceFileName = new SourceFileName(fileName);
		// The given name also serves as the local path. If the full path cannot then be
		// determined, the file is reported as missing before any breakpoint is created.
		sourceFileName.setLocalPathName(new PathString(fileName));

		if (sourceFileName.getFullPathName() == null) 
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.FILE_NOT_EXIST.format(fileName));

		// Column 0 is passed, so only the file and line select the position.
		return new UserBreakpointLocation(new SourcePosition(sourceFileName, lineNumber, 0));		
	}

	/**
	 * Create and enable a {@link IUserBreakpoint} at the {@link IUserBreakpointLocation} <code>userBpLocation</code> 
	 * with condition <code>bpCond</code>.
	 * 
	 * @param userBpLocation where to place the breakpoint
	 * @param bpCond the type of breakpoint to create. (Can be <code>null</code>)
	 * @param temporary should the breakpoint be marked as temporary.
	 * 
	 * @return The id of the created breakpoint
	 */
	private int setBreakpoint(IUserBreakpointLocation userBpLocation, PropertyKey<IAddress> bpCond, boolean temporary)throws DebugException {
		LinkedList<PropertyKey<IAddress>> addressConditions = new LinkedList<PropertyKey<IAddress>>();
		// A null condition leaves the list empty, so no execution-address condition is requested.
		if(bpCond != null) 
			addressConditions.add(bpCond);

		IUserBreakpointControl ubpControl = getConnection().getUserBreakpointControl();
		ISymbolContext symbolContext = getConnection().getSymbolContext(executionContext);
		IUserBreakpoint ub = ubpControl.createAndResolveUserBreakpoint(executionContext, userBpLocation, addressConditions, null, symbolContext);
		if(temporary) {
			// The temporary flag and SILENCED are set before enabling. Every breakpoint created
			// here is therefore silenced, temporary or not.
			ub.getUserBreakpointProperties().setProperty(UserBreakpointProperties.TEMP_BREAK_PROPERTY, true);
		}

		ub.getUserBreakpointProperties().setProperty(UserBreakpointProperties.SILENCED, true);

		// The ID is read before enabling, so it is available even when enabling later fails.
		int id = ub.getUserBreakpointProperties().getProperty(UserBreakpointProperties.ID_PROPERTY).intValue();
		try {
			ub.enable(getConnection(), executionContext);
		} catch (DebugException de) {
			// When enabling fails, the breakpoint created above is deleted, so no disabled
			// leftover remains. The original exception is then rethrown.
			ubpControl.deleteUserBreakpoint(ub, getExecutionContext().executionContext);
			throw de;
		}
		return id;		

	}

	@Override
	public int setWatchpoint(String varName, String compUnit, boolean read, boolean write,	boolean temporary, PyBoolean hardware) throws DebugException {
		return setWatchpoint(new UserWatchpointLocation(varName, compUnit), read, write, temporary, hardware);
	}

	@Override
	public int setWatchpoint(Object location, boolean read, boolean write, boolean temporary, PyBoolean hardware) throws DebugException {
		return setWatchpoint(parseBreakpointLocation(location), read, write, temporary, hardware);
	}

	/**
	 * Create and enable a {@link IUserBreakpoint} at the {@link IUserBreakpointLocation} <code>location</code>.
	 * 
	 * @param location where to place the breakpoint
	 * @param read should this be a read watchpoint
	 * @param write should this be a write watchpoint
	 * @param temporary should the breakpoint be marked as temporary.
	 * @param hardware define the kind of breakpoint to create. (Can be <code>null</code>)
	 * 
	 * @return The id of the created watchpoint
	 */
	private int setWatchpoint(IUserBreakpointLocation location, boolean read, boolean write, boolean temporary,	PyBoolean hardware) throws DebugException {
		LinkedList<PropertyKey<IAddress>> addressConditions = new LinkedList<PropertyKey<IAddress>>();
		// A null hardware argument adds no execution condition. True or false adds the hardware or
		// software condition through getCondFromBool.
		if (hardware != null) {
			addressConditions.add(getCondFromBool(hardware));
		}
		// The flags map to exactly one data condition: read only gives DATA_READ, write only gives
		// DATA_WRITE, and both give DATA_ACCESS.
		if (read && !write) {
			addressConditions.add(BreakpointConditions.DATA_READ_ADDRESS);
		}
		if (!read && write) {
			addressConditions.add(BreakpointConditions.DATA_WRITE_ADDRESS);
		}
		if (read && write) {
			addressConditions.add(BreakpointConditions.DATA_ACCESS_ADDRESS);
		}
		// With neither read nor write set, this throws before anything is created on the
		// connection.
		if (!read && !write) {
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.ERROR_WATCHPOINT_READ_WRITE_NOT_SET);
		}

		IUserBreakpointControl ubpControl = getConnection().getUserBreakpointControl();
		ISymbolContext symbolContext = getConnection().getSymbolContext(executionContext);
		IUserBreakpoint ub = ubpControl.createAndResolveUserBreakpoint(executionContext, location, addressConditions, null, symbolContext);

		// A length of -1 on the location means none was given, so 32 bits is used. Any other value
		// is passed through unchanged.
		if(location.getLengthInBits() == -1 ) {
			ub.setDataLengthInBits(getConnection(), executionContext, 32);
		}else {
			ub.setDataLengthInBits(getConnection(), executionContext, location.getLengthInBits());
		}

		if(temporary) {
			ub.getUserBreakpointProperties().setProperty(UserBreakpointProperties.TEMP_BREAK_PROPERTY, true);
		}

		int id = ub.getUserBreakpointProperties().getProperty(UserBreakpointProperties.ID_PROPERTY).intValue();
		try {
			ub.enable(getConnection(), executionContext);
		} catch (DebugException de) {
			// Same cleanup as setBreakpoint: a watchpoint that fails to enable is deleted, then
			// the error is rethrown.
			ubpControl.deleteUserBreakpoint(ub, getExecutionContext().executionContext);
			throw de;
		}

		return id;
	}

	@Override
	public void setBreakpointCondition(final int breakpointId, final String condition) throws PropertyException, DebugException {
		getBreakpoint(breakpointId).setCondition(getConnection(), condition);
	}

	@Override
	public int setTemporaryBreakpoint(Object location) throws DebugException {
		return setBreakpoint(parseBreakpointLocation(location),null, true);
	}

	@Override
	public int setTemporaryBreakpoint(Object location, PyBoolean hardwareBreakpoint) throws DebugException {
		return setBreakpoint(parseBreakpointLocation(location), getCondFromBool(hardwareBreakpoint), true);
	}

	@Override
	public int setTemporaryBreakpoint(String fileName, PyInteger lineNumber) throws JythonInterpreterException, DebugException {
		return setBreakpoint(parseBreakpointLocation(fileName, lineNumber), null, true);
	}

	@Override
	public int setTemporaryBreakpoint(String fileName, PyInteger lineNumber, PyBoolean hardwareBreakpoint) throws JythonInterpreterException, DebugException {
		return setBreakpoint(parseBreakpointLocation(fileName, lineNumber), getCondFromBool(hardwareBreakpoint), true);
	}

	@Override
	public int[] getBreakpointsHit() {
		List<Integer> res = null;

		// Reading also resets the list. Each call returns only the hits recorded since the
		// previous call for this execution context.
		res = getDebugger().breakpointsHit.get(executionContext);

		// A context with no recorded hits yields an empty array.
		if(res == null)
			res = new LinkedList<Integer>();
		// The entry is replaced with a fresh empty list rather than cleared, so the list read
		// above keeps its contents for copying.
		getDebugger().breakpointsHit.put(executionContext, new LinkedList<Integer>());

		int [] result = new int [res.size()];
		int pos = 0;
		for(Integer i : res) {
			result[pos++] = i;
		}
		return result;		
	}

	/**
	 * Construct an {@link IUserBreakpointLocation} from a {@link Object}. <code>location</code> can be 
	 * {@link PyString} or anything that can be turned into an {@link Address}.
	 * 
	 * @param location string or number that represents a breakpoint location
	 * @return an {@link IUserBreakpointLocation} representing <code>location</code> 
	 * 
	 * @throws AddressFormatException if <code>location</code> is not convertible to an {@link Address}
	 * @throws FeatureNotSupportedException if parsing <code>location</code> to an {@link Address} isn't supported
	 * @throws DebugException on debug error
	 */
	private IUserBreakpointLocation parseBreakpointLocation(Object location) throws AddressFormatException, FeatureNotSupportedException, DebugException {
		// Both Java and Python strings become a string-based location. Any other object goes
		// through parseAddress and becomes a single-address location.
		if(location instanceof String) {
			return new UserBreakpointLocation((String) location);
		} else if(location instanceof PyString) { 
			return new UserBreakpointLocation(((PyString) location).getString());
		} else {
			return new UserBreakpointLocation(Collections.singleton(parseAddress(location)));
		}
	}

	/**
	 * Returns the {@link PropertyKey} corresponding to <code>hardwareBreakpoint</code>.  If
	 * <code>hardwareBreakpoint</code> is <code>null</code>, then a <code>null</code> is 
	 * returned, otherwise one of {@link BreakpointConditions#HARDWARE_EXECUTION_ADDRESS} or
	 * {@link BreakpointConditions#SOFTWARE_EXECUTION_ADDRESS} is returned, depending on
	 * the value of <code>hardwareBreakpoint</code>.
	 * 
	 * @param hardwareBreakpoint {@link PyBoolean}
	 * 
	 * @return {@link PropertyKey} corresponding to <code>hardwareBreakpoint</code>
	 */
	private PropertyKey<IAddress> getCondFromBool(PyBoolean hardwareBreakpoint) {
		PropertyKey<IAddress> condType;
		// Null means no condition, which callers pass on to mean no hardware or software
		// preference.
		if (hardwareBreakpoint == null) {
			condType = null;
		} else {
			if(hardwareBreakpoint.getBooleanValue()) {
				condType = BreakpointConditions.HARDWARE_EXECUTION_ADDRESS;
			} else {
				condType = BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS;
			}
		}
		return condType;
	}

	@Override
	public Integer getBreakpointVMID(int breakpointID)
			throws DebugException {
		return getBreakpoint(breakpointID).getVMID();
	}

	@Override
	public void setBreakpointVMID(int breakpointID, Integer VMID)
			throws DebugException {
		getBreakpoint(breakpointID).setVMID(getConnection(), executionContext, VMID);
	}

	@Override
	public void setExecutionContexts(int breakpointID, List<com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext> contexts)
			throws DebugException {
		getBreakpoint(breakpointID).setExecutionContexts(getConnection(), executionContext, contexts);
		
	}

	@Override
	public List<com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext> getExecutionContexts(int breakpointID)
			throws DebugException {
		return getBreakpoint(breakpointID).getExecutionContexts();
	}

}
