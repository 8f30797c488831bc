package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.target.abstraction.IRegisterGroups;

/**
 * Each constant carries a string identical to its own constant name. getName returns exactly that
 * string, so renaming a constant without changing its argument leaves getName unchanged.
 */
public enum ARMRegisterGroups implements IRegisterGroups {
	
	CP14("CP14"), // The debug registers
	CP15("CP15"),
	ABT("ABT"), // Abort mode registers
	FIQ("FIQ"), // Fast interrupt mode registers
	IRQ("IRQ"), // Normal interrupt mode registers
	MON("MON"), // Monitor Mode
	SVC("SVC"), // Supervisor mode registers
	UND("UND"), // Undefined mode registers
	USR("USR"), // User mode registers
	HYP("HYP"),
	VFP("VFP"); // Vector Floating Point extension registers
	
	/**
	 * The name of this register group
	 */
	private String name;
		
	/**
	 * Constructor
	 * 
	 * @param name The string name form of this register group 
	 */
	private ARMRegisterGroups(String name) {
		this.name = name;
	}
	
	/*
	 * @see com.belbelio.debug.core.interfaces.target.abstraction.IRegisterGroups#getName()
	 */
	@Override
	public String getName() {
		return name;
	}
}
