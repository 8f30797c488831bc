package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.List;

/**
 * This is the base interface for all symbol interfaces. It provides a common set of functionality and is always
 * assumed to represent a physical symbol in the image file (i.e. an actual object in the source file and not a
 * statement or pragma symbol within the source file).
 * DWARF (DWARF 4.0 3.1) is used as an example when providing Javadocs for this interface.
 * <p>
 * All implementations of this interface are assumed to contain a target owned pointer type representing a handle
 * to a symbol within the image file. All implementations of this interface must initialize this handle at construction.
 * Once the handle has been initialized the type of symbol the symbol represents must not change.
 * <p>
 * The handle contained by the symbol implementation is an implementation specific value. It may be a pointer, an offset
 * or any other entity that may be used to enable correct access to the symbol represented in the image file.
 * <p>
 * The name the symbol is accessed by may change after the symbol has been created. An implementation if this interface
 * may assume that any given name is acquired at the first time it is requested from the image file. All names are
 * assumed to be in a hierarchical form dependent on the scope the symbol exists in.
 */
public interface ISymbol
{

	/**
	 * Retrieves the kind of the symbol. This is equivalent to the value of the symbol's DW_TAG attribute.
	 * Based on the value of this attribute other attributes and behaviour of the symbol may be accessed or altered.
	 * @return The kind of the symbol.
	 * @throws SymbolException Thrown if there are problems accessing the symbol in the image file.
	 */
	int getKind () throws SymbolException;

	/**
	 * Retrieves the name of the symbol.
	 * @return The name of the symbol. Cannot be null nor empty.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	String getName () throws DebugException;

	/**
	 * Updates the name of the symbol. Depending on whether the name value exists or not will determine whether
	 * the attribute will be written or deleted. Implementations must ensure these operations are only performed if the
	 * current value of the attribute and the name parameter value differ.
	 * @param name New name of the symbol. Must not be null nor empty.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	void setName (String name) throws DebugException;

	/**
	 * Retrieves the parent symbol of the symbol.
	 * @return The parent of the symbol. Will be an instance of ISymbol. The parent may not exist or may be unknown in
	 * which case <code>null</code> is returned.
	 * @throws SymbolException Thrown if there are problems accessing the symbol in the image file.
	 */
	IScopeSymbol getParentSymbol () throws SymbolException;

	/**
	 * Assigns a new parent symbol to the symbol. The parent of the symbol is used to identify the scope the symbol
	 * exists in. Depending on the relationship of the old and new parents will determine what implementation specific
	 * action is taken by the implementation to put the symbol in a new scope. The parent may be set to <code>null</code>
	 * in which case the symbol will move out of scope.
	 * @param parent The new parent of the symbol. May be an instance of ISymbol or null.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	void setParentSymbol (IScopeSymbol parent) throws DebugException;

	/**
	 * Retrieves the child symbols of the symbol. The list of child symbols must be returned as instances of ISymbol.
	 * The list of filters indicate which types of symbol may be returned. If no
	 * filters are specified then all types of symbols will be returned.
	 * @param filter The filter used to determine which types of symbol are returned
	 * @return The list of child symbols of the symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	List<ISymbol> findChildSymbols (ISymbolFilter filter) throws DebugException;
	
	/**
	 * Return the first found parent symbol implementing the filter criteria.  The filter determines which type of symbol to get, as well any
	 * additional context checks.  This makes for a more powerful search than using casting and switching.
	 * 
	 * @param filter
	 * @return the first found parent symbol implementing the filter criteria or null if not found
	 * 
	 * @throws DebugException
	 */
	IScopeSymbol findParentSymbol(ISymbolFilter filter) throws DebugException;

	/**
	 * Remove the symbol from the image file. This removal must include all child symbols of the symbol in the same way
	 * that DWARF symbol deletion operates. The handle of the symbol is invalid after this method is called.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	void erase () throws DebugException;

	/**
	 * Add the specified symbol as a child of the symbol. The method must ensure that the addition causes the symbol's
	 * parent to become the parent symbol of the symbol. The scope of the symbol is then inferred by the actions of the
	 * Symbol instance that is implementing the interface. Note that if the symbol would be a parent of this symbol (i.e.
	 * it would introduce a circular relationship) then the operation must fail.
	 * @param symbol The symbol to be added as the child of the symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	void addChildSymbol (ISymbol symbol) throws DebugException;

	/**
	 * Remove the specified symbol as a child of the symbol. The method will search all existing symbol scopes until the
	 * symbol is found. Once found the symbol will be moved out of scope (i.e. the parent of the child symbol will be
	 * set to null). If the method succeeds the symbol is not invalidated.
	 * @param symbol The symbol to be removed as a child of the symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	void removeChildSymbol (ISymbol symbol) throws DebugException;

	/**
	 * Retrieves the symbol properties representing the destination of this symbol
	 * @return symbol properties object containing properties for this symbol
	 * @throws DebugException
	 */
	ISymbolProperties getProperties() throws DebugException;

	/**
	 * Access the symbol as an address range symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as an address range symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IAddressRangeSymbol asAddressRangeSymbol () throws DebugException;

	/**
	 * Access the symbol as an address range scope symbol. This method will only fail to return a symbol if the access
	 * fails.
	 * @return The symbol as an address range scope symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IAddressRangeScopeSymbol asAddressRangeScopeSymbol () throws DebugException;

	/**
	 * Access the symbol as a catch block symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a catch block symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	ICatchBlockSymbol asCatchBlockSymbol () throws DebugException;

	/**
	 * Access the symbol as a code address symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a code address symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	ICodeObjectSymbol asCodeObjectSymbol () throws DebugException;

	/**
	 * Access the symbol as a compilation unit symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a compilation unit symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	ICompilationUnitSymbol asCompilationUnitSymbol () throws DebugException;

	/**
	 * Access the symbol as a constant symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a constant symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IConstantSymbol asConstantSymbol () throws DebugException;

	/**
	 * Access the symbol as a current execution context symbol. This method will only fail to return a symbol if the
	 * access fails.
	 * @return The symbol as a current execution context symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	ICurrentExecutionContextSymbol asCurrentExecutionContextSymbol () throws DebugException;

	/**
	 * Access the symbol as a current VMID symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a current VMID symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	ICurrentVmidSymbol asCurrentVmidSymbol () throws DebugException;

	/**
	 * Access the symbol as a data object symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a data object symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IDataObjectSymbol asDataObjectSymbol () throws DebugException;

	/**
	 * Access the symbol as a debug symbols symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a debug symbols symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IDebugSymbolsSymbol asDebugSymbolsSymbol () throws DebugException;

	/**
	 * Access the symbol as an ELF section symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a ELF section object symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IElfSectionSymbol asElfSectionSymbol () throws DebugException;
	
	/**
	 * Access the symbol as an entry point symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as an entry point symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IEntryPointSymbol asEntryPointSymbol () throws DebugException;

	/**
	 * Access the symbol as an enumerator symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as an enumerator symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IEnumeratorSymbol asEnumeratorSymbol () throws DebugException;

	/**
	 * Access the symbol as an field symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as an field symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IFieldSymbol asFieldSymbol () throws DebugException;

	/**
	 * Access the symbol as an file symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as an file symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IFileSymbol asFileSymbol () throws DebugException;

	/**
	 * Access the symbol as a friend symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a friend symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IFriendSymbol asFriendSymbol () throws DebugException;

	/**
	 * Access the symbol as a function symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a function symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IFunctionSymbol asFunctionSymbol () throws DebugException;

	/**
	 * Access the symbol as an image symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as an image symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IImageSymbol asImageSymbol () throws DebugException;

	/**
	 * Access the symbol as an image symbols symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as an image symbols symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IImageSymbolsSymbol asImageSymbolsSymbol () throws DebugException;

	/**
	 * Access the symbol as an imported declaration symbol. This method will only fail to return a symbol if the access
	 * fails.
	 * @return The symbol as an imported declaration symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IImportedDeclarationSymbol asImportedDeclarationSymbol () throws DebugException;
	
	/**
	 * Access the symbol as an imported module symbol. This method will only fail to return a symbol if the access
	 * fails.
	 * @return The symbol as an imported module symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IImportedModuleSymbol asImportedModuleSymbol () throws DebugException;
	
	/**
	 * Access the symbol as an imported unit symbol. This method will only fail to return a symbol if the access
	 * fails.
	 * 
	 * @return The symbol as an imported unit symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IImportedUnitSymbol asImportedUnitSymbol () throws DebugException;
	
	/**
	 * Access the symbol as a inheritance symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a inheritance symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IInheritanceSymbol asInheritanceSymbol () throws DebugException;

	/**
	 * Access the symbol as a inlined function symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a inlined function symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IInlinedFunctionSymbol asInlinedFunctionSymbol () throws DebugException;
		
	/**
	 * Access the symbol as an interpreter unit symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as an intepreter unit symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IInterpreterUnitSymbol asInterpreterUnitSymbol () throws DebugException;
	
	/**
	 * Access the symbol as an interpreter frame symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as an intepreter frame symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IInterpreterFrameSymbol asInterpreterFrameSymbol () throws DebugException;
	
	/**
	 * Access the symbol as a label symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a label symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	ILabelSymbol asLabelSymbol () throws DebugException;

	/**
	 * Access the symbol as a lexical block symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a lexical block symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	ILexicalBlockSymbol asLexicalBlockSymbol () throws DebugException;

	/**
	 * Access the symbol as a member symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a member symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IMemberSymbol asMemberSymbol () throws DebugException;

	/**
	 * Access the symbol as a namespace symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a namespace symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	INamespaceSymbol asNamespaceSymbol () throws DebugException;

	/**
	 * Access the symbol as an object symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as an object symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IObjectSymbol asObjectSymbol () throws DebugException;

	/**
	 * Access the symbol as an parameter symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as an parameter symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IParameterSymbol asParameterSymbol () throws DebugException;

	/**
	 * Access the symbol as a PLT object symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a PLT object symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IPltObjectSymbol asPltObjectSymbol () throws DebugException;

	/**
	 * Access the symbol as a register group symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a register group symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IRegisterGroupSymbol asRegisterGroupSymbol () throws DebugException;

	/**
	 * Access the symbol as a register set symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a register set symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IRegisterSetSymbol asRegisterSetSymbol () throws DebugException;

	/**
	 * Access the symbol as a register symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a register symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IRegisterSymbol asRegisterSymbol () throws DebugException;

	/**
	 * Access the symbol as a root symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a root symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IRootSymbol asRootSymbol () throws DebugException;

	/**
	 * Access the symbol as a scope symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a scope symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IScopeSymbol asScopeSymbol () throws DebugException;

	/**
	 * Access the symbol as a debug section symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a debug section symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	ISectionSymbol asSectionSymbol () throws DebugException;

	/**
	 * Access the symbol as a type symbol. This method will only fail to return a symbol if the access fails. This
	 * operation is considered to be a cast operation.
	 * @return The symbol as a type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	ITypeSymbol asTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a type unit symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a type unit symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	ITypeUnitSymbol asTypeUnitSymbol () throws DebugException;

	/**
	 * Access the symbol as a template type parameter symbol. This method will only fail to return a symbol if the
	 * access fails.
	 * @return The symbol as a template type parameter symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	ITemplateTypeParameterSymbol asTemplateTypeParameterSymbol () throws DebugException;

	/**
	 * Access the symbol as a template value parameter symbol. This method will only fail to return a symbol if the
	 * access fails.
	 * @return The symbol as a template value parameter symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	ITemplateValueParameterSymbol asTemplateValueParameterSymbol () throws DebugException;

	/**
	 * Access the symbol as a thrown type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a thrown type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IThrownTypeSymbol asThrownTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a try block symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a try block symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	ITryBlockSymbol asTryBlockSymbol () throws DebugException;

	/**
	 * Access the symbol as an unspecified parameters symbol. This method will only fail to return a symbol if the
	 * access fails.
	 * @return The symbol as an unspecified parameters symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IUnspecifiedParametersSymbol asUnspecifiedParametersSymbol () throws DebugException;

	/**
	 * Access the symbol as a variable symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a variable symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IVariableSymbol asVariableSymbol () throws DebugException;

	/**
	 * Access the symbol as a variant part symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a variant part symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IVariantPartSymbol asVariantPartSymbol () throws DebugException;

	/**
	 * Access the symbol as a variant symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a variant symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IVariantSymbol asVariantSymbol () throws DebugException;

	/**
	 * Access the symbol as a with statement symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a with statement symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IWithStatementSymbol asWithStatementSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a catch block symbol symbol.
	 * @return Is the symbol a catch block symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isCatchBlockSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a code object symbol symbol.
	 * @return Is the symbol a code object symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isCodeObjectSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a constant symbol symbol.
	 * @return Is the symbol a constant symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isConstantSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a current execution context symbol symbol.
	 * @return Is the symbol a current execution context symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isCurrentExecutionContextSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a current VMID symbol symbol.
	 * @return Is the symbol a current VMID symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isCurrentVmidSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a data object symbol symbol.
	 * @return Is the symbol a data object symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isDataObjectSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a entry point symbol symbol.
	 * @return Is the symbol a entry point symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isEntryPointSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a enumerator symbol symbol.
	 * @return Is the symbol a enumerator symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isEnumeratorSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a friend symbol symbol.
	 * @return Is the symbol a friend symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isFriendSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a imported declaration symbol symbol.
	 * @return Is the symbol a imported declaration symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isImportedDeclarationSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a imported module symbol symbol.
	 * @return Is the symbol a imported module symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isImportedModuleSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is an imported unit symbol.
	 * 
	 * @return Is the symbol an imported unit symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isImportedUnitSymbol () throws DebugException;
	
	/**
	 * Retrieves a Boolean value indicating whether the symbol is a inheritance symbol symbol.
	 * @return Is the symbol a inheritance symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isInheritanceSymbol () throws DebugException;
	
	/**
	 * Retrieves a Boolean value indicating whether the symbol is a inlined function symbol symbol.
	 * @return Is the symbol a inlined function symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	public boolean isInlinedFunctionSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is an interpreter unit symbol symbol.
	 * @return Is the symbol an intepreter unit symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	public boolean isInterpreterUnitSymbol () throws DebugException;
	
	/**
	 * Retrieves a Boolean value indicating whether the symbol is an interpreter frame symbol symbol.
	 * @return Is the symbol an intepreter frame symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	public boolean isInterpreterFrameSymbol () throws DebugException;
	
	/**
	 * Retrieves a Boolean value indicating whether the symbol is a label symbol symbol.
	 * @return Is the symbol a label symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	public boolean isLabelSymbol () throws DebugException;
	
	/**
	 * Retrieves a Boolean value indicating whether the symbol is a lexical block symbol symbol.
	 * @return Is the symbol a lexical block symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isLexicalBlockSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a member symbol symbol.
	 * @return Is the symbol a member symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isMemberSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a namespace symbol symbol.
	 * @return Is the symbol a namespace symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isNamespaceSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is an object symbol symbol.
	 * @return Is the symbol an object symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isObjectSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is an parameter symbol symbol.
	 * @return Is the symbol an parameter symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isParameterSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a PLT object symbol symbol.
	 * @return Is the symbol a PLT object symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isPltObjectSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a register group symbol symbol.
	 * @return Is the symbol a register group symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isRegisterGroupSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a register set symbol symbol.
	 * @return Is the symbol a register set symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isRegisterSetSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a root symbol symbol.
	 * @return Is the symbol a root symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isRootSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a debug section symbol symbol.
	 * @return Is the symbol a debug section symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isSectionSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a template type parameter symbol symbol.
	 * @return Is the symbol a template type parameter symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isTemplateTypeParameterSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a template value parameter symbol.
	 * @return Is the symbol a template value parameter symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isTemplateValueParameterSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a thrown type symbol symbol.
	 * @return Is the symbol a thrown type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isThrownTypeSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a try block symbol.
	 * @return Is the symbol a try block symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isTryBlockSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a type symbol symbol.
	 * @return Is the symbol a type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isTypeSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a unspecified parameters symbol symbol.
	 * @return Is the symbol a unspecified parameters symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isUnspecifiedParametersSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a variable symbol symbol.
	 * @return Is the symbol a variable symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isVariableSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a variant part symbol.
	 * @return Is the symbol a variant part symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isVariantPartSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a variant symbol symbol.
	 * @return Is the symbol a variant symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isVariantSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a with statement symbol symbol.
	 * @return Is the symbol a with statement symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isWithStatementSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a scope symbol symbol.
	 * @return Is the symbol a scope symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isScopeSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a address range () symbol.
	 * @return Is the symbol a address range () symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isAddressRangeSymbol () throws DebugException;

	/**
	 * Retrieves a Boolean value indicating whether the symbol is a address range scope symbol symbol.
	 * @return Is the symbol a address range scope symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean isAddressRangeScopeSymbol () throws DebugException;

	/**
	 * Indicates whether the symbol is compiler-generated. This operation returns false if the symbol is not
	 * compiler-generated or does not contain the data. To check whether the symbol contains artificial data use
	 * hasArtificial.
	 * @return Indicates whether the symbol is compiler-generated.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean getArtificial () throws DebugException;

	/**
	 * Updates the indicator of whether the symbol is implemented by the compiler. Depending on whether the value
	 * exists or not will determine whether the attribute will be written or deleted. Implementations must ensure these
	 * operations are only performed if the current value of the attribute and the parameter value differ.
	 * @param artificial Indicates whether the symbol is compiler-generated.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	void setArtificial (boolean artificial) throws DebugException;

	/**
	 * Indicates whether the symbol contains artificial data.
	 * @return Whether the compiler-generated indicator is present.
	 */
	boolean hasArtificial () throws DebugException;

	/**
	 * Indicates whether the symbol name is case insensitive. To check whether the symbol contains the data use
	 * hasCaseInsensitiveName.
	 * @return Indicates whether the symbol name is case insensitive.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	boolean getCaseInsensitiveName () throws DebugException;

	/**
	 * Sets whether the symbol name is indicated whether the symbol is case insensitive. Depending on whether the value
	 * exists or not will determine whether the attribute will be written or deleted. Implementations must ensure these
	 * operations are only performed if the current value of the attribute and the parameter value differ.
	 * @param caseInsensitive Indicates whether the symbol name is case insensitive.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	void setCaseInsensitiveName (Boolean caseInsensitive) throws DebugException;

	/**
	 * Indicates whether the symbol contains the case insensitive name data.
	 * @return Whether the case insensitive name indicator is present.
	 */
	boolean hasCaseInsensitiveName () throws DebugException;

	/**
	 * Identifies whether the symbol represents a base type.
	 * @return Is the symbol a base type.
	 */
	boolean isBaseTypeSymbol () throws DebugException;

	/**
	 * Identifies whether the symbol represents a struct type.
	 * @return Is the symbol a struct type.
	 */
	boolean isStructTypeSymbol () throws DebugException;

	/**
	 * Identifies whether the symbol represents a class type.
	 * @return Is the symbol a class type.
	 */
	boolean isClassTypeSymbol () throws DebugException;

	/**
	 * Identifies whether the symbol represents a union type.
	 * @return Is the symbol a union type.
	 */
	boolean isUnionTypeSymbol () throws DebugException;

	/**
	 * Identifies whether the symbol represents a enumeration type.
	 * @return Is the symbol a enumeration type.
	 */
	boolean isEnumerationTypeSymbol () throws DebugException;

	/**
	 * Identifies whether the symbol represents a pointer type.
	 * @return Is the symbol a pointer type.
	 */
	boolean isPointerTypeSymbol () throws DebugException;

	/**
	 * Identifies whether the symbol represents a reference type.
	 * @return Is the symbol a reference type.
	 */
	boolean isReferenceTypeSymbol () throws DebugException;

	/**
	 * Identifies whether the symbol represents a r-value reference type.
	 * @return Is the symbol a r-value reference type.
	 */
	boolean isRValueReferenceTypeSymbol () throws DebugException;

	/**
	 * Identifies whether the symbol represents a pointer to member type.
	 * @return Is the symbol a pointer to member type.
	 */
	boolean isPointerToMemberTypeSymbol () throws DebugException;

	/**
	 * Identifies whether the symbol represents a array type.
	 * @return Is the symbol a array type.
	 */
	boolean isArrayTypeSymbol () throws DebugException;

	/**
	 * Identifies whether the symbol represents a string type.
	 * @return Is the symbol a string type.
	 */
	boolean isStringTypeSymbol () throws DebugException;

	/**
	 * Identifies whether the symbol represents a set type.
	 * @return Is the symbol a pascal set type.
	 */
	boolean isSetTypeSymbol () throws DebugException;

	/**
	 * Identifies whether the symbol represents a file type.
	 * @return Is the symbol a pascal file type.
	 */
	boolean isFileTypeSymbol () throws DebugException;

	/**
	 * Identifies whether the symbol represents a function type.
	 * @return Is the symbol a fucntion type.
	 */
	boolean isFunctionTypeSymbol () throws DebugException;

	/**
	 * Identifies whether the symbol represents a sub-range type.
	 * @return Is the symbol a sub-range type.
	 */
	boolean isSubrangeTypeSymbol () throws DebugException;

	/**
	 * Identifies whether the symbol represents a shared type.
	 * @return Is the symbol a shared type.
	 */
	boolean isSharedTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as an aggregate type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as an aggregate type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IAggregateTypeSymbol asAggregateTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a array type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a array type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IArrayTypeSymbol asArrayTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a base type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a base type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IBaseTypeSymbol asBaseTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a class type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a class type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IClassTypeSymbol asClassTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a const type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a const type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IConstTypeSymbol asConstTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a derived type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a derived type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IDerivedTypeSymbol asDerivedTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a enumeration type symbol. This method will only fail to return a symbol if the access
	 * fails.
	 * @return The symbol as a enumeration type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IEnumerationTypeSymbol asEnumerationTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a file type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a file type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IFileTypeSymbol asFileTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a function type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a function type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IFunctionTypeSymbol asFunctionTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a packed type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a packed type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IPackedTypeSymbol asPackedTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a pointer to member type symbol. This method will only fail to return a symbol if the access
	 * fails.
	 * @return The symbol as a pointer to member type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IPointerToMemberTypeSymbol asPointerToMemberTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a pointer type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a pointer type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IPointerTypeSymbol asPointerTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a qualified type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a qualified type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IQualifiedTypeSymbol asQualifiedTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a reference type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a reference type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IReferenceTypeSymbol asReferenceTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a reference type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a reference-rvalue type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IRValueReferenceTypeSymbol asRValueReferenceTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a restrict type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a restrict type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IRestrictTypeSymbol asRestrictTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a set type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a pascal set type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	ISetTypeSymbol asSetTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a shared type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a shared type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	ISharedTypeSymbol asSharedTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a string type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a string type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IStringTypeSymbol asStringTypeSymbol () throws DebugException;
	
	/**
	 * Access the symbol as a struct type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a struct type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IStructTypeSymbol asStructTypeSymbol () throws DebugException;
	
	/**
	 * Access the symbol as a structured type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a structured type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IStructuredTypeSymbol asStructuredTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a sub-range type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a sub-range type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	ISubrangeTypeSymbol asSubrangeTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a typedef symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a typedef symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	ITypedefSymbol asTypedefSymbol () throws DebugException;

	/**
	 * Access the symbol as a union type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a union type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IUnionTypeSymbol asUnionTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a unspecified type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a unspecified type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IUnspecifiedTypeSymbol asUnspecifiedTypeSymbol () throws DebugException;

	/**
	 * Access the symbol as a volatile type symbol. This method will only fail to return a symbol if the access fails.
	 * @return The symbol as a volatile type symbol.
	 * @throws DebugException Thrown if there are problems accessing the symbol in the image file.
	 */
	IVolatileTypeSymbol asVolatileTypeSymbol () throws DebugException;

}
