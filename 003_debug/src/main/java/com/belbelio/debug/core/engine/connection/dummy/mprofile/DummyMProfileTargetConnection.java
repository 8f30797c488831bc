/*
 * Simulates an ARMv7-M target for tests. It reports the ARM_V7M architecture and supplies a
 * register provider that builds one register set holding a core group of twenty 32-bit dummy
 * registers. When registerRegisters runs, it adds the set to the given table and fills the core
 * group. It then sets the register-set key list of each execution context listed at that moment to
 * that one set. Each getRegisterProvider call returns a new provider object, but the set key has
 * the same name every time.
 */
package com.belbelio.debug.core.engine.connection.dummy.mprofile;

import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.engine.connection.dummy.DummyRegister;
import com.belbelio.debug.core.engine.connection.dummy.DummyTargetConnection;
import com.belbelio.debug.core.engine.registers.RegisterSetStateController;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterGroup;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterProvider;
import com.belbelio.debug.core.interfaces.registers.IRegisterTable;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.RegisterGroups;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 
 * This test target connection covers the abstraction of the M-Profile ARMv7M architecture.
 * 
 */
public class DummyMProfileTargetConnection extends DummyTargetConnection
{

	@Override
	public IArchitecture getArchitecture() throws DebugException
	{
		return ARMArchitectures.ARM_V7M;
	}

	@Override
	public IRegisterProvider getRegisterProvider()
		throws FeatureNotSupportedException
	{
		// The anonymous provider's helpers use the inherited connection field and
		// getExecutionContextSupport() of the enclosing instance.
		return new IRegisterProvider()
		{

			@Override
			public IRegisterTable registerRegisters(IRegisterTable registerTable)
				throws DebugException, RegisterException
			{
				// One key object serves both the new set and the context update, so the contexts
				// are pointed at exactly the set created here.
				final RegisterSetKey key = new RegisterSetKey("DummyMProfileRegisterSet"); //$NON-NLS-1$
				// The group takes its name from RegisterGroups.CORE, the same name
				// createCoreRegister tags each register with.
				final IRegisterGroup coreGroup =
					registerTable.addRegisterSet(key)
								 .getRootRegisterGroup()
								 .createRegisterGroup(RegisterGroups.CORE.getName(),
													  null);

				// Registers go in as R0 to R15, then SP, LR, PC and XPSR, twenty in all. SP, LR
				// and PC each get their own DummyRegister object alongside R13 to R15.
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R0));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R1));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R2));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R3));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R4));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R5));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R6));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R7));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R8));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R9));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R10));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R11));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R12));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R13));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R14));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.R15));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.SP));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.LR));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.PC));
				coreGroup.addRegister(createCoreRegister(ARMRegisterNames.XPSR));

				// This runs only after the group is filled. If any addRegister call throws, no
				// context is pointed at the set.
				updateExecutionContextState(key);

				return registerTable;
			}

			// Creates a 32-bit DummyRegister on the inherited connection and sets the CORE group
			// name as its only group.
			private IRegister createCoreRegister(final IRegisterName registerName)
				throws PropertyException, DebugException
			{
				final IRegister newReg =
					new DummyRegister(connection, registerName, 32);

				newReg.getProperties()
					  .setGroups(Collections.singletonList(RegisterGroups.CORE.getName()));

				return newReg;
			}

			// For each execution context the support lists, replaces its register-set keys with a
			// one-element list holding key. The cast requires the inherited connection to
			// implement IConnectionPrivateImplementation; otherwise it throws ClassCastException.
			private void updateExecutionContextState(final RegisterSetKey key)
				throws DebugException
			{
				final RegisterSetStateController stateController =
					((IConnectionPrivateImplementation)connection).getRegisterSetStateController();

				// Arrays.asList gives a fixed-size list, and the same list instance is handed to
				// every context.
				final List<RegisterSetKey> keys = Arrays.asList(key);

				for (final IExecutionContext context : getExecutionContextSupport().listAllExecutionContexts())
				{
					stateController.setContextRegisterSetKeys(context, keys);
				}
			}
		};
	}

}
