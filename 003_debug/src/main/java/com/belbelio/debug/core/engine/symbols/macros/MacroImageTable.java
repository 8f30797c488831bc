package com.belbelio.debug.core.engine.symbols.macros;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ICompilationUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.IMacroImageTable;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holder of a table of macros for a given image. 
 * The table can hold {@link #addMacro macros}, these can then be {@link #findMacro looked up}.
 * 
 * If the same macro should be found in two compilation units with different bodies these are 
 * added to a child {@link MacroImageTable} that is then used for searching. 
 */
public class MacroImageTable implements IMacroImageTable
{
	/**
	 * Holds the first body seen for each macro name, whichever compilation unit defined it.
	 */
	Map<String,String> macroMap = new HashMap<String,String>();
	/**
	 * Created only once some macro gets a second, different body. It is keyed by compilation unit.
	 */
	Map<ISymbol, IMacroImageTable> compUnitMacroMap = null;
	
	/*=====================================================================*
	 * API
	 *=====================================================================*/
	
	@Override
	public void addMacro(ICompilationUnitSymbol compilationUnit, String macroName, String macroValue)
	{
		// Check to see if we already have this macro with the same value,
		// in this case we don't need to add it
		String value = macroMap.get(macroName);
		if (value == null)
		{
			macroMap.put(macroName, macroValue);
		}
		else
		if (!value.equals(macroValue))
		{
			// The macro was found with different body in a different compilation unit, we therefore
			// need to store all these macros in a separate map for this compilation unit 
			if (compUnitMacroMap == null)
			{
				compUnitMacroMap = new HashMap<ISymbol, IMacroImageTable>();
			}

			IMacroImageTable compUnitTable = compUnitMacroMap.get(compilationUnit);
			if (compUnitTable == null)
			{
				compUnitTable = new MacroImageTable();
				compUnitMacroMap.put(compilationUnit, compUnitTable);
			}

			// Only the differing body goes into the unit's table. The first body stays in macroMap
			// as the default for every other unit.
			compUnitTable.addMacro(compilationUnit, macroName, macroValue);
		}
	}
	
	@Override
	public String findMacro(ISymbolContext context, String macroName) throws DebugException
	{
		String value = macroMap.get(macroName);
		if (value != null)
		{
			// Upon finding the macro we need to check the scopes above it, if they have
			// a variable with the same name the macro is not returned
			List<ISymbol> symbols = context.findLocalSymbolsByName(macroName,SymbolFilterFactory.VARIABLE_FILTER);
			if (symbols.isEmpty() == false)
			{
				return null;
			}

			// Now we may need to look up the compilation unit specific hash
			if (compUnitMacroMap != null)
			{
				ISymbol compileUnitSymbol = context.getMostLocalScopeSymbol(SymbolFilterFactory.COMPILATION_UNIT_FILTER);
				if (compileUnitSymbol != null)
				{
					IMacroImageTable compUnitTable = compUnitMacroMap.get(compileUnitSymbol);
					if (compUnitTable != null)
					{
						// The child table repeats the variable check and gives null when it lacks
						// the name; the image-wide body is then kept.
						String v = compUnitTable.findMacro(context, macroName);
						if (v != null)
						{
							value = v;
						}
					}
				}
			}
		}

		// A name missing from macroMap is never looked up in the unit tables. That matches
		// addMacro, which only fills them for names already in macroMap.
		return value;
	}
}
