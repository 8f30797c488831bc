package com.belbelio.debug.service.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.service.IDebugServiceProvider;
import com.belbelio.debug.service.symbols.types.IArrayTypeSymbol;
import com.belbelio.debug.service.symbols.types.IBaseTypeSymbol;
import com.belbelio.debug.service.symbols.types.IDerivedTypeSymbol;
import com.belbelio.debug.service.symbols.types.IEnumerationTypeSymbol;
import com.belbelio.debug.service.symbols.types.IStructureTypeSymbol;
import com.belbelio.debug.service.symbols.types.ITypeSymbol;
import com.belbelio.debug.service.variables.IVariableLocation;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Provides a service for querying symbolic information.
 * <p>
 * The debug engine supports a flat symbol manager which allows limited querying of all symbols. This service can
 * be used to query types and variables in the context of some enclosing scope.
 * </p>
 * <p>
 * The service can be seen as a hierarchy of symbols. At the top level is an 'image' symbol. Under this are
 * compilation units, which can contain functions, types and variables. 
 * </p>
 */
public interface ISymbolService extends IDebugServiceProvider {
	//////////////////////////////////////////////////////////////////////////////////////////
	// General listings.
	//////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Returns a list of all global symbols from all loaded images. This list should be sorted in address order, lowest address first.
	 * @see IServiceSymbol
	 * @return The list of all global symbols from all loaded images.
	 * @throws DebugException Underlying engine error occurred.
	 */
	Collection<IServiceSymbol> listAllGlobalLowLevelSymbols() throws DebugException;

	/**
	 * Returns a list of image symbols; one for each image loaded into memory.
	 * @see IImageSymbol
	 * @return The list of image symbols.
	 * @throws DebugException Underlying engine error occurred.
	 */
	Collection<IImageSymbol> listImageSymbols() throws DebugException;

	/**
	 * Returns a list of all function symbols defined in all images.
	 * @param globalOnly Only include global functions (i.e. those which have linkage).
	 * @see IFunctionSymbol
	 * @return The list of all function symbols defined in all images.
	 * @throws DebugException Underlying engine error occurred.
	 */
	Collection<IFunctionSymbol> listFunctionSymbols(boolean globalOnly) throws DebugException;

	/**
	 * Returns a list of all variable symbols defined in all images.
	 * @param globalOnly Only include global variables.
	 * @see IVariableSymbol
	 * @return The list of all variable symbols defined in all images.
	 * @throws DebugException Underlying engine error occurred.
	 */
	Collection<IVariableSymbol> listVariableSymbols(boolean globalOnly) throws DebugException;

	/**
	 * Returns a list of all type symbols defined in all images.
	 * @see ITypeSymbol
	 * @return The list of all type symbols defined in all images.
	 * @throws DebugException Underlying engine error occurred.
	 */
	Collection<ITypeSymbol> listTypeSymbols() throws DebugException;

	/**
	 * Returns a list of all compilation unit symbols in all images.
	 * @see ICompilationUnitSymbol
	 * @return The list of all compilation unit symbols in all images.
	 * @throws DebugException Underlying engine error occurred.
	 */
	Collection<ICompilationUnitSymbol> listCompilationUnitSymbols() throws DebugException;

	/**
	 * Returns a list of all compilation unit symbols in the given image.
	 * @param image The image whose compilation unit symbols should be listed.
	 * @see ICompilationUnitSymbol
	 * @return The list of all compiliation unit symbols in the given image.
	 * @throws DebugException Underlying engine error occurred.
	 */
	Collection<ICompilationUnitSymbol> listCompilationUnitSymbols(IImageSymbol image) throws DebugException;

	//////////////////////////////////////////////////////////////////////////////////////////
	// Lists symbols underneath an enclosing scope.
	//////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Returns a list of all nested type symbols defined in the given scope.
	 * @param scope The enclosing scope of the nested type symbols.
	 * @param includeNested Whether the function should recurse through the entire tree of scoping symbols. This does
	 *        not imply the returned list of symbols will be flat.
	 * @see IScopeSymbol
	 * @return The list of all nested type symbols defined in the given scope.
	 * @throws DebugException Underlying engine error occurred.
	 */
	Collection<ITypeSymbol> listTypeSymbols(IScopeSymbol scope, boolean includeNested) throws DebugException;

	/**
	 * Returns a list of all nested variable symbols defined in the given scope.
	 * @param scope The enclosing scope of the nested variable symbols.
	 * @param includeNested Whether the function should recurse through the entire tree of scoping symbols. This does
	 *        not imply the returned list of symbols will be flat.
	 * @see IScopeSymbol
	 * @return The list of all nested variable symbols defined in the given scope.
	 * @throws DebugException Underlying engine error occurred.
	 */
	Collection<IVariableSymbol> listVariableSymbols(IScopeSymbol scope, boolean includeNested) throws DebugException;

	/**
	 * Returns a list of all nested function symbols defined in the given scope.
	 * @param scope The enclosing scope of the nested function symbols.
	 * @param includeNested Whether the function should recurse through the entire tree of scoping symbols. This does
	 *        not imply the returned list of symbols will be flat.
	 * @see IScopeSymbol
	 * @return The list of all nested function symbols defined in the given scope.
	 * @throws DebugException Underlying engine error occurred.
	 */
	Collection<IFunctionSymbol> listFunctionSymbols(IScopeSymbol scope, boolean includeNested) throws DebugException;

	//////////////////////////////////////////////////////////////////////////////////////////
	// Type symbol querying.
	//////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Returns whether the given type symbol is an array type symbol.
	 * @param type The type symbol whose type needs to be determined.
	 * @return True if the given type symbol is an array type symbol, false otherwise.
	 * @throws DebugException Underlying engine error occurred.
	 */
	boolean isArrayType(ITypeSymbol type) throws DebugException;

	/**
	 * Returns whether the given type symbol is a base (fundamental) data type.
	 * @param type The type symbol whose type needs to be determined.
	 * @return True if the given type symbol is a base data type, false otherwise.
	 * @throws DebugException Underlying engine error occurred.
	 */
	boolean isBaseType(ITypeSymbol type) throws DebugException;
	
	/**
	 * Returns whether the given type symbol is a bitfield type.
	 * @param type The type symbol whose type needs to be determined.
	 * @return True if the given type symbol is a bitfield,
	 *         false otherwise.
	 */
	boolean isBitfieldType(ITypeSymbol type);

	/**
	 * Returns whether the given type symbol is an enumeration type.
	 * @param type The type symbol whose type needs to be determined.
	 * @return True if the given type symbol is an enumeration,
	 *         false otherwise.
	 */
	boolean isEnumerationType(ITypeSymbol type);
	
	/**
	 * Returns whether the given type symbol is a floating point number.
	 * @param type The type symbol whose type needs to be determined.
	 * @return True if the given type symbol is a floating point number,
	 *         false otherwise.
	 */
	boolean isFloatingPointType(ITypeSymbol type);

	/**
	 * Returns whether the given type symbol is a function type.
	 * @param type The type symbol whose type needs to be determined.
	 * @return True if the given type symbol is a function type,
	 *         false otherwise.
	 * @throws DebugException Underlying engine error occurred.
	 */
	boolean isFunctionType(ITypeSymbol type) throws DebugException;

	/**
	 * Returns whether the given type symbol is a pointer.
	 * @param type The type symbol whose type needs to be determined.
	 * @return True if the given type symbol is a pointer,
	 *         false otherwise.
	 * @throws DebugException Underlying engine error occurred.
	 */
	boolean isPointerType(ITypeSymbol type) throws DebugException;

	/**
	 * Returns whether the given type symbol is a pointer to a class member.
	 * @param type The type symbol whose type needs to be determined.
	 * @return True if the given type symbol is a pointer to a class member,
	 *         false otherwise.
	 * @throws DebugException Underlying engine error occurred.
	 */
	boolean isPointerToMemberType(ITypeSymbol type) throws DebugException;

	/**
	 * Returns whether the given type symbol is a reference.
	 * @param type The type symbol whose type needs to be determined.
	 * @return True if the given type symbol is a reference,
	 *         false otherwise.
	 * @throws DebugException Underlying engine error occurred.
	 */
	boolean isReferenceType(ITypeSymbol type) throws DebugException;

	/**
	 * Returns whether the given type symbol is an array of characters that represents a string.
	 * @param type The type symbol whose type needs to be determined.
	 * @return True if the given type symbol is a string,
	 *         false otherwise.
	 * @throws DebugException Underlying engine error occurred.
	 */
	boolean isStringType(ITypeSymbol type) throws DebugException;

	/**
	 * Returns whether the given type symbol is a structure.
	 * @param type The type symbol whose type needs to be determined.
	 * @return True if the given type symbol is a structure,
	 *         false otherwise.
	 * @throws DebugException Underlying engine error occurred.
	 */
	boolean isStructureType(ITypeSymbol type) throws DebugException;
	
	/**
	 * Returns whether the given type symbol is a const qualifier.
	 * @param type The type symbol whose type needs to be determined.
	 * @return True if the given type symbol is a const qualifier,
	 *         false otherwise.
	 * @throws DebugException Underlying engine error occurred.
	 */
	boolean isConstType(ITypeSymbol type) throws DebugException;
	
	/**
	 * Returns whether the given type symbol is a volatile qualifier.
	 * @param type The type symbol whose type needs to be determined.
	 * @return True if the given type symbol is a volatile qualifier,
	 *         false otherwise.
	 * @throws DebugException Underlying engine error occurred.
	 */
	boolean isVolatileType(ITypeSymbol type) throws DebugException;
	
	/**
	 * Returns whether the given type symbol is a restrict qualifier.
	 * @param type The type symbol whose type needs to be determined.
	 * @return True if the given type symbol is a restrict qualifier,
	 *         false otherwise.
	 * @throws DebugException Underlying engine error occurred.
	 */
	boolean isRestrictType(ITypeSymbol type) throws DebugException;

	/**
	 * Returns the size (in bits) of the given type symbol.
	 * @param type The type symbol whose size is required.
	 * @return The size of the given type symbol or -1 if the size is not known (i.e. dynamic).
	 * @throws DebugException Underlying engine error occurred.
	 */
	long getSize(ITypeSymbol type) throws DebugException;

	/**
	 * Returns the size (in bits) of the given type symbol as a bitfield.
	 * This may return a number less than the size as returned by {@link ISymbolService#getSize(ITypeSymbol)}.
	 * @param type The type symbol whose size is required.
	 * @return The size of the given type symbol or -1 if the size is not known (i.e. dynamic).
	 */
	long getBitfieldSize(ITypeSymbol type);
	
	//////////////////////////////////////////////////////////////////////////////////////////
	// Type symbol casting functions.
	//////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Casts the given type symbol, to a base type symbol. An {@link IllegalArgumentException} will be thrown if the
	 * given type symbol cannot be cast.
	 * @param type The type symbol to be cast to a base type symbol.
	 * @return The given type symbol cast as a base type.
	 * @throws IllegalArgumentException The cast was invalid.
	 */
	IBaseTypeSymbol getBaseTypeSymbol(ITypeSymbol type) throws IllegalArgumentException;

	/**
	 * Casts the given type symbol, to an array type symbol. An {@link IllegalArgumentException} will be thrown if the
	 * given type symbol cannot be cast.
	 * @param type The type symbol to be cast to an array type symbol.
	 * @return The given type symbol cast as an array type.
	 * @throws IllegalArgumentException The cast was invalid.
	 */
	IArrayTypeSymbol getArrayTypeSymbol(ITypeSymbol type) throws IllegalArgumentException;

	/**
	 * Casts the given type symbol, to an enumeration type symbol. An {@link IllegalArgumentException} will be thrown
	 * if the given type symbol cannot be cast.
	 * @param type The type symbol to be cast to an enumeration type symbol.
	 * @return The given type symbol cast as an enumeration type.
	 * @throws IllegalArgumentException The cast was invalid.
	 */
	IEnumerationTypeSymbol getEnumerationTypeSymbol(ITypeSymbol type) throws IllegalArgumentException;

	/**
	 * Casts the given type symbol, to a structure type symbol. An {@link IllegalArgumentException} will be thrown if
	 * the given type symbol cannot be cast.
	 * @param type The type symbol to be cast to a structure type symbol.
	 * @return The given type symbol cast as a structure type.
	 * @throws IllegalArgumentException The cast was invalid.
	 */
	IStructureTypeSymbol getStructureTypeSymbol(ITypeSymbol type) throws IllegalArgumentException;

	/**
	 * Casts the given type symbol, to a derived type symbol. An {@link IllegalArgumentException} will be thrown if
	 * the given type symbol cannot be cast.
	 * @param type The type symbol to be cast to a derived type symbol.
	 * @return The given type symbol cast as a derived type.
	 * @throws IllegalArgumentException The cast was invalid.
	 */
	IDerivedTypeSymbol getDerivedTypeSymbol(ITypeSymbol type) throws IllegalArgumentException;
	
	//////////////////////////////////////////////////////////////////////////////////////////
	// Base type symbol querying.
	//////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the encoding used by a base data type; signedness, floating-point, address, etc.
	 * @param type The base type whose encoding is required.
	 * @return The encoding.
	 * @throws DebugException Underlying engine error occurred.
	 * @see Encoding
	 */
	Encoding getEncoding(IBaseTypeSymbol type) throws DebugException;

	//////////////////////////////////////////////////////////////////////////////////////////
	// Enumeration symbol querying.
	//////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the list of enumerations, as a map of the name and the integer value, for the given enumeration type symbol.
	 * @param type The enumeration type whose enumerations are required.
	 * @return The map of enumerations.
	 * @throws DebugException Underlying engine error occurred.
	 */
	Map<String, Integer> getEnumerations(IEnumerationTypeSymbol type) throws DebugException;

	//////////////////////////////////////////////////////////////////////////////////////////
	// Array type symbol querying.
	//////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the number of elements inside an array.
	 * @param type The array type whose number of elements is required.
	 * @return The number of elements in the array or -1 if the number of elements is not known (i.e. dynamic).
	 * @throws DebugException Underlying engine error occurred.
	 */
	long getNumberOfElements(IArrayTypeSymbol type) throws DebugException;

	//////////////////////////////////////////////////////////////////////////////////////////
	// Derived type symbol querying.
	//////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the underlying type of a given derived type symbol.
	 * @param type The derived type whose underlying type is required.
	 * @return The underlying type.
	 */
	ITypeSymbol getType(IDerivedTypeSymbol type);

	//////////////////////////////////////////////////////////////////////////////////////////
	// Structure type symbol querying.
	//////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns whether a given structure type symbol is a union.
	 * @param structure The structure on which the operation will be performed.
	 * @return True if the given structure type symbol is a union, false otherwise.
	 */
	boolean isUnionType(IStructureTypeSymbol structure);

	/**
	 * Returns whether a given structure type symbol is a C++ class
	 * @param structure The structure on which the operation will be performed.
	 * @return True if the given structure type symbol is a C++ class, false otherwise.
	 */
	boolean isClassType(IStructureTypeSymbol structure);

	/**
	 * Returns whether a given structure type symbol is a C-like struct
	 * @param structure The structure on which the operation will be performed.
	 * @return True if the given structure type symbol is a C-like struct, false otherwise.
	 */
	boolean isStructType(IStructureTypeSymbol structure);

	/**
	 * Returns the base classes (i.e. superclasses) of the given structure type symbol which represents a C++ class type.
	 * @param structure The structure whose base classes should be returned.
	 * @return The list of base classes for the given structure type symbol.
	 * @throws DebugException Underlying engine error occurred.
	 */
	List<IStructureTypeSymbol> listBaseClasses(IStructureTypeSymbol structure) throws DebugException;

	/**
	 * Returns the child types of the given structure type symbol.
	 * @param structure The structure whose children types are required.
	 * @return The child types of the given structure type symbol.
	 * @throws DebugException Underlying engine error occurred.
	 */
	Collection<ITypeSymbol> listTypeSymbols(IStructureTypeSymbol structure) throws DebugException;
	
	/**
	 * Returns the non-static C-like members of the given structure type symbol.
	 * @param structure The structure whose members are required.
	 * @return The non-static C-like members of the given structure type symbol.
	 * @throws DebugException Underlying engine error occurred.
	 */
	Collection<IMemberSymbol> listMembers(IStructureTypeSymbol structure) throws DebugException;

	/**
	 * Returns the static C-like members of the given structure type symbol.
	 * @param structure The structure whose members are required.
	 * @return The static C-like members of the given structure type symbol.
	 * @throws DebugException Underlying engine error occurred.
	 */
	Collection<IVariableSymbol> listStaticMembers(IStructureTypeSymbol structure) throws DebugException;

	/**
	 * Returns the member function symbols of the given structure type symbol.
	 * @param structure The structure whose members are required.
	 * @return The member function symbols of the given structure type symbol.
	 * @throws DebugException Underlying engine error occurred.
	 */
	Collection<IFunctionSymbol> listMethods(IStructureTypeSymbol structure) throws DebugException;

	//////////////////////////////////////////////////////////////////////////////////////////
	// Variable symbol querying.
	//////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the type of the given variable.
	 * @param variable The variable whose type is required.
	 * @return The type of the given variable.
	 * @throws DebugException Underlying engine error occurred.
	 */
	ITypeSymbol getType(IVariableSymbol variable) throws DebugException;

	/**
	 * Returns the location of the given variable.
	 * @param variable The variable whose location is required.
	 * @return The location (address, register or literal) of the variable.
	 * @throws DebugException Underlying engine error occurred.
	 */
	IVariableLocation getLocation(IVariableSymbol variable) throws DebugException;

	/**
	 * Returns whether the given variable is an external variable.
	 * @param variable The variable whose scope is being queried.
	 * @return True if the variable is an external variable, false otherwise.
	 */
	boolean isExternal(IVariableSymbol variable);

	/**
	 * Returns whether the given variable is a local variable which is statically allocated.
	 * For example, this can be a local variable created using the `static` keyword.
	 * Class static variables will return true.
	 * @param variable The variable whose scope is being queried.
	 * @return True if the variable is a local static variable, false otherwise.
	 * @throws DebugException Underlying engine error occurred.
	 */
	boolean isStaticLocal(IVariableSymbol variable) throws DebugException;

	/**
	 * Returns whether the given variable is a static member variable.
	 * A static member variable is one which does not require an instance of its enclosing type.
	 * @param variable The variable whose scope is being queried.
	 * @return True if the variable is a static member variable, false otherwise.
	 */
	boolean isStaticMember(IVariableSymbol variable);

	/**
	 * Returns whether the given variable is global to a particular compilation unit.
	 * @param variable The variable whose scope is being queried.
	 * @return True if the variable is a global variable, false otherwise.
	 */
	boolean isFileScopedGlobal(IVariableSymbol variable);

	/**
	 * Returns whether the given variable is an L-Value (i.e. can be assigned to).
	 * @param variable The variable for which the lvalue-ness is queried.
	 * @return True if the variable is an L-Value, false otherwise.
	 * @throws DebugException Underlying engine error occurred.
	 */
	boolean isLValue(IVariableSymbol variable) throws DebugException;

	/**
	 * Returns whether the given variable is readable.
	 * @param variable The variable for which the readability is queried.
	 * @return True if the variable is readable, false otherwise.
	 */
	boolean isReadable(IVariableSymbol variable);

	/**
	 * Returns whether the given variable is writable.
	 * @param variable The variable for which the writability is queried.
	 * @return True if the variable is writable, false otherwise.
	 */
	boolean isWritable(IVariableSymbol variable);

	/**
	 * Returns whether the given variable is stored in a register.
	 * @param variable The variable for which the register-ness is queried.
	 * @return True if the variable is stored in a register, false otherwise.
	 */
	boolean isRegister(IVariableSymbol variable);

	/**
	 * Returns whether the given variable is an implicit context variable. The `this` variable in C++ is an implicit context variable.
	 * @param variable The variable for which the this-ness is queried.
	 * @return True if the variable is an 'implicit context variable', false otherwise.
	 * @throws DebugException Underlying engine error occurred.
	 */
	boolean isThis(IVariableSymbol variable) throws DebugException;

	//////////////////////////////////////////////////////////////////////////////////////////
	// Value-related functions
	//////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the child of the given variable at the given index.
	 * This should only be called if a variable is known to have children; see {@link #getChildCount(IVariableSymbol)}.
	 * However all implementations should be robust to handle this. Calling this function with a variable without any children,
	 * or a variable with primitive type should result in an {@link IllegalArgumentException}.
	 * <p>
	 * The caller must guarantee that the index passed is in range; see {@link #getChildCount(IVariableSymbol)}. 
	 * Calling this function with a variable which is invalid or not loaded into memory will result in an exception.
	 * </p>
	 * <ul>
	 * <li>In case of arrays, the child will be made of the element at the given index.</li>
	 * <li>In case of structs, the child can be the element of the given position as declared in the struct constraint (possibly with holes). However,
	 * the order might be different.</li>
	 * <li>In case of pointers, the only valid child is the pointed data and this function should only be called with index 0. A pointer cannot be
	 * dereferenced if it is NULL or points to an invalid address. And it cannot have "0" children in this case.</li>
	 * </ul>
	 * @param variable The variable whose child is required.
	 * @param index The index of the child.
	 * @return The child of the given variable at the given index. 
	 * @throws DebugException Underlying engine error occurred. This is often because the variable was invalid, or the index passed was invalid.
	 * @throws IllegalArgumentException The given variable has no children or the given index is incorrect.
	 */
	IVariableSymbol getChild(IVariableSymbol variable, int index) throws DebugException, IllegalArgumentException;

	/**
	 * Returns the number of children of the given variable.
	 * <p>
	 * If the variable is invalid, or is not loaded into memory an exception will be thrown.
	 * </p>
	 * <ul>
	 * <li>In case of arrays, the child is made of its element</li>
	 * <li>In case of structs, children are the union of their elements as declared in the struct constraint (possibly with holes).</li>
	 * <li>In case of pointers, the only valid child is the pointed data. Therefore it has "1" child if it is dereferenceable (not NULL or pointing
	 * to an invalid address). It has "0" children otherwise.</li>
	 * </ul>
	 * @param variable The variable whose number of children is required.
	 * @return The number of children of the given variable. "0" if the variable has no children.
	 * @throws DebugException Underlying engine error occurred. This is often because the variable was invalid or no longer in scope.
	 */
	int getChildCount(IVariableSymbol variable) throws DebugException;

	/**
	 * Returns the children of an array or structure variable as an unmodifiable list.
	 * <p>
	 * Passing this function a variable which is scalar (i.e. not composite) will return an empty list.
	 * </p>
	 * @param variable The variable whose children are wanted.
	 * @return The list of children of the given variable.
	 * @throws DebugException Underlying engine error occurred. This is often because the variable was invalid, or the index passed was invalid.
	 * @see ISymbolService#getChild(IVariableSymbol, int)
	 * @see ISymbolService#getChildCount(IVariableSymbol)
	 */
	List<IVariableSymbol> getChildren(IVariableSymbol variable) throws DebugException;

	/**
	 * Returns a sublist of the children of an array or structure variable as an unmodifiable list
	 * starting at <code>offset</code> (inclusive) and holding up to <code>count</code> children.
	 * <p>
	 * Passing this function a variable which is scalar (i.e. not composite) will return an empty list.
	 * </p>
	 * @param parent The variable whose children are wanted.
	 * @param offset The start offset of the sublist
	 * @param count The number of wanted children
	 * @return The sublist of children of the given variable.
	 * @throws DebugException Underlying engine error occurred. This is often because the variable was invalid or the index passed was invalid.
	 * @see ISymbolService#getChild(IVariableSymbol, int)
	 * @see ISymbolService#getChildCount(IVariableSymbol)
	 */
	List<IVariableSymbol> getChildren(IVariableSymbol parent, int offset, int count) throws DebugException;

	/**
	 * Returns the raw value of the given variable as a sequence of bytes in target endianness.
	 * @param variable The variable whose value is required.
	 * @return The raw value of the given variable or empty array if not present in memory.
	 * @throws DebugException Underlying engine error occurred. This is often because the variable was invalid.
	 */
	byte[] getRawValue(IVariableSymbol variable) throws DebugException;
	
	/**
	 * Returns the value of the given variable as a string.
	 * @param variable The variable whose value is required.
	 * @return The value of the given variable.
	 * @throws DebugException Underlying engine error occurred. This is often because the variable was invalid.
	 */
	String getValue(IVariableSymbol variable) throws DebugException;
	
	/**
	 * Returns values of the given variables.
	 * @param variables The variables whose value is required.
	 * @return The values of the given variables.
	 */
	List<String> getValue(List<? extends IVariableSymbol> variables);

	/**
	 * Returns the value of the given variable as an address.
	 * <p>
	 * Generally this function will be used in conjunction with the type of the variable;
	 * it will be invalid to get the address of an int.
	 * </p>
	 * @param variable The variable whose value is required.
	 * @return The value of the given variable as an address, or null if the variable does not contain a valid address.
	 * @throws DebugException Underlying engine error occurred.
	 */
	IAddress getValueAsAddress(IVariableSymbol variable) throws DebugException;
	
	/**
	 * Writes the value of the given variable.
	 * @param variable The variable whose value is to be written.
	 * @param value The new value of the given variable.
	 * @throws DebugException Underlying engine error occurred. This is often because the variable was invalid.
	 */
	void write(IVariableSymbol variable, String value) throws DebugException;

	//////////////////////////////////////////////////////////////////////////////////////////
	// Function symbol querying.
	//////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the return-type of the given function.
	 * @param function The function whose return type is required.
	 * @return The return-type of the given function.
	 * @throws DebugException Underlying engine error occurred.
	 */
	ITypeSymbol getReturnType(IFunctionSymbol function) throws DebugException;

	/**
	 * Returns the parameters of the given function.
	 * @param function The function whose parameters are required.
	 * @return The parameters of the given function.
	 * @throws DebugException Underlying engine error occurred.
	 */
	Collection<IVariableSymbol> listParameters(IFunctionSymbol function) throws DebugException;
	
	/**
	 * Returns the block symbols within the given symbol.
	 * @param symbol The symbol whose block symbols are required.
	 * @return The block symbols within the given symbol.
	 * @throws DebugException Underlying engine error occurred.
	 */
	Collection<IBlockSymbol> listBlocks(IBlockSymbol symbol) throws DebugException;
}
