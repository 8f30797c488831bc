/*
 * Extends the v4 ARM target with an MMU control object, created once per target from the
 * connection and handed out unchanged by getMMUControl.
 */
package com.belbelio.debug.core.targetabstraction.arm;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.memory.mmu.IMMUControl;
import com.belbelio.debug.core.interfaces.target.abstraction.IARMArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.targetabstraction.arm.v6.V6MMUControl;

public class ARMTargetV6 extends ARMTargetV4
{

	// The MMU access
	private IMMUControl mmu;

	/**
	 * To be called by subclasses.
	 * 
	 * @param targetAbstraction
	 * @param architecture
	 * @throws DebugException
	 */
	protected ARMTargetV6(ARMTargetAbstraction targetAbstraction, IARMArchitecture architecture) throws DebugException
	{
		super(targetAbstraction, architecture);
		// Created in the protected constructor, which the public constructor chains to, so every
		// instance gets one.
		mmu = new V6MMUControl(targetAbstraction.getConnection());
	}

	public ARMTargetV6(ARMTargetAbstraction targetAbstraction) throws DebugException
	{
		this(targetAbstraction, ARMArchitectures.ARM_V6);
	}

	@Override
	public IMMUControl getMMUControl() throws FeatureNotSupportedException
	{
		// Returns the same instance on every call.
		return mmu;
	}
}
