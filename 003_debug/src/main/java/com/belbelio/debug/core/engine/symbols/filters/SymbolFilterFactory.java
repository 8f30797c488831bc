/*
 * Supplies shared ISymbolFilter instances and builders that test a symbol's kind, name, pointer
 * target type or a few properties. Most compare symbol.getKind() against a fixed set of
 * SymbolKinds constants. A few also read properties such as the artificial or declaration flags.
 * Each filter here returns all children from childrenToSearch, so these filters select symbols but
 * never cut a walk short; pruning comes from filters such as NameFilter. ANY_SYMBOL_FILTER is one
 * shared instance that NameFilter and NameStartsWithFilter recognise by identity and drop.
 */
package com.belbelio.debug.core.engine.symbols.filters;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

/**
 * Provides commonly used filters.
 */
public class SymbolFilterFactory
{
	/**
	 * Private, so the class only holds static members and is never instantiated.
	 */
	private SymbolFilterFactory()
	{
	}

	/**
	 * An explicit array reaches the varargs overload. Fields passing a single kind resolve to
	 * getFilter(int), because Java prefers the fixed-arity method.
	 */
	public static final ISymbolFilter CODE_OBJECT_OR_PLT_OBJECT_FILTER = getFilter(new int[] { SymbolKinds.CODE_OBJECT, SymbolKinds.PLT_OBJECT });
	public static final ISymbolFilter CODE_OBJECT_FILTER = getFilter(SymbolKinds.CODE_OBJECT);
	public static final ISymbolFilter DATA_OBJECT_FILTER = getFilter(SymbolKinds.DATA_OBJECT);
	public static final ISymbolFilter OBJECT_FILTER = getFilter(SymbolKinds.OBJECT);
	public static final ISymbolFilter ANY_OBJECT_FILTER = getFilter(SymbolKinds.OBJECT, SymbolKinds.CODE_OBJECT, SymbolKinds.DATA_OBJECT);
	public static final ISymbolFilter SUBRANGE_TYPE_FILTER = getFilter(SymbolKinds.SUBRANGE_TYPE);
	public static final ISymbolFilter BASE_TYPE_FILTER = getFilter(SymbolKinds.BASE_TYPE);
	public static final ISymbolFilter BASE_AND_UNSPECIFIED_TYPE_FILTER = getFilter(new int[] { SymbolKinds.BASE_TYPE, SymbolKinds.UNSPECIFIED_TYPE });
	public static final ISymbolFilter UNSPECIFIED_TYPE_FILTER = getFilter(SymbolKinds.UNSPECIFIED_TYPE);
	public static final ISymbolFilter ENUMERATOR_FILTER = getFilter(SymbolKinds.ENUMERATOR);
	public static final ISymbolFilter INHERITANCE_FILTER = getFilter(SymbolKinds.INHERITANCE);
	public static final ISymbolFilter MEMBER_FILTER = getFilter(SymbolKinds.MEMBER);

	public static final ISymbolFilter IMAGE_FILTER = getFilter(SymbolKinds.IMAGE);
	public static final ISymbolFilter IMAGE_SYMBOLS_FILTER = getFilter(SymbolKinds.IMAGE_SYMBOLS);
	public static final ISymbolFilter DEBUG_SYMBOLS_FILTER = getFilter(SymbolKinds.DEBUG_SYMBOLS);
	public static final ISymbolFilter IMAGE_AND_DEBUG_SYMBOLS_FILTER = getFilter(new int[] { SymbolKinds.DEBUG_SYMBOLS, SymbolKinds.IMAGE_SYMBOLS });

	public static final ISymbolFilter FUNCTION_FILTER = getFilter(SymbolKinds.FUNCTION);
	public static final ISymbolFilter FUNCTION_AND_INLINE_FILTER = getFilter(new int[] { SymbolKinds.FUNCTION, SymbolKinds.INLINED_FUNCTION });

	public static final ISymbolFilter SCOPE = getFilter(SymbolKinds.NAMESPACE, SymbolKinds.CLASS_TYPE, SymbolKinds.STRUCTURE_TYPE, SymbolKinds.UNION_TYPE);

	public static final ISymbolFilter NAMESPACE = getFilter(SymbolKinds.NAMESPACE);

	public static final ISymbolFilter ANY_SCOPE = getFilter(SymbolKinds.ROOT, SymbolKinds.IMAGE, SymbolKinds.ROOT, SymbolKinds.COMPILATION_UNIT, SymbolKinds.CLASS_TYPE, SymbolKinds.STRUCTURE_TYPE, SymbolKinds.UNION_TYPE, SymbolKinds.FUNCTION, SymbolKinds.LEXICAL_BLOCK, SymbolKinds.CATCH_BLOCK, SymbolKinds.WITH_STATEMENT);

	public static final ISymbolFilter COMPILATION_UNIT_FILTER = getFilter(SymbolKinds.COMPILATION_UNIT);

	/**
	 * TYPEDEF is listed with the type kinds, so aliases are returned as types too.
	 */
	public static final ISymbolFilter ALL_TYPES_FILTER = getFilter(SymbolKinds.ARRAY_TYPE, SymbolKinds.BASE_TYPE, SymbolKinds.CLASS_TYPE, SymbolKinds.CONST_TYPE, SymbolKinds.ENUMERATION_TYPE, SymbolKinds.FILE_TYPE, SymbolKinds.FUNCTION_TYPE, SymbolKinds.PACKED_TYPE, SymbolKinds.POINTER_TO_MEMBER_TYPE, SymbolKinds.POINTER_TYPE, SymbolKinds.REFERENCE_TYPE, SymbolKinds.RESTRICT_TYPE, SymbolKinds.SET_TYPE,
		SymbolKinds.SHARED_TYPE, SymbolKinds.STRING_TYPE, SymbolKinds.STRUCTURE_TYPE, SymbolKinds.SUBRANGE_TYPE, SymbolKinds.TYPEDEF, SymbolKinds.UNION_TYPE, SymbolKinds.UNSPECIFIED_TYPE);

	public static final ISymbolFilter FILE_FILTER = getFilter(SymbolKinds.FILE);

	public static final ISymbolFilter ALL_FUNCTION_TYPES_FILTER = getFilter(SymbolKinds.FUNCTION, SymbolKinds.INLINED_FUNCTION, SymbolKinds.CODE_OBJECT);

	public static final ISymbolFilter STRUCTURE_TYPE_FILTER = getFilter(SymbolKinds.CLASS_TYPE, SymbolKinds.STRUCTURE_TYPE, SymbolKinds.UNION_TYPE);

	/**
	 * Accepts only VARIABLE symbols not flagged artificial.
	 */
	public static final ISymbolFilter VARIABLE_FILTER = new ISymbolFilter()
	{
		public boolean returnSymbol(final ISymbol symbol) throws DebugException
		{
			if (symbol.getKind() != SymbolKinds.VARIABLE)
			{ return false; }
			// The artificial flag is read only when present, so a symbol without the property
			// counts as not artificial and passes.
			return !symbol.getProperties().hasArtificial() || !symbol.getProperties().getArtificial();
		}

		public List<ISymbol> childrenToSearch(final ISymbol symbol) throws DebugException
		{
			return symbol.findChildSymbols(null);
		}
	};

	/**
	 * Passes every symbol. NameFilter and NameStartsWithFilter detect this instance by identity
	 * and treat it as no filter.
	 */
	public static final ISymbolFilter ANY_SYMBOL_FILTER = new ISymbolFilter()
	{
		public boolean returnSymbol(final ISymbol symbol) throws DebugException
		{
			return true;
		}

		public List<ISymbol> childrenToSearch(final ISymbol symbol) throws DebugException
		{
			return symbol.findChildSymbols(null);
		}
	};

	/**
	 * Same artificial rule as VARIABLE_FILTER, widened to PARAMETER symbols.
	 */
	public static final ISymbolFilter PARAM_AND_VARIABLE_FILTER = new ISymbolFilter()
	{
		public boolean returnSymbol(final ISymbol symbol) throws DebugException
		{
			if (symbol.getKind() != SymbolKinds.VARIABLE && symbol.getKind() != SymbolKinds.PARAMETER)
			{ return false; }
			return !symbol.getProperties().hasArtificial() || !symbol.getProperties().getArtificial();
		}

		public List<ISymbol> childrenToSearch(final ISymbol symbol) throws DebugException
		{
			return symbol.findChildSymbols(null);
		}
	};

	public static final ISymbolFilter INHERITANCE_OR_MEMBER_FILTER = getFilter(new int[] { SymbolKinds.INHERITANCE, SymbolKinds.MEMBER });

	public static final ISymbolFilter REGISTER_GROUP_FILTER = getFilter(SymbolKinds.REGISTER_GROUP);

	public static final ISymbolFilter REGISTER_FILTER = getFilter(SymbolKinds.REGISTER);

	public static final ISymbolFilter REGISTER_SET_FILTER = getFilter(SymbolKinds.REGISTER_SET);

	/**
	 * Chosen over the varargs overload whenever exactly one int is passed.
	 */
	public static ISymbolFilter getFilter(final int kind)
	{
		return new ISymbolFilter()
		{
			public boolean returnSymbol(final ISymbol symbol) throws DebugException
			{
				if (symbol.getKind() == kind)
				{ return true; }
				return false;
			}

			public List<ISymbol> childrenToSearch(final ISymbol symbol) throws DebugException
			{
				// Returning all children means a non-matching parent is still descended into. For
				// example, FUNCTION_FILTER still reaches functions nested inside a namespace.
				return symbol.findChildSymbols(null);
			}
		};
	}

	/**
	 * Returns a filter which returns symbols which are any of the possible
	 * kinds.
	 * 
	 * @param kinds
	 *            the possible kinds
	 * @return the filter
	 */
	public static ISymbolFilter getFilter(final int... kinds)
	{
		return new ISymbolFilter()
		{
			public boolean returnSymbol(final ISymbol symbol) throws DebugException
			{
				final int kind = symbol.getKind();
				// Linear scan over the kinds; an empty array accepts nothing. The array is
				// captured as passed, so a caller who later changes it changes the filter.
				for (final int k : kinds)
				{
					if (kind == k)
					{ return true; }
				}
				return false;
			}

			public List<ISymbol> childrenToSearch(final ISymbol symbol) throws DebugException
			{
				return symbol.findChildSymbols(null);
			}
		};
	}

	/**
	 * Returns a filter which only returns symbols which pass all the provided
	 * filters.
	 * 
	 * @param filters
	 *            the filters
	 * @return a compound filter
	 */
	public static ISymbolFilter getCompoundFilter(final ISymbolFilter... filters)
	{
		return new ISymbolFilter()
		{
			public boolean returnSymbol(final ISymbol symbol) throws DebugException
			{
				// Filters run in order and the first rejection stops the loop, so later filters
				// are not called for that symbol. Null entries are skipped, and with no filters
				// every symbol passes.
				for (final ISymbolFilter filter : filters)
				{
					if (filter != null && !filter.returnSymbol(symbol))
					{ return false; }
				}
				return true;
			}

			public List<ISymbol> childrenToSearch(final ISymbol symbol) throws DebugException
			{
				return symbol.findChildSymbols(null);
			}
		};
	}

	public static ISymbolFilter getFilter(final String name, final int kind)
	{
		return new ISymbolFilter()
		{
			public boolean returnSymbol(final ISymbol symbol) throws DebugException
			{
				// Exact, case-sensitive test. A null name matches only symbols whose name is also
				// null.
				if (symbol.getKind() == kind
					&& (name == null ? symbol.getName() == null : name.equals(symbol.getName())))
				{ return true; }
				return false;
			}

			public List<ISymbol> childrenToSearch(final ISymbol symbol) throws DebugException
			{
				return symbol.findChildSymbols(null);
			}
		};
	}

	/**
	 * Returns a filter that matches pointers to a given base type
	 * 
	 * @param baseType
	 *            the base type to match
	 * @return the filter
	 */
	public static ISymbolFilter getPointerFilter(final ITypeSymbol baseType)
	{
		return new ISymbolFilter()
		{
			public boolean returnSymbol(final ISymbol symbol) throws DebugException
			{
				// The target type is compared with equals, so the outcome follows ITypeSymbol's
				// equality. Pointers without a type property never match.
				if (symbol.getKind() == SymbolKinds.POINTER_TYPE && symbol.getProperties().hasType()
					&& symbol.getProperties().getType().equals(baseType))
				{ return true; }
				return false;
			}

			public List<ISymbol> childrenToSearch(final ISymbol symbol) throws DebugException
			{
				return symbol.findChildSymbols(null);
			}
		};
	}

	/**
	 * Accepts root, image, file and the three object kinds, and rejects every other kind.
	 */
	public static final ISymbolFilter ELF_SCOPE_FILTER = new ISymbolFilter()
	{
		public boolean returnSymbol(final ISymbol symbol) throws DebugException
		{
			switch (symbol.getKind())
			{
			case SymbolKinds.ROOT:
			case SymbolKinds.IMAGE:
			case SymbolKinds.OBJECT:
			case SymbolKinds.DATA_OBJECT:
			case SymbolKinds.CODE_OBJECT:
			case SymbolKinds.FILE:
				return true;
			default:
				return false;
			}
		}

		public List<ISymbol> childrenToSearch(final ISymbol symbol) throws DebugException
		{
			return symbol.findChildSymbols(null);
		}
	};

	public static final ISymbolFilter DWARF_SCOPE_FILTER = new ISymbolFilter()
	{
		public boolean returnSymbol(final ISymbol symbol) throws DebugException
		{
			// Works by exclusion: sections, ELF sections, the object kinds and files are rejected,
			// and every kind not listed is accepted.
			switch (symbol.getKind())
			{
			case SymbolKinds.ELF_SECTION:
			case SymbolKinds.SECTION:
			case SymbolKinds.OBJECT:
			case SymbolKinds.DATA_OBJECT:
			case SymbolKinds.CODE_OBJECT:
			case SymbolKinds.FILE:
				return false;
			default:
				return true;
			}
		}

		public List<ISymbol> childrenToSearch(final ISymbol symbol) throws DebugException
		{
			return symbol.findChildSymbols(null);
		}
	};

	public static final ISymbolFilter DEFINITION_FILTER = new ISymbolFilter()
	{
		public boolean returnSymbol(final ISymbol symbol) throws DebugException
		{
			switch (symbol.getKind())
			{
			case SymbolKinds.REGISTER:
			case SymbolKinds.CONSTANT:
			case SymbolKinds.FUNCTION:
			case SymbolKinds.INLINED_FUNCTION:
			case SymbolKinds.PARAMETER:
			case SymbolKinds.VARIABLE:
			case SymbolKinds.INHERITANCE:
			case SymbolKinds.MEMBER:
			case SymbolKinds.OBJECT:
			case SymbolKinds.DATA_OBJECT:
			case SymbolKinds.CODE_OBJECT:
				// For these kinds a present declaration flag decides. For example, a VARIABLE with
				// declaration true is rejected, while one with false or no flag is accepted.
				if (symbol.getProperties().hasDeclaration())
				{
					return !symbol.getProperties().getDeclaration();
				}
				else
				{
					// assume it is a definition if the declaration attribute doesn't exist
					return true;
				}
			default:
				return false;
			}
		}

		public List<ISymbol> childrenToSearch(final ISymbol symbol) throws DebugException
		{
			return symbol.findChildSymbols(null);
		}
	};

	public static final ISymbolFilter VALUE_FILTER = new ISymbolFilter()
	{
		public boolean returnSymbol(final ISymbol symbol) throws DebugException
		{
			// Same kinds as DEFINITION_FILTER except INLINED_FUNCTION, with no declaration check,
			// so declarations pass too.
			switch (symbol.getKind())
			{
			case SymbolKinds.REGISTER:
			case SymbolKinds.CONSTANT:
			case SymbolKinds.FUNCTION:
			case SymbolKinds.PARAMETER:
			case SymbolKinds.VARIABLE:
			case SymbolKinds.INHERITANCE:
			case SymbolKinds.MEMBER:
			case SymbolKinds.OBJECT:
			case SymbolKinds.DATA_OBJECT:
			case SymbolKinds.CODE_OBJECT:
				return true;
			default:
				return false;
			}
		}

		public List<ISymbol> childrenToSearch(final ISymbol symbol) throws DebugException
		{
			return symbol.findChildSymbols(null);
		}
	};

	/**
	 * Creates a filter that matches anything that is not one of the given set
	 */
	public static ISymbolFilter getInverseFilter(final int... kinds)
	{
		return new ISymbolFilter()
		{
			public boolean returnSymbol(ISymbol symbol) throws DebugException
			{
				int kind = symbol.getKind();
				// Any listed kind rejects the symbol; with no kinds given every symbol passes.
				for (int k : kinds)
				{
					if (kind == k)
					{ return false; }
				}
				return true;
			}

			public List<ISymbol> childrenToSearch(final ISymbol symbol) throws DebugException
			{
				return symbol.findChildSymbols(null);
			}
		};
	}
}
