/*
 * Declares one creation method per symbol flavour, each returning the matching symbol interface
 * and declaring DebugException. Every method except createRootSymbol takes the IScopeSymbol the
 * new symbol is created under, so a scope must already exist before any other symbol can be made.
 * Most methods add a String kind, and then extra arguments by flavour: an address-range list, a
 * referenced ITypeSymbol, an expression description for sizes or positions, or a location
 * description. Methods taking an ITypeSymbol need that type symbol to have been created first.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ISharedInterpreterState;

import java.util.List;

public interface ISymbolFactory {
	/**
	 * The only method whose kind is an int rather than a String, and the only one taking both a
	 * kind and a name. It returns the base ISymbol, not a narrower interface.
	 */
	public abstract ISymbol createSymbol(IScopeSymbol scope, int kind, String name, List<IAddressRange> addressRanges)
			throws DebugException;

	public abstract IAggregateTypeSymbol createAggregateTypeSymbol(IScopeSymbol scope, String kind)
			throws DebugException;

	public abstract IArrayTypeSymbol createArrayTypeSymbol(IScopeSymbol scope, String kind, ITypeSymbol elementType)
			throws DebugException;

	/**
	 * Byte size comes as an IExpressionDescription rather than a number, as it does for the
	 * pointer and reference creators. Encoding is the only argument no other method takes.
	 */
	public abstract IBaseTypeSymbol createBaseTypeSymbol(IScopeSymbol scope, String kind, Encoding encoding,
			IExpressionDescription byteSize) throws DebugException;

	/**
	 * Returns IMemberSymbol, the same type as createMemberSymbol, so callers cannot tell a
	 * bitfield member from a plain one by return type. It takes no IMemberLocationDescription;
	 * instead bitPos, byteSize and byteSize2 are passed as three separate expression descriptions.
	 */
	public abstract IMemberSymbol createBitfieldMemberSymbol(IScopeSymbol scope, String kind, ITypeSymbol baseType,
			IExpressionDescription bitPos, IExpressionDescription byteSize, IExpressionDescription byteSize2)
			throws DebugException;

	public abstract ICatchBlockSymbol createCatchBlockSymbol(IScopeSymbol scope, String kind,
			List<IAddressRange> addressRanges) throws DebugException;

	public abstract IClassTypeSymbol createClassTypeSymbol(IScopeSymbol scope, String kind) throws DebugException;

	public abstract ICodeObjectSymbol createCodeObjectSymbol(IScopeSymbol scope, String kind,
			List<IAddressRange> addressRanges) throws DebugException;

	public abstract ICompilationUnitSymbol createCompilationUnitSymbol(IScopeSymbol scope, String kind,
			List<IAddressRange> addressRanges) throws DebugException;

	/**
	 * Takes an existing ITypeSymbol to wrap. Volatile, restrict, packed, file, enumeration and
	 * typedef creators have this same scope, kind and type shape.
	 */
	public abstract IConstTypeSymbol createConstTypeSymbol(IScopeSymbol scope, String kind, ITypeSymbol type)
			throws DebugException;

	public abstract IConstantSymbol createConstantSymbol(IScopeSymbol scope, String kind) throws DebugException;

	public abstract ICurrentExecutionContextSymbol createCurrentExecutionContextSymbol(IScopeSymbol scope, String kind,
			List<IAddressRange> addressRanges) throws DebugException;

	public abstract ICurrentVmidSymbol createCurrentVmidSymbol(IScopeSymbol scope, String kind) throws DebugException;

	public abstract IDataObjectSymbol createDataObjectSymbol(IScopeSymbol scope, String kind,
			List<IAddressRange> addressRanges) throws DebugException;

	public abstract IDebugSymbolsSymbol createDebugSymbolsSymbol(IScopeSymbol scope, String kind,
			List<IAddressRange> addressRanges) throws DebugException;

	public abstract IElfSectionSymbol createElfSectionSymbol(IScopeSymbol scope, String kind,
			List<IAddressRange> addressRanges) throws DebugException;

	public abstract IEntryPointSymbol createEntryPointSymbol(IScopeSymbol scope, String kind,
			List<IAddressRange> addressRanges) throws DebugException;

	public abstract IEnumerationTypeSymbol createEnumerationTypeSymbol(IScopeSymbol scope, String kind, ITypeSymbol type)
			throws DebugException;

	public abstract IEnumeratorSymbol createEnumeratorSymbol(IScopeSymbol scope, String kind,
			List<IAddressRange> addressRanges) throws DebugException;

	public abstract IFileSymbol createFileSymbol(IScopeSymbol scope, String kind, List<IAddressRange> addressRanges)
			throws DebugException;

	public abstract IFileTypeSymbol createFileTypeSymbol(IScopeSymbol scope, String kind, ITypeSymbol type)
			throws DebugException;

	/**
	 * Takes a name instead of a kind. The imported declaration, module and unit creators and both
	 * template parameter creators follow the same scope-plus-name shape.
	 */
	public abstract IFriendSymbol createFriendSymbol(IScopeSymbol scope, String name) throws DebugException;

	public abstract IFunctionSymbol createFunctionSymbol(IScopeSymbol scope, String kind,
			List<IAddressRange> addressRanges) throws DebugException;

	public abstract IFunctionTypeSymbol createFunctionTypeSymbol(IScopeSymbol scope, String kind) throws DebugException;

	/**
	 * The only address-range creator with a further argument, a nested IImageSymbol.ImageKind
	 * value.
	 */
	public abstract IImageSymbol createImageSymbol(IScopeSymbol scope, String kind, List<IAddressRange> addressRanges,
			IImageSymbol.ImageKind imageKind) throws DebugException;

	public abstract IImageSymbolsSymbol createImageSymbolsSymbol(IScopeSymbol scope, String kind,
			List<IAddressRange> addressRanges) throws DebugException;

	public abstract IImportedDeclarationSymbol createImportedDeclarationSymbol(IScopeSymbol scope, String name)
			throws DebugException;

	public abstract IImportedModuleSymbol createImportedModuleSymbol(IScopeSymbol scope, String name)
			throws DebugException;

	public abstract IImportedUnitSymbol createImportedUnitSymbol(IScopeSymbol scope, String name) throws DebugException;

	/**
	 * Takes a type and an IMemberLocationDescription, the same arguments as createMemberSymbol.
	 * createVariableSymbol uses ILocationDescription instead.
	 */
	public abstract IInheritanceSymbol createInheritanceSymbol(IScopeSymbol scope, String kind, ITypeSymbol type,
			IMemberLocationDescription location) throws DebugException;

	public abstract IInterpreterUnitSymbol createInterpreterUnitSymbol(IScopeSymbol scope, String kind)
			throws DebugException;

	/**
	 * Takes an ISharedInterpreterState from the interpreter package and no address ranges, unlike
	 * most other code-bearing creators.
	 */
	public abstract IInterpreterFrameSymbol createInterpreterFrameSymbol(IScopeSymbol scope, String kind,
			ISharedInterpreterState frameState) throws DebugException;

	public abstract IInlinedFunctionSymbol createInlinedFunctionSymbol(IScopeSymbol scope, String kind,
			List<IAddressRange> addressRanges) throws DebugException;

	public abstract ILabelSymbol createLabelSymbol(IScopeSymbol scope, String kind, List<IAddressRange> addressRanges)
			throws DebugException;

	public abstract ILexicalBlockSymbol createLexicalBlockSymbol(IScopeSymbol scope, String kind,
			List<IAddressRange> addressRanges) throws DebugException;

	public abstract IMemberSymbol createMemberSymbol(IScopeSymbol scope, String kind, ITypeSymbol type,
			IMemberLocationDescription location) throws DebugException;

	public abstract INamespaceSymbol createNamespaceSymbol(IScopeSymbol scope, String kind) throws DebugException;

	public abstract IObjectSymbol createObjectSymbol(IScopeSymbol scope, String kind, List<IAddressRange> addressRanges)
			throws DebugException;

	/**
	 * Takes the same arguments as createCompilationUnitSymbol and returns the same
	 * ICompilationUnitSymbol type, so the two results are distinguishable only through the symbol
	 * itself.
	 */
	public abstract ICompilationUnitSymbol createPartialUnitSymbol(IScopeSymbol scope, String kind,
			List<IAddressRange> addressRanges) throws DebugException;

	public abstract IPackedTypeSymbol createPackedTypeSymbol(IScopeSymbol scope, String kind, ITypeSymbol type)
			throws DebugException;

	public abstract IParameterSymbol createParameterSymbol(IScopeSymbol scope, String kind,
			List<IAddressRange> addressRanges) throws DebugException;

	public abstract IPltObjectSymbol createPltObjectSymbol(IScopeSymbol scope, String kind,
			List<IAddressRange> addressRanges) throws DebugException;

	/**
	 * Takes the pointed-to ITypeSymbol plus a byte size expression. createReferenceTypeSymbol and
	 * createRValueReferenceTypeSymbol have this same argument shape.
	 */
	public abstract IPointerTypeSymbol createPointerTypeSymbol(IScopeSymbol scope, String kind, ITypeSymbol pointedType,
			IExpressionDescription byteSize) throws DebugException;

	public abstract IPointerToMemberTypeSymbol createPointerToMemberTypeSymbol(IScopeSymbol scope, String kind)
			throws DebugException;

	public abstract IReferenceTypeSymbol createReferenceTypeSymbol(IScopeSymbol scope, String kind,
			ITypeSymbol referencedType, IExpressionDescription byteSize) throws DebugException;

	public abstract IRValueReferenceTypeSymbol createRValueReferenceTypeSymbol(IScopeSymbol scope, String kind,
			ITypeSymbol referencedType, IExpressionDescription byteSize) throws DebugException;

	public abstract IRegisterSymbol createRegisterSymbol(IScopeSymbol scope, String kind,
			List<IAddressRange> addressRanges) throws DebugException;

	public abstract IRegisterGroupSymbol createRegisterGroupSymbol(IScopeSymbol scope, String kind)
			throws DebugException;

	public abstract IRegisterSetSymbol createRegisterSetSymbol(IScopeSymbol scope, String kind) throws DebugException;

	public abstract IRestrictTypeSymbol createRestrictTypeSymbol(IScopeSymbol scope, String kind, ITypeSymbol type)
			throws DebugException;

	/**
	 * The only method without a scope argument, so it is the one creator callable before any
	 * IScopeSymbol exists.
	 */
	public abstract IRootSymbol createRootSymbol(String kind) throws DebugException;

	public abstract ISectionSymbol createSectionSymbol(IScopeSymbol scope, String kind,
			List<IAddressRange> addressRanges) throws DebugException;

	/**
	 * The element type is named baseType here, as in the bitfield creator, rather than type.
	 */
	public abstract ISetTypeSymbol createSetTypeSymbol(IScopeSymbol scope, String kind, ITypeSymbol baseType)
			throws DebugException;

	public abstract ISharedTypeSymbol createSharedTypeSymbol(IScopeSymbol scope, String kind) throws DebugException;

	public abstract IStringTypeSymbol createStringTypeSymbol(IScopeSymbol scope, String kind) throws DebugException;

	public abstract IStructTypeSymbol createStructTypeSymbol(IScopeSymbol scope, String kind) throws DebugException;

	public abstract ISubrangeTypeSymbol createSubrangeTypeSymbol(IScopeSymbol scope, String kind) throws DebugException;

	public abstract ITemplateTypeParameterSymbol createTemplateTypeParameterSymbol(IScopeSymbol scope, String name)
			throws DebugException;

	public abstract ITemplateValueParameterSymbol createTemplateValueParameterSymbol(IScopeSymbol scope, String name)
			throws DebugException;

	public abstract IThrownTypeSymbol createThrownTypeSymbol(IScopeSymbol scope, String kind) throws DebugException;

	public abstract ITryBlockSymbol createTryBlockSymbol(IScopeSymbol scope, String kind,
			List<IAddressRange> addressRanges) throws DebugException;

	public abstract ITypedefSymbol createTypedefSymbol(IScopeSymbol scope, String kind, ITypeSymbol type)
			throws DebugException;

	/**
	 * Takes neither a kind nor a name, only the scope.
	 */
	public abstract ITypeUnitSymbol createTypeUnitSymbol(IScopeSymbol scope) throws DebugException;

	public abstract IUnionTypeSymbol createUnionTypeSymbol(IScopeSymbol scope, String kind) throws DebugException;

	public abstract IUnknownSymbol createUnknownSymbol(IScopeSymbol scope, String kind) throws DebugException;

	public abstract IUnspecifiedParametersSymbol createUnspecifiedParametersSymbol(IScopeSymbol scope, String kind)
			throws DebugException;

	public abstract IUnspecifiedTypeSymbol createUnspecifiedTypeSymbol(IScopeSymbol scope, String kind)
			throws DebugException;

	public abstract IVariantSymbol createVariantSymbol(IScopeSymbol scope, String kind) throws DebugException;

	public abstract IVariantPartSymbol createVariantPartSymbol(IScopeSymbol scope, String kind) throws DebugException;

	/**
	 * Combines a type and an ILocationDescription. Member and inheritance symbols take
	 * IMemberLocationDescription instead.
	 */
	public abstract IVariableSymbol createVariableSymbol(IScopeSymbol scope, String kind, ITypeSymbol type,
			ILocationDescription location) throws DebugException;

	public abstract IVolatileTypeSymbol createVolatileTypeSymbol(IScopeSymbol scope, String kind, ITypeSymbol type)
			throws DebugException;

	/**
	 * Has the same scope, kind and address-range list shape as createTryBlockSymbol,
	 * createCatchBlockSymbol and createLexicalBlockSymbol.
	 */
	public abstract IWithStatementSymbol createWithStatementSymbol(IScopeSymbol scope, String kind,
			List<IAddressRange> addressRanges) throws DebugException;
}
