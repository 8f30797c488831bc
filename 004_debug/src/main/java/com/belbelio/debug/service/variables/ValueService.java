/*
 * Implements IValueService by casting each IValue to Value, or each IVariable to Variable, and
 * forwarding the call, with most calls wrapped in start and finish trace logging. The batch reads
 * prefetch before reading each value. cacheValues asks the memory manager to cache, for a while,
 * the address range spanning the values, and the string batch also pre-reads the registers that
 * readable values live in, so the per-value reads that follow can use cached data. In both batches
 * a null entry, or a value whose read throws DebugException, yields null at the same position
 * instead of failing the whole call. The wrapped proxy supplies the debug service, the connection
 * and the interpreter state.
 */
package com.belbelio.debug.service.variables;

import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.DisplayFormat;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.IDebugService;
import com.belbelio.debug.service.types.CType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ValueService implements IValueService {

	/** The debug service we are wrapping */
	private final DebugServiceProxy proxy;

	public ValueService(DebugServiceProxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * debugger access
	 */
	@Override
	public IDebugService getDebugService() {
		return proxy.getDebugService();
	}

	private static final Log log = LogFactory.getLog(ValueService.class);

	@Override
	public void write(IExecutionContext execContext, IValue target, Number value) throws DebugException {
		// The finally block logs the finish trace even when the write throws; the other forwarding
		// methods follow the same pattern.
		log.trace("starting write to " + target);
		try {
			getVal(target).write(execContext, value);
		} finally {
			log.trace("finished write");
		}
	}

	@Override
	public void write(IValue target, Number value) throws DebugException {
		// Passes a null execution context to the three-argument form.
		write(null, target, value);
	}

	@Override
	public boolean isWritable(IValue target) throws DebugException {
		log.trace("started isWritable for " + target);
		try {
			return getVal(target).isWritable();
		} finally {
			log.trace("finished isWritable");
		}
	}

	@Override
	public boolean isReadable(IValue target) throws DebugException {
		log.trace("started isReadable for " + target);
		try {
			return getVal(target).isReadable();
		} finally {
			log.trace("finished isReadable");
		}
	}

	@Override
	public boolean isRegister(IValue value) {
		log.trace("started isRegister for " + value);
		try {
			return getVal(value).isRegister();
		} finally {
			log.trace("finished isRegister");
		}
	}

	@Override
	public List<IValue> getChildren(IValue value) throws DebugException {
		log.trace("started getChildren for " + value);
		try {
			return getVal(value).getChildren();
		} finally {
			log.trace("finished getChildren");
		}
	}

	@Override
	public List<IValue> getChildren(IValue value, int start, int end) throws DebugException {
		log.trace("started getChildren for " + value);
		try {
			// The start and end bounds are passed unchanged to Value.getChildren, which defines
			// how they are interpreted.
			return getVal(value).getChildren(start, end);
		} finally {
			log.trace("finished getChildren");
		}
	}

	@Override
	public int getChildCount(IValue value) throws DebugException {
		log.trace("started getChildCount for " + value);
		try {
			return getVal(value).getChildCount();
		} finally {
			log.trace("finished getChildCount");
		}
	}

	@Override
	public IValue getChild(IValue parent, int i) throws DebugException, IllegalArgumentException {
		log.trace("started getChild for " + (parent)+"["+i+"]");
		try {
			return getVal(parent).getChild(i);
		} finally {
			log.trace("finished getChild");
		}
	}

	@Override
	public String getValue(IExecutionContext execContext, IValue value) throws DebugException {
		log.trace("started getValue for "+value);
		try {
			return getVal(value).getValue();
		} finally {
			log.trace("finished getValue");
		}
	}

	@Override
	public IAddress getValueAsAddress(IExecutionContext execContext, IValue value) throws DebugException {
		log.trace("started getValueAsAddress for " + value);
		try {
			return getVal(value).getValueAsAddress();
		} finally {
			log.trace("finished getValueAsAddress");
		}
	}

	@Override
	public List<String> getValue(IExecutionContext execContext, List<? extends IValue> values) {
		log.trace("started getValue for list of values");

		try {
			// Order matters: the memory range is cached first, then registers are pre-read, and
			// only then is each value read, so the reads can be served from those caches.
			cacheValues(values);

			/* Pre-read the registers the values live in */
			preReadValues(values);

			// The result has one entry per input at the same index, so callers can pair results
			// with values by position.
			final List<String> result = new ArrayList<>();
			for (final IValue v : values)
				try {
					if (v != null)
						result.add(getVal(v).getValue());
					else
						result.add(null);
				}
				catch (DebugException e) {
					// A failing value becomes null instead of aborting the batch, so later values
					// are still read.
					result.add(null);
				}

			return result;
		} finally {
			log.trace("finished getValue");
		}
	}

	@Override
	public String getShortName(IValue value) throws DebugException {
		log.trace("started getShortName for "+value);
		try {
			return getVal(value).getShortName();
		} finally {
			log.trace("finished getShortName");
		}
	}

	@Override
	public String getLongName(IValue value) throws DebugException {
		log.trace("started getLongName for "+value);
		try {
			return getVal(value).getLongName();
		} finally {
			log.trace("finished getLongName");
		}
	}

	@Override
	public String getID(IValue value) throws DebugException {
		log.trace("started getID for "+value);
		try {
			// The ID is the internal id held by the value's namer, not its display or long name.
			return getVal(value).getNamer().getInternalId();
		} finally {
			log.trace("finished getID");
		}
	}

	@Override
	public String getDescription(IValue value) throws DebugException {
		log.trace("started getDescription for "+value);
		try {
			return getVal(value).getDescription();
		} finally {
			log.trace("finished getDescription");
		}
	}

	@Override
	public DisplayFormat getPreferedDisplayFormat(IValue value) throws DebugException {
		log.trace("started getPreferedDisplayFormat for "+value);
		try {
			return getVal(value).getPreferedDisplayFormat();
		} finally {
			log.trace("finished getPreferedDisplayFormat");
		}
	}

	@Override
	public String getDisplayName(IValue value) throws DebugException {
		log.trace("started getDisplayName for "+value);
		try {
			return getVal(value).getDisplayName();
		} finally {
			log.trace("finished getDisplayName");
		}
	}

	@Override
	public Location getLocation(IValue value) throws DebugException {
		log.trace("started getLocation for "+value);
		try {
			return getVal(value).getLocation();
		} finally {
			log.trace("finished getLocation");
		}
	}

	@Override
	public boolean isStaticMember(IVariable variable) {
		log.trace("started isStaticMember for "+variable);
		try {
			return getVariable(variable).isStaticMember();
		} finally {
			log.trace("finished isStaticMember");
		}
	}

	@Override
	public boolean isExternal(IVariable variable) {
		log.trace("started isExternal for "+variable);
		try {
			return getVariable(variable).isExternal();
		} finally {
			log.trace("finished isExternal");
		}
	}

	@Override
	public boolean isFileScopedGlobal(IVariable variable) {
		log.trace("started isFileScopedGlobal for "+variable);
		try {
			return getVariable(variable).isFileScopedGlobal();
		} finally {
			log.trace("finished isFileScopedGlobal");
		}
	}

	@Override
	public boolean isStaticLocal(IVariable variable) {
		log.trace("started isStaticLocal for "+variable);
		try {
			return getVariable(variable).isStaticLocal();
		} finally {
			log.trace("finished isStaticLocal");
		}
	}

	@Override
	public CType getType(IValue value) throws DebugException {
		log.trace("started getType for "+value);
		try {
			return getVal(value).getType();
		} finally {
			log.trace("finished getType");
		}
	}

	@Override
	public byte[] getRawValue(IValue value) throws DebugException {
		log.trace("started getRawValue for "+value);
		try {
			return getVal(value).getRawValue();
		} finally {
			log.trace("finished getRawValue");
		}
	}

	@Override
	public List<byte[]> getRawValue(List<IValue> values) {
		log.trace("started getRawValue for list of values");
		// An empty input returns an immutable empty list straight away, before the try block, so
		// no finish trace is logged.
		if (values.isEmpty())
			return Collections.emptyList();
		try {
			// Unlike the string batch, this batch caches memory only and does not pre-read
			// registers.
			cacheValues(values);
			// The list is sized to the input, and entries line up with the inputs by index, with
			// null standing for a null entry or a failed read.
			final List<byte[]> result = new ArrayList<>(values.size());
			for (final IValue v : values) {
				try {
					if (v != null)
						result.add(getVal(v).getRawValue());
					else
						result.add(null);
				} catch (DebugException e) {
					result.add(null);
				}
			}
			return result;
		} finally {
			log.trace("finished getRawValue");
		}
	}

	/**
	 * Best effort: register values and any DebugException are skipped, and nothing is cached when
	 * no value yields an address. The connection of the first non-null value is used for the whole range.
	 */
	private static void cacheValues(List<? extends IValue> values) {
		if (values.isEmpty())
			return;
		log.trace("caching values");
		try {
			/*
			 * Work out the address range spanned by all the variables and
			 * cache it in one go
			 */
			IValue first = null;
			// Finds the first non-null value; its connection is used for the whole range.
			for (final IValue v : values)
				if ((first = v) != null)
					break;
			if (first == null)
				return;
			// If this lookup throws DebugException, the outer catch ends caching for the whole
			// list.
			final IConnection connection = getVal(first).getExpressionValue()
					.getSymbolContext().getConnection();
			IAddress start = null;
			IAddress end = null;
			for (final IValue v : values) {
				if (v == null)
					continue;
				try {
					final IAddress addr = getVal(v).getExpressionValue().getLocation().getAddress();
					// Tracks the lowest and highest address by compareTo. For example, addresses
					// 0x100, 0x80 and 0x120 give start 0x80 and end 0x120, so one range covering
					// all three is cached.
					if ((start == null) || (start.compareTo(addr) > 0))
						start = addr;
					if ((end == null) || (end.compareTo(addr) < 0))
						end = addr;
				}
				catch (final UnsupportedOperationException e) {
					// Register variables throw
				}
				catch (final DebugException e) {
				}
			}
			// start and end are set together, so both stay null only when no value yielded an
			// address, and then nothing is cached.
			if ((start != null) && (end != null))
				connection.getMemoryContext().getMemoryManager()
						.cacheRangeTemporarily(AddressRangeFactory.getAddressRange(start, end));
		}
		catch (final DebugException e) {
		} finally {
			log.trace("finished caching");
		}

	}

	@Override
	public void writeExpr(IExecutionContext execContext, IValue value, String expr) throws DebugException {
			getVal(value).writeExpr(execContext, expr);
	}

	@Override
	public void writeExpr(IValue value, String expr) throws DebugException {
		writeExpr(null, value, expr);
	}

	@Override
	public IAddress getPointerAddress(IValue value) throws DebugException {
		log.trace("started getAddress for "+value);
		try {
			// The address is resolved in the interpreter's current execution context, not in one
			// supplied by the caller.
			return getVal(value).getAddress(proxy.getInterpreterState().getCurrentExecutionContext());
		} finally {
			log.trace("finished getAddress");
		}
	}

	@Override
	public boolean isThis(IValue value) {
		log.trace("started isThis for "+value);
		try {
			// Values that are not Variables, including plain Values, answer false without being
			// cast.
			if (!(value instanceof Variable))
				return false;
			return ((Variable)value).isThis();
		} finally {
			log.trace("finished isThis");
		}
	}

	@Override
	public boolean isLValue(IValue value) throws DebugException {
		log.trace("started isLValue for "+value);
		try {
			return getVal(value).isLValue();
		} finally {
			log.trace("finished isLValue");
		}
	}

	@Override
	public void preReadValues(Collection<? extends IValue> values) {
		try {
			/* Collect the registers that the readable values live in */
			final Set<IRegister> registers = new HashSet<>();

			for (final IValue value : values) {
				// Null and unreadable values are skipped, so their registers are not fetched.
				if ((value == null) || !getVal(value).isReadable())
					continue;
				for (final RegisterLocation location : getVal(value).getLocation().getRegisterLocations())
					registers.add(location.getRegister());
			}

			// All collected registers go to the register cache in one call, and the call is
			// skipped when none were found.
			if (!registers.isEmpty())
				proxy.getConnection().getRegisterCacheControl().preReadRegisters(registers);
		}
		catch (final DebugException ex) {
		}
	}

	/**
	 * A non-Value argument makes this cast throw ClassCastException.
	 */
	private static Value getVal(IValue value) {
		// IValue should only ever be a Value so it is safe to do this.
		return (Value) value;
	}

	private static Variable getVariable(IVariable var) {
		// IVariable should only ever be a Variable so it is safe to do this.
		return (Variable) var;
	}

}
