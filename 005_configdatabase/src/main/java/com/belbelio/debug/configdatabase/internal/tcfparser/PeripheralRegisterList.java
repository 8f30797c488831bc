/*
 * Groups the registers of one peripheral as an IRegisterList that has no nested lists. Registers
 * are appended in parse order. The base address is kept for package code through package-private
 * accessors.
 */
package com.belbelio.debug.configdatabase.internal.tcfparser;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IRegister;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;
import com.belbelio.debug.core.interfaces.addresses.IAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PeripheralRegisterList implements IRegisterList
{
	/**
	 * Package-private and returned directly by getRegisters, so a change made through either path
	 * shows in the other.
	 */
	List<IRegister> regs;
	private String guiName;
	private String canonicalName;
	private String description;
	private IAddress baseAddress = null;
	private boolean isReplaceable;
	
	PeripheralRegisterList()
	{
		this.regs = new ArrayList<IRegister>();
		// A list counts as not replaceable until setReplaceable is called.
		this.isReplaceable = false;
	}
	
	public String getName()
	{
		return this.guiName;
	}

	public String getDescription()
	{
		return this.description;
	}

	public String getCanonicalName()
	{
		return this.canonicalName;
	}

	public List<IRegister> getRegisters() throws ConfigDatabaseException
	{
		return this.regs;
	}

	/**
	 * Always empty, because this list type holds registers only.
	 */
	public List<IRegisterList> getRegisterLists() throws ConfigDatabaseException
	{
		return Collections.emptyList();
	}

	public void addPeripheral(PeripheralRegister reg)
	{
		this.regs.add(reg);
	}

	public void setGuiName(String name)
	{
		this.guiName = name;
	}

	public void setCanonicalName(String name)
	{
		this.canonicalName = name;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * The same empty filter is returned for every instance.
	 */
	public String getFilter()
	{
		return "";
	}

	public boolean isReplaceable()
	{
		return this.isReplaceable;
	}

	public void setReplaceable(boolean isReplaceable)
	{
		this.isReplaceable = isReplaceable;
	}

	void setBaseAddress(IAddress baseAddress)
	{
		this.baseAddress = baseAddress;
	}

	IAddress getBaseAddress()
	{
		return this.baseAddress;
	}
}
