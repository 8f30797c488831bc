package com.belbelio.debug.core.interfaces.stack;

import com.belbelio.debug.core.interfaces.registers.IRegister;

/**
 * This interface provides access to the rules for a particular register from the point of view of the previous call frame.
 * <p>
 * Can be of the following types:
 * <ul>
 * <li>Not stored - where the value is present as a {@link IRegister} in the register collection
 * <li>Saved - where the location of the register (but not its value) is known
 * <li>Undefined - where the register cannot be unwound successfully
 * </ul>
 * <p>
 * The register has the following base property:
 * <ul>
 * <li>{@link IStackRegister#registerIsSaved()} indicates whether the register has a saved location and must be used to rewind the stack when
 * unwinding a call frame
 * </ul>
 * <p>
 * For a saved register, the exact semantics of the set depend on the register rule stored as follows:
 * <ul>
 * <li>If the value is a {@link IStackRegister} it indicates that the stack register represents a location that contains the value to be loaded into a
 * specified processor register via a copy.
 * <li>If it's a {@link IAddress} then it represents a location in memory that contains the value to be loaded into a specified processor register via a
 * copy
 * <li>For any other type, e.g. {@link IStackExpression}, then the type must be mapped to some form of {@link IAddress} location.
 * </ul>
 *
 *
 * @see IStackWalker
 * @see IStackFrame
 */
public interface IStackRegister extends IRegister {
	/**
	 * Tests whether this register has a saved value that must be used when unwinding the stack.
	 *
	 * @return <code>true</code> if the register is in the previous stack frame.
	 */
	boolean registerIsSaved();
}
