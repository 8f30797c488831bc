package com.belbelio.debug.core.imagereader.nelf.dwarf;

import com.belbelio.util.HexNumberHelper;

/**
 * A DWARF attribute: = name + form
 *
 */
public class DwarfAttribute {

	public final int name;   //DwarfConstants.CONST_DW_AT_*	
	public final int form;   //DwarfConstants.CONST_DW_FORM_*
	
	public DwarfAttribute(int name, int form) {
		super();
		this.name = name;
		this.form = form;
	}
	
	
	/**
	 * @return the name
	 */
	public int getName() {
		return name;
	}


	/**
	 * @return the form
	 */
	public int getForm() {
		return form;
	}


	@Override
	public String toString()
	{
		// Only the name is printed. Two attributes that differ only in form look the same.
		return HexNumberHelper.toHexString(name);
	}

}
