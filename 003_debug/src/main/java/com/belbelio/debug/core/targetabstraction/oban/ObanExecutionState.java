/*
 * Reads and writes an Oban target's execution address through its PC register, caching through the
 * inherited execution-state logic. connect must run before any address read or write, because it
 * stores the target abstraction that supplies the address space for building addresses from PC
 * values and records the space on writes.
 */
package com.belbelio.debug.core.targetabstraction.oban;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ObanRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.CachingExecutionState;

public class ObanExecutionState extends CachingExecutionState
{
	private AbstractObanTarget architectureAbstraction;

	public ObanExecutionState(IConnection connection)
	{
		super(connection);
	}


	public void connect(AbstractObanTarget architectureAbstraction) throws DebugException
	{
		super.connect(architectureAbstraction);	
		// Stored only after the superclass connect returns, so if that call throws the field stays
		// unset.
		this.architectureAbstraction = architectureAbstraction;
	}

	@Override
	protected IAddress getExecAddressFromTarget(IExecutionContext execContext) throws DebugException
	{
		// read PC and turn it into an address in the current address space:

		long linear = connection.getRegisterContext(execContext).
				findRegister(ObanRegisterNames.PC).getValueAsLong(execContext);

		return architectureAbstraction.getAddressSpace(execContext).createAddress(linear);
	}

	@Override
	public void setEntryPoint(IExecutionContext execContext, IAddress address) throws DebugException
	{
		// An entry point is set the same way as any other execution address, through the inherited
		// setExecutionAddress.
		setExecutionAddress(execContext, address);
	}

	@Override
	public void setExecutionAddressOnTarget(IExecutionContext execContext, IAddress address) throws DebugException
	{
		connection.getRegisterContext(execContext).findRegister(ObanRegisterNames.PC).setValueAsLong(execContext, address.getAddress());
		// The space is recorded alongside PC so that a later read of PC rebuilds the address in
		// the same space.
		architectureAbstraction.setAddressSpace(execContext, address.getAddressSpace());
	}

}
