/*
 * Builds the register provider that the shim returns. registerRegisters hands the child provider a
 * table adapter instead of the real table, so everything the child builds passes through adapters.
 * The table, set and group adapters are nested inner classes that forward to the real objects and
 * wrap any set or group they return. A group adapter wraps each register given to addRegister in a
 * LinuxAppRegister bound to the stored connection. Register lookups and register listings return
 * what the real objects hold, without wrapping.
 */
package com.belbelio.debug.os.linux.shim;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterGroup;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterProvider;
import com.belbelio.debug.core.interfaces.registers.IRegisterSet;
import com.belbelio.debug.core.interfaces.registers.IRegisterTable;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A wrapper around the child connection's register provider that delegates
 * all the calls to register sets and keys but wraps every register
 * added to a group in a {@link LinuxAppRegister}, which is able to
 * handle termination of the connection.
 */
public class LinuxAppRegisterProvider implements IRegisterProvider
{
	private IRegisterProvider bareMetalProvider;
	/**
	 * Shared by every LinuxAppRegister created through these adapters; it is fixed when the
	 * provider is constructed, and the shim builds a new provider on each getRegisterProvider
	 * call.
	 */
	private IConnection connection;

	public LinuxAppRegisterProvider(IConnection connection, IRegisterProvider bareMetalProvider)
	{
		this.connection = connection;
		this.bareMetalProvider = bareMetalProvider;
	}

	@Override
	public IRegisterTable registerRegisters(IRegisterTable table) throws DebugException, RegisterException
	{
		// Only the table passed in is wrapped; the child provider's return value is passed back
		// exactly as received.
		return bareMetalProvider.registerRegisters(new RegisterTableAdapter(table));
	}

	// Below adapters wrap register sets and groups so that registers added
	// to a group become LinuxAppRegister objects
	private class RegisterTableAdapter implements IRegisterTable
	{
		private final IRegisterTable adaptee;
		
		

		protected RegisterTableAdapter(IRegisterTable adaptee) throws DebugException
		{
			super();
			this.adaptee = adaptee;
		}

		@Override
		public IRegisterSet addRegisterSet(RegisterSetKey key) throws RegisterException, DebugException
		{
			// Each call creates a fresh adapter around the real set, so two adapters for the same
			// set are distinct objects that hold nothing but that set.
			return new RegisterSetAdapter(adaptee.addRegisterSet(key));
		}

		@Override
		public void deleteRegisterSet(IRegisterSet registerSet) throws RegisterException, DebugException
		{
			// The set is forwarded as given, so a RegisterSetAdapter received here is passed on to
			// the real table as the adapter itself, not the set it wraps.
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
			// Builds a new list rather than a view, so sets added to the real table later do not
			// appear in the returned collection.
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
			// Registers found here come straight from the real table; they are LinuxAppRegister
			// wrappers only if the real groups keep the objects passed to addRegister.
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
			// RegisterGroupAdapter is an inner class of RegisterSetAdapter, so creating one needs
			// a set adapter. A throwaway adapter with a null set is used here, and the group
			// adapter's methods never dereference it because they use their own adaptee field and
			// the provider's connection.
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
			return adaptee.getDefaultRegisterSetKey(execContext);
		}

		@Override
		public void setDefaultRegisterSetKey(RegisterSetKey key)
		{
			adaptee.setDefaultRegisterSetKey(key);
		}
		
		private class RegisterSetAdapter implements IRegisterSet
		{
			/**
			 * Shadows the table adapter's field of the same name, so inside this class adaptee
			 * always means the real set.
			 */
			private final IRegisterSet adaptee;

			protected RegisterSetAdapter(IRegisterSet adaptee)
			{
				super();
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
					super();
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
					return adaptee.listRegisters();
				}

				@Override
				public void addRegister(IRegister register) throws DebugException, RegisterException
				{
					// The only place where registers get wrapped. The real group receives the
					// LinuxAppRegister instead of the child's register, which is how reads through
					// this table get the termination check.
					adaptee.addRegister(new LinuxAppRegister(connection, register));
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
					// Presized to the source collection and filled in its iteration order.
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
					return new RegisterGroupAdapter(adaptee.createRegisterGroup(name, description));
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
					// A null result is returned without wrapping, so callers can still test for a
					// missing group.
					IRegisterGroup r = adaptee.findRegisterGroupOrNull(name);
					if (r != null)
					{
						return new RegisterGroupAdapter(r);
					}
					return r;
				}
				
				
			}
		}
	}
}
