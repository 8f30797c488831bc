/*
 * A scope symbol for a compilation unit, giving its producer information and source file name.
 */
package com.belbelio.debug.service.symbols;

import com.belbelio.debug.core.interfaces.sources.ISourceFileName;

public abstract interface ICompilationUnitSymbol extends IScopeSymbol {
	
	public abstract String getProducerInformation ();
	
	public abstract ISourceFileName getSourceFileName ();
	
}
