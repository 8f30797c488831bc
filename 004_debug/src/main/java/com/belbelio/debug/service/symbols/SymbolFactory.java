package com.belbelio.debug.service.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.DisplayFormat;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.types.CArrayType;
import com.belbelio.debug.service.types.CBaseType;
import com.belbelio.debug.service.types.CClassType;
import com.belbelio.debug.service.types.CConstType;
import com.belbelio.debug.service.types.CEnumerationType;
import com.belbelio.debug.service.types.CFunctionType;
import com.belbelio.debug.service.types.CPointerToMemberType;
import com.belbelio.debug.service.types.CPointerType;
import com.belbelio.debug.service.types.CRValueReferenceType;
import com.belbelio.debug.service.types.CReferenceType;
import com.belbelio.debug.service.types.CRestrictType;
import com.belbelio.debug.service.types.CStructType;
import com.belbelio.debug.service.types.CType;
import com.belbelio.debug.service.types.CTypedef;
import com.belbelio.debug.service.types.CUnionType;
import com.belbelio.debug.service.types.CVolatileType;
import com.belbelio.debug.service.variables.AbstractValue;
import com.belbelio.debug.service.variables.Variable;
import com.belbelio.debug.service.variables.names.IValueName;

/**
 * Creates an appropriate symbol with the implmentation
 * for the given low-level ISymbol type.
 * <p>
 * The switches below dispatch on the numeric kind reported by the low-level symbol.
 * </p>
 */
public class SymbolFactory {

	/**
	 * Creates a type symbol interface, implemented with the appropriate symbol implementation class for the low-level symbol.
	 * @param proxy The proxy.
	 * @param context The symbol context.
	 * @param symbol The low level symbol to wrap.
	 * @return The type wrapped in an interface, or null if the symbol kind is not a supported type.
	 * @throws DebugException Underlying engine error occurred.
	 */
	public static CType createTypeSymbol(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol) throws DebugException {
		// A bitfield size of -1 marks the type as not a bitfield.
		return createTypeSymbol(proxy, context, symbol, -1);
	}

	/**
	 * Creates a type symbol interface, implemented with the appropriate symbol implementation class for the low-level symbol.
	 * @param proxy The proxy.
	 * @param context The symbol context.
	 * @param symbol The low level symbol to wrap.
	 * @param bitfieldSize The bitfield size of the type, or -1 if it is not a bitfield.
	 * @return The type wrapped in an interface, or null if the symbol kind is not a supported type.
	 * @throws DebugException Underlying engine error occurred.
	 */
	public static CType createTypeSymbol(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol, int bitfieldSize) throws DebugException {
		// Kinds not listed return null, so every caller must check for null.
		switch (symbol.getKind()) {
		// Kinds 10 and 24 both build a CFunctionType. Kind 10 is also accepted by
		// createFunctionSymbol and createBlockSymbol, so the same low-level symbol can be wrapped
		// either as a type or as a function.
		case SymbolKinds.FUNCTION:
			return new CFunctionType(proxy, context, symbol);
		case SymbolKinds.BASE_TYPE:
			// Only the kinds that take bitfieldSize here can carry one: base, enumeration,
			// typedef, const, restrict and volatile. Array, class, struct, union, pointer and
			// reference types drop it.
			return new CBaseType(proxy, context, symbol, bitfieldSize);
		case SymbolKinds.ARRAY_TYPE:
			return new CArrayType(proxy, context, symbol);
		case SymbolKinds.CLASS_TYPE:
			return new CClassType(proxy, context, symbol);
		case SymbolKinds.ENUMERATION_TYPE:
			return new CEnumerationType(proxy, context, symbol, bitfieldSize);
		case SymbolKinds.FUNCTION_TYPE:
			return new CFunctionType(proxy, context, symbol);
		case SymbolKinds.POINTER_TO_MEMBER_TYPE:
			return new CPointerToMemberType(proxy, context, symbol);
		case SymbolKinds.STRUCTURE_TYPE:
			return new CStructType(proxy, context, symbol);
		case SymbolKinds.UNION_TYPE:
			return new CUnionType(proxy, context, symbol);
		case SymbolKinds.TYPEDEF:
			return new CTypedef(proxy, context, symbol, bitfieldSize);
		case SymbolKinds.UNSPECIFIED_TYPE:
			// Kind 33 also builds a CBaseType, but it uses the constructor without a bitfield
			// size, so any bitfield size passed in is ignored for this kind.
			return new CBaseType(proxy, context, symbol);
		case SymbolKinds.CONST_TYPE:
			return new CConstType(proxy, context, symbol, bitfieldSize);
		case SymbolKinds.POINTER_TYPE:
			return new CPointerType(proxy, context, symbol);
		case SymbolKinds.REFERENCE_TYPE:
			return new CReferenceType(proxy, context, symbol);
		case SymbolKinds.RESTRICT_TYPE:
			return new CRestrictType(proxy, context, symbol, bitfieldSize);
		case SymbolKinds.VOLATILE_TYPE:
			return new CVolatileType(proxy, context, symbol, bitfieldSize);
		case SymbolKinds.RVALUE_REFERENCE_TYPE:
			return new CRValueReferenceType(proxy, context, symbol);
		default:
			return null;
		}
	}

	/**
	 * Creates a variable symbol interface, implemented with the appropriate symbol implementation class for the low-level symbol.
	 * @param proxy The proxy.
	 * @param execContext The current context.
	 * @param symbol The low level symbol to wrap.
	 * @param readAccess Whether the variable may be read.
	 * @param writeAccess Whether the variable may be written.
	 * @param displayFormat The format of the variable.
	 * @return The variable, or null if the symbol kind is not supported.
	 * @throws DebugException Underlying engine error occurred.
	 */
	public static Variable createVariableSymbol(DebugServiceProxy proxy, IExecutionContext execContext, ISymbol symbol, boolean readAccess, boolean writeAccess, DisplayFormat displayFormat) throws DebugException {
		// This overload accepts kinds 12 and 14. The overload taking an IValueName accepts only
		// 14, and the one taking a parent accepts only 42 and 43. A symbol passed to the wrong
		// overload yields null.
		switch (symbol.getKind()) {
		case SymbolKinds.PARAMETER:
		case SymbolKinds.VARIABLE:
			return new Variable(proxy, execContext, symbol, readAccess, writeAccess, displayFormat);
		default:
			return null;
		}
	}
	
	/**
	 * Creates a variable symbol interface, implemented with the appropriate symbol implementation class for the low-level symbol.
	 * @param proxy The proxy.
	 * @param execContext The current context.
	 * @param symbol The low level symbol to wrap.
	 * @param name The variable name to use for legitimiser.
	 * @param readAccess Whether the variable may be read.
	 * @param writeAccess Whether the variable may be written.
	 * @param displayFormat The format of the variable.
	 * @return The variable, or null if the symbol kind is not supported.
	 * @throws DebugException Underlying engine error occurred.
	 */
	public static Variable createVariableSymbol(DebugServiceProxy proxy, IExecutionContext execContext, ISymbol symbol, IValueName name, boolean readAccess, boolean writeAccess, DisplayFormat displayFormat) throws DebugException {
		switch (symbol.getKind()) {
		case SymbolKinds.VARIABLE:
			return new Variable(proxy, execContext, symbol, name, readAccess, writeAccess, displayFormat);
		default:
			return null;
		}
	}

	/**
	 * Creates a variable symbol interface, implemented with the appropriate symbol implementation class for the low-level symbol.
	 * @param proxy The proxy.
	 * @param execContext The current context.
	 * @param symbol The low level symbol to wrap.
	 * @param parent The enclosing variable of the new variable.
	 * @param readAccess Whether the variable may be read.
	 * @param writeAccess Whether the variable may be written.
	 * @param displayFormat The format of the variable.
	 * @return The variable, or null if the symbol kind is not supported.
	 * @throws DebugException Underlying engine error occurred.
	 */
	public static Variable createVariableSymbol(DebugServiceProxy proxy, IExecutionContext execContext, ISymbol symbol, IVariableSymbol parent, boolean readAccess, boolean writeAccess, DisplayFormat displayFormat) throws DebugException {
		switch (symbol.getKind()) {
		case SymbolKinds.INHERITANCE:
		case SymbolKinds.MEMBER:
			// The parent must be an AbstractValue, or this cast throws ClassCastException. A null
			// parent passes the cast unchanged.
			return new Variable(proxy, execContext, (AbstractValue)parent, symbol, readAccess, writeAccess, displayFormat);
		default:
			return null;
		}
	}
	
	/**
	 * Creates an image symbol.
	 * @param proxy The proxy.
	 * @param context The context.
	 * @param symbol The low level symbol.
	 * @return The image symbol, or null if the symbol is not an image.
	 * @throws DebugException Underlying engine error occurred.
	 */
	public static ImageSymbol createImageSymbol(DebugServiceProxy proxy, ISymbolContext context, com.belbelio.debug.core.interfaces.symbols.IScopeSymbol symbol) throws DebugException {
		// Only kind 2 produces an image. The parameter is already a scope symbol, but its kind
		// still decides the result.
		switch (symbol.getKind()) {
		case SymbolKinds.IMAGE:
			return new ImageSymbol(proxy, context, symbol);
		default:
			return null;
		}
	}

	/**
	 * Creates a compilation unit.
	 * @param proxy The proxy.
	 * @param context The context.
	 * @param symbol The low level symbol.
	 * @return The compilation unit symbol, or null if the symbol kind is not supported.
	 * @throws DebugException Underlying engine error occurred.
	 */
	public static CompilationUnitSymbol createCompilationUnitSymbol(DebugServiceProxy proxy, ISymbolContext context, com.belbelio.debug.core.interfaces.symbols.ICompilationUnitSymbol symbol) throws DebugException {
		// Both kinds 3 and 54 become a CompilationUnitSymbol. ImageSymbol relies on this when
		// listing units found by the compilation-unit filter.
		switch (symbol.getKind()) {
		case SymbolKinds.COMPILATION_UNIT:
		case SymbolKinds.PARTIAL_UNIT:
			return new CompilationUnitSymbol(proxy, context, symbol);
		default:
			return null;
		}
	}
	
	/**
	 * Creates a function symbol.
	 * @param proxy The proxy.
	 * @param context The context.
	 * @param symbol The low level symbol.
	 * @return The function symbol, or null if the symbol kind is not supported.
	 * @throws DebugException Underlying engine error occurred.
	 */
	public static FunctionSymbol createFunctionSymbol(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol) throws DebugException {
		switch (symbol.getKind()) {
		case SymbolKinds.FUNCTION:
		case SymbolKinds.INLINED_FUNCTION:
		case SymbolKinds.CODE_OBJECT:
			return new FunctionSymbol(proxy, context, symbol);
		default:
			return null;
		}
	}
	
	/**
	 * Creates a block symbol.
	 * @param proxy The proxy.
	 * @param context The context.
	 * @param symbol The low level symbol.
	 * @return The block symbol, or null if the symbol kind is not supported.
	 * @throws DebugException Underlying engine error occurred.
	 */
	public static BlockSymbol createBlockSymbol(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol) throws DebugException {
		// The function kinds 10, 11 and 53 return a FunctionSymbol through the BlockSymbol return
		// type. This compiles only because FunctionSymbol is a BlockSymbol, so callers may receive
		// either class.
		switch (symbol.getKind()) {
		case SymbolKinds.FUNCTION:
		case SymbolKinds.INLINED_FUNCTION:
		case SymbolKinds.CODE_OBJECT:
			return new FunctionSymbol(proxy, context, symbol);
		case SymbolKinds.CATCH_BLOCK:
		case SymbolKinds.LEXICAL_BLOCK:
		case SymbolKinds.TRY_BLOCK:
		case SymbolKinds.WITH_STATEMENT:
			// Plain block kinds 15 to 18 are converted to an address-range scope symbol before
			// wrapping.
			return new BlockSymbol(proxy, context, symbol.asAddressRangeScopeSymbol());
		default:
			return null;
		}
	}

}
