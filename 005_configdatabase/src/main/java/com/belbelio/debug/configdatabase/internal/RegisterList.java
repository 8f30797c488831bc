package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.IRegister;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree node: each list can hold registers and child lists. The parent is null for a top-level
 * list. Neither collection removes duplicates.
 */
public class RegisterList
	implements
		IRegisterList
{
	List<IRegisterList> registerLists = new ArrayList<IRegisterList>();
	List<IRegister> registers = new ArrayList<IRegister>();

	
	private String name;
	private String description;
	private String filter = "";
	private RegisterList parent;
	private String canonicalName;

	
	public RegisterList(RegisterList parent, String canonicalName, String description, String filter)
	{
		this.canonicalName = canonicalName;
		// The display name starts out equal to the canonical name until setDisplayName replaces
		// it.
		this.name = canonicalName;
		this.description = description;
		// The three-argument constructors pass "". Only this constructor can store a null filter.
		this.filter = filter;
		this.parent = parent;
	}

	public RegisterList(RegisterList parent, String canonicalName, String description)
	{
		this(parent, canonicalName, description, "");
	}
	
	public RegisterList(String canonicalName, String description)
	{
		this(null, canonicalName, description);
	}
	
	public RegisterList getParentRegisterList()
	{
		return parent;
	}
	

	public void addRegisterList(IRegisterList regList)
	{
		//Will not de-duplicate whoever is calling this should do their own de-duplication
		registerLists.add(regList);
	}
	

	public void addRegister(IRegister register)
	{
		//Will not de-duplicate whoever is calling this should do their own de-duplication
		registers.add(register);
	}

	/**
	 * Add all registers
	 * @param registers Collection of registers for this list
	 */
	void addRegisters(List<IRegister> registers)
	{
		this.registers.addAll(registers);
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDescription()
	{
		return description;
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName()
	{
		// A null or empty display name falls back to the canonical name, so setDisplayName("")
		// restores the canonical name.
		if(name==null || name.isEmpty())
			return canonicalName;
		
		return name;
	}	

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IRegisterList> getRegisterLists()
	{
		// Live internal list: callers adding to it change this node.
		return registerLists;
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IRegister> getRegisters()
	{
		return registers;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getCanonicalName()
	{
		return this.canonicalName;
	}


	public void setDescription(String descr)
	{
		this.description = descr;
	}


	public void setDisplayName(String name)
	{
		this.name = name;
	}

    /**
     * Check if the register list is empty, i.e. has no registers and no nested lists
     * @return true if list is empty
     */
    public boolean isEmpty()
    {
        // A list that holds only empty child lists still counts as non-empty.
        if(registers.isEmpty() && registerLists.isEmpty())
        {
            return true;
        }

        return false;
    }


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isReplaceable() {
		// Lists built here are never replaceable.
		return false;
	}


	@Override
	public String getFilter()
	{
		return filter;
	}
}
