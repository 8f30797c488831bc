package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.SymbolProperties;

/**
 * A symbol property indicating that the symbol represents an ELF section type
 */
public interface IElfTypeProperty  {
    /**
     * @return Indicates if the ElfType property is defined.
     * @throws DebugException
     */
	public boolean hasElfType() throws DebugException;

	/**
	 * @return the type of the elf section, which is a value defined in the ELF specification.
	 * @throws DebugException
	 */
	public SymbolProperties.SectionType getElfType()  throws DebugException;

	/**
	 * @param property  The ELF Section Type value to associate
	 * @throws DebugException
	 */
	public void setElfType(SymbolProperties.SectionType property) throws DebugException;
}
