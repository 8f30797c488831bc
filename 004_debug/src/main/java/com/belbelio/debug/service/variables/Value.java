/*
 * Represents a debugger value that may carry a caller-supplied identity object; when one is
 * present, equality and hashing follow that identity alone. All constructors delegate storage of
 * the proxy, context, expression value, name and access flags to AbstractValue. The shorter
 * constructors supply an AnonymousValueName and no identity. Without an identity an instance is
 * equal only to itself, and its hash is mixed from its type and expression value.
 */
package com.belbelio.debug.service.variables;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.registers.DisplayFormat;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.variables.names.AnonymousValueName;
import com.belbelio.debug.service.variables.names.IValueName;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

/**
 * class for representing a debugger value. Instances with an identity are compared by that identity
 *
 */
@DefaultAnnotation(NonNull.class)
public class Value extends AbstractValue {

	/** used to store a user provided id */
	@Nullable
	private final Object identity;

	public Value(DebugServiceProxy proxy, @Nullable IExecutionContext execContext,
			@Nullable IExpressionValue value,
			String name, @Nullable DisplayFormat displayFormat) throws DebugException {
		// The named form wraps the plain string in an AnonymousValueName and grants both read and
		// write access.
		this(proxy, execContext, value, null, new AnonymousValueName(name), true, true, displayFormat);
	}

	@SuppressWarnings("boxing")
	public Value(DebugServiceProxy proxy, @Nullable IExecutionContext execContext,
			@Nullable IExpressionValue value,
			boolean readAccess, boolean writeAccess, @Nullable DisplayFormat displayFormat) throws DebugException {
		// Unnamed form: an anonymous name with no text, and access flags taken from the caller.
		this(proxy, execContext, value, null, new AnonymousValueName(), readAccess, writeAccess, displayFormat);
	}

	public Value(DebugServiceProxy proxy, @Nullable IExecutionContext execContext,
			@Nullable IExpressionValue value,
			@Nullable Object identity, IValueName name,
			boolean readAccess, boolean writeAccess, @Nullable DisplayFormat displayFormat) throws DebugException {
		super(proxy, execContext, value, name, readAccess, writeAccess, displayFormat);
		this.identity = identity;
	}

	@Override
	public int hashCode() {
		// When an identity is set it alone decides the hash, matching the identity comparison in
		// equals.
		if (identity != null)
			return identity.hashCode();
		// Without an identity the hash is the type hash plus 37 times the expression value hash.
		// If either lookup throws DebugException, the sum reached so far is returned, for example
		// 0 when getType fails.
		int hc = 0;
		try {
			hc = getType().hashCode();
			hc += 37 * getExpressionValue().hashCode();
		} catch (DebugException e) {
		}
		return hc;
	}

	@Override
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("EQ_GETCLASS_AND_CLASS_CONSTANT")
	public boolean equals(@Nullable Object o) {
		// The comparison needs the exact class, so an instance of a subclass such as Variable
		// never equals a plain Value here, even with the same identity.
		if ((o == null) || !o.getClass().equals(Value.class))
			return false;

		if (this == o)
			return true;

		final Value vo = (Value) o;
		if (identity != null)
			return identity.equals(vo.identity);

		// Without an identity, two distinct instances never compare equal.
		return false;
	}

	public boolean isLValue() throws DebugException {
		// The lvalue answer comes from the location of this value's expression value.
		return getExpressionValue().getLocation().isLvalue();
	}

	public boolean isRegister() {
		return false;
	}

}
