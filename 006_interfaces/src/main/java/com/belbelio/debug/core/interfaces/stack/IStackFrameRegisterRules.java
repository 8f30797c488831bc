package com.belbelio.debug.core.interfaces.stack;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;

import java.util.Collection;

/**
 * An interface for storing/updating the rules for stack frame registers.
 */
public interface IStackFrameRegisterRules {
	/**
	 * Finds the requested register in this stack frame.
	 *
	 * @param registerName the name of the register to find
	 * @return the {@link IStackRegister} corresponding to <code>registerName</code>, <code>null</code> if no such register exists.
	 */
	public IStackRegister findRegister(IRegisterName registerName) throws DebugException;

	/**
	 * Lists all the saved stack registers for the frame. Used by {@link IStackFrame}s to populate the {@link IExecutionContext}
	 *
	 * @return the saved stack registers
	 */
	public Collection<IStackRegister> listStackRegisters();

	/**
	 * Sets the call frame address as register plus offset.
	 *
	 * @param frameRegister the register that identifies the call frame
	 * @param offset the byte offset to add to the register`s value
	 */
	public void setCallFrameAddress(IRegister frameRegister, long offset);

	/**
	 * Sets the call frame address as register plus no offset, i.e. simply the register`s value
	 *
	 * @param frameRegister the register that identifies the call frame
	 */
	public void setCallFrameAddress(IRegister frameRegister);

	/**
	 * Sets the call frame address to a constant value
	 *
	 * @param frameAddress the address of the call frame
	 */
	public void setCallFrameAddress(long frameAddress);

	/**
	 * Sets the call frame address as a DWARF expression
	 *
	 * @param frameExpr an expression to execute in the current stack frame context.
	 */
	public void setCallFrameAddress(IStackExpression frameExpr);

	/**
	 * Gets the register used as the CFA base. Should only be used for debug purposes or in
	 * uncommon cases where automatic resolution is not possible.
	 *
	 * @return the register that identifies the call frame, or <code>null</code> if none has been set.
	 */
	public IRegister getCFARegister();

	/**
	 * Gets the current offset used for the CFA. Should only be used for debug purposes or in
	 * uncommon cases where automatic resolution is not possible.
	 *
	 * @return the current offset
	 */
	public long getCFAOffset();

	/**
	 * Gets the call frame address expression. Should only be used for debug purposes or in
	 * uncommon cases where automatic resolution is not possible. If possible use {@link #getCFARegister()}
	 *
	 * @return the expression, or <code>null</code> if none has been set.
	 */
	public IStackExpression getCFAExpression();

	/**
	 * Sets the call frame return address to the value of a DWARF expression
	 *
	 * @param returnAddrExpr an expression to execute in the current stack frame context.
	 */
	public void setReturnAddressExpression(IStackExpression returnAddrExpr);

	/**
	 * Gets the current return address expression. Returns null if not set
	 *
	 * @return the return address expression
	 */
	public IStackExpression getReturnAddressExpression();

	/**
	 * Sets the stack register corresponding to a processor register.
	 *
	 * @param register the register to be set
	 * @param stackRegister the saved stack register
	 */
	public void setRegister(IRegister register, IStackRegister stackRegister);

	/**
	 * Set a rule for the saved stack register corresponding to a processor register to indicate that it contains the processor register`s value in the
	 * caller`s stack frame. Register is not saved by this function.
	 *
	 * @param register the register to be set
	 * @param callerFrame the stack frame from which to get the register.
	 *
	 * @throws DebugException
	 */
	public void setSameValueRegister(IRegister register, IStackFrame callerFrame) throws DebugException;

	/**
	 * Sets a rule for the stack register corresponding to a processor register to indicate that it is in the caller`s stack frame at the specified
	 * byte offset from the call frame address.
	 *
	 * @param register the register to save
	 * @param callerFrame the stack frame from which to retrieve the register`s value
	 * @param offset the offset from the call frame address which tells where the register can be located
	 */
	public void setCFAOffsetRegister(IRegister register, IStackFrame callerFrame, long offset);

	/**
	 * Sets a rule for the stack register corresponding to a processor register to indicate that it is in the caller`s stack frame. The value of the
	 * register is the will be set using the specified byte offset from the call frame address.
	 *
	 * @param register the register whose value is to be saved
	 * @param callerFrame the stack frame from which the value will be retrieved
	 * @param offset the offset from the call frame address on which to apply the register`s value
	 */
	public void setCFAOffsetValueRegister(IRegister register, IStackFrame callerFrame, long offset);

	/**
	 * Associates a saved stack register with another processor register that applies once this stack frame has been rewound. This implies that the
	 * specified register will be copied prior to rewinding this frame.
	 *
	 * @param targetRegister the register that will be restored at the end of rewinding this stack frame
	 * @param copiedRegister the {@link IRegister} whose value will then be copied into <code>register</code>.
	 */
	public void setRegisterRegister(IRegister targetRegister, IRegister copiedRegister);

	/**
	 * Sets the stack register as containing an undefined value. Indicates that a register has been clobbered.
	 *
	 * @param register the register to be set as undefined
	 */
	public void setUndefinedRegister(IRegister register);

	/**
	 * Sets a rule for a stack register to indicate that it is in the caller`s stack frame at the specified absolute memory address. Applies a register to
	 * an absolute memory location
	 *
	 * @param register the register to save
	 * @param frame the caller stack frame from which to retrieve the register`s value
	 * @param address the memory address from which the value is to be loaded
	 */
	public void setMemoryRegister(IRegister register, IStackFrame frame, IAddress address);

	/**
	 * Sets a rule for the stack register corresponding to a processor register to indicate that it is at a location computed by evaluating the specified
	 * expression.
	 * <p>
	 * Note: The specified combination of evaluated expression results should indicate an absolute memory address from which the register`s value can be
	 * loaded
	 * </p>
	 *
	 * @param register the register
	 * @param frame the stack frame from which the register value will be retrieved
	 * @param expr the expression that evaluates to a memory address where the register is to be saved
	 */
	public void setExpressionRegister(IRegister register, IStackFrame frame, IStackExpression expr);

	/**
	 * Sets a rule for this stack register to indicate that it is in the caller`s stack frame. Applies a DWARF expression to compute the register value.
	 *
	 * @param register the register to save
	 * @param frame the caller stack frame from which to retrieve the register`s value
	 * @param valExpr the DWARF expression whose result must be used as a value
	 */
	public void setExpressionValueRegister(IRegister register, IStackFrame frame, IStackExpression valExpr);

	/**
	 * Sets a rule for the stack register corresponding to a processor register to indicate that it is a location equivalent to the specified
	 * execution address.
	 *
	 * @param register the register whose value is to be saved
	 * @param frame the stack frame from which the registers value will be retrieved
	 */
	public void setExecutionAddressRegister(IRegister register, IStackFrame frame);

	/**
	 * Appends the register rules for this stack frame to another IStackFrameRegisterMap object. This has the effect of copying the translation rules
	 * between two different register maps.
	 *
	 * @param destination the register rules object to which this map`s rules will be appended
	 */
	public void setRegisterRules(IStackFrameRegisterRules destination);
}
