/*
 * Carries the written register's name alongside the execution contexts kept by
 * MultipleExecutionContextEvent; the name is fixed at construction while the contexts stay
 * replaceable.
 */
package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Sent when a register was written.
 */
@DefaultAnnotation(NonNull.class)
public class RegisterWriteEvent extends MultipleExecutionContextEvent
{
	private final IRegisterName registerName;

	public RegisterWriteEvent(IConnection connection, IExecutionContext execContext, IRegisterName registerName)
	{
		super(connection, execContext);
		this.registerName = registerName;
	}

	/**
	 * Gets the event's register name.
	 *
	 * @return the event's register name.
	 */
	public IRegisterName getRegisterName()
	{
		return registerName;
	}

	@Override
	public String toString()
	{
		// Needs a non-null register name; prints the class name and the context set, then ": " and
		// the register's canonical name.
		return super.toString() + ": " + registerName.getCanonicalName();
	}
}
