package com.belbelio.debug.core.interfaces.breakpoints;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

/**
 * A breakpoint parameter holding a user defined condition.
 */
public interface IUserBreakpointParameter<T> {

	/**
	 * @return the name of this type of breakpoint condition.
	 */
	public String getParameterName();
	
	/**
	 * @return the value of this breakpoint condition
	 */
	public String getParameterValue();
	
	/**
	 * Description of this condition.
	 * @return Breakpoint parameter description
	 */
	public String getDescription();
	
	
	/**
	 * Returns the property key used to store this break point condition.
	 *  
	 * @return key to store the PropertyKey of condition evaluated
	 */
    public PropertyKey<T> getConditionKey();

	/**
	 * Evaluates the break point condition.
	 * 
	 * @param connection
	 * @param context
	 * @param condition
	 * @throws com.belbelio.debug.core.interfaces.engine.DebugException
	 */
	public void evaluate(IConnection connection, IExecutionContext context, IBreakpointCondition<?> condition) throws DebugException;

	/**
	 * Validate the bp parameter against the address conditions
	 * @param addressConditions
	 */
	public void validate(List<PropertyKey<IAddress>> addressConditions) throws DebugException;
   

}
