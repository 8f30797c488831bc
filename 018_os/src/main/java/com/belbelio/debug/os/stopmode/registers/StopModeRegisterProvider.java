/*
 * Lets a bare-metal register provider fill a register table while every register it adds is
 * swapped for an OS-aware one. registerRegisters hands that provider an adapter around the real
 * table. Register sets, groups and subgroups obtained through the adapter are wrapped in turn, so
 * each addRegister reaching a group through it passes the register through
 * osAbstraction.createOSRegister first. The table adapter also picks the default register set for
 * stop-mode contexts: the first set holding a PC of the OS's width, whose key is cached in
 * kernelRegisterSetKey. Lookups, deletions and key listings pass through unchanged.
 */
package com.belbelio.debug.os.stopmode.registers;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.IProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterGroup;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterProvider;
import com.belbelio.debug.core.interfaces.registers.IRegisterSet;
import com.belbelio.debug.core.interfaces.registers.IRegisterTable;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ObanRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.stopmode.StopModeOSAbstraction;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

@SuppressWarnings("restriction")
public class StopModeRegisterProvider implements IRegisterProvider
{
	/**
	 * The provider that declares the registers; it only ever receives the adapted table, never the
	 * real one.
	 */
	private IRegisterProvider bareMetalProvider;
	protected StopModeOSAbstraction osAbstraction;
	/**
	 * Found lazily by getDefaultRegisterSetKey and stays null until a matching set is seen; once
	 * set it is reused by every adapter this provider creates.
	 */
	private RegisterSetKey kernelRegisterSetKey;

	public StopModeRegisterProvider(StopModeOSAbstraction osAbstraction, IRegisterProvider bareMetalProvider )
	{
		this.bareMetalProvider = bareMetalProvider;
		this.osAbstraction = osAbstraction;
		this.kernelRegisterSetKey = null;
	}


	@Override
	public IRegisterTable registerRegisters(IRegisterTable table) throws DebugException, RegisterException
	{
		// A fresh adapter is made for each call; the result is whatever the bare-metal provider
		// returns.
		return bareMetalProvider.registerRegisters( new RegisterTableAdapter(table) );
	}

	private class RegisterTableAdapter implements IRegisterTable
	{
		private final IRegisterTable adaptee;

		protected RegisterTableAdapter( IRegisterTable adaptee ) throws DebugException
		{
			this.adaptee = adaptee;
		}

		@Override
		public IRegisterSet addRegisterSet(RegisterSetKey key) throws RegisterException, DebugException
		{
			// The new set is wrapped so that registers later added to its groups are converted.
			return new RegisterSetAdapter(adaptee.addRegisterSet( key ));
		}


		@Override
		public void deleteRegisterSet(IRegisterSet registerSet) throws RegisterException, DebugException
		{
			adaptee.deleteRegisterSet(registerSet);
		}


		@Override
		public IRegisterSet getRegisterSet(RegisterSetKey key) throws RegisterException
		{
			return new RegisterSetAdapter(adaptee.getRegisterSet(key));
		}


		@Override
		public Collection<IRegisterSet> listRegisterSets()
		{
			// Each call builds a new list of new adapters, in the order the real table's
			// collection yields them; changes to the returned list do not reach the table.
			Collection<IRegisterSet> unadapted = adaptee.listRegisterSets();
			List<IRegisterSet> adapted = new ArrayList<IRegisterSet>();
			for (IRegisterSet set : unadapted)
			{
				adapted.add(new RegisterSetAdapter(set));
			}
			return adapted;
		}


		@Override
		public Set<RegisterSetKey> listRegisterSetKeys()
		{
			return adaptee.listRegisterSetKeys();
		}


		@Override
		public IRegister findRegister(List<RegisterSetKey> keys, IRegisterName name) throws DebugException, RegisterNotFoundException
		{
			return adaptee.findRegister(keys, name);
		}


		@Override
		public IRegister findRegisterOrNull(List<RegisterSetKey> keys, IRegisterName name)
		{
			return adaptee.findRegisterOrNull(keys, name);
		}


		@Override
		public IRegisterGroup findRegisterGroup(List<RegisterSetKey> keys, String name) throws RegisterException
		{
			// The group adapter is an inner class of RegisterSetAdapter, so a set adapter with a
			// null set is created only to serve as its enclosing instance; the group adapter
			// itself never reads that set.
			return new RegisterSetAdapter(null).new RegisterGroupAdapter(adaptee.findRegisterGroup(keys, name));
		}


		@Override
		public void registerRegisterProvider(IRegisterProvider provider) throws DebugException
		{
			adaptee.registerRegisterProvider(provider);
		}


		@Override
		public RegisterSetKey getDefaultRegisterSetKey(IExecutionContext execContext)
		{
			try
			{
				IProperties props = execContext.getContextProperties();
				// A context is treated as stop-mode when its flag is true, or when it carries an
				// underlying context even without the flag.
				if ((props.contains(StopModeThread.IS_STOP_MODE_CONTEXT) && props.getProperty(StopModeThread.IS_STOP_MODE_CONTEXT)) ||
				       props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT))
				{
					// The search runs only while no key is cached; if no set matches, null is
					// returned and the search is repeated on the next call.
					if (kernelRegisterSetKey == null)
					{
					    // A 32-bit OS looks for the ARM PC with size 32, and a 64-bit one for the
					    // Oban PC with size 64; a set matches only when both name and size agree,
					    // so a 64-bit OS skips a set whose PC has size 32.
					    IRegisterName name = ARMRegisterNames.PC;
					    int size = 32;
					    if (osAbstraction.is64Bit()) {
					        name = ObanRegisterNames.PC;
					        size = 64;
					    }
					    // listRegisterSets yields adapters, but findRegisterOrNull and getKey
					    // delegate, so the key cached is the real set's key.
					    for (IRegisterSet regSet : listRegisterSets())
					    {
					        IRegister register = regSet.findRegisterOrNull(name);
					        if (register != null && register.getSize() == size)
					        {
					            kernelRegisterSetKey = regSet.getKey();
					            break;
					        }
						}
					}
					return kernelRegisterSetKey;
				}
			}
			catch (PropertyException e)
			{
				// Do nothing
			}
			catch (DebugException e)
			{
				// Do nothing
			}
			// Contexts not treated as stop-mode, and any property or debug failure during the
			// check or the search, fall back to the real table's own default key.
			return adaptee.getDefaultRegisterSetKey(execContext);
		}


		@Override
		public void setDefaultRegisterSetKey(RegisterSetKey key)
		{
			// Setting a default passes straight to the real table and does not touch
			// kernelRegisterSetKey, so stop-mode contexts keep using the cached key.
			adaptee.setDefaultRegisterSetKey(key);

		}
		private class RegisterSetAdapter implements IRegisterSet
		{
			private final IRegisterSet adaptee;

			protected RegisterSetAdapter(IRegisterSet adaptee)
			{
				this.adaptee = adaptee;
			}

			@Override
			public IRegister findRegister(IRegisterName name) throws DebugException, RegisterNotFoundException
			{
				return adaptee.findRegister(name);
			}

			@Override
			public IRegister findRegisterOrNull(IRegisterName name)
			{
				return adaptee.findRegisterOrNull(name);
			}

			@Override
			public IRegisterGroup findRegisterGroup(String name) throws RegisterException
			{
				// Groups are wrapped on every lookup so that registers added through them are
				// converted.
				return new RegisterGroupAdapter(adaptee.findRegisterGroup(name));
			}

			@Override
			public IRegisterGroup getRootRegisterGroup()
			{
				return new RegisterGroupAdapter(adaptee.getRootRegisterGroup());
			}

			@Override
			public RegisterSetKey getKey()
			{
				return adaptee.getKey();
			}


			private class RegisterGroupAdapter implements IRegisterGroup
			{
				private final IRegisterGroup adaptee;

				protected RegisterGroupAdapter(IRegisterGroup adaptee)
				{
					this.adaptee = adaptee;
				}


				@Override
				public String getName()
				{
					return adaptee.getName();
				}

				@Override
				public String getDescription()
				{
					return adaptee.getDescription();
				}

				@Override
				public Collection<IRegister> listRegisters() throws DebugException
				{
					// The real group's registers are returned as is; those added through an
					// adapter are already the OS versions.
					return adaptee.listRegisters();
				}

				@Override
				public void addRegister(IRegister register) throws DebugException, RegisterException
				{
					// This is the one place registers are changed: each register given to an
					// adapted group is replaced by the OS abstraction's version before the real
					// group stores it.
					IRegister adapted = osAbstraction.createOSRegister(register);
					adaptee.addRegister(adapted);
				}

				@Override
				public void deleteRegister(IRegister register) throws DebugException, RegisterException
				{
					adaptee.deleteRegister(register);
				}

				@Override
				public Collection<IRegisterGroup> listRegisterGroups()
				{
					Collection<? extends IRegisterGroup> unadapted = adaptee.listRegisterGroups();
					// Subgroups are wrapped so that registers added to them are converted too; the
					// list is sized to match and is a new copy on each call.
					List<IRegisterGroup> adapted = new ArrayList<IRegisterGroup>(unadapted.size());
					for (IRegisterGroup group : unadapted)
					{
						adapted.add(new RegisterGroupAdapter(group));
					}
					return adapted;
				}

				@Override
				public IRegisterGroup createRegisterGroup(String name, String description) throws DebugException, RegisterException
				{
					// A newly created group is returned wrapped, so registers added to it later
					// are also converted.
					return new RegisterGroupAdapter(adaptee.createRegisterGroup( name, description ));
				}

				@Override
				public IRegister findRegister(IRegisterName name) throws DebugException, RegisterNotFoundException
				{
					return adaptee.findRegister(name);
				}

				@Override
				public IRegister findRegisterOrNull(IRegisterName name)
				{
					return adaptee.findRegisterOrNull(name);
				}

				@Override
				public IRegisterGroup findRegisterGroup(String name) throws RegisterException
				{
					return new RegisterGroupAdapter(adaptee.findRegisterGroup(name));
				}

				@Override
				public IRegisterGroup findRegisterGroupOrNull(String name)
				{
					// A missing group stays null rather than being wrapped, so callers can still
					// test for absence.
					IRegisterGroup group = adaptee.findRegisterGroupOrNull(name);
					if (group != null)
					{
						group = new RegisterGroupAdapter(group);
					}
					return group;
				}
			}

		}

	}
}
