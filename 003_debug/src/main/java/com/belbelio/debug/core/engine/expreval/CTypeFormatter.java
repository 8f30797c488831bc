/*
 * Renders debugger type symbols as C/C++ declaration text, such as "int (*fp)( int a )" or an
 * expanded struct body. The public entry points create a fresh formatter and call write, which
 * hands a one-shot VarName to the recursive printType dispatcher. Each printer appends its
 * fragment and recurses into the underlying type. Printers that must place the declared name
 * inside the type, such as function pointers and arrays, take it from the VarName, and write
 * prints whatever name is left afterwards. The indent field is per-instance state: write resets
 * it, and expanded struct and enum bodies raise and lower it around their members.
 */
package com.belbelio.debug.core.engine.expreval;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ITypeFormatter;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.IArrayTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IBaseTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IConstTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IDerivedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IEnumerationTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFunctionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFunctionTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IMemberSymbol;
import com.belbelio.debug.core.interfaces.symbols.IParameterSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPointerToMemberTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IQualifiedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStructuredTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFormatter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypedefSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUnspecifiedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.Language;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.output.DSOutputStyler;
import com.belbelio.debug.output.OutputFormatter;
import com.belbelio.debug.output.SymbolFormatter;
import com.belbelio.util.Platform;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * <code>CTypeFormatter</code> implements the formatting of types that would
 * appear in C/C++ source code.
 */
public class CTypeFormatter implements ITypeFormatter
{

	/**
	 * Holds the declared name so that it is emitted once: the first getName call returns it and
	 * every later call returns the empty string.
	 */
	private static class VarName
	{
		private String name;

		public VarName(String name) throws DebugException
		{
			super();
			this.name = name;
		}

		public String getName()
		{
			// Clearing after reading lets write call printVarName unconditionally; if an array or
			// function printer already used the name, write sees "" and prints nothing, so "int
			// a[3]" is not followed by a second " a".
			String nameCache = this.name;
			this.name = ""; //$NON-NLS-1$
			return nameCache;
		}
	}

	/**
	 * Builds the name from the symbol outward, following only parents that NamedCppScopeFilter
	 * accepts. The separator is empty for the first name and "::" after each enclosing scope.
	 */
	public String getQualifiedName(ISymbol symbol) throws DebugException
	{
		// Special case: the symbol may be a type with a specification
		// if so get the specification (which will have a name) as the type itself might not.
		if (symbol.getProperties().hasSpecification())
		{
			symbol = symbol.getProperties().getSpecification();
		}

		StringBuilder b = new StringBuilder();
		String separator = ""; //$NON-NLS-1$
		// Example: a member x nested in struct S inside namespace ns builds "x", then "S::x", then
		// "ns::S::x"; the loop ends when findParentSymbol returns null.
		while (symbol != null)
		{
			// The separator is prepended before the scope name, so each enclosing scope lands in
			// front of the text built so far.
			b.insert(0, separator);
			b.insert(0, symbol.getName());
			symbol = symbol.findParentSymbol(CTypeFormatter.NamedCppScopeFilter);
			separator = "::"; //$NON-NLS-1$
		}
		return b.toString();
	}

	/**
	 * Formats the given type as a variable.
	 *
	 * @param type
	 *            the type to format
	 * @return the formatted type
	 * @throws DebugException
	 */
	public String formatVariableType(ITypeSymbol type, String varName, ISymbolContext context) throws DebugException
	{
		// A separate instance keeps its indent state apart from this object's; expand false gives
		// no body and no trailing semicolon, while expandName true gives fully qualified type
		// names.
		CTypeFormatter formatter = new CTypeFormatter();
		CharArrayWriter caw = new CharArrayWriter();
		formatter.write(caw, type, varName, context, false, true);
		return caw.toString();
	}

	@Override
	public String formatType(ITypeSymbol type, String varName, ISymbolContext context, boolean expand, boolean expandName)
			throws DebugException
	{
		// Same as formatVariableType, but with the caller's expand and expandName flags.
		CTypeFormatter formatter = new CTypeFormatter();
		CharArrayWriter caw = new CharArrayWriter();
		formatter.write(caw, type, varName, context, expand, expandName);
		return caw.toString();
	}

	/**
	 * The VarName created here is shared by the whole recursive call; base types, structs and
	 * pointers leave it untouched, so it is printed after the type, e.g. "int*" then " p".
	 */
	@Override
	public void write(Writer writer, ITypeSymbol symbol, String name, ISymbolContext context, boolean expand, boolean expandName)
			throws DebugException
	{
		PrintWriter printWriter = new PrintWriter(writer);
		VarName varName = new VarName(name);
		// Reset so an instance reused for several calls starts each declaration at column zero.
		this.indent = 0;
		this.printType(printWriter, context, symbol, varName, expand, expandName);
		this.printVarName(printWriter, varName.getName());

		// Only an expanded declaration is closed as a statement, e.g. "struct S { ... } s;".
		if (expand)
		{
			printWriter.write(";"); //$NON-NLS-1$
		}
		// Flushes through to the caller's writer; the PrintWriter is not closed, so the caller's
		// writer stays open.
		printWriter.flush();
	}

	// Expand the type
	private void printType(PrintWriter printWriter, ISymbolContext context, ITypeSymbol symbol, @Nonnull VarName name, boolean expand,
			boolean expandName) throws PropertyException, DebugException
	{
		// Each kind maps to one printer, and the keyword or operator string passed along is what
		// that printer writes; struct, class and union share printStructure, and the three pointer
		// and reference kinds share printPointer.
		switch (symbol.getKind())
		{
			case SymbolKinds.BASE_TYPE:
				this.printBaseType(printWriter, name, symbol.asBaseTypeSymbol());
				break;
			case SymbolKinds.CLASS_TYPE:
				this.printStructure(printWriter, context, symbol.asStructuredTypeSymbol(), name, "class", expand, expandName); //$NON-NLS-1$
				break;
			case SymbolKinds.CONST_TYPE:
				this.printConstType(printWriter, context, symbol.asConstTypeSymbol(), name, expand, expandName);
				break;
			case SymbolKinds.UNSPECIFIED_TYPE:
				this.printUnpecifiedType(printWriter, name, symbol.asUnspecifiedTypeSymbol());
				break;
			case SymbolKinds.FUNCTION:
			case SymbolKinds.INLINED_FUNCTION:
				this.printFunction(printWriter, context, symbol.asFunctionSymbol(), name, expand, expandName);
				break;
			case SymbolKinds.FUNCTION_TYPE:
				// Used for: function pointers
				this.printFunctionType(printWriter, context, symbol.asFunctionTypeSymbol(), name, "*", expand, expandName); //$NON-NLS-1$
				break;
			case SymbolKinds.UNION_TYPE:
				this.printStructure(printWriter, context, symbol.asStructuredTypeSymbol(), name, "union", expand, expandName); //$NON-NLS-1$
				break;
			case SymbolKinds.REFERENCE_TYPE:
				// Write "<name> &"
				this.printPointer(printWriter, context, symbol.asDerivedTypeSymbol(), name, "&", expand, expandName); //$NON-NLS-1$
				break;
			case SymbolKinds.RVALUE_REFERENCE_TYPE:
				// Write "<name> &&"
				this.printPointer(printWriter, context, symbol.asDerivedTypeSymbol(), name, "&&", expand, expandName); //$NON-NLS-1$
				break;
			case SymbolKinds.POINTER_TYPE:
				// Write "<name> *"
				this.printPointer(printWriter, context, symbol.asDerivedTypeSymbol(), name, "*", expand, expandName); //$NON-NLS-1$
				break;
			case SymbolKinds.POINTER_TO_MEMBER_TYPE:
				this.printPointerToMemberType(printWriter, context, symbol.asPointerToMemberTypeSymbol(), name, expand, expandName);
				break;
			case SymbolKinds.ARRAY_TYPE:
				this.printArray(printWriter, context, symbol.asArrayTypeSymbol(), name, expand, expandName);
				break;
			case SymbolKinds.VOLATILE_TYPE:
				this.printQualifiedType(printWriter, context, symbol.asQualifiedTypeSymbol(), name, "volatile", expand, expandName); //$NON-NLS-1$
				break;
			case SymbolKinds.RESTRICT_TYPE:
				this.printQualifiedType(printWriter, context, symbol.asQualifiedTypeSymbol(), name, "restrict", expand, expandName); //$NON-NLS-1$
				break;
			case SymbolKinds.AGGREGATE_TYPE:
			case SymbolKinds.STRUCTURE_TYPE:
				this.printStructure(printWriter, context, symbol.asStructuredTypeSymbol(), name, "struct", expand, expandName); //$NON-NLS-1$
				break;
			case SymbolKinds.ENUMERATION_TYPE:
				this.printEnum(printWriter, context, symbol.asEnumerationTypeSymbol(), name, expand, expandName);
				break;
			case SymbolKinds.TYPEDEF:
				this.printTypedef(printWriter, context, symbol.asTypedefSymbol(), name, expand, expandName);
				break;
			// Any kind not listed above ends formatting with an unchecked exception rather than a
			// DebugException.
			default:
				throw new UnsupportedOperationException("Only base types supported"); //$NON-NLS-1$
		}
	}

	/**
	 * pointer is "*" when called from printType or "Container::*" when called from
	 * printPointerToMemberType, and it is written inside the parentheses before the name: an int
	 * return, "*", name "fp" and one parameter int a give "int (*fp)( int a )".
	 */
	private void printFunctionType(PrintWriter printWriter, ISymbolContext context, IFunctionTypeSymbol symbol, VarName name,
			String pointer, boolean expand, boolean expandName) throws DebugException
	{
		// The name is taken before the return type is printed, so a return type that reads the
		// same VarName gets "" and the name lands inside the parentheses instead.
		String stringName = (name == null) ? "" : name.getName(); //$NON-NLS-1$
		// An anonymous pointer takes the function type's fully qualified name only when expandName
		// is set; otherwise the parentheses hold just the pointer, as in "int (*)( void )".
		if (stringName.isEmpty() && expandName)
		{
			SymbolFormatter formatter = new SymbolFormatter();
			stringName = formatter.getFullyQualifiedName(symbol);
		}

		this.printFunctionReturnType(printWriter, context, symbol, name, expand);
		printWriter.write(" ("); //$NON-NLS-1$
		printWriter.write(pointer);
		if (!stringName.isEmpty())
		{
			printWriter.write(stringName);
		}
		printWriter.write(")"); //$NON-NLS-1$

		this.printFunctionParameters(printWriter, context, symbol, expand);

	}

	/**
	 * Prints a function symbol as "<return type> <name>( <parameters> )", without parentheses
	 * around the name, e.g. "int main( void )".
	 */
	private void printFunction(PrintWriter printWriter, ISymbolContext context, IFunctionSymbol symbol, VarName name, boolean expand,
			boolean expandName) throws DebugException
	{
		String stringName;

		if (expandName)
		{
			// The VarName is still drained below so that write does not append the plain name
			// after the parameter list.
			stringName = formatter.getFullyQualifiedName(symbol);
			// We ensure we get the name, but we don't use it.
			name.getName();
		}
		else
		{
			stringName = name.getName();
		}

		this.printFunctionReturnType(printWriter, context, symbol, name, expand);

		printWriter.write(" "); //$NON-NLS-1$
		printWriter.append(stringName);

		this.printFunctionParameters(printWriter, context, symbol, expand);
	}

	/**
	 * A function without a type prints "void"; the return type is formatted with expandName false,
	 * so its type names are unqualified, and both callers pass a VarName they have already
	 * drained.
	 */
	private void printFunctionReturnType(PrintWriter printWriter, ISymbolContext context, IFunctionTypeSymbol symbol,
			VarName name, boolean expand) throws PropertyException, DebugException
	{
		if (symbol.hasType())
		{
			ITypeSymbol type = symbol.getType();
			this.printType(printWriter, context, type, name, expand, false);
		}
		else
		{
			printWriter.write("void"); //$NON-NLS-1$
		}
	}

	private void printFunctionParameters(PrintWriter printWriter, ISymbolContext context, ISymbol symbol, boolean expand)
			throws DebugException, PropertyException, SymbolException
	{
		// Selects formal parameters and the varargs marker, dropping any parameter whose
		// artificial property is present and true.
		final ISymbolFilter filter = new ISymbolFilter()
		{
			@Override
			public boolean returnSymbol(ISymbol symbol) throws DebugException
			{
				int kind = symbol.getKind();
				switch (kind)
				{
					case SymbolKinds.PARAMETER:
					case SymbolKinds.UNSPECIFIED_PARAMETERS:
					{
						if (symbol.getProperties().hasArtificial())
						{
							// Artificial parameters do not appear in source
							// code.
							return symbol.getProperties().getArtificial() ? false : true;
						}
						// Returns true if it's a formal parameter, or it's the
						// unspecified parameter (varargs)
						return true;
					}
				}
				return false;
			}

			@Override
			public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException
			{
				return symbol.findChildSymbols(null);
			}
		};

		List<ISymbol> parameters = symbol.findChildSymbols(filter);
		printWriter.append("( "); //$NON-NLS-1$

		// An empty list prints "( void )", the C spelling of a function that takes no parameters.
		if (parameters.size() != 0)
		{
			String separator = ""; //$NON-NLS-1$
			for (int i = 0; i < parameters.size(); i++)
			{
				ISymbol sym = parameters.get(i);

				printWriter.append(separator);
				switch (sym.getKind())
				{
					case SymbolKinds.UNSPECIFIED_PARAMETERS:
					{
						printWriter.append("..."); //$NON-NLS-1$
					}
						break;

					case SymbolKinds.PARAMETER:
					{
						IParameterSymbol parameter = sym.asParameterSymbol();
						if (parameter.hasType())
						{
							// Each parameter gets its own VarName, so its name follows its own
							// type, e.g. "char* s", independent of the declared name being
							// formatted.
							VarName v = new VarName(parameter.getName());
							this.printType(printWriter, context, parameter.getType(), v, false, true);
							this.printVarName(printWriter, v.getName());
						}
						else
						{
							// A parameter without type information shows as "?" so its position in
							// the list is kept.
							printWriter.append("?"); //$NON-NLS-1$
						}
					}
						break;
				}
				// Set after the first item, so the output reads "( int a, ... )" with no leading
				// comma.
				separator = ", "; //$NON-NLS-1$
			}
		}
		else
		{
			printWriter.append("void"); //$NON-NLS-1$

		}

		printWriter.append(" )"); //$NON-NLS-1$
	}

	/**
	 * Unspecified types print as "void"; the name is left for the caller to print.
	 */
	private void printUnpecifiedType(PrintWriter printWriter, VarName name, IUnspecifiedTypeSymbol symbol)
	{
		printWriter.write("void"); //$NON-NLS-1$
	}

	private void printTypedef(PrintWriter printWriter, ISymbolContext context, ITypedefSymbol symbol, VarName name, boolean expand,
			boolean expandName) throws PropertyException, DebugException
	{
		// Expanded output is "typedef <underlying> <Name>"; otherwise only the typedef's own name
		// is written, so the alias rather than the underlying type appears.
		if (expand)
		{
			printWriter.write("typedef "); //$NON-NLS-1$
			ITypeSymbol type = symbol.getType();
			this.printType(printWriter, context, type, name, expand, expandName);

			printWriter.write(" "); //$NON-NLS-1$
		}
		this.printTypeName(printWriter, symbol, expandName);
	}

	/**
	 * Adds the separating space only when a name remains, so an anonymous declaration ends without
	 * a trailing blank.
	 */
	private void printVarName(PrintWriter printWriter, String varName)
	{
		if (!varName.isEmpty())
		{
			printWriter.write(" "); //$NON-NLS-1$
			this.printName(printWriter, varName);
		}
	}

	private void printTypeName(PrintWriter printWriter, ISymbol symbol, boolean expandName) throws DebugException, SymbolException
	{
		// Fully qualified through the shared SymbolFormatter when expandName is set, otherwise the
		// symbol's bare name.
		if (expandName)
		{
			printWriter.write(this.formatter.getFullyQualifiedName(symbol));
		}
		else
		{
			printWriter.write(symbol.getName());
		}
	}

	private void printName(PrintWriter printWriter, String name)
	{
		// Null and empty strings write nothing.
		if (name != null && name.length() > 0)
		{
			printWriter.write(name);
		}
	}

	/**
	 * Writes the qualifier followed by the type, e.g. "volatile int" or "const char".
	 */
	private void printQualifiedType(PrintWriter printWriter, ISymbolContext context,
			IQualifiedTypeSymbol symbol, VarName name, String qualifier, boolean expand, boolean expandName)
			throws PropertyException, DebugException
	{
		// Write "const <name>"
		this.printName(printWriter, qualifier);
		printWriter.write(" "); //$NON-NLS-1$
		ITypeSymbol type = symbol.getType();
		this.printType(printWriter, context, type, name, expand, expandName);
	}

	private void printConstType(PrintWriter printWriter, ISymbolContext context, IConstTypeSymbol symbol, VarName name, boolean expand,
			boolean expandName) throws DebugException
	{
		// A const pointer puts const after the star, giving "char* const", because printPointer
		// writes "char*" with no space; any other const type becomes "const <type>".
		ITypeSymbol type = symbol.getType();

		// Pointer types
		if (type.getKind() == SymbolKinds.POINTER_TYPE)
		{
			this.printType(printWriter, context, type, name, expand, expandName);
			printWriter.write(" "); //$NON-NLS-1$
			this.printName(printWriter, "const"); //$NON-NLS-1$
		}
		else
		{
			this.printQualifiedType(printWriter, context, symbol, name, "const", expand, expandName); //$NON-NLS-1$
		}
	}

	private void printEnum(PrintWriter printWriter, ISymbolContext context,
			IEnumerationTypeSymbol symbol, VarName name, boolean expand, boolean expandName)
			throws DebugException
	{
		// The tag keyword is left out only for C++ types shown unexpanded, where the bare name is
		// a type name; C types and expanded definitions get "enum ".
		if (expand || !isCPlusPlus(symbol))
		{
			printWriter.write("enum "); //$NON-NLS-1$
		}
		this.printTypeName(printWriter, symbol, expandName);
		// Expanded output puts each enumerator on its own line, indented one level deeper and
		// followed by a comma, then closes with "}" at the outer level.
		if (expand)
		{
			// Write "{"
			printWriter.write(" {"); //$NON-NLS-1$
			printWriter.write(Platform.LS);

			this.indent++;

			ISymbolFilter enumeratorFilter = new ISymbolFilter()
			{
				@Override
				public boolean returnSymbol(ISymbol symbol) throws DebugException
				{
					// Enumerators
					if (symbol.getKind() == SymbolKinds.ENUMERATOR)
					{
						return true;
					}
					return false;
				}

				@Override
				public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException
				{
					return symbol.findChildSymbols(null);
				}
			};

			for (ISymbol child : symbol.findChildSymbols(enumeratorFilter))
			{
				this.printEnumerator(printWriter, child);
			}
			// The indent is lowered before printing so the closing brace lines up with the line
			// that opened the body.
			this.indent--;
			this.printIndent(printWriter);
			// Write "}"
			printWriter.write("}"); //$NON-NLS-1$
		}
	}

	private void printEnumerator(PrintWriter printWriter, ISymbol symbol) throws DebugException
	{
		this.printIndent(printWriter);
		printWriter.write(symbol.getName());
		printWriter.write(","); //$NON-NLS-1$
		printWriter.write(Platform.LS);
	}

	private void printPointerToMemberType(PrintWriter printWriter, ISymbolContext context,
			IPointerToMemberTypeSymbol symbol, VarName name, boolean expand, boolean expandName)
			throws PropertyException, DebugException
	{
		// Builds "Container::*", using the containing type's fully qualified name when expandName
		// is set.
		ITypeSymbol containingType = symbol.getContainingType();
		String container;
		if (expandName)
		{
			container = formatter.getFullyQualifiedName(containingType);
		}
		else
		{
			container = containingType.getName();
		}

		container += "::*"; //$NON-NLS-1$

		ITypeSymbol type = symbol.getType();
		// For a member function the container replaces "*" inside the parentheses, giving "int
		// (C::*pf)( int a )"; for a data member the output is "int C::*" and the name is appended
		// later by write.
		if (type.getKind() == SymbolKinds.FUNCTION_TYPE)
		{
			this.printFunctionType(printWriter, context, type.asFunctionTypeSymbol(), name, container, expand, expandName);
		}
		else
		{
			this.printType(printWriter, context, type, name, expand, expandName);
			printWriter.write(" "); //$NON-NLS-1$
			printWriter.write(container);
		}
	}

	private void printPointer(PrintWriter printWriter, ISymbolContext context, IDerivedTypeSymbol symbol, VarName name,
			String operator, boolean expand, boolean expandName) throws PropertyException, DebugException
	{
		// Write "<name> <operator>"; function types print the pointer themselves
		ITypeSymbol type = symbol.getType();
		// A function type goes through printFunctionType, which writes its own pointer inside the
		// parentheses, so the operator is not appended after the parameter list.
		if (type.getKind() == SymbolKinds.FUNCTION_TYPE)
		{
			this.printType(printWriter, context, type, name, expand, expandName);
		}
		else
		{

			// The operator follows the pointee with no space, as in "int*" or "int&&"; any name is
			// added later, with a leading space, by write or printVarName.
			this.printType(printWriter, context, type, name, expand, expandName);
			printWriter.write(operator);
		}
	}

	/**
	 * Writes the element type, then the name, then one bracket group per dimension, outermost
	 * first: an int array named m with bounds 0..1 and 0..2 prints "int m[2][3]".
	 */
	private void printArray(PrintWriter printWriter, ISymbolContext context, IArrayTypeSymbol symbol, VarName name, boolean expand,
			boolean expandName) throws PropertyException, DebugException
	{
		List<ISymbol> arrayTypes = new ArrayList<>();

		arrayTypes.add(symbol);
		ITypeSymbol type = symbol.getType();
		// Nested array types are flattened into arrayTypes so that all dimensions follow the name
		// in declaration order instead of nesting through printType.
		while (type.getKind() == SymbolKinds.ARRAY_TYPE)
		{
			IArrayTypeSymbol arrayType = type.asArrayTypeSymbol();
			arrayTypes.add(arrayType);
			type = arrayType.getType();
		}
		this.printType(printWriter, context, type, name, expand, expandName);
		// The name is drained here, before the brackets, so it sits between the element type and
		// the dimensions; write later sees "".
		this.printVarName(printWriter, name.getName());

		for (ISymbol dimension : arrayTypes)
		{
			// Subrange children give the bounds of each dimension
			List<ISymbol> subRanges = dimension.findChildSymbols(SymbolFilterFactory.getFilter(SymbolKinds.SUBRANGE_TYPE));
			if (subRanges.size() > 0)
			{
				for (ISymbol subRange : subRanges)
				{
					if (subRanges.size() > 0)
					{
						ISymbolProperties props = subRange.getProperties();
						printWriter.write("["); //$NON-NLS-1$
						// Bounds are read as longs through the execution context; a subrange
						// without an upper bound prints "[]".
						if (props.hasUpperBound())
						{
							IExecutionContext execContext = context.getExecutionContext();
							long lower;
							// Without a lower bound, 0 is used; the count is upper - lower + 1, so
							// an upper bound of 9 gives "[10]".
							if (props.hasLowerBound())
							{
								lower = props.getLowerBound(context).readTypedAsLong(execContext);
							}
							else
							{
								lower = 0;
							}
							long upper = props.getUpperBound(context).readTypedAsLong(execContext);
							printWriter.write(Long.toString(upper - lower + 1));
						}
						printWriter.write("]"); //$NON-NLS-1$
					}
				}
			}
			else
			{
				// An array symbol with no subrange children also prints "[]".
				printWriter.write("[]"); //$NON-NLS-1$
			}
		}
	}

	private void printStructure(PrintWriter printWriter, ISymbolContext context,
			IStructuredTypeSymbol symbol, VarName name, String keyword, boolean expand, boolean expandName) throws DebugException
	{
		// Same keyword rule as for enums: omitted only for unexpanded C++ types.
		if (expand || !isCPlusPlus(symbol))
		{
			this.printName(printWriter, keyword);
			printWriter.write(" "); //$NON-NLS-1$
		}
		this.printTypeName(printWriter, symbol, expandName);

		if (expand)
		{
			printWriter.write(" {"); //$NON-NLS-1$
			printWriter.write(Platform.LS);

			this.indent++;

			// Only MEMBER children are printed in the body; every other child kind is skipped.
			for (ISymbol child : symbol.findChildSymbols(null))
			{
				switch (child.getKind())
				{
					case SymbolKinds.MEMBER:
						// A fresh VarName per member makes each member's own name follow its type.
						this.printMember(printWriter, context, new VarName(child.getName()), child.asMemberSymbol(), expandName);
						break;
				}
			}

			this.indent--;
			this.printIndent(printWriter);
			printWriter.write("}"); //$NON-NLS-1$
		}
		else
		{
			//If it's a template C++ symbol, and we aren't expanding it, we should show
			//   struct A<"someTemplateLiteralOrType", "someOtherLiteralOrType", 354, etc>..
			//   so that it's more obvious what you've got if there are several bound templates,

			ISymbolFilter filter = SymbolFilterFactory.getFilter(SymbolKinds.TEMPLATE_TYPE_PARAMETER, SymbolKinds.TEMPLATE_VALUE_PARAMETER);
			// When the type is shown unexpanded, template arguments are appended in child order,
			// e.g. "Box<int, 4>".
			List<ISymbol> templateParams = symbol.findChildSymbols(filter);
			if (templateParams.size() != 0)
			{
				printWriter.write("<"); //$NON-NLS-1$
				String separator = ""; //$NON-NLS-1$
				for (ISymbol templateParam : templateParams)
				{
					printWriter.write(separator);
					ISymbolProperties props = templateParam.getProperties();

					// Type parameters print their bound type unexpanded.
					if (templateParam.getKind() == SymbolKinds.TEMPLATE_TYPE_PARAMETER && props.hasType())
					{
						printType(printWriter, context, props.getType(), name, false, expandName);
					}
					else if (props.hasLocation())
					{
						// Value parameters are read from their location and formatted by the
						// literal formatter, which prints atomic values bare and no member
						// prefixes.
						IExpressionValue value = props.getLocation(context, props.getType());

						OutputFormatter formatter = new CTypeFormatterLiteralOutputFormatter(new DSOutputStyler());
						String output = formatter.format(context.getExecutionContext(), value, ""); //$NON-NLS-1$
						printWriter.write(output);
					}
					else
					{
						// A parameter with neither a type nor a location shows as "?".
						printWriter.write("?"); //$NON-NLS-1$
					}
					separator = ", "; //$NON-NLS-1$
				}
				printWriter.write(">"); //$NON-NLS-1$

			}
		}
	}

	// Whether the nearest enclosing symbol that declares a language is C++.
	private boolean isCPlusPlus(IScopeSymbol symbol) throws PropertyException, DebugException
	{
		// The first symbol up the parent chain that has a language decides; a chain with no
		// language reaches null and counts as not C++, so keywords are written.
		IScopeSymbol s = symbol;
		while (s != null)
		{
			if (s.getProperties().hasLanguage())
			{
				if (s.getProperties().getLanguage() == Language.C_PLUS_PLUS)
				{
					return true;
				}
				else
				{
					return false;
				}
			}

			s = s.getParentSymbol();
		}

		return false;
	}

	/**
	 * Each member line is indented, printed with expand false so nested aggregates appear by name
	 * only, and ended with ";" and a line separator.
	 */
	private void printMember(PrintWriter printWriter, ISymbolContext context,
			VarName name, IMemberSymbol symbol, boolean expandNames) throws PropertyException, DebugException
	{
		ITypeSymbol type = symbol.getType();
		this.printIndent(printWriter);
		this.printType(printWriter, context, type, name, false, expandNames);
		this.printVarName(printWriter, name.getName());

		printWriter.write(";"); //$NON-NLS-1$
		printWriter.write(Platform.LS);
	}

	/**
	 * Writes only the base type's name; the VarName is left for the caller to print.
	 */
	private void printBaseType(PrintWriter printWriter, VarName name, IBaseTypeSymbol symbol)
			throws DebugException
	{
		printWriter.write(symbol.getName());
	}

	/**
	 * Two spaces per nesting level.
	 */
	private void printIndent(PrintWriter printWriter)
	{
		for (int i = 0; i < this.indent; i++)
		{
			printWriter.write("  "); //$NON-NLS-1$
		}
	}

	public String formatType(ITypeSymbol type, ISymbolContext context) throws DebugException
	{
		// Defaults to unexpanded output.
		return formatType(type, context, false);
	}

	@Override
	public String formatType(ITypeSymbol type, ISymbolContext context, boolean expand) throws DebugException
	{
		// An empty variable name and unqualified type names; only expand is left to the caller.
		return formatType(type, "", context, expand, false); //$NON-NLS-1$
	}

	/**
	 * Static and shared by every instance; supplies fully qualified names when expandName is set.
	 */
	private static final ISymbolFormatter formatter = new SymbolFormatter();
	/**
	 * Nesting depth for expanded bodies; reset by write, raised and lowered by printStructure and
	 * printEnum.
	 */
	private int indent = 0;

	/**
	 * Built from the structure, class and namespace kinds; used by getQualifiedName's walk over
	 * enclosing scopes.
	 */
	private static final ISymbolFilter NamedCppScopeFilter = SymbolFilterFactory.getFilter(SymbolKinds.STRUCTURE_TYPE, SymbolKinds.CLASS_TYPE, SymbolKinds.NAMESPACE);

}
