package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.symbols.properties.IElfTypeProperty;

/**
 * ELFSection includes data from
 * section header tables (SHT).
 * Optional properties defined in ISection.
 */
public interface IElfSectionSymbol extends ISectionSymbol, IElfTypeProperty
{
}
