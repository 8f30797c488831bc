package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.Float16;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.image.IBuildId;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.DisplayFormat;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibraryDependency;
import com.belbelio.text.IFormattedMessage;

import java.util.List;
import java.util.Set;

/**
 * Describes a set of properties that can be attached to a symbol. Each property is identified by a
 * symbol property key which must be of the correct type.
 */
public interface ISymbolProperties {

	<T> boolean contains(SymbolPropertyKey<T> key) throws DebugException, PropertyException;

	/**
	 * @param key the symbol property key
	 * @return the value of this property, or null if the property has not been set
	 */
	<T> T getProperty(SymbolPropertyKey<T> key) throws DebugException, PropertyException;

	/**
	 * Sets the property value of a symbol.
	 * 
	 * @param key           the symbol property key
	 * @param value         the value of the property
	 * @throws PropertyException invalid value or modification of the property, via this methods, is not permitted
	 */
	<T> void setProperty(SymbolPropertyKey<T> key, T value) throws DebugException, PropertyException;

	/**
	 * Removes the value of a symbol property
	 * @param key the symbol property to remove
	 * @throws PropertyException modification of the property, via this methods, is not permitted
	 */
	<T> void removeProperty(SymbolPropertyKey<T> key) throws DebugException, PropertyException;


	/**
	 * @return a list of keys to this property collection
	 */
	List<SymbolPropertyKey<?>> getPropertyKeys();


	/**
	 * @return the number of key-value pairs in this property collection 
	 */
	int size();

	/**
	 * Same rule as setProperty: a PropertyException means the name may not be changed through this
	 * object.
	 */
	void setName(String name) throws PropertyException, DebugException;

	/**
	 * Unlike most getters here, this one declares no PropertyException.
	 */
	String getName() throws DebugException;

	/**
	 * Returns a primitive, so an unset flag cannot come back as null; ask hasArtificial first when
	 * absence matters.
	 */
	boolean getArtificial() throws PropertyException, DebugException;

	/**
	 * Declares only DebugException, while setFloatSubEncoding can also refuse with
	 * PropertyException.
	 */
	Float16 getFloatSubEncoding() throws DebugException;

	void setFloatSubEncoding(Float16 floatSubEncoding) throws PropertyException, DebugException;

	/**
	 * There is no hasStringLiteral, so through this interface an unset flag looks the same as
	 * false.
	 */
	boolean isStringLiteral() throws PropertyException, DebugException;

	void setStringLiteral(boolean stringLiteral) throws PropertyException, DebugException;

	/**
	 * If this symbol is a bit-field, this attribute gives the total number of bits of all the bits that contain the
	 * bit-field. Some bits may not actually contribute to the bit-field.
	 * @see #getOffsetInBits(ISymbolContext)
	 * @see #getSizeInBits(ISymbolContext)
	 */
	IExpressionValue getContainerSizeInBits(ISymbolContext context) throws TargetException, PropertyException, DebugException;

	/**
	 * Returns what setEncoding stored; check hasEncoding first, since the absent case is not
	 * described.
	 */
	Encoding getEncoding() throws PropertyException, DebugException;

	/**
	 * Stored by setLocation as an ILocationDescription but returned evaluated, so it needs a
	 * context and can fail with TargetException.
	 */
	IExpressionValue getLocation(ISymbolContext context, ITypeSymbol associatedType) throws TargetException, PropertyException, DebugException;

	/**
	 * Bit offset of a bit-field within its container, evaluated per context from the description
	 * given to setOffsetInBits.
	 */
	IExpressionValue getOffsetInBits(ISymbolContext context) throws TargetException, PropertyException, DebugException;

	/**
	 * Evaluated like getOffsetInBits. For a 3-bit field in a 32-bit container, this gives 3 and
	 * getContainerSizeInBits gives 32.
	 */
	IExpressionValue getSizeInBits(ISymbolContext context) throws TargetException, PropertyException, DebugException;

	/**
	 * The type is held as a symbol rather than a description, so no context is needed; check
	 * hasType first.
	 */
	ITypeSymbol getType() throws PropertyException, DebugException;

	/**
	 * The section type is the nested enum of SymbolProperties, not a type of this interface.
	 */
	SymbolProperties.SectionType getElfType() throws PropertyException, DebugException;

	/**
	 * Setters in this group take unevaluated descriptions and the matching getters evaluate them
	 * on each call, so one stored description can give different values in different contexts.
	 */
	void setContainerSizeInBits(IExpressionDescription containerSizeInBits) throws PropertyException, DebugException;

	void setEncoding(Encoding encoding) throws PropertyException, DebugException;

	/**
	 * Counterpart of getLocation; the description is evaluated again on every read.
	 */
	void setLocation(ILocationDescription location) throws PropertyException, DebugException;

	void setOffsetInBits(IExpressionDescription offsetInBits) throws PropertyException, DebugException;

	void setSizeInBits(IExpressionDescription sizeInBits) throws PropertyException, DebugException;

	void setType(ITypeSymbol type) throws PropertyException, DebugException;

	void setElfType(SymbolProperties.SectionType sectionType) throws PropertyException, DebugException;

	/**
	 * Array bound evaluated in a context from the description given to setLowerBound;
	 * hasLowerBound tells whether one exists.
	 */
	IExpressionValue getLowerBound(ISymbolContext context) throws TargetException, PropertyException, DebugException;

	/**
	 * Evaluated the same way as getLowerBound.
	 */
	IExpressionValue getUpperBound(ISymbolContext context) throws TargetException, PropertyException, DebugException;

	boolean hasMemberLocation() throws PropertyException, DebugException;

	/**
	 * The result depends on the enclosing object value passed in; call hasMemberLocation first.
	 */
	IExpressionValue getMemberLocation(ISymbolContext context, IExpressionValue object) throws TargetException, PropertyException, DebugException;

	boolean hasContainerSizeInBits() throws PropertyException, DebugException;

	List<IAddressRange> getRanges() throws PropertyException, DebugException;

	boolean hasType() throws PropertyException, DebugException;

	boolean hasStartScope() throws PropertyException, DebugException;

	/**
	 * Held as a plain address, not evaluated, so no context is taken.
	 */
	IAddress getStartScope() throws PropertyException, DebugException;

	boolean hasLocation() throws PropertyException, DebugException;

	boolean hasDeclaration() throws PropertyException, DebugException;

	/**
	 * Primitive result, so an absent flag looks like false; use hasDeclaration to tell them apart,
	 * and removeDeclaration to clear it.
	 */
	boolean getDeclaration() throws PropertyException, DebugException;

	boolean hasElfType() throws PropertyException, DebugException;

	/**
	 * Separates "not set" from a false getExternal.
	 */
	boolean hasExternal() throws PropertyException, DebugException;

	/**
	 * Indicates whether a type or a member of a type is externally visible, eg static inline.
	 */
	boolean getExternal() throws PropertyException, DebugException;

	/**
	 * Held as a plain address; getBaseAddress returns it without evaluation.
	 */
	void setBaseAddress(IAddress baseAddress) throws PropertyException, DebugException;

	void setRanges(List<IAddressRange> ranges) throws PropertyException, DebugException;

	void setLowerBound(IExpressionDescription lowerBound) throws PropertyException, DebugException;

	void setUpperBound(IExpressionDescription upperBound) throws PropertyException, DebugException;

	void setMemberLocation(IMemberLocationDescription memberLocation) throws PropertyException, DebugException;

	boolean hasEncoding() throws PropertyException, DebugException;

	boolean hasSizeInBits() throws PropertyException, DebugException;
	/**
	 * Stride is evaluated in a context like size and offset, from the description given to
	 * setStrideInBits.
	 */
	boolean hasStrideInBits() throws PropertyException, DebugException;
	IExpressionValue getStrideInBits(ISymbolContext context) throws TargetException, PropertyException, DebugException;
	boolean hasBaseAddress() throws PropertyException, DebugException;

	IAddress getBaseAddress() throws PropertyException, DebugException;

	/**
	 * @return the map of address ranges to symbols.
	 */
	IAddressToSymbolMap getAddressMap() throws PropertyException, DebugException;
	/**
	 * Replaces the map returned by getAddressMap.
	 */
	void setAddressMap(IAddressToSymbolMap symbolMap) throws PropertyException, DebugException;
	boolean hasImport() throws PropertyException, DebugException;

	/**
	 * Set through setImport; check hasImport first.
	 */
	ISymbol getImport() throws PropertyException, DebugException;

	boolean hasDefinitions() throws PropertyException, DebugException;
	
	/**
	 * Filled by setDefinitions, which its own comment limits to symbols built by hand.
	 */
	List<ISymbol> getDefinitions() throws PropertyException, DebugException;

	boolean hasVisibility() throws PropertyException, DebugException;

	Visibility getVisibility() throws PropertyException, DebugException;

	/**
	 * Stored by setFrameBase as a location description and evaluated on read, hence the context
	 * and TargetException.
	 */
	IExpressionValue getFrameBase(ISymbolContext context, ITypeSymbol associatedType) throws TargetException, PropertyException, DebugException;

	void setVirtuality(Virtuality virtuality) throws PropertyException, DebugException;

	void setVisibility(Visibility visibility) throws PropertyException, DebugException;

	/**
	 * Sets the access to the member of the type
	 */
	void setAccess(Access access) throws PropertyException, DebugException;

	/**
	 * Sets how the ordering of the arrays dimensions if different from the language default
	 */
	void setArrayOrder(ArrayOrdering arrayOrder) throws PropertyException, DebugException;

	/**
	 * Sets whether the debugging information entry is for a program entity for which the names are not distinguishable if case is ignored
	 */
	void setCaseInsensitiveName(Boolean caseInsensitiveName) throws PropertyException, DebugException;

	/**
	 * Sets the calling convention of the subroutine
	 */
	void setCallingConvention(CallingConvention callingConvention) throws PropertyException, DebugException;

	/**
	 * Sets how source case affects identifier matching. If not set the attribute has value .sensitive.
	 */
	void setIdentifierCase(IdentifierCase identifierCase) throws PropertyException, DebugException;

	/**
	 * Sets whether the debugging information entry is for a subroutine that is prototyped, "elemental", "pure", "recursive", or
	 * declared to be inline (explicitly or implicitly) and when is was actually inlined
	 */
	void setInlined(Inlined inlined) throws PropertyException, DebugException;

	/**
	 * Sets what language the source code (or assembler for a program entity) was written in
	 */
	void setLanguage(Language language) throws PropertyException, DebugException;

	/**
	 * Read back through getStartScope; hasStartScope tells whether it was set.
	 */
	void setStartScope(IAddress startScope) throws PropertyException, DebugException;

	/**
	 * Sets the frame base location of the subroutine
	 */
	void setFrameBase(ILocationDescription frameBase) throws PropertyException, DebugException;

	/**
	 * Sets the static link to the parent subroutine
	 */
	void setStaticLink(ILocationDescription staticLink) throws PropertyException, DebugException;

	/**
	 * Sets the use location description of the symbol
	 */
	void setUseLocation(IUseLocationDescription useLocation) throws PropertyException, DebugException;

	/**
	 * Sets whether the member is mutable
	 */
	void setMutable(boolean mutable) throws PropertyException, DebugException;

	void setPure(boolean pure) throws PropertyException, DebugException;

	void setOptional(boolean optional) throws PropertyException, DebugException;

	/**
	 * Sets external visibility of symbol
	 */
	void setExternal(boolean external) throws PropertyException, DebugException;

	void setExplicit(boolean explicit) throws PropertyException, DebugException;

	/**
	 * Indicates whether an entry represents a non-defining or "just-declaration".
	 */
	void setDeclaration(boolean declaration) throws PropertyException, DebugException;

	void setArtificial(boolean artificial) throws PropertyException, DebugException;

	/**
	 * Read back by getAbstractInstance; hasAbstractInstance tells whether it was set.
	 */
	void setAbstractInstance(ISymbol abstractInstance) throws PropertyException, DebugException;

	void setAddress(IAddress address) throws PropertyException, DebugException;

	void setStrideInBits(IExpressionDescription strideInBits) throws PropertyException, DebugException;

	void setSpecification(ISymbol specification) throws PropertyException, DebugException;

	/**
	 * Line, column and file are separate properties, each with its own has-check.
	 */
	void setSourceLine(long lineNumber) throws PropertyException, DebugException;

	void setSourceFile(ISourceFileName file) throws PropertyException, DebugException;

	void setSourceColumn(long columnNumber) throws PropertyException, DebugException;

	/**
	 * Call-site position, kept apart from the source line, file and column.
	 */
	void setSourceCallLine(long callLine) throws PropertyException, DebugException;

	void setSourceCallFile(ISourceFileName callFile) throws PropertyException, DebugException;

	void setSourceCallColumn(long callColumn) throws PropertyException, DebugException;

	void setProducer(String producer) throws PropertyException, DebugException;

	void setObjectPointer(IParameterSymbol objectPointer) throws PropertyException, DebugException;

	void setNamespaceExtension(ISymbol extended) throws PropertyException, DebugException;

	void setImport(ISymbol imported) throws PropertyException, DebugException;

	void setFriend(ISymbol friend) throws PropertyException, DebugException;

	void setEntryAddress(IAddress entryAddress) throws PropertyException, DebugException;

	/**
	 * Sets the definitions associated with this abstract symbol.
	 *  
	 * Note: use only when you have to manually construct a symbol.
	 */
	void setDefinitions(List<ISymbol> definitions) throws PropertyException, DebugException;

	/**
	 * Kept as a description; getDefaultValue hands it back unevaluated, unlike bounds and sizes.
	 */
	void setDefaultValue(IExpressionDescription defaultValue) throws PropertyException, DebugException;

	void setContainingType(ITypeSymbol containingType) throws PropertyException, DebugException;

	void setCompilationDirectory(String compilationDirectory) throws PropertyException, DebugException;

	ISymbol getAbstractInstance() throws PropertyException, DebugException;

	/**
	 * Returns the access to the member of the type
	 */
	Access getAccess() throws PropertyException, DebugException;

	IAddress getAddress() throws PropertyException, DebugException;

	/**
	 * Returns how the ordering of the arrays dimensions if different from the language default
	 */
	ArrayOrdering getArrayOrder() throws PropertyException, DebugException;

	/**
	 * Returns the calling convention of the subroutine
	 */
	CallingConvention getCallingConvention() throws PropertyException, DebugException;

	/**
	 * Returns whether the debugging information entry is for a program entity for which the names are not distinguishable if case is ignored
	 */
	boolean getCaseInsensitiveName() throws PropertyException, DebugException;

	/**
	 * Returns the directory that was current during the compilation of the unit - may include symbolic links
	 */
	String getCompilationDirectory() throws PropertyException, DebugException;

	/**
	 * Returns the type containing this member
	 */
	ITypeSymbol getContainingType() throws PropertyException, DebugException;

	/**
	 * Returns the stored description itself, so the caller must evaluate it; no context is taken
	 * here.
	 */
	IExpressionDescription getDefaultValue() throws PropertyException, DebugException;

	/**
	 * Returns the address at which execution will commence
	 */
	IAddress getEntryAddress() throws PropertyException, DebugException;

	ISymbol getFriend() throws PropertyException, DebugException;

	/**
	 * Returns how source case affects identifier matching. If not set the attribute has value .sensitive.
	 */
	IdentifierCase getIdentifierCase() throws PropertyException, DebugException;

	/**
	 * Returns whether the debugging information entry is for a subroutine that is prototyped, "elemental", "pure", "recursive", or
	 * declared to be inline (explicitly or implicitly) and when is was actually inlined
	 */
	Inlined getInlined() throws PropertyException, DebugException;

	/**
	 * Returns what language the source code (or assembler for a program entity) was written in
	 */
	Language getLanguage() throws PropertyException, DebugException;

	/**
	 * Primitive flag; hasMutable tells whether it was set.
	 */
	boolean getMutable() throws PropertyException, DebugException;

	ISymbol getNamespaceExtension() throws PropertyException, DebugException;

	IParameterSymbol getObjectPointer() throws PropertyException, DebugException;

	/**
	 * Primitive flag; hasOptional tells whether it was set.
	 */
	boolean getOptional() throws PropertyException, DebugException;

	String getProducer() throws PropertyException, DebugException;

	/**
	 * Returns whether the function is pure
	 */
	boolean getPure() throws PropertyException, DebugException;

	/**
	 * Returns the call column
	 */
	long getSourceCallColumn() throws PropertyException, DebugException;

	/**
	 * Returns the call file
	 */
	ISourceFileName getSourceCallFile() throws PropertyException, DebugException;

	/**
	 * Returns the call line
	 */
	long getSourceCallLine() throws PropertyException, DebugException;

	/**
	 * Returns the column at which the subroutine's declaration or definition is visible
	 */
	long getSourceColumn() throws PropertyException, DebugException;

	/**
	 * Returns the file at which the subroutine's declaration or definition is visible
	 */
	ISourceFileName getSourceFile() throws PropertyException, DebugException;

	/**
	 * Returns the line at which the subroutine's declaration or definition is visible
	 */
	long getSourceLine() throws PropertyException, DebugException;

	/**
	 * Points from the declaration of the type to the definition
	 */
	ISymbol getSpecification() throws PropertyException, DebugException;

	/**
	 * Takes a context and type like getFrameBase, but declares no TargetException.
	 */
	IExpressionValue getStaticLink(ISymbolContext context, ITypeSymbol associatedType) throws PropertyException, DebugException;

	/**
	 * Its arguments match IUseLocationDescription.evaluate, the type handed to setUseLocation.
	 */
	IExpressionValue getUseLocation(ISymbolContext context, IExpressionValue object, IExpressionValue vtable) throws PropertyException, DebugException;

	Virtuality getVirtuality() throws PropertyException, DebugException;

	/**
	 * Evaluated from the description given to setVTableLocation; declares no TargetException.
	 */
	IExpressionValue getVTableLocation(ISymbolContext context, ITypeSymbol associatedType) throws PropertyException, DebugException;

	/**
	 * Primitive flag; hasExplicit tells an unset value apart from false.
	 */
	boolean getExplicit() throws PropertyException, DebugException;

	boolean hasAbstractInstance() throws PropertyException, DebugException;

	boolean hasAccess() throws PropertyException, DebugException;

	boolean hasAddress() throws PropertyException, DebugException;

	boolean hasAddressMap() throws PropertyException, DebugException;

	boolean hasArrayOrder() throws PropertyException, DebugException;

	/**
	 * Indicates variables or types that are compiler generated and not present in the source program
	 */
	boolean hasArtificial() throws PropertyException, DebugException;

	boolean hasCallingConvention() throws PropertyException, DebugException;

	/**
	 * Returns whether the debugging information entry is for a program entity for which the names are not distinguishable if case is ignored
	 */
	boolean hasCaseInsensitiveName() throws PropertyException, DebugException;

	boolean hasCompilationDirectory() throws PropertyException, DebugException;

	boolean hasContainingType() throws PropertyException, DebugException;

	boolean hasDefaultValue() throws PropertyException, DebugException;

	boolean hasEntryAddress() throws PropertyException, DebugException;

	/**
	 * Returns whether type is explicit (C++11)
	 */
	boolean hasExplicit() throws PropertyException, DebugException;

	boolean hasFrameBase() throws PropertyException, DebugException;

	boolean hasFriend() throws PropertyException, DebugException;

	boolean hasIdentifierCase() throws PropertyException, DebugException;

	boolean hasInlined() throws PropertyException, DebugException;

	boolean hasLanguage() throws PropertyException, DebugException;

	boolean hasLowerBound() throws PropertyException, DebugException;

	/**
	 * Indicates whether the mutable property is set
	 */
	boolean hasMutable() throws PropertyException, DebugException;

	boolean hasNamespaceExtension() throws PropertyException, DebugException;

	boolean hasObjectPointer() throws PropertyException, DebugException;

	boolean hasOffsetInBits() throws PropertyException, DebugException;

	boolean hasOptional() throws PropertyException, DebugException;

	boolean hasProducer() throws PropertyException, DebugException;

	/**
	 * Indicates whether a subroutine is pure
	 */
	boolean hasPure() throws PropertyException, DebugException;

	boolean hasRanges() throws PropertyException, DebugException;

	boolean hasSourceCallColumn() throws PropertyException, DebugException;

	boolean hasSourceCallFile() throws PropertyException, DebugException;

	boolean hasSourceCallLine() throws PropertyException, DebugException;

	boolean hasSourceColumn() throws PropertyException, DebugException;

	boolean hasSourceFile() throws PropertyException, DebugException;

	boolean hasSourceLine() throws PropertyException, DebugException;

	boolean hasSpecification() throws PropertyException, DebugException;

	boolean hasStaticLink() throws PropertyException, DebugException;

	boolean hasUpperBound() throws PropertyException, DebugException;

	/**
	 * Indicates whether the use location property is set
	 */
	boolean hasUseLocation() throws PropertyException, DebugException;

	/**
	 * Indicates if the symbol is virtual
	 */
	boolean hasVirtuality() throws PropertyException, DebugException;

	boolean hasVTableLocation() throws PropertyException, DebugException;

	/**
	 * Returns the list of dependencies of this dynamic library
	 */
	List<IDynamicLibraryDependency> getDependencies() throws PropertyException, DebugException;

	/**
	 * Indicates whether there are any dependencies of this dynamic library
	 */
	boolean hasDependencies() throws PropertyException, DebugException;

	/**
	 * Set the list of dependencies
	 */
	void setDependencies(List<IDynamicLibraryDependency> dependencies) throws PropertyException, DebugException;

	/**
	 * Returns the symbol provider that provides child symbols, once requested, on demand
	 */
	ISymbolProvider getProvider() throws PropertyException, DebugException;

	/**
	 * Indicates whether an entry's child symbols will be provided by a provider (in the properties)
	 */
	boolean hasProvider() throws PropertyException, DebugException;

	/**
	 * Sets the symbol provider for this entry
	 */
	void setProvider(ISymbolProvider provider) throws PropertyException, DebugException;

	/**
	 * Counterpart of setProvider for the provider that supplies child symbols on demand.
	 */
	void removeProvider() throws PropertyException, DebugException;

	/**
	 * Remove the property which identifies the symbol as a non-definition
	 */
	void removeDeclaration() throws PropertyException, DebugException;

	/**
	 * @return a set of identifiers used for name lookups on this scope symbol.
	 * If not available or not set the attribute will return null.
	 */
	Set<String> getNameLookup() throws PropertyException, DebugException;

	/**
	 * Does the scope symbol have the appropriate attributes
	 * for name lookup.
	 */
	boolean hasNameLookup() throws PropertyException, DebugException;

	/**
	 * Sets the list of identifiers for name lookup.
	 */
	void setNameLookup(Set<String> nameLookup) throws PropertyException, DebugException;

	/**
	 * Removes the attribute if applicable.
	 */
	void removeNameLookup() throws PropertyException, DebugException;

	/**
	 * Read back evaluated through getVTableLocation.
	 */
	void setVTableLocation(ILocationDescription vTableLocation) throws PropertyException, DebugException;

	void setDescription(IFormattedMessage formattedMessage) throws PropertyException, DebugException;

	IFormattedMessage getDescription() throws PropertyException, DebugException;

	boolean hasDescription() throws PropertyException, DebugException;

	/**
	 * The display name is held apart from the name set by setName.
	 */
	void setDisplayName(String displayName) throws PropertyException, DebugException;

	String getDisplayName() throws PropertyException, DebugException;

	boolean hasDisplayName() throws PropertyException, DebugException;

	/**
	 * Declares only DebugException, as does setThis; with no hasThis, false and unset look the
	 * same.
	 */
	boolean getThis() throws DebugException;

	void setThis(boolean t) throws DebugException;

	/**
	 * @return whether the symbol has a secondary (typically const / volatile / void) type
	 */
	boolean hasSecondaryType() throws DebugException;

	/**
	 * Declares only DebugException, while getSecondaryType can also throw PropertyException.
	 */
	void setSecondaryType(ITypeSymbol secondaryType) throws DebugException;

	ITypeSymbol getSecondaryType() throws PropertyException,DebugException;

	boolean hasString() throws DebugException;

	/**
	 * Same split as the secondary type: the setter declares only DebugException, the getter also
	 * PropertyException.
	 */
	void setString(String string) throws DebugException;

	String getString() throws PropertyException,DebugException;

	IBuildId getBuildId() throws PropertyException,DebugException;

	/**
	 * Declares only DebugException, unlike getBuildId and setBuildId.
	 */
	boolean hasBuildId() throws DebugException;

	void setBuildId(IBuildId buildId) throws PropertyException,DebugException;

	/**
	 * Returns what setByteOrder stored; hasByteOrder tells whether one exists.
	 */
	ByteOrder getByteOrder() throws PropertyException,DebugException;

	boolean hasByteOrder() throws PropertyException,DebugException;

	void setByteOrder(ByteOrder byteOrder) throws PropertyException,DebugException;

	/**
	 * The callback is kept as a property; setOnDeletion replaces it.
	 */
	ISymbolDeletionCallback getOnDeletion() throws PropertyException,DebugException;

	boolean hasOnDeletion() throws PropertyException,DebugException;

	void setOnDeletion(ISymbolDeletionCallback onDeletion) throws PropertyException,DebugException;

	/**
	 * Display format kept as a property; hasPreferedDisplayFormat tells whether one was set.
	 */
	DisplayFormat getPreferedDisplayFormat() throws PropertyException,DebugException;

	boolean hasPreferedDisplayFormat() throws PropertyException,DebugException;

	void setPreferedDisplayFormat(DisplayFormat preferedDisplayFormat) throws PropertyException,DebugException;
}
