/*
 * Keeps one macro table per image symbol. Resolving a macro name starts from the context's most
 * local scope and finds the enclosing image symbol. The lookup is then handed to that image's
 * table, so a macro can only be found once a table has been created for its image.
 */
package com.belbelio.debug.core.engine.symbols.macros;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IMacroImageTable;
import com.belbelio.debug.core.interfaces.symbols.IMacroTable;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Holder for a table of macros
 * This holds a table of macros for each mapped image in the system
 */
public class MacroTable implements IMacroTable
{
	/**
	 * Keyed by the image symbol itself, so lookups depend on the same symbol instance, or an equal
	 * one, being found again from the context.
	 */
	Map<ISymbol, IMacroImageTable> macroTableMap = new HashMap<ISymbol, IMacroImageTable>();
	
	/*=====================================================================*
	 * API
	 *=====================================================================*/
	@Override
	public IMacroImageTable createMacroImageTable(ISymbol imageSymbol)
	{
		IMacroImageTable macroTable = new MacroImageTable();
		// A second call for the same image replaces the earlier table and drops every macro it
		// held.
		macroTableMap.put(imageSymbol, macroTable);
		return macroTable;
	}

	@Override
	public void deleteMacroImageTable(ISymbol imageSymbol)
	{
		// After removal, findMacro returns null for any context inside this image.
		macroTableMap.remove(imageSymbol);
	}

	@Override
	public String findMacro(ISymbolContext context, String macroName) throws DebugException
	{
		String value = null;
		// A null result here, meaning no enclosing image, or an image with no table, both give
		// null rather than an exception.
		ISymbol imageSymbol = SymbolUtil.findSymbol(context.getMostLocalScopeSymbol(null),SymbolFilterFactory.IMAGE_FILTER);
		if (imageSymbol != null)
		{
			IMacroImageTable macroTable = macroTableMap.get(imageSymbol);
			if (macroTable != null)
			{
				value = macroTable.findMacro(context, macroName);
			}
		}
		return value;
	}
}
