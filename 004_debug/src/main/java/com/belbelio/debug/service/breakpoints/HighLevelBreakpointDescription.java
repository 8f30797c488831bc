/*
 * Describes where a user asked a breakpoint to go, in one of four forms: function, source
 * position, raw addresses or expression. Each public constructor fixes the kind and fills only the
 * fields of its form through the private constructor. The other fields stay null. Callers should
 * check getKind before reading form-specific values.
 */
package com.belbelio.debug.service.breakpoints;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation.UserBreakpointLocationKind;
import com.belbelio.debug.service.SourceLocation;

import java.util.Set;

public class HighLevelBreakpointDescription {

	/**
	 * Decides which of the other fields is meaningful. It is set by whichever constructor was used
	 * and never changes.
	 */
	private final UserBreakpointLocationKind kind;
	/**
	 * Fully qualified source file if set. Null if not defined.
	 */
	private final String funcSourceFile;

	/**
	 * Function symbol reference if kind is {@link UserBreakpointLocationKind#FUNCTION}
	 */
	private final String funcName;

	/**
	 * If kind == {@link UserBreakpointLocationKind#EXPRESSION}
	 */
	private final String expression;

	/**
	 * Source position if kind is {@link UserBreakpointLocationKind#SOURCEPOSITION}
	 */
	private final SourceLocation sourceLocation;

	/**
	 * Set of raw addresses if kind is {@link UserBreakpointLocationKind#RAW_ADDRESS}
	 */
	private final Set<IAddress> addresses;

	/**
	 * UserBreakpointLocationAdapter also uses this constructor for VARIABLE locations, so those
	 * still get kind FUNCTION here.
	 */
	public HighLevelBreakpointDescription(String funcSourceFile, String funcName) {
		this(UserBreakpointLocationKind.FUNCTION, funcSourceFile, funcName, null, null, null);
	}

	public HighLevelBreakpointDescription(SourceLocation pos) {
		this(UserBreakpointLocationKind.SOURCEPOSITION, null, null, pos, null, null);
	}

	/**
	 * The set is stored by reference, not copied, so changes made to it later remain visible
	 * through getAddresses.
	 */
	public HighLevelBreakpointDescription(Set<IAddress> addresses) {
		this(UserBreakpointLocationKind.RAW_ADDRESS, null, null, null, addresses, null);
	}

	/**
	 * Overloading picks this expression form whenever a single String is passed, while two Strings
	 * select the function form.
	 */
	public HighLevelBreakpointDescription(String expression) {
		this(UserBreakpointLocationKind.EXPRESSION, null, null, null, null, expression);
	}

	private HighLevelBreakpointDescription(UserBreakpointLocationKind kind, String funcSourceFile, String funcName,
			SourceLocation sourceLocation, Set<IAddress> addresses, String expression) {
		this.kind = kind;
		this.funcSourceFile = funcSourceFile;
		this.funcName = funcName;
		this.sourceLocation = sourceLocation;
		this.addresses = addresses;
		this.expression = expression;
	}

	public Set<IAddress> getAddresses() {
		return addresses;
	}

	public String getFunctionName() {
		return funcName;
	}

	public String getFunctionSourceFile() {
		return funcSourceFile;
	}

	public SourceLocation getSourceLocation() {
		return sourceLocation;
	}

	public String getExpression() {
		return expression;
	}

	public UserBreakpointLocationKind getKind() {
		return kind;
	}

}
