package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.Float16;
import com.belbelio.debug.core.interfaces.Messages;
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
 * Symbol properties. Properties that are not set on this symbol are looked
 * up on its specification or abstract instance symbol, if it has one.
 */

public class SymbolProperties extends SymbolPropertiesBase implements ISymbolProperties
{
	/**
	 * This field must stay above the key constants. Static fields initialise in source order, and
	 * each key below calls factory during its own initialisation. Moving this line down would
	 * leave factory null at that point, and class loading would fail.
	 */
	static SymbolPropertyFactory factory = new SymbolPropertyFactory();


	/**
	 * Constructor
	 */
	public SymbolProperties() {
		// Each instance is built on its own new SymbolInfo.
		super(new SymbolInfo());
	}


	/**
	 * @param name
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setName(String name) throws PropertyException, DebugException {
		// Setting null puts getName back onto the linked symbols' names.
		this.name = name;
	}

	/**
	 * @return The symbol's name
	 * @throws DebugException
	 */
	public String getName() throws DebugException {
		// The name lives in a field outside the property store, so getProperty and contains never
		// see it. The fallback order matches getProperty: own name, then specification, then
		// abstract instance.
		if (name != null)
			return name;
		ISymbol spec = super.getPropertyOrNull(SPECIFICATION);
		if (spec != null)
			return spec.getName();
		ISymbol abstract_instance = super.getPropertyOrNull(ABSTRACT_INSTANCE);
		if (abstract_instance != null)
			return abstract_instance.getName();
		// When this symbol has no name and neither link is set, callers get NO_NAME, never null.
		return NO_NAME;
	}

	/**
	 * This field is private to this class, so the superclass's equals and hashCode cannot take it
	 * into account.
	 */
	private String name;

	protected static final String NO_NAME = "";
	
	
	/**
	 * Property key definitions
	 */
	public static final SymbolPropertyKey<ISymbol>  ABSTRACT_INSTANCE       = factory.getPropertyKey("abstractInstance");
	public static final SymbolPropertyKey<Access> ACCESS = factory.getPropertyKey("access");
	public static final SymbolPropertyKey<IAddress> ADDRESS = factory.getPropertyKey("address");
	public static final SymbolPropertyKey<IAddressToSymbolMap> ADDRESS_MAP = factory.getPropertyKey("addressMap");
	public static final SymbolPropertyKey<ArrayOrdering> ARRAY_ORDER = factory.getPropertyKey("arrayOrder");
	public static final SymbolPropertyKey<Boolean> ARTIFICIAL = factory.getPropertyKey("artificial");
	public static final SymbolPropertyKey<IAddress> BASE_ADDRESS = factory.getPropertyKey("baseAddress");
	/**
	 * The key string is "containerSize", although the constant name ends in IN_BITS. Only the
	 * string reaches the factory and the not-set message.
	 */
	public static final SymbolPropertyKey<IExpressionDescription> CONTAINER_SIZE_IN_BITS = factory.getPropertyKey("containerSize");
	public static final SymbolPropertyKey<CallingConvention> CALLING_CONVENTION = factory.getPropertyKey("callingConvention");
	public static final SymbolPropertyKey<Boolean> CASE_INSENSITIVE_NAME = factory.getPropertyKey("caseInsensitiveName");
	public static final SymbolPropertyKey<String> COMPILATION_DIRECTORY = factory.getPropertyKey("compilationDirectory");
	public static final SymbolPropertyKey<ITypeSymbol> CONTAINING_TYPE = factory.getPropertyKey("containingType");
	public static final SymbolPropertyKey<Boolean> DECLARATION = factory.getPropertyKey("declaration");
	public static final SymbolPropertyKey<IExpressionDescription> DEFAULT_VALUE = factory.getPropertyKey("defaultValue");
	public static final SymbolPropertyKey<List<ISymbol>> DEFINITIONS = factory.getPropertyKey("definitions");
	public static final SymbolPropertyKey<Encoding> ENCODING = factory.getPropertyKey("encoding");
	public static final SymbolPropertyKey<Float16> FLOAT_SUB_ENCODING = factory.getPropertyKey("floatsubencoding");
	public static final SymbolPropertyKey<IAddress> ENTRY_ADDRESS = factory.getPropertyKey("entryAddress");
	public static final SymbolPropertyKey<Boolean> EXPLICIT = factory.getPropertyKey("explicit");
	public static final SymbolPropertyKey<Boolean> EXTERNAL = factory.getPropertyKey("external");
	public static final SymbolPropertyKey<ILocationDescription> FRAME_BASE = factory.getPropertyKey("frameBase");
	public static final SymbolPropertyKey<ISymbol> FRIEND = factory.getPropertyKey("friend");
	public static final SymbolPropertyKey<IdentifierCase> IDENTIFIER_CASE = factory.getPropertyKey("identifierCase");
	public static final SymbolPropertyKey<ISymbol> IMPORT = factory.getPropertyKey("import");
	public static final SymbolPropertyKey<Inlined> INLINED = factory.getPropertyKey("inlined");
	public static final SymbolPropertyKey<Language> LANGUAGE = factory.getPropertyKey("language");
	public static final SymbolPropertyKey<ILocationDescription> LOCATION = factory.getPropertyKey("location");
	public static final SymbolPropertyKey<IExpressionDescription> LOWER_BOUND = factory.getPropertyKey("lowerBound");
	public static final SymbolPropertyKey<IMemberLocationDescription> MEMBER_LOCATION = factory.getPropertyKey("memberLocation");
	public static final SymbolPropertyKey<Boolean> MUTABLE = factory.getPropertyKey("mutable");
	public static final SymbolPropertyKey<Set<String>> NAME_LOOKUP = factory.getPropertyKey("nameLookup");
	public static final SymbolPropertyKey<ISymbol> NAMESPACE_EXTENSION = factory.getPropertyKey("namespaceExtension");
	public static final SymbolPropertyKey<IParameterSymbol> OBJECT_POINTER = factory.getPropertyKey("objectPointer");
	public static final SymbolPropertyKey<IExpressionDescription> OFFSET_IN_BITS = factory.getPropertyKey("offsetInBits");
	public static final SymbolPropertyKey<Boolean> OPTIONAL = factory.getPropertyKey("optional");
	public static final SymbolPropertyKey<String> PRODUCER = factory.getPropertyKey("producer");
	public static final SymbolPropertyKey<ISymbolProvider> PROVIDER = factory.getPropertyKey("provider");
	public static final SymbolPropertyKey<Boolean> PURE = factory.getPropertyKey("pure");
	public static final SymbolPropertyKey<List<IAddressRange>> RANGES = factory.getPropertyKey("ranges");
	public static final SymbolPropertyKey<IExpressionDescription> SIZE_IN_BITS = factory.getPropertyKey("sizeInBits");
	public static final SymbolPropertyKey<Long> SOURCE_CALL_COLUMN = factory.getPropertyKey("sourceCallColumn");
	public static final SymbolPropertyKey<ISourceFileName> SOURCE_CALL_FILE = factory.getPropertyKey("sourceCallFile");
	public static final SymbolPropertyKey<Long> SOURCE_CALL_LINE = factory.getPropertyKey("sourceCallLine");
	public static final SymbolPropertyKey<Long> SOURCE_COLUMN = factory.getPropertyKey("sourceColumn");
	public static final SymbolPropertyKey<ISourceFileName> SOURCE_FILE = factory.getPropertyKey("sourceFile");
	public static final SymbolPropertyKey<Long> SOURCE_LINE = factory.getPropertyKey("sourceLine");
	/**
	 * Together with ABSTRACT_INSTANCE, this is the only link that getProperty, contains and
	 * getName fall back through. Neither link is itself inherited.
	 */
	public static final SymbolPropertyKey<ISymbol> SPECIFICATION = factory.getPropertyKey("specification");
	public static final SymbolPropertyKey<IAddress> START_SCOPE = factory.getPropertyKey("startScope");
	public static final SymbolPropertyKey<ILocationDescription> STATIC_LINK = factory.getPropertyKey("staticLink");
	/**
	 * The key string is "stride", although the constant name ends in IN_BITS. Only the string
	 * reaches the factory and the not-set message.
	 */
	public static final SymbolPropertyKey<IExpressionDescription> STRIDE_IN_BITS = factory.getPropertyKey("stride");
	public static final SymbolPropertyKey<Boolean> STRING_LITERAL = factory.getPropertyKey("stringLiteral");
	public static final SymbolPropertyKey<ITypeSymbol> TYPE = factory.getPropertyKey("type");
	public static final SymbolPropertyKey<Boolean> THIS = factory.getPropertyKey("this");


	/**
	 * Values of this enum are stored under ELF_TYPE and read back by getElfType.
	 */
	public static enum SectionType{ OTHER, CODE, RW, ZI }
	public static final SymbolPropertyKey<ITypeSymbol> SECONDARY_TYPE = factory.getPropertyKey("secondary_type");
	public static final SymbolPropertyKey<SectionType> ELF_TYPE = factory.getPropertyKey("elfType");

	public static final SymbolPropertyKey<IExpressionDescription> UPPER_BOUND = factory.getPropertyKey("upperBound");
	public static final SymbolPropertyKey<IUseLocationDescription> USE_LOCATION = factory.getPropertyKey("useLocation");
	public static final SymbolPropertyKey<Visibility> VISIBILITY = factory.getPropertyKey("visibility");
	public static final SymbolPropertyKey<Virtuality> VIRTUALITY = factory.getPropertyKey("virtuality");
	public static final SymbolPropertyKey<ILocationDescription> VTABLE_LOCATION = factory.getPropertyKey("vtableLocation");

	/**
	 * The key string is used as it stands. It does not match the constant name letter for letter,
	 * so a search for one will not find the other.
	 */
	public static final SymbolPropertyKey<List<IDynamicLibraryDependency>>  DEPENDENCIES  = factory.getPropertyKey("dependancies");
	public static final SymbolPropertyKey<IFormattedMessage> DESCRIPTION = factory.getPropertyKey("description");

	public static final SymbolPropertyKey<String> DISPLAY_NAME  = factory.getPropertyKey("displayName");
	public static final SymbolPropertyKey<String> STRING = factory.getPropertyKey("string");
	public static final SymbolPropertyKey<IBuildId> BUILD_ID = factory.getPropertyKey("build_id");

	public static final SymbolPropertyKey<ByteOrder> BYTE_ORDER = factory.getPropertyKey("byteOrder");

	public static final SymbolPropertyKey<ISymbolDeletionCallback> ON_DELETE = factory.getPropertyKey("on_deletion");

	public static final SymbolPropertyKey<DisplayFormat> DISPLAY_FORMAT = factory.getPropertyKey("displayFormat");


	/**
	 * An unset value reads as false here instead of throwing, even after the linked symbols have
	 * been checked. Most other boolean getters, such as getExternal or getMutable, throw
	 * PropertyException when unset, so callers check the matching has method first.
	 */
	public boolean getArtificial()
		throws PropertyException, DebugException
	{
		if (contains(ARTIFICIAL)) {
			return getProperty(ARTIFICIAL).booleanValue();
		}
		return false;
	}

	/**
	 * @param key
	 * @return the symbol property
	 * @throws PropertyException
	 * @throws DebugException 
	 */
	public <T> T getProperty(SymbolPropertyKey<T> key) throws DebugException, PropertyException {
		// The symbol's own value wins. Any null result counts as unset and falls through to the
		// linked symbols, whether the key is absent or holds null.
		T t = super.getPropertyOrNull(key);
		if (t != null)
			return t;

		// These five keys are never taken from the specification or the abstract instance. A
		// symbol that lacks one of them throws here, even when a linked symbol has it. If
		// SPECIFICATION or ABSTRACT_INSTANCE were inherited, a symbol would report its linked
		// symbol's links as its own, and the fallback below would skip a level.
		if (key == SPECIFICATION || key == ABSTRACT_INSTANCE || key == DECLARATION || key == DEFINITIONS || key == PROVIDER)
			throw new PropertyException(Messages.PROPERTY_HASNT_BEEN_SET.format(key));

		// When a specification is set and has the key, the lookup goes through it. If the
		// specification lacks the key, this symbol's abstract instance is consulted next.
		// The specification applies its own fallback in turn, so the lookup can run down a chain
		// of linked symbols.
		ISymbol spec = super.getPropertyOrNull(SPECIFICATION);
		if (spec != null && spec.getProperties().contains(key))
			return spec.getProperties().getProperty(key);

		// The abstract instance is reached when no specification is set or it lacks the key.
		// Specification and abstract-instance links must not lead back to a symbol already in the
		// chain, because each step recurses into the linked symbol's properties.
		ISymbol abstract_instance = super.getPropertyOrNull(ABSTRACT_INSTANCE);
		if (abstract_instance != null)
			return abstract_instance.getProperties().getProperty(key);

		// The message is built from key.key, the string this key was created with at the factory.
		throw new PropertyException(Messages.PROPERTY_HASNT_BEEN_SET.format(key.key));
		
	}

	/**
	 * This reports whether the key is set on this symbol or on one of its links, without reading
	 * the value. The checks run in order: the own store, then the specification, then the abstract
	 * instance.
	 */
	public <T> boolean contains(SymbolPropertyKey<T> key)
		throws DebugException, PropertyException
	{
		if (super.contains(key)) {
			return true;
		}

		// This is the same list of five non-inherited keys as in getProperty. The two lists must
		// be kept in step, or contains and getProperty will disagree about those keys.
		if (key == SPECIFICATION || key == ABSTRACT_INSTANCE || key == DECLARATION || key == DEFINITIONS || key == PROVIDER)
			return false;

		// Each linked symbol's contains applies its own fallback. So a key set anywhere along the
		// chain of links counts as present here.
		ISymbol specification = super.getPropertyOrNull(SPECIFICATION);
		if (specification != null && specification.getProperties().contains(key))
			return true;

		ISymbol abstract_instance = super.getPropertyOrNull(ABSTRACT_INSTANCE);
		if (abstract_instance != null && abstract_instance.getProperties().contains(key))
			return true;

		return false;
	}

	public boolean containsFloatSubEncoding() throws DebugException {
		// contains applies the same fallback as getProperty here, so a sub-encoding set on a
		// linked symbol counts.
		return contains(FLOAT_SUB_ENCODING);
	}
	
	public Float16 getFloatSubEncoding() throws DebugException {
		return getProperty(FLOAT_SUB_ENCODING);
	}
	
	public void setFloatSubEncoding(Float16 value) throws PropertyException, DebugException {
		setProperty(FLOAT_SUB_ENCODING, value);
	}
	
	public boolean isStringLiteral() throws PropertyException, DebugException {
		// contains is checked first, so an unset value gives false instead of the
		// PropertyException that getProperty would throw.
		if (contains(STRING_LITERAL) && getProperty(STRING_LITERAL).booleanValue()) {
			return true;
		}
		return false;
	}

	public void setStringLiteral(boolean value) throws PropertyException, DebugException {
		setProperty(SymbolProperties.STRING_LITERAL, Boolean.valueOf(value));
	}

	/**
	 * @param context
	 * @return
	 * @throws TargetException
	 */
	public IExpressionValue getContainerSizeInBits(ISymbolContext context)
		throws TargetException, PropertyException, DebugException {
		// The description is evaluated against the given context on every call. Nothing is cached
		// here, so results follow the current context.
		return getProperty(CONTAINER_SIZE_IN_BITS).evaluate(context);
	}

	/**
	 * @return
	 * @throws PropertyException
	 */
	public Encoding getEncoding()
		throws PropertyException, DebugException {
		return getProperty(ENCODING);
	}

	/**
	 * @param context
	 * @param frameBase
	 * @return
	 * @throws TargetException
	 */
	public IExpressionValue getLocation(ISymbolContext context, ITypeSymbol frameBase)
		throws TargetException, PropertyException, DebugException {
		// frameBase is passed through unchanged to the location description's evaluate.
		return getProperty(LOCATION).evaluate(context, frameBase);
	}

	/**
	 * @param context
	 * @return
	 * @throws TargetException
	 */
	public IExpressionValue getOffsetInBits(ISymbolContext context)
		throws TargetException, PropertyException, DebugException {
		return getProperty(OFFSET_IN_BITS).evaluate(context);
	}

	/**
	 * @param context
	 * @return
	 * @throws TargetException
	 */
	public IExpressionValue getSizeInBits(ISymbolContext context)
		throws TargetException, PropertyException, DebugException {
		IExpressionValue value;
		// When no size in bits is set on this symbol or a linked symbol, the container size is
		// used instead. If neither is set, getContainerSizeInBits throws PropertyException.
		if (contains(SIZE_IN_BITS)) {
			value = getProperty(SIZE_IN_BITS).evaluate(context);
		}
		else {
			value = getContainerSizeInBits(context);
		}
		return value;
	}

	public ITypeSymbol getType()
		throws PropertyException, DebugException {
		return getProperty(TYPE);
	}

	public SectionType getElfType() 
		throws PropertyException, DebugException {
		// This throws PropertyException when no section type is set here or on a linked symbol.
		// There is no default value.
		return getProperty(ELF_TYPE);
	}
	
	/**
	 * @param containerSizeInBits
	 * @throws PropertyException
	 */
	public void setContainerSizeInBits(IExpressionDescription containerSizeInBits)
		throws PropertyException, DebugException {
		setProperty(CONTAINER_SIZE_IN_BITS, containerSizeInBits);
	}

	/**
	 * @param encoding
	 * @throws PropertyException
	 */
	public void setEncoding(Encoding encoding)
		throws PropertyException, DebugException {
		setProperty(ENCODING, encoding);
	}

	/**
	 * @param location
	 * @throws PropertyException
	 */
	public void setLocation(ILocationDescription location)
		throws PropertyException, DebugException {
		setProperty(LOCATION, location);
	}

	/**
	 * @param offsetInBits
	 * @throws PropertyException
	 */
	public void setOffsetInBits(IExpressionDescription offsetInBits)
		throws PropertyException, DebugException {
		setProperty(OFFSET_IN_BITS, offsetInBits);
	}

	/**
	 * @param sizeInBits
	 * @throws PropertyException
	 */
	public void setSizeInBits(IExpressionDescription sizeInBits)
		throws PropertyException, DebugException {
		setProperty(SIZE_IN_BITS, sizeInBits);
	}

	/**
	 * @param typeSymbol
	 * @throws PropertyException
	 */
	public void setType(ITypeSymbol typeSymbol)
		throws PropertyException, DebugException {
		setProperty(TYPE, typeSymbol);
	}

	/**
	 * @param elfType
	 * @throws PropertyException
	 */
	public void setElfType(SectionType elfType)
		throws PropertyException, DebugException {
		setProperty(ELF_TYPE, elfType);
	}

	/**
	 * @param context
	 * @return
	 * @throws TargetException
	 */
	public IExpressionValue getLowerBound(ISymbolContext context)
		throws TargetException, PropertyException, DebugException {
		return getProperty(LOWER_BOUND).evaluate(context);
	}

	/**
	 * @param context
	 * @return
	 * @throws TargetException
	 */
	public IExpressionValue getUpperBound(ISymbolContext context)
		throws TargetException, PropertyException, DebugException {
		return getProperty(UPPER_BOUND).evaluate(context);
	}

	/**
	 * @return
	 * @throws PropertyException
	 */
	public boolean hasMemberLocation()
		throws PropertyException, DebugException {
		return contains(MEMBER_LOCATION);
	}

	/**
	 * @param context
	 * @param base
	 * @return
	 * @throws TargetException
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public IExpressionValue getMemberLocation(ISymbolContext context, IExpressionValue base)
		throws TargetException, PropertyException, DebugException {
		// base is passed through unchanged to the member-location description. This class does not
		// check it.
		return getProperty(MEMBER_LOCATION).evaluate(context, base);
	}

	/**
	 * @return
	 */
	public boolean hasContainerSizeInBits()
		throws PropertyException, DebugException {
		return contains(CONTAINER_SIZE_IN_BITS);
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public List<IAddressRange> getRanges() throws PropertyException, DebugException {
		// This throws when no ranges are set here or on a linked symbol. An unset value never
		// reads as an empty list.
		return getProperty(RANGES);
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public boolean hasType() throws PropertyException, DebugException {
		return contains(TYPE);
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public boolean hasSecondaryType() throws PropertyException, DebugException {
		return contains(SECONDARY_TYPE);
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public boolean hasStartScope() throws PropertyException, DebugException {
		return contains(START_SCOPE);
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public IAddress getStartScope() throws PropertyException, DebugException {
		return getProperty(START_SCOPE);
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public boolean hasLocation() throws PropertyException, DebugException {
		return contains(LOCATION);
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public boolean hasDeclaration() throws PropertyException, DebugException {
		// DECLARATION is one of the keys that never falls back to linked symbols. The result
		// reflects only this symbol's own setting.
		return contains(DECLARATION);
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public boolean getDeclaration() throws PropertyException, DebugException {
		// This throws PropertyException when unset. DECLARATION never falls back, so only a value
		// set on this symbol counts; callers check hasDeclaration first.
		return getProperty(DECLARATION).booleanValue();
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public boolean hasExternal() throws PropertyException, DebugException {
		return contains(EXTERNAL);
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public boolean getExternal() throws PropertyException, DebugException {
		// This throws PropertyException when unset. Check hasExternal first.
		return getProperty(EXTERNAL).booleanValue();
	}

	/**
	 * @param baseAddress
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public void setBaseAddress(IAddress baseAddress) throws PropertyException, DebugException {
		setProperty(BASE_ADDRESS, baseAddress);
	}

	/**
	 * @param ranges
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public void setRanges(List<IAddressRange> ranges) throws PropertyException, DebugException {
		setProperty(RANGES, ranges);
	}

	/**
	 * @param lowerBound
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public void setLowerBound(IExpressionDescription lowerBound) throws PropertyException, DebugException {
		setProperty(LOWER_BOUND, lowerBound);
	}

	/**
	 * @param upperBound
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public void setUpperBound(IExpressionDescription upperBound) throws PropertyException, DebugException {
		setProperty(UPPER_BOUND, upperBound);
	}

	/**
	 * @param memberLocation
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public void setMemberLocation(IMemberLocationDescription memberLocation) throws PropertyException, DebugException {
		setProperty(MEMBER_LOCATION, memberLocation);
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public boolean hasEncoding() throws PropertyException, DebugException {
		return contains(ENCODING);
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public boolean hasSizeInBits() throws PropertyException, DebugException {
		return contains(SIZE_IN_BITS);
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public boolean hasStrideInBits() throws PropertyException, DebugException {
		return contains(STRIDE_IN_BITS);
	}

	/**
	 * @param context
	 * @return
	 * @throws TargetException
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public IExpressionValue getStrideInBits(ISymbolContext context) throws TargetException, PropertyException, DebugException {
		return getProperty(STRIDE_IN_BITS).evaluate(context);
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public boolean hasBaseAddress() throws PropertyException, DebugException {
		return contains(BASE_ADDRESS);
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public IAddress getBaseAddress() throws PropertyException, DebugException {
		return getProperty(BASE_ADDRESS);
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public IAddressToSymbolMap getAddressMap() throws PropertyException, DebugException {
		return getProperty(ADDRESS_MAP);
	}

	/**
	 * 
	 * @param addressMap
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setAddressMap(IAddressToSymbolMap addressMap) throws PropertyException, DebugException {
		setProperty(ADDRESS_MAP, addressMap);
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public boolean hasImport() throws PropertyException, DebugException {
		return contains(IMPORT);
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public ISymbol getImport() throws PropertyException, DebugException {
		return getProperty(IMPORT);
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public boolean hasDefinitions() throws PropertyException, DebugException {
		// DEFINITIONS is never inherited, so definitions held by a linked symbol do not count
		// here.
		return contains(DEFINITIONS);
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public List<ISymbol> getDefinitions() throws PropertyException, DebugException {
		// This throws when this symbol has no definitions of its own. A linked symbol's
		// definitions are never returned.
		return getProperty(DEFINITIONS);
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public boolean hasVisibility() throws PropertyException, DebugException {
		return contains(VISIBILITY);
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public Visibility getVisibility() throws PropertyException, DebugException {
		return getProperty(VISIBILITY);
	}

	/**
	 * @param context
	 * @param frameBase
	 * @return
	 * @throws TargetException
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public IExpressionValue getFrameBase(ISymbolContext context, ITypeSymbol frameBase) throws TargetException, PropertyException, DebugException {
		// This throws PropertyException when no frame base is set on this symbol or a linked
		// symbol. Callers check hasFrameBase first.
		return getProperty(FRAME_BASE).evaluate(context, frameBase);
	}

	/**
	 * @param virtuality
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setVirtuality(Virtuality virtuality) throws PropertyException, DebugException {
		setProperty(VIRTUALITY, virtuality);
	}

	/**
	 * @param visibility
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setVisibility(Visibility visibility) throws PropertyException, DebugException {
		setProperty(VISIBILITY, visibility);
	}

	/**
	 * @param access
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setAccess(Access access) throws PropertyException, DebugException {
		setProperty(ACCESS, access);
	}

	/**
	 * @param arrayOrder
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setArrayOrder(ArrayOrdering arrayOrder) throws PropertyException, DebugException {
		setProperty(ARRAY_ORDER, arrayOrder);
	}

	/**
	 * @param caseSensitiveName
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setCaseInsensitiveName(Boolean caseSensitiveName) throws PropertyException, DebugException {
		setProperty(CASE_INSENSITIVE_NAME, caseSensitiveName);
	}

	/**
	 * @param callingConvention
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setCallingConvention(CallingConvention callingConvention) throws PropertyException, DebugException {
		setProperty(CALLING_CONVENTION, callingConvention);
	}

	/**
	 * @param caseForward
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setIdentifierCase(IdentifierCase caseForward) throws PropertyException, DebugException {
		setProperty(IDENTIFIER_CASE, caseForward);
	}

	/**
	 * @param inlined
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setInlined(Inlined inlined) throws PropertyException, DebugException {
		setProperty(INLINED, inlined);
	}

	/**
	 * @param language
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setLanguage(Language language) throws PropertyException, DebugException {
		setProperty(LANGUAGE, language);
	}

	/**
	 * @param startScope
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setStartScope(IAddress startScope) throws PropertyException, DebugException {
		setProperty(START_SCOPE, startScope);
	}

	/**
	 * @param frameBase
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setFrameBase(ILocationDescription frameBase) throws PropertyException, DebugException {
		setProperty(FRAME_BASE, frameBase);
	}

	/**
	 * @param staticLink
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setStaticLink(ILocationDescription staticLink) throws PropertyException, DebugException {
		setProperty(STATIC_LINK, staticLink);
	}

	/**
	 * @param vTableLocation
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setVTableLocation(ILocationDescription vTableLocation) throws PropertyException, DebugException {
		setProperty(VTABLE_LOCATION, vTableLocation);
	}

	/**
	 * @param useLocation
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setUseLocation(IUseLocationDescription useLocation) throws PropertyException, DebugException {
		setProperty(USE_LOCATION, useLocation);
	}

	/**
	 * @param mutable
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setMutable(boolean mutable) throws PropertyException, DebugException {
		// The boolean is boxed into a Boolean for the store. getMutable unboxes it with
		// booleanValue and throws when unset.
		setProperty(MUTABLE, mutable);
	}

	/**
	 * @param pure
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setPure(boolean pure) throws PropertyException, DebugException {
		setProperty(PURE, pure);
	}

	/**
	 * @param optional
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setOptional(boolean optional) throws PropertyException, DebugException {
		setProperty(OPTIONAL, optional);
	}

	/**
	 * @param external
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setExternal(boolean external) throws PropertyException, DebugException {
		setProperty(EXTERNAL, external);
	}

	/**
	 * @param explicit
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setExplicit(boolean explicit) throws PropertyException, DebugException {
		setProperty(EXPLICIT, explicit);
	}

	/**
	 * @param declaration
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setDeclaration(boolean declaration) throws PropertyException, DebugException {
		// The boolean is boxed into a Boolean. Setting false still makes hasDeclaration true,
		// because presence and value are separate.
		setProperty(DECLARATION, declaration);
	}

	/**
	 * @param artificial
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setArtificial(boolean artificial) throws PropertyException, DebugException {
		// The boolean is boxed into a Boolean. getArtificial reads an unset value as false.
		setProperty(ARTIFICIAL, artificial);
	}

	/**
	 * @param abstractInstance
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setAbstractInstance(ISymbol abstractInstance) throws PropertyException, DebugException {
		setProperty(ABSTRACT_INSTANCE, abstractInstance);
	}

	/**
	 * @param address
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setAddress(IAddress address) throws PropertyException, DebugException {
		setProperty(ADDRESS, address);
	}

	/**
	 * @param strideInBits
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setStrideInBits(IExpressionDescription strideInBits) throws PropertyException, DebugException {
		setProperty(STRIDE_IN_BITS, strideInBits);
	}

	/**
	 * @param specification
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setSpecification(ISymbol specification) throws PropertyException, DebugException {
		setProperty(SPECIFICATION, specification);
	}

	/**
	 * @param sourceLine
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setSourceLine(long sourceLine) throws PropertyException, DebugException {
		// The long is boxed into a Long for the store. getSourceLine unboxes it again.
		setProperty(SOURCE_LINE, sourceLine);
	}

	/**
	 * @param sourceFile
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setSourceFile(ISourceFileName sourceFile) throws PropertyException, DebugException {
		setProperty(SOURCE_FILE, sourceFile);
	}

	/**
	 * @param sourceColumn
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setSourceColumn(long sourceColumn) throws PropertyException, DebugException {
		setProperty(SOURCE_COLUMN, sourceColumn);
	}

	/**
	 * @param sourceCallLine
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setSourceCallLine(long sourceCallLine) throws PropertyException, DebugException {
		setProperty(SOURCE_CALL_LINE, sourceCallLine);
	}

	/**
	 * @param sourceCallFile
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setSourceCallFile(ISourceFileName sourceCallFile) throws PropertyException, DebugException {
		setProperty(SOURCE_CALL_FILE, sourceCallFile);
	}

	/**
	 * @param sourceCallColumn
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setSourceCallColumn(long sourceCallColumn) throws PropertyException, DebugException {
		setProperty(SOURCE_CALL_COLUMN, sourceCallColumn);
	}

	/**
	 * @param producer
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setProducer(String producer) throws PropertyException, DebugException {
		setProperty(PRODUCER, producer);
	}

	/**
	 * @param objectPointer
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public void setObjectPointer(IParameterSymbol objectPointer) throws PropertyException, DebugException {
		setProperty(OBJECT_POINTER, objectPointer);
	}

	/**
	 * @param namespaceExtension
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setNamespaceExtension(ISymbol namespaceExtension) throws PropertyException, DebugException {
		setProperty(NAMESPACE_EXTENSION, namespaceExtension);
	}

	/**
	 * @param imported
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setImport(ISymbol imported) throws PropertyException, DebugException {
		setProperty(IMPORT, imported);
	}

	/**
	 * @param friend
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setFriend(ISymbol friend) throws PropertyException, DebugException {
		setProperty(FRIEND, friend);
	}

	/**
	 * @param entryAddress
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setEntryAddress(IAddress entryAddress) throws PropertyException, DebugException {
		setProperty(ENTRY_ADDRESS, entryAddress);
	}

	/**
	 * @param definitions
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public void setDefinitions(List<ISymbol> definitions) throws PropertyException, DebugException {
		setProperty(DEFINITIONS, definitions);
	}

	/**
	 * @param defaultValue
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setDefaultValue(IExpressionDescription defaultValue) throws PropertyException, DebugException {
		setProperty(DEFAULT_VALUE, defaultValue);
	}

	/**
	 * @param containingType
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setContainingType(ITypeSymbol containingType) throws PropertyException, DebugException {
		setProperty(CONTAINING_TYPE, containingType);
	}

	/**
	 * @param compilationDirectory
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setCompilationDirectory(String compilationDirectory) throws PropertyException, DebugException {
		setProperty(COMPILATION_DIRECTORY, compilationDirectory);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public ISymbol getAbstractInstance() throws PropertyException, DebugException {
		// This throws when unset. Abstract instances are not taken from the specification.
		return getProperty(ABSTRACT_INSTANCE);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public Access getAccess() throws PropertyException, DebugException {
		return getProperty(ACCESS);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public IAddress getAddress() throws PropertyException, DebugException {
		return getProperty(ADDRESS);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public ArrayOrdering getArrayOrder() throws PropertyException, DebugException {
		return getProperty(ARRAY_ORDER);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public CallingConvention getCallingConvention() throws PropertyException, DebugException {
		return getProperty(CALLING_CONVENTION);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean getCaseInsensitiveName() throws PropertyException, DebugException {
		// This throws PropertyException when unset instead of defaulting to false.
		return getProperty(CASE_INSENSITIVE_NAME).booleanValue();
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public String getCompilationDirectory() throws PropertyException, DebugException {
		return getProperty(COMPILATION_DIRECTORY);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public ITypeSymbol getContainingType() throws PropertyException, DebugException {
		return getProperty(CONTAINING_TYPE);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public IExpressionDescription getDefaultValue() throws PropertyException, DebugException {
		return getProperty(DEFAULT_VALUE);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public IAddress getEntryAddress() throws PropertyException, DebugException {
		return getProperty(ENTRY_ADDRESS);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public ISymbol getFriend() throws PropertyException, DebugException {
		return getProperty(FRIEND);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public IdentifierCase getIdentifierCase() throws PropertyException, DebugException {
		return getProperty(IDENTIFIER_CASE);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public Inlined getInlined() throws PropertyException, DebugException {
		return getProperty(INLINED);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public Language getLanguage() throws PropertyException, DebugException {
		return getProperty(LANGUAGE);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean getMutable() throws PropertyException, DebugException {
		// This throws PropertyException when unset. Check hasMutable first.
		return getProperty(MUTABLE).booleanValue();
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public ISymbol getNamespaceExtension() throws PropertyException, DebugException {
		return getProperty(NAMESPACE_EXTENSION);
	}

	/**
	 * @return
	 * @throws PropertyException 
	 * @throws DebugException 
	 */
	public IParameterSymbol getObjectPointer() throws PropertyException, DebugException {
		return getProperty(OBJECT_POINTER);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean getOptional() throws PropertyException, DebugException {
		// This throws PropertyException when unset. Check hasOptional first.
		return getProperty(OPTIONAL).booleanValue();
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public String getProducer() throws PropertyException, DebugException {
		return getProperty(PRODUCER);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean getPure() throws PropertyException, DebugException {
		// This throws PropertyException when unset. Check hasPure first.
		return getProperty(PURE).booleanValue();
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public long getSourceCallColumn() throws PropertyException, DebugException {
		// The value is unboxed from the stored Long. An unset column throws, never reads as zero.
		return getProperty(SOURCE_CALL_COLUMN).longValue();
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public ISourceFileName getSourceCallFile() throws PropertyException, DebugException {
		return getProperty(SOURCE_CALL_FILE);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public long getSourceCallLine() throws PropertyException, DebugException {
		return getProperty(SOURCE_CALL_LINE).longValue();
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public long getSourceColumn() throws PropertyException, DebugException {
		return getProperty(SOURCE_COLUMN).longValue();
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public ISourceFileName getSourceFile() throws PropertyException, DebugException {
		return getProperty(SOURCE_FILE);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public long getSourceLine() throws PropertyException, DebugException {
		// This throws PropertyException when no line is set here or on a linked symbol. There is
		// no default line number.
		return getProperty(SOURCE_LINE).longValue();
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public ISymbol getSpecification() throws PropertyException, DebugException {
		// This throws when unset. The specification of a linked symbol is never returned in its
		// place.
		return getProperty(SPECIFICATION);
	}

	/**
	 * @param context
	 * @param frameBase
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public IExpressionValue getStaticLink(ISymbolContext context, ITypeSymbol frameBase) throws PropertyException, DebugException {
		// This evaluates on every call with the given context and frameBase. It throws when no
		// static link is set here or on a linked symbol.
		return getProperty(STATIC_LINK).evaluate(context, frameBase);
	}

	/**
	 * @param context
	 * @param object
	 * @param location
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public IExpressionValue getUseLocation(ISymbolContext context, IExpressionValue object, IExpressionValue location) 
			throws PropertyException, DebugException {
		// object and location are passed through unchanged, in this order.
		return getProperty(USE_LOCATION).evaluate(context, object, location);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public Virtuality getVirtuality() throws PropertyException, DebugException {
		return getProperty(VIRTUALITY);
	}

	/**
	 * @param context
	 * @param frameBase
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public IExpressionValue getVTableLocation(ISymbolContext context, ITypeSymbol frameBase) throws PropertyException, DebugException {
		return getProperty(VTABLE_LOCATION).evaluate(context, frameBase);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean getExplicit() throws PropertyException, DebugException {
		// This throws PropertyException when unset. Check hasExplicit first.
		return getProperty(EXPLICIT).booleanValue();
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasAbstractInstance() throws PropertyException, DebugException {
		// ABSTRACT_INSTANCE is never inherited, so this is true only when it is set on this symbol
		// itself.
		return contains(ABSTRACT_INSTANCE);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasAccess() throws PropertyException, DebugException {
		return contains(ACCESS);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasAddress() throws PropertyException, DebugException {
		return contains(ADDRESS);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasAddressMap() throws PropertyException, DebugException {
		return contains(ADDRESS_MAP);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasArrayOrder() throws PropertyException, DebugException {
		return contains(ARRAY_ORDER);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasArtificial() throws PropertyException, DebugException {
		return contains(ARTIFICIAL);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasCallingConvention() throws PropertyException, DebugException {
		return contains(CALLING_CONVENTION);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasCaseInsensitiveName() throws PropertyException, DebugException {
		return contains(CASE_INSENSITIVE_NAME);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasCompilationDirectory() throws PropertyException, DebugException {
		return contains(COMPILATION_DIRECTORY);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasContainingType() throws PropertyException, DebugException {
		return contains(CONTAINING_TYPE);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasDefaultValue() throws PropertyException, DebugException {
		return contains(DEFAULT_VALUE);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasEntryAddress() throws PropertyException, DebugException {
		return contains(ENTRY_ADDRESS);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasExplicit() throws PropertyException, DebugException {
		return contains(EXPLICIT);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasFrameBase() throws PropertyException, DebugException {
		return contains(FRAME_BASE);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasFriend() throws PropertyException, DebugException {
		return contains(FRIEND);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasIdentifierCase() throws PropertyException, DebugException {
		return contains(IDENTIFIER_CASE);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasInlined() throws PropertyException, DebugException {
		return contains(INLINED);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasLanguage() throws PropertyException, DebugException {
		return contains(LANGUAGE);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasLowerBound() throws PropertyException, DebugException {
		return contains(LOWER_BOUND);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasMutable() throws PropertyException, DebugException {
		return contains(MUTABLE);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasNamespaceExtension() throws PropertyException, DebugException {
		return contains(NAMESPACE_EXTENSION);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasObjectPointer() throws PropertyException, DebugException {
		return contains(OBJECT_POINTER);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasOffsetInBits() throws PropertyException, DebugException {
		return contains(OFFSET_IN_BITS);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasOptional() throws PropertyException, DebugException {
		return contains(OPTIONAL);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasProducer() throws PropertyException, DebugException {
		return contains(PRODUCER);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasPure() throws PropertyException, DebugException {
		return contains(PURE);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasRanges() throws PropertyException, DebugException {
		return contains(RANGES);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasSourceCallColumn() throws PropertyException, DebugException {
		return contains(SOURCE_CALL_COLUMN);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasSourceCallFile() throws PropertyException, DebugException {
		return contains(SOURCE_CALL_FILE);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasSourceCallLine() throws PropertyException, DebugException {
		return contains(SOURCE_CALL_LINE);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasSourceColumn() throws PropertyException, DebugException {
		return contains(SOURCE_COLUMN);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasSourceFile() throws PropertyException, DebugException {
		return contains(SOURCE_FILE);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasSourceLine() throws PropertyException, DebugException {
		return contains(SOURCE_LINE);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasSpecification() throws PropertyException, DebugException {
		// SPECIFICATION is never inherited, so this is true only when it is set on this symbol
		// itself.
		return contains(SPECIFICATION);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasStaticLink() throws PropertyException, DebugException {
		return contains(STATIC_LINK);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasUpperBound() throws PropertyException, DebugException {
		return contains(UPPER_BOUND);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasUseLocation() throws PropertyException, DebugException {
		return contains(USE_LOCATION);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasVirtuality() throws PropertyException, DebugException {
		return contains(VIRTUALITY);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasVTableLocation() throws PropertyException, DebugException {
		return contains(VTABLE_LOCATION);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public List<IDynamicLibraryDependency> getDependencies() throws PropertyException, DebugException {
		return getProperty(DEPENDENCIES);
	}

	/**
	 * @return
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public boolean hasDependencies()
		throws PropertyException, DebugException
	{
		return contains(DEPENDENCIES);
	}

	/**
	 * @param dependencies
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setDependencies(List<IDynamicLibraryDependency> dependencies)
		throws PropertyException, DebugException
	{
		setProperty(SymbolProperties.DEPENDENCIES, dependencies);
	}

	public ISymbolProvider getProvider() throws PropertyException, DebugException 
	{
		// This throws when this symbol has no provider of its own. A provider on a linked symbol
		// is never returned in its place.
		return getProperty(PROVIDER);
	}
	
	public boolean hasProvider() throws PropertyException, DebugException 
	{
		// PROVIDER is never inherited, so this reports only a provider set on this symbol.
		return contains(PROVIDER);
	}

	public void setProvider(ISymbolProvider provider) throws PropertyException, DebugException 
	{
		setProperty(PROVIDER, provider);
	}

	public void removeProvider() throws PropertyException, DebugException {
		// PROVIDER is never inherited. After removal, getProvider throws and hasProvider is false,
		// even when a linked symbol has a provider.
		removeProperty(PROVIDER);
	}
	
	public void removeDeclaration() throws PropertyException, DebugException {
		// DECLARATION is never inherited. After removal, getDeclaration throws and hasDeclaration
		// is false, whatever the linked symbols hold.
		removeProperty(DECLARATION);
	}
	
	@Override
	public Set<String> getNameLookup() throws PropertyException, DebugException {
		// This throws when no name-lookup set is found here or on a linked symbol. Check
		// hasNameLookup first.
		return getProperty(NAME_LOOKUP);
	}

	@Override
	public boolean hasNameLookup() throws PropertyException, DebugException {
		return contains(NAME_LOOKUP);
	}

	@Override
	public void setNameLookup(Set<String> values) throws PropertyException, DebugException {
		setProperty(NAME_LOOKUP, values);
	}
	
	@Override
	public void removeNameLookup() throws PropertyException, DebugException {
		// NAME_LOOKUP is inheritable. After removal, getNameLookup can still return a set taken
		// from the specification or the abstract instance.
		removeProperty(NAME_LOOKUP);
	}

	@Override
	public boolean getThis() throws DebugException {
		// An unset value reads as false, as in isStringLiteral, never as an exception.
		if (contains(THIS) && getProperty(THIS).booleanValue()) {
			return true;
		}
		return false;
	}

	@Override
	public void setThis(boolean value) throws DebugException {
		setProperty(THIS, value);
	}

	public ITypeSymbol getSecondaryType() throws DebugException {
		return getProperty(SECONDARY_TYPE);
	}

	public void setSecondaryType(ITypeSymbol value) throws DebugException {
		setProperty(SECONDARY_TYPE, value);
	}

	public IFormattedMessage getDescription()
		throws PropertyException, DebugException
	{
		return getProperty(DESCRIPTION);
	}

	public void setDescription(IFormattedMessage description)
		throws PropertyException, DebugException 
	{
		setProperty(DESCRIPTION, description);
	}

	public boolean hasDescription()
		throws PropertyException, DebugException 
	{
		return contains(DESCRIPTION);
	}

	public String getDisplayName()
		throws PropertyException, DebugException 
	{
		return getProperty(DISPLAY_NAME);
	}
	
	public void setDisplayName(String displayName)
		throws PropertyException, DebugException 
	{
		setProperty(DISPLAY_NAME, displayName);
	}
	
	public boolean hasDisplayName()
		throws PropertyException, DebugException 
	{
		return contains(DISPLAY_NAME);
	}

	@Override
	public int hashCode() {
		// The hash code comes from the superclass so that it stays consistent with equals.
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality comes entirely from the superclass. Two instances that differ only in the name
		// field are judged by the superclass's rule alone.
		return super.equals(obj);
	}

	public boolean hasElfType() throws PropertyException, DebugException {
		return contains(ELF_TYPE);
	}


	@Override
	public boolean hasString() throws DebugException {
		return contains(STRING);
	}

	@Override
	public void setString(String string) throws DebugException {
		setProperty(SymbolProperties.STRING, string);
	}
	
	public String getString()
		throws PropertyException, DebugException
	{
		return getProperty(SymbolProperties.STRING);
	}

	@Override
	public IBuildId getBuildId() throws PropertyException, DebugException {
		return getProperty(BUILD_ID);
	}

	@Override
	public boolean hasBuildId() throws DebugException {
		return contains(BUILD_ID);
	}

	@Override
	public void setBuildId(IBuildId buildId) throws PropertyException, DebugException {
		setProperty(BUILD_ID, buildId);
	}


	@Override
	public ByteOrder getByteOrder() throws PropertyException, DebugException {
		// This throws when no byte order is set here or on a linked symbol. There is no default
		// order.
		return getProperty(BYTE_ORDER);
	}


	@Override
	public boolean hasByteOrder() throws PropertyException, DebugException {
		return contains(BYTE_ORDER);
	}


	@Override
	public void setByteOrder(ByteOrder byteOrder) throws PropertyException, DebugException {
		setProperty(BYTE_ORDER, byteOrder);
	}

	@Override
	public ISymbolDeletionCallback getOnDeletion() throws PropertyException, DebugException {
		// This throws when no deletion callback is set here or on a linked symbol. Check
		// hasOnDeletion first.
		return getProperty(ON_DELETE);
	}


	@Override
	public boolean hasOnDeletion() throws PropertyException, DebugException {
		return contains(ON_DELETE);
	}


	@Override
	public void setOnDeletion(ISymbolDeletionCallback callback) throws PropertyException, DebugException {
		setProperty(ON_DELETE, callback);
	}

	@Override
	public DisplayFormat getPreferedDisplayFormat() throws PropertyException, DebugException {
		// This throws when no display format is set here or on a linked symbol. Check
		// hasPreferedDisplayFormat first.
		return getProperty(DISPLAY_FORMAT);
	}

	@Override
	public boolean hasPreferedDisplayFormat() throws PropertyException, DebugException {
		return contains(DISPLAY_FORMAT);
	}

	@Override
	public void setPreferedDisplayFormat(DisplayFormat value) throws PropertyException, DebugException {
		setProperty(DISPLAY_FORMAT, value);
	}
}
