/*
 * Builds symbol-table fixtures for tests: base, derived, structured, array, enum and function type
 * symbols, plus variables whose values are either held inline as bytes or written into target
 * memory through the connection. Type names given as strings go through getType, which reuses a
 * base type already in the table or defines one from two static maps of encodings and bit sizes.
 * Variables flow from a Number or byte array through createVariable, which picks a location
 * description: inline bytes, one address, or a list of addresses. Every symbol is made through the
 * table's symbol factory, mostly under the table root, and all methods share one table, symbol
 * context and execution context.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.connection.dummy.DummyConnection;
import com.belbelio.debug.core.engine.connection.dummy.DummyExecutionContext;
import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.engine.expreval.dataaccess.BitfieldLocation;
import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationFactory;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationValue;
import com.belbelio.debug.core.interfaces.Float16;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.expressions.ILocationFactory;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.IArrayTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IBaseTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IClassTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ICodeObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.IConstTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IDataObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.IEnumerationTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IEnumeratorSymbol;
import com.belbelio.debug.core.interfaces.symbols.IExpressionDescription;
import com.belbelio.debug.core.interfaces.symbols.IFunctionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFunctionTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ILocationDescription;
import com.belbelio.debug.core.interfaces.symbols.IMemberLocationDescription;
import com.belbelio.debug.core.interfaces.symbols.IMemberSymbol;
import com.belbelio.debug.core.interfaces.symbols.IObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.IParameterSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPointerToMemberTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPointerTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IReferenceTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRestrictTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStructTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStructuredTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISubrangeTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypedefSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUnionTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVariableSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVolatileTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.AddressARM32Virtual;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.ByteManipulator;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Symbol test helper
 * 
 */
public class SymbolTestHelper {

	/**
	 * Table whose factory creates every symbol and whose root is the default parent scope.
	 */
	private final ISymbolTable table;
	/**
	 * Symbol context used for size evaluation, base-type lookup and memory writes through its
	 * connection.
	 */
	private final ISymbolContext context;
	/**
	 * Execution context taken from the symbol context at construction; passed to every
	 * readTypedAsLong call that turns a size description into a number.
	 */
	private IExecutionContext execContext;

	/**
	 * Encodings for the base types getType may define, keyed by the same names as baseTypeSizes; a
	 * name missing here makes getType throw.
	 */
	private static Map<String, Encoding> baseTypeEncodings = new HashMap<String, Encoding>();
	/**
	 * Sizes in bits for the same names, filled in the static block; e.g. "int" and "long" are 32,
	 * "long long" and "long double" are 64, "void" is 0.
	 */
	private static Map<String, Integer> baseTypeSizes;
	static {
		baseTypeEncodings.put("bool", Encoding.BOOLEAN);
		// Plain "char" is given the unsigned character encoding, the same as "unsigned char".
		baseTypeEncodings.put("char", Encoding.UNSIGNED_CHAR);
		baseTypeEncodings.put("double", Encoding.FLOAT);
		baseTypeEncodings.put("float", Encoding.FLOAT);
		// "__fp16" is marked FLOAT here, and defineBaseTypeSymbol also sets its half-precision
		// sub-encoding.
		baseTypeEncodings.put("__fp16", Encoding.FLOAT);
		baseTypeEncodings.put("int", Encoding.SIGNED);
		baseTypeEncodings.put("__int128", Encoding.SIGNED);
		baseTypeEncodings.put("long", Encoding.SIGNED);
		baseTypeEncodings.put("long double", Encoding.FLOAT);
		baseTypeEncodings.put("long long", Encoding.SIGNED);
		baseTypeEncodings.put("char*", Encoding.UNSIGNED);
		baseTypeEncodings.put("short", Encoding.SIGNED);
		baseTypeEncodings.put("unsigned char", Encoding.UNSIGNED_CHAR);
		baseTypeEncodings.put("unsigned int", Encoding.UNSIGNED);
		baseTypeEncodings.put("unsigned __int128", Encoding.UNSIGNED);
		baseTypeEncodings.put("unsigned long", Encoding.UNSIGNED);
		baseTypeEncodings.put("unsigned long long", Encoding.UNSIGNED);
		baseTypeEncodings.put("unsigned short", Encoding.UNSIGNED);
		baseTypeEncodings.put("signed char", Encoding.SIGNED_CHAR);
		baseTypeEncodings.put("void", Encoding.UNSIGNED);

		baseTypeSizes = new HashMap<String, Integer>();
		// Sizes are bits, not bytes: defineBaseTypeSymbol passes these numbers straight into the
		// size description.
		baseTypeSizes.put("bool", 8);
		baseTypeSizes.put("char", 8);
		baseTypeSizes.put("double", 64);
		baseTypeSizes.put("float", 32);
		baseTypeSizes.put("__fp16", 16);
		baseTypeSizes.put("int", 32);
		baseTypeSizes.put("__int128", 128);
		baseTypeSizes.put("long", 32);
		baseTypeSizes.put("long double", 64);
		baseTypeSizes.put("long long", 64);
		baseTypeSizes.put("char*", 32);
		baseTypeSizes.put("short", 16);
		baseTypeSizes.put("unsigned char", 8);
		baseTypeSizes.put("unsigned int", 32);
		baseTypeSizes.put("unsigned __int128", 128);
		baseTypeSizes.put("unsigned long", 32);
		baseTypeSizes.put("unsigned long long", 64);
		baseTypeSizes.put("unsigned short", 16);
		baseTypeSizes.put("signed char", 8);
		baseTypeSizes.put("void", 0);
	}

	/**
	 * Builds a self-contained helper on a new DummyConnection with execution context 0, taking
	 * both table and context from that connection's symbol context.
	 */
	public SymbolTestHelper() throws DebugException {
		this(new DummyConnection().getSymbolContext(new DummyExecutionContext(0)));
	}

	/**
	 * The execution context is fetched once here and cached; later size evaluations use this
	 * cached value rather than asking the context again.
	 */
	public SymbolTestHelper(ISymbolTable table, ISymbolContext context) throws DebugException {
		this.table = table;
		this.context = context;
		this.execContext = context.getExecutionContext();
	}

	/**
	 * Uses the context's own symbol table, so the factory used here and the table searched by
	 * getType are the same.
	 */
	public SymbolTestHelper(ISymbolContext context) throws DebugException {
		this(context.getSymbolTable(), context);
	}

	public ISymbolContext getSymbolContext() {
		return this.context;
	}

	/**
	 * Resolves a base type by name, creating it on first use when the table has none.
	 */
	public ITypeSymbol getType(String baseType) throws DebugException {
		// Searches context.getSymbolTable() rather than the table field; in the other constructors
		// the two may differ.
		ITypeSymbol symbol = SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), baseType);
		if (symbol == null) {
			// Only names in baseTypeEncodings can be defined; any other name not already in the
			// table, such as "uint8_t", raises UNKNOWN_TYPE.
			if (!baseTypeEncodings.containsKey(baseType)) {
				throw new DebugException(Messages.UNKNOWN_TYPE.format(baseType));
			}
			// Example: "short" gives Encoding.SIGNED and 16 bits, so a 16-bit signed base type is
			// created under the root.
			symbol = this.defineBaseTypeSymbol(baseTypeEncodings.get(baseType), baseType, baseTypeSizes.get(baseType));
		}
		return symbol;
	}

	/**
	 * Wraps a base type in a const type named after it; e.g. "int" gives a const type called
	 * "const_int" whose base is the int symbol.
	 */
	public ITypeSymbol getConstType(String baseType) throws DebugException {
		ITypeSymbol ts = getType(baseType);
		return getConstType("const_" + ts.getName(), ts);
	}

	/**
	 * Delegates pointer creation to SymbolUtil.getPointer after resolving the pointee name through
	 * getType.
	 */
	public ITypeSymbol getPointerType(String baseType) throws DebugException {
		return SymbolUtil.getPointer(this.getType(baseType), context);
	}

	public ITypeSymbol getPointerType(ITypeSymbol baseType) throws DebugException {
		return SymbolUtil.getPointer(baseType, context);
	}

	/**
	 * The pointee is a base type resolved by name; containingType is the structured type that owns
	 * the member.
	 */
	public ITypeSymbol getPointerToMemberType(String baseType, ITypeSymbol containingType) throws DebugException {
		return SymbolUtil.getPointerToMember(this.getType(baseType), containingType, context);
	}

	public ITypeSymbol getPointerToMemberType(ITypeSymbol type, ITypeSymbol containingType) throws DebugException {
		return SymbolUtil.getPointerToMember(type, containingType, context);
	}

	public ITypeSymbol getTypedefType(String typeName, String baseType) throws DebugException {
		return getTypedefType(typeName, getType(baseType));
	}

	/**
	 * Creates a reference type with the given name over a base type resolved through getType.
	 */
	public ITypeSymbol getReferenceType(String typeName, String baseType) throws DebugException {
		return getReferenceType(typeName, getType(baseType));
	}

	public ITypeSymbol getReferenceType(String typeName, ITypeSymbol type) throws DebugException {
		return table.getSymbolFactory().createReferenceTypeSymbol(table.getRootSymbol(), typeName, type, null);
	}

	/**
	 * Builds a variable of reference type whose stored value is the target variable's address.
	 * When addr is non-null, that value is also written to memory there.
	 */
	public ISymbol getReferenceVariable(String name, IVariableSymbol target, IAddress addr) throws DebugException {
		ITypeSymbol targetType = target.getType();
		// Evaluates the target's location to get its address, so the target must have been created
		// with an address and not as an inline value.
		IAddress targetAddr = target.getLocation(context, targetType).getLocation().getAddress();
		// The reference type is named "reference_to_" plus the target type name, e.g.
		// "reference_to_int". The Long value goes through the Number overload, which encodes it at
		// the reference type's size.
		return createVariable(name, getReferenceType("reference_to_" + targetType.getName(), targetType), Long.valueOf(targetAddr.getAddress()), addr);
	}

	public ITypeSymbol getTypedefType(String typeName, ITypeSymbol type) throws DebugException {
		return table.getSymbolFactory().createTypedefSymbol(table.getRootSymbol(), typeName, type);
	}

	public ITypeSymbol getConstType(String typeName, ITypeSymbol type) throws DebugException {
		return table.getSymbolFactory().createConstTypeSymbol(table.getRootSymbol(), typeName, type);
	}

	public ITypeSymbol getVolatileType(String typeName, ITypeSymbol type) throws DebugException {
		return table.getSymbolFactory().createVolatileTypeSymbol(table.getRootSymbol(), typeName, type);
	}

	/**
	 * Creates the base type under the root with a constant size description of the given bit
	 * count.
	 */
	private ITypeSymbol defineBaseTypeSymbol(Encoding encoding, String name, long size) throws DebugException {
		IBaseTypeSymbol symbol = table.getSymbolFactory().createBaseTypeSymbol(table.getRootSymbol(), name, encoding,
				ExpressionEvaluatorFactory.createIntExpressionDescription(size));
		// Half-precision values need the IEEE754R sub-encoding, which createVariable also uses to
		// encode 16-bit floats.
		if (name.equals("__fp16")) {
			symbol.setFloatSubEncoding(Float16.IEEE754R);
		}
		return symbol;
	}

	/**
	 * Members are name/type pairs where each type is either a base-type name or an ITypeSymbol,
	 * e.g. "a", "char", "b", myType. Layout is done by getStructureTypeImpl.
	 */
	public ITypeSymbol getStructureType(String typeName, Object... members) throws DebugException {
		// 28 is the symbol kind for a struct type
		return getStructureTypeImpl(SymbolKinds.STRUCTURE_TYPE, typeName, members);
	}

	/**
	 * Bitfields Struct type example: getBitfieldsStructType("unsigned int", "mode", 3, "nlink", 3);
	 */
	public ITypeSymbol getBitfieldsStructType(String type, Object... fields) throws DebugException {
		// Resolves the storage type by name and builds the bitfield struct with it.
		return getBitfieldsStructType(getType(type), fields);
	}

	/**
	 * Each field is a name followed by a width in bits. Fields are packed from bit 0 upward with
	 * no gaps, all inside one container of the given storage type. The struct is always named
	 * "structType" and created under the root.
	 */
	public ITypeSymbol getBitfieldsStructType(ITypeSymbol type, Object... fields) throws DebugException {
		// fields are name/bit-width pairs, e.g. "mode", 3, "nlink", 3
		ITypeSymbol struct = table.getSymbolFactory().createStructTypeSymbol(table.getRootSymbol(), "structType");
		// The struct's container is fixed at 32 bits whatever storage type is passed, matching the
		// four bytes getBitfieldsVariable supplies.
		struct.setContainerSizeInBits(ExpressionEvaluatorFactory.createIntExpressionDescription(32));
		// Running bit position; after the fields "mode", 3, "nlink", 3 it moves 0 -> 3 -> 6.
		int offset = 0;
		// Pairs are read two at a time, so an odd-length fields array fails on fields[i + 1]. A
		// width that is not an Integer fails the cast.
		for (int i = 0; i < fields.length; i += 2) {
			String name = (String) fields[i];
			int size = (int) (Integer) fields[i + 1];
			// Copied into a final local because the anonymous class below can only capture
			// effectively final variables, and offset keeps changing.
			final int _offset = offset;
			// On each evaluation, builds the member value as a bitfield slice of the whole storage
			// unit found at the struct's base location.
			IMemberLocationDescription memberLocation = new IMemberLocationDescription() {
				@Override
				public IExpressionValue evaluate(ISymbolContext context, IExpressionValue baseLocation)
						throws DebugException, TargetException {
					IExpressionValueFactory factory = new ExpressionLocationFactory();
					// Size of the storage type in bits, used as both the container size and the
					// element size, so the element covers the full unit.
					long containerSize = SymbolUtil.getSymbolSize(type, getSymbolContext());
					// Element at offset 0 of the base location, i.e. the whole storage word that
					// holds every field.
					IExpressionValue anonObject = factory.createElementLocation(context, type, containerSize, containerSize, 0, baseLocation, 0);
					Encoding encoding = type.getProperties().getEncoding();
					// The slice is sign-extended only for SIGNED and SIGNED_CHAR encodings. With
					// "unsigned int", a 3-bit field holding 0b111 reads as 7, not -1.
					boolean signed = encoding == Encoding.SIGNED || encoding == Encoding.SIGNED_CHAR;
					// Example: for "nlink" in ("mode", 3, "nlink", 3) the slice starts at bit 3
					// and is 3 bits wide.
					BitfieldLocation loc = new BitfieldLocation(anonObject.getLocation(), _offset, size, signed);
					return new ExpressionValue(context, type, loc);
				}				
			};
			// Each member gets the storage type as its type; its bit size and offset are set just
			// below.
			IMemberSymbol member = table.getSymbolFactory().createMemberSymbol(struct.asScopeSymbol(), name, type, memberLocation);
			member.setContainerSizeInBits(ExpressionEvaluatorFactory.createIntExpressionDescription(32));
			member.setSizeInBits(ExpressionEvaluatorFactory.createIntExpressionDescription(size));
			// Records the same offset the location closure captured in _offset, so the metadata
			// and the evaluated slice agree.
			member.setOffsetInBits(ExpressionEvaluatorFactory.createIntExpressionDescription(offset));
			offset += size;
		}
		return struct;
	}

	/**
	 * Create a Bitfields Variable ex: 
	 * getBitfieldsVariable("mode", addr, "unsigned int", "mode", 3, "nlink", 3);
	 */
	public IVariableSymbol getBitfieldsVariable(String varname, IAddress addr, ITypeSymbol type, Object... fields) throws DebugException {
		// Supplies four zero bytes, one 32-bit container, so all fields start at 0. When addr is
		// non-null those bytes are written there.
		return createVariable(varname, getBitfieldsStructType(type, fields), new byte[4], addr);
	}
	
	/**
	 * Same as the overload above, but resolves the storage type from its name.
	 */
	public IVariableSymbol getBitfieldsVariable(String varname, IAddress addr, String type, Object... fields) throws DebugException {
		return createVariable(varname, getBitfieldsStructType(type, fields), new byte[4], addr);
	}
	
	/**
	 * Lays out the members like getStructureType, as the class symbol kind, and then adds one
	 * inheritance symbol per base class. A null baseClasses adds no inheritance.
	 */
	public IClassTypeSymbol getClassType(String typeName, List<ITypeSymbol> baseClasses, Object... members) throws DebugException {
		// 21 is the symbol kind for a class type
		IClassTypeSymbol classType = this.getStructureTypeImpl(SymbolKinds.CLASS_TYPE, typeName, members).asClassTypeSymbol();
		// Base classes are attached after the members are created, so they come after the members
		// in the class scope.
		if (baseClasses != null) {
			for (ITypeSymbol symbol : baseClasses) {
				table.getSymbolFactory().createInheritanceSymbol(classType.asScopeSymbol(), null, symbol, null);
			}
			return classType;
		}

		return classType;
	}


	/**
	 * Shared layout for structures, classes and aggregates: members are placed back to back in
	 * declaration order, with no alignment padding.
	 */
	private IStructuredTypeSymbol getStructureTypeImpl(int symbolKind, String typeName, Object... members) throws DebugException {
		// The symbol is created through the generic createSymbol with the given kind, then viewed
		// as a structured type; typeName may be null, as createAggregate passes.
		IStructuredTypeSymbol struct = table.getSymbolFactory().createSymbol(table.getRootSymbol(), symbolKind, typeName, null).asTypeSymbol().asStructuredTypeSymbol();
		ITypeSymbol mType = null;
		long offset = 0;
		long structSize = 0;
		// Members are name/type pairs, so the array length must be even.
		for (int i = 0; i < members.length; i += 2) {
			String mName = (String) members[i];
			// A String type is resolved through getType; anything else must already be an
			// ITypeSymbol, or the cast fails.
			if (members[i + 1] instanceof String) {
				mType = getType((String) members[i + 1]);
			} else {
				mType = (ITypeSymbol) members[i + 1];
			}
			// Each member's size is evaluated now, so every member type must already have a size
			// description.
			long size = mType.getSizeInBits(context).readTypedAsLong(execContext);
			// Example: ("a", "char", "b", "int") puts a at bit 0 with size 8, and b at bit 8 with
			// size 32.
			IMemberLocationDescription memberLocation = createMemberLocationDescription(mType, (int) size, (int) offset);
			table.getSymbolFactory().createMemberSymbol(struct.asScopeSymbol(), mName, mType, memberLocation);
			// offset and structSize grow together, so the total equals the sum of member sizes;
			// the example above gives 40 bits.
			offset += size;
			structSize += size;
		}
		// The struct size is the plain sum of member sizes, with no tail padding.
		struct.setSizeInBits(ExpressionEvaluatorFactory.createIntExpressionDescription(structSize));

		return struct;
	}

	/**
	 * Returns a member location that, on evaluation, picks the member's bits out of the enclosing
	 * object's location.
	 */
	private static IMemberLocationDescription createMemberLocationDescription(final ITypeSymbol typeSymbol, final int size, final int containerOffset) {


		return new IMemberLocationDescription() {
			@Override
			public IExpressionValue evaluate(ISymbolContext context, IExpressionValue baseLocation) throws DebugException, TargetException {
				IExpressionValueFactory factory = new ExpressionLocationFactory();
				// The container size comes from the base location at evaluation time. The member's
				// own size and bit offset were fixed when the member was laid out.
				return factory.createElementLocation(context, typeSymbol, baseLocation.getLocation().getContainerSize(), size, containerOffset, baseLocation, 0);
			}
		};
	}

	/**
	 * Builds an unnamed aggregate whose members are given only by type. Each type is a base-type
	 * name or an ITypeSymbol, and each member gets a null name.
	 */
	public ITypeSymbol createAggregate(Object... members) throws DebugException {
		// Turns the types into the name/type pairs getStructureTypeImpl expects; e.g. ("int",
		// "char") becomes (null, "int", null, "char").
		Object[] padded = new Object[members.length * 2];
		int i = 0;
		for (Object member : members) {
			padded[i++] = null;
			padded[i++] = member;
		}

		// Passes null as the type name, so the aggregate symbol is unnamed.
		return getStructureTypeImpl(SymbolKinds.AGGREGATE_TYPE, null, padded);
	}

	/**
	 * Resolves the element type by name, then builds a fixed-length array of it.
	 */
	public IArrayTypeSymbol getArrayType(String baseType, int size) throws DebugException {
		return getArrayType(this.getType(baseType), size);
	}

	/**
	 * Builds an unnamed array under the root with size elements and a subrange carrying only an
	 * upper bound.
	 */
	public IArrayTypeSymbol getArrayType(ITypeSymbol type, int size) throws DebugException {
		IArrayTypeSymbol symbol = table.getSymbolFactory().createArrayTypeSymbol(table.getRootSymbol(), null, type);
		// Total size is the element count times the element size; e.g. 4 ints give 4 * 32 = 128
		// bits.
		symbol.setSizeInBits(ExpressionEvaluatorFactory.createIntExpressionDescription(size * SymbolUtil.getSymbolSize(type, this.context)));
		ISubrangeTypeSymbol subrangeSymbol = table.getSymbolFactory().createSubrangeTypeSymbol(symbol.asScopeSymbol(), null);
		// Sets only the upper bound, size - 1, leaving the lower bound unset; size 4 gives 3, and
		// size 0 gives -1.
		subrangeSymbol.setUpperBound(ExpressionEvaluatorFactory.createIntExpressionDescription(size - 1));
		return symbol;
	}

	/**
	 * Creates a base-type variable whose value is held inline rather than at an address.
	 */
	public IVariableSymbol createVariable(String name, String baseType, Number value) throws DebugException {
		return createVariable(name, getType(baseType), value, null);
	}

	public IVariableSymbol createVariable(String name, String baseType, Number value, IAddress address) throws DebugException {
		return createVariable(name, getType(baseType), value, address);
	}

	public IVariableSymbol createVariable(String name, ITypeSymbol type, Number value) throws DebugException {
		return createVariable(name, type, value, null);
	}
	
	/**
	 * Encodes a number as bytes fitting the type, then defers to the byte-array overload. Floats
	 * are encoded by their bit size and integers by truncating to their bit size.
	 */
	public IVariableSymbol createVariable(String name, ITypeSymbol type, Number value, IAddress address) throws DebugException {

		byte[] data = null;
		// The float path is taken only when the type has an encoding and that encoding is FLOAT;
		// pointers, structs and other types take the integer path.
		if (type.getProperties().hasEncoding() && type.getProperties().getEncoding() == Encoding.FLOAT) {
			// Example: "__fp16" (16 bits) uses IEEE754R half precision, "float" (32) single
			// precision, and "double" or "long double" (64) double precision. Any other float
			// width throws.
			if (type.getSizeInBits(context).readTypedAsLong(this.execContext) == 16) {
				data = Float16.IEEE754R.floatToBytes(value.floatValue());
			} else if (type.getSizeInBits(context).readTypedAsLong(this.execContext) == 32) {
				data = ByteManipulator.bytesFromFloat(value.floatValue());
			} else if (type.getSizeInBits(context).readTypedAsLong(this.execContext) == 64) {
				data = ByteManipulator.bytesFromDouble(value.doubleValue());
			} else {
				throw new DebugException(Messages.UNKNOWN_TYPE.format(type.toString()));
			}
		} else {
			// The integer path uses longValue(), so a fractional Number is truncated here before
			// the bytes are built.
			long v = value.longValue();
			// Symbol size in bits, compared against 8, 16, 32 and 64 below.
			long size = SymbolUtil.getSymbolSize(type, context);
			// Example: value 0x1FF as a "char" keeps only the low byte, 0xFF.
			if (size == 8) {
				data = new byte[] { (byte) (v & 0xFF) };
			} else if (size == 16) {
				data = ByteManipulator.bytesFromShort((short) v);
			} else if (size == 32) {
				data = ByteManipulator.bytesFromInt((int) v);
			} else if (size == 64) {
				data = ByteManipulator.bytesFromLong(v);
			} else {
				// Widths other than 8, 16, 32 and 64, such as "__int128" (128 bits), get zero
				// bytes and ignore value; "void" (0 bits) gets an empty array.
				data = new byte[(int) (size / 8)];
			}
		}
		// With a null address the bytes stay inline; otherwise they are written to memory at that
		// address.
		return createVariable(name, type, data, address);
	}

	public IVariableSymbol createVariable(String name, ITypeSymbol type, byte[] data) throws DebugException {
		return createVariable(name, type, data, (IAddress)null);
	}
	
	public IVariableSymbol createVariable(String name, String baseType, byte[] data) throws DebugException {
		return createVariable(name, getType(baseType), data, (IAddress)null);
	}
	
	/**
	 * Gives the variable zero bytes of the type's size, spread over the listed addresses; e.g. a
	 * 32-bit type gets four zero bytes.
	 */
	public IVariableSymbol createVariable(String name, ITypeSymbol type, List<IAddress> addresses) throws DebugException {
		long size = SymbolUtil.getSymbolSize(type, context);
		// The bit size is divided by 8 to get a byte count, so a size that is not a multiple of 8
		// rounds down.
		return createVariable(name, type, new byte[(int) size/8], addresses);
	}

	/**
	 * Wraps one address in a singleton list, or keeps null, so the list overload decides where the
	 * value lives.
	 */
	public IVariableSymbol createVariable(String name, ITypeSymbol type, byte[] data, IAddress address) throws DebugException {
		return createVariable(name, type, data, address == null ? null : Collections.singletonList(address));
	}

	/**
	 * Picks the variable's location from the address list: null means the data is held in the
	 * symbol, one address means memory at that address, and several mean a location list.
	 */
	public IVariableSymbol createVariable(String name, ITypeSymbol type, byte[] data, List<IAddress> addresses) throws DebugException {
		ILocationDescription location;
		// No address: the value is evaluated from data itself, read as BE8 bytes.
		if(addresses == null) {
			location = createLocationValueDescription(type, data);
		} else if(addresses.size() == 1) {
			location = createLocationValueDescription(type, addresses.get(0), SymbolUtil.getSymbolSize(type, context));
			// The write goes through the connection's data memory access for the helper's
			// execution context, before the symbol is created.
			context.getConnection().getDataMemoryAccess().writeMemory(context.getExecutionContext(), addresses.get(0), data);
		} else {
			// With several addresses, each piece is given the type's full bit size and data is not
			// written to memory.
			long size = type.getSizeInBits(context).readTypedAsLong(this.execContext);		
			location = createLocationValueDescription(addresses, size);
		}

		// Every variable built this way is created under the table root.
		return table.getSymbolFactory().createVariableSymbol(table.getRootSymbol(), name, type, location);
	}

	/**
	 * Creates a base-type variable with a null location description.
	 */
	public IVariableSymbol createVariable(String name, String baseType) throws DebugException {
		return createVariable(name, getType(baseType));
	}
	
	/**
	 * Passes a null location, for tests that need a declared variable without any value or
	 * storage.
	 */
	public IVariableSymbol createVariable(String name, ITypeSymbol type) throws DebugException {
		return table.getSymbolFactory().createVariableSymbol(table.getRootSymbol(), name, type, null);
	}
	
	/**
	 * Writes data to addr, then creates an inline pointer variable whose value is that address.
	 */
	public IVariableSymbol createPointerVariable(String name, String baseType, IAddress addr, byte[] data) throws DebugException {
		ITypeSymbol type = getPointerType(baseType);

		// Memory is written before the pointer exists, so dereferencing the variable reads data.
		context.getConnection().getDataMemoryAccess().writeMemory(context.getExecutionContext(), addr, data);
		// The pointer value is the address as a number, measured from ARM32 virtual address 0; it
		// is encoded at the pointer type's size by the Number overload.
		return createVariable(name, type, Long.valueOf(addr.offsetFrom(new AddressARM32Virtual(0))));
	}

	/**
	 * Like the name-based overload, but data may be null to point at memory that is left
	 * unwritten.
	 */
	public IVariableSymbol createPointerVariable(String name, ITypeSymbol type, IAddress addr, byte[] data) throws DebugException {
		ITypeSymbol pointerType = getPointerType(type);

		if (data != null) {
			context.getConnection().getDataMemoryAccess().writeMemory(context.getExecutionContext(), addr, data);
		}
		
		// The pointer variable is held inline with the numeric address as its value, as above.
		return createVariable(name, pointerType, Long.valueOf(addr.offsetFrom(new AddressARM32Virtual(0))));
	}

	/**
	 * Location for a value split across several addresses, each holding a piece of sizeInBits
	 * bits.
	 */
	private static ILocationDescription createLocationValueDescription(final List<IAddress> addresses, final long sizeInBits) {
		return new ILocationDescription() {
			@Override
			public IExpressionValue evaluate(ISymbolContext context, ITypeSymbol type) throws DebugException, TargetException {
				ILocationFactory locFactory = new LocationFactory();
				List<ILocation> locations = new ArrayList<ILocation>();
				// The address locations are rebuilt on every evaluation, using the evaluating
				// context's execution context and connection.
				for(IAddress address : addresses) {
					locations.add(locFactory.createAddressLocation(context.getExecutionContext(), context.getConnection(), sizeInBits, sizeInBits, 0, address));
				}
				// The pieces are combined into one location list whose size is sizeInBits.
				ILocation loc = locFactory.createLocationList(sizeInBits, sizeInBits, 0, locations);
				return new ExpressionValue(context, type, loc);
			}
		};
	}
	
	/**
	 * Creates a function under the root with no address range.
	 */
	public IFunctionSymbol createFunction(String name, ITypeSymbol returnType, Object... params) throws DebugException {
		return createFunction(name, null, returnType, params);
	}
	
	/**
	 * Parameters are type/name pairs, with the type first, the reverse of struct members; e.g.
	 * ("int", "x", myType, "p"). A null returnType leaves the function's type unset.
	 */
	public IFunctionSymbol createFunction(String name, IAddressRange range, ITypeSymbol returnType, Object... params) throws DebugException {
		// A null range gives a null range list; otherwise the single range is wrapped in a list.
		List<IAddressRange> ranges = range == null ? null : Collections.singletonList(range);
		IFunctionSymbol f = table.getSymbolFactory().createFunctionSymbol(table.getRootSymbol(), name, ranges);
		
		if(returnType != null) {
			f.setType(returnType);
		}

		ITypeSymbol type;
		IParameterSymbol paramSymbol;
		// params must have even length: index i is the type and i + 1 the name.
		for (int i = 0; i < params.length; i += 2) {
			// The parameter is created before its type is resolved, so getType can still throw
			// after the parameter already exists.
			paramSymbol = table.getSymbolFactory().createParameterSymbol(f, (String) params[i + 1], null);

			// A String type is resolved through getType; otherwise params[i] must already be an
			// ITypeSymbol.
			type = params[i] instanceof String ? getType((String) params[i]) : (ITypeSymbol) params[i];
			paramSymbol.setType(type);
		}

		return f;
	}

	/**
	 * Same as the range overload but under the given scope and with no address range; parameters
	 * are again type/name pairs.
	 */
	public IFunctionSymbol createFunction(IScopeSymbol root, String name, ITypeSymbol returnType, Object... params) throws DebugException {
		IFunctionSymbol f = table.getSymbolFactory().createFunctionSymbol(root, name, null);
		if(returnType != null) {
			f.setType(returnType);
		}

		ITypeSymbol type;
		IParameterSymbol paramSymbol;
		for (int i = 0; i < params.length; i += 2) {
			paramSymbol = table.getSymbolFactory().createParameterSymbol(f, (String) params[i + 1], null);

			type = params[i] instanceof String ? getType((String) params[i]) : (ITypeSymbol) params[i];
			paramSymbol.setType(type);
		}

		return f;
	}

	/**
	 * Builds a function type rather than a function, attaching parameters to its scope view;
	 * parameters are type/name pairs as in createFunction.
	 */
	public IFunctionTypeSymbol createFunctionType(IScopeSymbol root, String name, ITypeSymbol returnType, Object... params) throws DebugException {
		IFunctionTypeSymbol f = table.getSymbolFactory().createFunctionTypeSymbol(root, name);
		if(returnType != null) {
			f.setType(returnType);
		}

		ITypeSymbol type;
		IParameterSymbol paramSymbol;
		for (int i = 0; i < params.length; i += 2) {
			paramSymbol = table.getSymbolFactory().createParameterSymbol(f.asScopeSymbol(), (String) params[i + 1], null);

			type = params[i] instanceof String ? getType((String) params[i]) : (ITypeSymbol) params[i];
			paramSymbol.setType(type);
		}

		return f;
	}

	/**
	 * Creates the enumeration under the table root.
	 */
	public IEnumerationTypeSymbol createEnumerationType(String name, String baseType, String... names) throws DebugException {
		return createEnumerationType(table.getRootSymbol(), name, baseType, names);
	}

	/**
	 * Builds an enumeration sized like baseType. The given names become enumerators numbered from
	 * 0 in order, e.g. "RED", "GREEN" become 0 and 1.
	 */
	public IEnumerationTypeSymbol createEnumerationType(IScopeSymbol root, String name, String baseType, String... names) throws DebugException {
		IEnumerationTypeSymbol enumType = table.getSymbolFactory().createEnumerationTypeSymbol(root, name, null);
		ITypeSymbol type = getType(baseType);
		// The base type's size is used for both the enumeration's size and its container size.
		int size = (int) type.getSizeInBits(context).readTypedAsLong(execContext);
		enumType.setSizeInBits(ExpressionEvaluatorFactory.createIntExpressionDescription(size));
		enumType.setContainerSizeInBits(ExpressionEvaluatorFactory.createIntExpressionDescription(size));
		enumType.setType(type);

		// Looks up "int" in the table without calling getType, so it is not defined here if it is
		// missing.
		ISymbol intSymbol = SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "int");
		for (int j = 0; j < names.length; j++) {
			IEnumeratorSymbol enumeratorType = table.getSymbolFactory().createEnumeratorSymbol(enumType.asScopeSymbol(), names[j], null);
			// Each enumerator's value is its index j as 4 bytes held inline and read back as BE8.
			ILocationDescription location = createLocationValueDescription(intSymbol, ByteManipulator.bytesFromInt(j));
			enumeratorType.setLocation(location);
		}

		return enumType;
	}

	/**
	 * Creates an object symbol covering one range of length units starting at start, with its base
	 * address set to start.
	 */
	public IObjectSymbol createObjectSymbol(String name, IAddress start, long length) throws DebugException {
		List<IAddressRange> ranges = new ArrayList<IAddressRange>();
		ranges.add(AddressRangeFactory.getAddressRange(start, length));
		IObjectSymbol symbol = table.getSymbolFactory().createObjectSymbol(table.getRootSymbol(), name, ranges);
		symbol.setBaseAddress(start);
		return symbol;
	}

	/**
	 * Same single-range, base-address setup as createObjectSymbol, but for a data object.
	 */
	public IDataObjectSymbol createDataObjectSymbol(String name, IAddress start, long length) throws DebugException {
		List<IAddressRange> ranges = new ArrayList<IAddressRange>();
		ranges.add(AddressRangeFactory.getAddressRange(start, length));
		IDataObjectSymbol symbol = table.getSymbolFactory().createDataObjectSymbol(table.getRootSymbol(), name, ranges);
		symbol.setBaseAddress(start);
		return symbol;
	}	
	
	/**
	 * Creates a struct under the table root from named member types, with optional base classes.
	 */
	public ITypeSymbol createStructTypeSymbol(String name, List<ITypeSymbol> baseClasses, TupleList<String, ITypeSymbol> members) throws DebugException {
		return createStructTypeSymbol(table.getRootSymbol(), name, baseClasses, members);
	}

	public IClassTypeSymbol createClassTypeSymbol(String name, List<ITypeSymbol> baseClasses, TupleList<String, ITypeSymbol> members) throws DebugException {
		return createClassTypeSymbol(table.getRootSymbol(), name, baseClasses, members);
	}

	public IUnionTypeSymbol createUnionSymbol(String name, List<ITypeSymbol> baseClasses, TupleList<String, ITypeSymbol> members) throws DebugException {
		return createUnionSymbol(table.getRootSymbol(), name, baseClasses, members);
	}

	/**
	 * Members are name/type pairs, where a String type is resolved through getType. They are
	 * gathered into a TupleList, and the union is created with no base classes.
	 */
	public IUnionTypeSymbol createUnionSymbol(String name, Object... members) throws DebugException {
		TupleList<String, ITypeSymbol> list = new TupleList<String, ITypeSymbol>();
		// Pairs are read two at a time, so the members array must have even length.
		for (int i = 0; i < members.length; i += 2) {
			if (members[i + 1] instanceof String) {
				list.add((String) members[i], getType((String) members[i + 1]));
			} else {
				list.add((String) members[i], (ITypeSymbol) members[i + 1]);
			}
		}
		return createUnionSymbol(name, null, list);
	}
	
	/**
	 * Creates the struct symbol in the given scope, then adds inheritance and members through
	 * createContainerSymbol.
	 */
	public IStructTypeSymbol createStructTypeSymbol(IScopeSymbol root, String name, List<ITypeSymbol> baseClasses, TupleList<String, ITypeSymbol> members)
			throws DebugException {
		IStructTypeSymbol symbol = table.getSymbolFactory().createStructTypeSymbol(root, name);
		return createContainerSymbol(symbol, baseClasses, members).asStructTypeSymbol();
	}

	public IClassTypeSymbol createClassTypeSymbol(IScopeSymbol root, String name, List<ITypeSymbol> baseClasses, TupleList<String, ITypeSymbol> members)
			throws DebugException {
		IClassTypeSymbol symbol = table.getSymbolFactory().createClassTypeSymbol(root, name);
		return createContainerSymbol(symbol, baseClasses, members).asClassTypeSymbol();
	}

	public IUnionTypeSymbol createUnionSymbol(IScopeSymbol root, String name, List<ITypeSymbol> baseClasses, TupleList<String, ITypeSymbol> members)
			throws DebugException {
		IUnionTypeSymbol symbol = table.getSymbolFactory().createUnionTypeSymbol(root, name);
		return createContainerSymbol(symbol, baseClasses, members).asUnionTypeSymbol();
	}	
	

	/**
	 * Shared by struct, class and union creation: it adds inheritance symbols first, then members
	 * in list order.
	 */
	private IStructuredTypeSymbol createContainerSymbol(IStructuredTypeSymbol containerType, List<ITypeSymbol> baseClasses, TupleList<String, ITypeSymbol> children)
			throws DebugException {
		// A null baseClasses list adds no inheritance symbols.
		if (baseClasses != null) {
			for (ITypeSymbol symbol : baseClasses) {
				table.getSymbolFactory().createInheritanceSymbol(containerType.asScopeSymbol(), null, symbol, null);
			}
		}

		// Members are laid back to back by their evaluated sizes; e.g. "x" int and "y" short go at
		// bits 0 and 32.
		int offset = 0;
		for (Tuple<String, ITypeSymbol> child : children) {
			// Each member type must have a size description that evaluates to a number.
			long size = child.tb.getSizeInBits(context).readTypedAsLong(execContext);
			IMemberLocationDescription memberLocation = createMemberLocationDescription(child.tb, (int) size, offset);
			table.getSymbolFactory().createMemberSymbol(containerType.asScopeSymbol(), child.ta, child.tb, memberLocation);
			offset += size;
		}

		return containerType;
	}

	/**
	 * Creates the named array type under the table root.
	 */
	public ITypeSymbol createArrayTypeSymbol(String name, ITypeSymbol type, int entries) throws DebugException {
		return createArrayTypeSymbol(table.getRootSymbol(), name, type, entries);
	}

	/**
	 * Builds a named array type. With entries above 0 it also sets a total size and bounds 0 to
	 * entries - 1; with 0 or fewer those are left unset.
	 */
	public IArrayTypeSymbol createArrayTypeSymbol(IScopeSymbol root, String name, ITypeSymbol type, int entries) throws DebugException {
		IArrayTypeSymbol arrayType = table.getSymbolFactory().createArrayTypeSymbol(root, name, null);
		arrayType.setType(type);
		// With 0 entries or fewer, the array has only its element type, with no size and no
		// subrange.
		if (entries > 0) {

			// "int" is looked up without calling getType, so it is not defined here if absent from
			// the table.
			ITypeSymbol intSymbol = SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "int");
			long entrySize = SymbolUtil.getSymbolSize(type, context);
			ExpressionLocationFactory locFactory = new ExpressionLocationFactory();
			// The total size is computed once as a 32-bit int value; e.g. 10 ints give 10 * 32 =
			// 320 bits. The product is cast to int.
			final IExpressionValue size = locFactory.createValueLocation(context, intSymbol, 32, 32, 0, ByteManipulator.bytesFromInt((int)(entries * entrySize)));
			arrayType.setSizeInBits(new IExpressionDescription() {
				@Override
				public IExpressionValue evaluate(ISymbolContext context) throws DebugException, TargetException {
					return size;
				}
			});
			// The subrange is created as a child of the array's scope; its bounds follow below.
			ISubrangeTypeSymbol subRange = table.getSymbolFactory().createSubrangeTypeSymbol(arrayType.asScopeSymbol(), null);
			// The lower bound is 0 and the upper bound is entries - 1, both as 32-bit int values
			// fixed at creation.
			IExpressionValue lowerBound = locFactory.createValueLocation(context, intSymbol, 32, 32, 0, ByteManipulator.bytesFromInt(0));
			IExpressionValue upperBound = locFactory.createValueLocation(context, intSymbol, 32, 32, 0, ByteManipulator.bytesFromInt(entries - 1));
			subRange.setLowerBound(new IExpressionDescription() {
				@Override
				public IExpressionValue evaluate(ISymbolContext context) throws DebugException, TargetException {
					return lowerBound;
				}
			});
			subRange.setUpperBound(new IExpressionDescription() {
				@Override
				public IExpressionValue evaluate(ISymbolContext context) throws DebugException, TargetException {
					return upperBound;
				}
			});
		}

		return arrayType;
	}

	/**
	 * Creates an unnamed const type in the given scope.
	 */
	public IConstTypeSymbol createConstType(IScopeSymbol root, ITypeSymbol baseType) throws DebugException {
		return table.getSymbolFactory().createConstTypeSymbol(root, null, baseType);
	}

	public IRestrictTypeSymbol createRestrictType(IScopeSymbol root, ITypeSymbol baseType) throws DebugException {
		return table.getSymbolFactory().createRestrictTypeSymbol(root, null, baseType);
	}

	public IVolatileTypeSymbol createVolatileType(IScopeSymbol root, ITypeSymbol baseType) throws DebugException {
		return table.getSymbolFactory().createVolatileTypeSymbol(root, null, baseType);
	}

	/**
	 * Creates an unnamed pointer type in the given scope, passing null as the factory's last
	 * argument.
	 */
	public IPointerTypeSymbol createPointerType(IScopeSymbol root, ITypeSymbol baseType) throws DebugException {
		return table.getSymbolFactory().createPointerTypeSymbol(root, null, baseType, null);
	}

	/**
	 * The pointed-to type is set after creation, since the factory call here takes only the scope
	 * and name.
	 */
	public IPointerToMemberTypeSymbol createPointerToMemberType(IScopeSymbol root, ITypeSymbol baseType) throws DebugException {
		IPointerToMemberTypeSymbol symbol = table.getSymbolFactory().createPointerToMemberTypeSymbol(root, null);
		symbol.setType(baseType);
		return symbol;
	}

	public IReferenceTypeSymbol createReferenceType(IScopeSymbol root, ITypeSymbol baseType) throws DebugException {
		return table.getSymbolFactory().createReferenceTypeSymbol(root, null, baseType, null);
	}

	/**
	 * Creates a named typedef in the given scope, unlike the other create*Type methods, which
	 * leave their types unnamed.
	 */
	public ITypedefSymbol createTypedef(IScopeSymbol root, String name, ITypeSymbol baseType) throws DebugException {
		return table.getSymbolFactory().createTypedefSymbol(root, name, baseType);
	}

	/**
	 * Creates a code object with one range of length units from start and sets its base address to
	 * start.
	 */
	public ICodeObjectSymbol createCodeObjectSymbol(String name, IAddress start, long length) throws DebugException {
		List<IAddressRange> ranges = new ArrayList<IAddressRange>();
		ranges.add(AddressRangeFactory.getAddressRange(start, length));
		ICodeObjectSymbol symbol = table.getSymbolFactory().createCodeObjectSymbol(table.getRootSymbol(), name, ranges);
		symbol.setBaseAddress(start);

		return symbol;
	}

	/**
	 * Inline location holding value. On evaluation it uses the type passed to evaluate, not the
	 * typeSymbol given here.
	 */
	private static ILocationDescription createLocationValueDescription(final ISymbol typeSymbol, final byte[] value) {
		return new ILocationDescription() {
			@Override
			public String toString() {
				return Arrays.toString(value);
			}

			@Override
			public IExpressionValue evaluate(ISymbolContext context, ITypeSymbol typeSymbol) throws DebugException, TargetException {
				// The size is the byte count times 8 and the bytes are read as BE8; e.g. four
				// bytes give a 32-bit value.
				ILocation loc = new LocationValue(value.length * 8, value, ByteOrder.BE8);
				return new ExpressionValue(context, typeSymbol, loc);
			}
		};
	}
	
	/**
	 * Memory-backed location reading sizeInBits bits at address through the evaluating context's
	 * connection.
	 */
	private ILocationDescription createLocationValueDescription(final ISymbol typeSymbol, final IAddress address, final long sizeInBits) {
		return new ILocationDescription() {
			@Override
			public IExpressionValue evaluate(ISymbolContext context, ITypeSymbol typeSymbol) throws DebugException, TargetException {
				ExpressionLocationFactory locFactory = new ExpressionLocationFactory();
				// Size and container size are both sizeInBits at bit offset 0, so each read covers
				// the whole value at the address.
				return locFactory.createAddressLocation(context, typeSymbol, sizeInBits, sizeInBits, 0, address, context.getConnection());
			}
		};
	}
}
