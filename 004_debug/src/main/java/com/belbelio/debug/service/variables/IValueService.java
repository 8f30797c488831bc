package com.belbelio.debug.service.variables;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.DisplayFormat;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.service.IDebugServiceProvider;
import com.belbelio.debug.service.types.IType;

import java.util.Collection;
import java.util.List;

/**
 * Value service giving access to values of variables, registers and expressions.
 * 
 */
public interface IValueService extends IDebugServiceProvider {

	/**
	 * Write the value of a IVariable
	 * 
	 * @param value
	 *             The value to write
	 * @param obj
	 *            The value object to write.
	 * @exception DebugException
	 *                Thrown if write to the variable fails.
	 * @deprecated Replaced by {@link #write(IExecutionContext, IValue, Number)}
	 */
	@Deprecated
	public void write(IValue value, Number obj) throws DebugException;

	/**
	 * Write the value together with execution context.
	 * 
	 * @param executionContext The execution context
	 * @param value The value to write
	 * @param obj The value object to write.
	 * @throws DebugException
	 */
	public void write(IExecutionContext executionContext, IValue value, Number obj) throws DebugException;
	
	/**
	 * Write the expression for the value of a IVariable
	 * 
	 * @param value
	 *            The value to write
	 * @param expr The expression to write
	 * @exception DebugException
	 *                Thrown if write to the variable fails.
	 */
	void writeExpr(final IValue value, final String expr) throws DebugException;

	/**
	 * Write the expression for the value together with execution context.
	 * 
	 * @param executionContext The value capture execution context
	 * @param value The value to write
	 * @param expr The expression to write
	 * @throws DebugException
	 */
	public void writeExpr(IExecutionContext executionContext, final IValue value, final String expr) throws DebugException;

	/**
	 * Read a value, under executionContext.
	 * 
	 * To get the raw value use {@link #getRawValue(IValue)} instead.
	 * 
	 * @param executionContext The execution context
	 * @param value The value to read
	 * @return The value's string representation.
	 * 
	 * @throws DebugException If the read of the variable failed
	 */
	String getValue(IExecutionContext executionContext, final IValue value) throws DebugException;

	/**
	 * Read a value as an address, under executionContext.
	 * 
	 * @param executionContext The execution context
	 * @param value The value to read
	 * @return The value as an address.
	 * 
	 * @throws DebugException If the read of the variable failed
	 */
	IAddress getValueAsAddress(IExecutionContext executionContext, final IValue value) throws DebugException;
	
	/**
	 * Read a list of values
	 * 
	 * @see #getValue(IExecutionContext, IValue)
	 * 
	 * @param execContext The execution context
	 * @param value The value list to read
	 * @return The value's string representation in the same rank as input array.
	 */
	List<String> getValue(IExecutionContext execContext, final List<? extends IValue> value);

	/**
	 * Determines if this IValue is writable.
	 * 
	 * @param value The value object to read
	 * @return true if the variable is writable, false if not.
	 * 
	 * @throws DebugException Thrown if there is an error accessing the target.
	 */
	public boolean isWritable(IValue value) throws DebugException;

	/**
	 * Determines if this value is readable. This may be false if the variable
	 * is not correctly allocated
	 * @param value The value object to read
	 * @return <code>true</code> if readable, <code>false</code> otherwise.
	 * @throws DebugException Thrown if there is an error accessing the target.
	 */
	public boolean isReadable(final IValue value) throws DebugException;

	/**
	 * Returns true if this IValue represents a register symbol.
	 * @param value The value object to read
	 * @return true if the value represents a register
	 */
	public boolean isRegister(final IValue value);

	/**
	 * Get the id for this IValue Can be used to relate this symbol to an Item
	 * from the model
	 * @param value The value object to read
	 * @return The unique ID for the specified value
	 * 
	 * @throws DebugException
	 */
	public String getID(IValue value) throws DebugException;

	/**
	 * Get short name for this IValue
	 * @param value The value object to read
	 * @return The short name for the specified value
	 * 
	 * @throws DebugException
	 */
	public String getShortName(IValue value) throws DebugException;

	/**
	 * Get long name for this IValue
	 * @param value The value object to read
	 * @return The long name for the specified value
	 * 
	 * @throws DebugException
	 */
	public String getLongName(IValue value) throws DebugException;

	/**
	 * Get the display name for this IValue
	 * @param value The value object to read
	 * @return The display name for the specified value
	 * 
	 * @throws DebugException
	 */
	public String getDisplayName(IValue value) throws DebugException;

	/**
	 * Get the preferred display format
	 * @param value The value object to read
	 * @return The preferred display format for the specified value
	 * @throws DebugException
	 */
	public DisplayFormat getPreferedDisplayFormat(IValue value) throws DebugException;

	/**
	 * Get type of this IValue
	 * 
	 * @param value The value object to read
	 * @return An IType object describing the type
	 * 
	 * @throws DebugException
	 */
	public IType getType(IValue value) throws DebugException;

	/**
	 * Get description of this IValue
	 * 
	 * @param value The value object to read
	 * @return Description of the IVariable
	 * @throws DebugException
	 */
	public String getDescription(IValue value) throws DebugException;

	/**
	 * Get the location of the IValue in forms of addresses,  offset and range
	 * @param value The value object to read
	 * @return The IVariableLocation object containing the location information
	 */
	public Location getLocation(IValue value) throws DebugException;

	/**
	 * returns true if this IValue represents a Static Member of a class
	 * @param value The value object to read
	 * @return true if value is a static member, else false
	 */
	public boolean isStaticMember(IVariable value);

	/**
	 * Returns true if this represents an external global variable
	 * @param value The value object to read
	 * @return true if value is extern
	 */
	public boolean isExternal(IVariable value);

	/**
	 * Returns true if this represents a file scoped global variable
	 * @param value The value object to read
	 * @return true if value is file scoped, else false
	 */
	public boolean isFileScopedGlobal(IVariable value);

	/**
	 * Returns true if this represents a static local variable
	 * @param value The value object to read
	 * @return true if value is static local variable, else false
	 */
	public boolean isStaticLocal(IVariable value);

	/**
	 * Returns true if this represents the This value
	 * @param value The value object to read
	 * @return true if this represents the This value, else false
	 */
	public boolean isThis(IValue value);

	/**
	 * Returns true if this represents an LValue object
	 * @param value The value object to read
	 * @return true if this represents an LValue object, else false
	 */
	public boolean isLValue(IValue value) throws DebugException;

	/**
	 * Gets the raw value of the IValue as byte array
	 * @param value The value object to read
	 * @return Raw value of this value
	 */
	public byte[] getRawValue(IValue value) throws DebugException;
	
	/**
	 * Gets a list of raw values corresponding to the supplied values
	 * @param value The list of values to read
	 * @return List of raw values corresponding to the supplied values.
	 */
	public List<byte[]> getRawValue(List<IValue> value);

	/**
	 * Get the child of this IValue at the given index. Refer to {@link #getChildren(IValue)} for details
	 * @param value The value object to read
	 * @param index The index of the child
	 * @return Child IValue
	 */
	public IValue getChild(IValue value, int index) throws DebugException, IllegalArgumentException;

	/**
	 * Returns the number of children of a value
	 * 
	 * @param value The value object to read
	 * @throws DebugException
	 * @return Number of children
	 */
	public int getChildCount(final IValue value) throws DebugException;

	/**
	 * Get the address this value points to
	 * @param value The value object to read
	 * @return The pointed-to address
	 * @throws DebugException
	 */
	public IAddress getPointerAddress(IValue value) throws DebugException;

	/**
	 * Get all children of an IValue
	 * This is equivalent to (but possibly more efficient than):
	 * <pre>
	 * <code>
	 * List<IValue> elements = new ArrayList<IValue>();
	 * int count = getChildCount(obj);
	 * for (int i=0; i&lt;count; i++) {
	 *     elements.add(getChild(obj, i));
	 * }
	 * </code>
	 * </pre>
	 * @param value The value object to read
	 * @return List of child values.
	 * @throws DebugException Thrown if we're unable to obtain the children
	 */
	public List<IValue> getChildren(IValue value) throws DebugException;

	/**
	 * Returns a slice of the children of an IValue.
	 *
	 * @param value The value object to read
	 * @param lastOffset Index of the first child in the slice
	 * @param count Number of elements in slice
	 * @return List of values IValue. List size may be less than requested elements.
	 */
	public List<IValue> getChildren(IValue value, int lastOffset, int count) throws DebugException;

	/**
	 * Preload value data associated with the provided {@link IValue} values.
	 * 
	 * @param values values.
	 */
	public void preReadValues(Collection<? extends IValue> values);
	
}
