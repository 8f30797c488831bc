/*
 * Static helpers over the debug symbol tree: building derived types such as pointers and arrays,
 * computing sizes in bits, resolving addresses and names, classifying symbols and types, and
 * listing globals, functions or classes. Most helpers read symbol properties and walk parent or
 * child links through filters from SymbolFilterFactory. getVars drives the listings: it tries a
 * pattern through NameResolver first, otherwise it scans each image's compilation units through an
 * InfoRegexSymbolSelector and adds the image's ELF-level symbols under a null key. The base type
 * map lets differently spelled C type names compare equal.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationValue;
import com.belbelio.debug.core.engine.sources.SourcePosition;
import com.belbelio.debug.core.engine.symbols.filters.NameFilter;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.engine.symbols.namelookup.NameResolver;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IArrayTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IBaseTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IMemberLocationDescription;
import com.belbelio.debug.core.interfaces.symbols.IPointerToMemberTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRootSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISubrangeTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolController;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFactory;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUnspecifiedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.Inlined;
import com.belbelio.debug.core.interfaces.symbols.Language;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.symbols.SymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.SymbolPropertyKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.math.Sets;
import com.belbelio.util.ByteManipulator;
import com.belbelio.util.Tuple;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SymbolUtil {
	
	/**
	 * Exact names that isNumbericType treats as numeric. Matching is by string equality on the
	 * unqualified type's name, so a spelling such as "long int" is not recognised here.
	 */
	private static String[] NUMERIC_BASE_TYPES = {
		"unsigned long",
		"unsigned long long", 
		"unsigned short", 
		"unsigned int",
		"int", 
		"long long", 
		"long", 
		"short", 
		"__fp16", 
		"float", 
		"double", 
		"long double"
	};

	/**
	 * Orders symbols by name; used by selectBestSymbol.
	 */
	private static final SymbolComparator SYMBOL_COMPARATOR = new SymbolComparator<>();
	
	/**
	 * Maps each listed spelling of a C base type, with its words in the listed orders, to one
	 * canonical name; for example "int long signed" and "signed long int" both map to "long".
	 * canonicaliseBaseTypeSymbol reads it and returns null for spellings not listed.
	 */
	private static Map<String, String> baseTypeMap = new HashMap<String, String>();
	static {
		baseTypeMap.put("long unsigned int", "unsigned long");
		baseTypeMap.put("signed short int", "short");
		baseTypeMap.put("int short signed", "short");
		baseTypeMap.put("signed long int long", "long long");
		baseTypeMap.put("long unsigned long int", "unsigned long long");
		baseTypeMap.put("signed long long", "long long");
		baseTypeMap.put("int short", "short");
		baseTypeMap.put("unsigned long long", "unsigned long long");
		baseTypeMap.put("short int", "short");
		baseTypeMap.put("long", "long");
		baseTypeMap.put("short signed int", "short");
		baseTypeMap.put("long unsigned long", "unsigned long long");
		baseTypeMap.put("int long signed", "long");
		baseTypeMap.put("int long long unsigned", "unsigned long long");
		baseTypeMap.put("unsigned long long int", "unsigned long long");
		baseTypeMap.put("signed short", "short");
		baseTypeMap.put("short unsigned", "unsigned short");
		baseTypeMap.put("int signed", "int");
		baseTypeMap.put("int signed long long", "long long");
		baseTypeMap.put("long int signed long", "long long");
		baseTypeMap.put("signed int short", "short");
		baseTypeMap.put("short unsigned int", "unsigned short");
		baseTypeMap.put("long long int", "long long");
		baseTypeMap.put("int", "int");
		baseTypeMap.put("long signed int long", "long long");
		baseTypeMap.put("long int long", "long long");
		baseTypeMap.put("long int unsigned", "unsigned long");
		baseTypeMap.put("unsigned int long long", "unsigned long long");
		baseTypeMap.put("signed int long long", "long long");
		baseTypeMap.put("long long int unsigned", "unsigned long long");
		baseTypeMap.put("unsigned short", "unsigned short");
		baseTypeMap.put("long unsigned", "unsigned long");
		baseTypeMap.put("int long signed long", "long long");
		baseTypeMap.put("int unsigned", "unsigned int");
		baseTypeMap.put("long signed", "long");
		baseTypeMap.put("long signed long", "long long");
		baseTypeMap.put("unsigned int short", "unsigned short");
		baseTypeMap.put("int long", "long");
		baseTypeMap.put("long unsigned int long", "unsigned long long");
		baseTypeMap.put("long int", "long");
		baseTypeMap.put("long long signed int", "long long");
		baseTypeMap.put("long long unsigned", "unsigned long long");
		baseTypeMap.put("long int long unsigned", "unsigned long long");
		baseTypeMap.put("long signed int", "long");
		baseTypeMap.put("signed int long", "long");
		baseTypeMap.put("int unsigned long long", "unsigned long long");
		baseTypeMap.put("unsigned long", "unsigned long");
		baseTypeMap.put("short signed", "short");
		baseTypeMap.put("long long unsigned int", "unsigned long long");
		baseTypeMap.put("unsigned int", "unsigned int");
		baseTypeMap.put("int unsigned long", "unsigned long");
		baseTypeMap.put("unsigned int long", "unsigned long");
		baseTypeMap.put("int signed long", "long");
		baseTypeMap.put("short", "short");
		baseTypeMap.put("long signed long int", "long long");
		baseTypeMap.put("int long long signed", "long long");
		baseTypeMap.put("int unsigned short", "unsigned short");
		baseTypeMap.put("signed int", "int");
		baseTypeMap.put("long int signed", "long");
		baseTypeMap.put("signed long long int", "long long");
		baseTypeMap.put("short int signed", "short");
		baseTypeMap.put("unsigned long int long", "unsigned long long");
		baseTypeMap.put("int long long", "long long");
		baseTypeMap.put("short int unsigned", "unsigned short");
		baseTypeMap.put("long long", "long long");
		baseTypeMap.put("long long signed", "long long");
		baseTypeMap.put("unsigned short int", "unsigned short");
		baseTypeMap.put("unsigned long int", "unsigned long");
		baseTypeMap.put("signed", "int");
		baseTypeMap.put("long int long signed", "long long");
		baseTypeMap.put("int long unsigned long", "unsigned long long");
		baseTypeMap.put("unsigned", "unsigned int");
		baseTypeMap.put("signed long", "long");
		baseTypeMap.put("int long unsigned", "unsigned long");
		baseTypeMap.put("int short unsigned", "unsigned short");
		baseTypeMap.put("long int unsigned long", "unsigned long long");
		baseTypeMap.put("int signed short", "short");
		baseTypeMap.put("signed long int", "long");
		baseTypeMap.put("long long int signed", "long long");
		baseTypeMap.put("char", "char");
		baseTypeMap.put("signed char", "signed char");
		baseTypeMap.put("char signed", "signed char");
		baseTypeMap.put("unsigned char", "unsigned char");
		baseTypeMap.put("char unsigned", "unsigned char");
		baseTypeMap.put("bool", "bool");
		baseTypeMap.put("double", "double");
		baseTypeMap.put("float", "float");
		baseTypeMap.put("__fp16", "__fp16");
		baseTypeMap.put("long double", "long double");
		baseTypeMap.put("double long", "long double");
		baseTypeMap.put("char*", "char*");
		baseTypeMap.put("void", "void");
		baseTypeMap.put("__int128", "__int128");
		baseTypeMap.put("signed __int128", "__int128");
		baseTypeMap.put("__int128 signed", "__int128");
		baseTypeMap.put("unsigned __int128", "unsigned __int128");
		baseTypeMap.put("__int128 unsigned", "unsigned __int128");
	}
	
	/**
	 * Returns the first pointer type among the root symbol's children that matches baseType.
	 * Otherwise it creates one named after the base type plus "*", for example "int*", sized to
	 * the current execution context's pointer size in bits.
	 */
	public static ITypeSymbol getPointer(ITypeSymbol baseType, ISymbolContext context) throws DebugException {
		ISymbolFactory symbolFactory = context.getSymbolTable().getSymbolFactory();
		ISymbol root = context.getSymbolTable().getRootSymbol();
		List<ISymbol> existing = root.findChildSymbols(SymbolFilterFactory.getPointerFilter(baseType));
		if (!existing.isEmpty()) {
			return existing.get(0).asTypeSymbol();
		}
		return symbolFactory.createPointerTypeSymbol(null, baseType.getName() + '*', baseType, ExpressionEvaluatorFactory.createIntExpressionDescription(context.getPointerSizeInBits(context.getExecutionContext())));
	}
	
	public static ITypeSymbol getPointerToVoid(ISymbolContext context) throws DebugException {
		ISymbolFactory symbolFactory = context.getSymbolTable().getSymbolFactory();
		// A fresh unspecified void type is built on each call; it serves only as the base for the
		// pointer lookup or creation.
		ITypeSymbol voidType = symbolFactory.createUnspecifiedTypeSymbol(null, "void");
		return getPointer(voidType, context);
	}

	/**
	 * Follows the same reuse-or-create path as getPointer. A newly created type is placed under
	 * the root symbol, records the containing type and gets the pointer size in bits as its
	 * container size.
	 */
	public static IPointerToMemberTypeSymbol getPointerToMember(ITypeSymbol baseType, ITypeSymbol containingType, ISymbolContext context) throws DebugException {
		ISymbolFactory symbolFactory = context.getSymbolTable().getSymbolFactory();
		IRootSymbol root = context.getSymbolTable().getRootSymbol();
		List<ISymbol> existing = root.findChildSymbols(SymbolFilterFactory.getPointerFilter(baseType));
		if (!existing.isEmpty()) {
			return existing.get(0).asPointerToMemberTypeSymbol();
		}
		IPointerToMemberTypeSymbol pointerType = symbolFactory.createPointerToMemberTypeSymbol(root, baseType.getName() + '*');
		pointerType.setType(baseType);
		pointerType.setContainingType(containingType);
		pointerType.setContainerSizeInBits(ExpressionEvaluatorFactory.createIntExpressionDescription(context.getPointerSizeInBits(context.getExecutionContext())));
		return pointerType;
	}

	/**
	 * Builds a one-dimensional array of size elements under the root symbol, with bounds 0 to
	 * size-1 and a container size of size times the element size in bits. For example, 4 elements
	 * of a 32-bit type give 128 bits and a subrange 0..3.
	 */
	public static IArrayTypeSymbol getArray(ITypeSymbol base, ISymbolContext context, int size) throws DebugException {
		ISymbolFactory symbolFactory = context.getSymbolTable().getSymbolFactory();
		IRootSymbol root = context.getSymbolTable().getRootSymbol();

		IArrayTypeSymbol type = symbolFactory.createArrayTypeSymbol(root, null, base);
		type.setContainerSizeInBits(ExpressionEvaluatorFactory.createIntExpressionDescription(size * getSymbolSize(base, context)));
		
		// The subrange is created as a child of the array type, which is where getArrayBounds and
		// getSymbolSize look for bounds.
		ISubrangeTypeSymbol subrange = symbolFactory.createSubrangeTypeSymbol(type.asScopeSymbol(), null);
		subrange.setLowerBound(ExpressionEvaluatorFactory.createIntExpressionDescription(0L));
		subrange.setUpperBound(ExpressionEvaluatorFactory.createIntExpressionDescription(size-1));
		return type;
	}
	
	/**
	 * Returns what one step of indexing yields: the pointee of a pointer, or for an array with a
	 * single subrange its element type. Any other kind throws IllegalArgumentException.
	 */
	public static ITypeSymbol getArrayElementType(ISymbolContext context, ISymbol symbol) throws DebugException {
		IExecutionContext execContext = context.getExecutionContext();
		
		switch(symbol.getKind()) {
		case SymbolKinds.POINTER_TYPE: {
			return symbol.asPointerTypeSymbol().getType();
		}
		case SymbolKinds.ARRAY_TYPE: {
			
			List<ISymbol> ranges = symbol.findChildSymbols(SymbolFilterFactory.SUBRANGE_TYPE_FILTER);
			int dimensionality = ranges.size();
			// With several subranges the first dimension is peeled off. A new array type keeps the
			// same element type and copies the remaining subranges, with their bounds evaluated
			// now to constants, so int[3][4] yields an array of four ints.
			if (dimensionality > 1) {
				ISymbolFactory factory = context.getSymbolTable().getSymbolFactory();
				IArrayTypeSymbol childType = factory.createArrayTypeSymbol(/* rootSymbol */ null, "faked-up array type", /* baseType */ null);
				childType.setType(symbol.asArrayTypeSymbol().getType());
				for (ISymbol s : ranges.subList(1, ranges.size())) {
					ISubrangeTypeSymbol c = factory.createSubrangeTypeSymbol(childType.asScopeSymbol(), s.getName());
					if (s.asSubrangeTypeSymbol().hasLowerBound()) {
						c.setLowerBound(ExpressionEvaluatorFactory.createIntExpressionDescription(s.asSubrangeTypeSymbol().getLowerBound(context).readTypedAsLong(execContext)));
					}
					if (s.asSubrangeTypeSymbol().hasUpperBound()) {
						c.setUpperBound(ExpressionEvaluatorFactory.createIntExpressionDescription(s.asSubrangeTypeSymbol().getUpperBound(context).readTypedAsLong(execContext)));					
					}
				}
				return childType;				
			}
			return symbol.asArrayTypeSymbol().getType();
		}	
		
		}
		
		throw new IllegalArgumentException();
	}
	
	/**
	 * Size in bits of a type after stripping qualifiers; a null type at either step gives 0. An
	 * explicit size property wins, then a container size, then a size derived from the kind. Kinds
	 * not handled give 0.
	 */
	public static long getSymbolSize(ITypeSymbol type, @Nonnull ISymbolContext context) throws DebugException {
		IExecutionContext execContext = context.getExecutionContext();
		
		if (type == null) {
			return 0;
		}
		type = type.getUnqualifiedType();
		if (type == null) {
			return 0;
		}
		
		if (type.getProperties().hasSizeInBits()) {
			return type.getSizeInBits(context).readTypedAsLong(execContext);
		} else if (type.hasContainerSizeInBits()) {
			return type.getContainerSizeInBits(context).readTypedAsLong(execContext);
		}else {
			switch(type.getKind()) {
			case SymbolKinds.FUNCTION:
			case SymbolKinds.POINTER_TO_MEMBER_TYPE:
			case SymbolKinds.POINTER_TYPE: {
				return context.getPointerSizeInBits(execContext);
			}
			// Only the first subrange is used. With bounds 0 and 9 and a 32-bit element the size
			// is 32 * (9 - 0 + 1) = 320. A missing upper bound counts as a single element.
			case SymbolKinds.ARRAY_TYPE : {
				List<ISymbol> subRanges = type.findChildSymbols(SymbolFilterFactory.SUBRANGE_TYPE_FILTER);
				if (subRanges.size() == 0) return 0;
				ISubrangeTypeSymbol subRange = subRanges.get(0).asSubrangeTypeSymbol();
				long lowerBound = subRange.getLowerBound(context).readTypedAsLong(execContext);
				long upperBound = subRange.hasUpperBound() ? subRange.getUpperBound(context).readTypedAsLong(execContext) : lowerBound;
				long elementSizeInBits = getSymbolSize(getArrayElementType(context, type), context);
				return elementSizeInBits * (upperBound - lowerBound + 1);
			}
			// Without a size property, a class or structure is sized by adding up the sizes of its
			// member children.
			case SymbolKinds.CLASS_TYPE:
			case SymbolKinds.STRUCTURE_TYPE: {
				int count = 0;
				for (ISymbol member : type.findChildSymbols(SymbolFilterFactory.MEMBER_FILTER)) {
					count += getSymbolSize(member, context);
				}
				return count;
			}
			case SymbolKinds.MEMBER : 
				return getSymbolSize(type.asMemberSymbol().getType(), context);
			case SymbolKinds.OBJECT:
			case SymbolKinds.DATA_OBJECT:
			// Object symbols take their size from the first address range, with the end treated as
			// inclusive. Start 0x1000 and end 0x100F give (15 + 1) * 8 = 128 bits; a range without
			// an end gives 0.
			case SymbolKinds.CODE_OBJECT: {
				if (type.asAddressRangeScopeSymbol().hasRanges()) {
					long size = 0;
					IAddressRange range = type.asAddressRangeScopeSymbol().getRanges().get(0);
					if (range.getEnd() != null) {
						size = (range.getEnd().offsetFrom(range.getStart()) + 1) * 8;
					}
					return  size;
				} else {
					return 0;
				} 
			}
			default :
				return 0;
			}
		}
	}
	
	/**
	 * Same rules as the type overload, but for any symbol: qualifiers are not stripped and the
	 * size properties are read through the symbol's properties. Member sums and member types call
	 * back into these overloads.
	 */
	public static long getSymbolSize(ISymbol symbol, @Nonnull ISymbolContext context) throws DebugException {
		IExecutionContext execContext = context.getExecutionContext();
		
		if (symbol.getProperties().hasSizeInBits()) {
			return symbol.getProperties().getSizeInBits(context).readTypedAsLong(execContext);
		} else if (symbol.getProperties().hasContainerSizeInBits()) {
			return symbol.getProperties().getContainerSizeInBits(context).readTypedAsLong(execContext);
		} else {
			switch(symbol.getKind()) {
			case SymbolKinds.FUNCTION:
			case SymbolKinds.POINTER_TO_MEMBER_TYPE:
			case SymbolKinds.POINTER_TYPE: {
				return context.getPointerSizeInBits(execContext);
			}
			case SymbolKinds.ARRAY_TYPE : {
				List<ISymbol> subRanges = symbol.findChildSymbols(SymbolFilterFactory.SUBRANGE_TYPE_FILTER);
				if (subRanges.size() == 0) return 0;
				ISubrangeTypeSymbol subRange = subRanges.get(0).asTypeSymbol().asSubrangeTypeSymbol();
				long lowerBound = subRange.getLowerBound(context).readTypedAsLong(execContext);
				long upperBound = subRange.hasUpperBound() ? subRange.getUpperBound(context).readTypedAsLong(execContext) : lowerBound;
				long elementSizeInBits = getSymbolSize(getArrayElementType(context, symbol), context);
				return elementSizeInBits * (upperBound - lowerBound + 1);
			}
			case SymbolKinds.CLASS_TYPE:
			case SymbolKinds.STRUCTURE_TYPE: {
				int count = 0;
				for (ISymbol member : symbol.findChildSymbols(SymbolFilterFactory.MEMBER_FILTER)) {
					count += getSymbolSize(member, context);
				}
				return count;
			}
			case SymbolKinds.MEMBER : 
				return getSymbolSize(symbol.asMemberSymbol().getType(), context);
			case SymbolKinds.OBJECT:
			case SymbolKinds.DATA_OBJECT:
			case SymbolKinds.CODE_OBJECT: {
				if (symbol.asAddressRangeScopeSymbol().hasRanges()) {
					long size = 0;
					IAddressRange range = symbol.asAddressRangeScopeSymbol().getRanges().get(0);
					if (range.getEnd() != null) {
						size = (range.getEnd().offsetFrom(range.getStart()) + 1) * 8;
					}
					return  size;
				} else {
					return 0;
				} 
			}
			default :
				return 0;
			}
		}
	}

	
	/**
	 * Searches the generic context for an existing unspecified type symbol for the specified name
	 * 
	 * @param context The generic context to search
	 * @param name unspecified type name
	 * @return the symbol if it already exists 'null' otherwise
	 * @throws DebugException
	 */
	public static IUnspecifiedTypeSymbol findUnspecifiedTypeSymbol(ISymbolTable context, String name) throws DebugException {
		ISymbol symbol = findGenericLocalSymbol(context, SymbolKinds.UNSPECIFIED_TYPE, name);
		if (symbol == null) {
			return null;
		}
		return symbol.asUnspecifiedTypeSymbol();
	}
	
	/**
	 * Searches the generic context for an existing base type symbol for the specified name
	 * 
	 * @param context The generic context to search
	 * @param name base type name
	 * @return the symbol if it already exists 'null' otherwise
	 * @throws DebugException
	 */
	public static IBaseTypeSymbol findBaseTypeSymbol(ISymbolTable context, String name) throws DebugException {
		ISymbol symbol = findGenericLocalSymbol(context, SymbolKinds.BASE_TYPE, name);
		if (symbol == null) {
			return null;
		}
		return symbol.asBaseTypeSymbol();
	}
	
	/**
	 * Looks only at direct children of the root symbol and returns the first match by name and
	 * kind, or null.
	 */
	private static ISymbol findGenericLocalSymbol(ISymbolTable table, int symbolKind, String name) throws DebugException {
		
		ISymbolFilter filter = SymbolFilterFactory.getFilter(name, symbolKind);
		//don't want to leak out the children to search mechanism, so fixed to just root symbols
		List<ISymbol> symbols = table.getRootSymbol().findChildSymbols(filter);
		if (symbols.size() > 0) {
			return symbols.get(0);
		}
		return null;
	}
	
	
	/**
	 * Returns the canonical spelling from baseTypeMap, or null when the spelling is not listed;
	 * isSameType then falls back to the raw name.
	 */
	public static String canonicaliseBaseTypeSymbol(String baseTypeName) {
		return baseTypeMap.get(baseTypeName);
	}
	
	/**
	 * Prefers the code objects nearest the address and falls back to plain objects only when none
	 * is found. Among several candidates the one whose name sorts first is returned; null is
	 * returned when both lookups are empty.
	 */
	public static IAddressRangeSymbol addressToSymbol(ISymbolController context, IAddress address) throws DebugException {
	
		List<IAddressRangeSymbol> symbols = context.getSymbolTable().findNearestSymbolsByAddress(address , SymbolFilterFactory.CODE_OBJECT_FILTER);
		if (symbols.isEmpty())
			symbols = context.getSymbolTable().findNearestSymbolsByAddress(address , SymbolFilterFactory.OBJECT_FILTER);
		if (symbols.isEmpty())
			return null;
		
		return SymbolUtil.selectBestSymbol(symbols);
	}
	
	/**
	 * Formats the symbol at an address as its name plus any positive offset from its start, so an
	 * address 16 past main's start gives "main+16". Returns null when no symbol is found or the
	 * address lies outside every range of the enclosing image.
	 */
	public static String getSymbolNameAtAddress(ISymbolController context, IAddress address) throws DebugException {
		IAddressRangeSymbol symbol = addressToSymbol(context, address);
		
		if (symbol == null) return null;
		
		ISymbol image = symbol.findParentSymbol(SymbolFilterFactory.IMAGE_FILTER);

		if (image != null && inRange(address, image)) {
			String name = symbol.getName();
			// With a null context, getAddress does not evaluate location expressions.
			IAddress funcAddress = getAddress(symbol, null);
			if (funcAddress != null) {
				long offset = address.offsetFrom(funcAddress);
				if (offset>0)
					name += "+" + offset;
			} else if (symbol.getProperties().hasBaseAddress()) {
				long offset = address.offsetFrom(symbol.getProperties().getBaseAddress());
				if (offset>0)
					name += "+" + offset;
			}
			return name;
		}
		return null;
	}
	/**
	 * Sorts the given list in place by name and returns the first entry, so the list must not be
	 * empty.
	 */
	public static <T> T selectBestSymbol(List<T> symbols) {
		Collections.sort(symbols, SYMBOL_COMPARATOR);
		return symbols.get(0);
	}
	
	/**
	 * Attempts to find the symbols address
	 * @param symbol
	 * @return "address" of symbol if it exists, 'null' otherwise
	 * @throws DebugException
	 */
	public static IAddress getAddress(ISymbol symbol, @Nullable ISymbolContext context) throws DebugException {
		// Tried in order: explicit address, base address, start of the first range, the evaluated
		// location (only with a context, and any exception gives null), then the address of the
		// sole definition. The branches are exclusive, so a symbol whose ranges list is empty
		// returns null without trying its location.
		if (symbol.getProperties().hasAddress()) {
			return symbol.getProperties().getAddress();
		} else if (symbol.getProperties().hasBaseAddress()){
			return symbol.getProperties().getBaseAddress();
		} else if (symbol.getProperties().hasRanges()) {
			List<IAddressRange> range = symbol.getProperties().getRanges();
			if (range.size() > 0) {
				return range.get(0).getStart();
			}
		}
		else if (symbol.getProperties().hasLocation() && context != null) {
			try {
				IExpressionValue value = symbol.getProperties().getLocation(context, symbol.getProperties().getType());
				return value.getLocation().getAddress();
			} catch(Exception e) {
				return null;
			}
		} else  if (symbol.getProperties().hasDefinitions() && symbol.getProperties().getDefinitions().size() == 1) {
			return getAddress(symbol.getProperties().getDefinitions().get(0), context);
		}
		return null;
	}
	
	/**
	 * Creates a symbol with the same parent, kind and name, then sets each property key of the
	 * source on it with the value from getProperty.
	 */
	public static ITypeSymbol copyType(ISymbolFactory factory, ITypeSymbol type) throws DebugException {
		ITypeSymbol copy = factory.createSymbol(type.getParentSymbol(), type.getKind(), type.getName(), null).asTypeSymbol();
		for(SymbolPropertyKey key : type.getProperties().getPropertyKeys()) {
			copy.getProperties().setProperty(key, type.getProperties().getProperty(key));
		}
		return copy;
	}
	
	/**
	 * True only for address range symbols that have ranges, one of which contains the address.
	 */
	public static boolean inRange(IAddress addr, ISymbol symbol) throws DebugException {
		if (symbol.isAddressRangeSymbol() && symbol.asAddressRangeSymbol().hasRanges()) {
			List<IAddressRange> ranges = symbol.asAddressRangeSymbol().getRanges();
			for (IAddressRange range : ranges) {
				if (range.contains(addr)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Compare two compilation unit symbols.
	 * 
	 * @param comp1 - Unknown compilation unit
	 * @param comp2 - Compilation unit to match against
	 * @return true if the symbols are equivalent compilation units, false otherwise.
	 * @throws DebugException
	 */
	public static boolean sameCompilationUnits(ISymbol comp1, ISymbol comp2) throws DebugException {
		if (comp1 == null || comp2 == null) return false;
		
		if ((comp1.getKind() != SymbolKinds.COMPILATION_UNIT) || (comp2.getKind() != SymbolKinds.COMPILATION_UNIT)) return false;
		
		// First condition is that the names must match
		if (!comp1.getName().equals(comp2.getName())) return false;
		
		// Second is that if we have compilation directories then those need to match
		if (comp1.asCompilationUnitSymbol().hasCompilationDirectory() && comp2.asCompilationUnitSymbol().hasCompilationDirectory()) {
			String comp1Dir = comp1.asCompilationUnitSymbol().getCompilationDirectory();
			String comp2Dir = comp2.asCompilationUnitSymbol().getCompilationDirectory();
			if (!comp1Dir.equals(comp2Dir)) {
				return false;
			}
		}
		// Also reached when only one of the units, or neither, records a compilation directory.
		return true;
	}
	
	/**
	 * This function compares two symbols that both point to the same type 
	 * and returns a boolean whether this type is identical or not.
	 * @param first 
	 * The symbol to be examined
	 * @param second
	 * The symbol to compare the first symbol to.
	 * @return
	 * True when both types are identical, False otherwise
	 * @throws DebugException
	 */
	public static boolean pointerIsIdentical(ISymbol first, ISymbol second, ISymbolContext context) throws DebugException {
		// Walks both type chains in step through typedef, const, pointer, restrict and volatile
		// links. Base types must agree in encoding and size in bits; arrays, structures and
		// unspecified types match on kind alone; any other kind fails. If either chain runs out of
		// types before a decision, the result is true.
		boolean identical = true;
		while ( first.getProperties().hasType() &&  second.getProperties().hasType() ) {
			ITypeSymbol firstType = first.getProperties().getType();
			ITypeSymbol secondType = second.getProperties().getType();
			if (firstType.getKind() != secondType.getKind()) {
				return false;
			}
			switch(firstType.getKind()) {
			case SymbolKinds.TYPEDEF :
			case SymbolKinds.CONST_TYPE :
			case SymbolKinds.POINTER_TYPE :
			case SymbolKinds.RESTRICT_TYPE :
			case SymbolKinds.VOLATILE_TYPE :  {
				first = firstType;
				second = secondType;
				continue;
			}
			case SymbolKinds.BASE_TYPE : {
				Encoding enc1 = firstType.asBaseTypeSymbol().getEncoding();
				Encoding enc2 = secondType.asBaseTypeSymbol().getEncoding();
				if (!enc1.equals(enc2)) return false;
				IExecutionContext execContext = context.getExecutionContext();
				if (firstType.getSizeInBits(context).readTypedAsLong(execContext) != secondType.getSizeInBits(context).readTypedAsLong(execContext)) return false;
				return true;
			}
			case SymbolKinds.ARRAY_TYPE:
			case SymbolKinds.STRUCTURE_TYPE:
			case SymbolKinds.UNSPECIFIED_TYPE:
				return true;
			default:
				return false;
			}
		}
		return identical;
	}
	

	/**
	 * Check if symbol is at the given address
	 * @param symbol
	 * The symbol to check
	 * @param address
	 * The address that the symbol is at
	 * @return true when the symbol is at the address, false otherwise
	 * @throws DebugException
	 */
	public static boolean symbolIsAtAddress(ISymbol symbol, IAddress address) throws DebugException {
		
		// A base address property decides the result by itself; otherwise any range whose start
		// equals the address matches.
		if (symbol.getProperties().hasBaseAddress()) {
			return address.equals(symbol.getProperties().getBaseAddress());
		} else if (symbol.getProperties().hasRanges()) {
			for (IAddressRange range : symbol.getProperties().getRanges()) {
				if (address.equals(range.getStart())) { // TODO Fix me to include ranges
					return true;
				}
			}
		}
		return false;
		
	}

	/**
	 * Check if symbol is static
	 * @param context 
	 * @param symbol
	 * The member or function
	 * @return true when the symbol is static to the class, false otherwise
	 * @throws DebugException
	 */
	public static boolean isStaticMember(ISymbolContext context, ISymbol symbol) throws DebugException {
		// A function counts as static when it has no object pointer.
		if (symbol.getKind() == SymbolKinds.FUNCTION) {
			return !symbol.asFunctionSymbol().hasObjectPointer();
		}
		int parentKind = symbol.getParentSymbol().getKind();
		if ((parentKind == SymbolKinds.CLASS_TYPE || parentKind == SymbolKinds.STRUCTURE_TYPE  || parentKind == SymbolKinds.UNION_TYPE) && symbol.getKind() == SymbolKinds.VARIABLE) {
			// a variable declared directly within a structured type is a static member
			return true;
		}
		// if it has a location then its not static
		if (symbol.getProperties().hasLocation()) return false;
		
		// A member without a member location is treated as static.
		if (symbol.getKind() == SymbolKinds.MEMBER && !symbol.asMemberSymbol().hasMemberLocation()) return true;
		IMemberLocationDescription loc = symbol.getProperties().getProperty(SymbolProperties.MEMBER_LOCATION);
		try {
			// The member location is evaluated against two different object base addresses. If
			// both results are equal, the location does not depend on the object and the member is
			// static. Any evaluation error counts as non-static.
			ILocation lowBaseLoc = new LocationValue(32, ByteManipulator.bytesFromInt(0x00000000), ByteOrder.BE);
			ILocation highBaseLoc = new LocationValue(32, ByteManipulator.bytesFromInt(0xFFFFFFFC), ByteOrder.BE);
			
			ITypeSymbol type = symbol.getProperties().getContainingType();
			IExpressionValue zeroLoc = loc.evaluate(context, new ExpressionValue(context, type, lowBaseLoc));
			IExpressionValue highLoc = loc.evaluate(context, new ExpressionValue(context, type, highBaseLoc));
			
			IExecutionContext execContext = context.getExecutionContext();
			if (zeroLoc.readTypedAsLong(execContext) != highLoc.readTypedAsLong(execContext)) {
				return false;
			}
			return true;
		} catch (DebugException e) {
			return false;
		}
	}
	
	
	/**
	 * Check if symbol is external to the class/structure it is defined within
	 * @param context 
	 * @param symbol
	 * the symbol to check
	 * @return true when the symbol is at external to the class, false otherwise
	 * @throws DebugException
	 */
	public static boolean isExternal(ISymbolContext context, ISymbol symbol) throws DebugException {
		int parentKind = symbol.getParentSymbol().getKind();
		if (parentKind == SymbolKinds.CLASS_TYPE || parentKind == SymbolKinds.STRUCTURE_TYPE  || parentKind == SymbolKinds.UNION_TYPE) {
			// if this is a C structure member then it can't be external
			return false;
		}
		if (symbol.getProperties().hasExternal() && symbol.getProperties().getExternal()) return true;
		return false;
	}
	
	/**
	 * Check if symbol is a static local variable
	 * @param context 
	 * @param symbol
	 * the symbol to check
	 * @return true when the symbol is static local, false otherwise
	 * @throws DebugException
	 */
	public static boolean isStaticLocal(ISymbolContext context, ISymbol symbol) throws DebugException {
		// Static local means a variable directly inside a function that has no start scope and is
		// not marked external.
		if (symbol.getKind() == SymbolKinds.VARIABLE && symbol.getParentSymbol().getKind() == SymbolKinds.FUNCTION && !symbol.asVariableSymbol().hasStartScope() && (!symbol.asVariableSymbol().hasExternal() || ! symbol.asVariableSymbol().getExternal())) {
			return true;
		}
		return false;
	}

	/**
	 * Check if symbol is a static global variable
	 * @param context 
	 * @param symbol
	 * the symbol to check
	 * @return true when the symbol is static global, false otherwise
	 * @throws DebugException
	 */
	public static boolean isStaticGlobal(ISymbolContext context, ISymbol symbol) throws DebugException {
		if (symbol.getParentSymbol().getKind() == SymbolKinds.COMPILATION_UNIT) {
			// A missing external property counts as not external, so such a symbol is a static
			// global.
			boolean external = symbol.getProperties().hasExternal() && symbol.getProperties().getExternal();
			return !external;
		}
		return false;
	}
	
	/**
	 * Get the lower bound and length for an array type.
	 *
	 * If the array doesn't have an upper bound, -1 returned for length.
	 * 
	 * @param context The context for reading the bounds.
	 * @param type Expected to be an array type.
	 * @return Tuple of lower bound and length.
	 * @throws DebugException
	 */
	public static Tuple<Integer, Integer> getArrayBounds(ISymbolContext context, ITypeSymbol type) throws DebugException {
		// Qualifiers are stripped first, and with no subranges the result is (0, -1). For example,
		// bounds 1 to 10 give lower 1 and length 10 + 1 - 1 = 10. Bounds are narrowed from long to
		// int.
		type = type.getUnqualifiedType();
		
		if (type.getKind() != SymbolKinds.ARRAY_TYPE) {
			throw new IllegalArgumentException();
		}
		
		List<ISymbol> subranges = type.findChildSymbols(SymbolFilterFactory.SUBRANGE_TYPE_FILTER);
		if (subranges == null || subranges.isEmpty()) {
			return new Tuple<>(0, -1);
		}
		
		ISubrangeTypeSymbol subrange = subranges.get(0).asSubrangeTypeSymbol();
		IExecutionContext execContext = context.getExecutionContext();
		int lower = subrange.hasLowerBound() 
					? (int)subrange.getLowerBound(context).readTypedAsLong(execContext)
					: 0;

		int length = subrange.hasUpperBound()
					 ? (int)subrange.getUpperBound(context).readTypedAsLong(execContext) + 1 - lower
					 : -1;
					
		return new Tuple<>(lower, length);
	}
	
	/**
	 * Check if element index is within the array bounds.
	 *  
	 * @param context
	 * @param symbol
	 * We expect this to be an array type, or a pointer
	 * @param index
	 * index to check for
	 * @return true when the index is within the array bounds
	 * @throws DebugException
	 */
	public static boolean isWithinArrayBounds(ISymbolContext context, ITypeSymbol symbol, int index) throws DebugException {
		if (symbol.getKind() == SymbolKinds.POINTER_TYPE) {
			if (index >= 0) {
				return true;
			}
			return false;
		}
		Tuple<Integer, Integer> bounds = getArrayBounds(context, symbol);
		// Valid indexes run from the lower bound up to, but not including, lower + length; an
		// unknown length of -1 leaves the top open. With bounds (1, 10), indexes 1 to 10 pass.
		// Pointers accept any non-negative index.
		if (index >= bounds.ta && (bounds.tb == -1 || index < bounds.ta + bounds.tb)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Check if type is a single-byte character type.
	 * 
	 * @param context
	 * @param type
	 * @return true when the type is a single-byte character type, false otherwise
	 * @throws DebugException
	 */
	public static boolean isCharacter(ISymbolContext context, final ITypeSymbol type) throws DebugException {
		ITypeSymbol unqualifiedType = type.getUnqualifiedType();
		int kind = unqualifiedType.getKind();
		if (kind != SymbolKinds.BASE_TYPE) {
			return false;
		}
		IExecutionContext execContext = context.getExecutionContext();
		// Only a type of exactly 8 bits with one of these integer or character encodings counts.
		if (unqualifiedType.getSizeInBits(context).readTypedAsLong(execContext) != 8) { // TODO: Make this property of context
			return false;
		}

		Encoding encoding = unqualifiedType.asBaseTypeSymbol().getEncoding();
		switch (encoding) {
		case SIGNED:
		case UNSIGNED:
		case SIGNED_CHAR:
		case UNSIGNED_CHAR:
			return true;
		default:
			return false;
		}
	}

	
	/**
	 * Check if type is a string type.
	 * 
	 * @param context
	 * @param type
	 * @return true when the type is a string type, false otherwise
	 * @throws DebugException
	 */
	public static boolean isStringType(ISymbolContext context, ITypeSymbol type) throws DebugException {
		type = type.getUnqualifiedType();
		if (type.getKind() != SymbolKinds.ARRAY_TYPE && type.getKind() != SymbolKinds.POINTER_TYPE) {
			return false;
		}

		// Only the first indexing step is checked, so a multi-dimensional char array yields an
		// array element type and is not a string.
		return isCharacter(context, getArrayElementType(context, type));
	}
	
	/**
	 * Check if a symbol is constant and can't be modified
	 * 
	 * @param symbol
	 * @return true: if symbol is constant, false otherwise
	 * @throws DebugException
	 */
	public static boolean isConstant(ISymbol symbol) throws DebugException {
		switch(symbol.getKind()) {
		case SymbolKinds.CONST_TYPE:
			return true;
		case SymbolKinds.TYPEDEF:
			// Typedefs and references are followed to their target type; other kinds, including
			// volatile, give false.
			return isConstant(symbol.asQualifiedTypeSymbol().getType());
		case SymbolKinds.REFERENCE_TYPE : 
		case SymbolKinds.RVALUE_REFERENCE_TYPE :
			return isConstant(symbol.asDerivedTypeSymbol().getType());
		default:
			return false;
		}
	}
	
	/**
	 * Returns a new list with each type replaced by its getUnqualifiedType result, in the same
	 * order.
	 */
	public static List<ITypeSymbol> getUnqualifiedTypes(List<ITypeSymbol> types) throws PropertyException, DebugException {
		List<ITypeSymbol> result = new ArrayList<>(types.size());
		for (ITypeSymbol type : types) {
			result.add(type.getUnqualifiedType());
		}
		return result;
	}
	
	
	/**
	 * Starts from the parent, so the symbol itself is never returned.
	 */
	public static ISymbol findParentSymbol(@NonNull ISymbol symbol, ISymbolFilter filter) throws DebugException {
		return findSymbol(symbol.getParentSymbol(), filter);
	}
	
	/**
	 * Walks from the symbol itself up the parent chain and returns the first symbol the filter
	 * accepts; a null filter returns the symbol itself.
	 */
	public static ISymbol findSymbol(@NonNull ISymbol symbol, ISymbolFilter filter) throws DebugException {

		ISymbol s = symbol;
		while (s != null) {
			if (filter == null  || filter.returnSymbol(s)) {
				return s;
			}
			s = s.getParentSymbol();
		}
		
		return null;
	}

	/**
	 * A declaration-only class, structure or union is first replaced by its first definition, if
	 * it has one. The enclosing scope is then searched by name for a non-declaration type of the
	 * same kind, where class and structure count as one kind. The input is returned unchanged when
	 * nothing is found or the type is already complete.
	 */
	public static ITypeSymbol completeType(ISymbolContext context, ITypeSymbol typeSymbol) throws DebugException {
		
		if (SymbolUtil.isIncompleteTypeSymbol(typeSymbol)) {
			
			if (typeSymbol.getProperties().hasDefinitions()) {
				typeSymbol = typeSymbol.getProperties().getDefinitions().get(0).asTypeSymbol();
			}
			IScopeSymbol scope = typeSymbol.findParentSymbol(SymbolFilterFactory.ANY_SCOPE);
			if (scope != null) {
	
				final int kind = typeSymbol.getKind();
				ISymbolFilter completedTypeFilter = new ISymbolFilter() {
					
					@Override
					public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException {
						return null;
					}
					
					@Override
					public boolean returnSymbol(ISymbol symbol) throws DebugException {
						switch(symbol.getKind()) {
						case SymbolKinds.CLASS_TYPE:
						case SymbolKinds.STRUCTURE_TYPE: {
							if ((kind == SymbolKinds.CLASS_TYPE) || (kind == SymbolKinds.STRUCTURE_TYPE)) {
								if (!SymbolUtil.isIncompleteTypeSymbol(symbol.asTypeSymbol())) {
									return true;
								}
							}
							return false;
						}
						default : {
							if ((symbol.getKind() == kind) && !SymbolUtil.isIncompleteTypeSymbol(symbol.asTypeSymbol())) {
								return true;
							}
							return false;
						}
						}
					}
				};
				
				List<ISymbol> symbols = context.getSymbolTable().findSymbolsByNameInScope(typeSymbol.getName(), scope, completedTypeFilter);
				if (!symbols.isEmpty()) {
					typeSymbol = symbols.get(0).asTypeSymbol();
				}
			}
		}
		return typeSymbol;
	}
	
	
	/**
	 * A structured type is incomplete when its declaration property is present and true.
	 */
	private static boolean isIncompleteTypeSymbol(ITypeSymbol typeSymbol) throws DebugException {
		switch (typeSymbol.getKind()) {
		case SymbolKinds.CLASS_TYPE :
		case SymbolKinds.STRUCTURE_TYPE : 
		case SymbolKinds.UNION_TYPE : {
			if (typeSymbol.asStructuredTypeSymbol().hasDeclaration()) {
				return typeSymbol.asStructuredTypeSymbol().getDeclaration();
			}
			return false;
		}
		default:
			return false;
		}
		
	}

	public static boolean isNumbericType(ITypeSymbol typeSymbol) throws DebugException {
		ITypeSymbol type = typeSymbol.getUnqualifiedType();
		String typeName = type.getName();
		for (String numericType : NUMERIC_BASE_TYPES) {
			if ( typeName.equals(numericType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects the parameters and variables visible at an address. It starts at the innermost
	 * scope and moves outward, stopping below the compilation unit, image or root so that globals
	 * are not included.
	 */
	public static List<ISymbol> findLocalVariables(ISymbolContext context, IAddress address) throws DebugException {
		List<ISymbol> results = new ArrayList<>();
		
		// search variable scopes
		IScopeSymbol mostLocalScopeSymbol = context.getSymbolTable().getMostLocalScopeSymbol(address, null);
		
		while (mostLocalScopeSymbol != null && 
			(mostLocalScopeSymbol.getKind() != SymbolKinds.COMPILATION_UNIT
			&& mostLocalScopeSymbol.getKind() != SymbolKinds.IMAGE
			&& mostLocalScopeSymbol.getKind() != SymbolKinds.ROOT)) {

			List<ISymbol> children = mostLocalScopeSymbol.findChildSymbols(SymbolFilterFactory.PARAM_AND_VARIABLE_FILTER);

			for (ISymbol var : children) {
				if (var.getProperties().hasType()) {
					ISymbolProperties varProps = var.getProperties();
					/* Don't include variables that have an start scope that is past the current address
					 */
					if (varProps.hasStartScope()) {
						IAddress startScope = varProps.getStartScope();
						if (startScope.compareTo(address) > 0) {
							continue;
						}
					}
					results.add(var);
				}
			}
			// If we are a function then break otherwise locals within a function could be /leaked/
			if (mostLocalScopeSymbol.getKind() == SymbolKinds.INLINED_FUNCTION || mostLocalScopeSymbol.getKind() == SymbolKinds.FUNCTION) {
				// add object pointer if known
				if (mostLocalScopeSymbol.getProperties().hasObjectPointer())
					results.add(mostLocalScopeSymbol.getProperties().getObjectPointer());
				else // otherwise search for it
					results.addAll(mostLocalScopeSymbol.findChildSymbols(THIS_POINTER_FILTER));
				break;
			}
			
			mostLocalScopeSymbol = mostLocalScopeSymbol.getParentSymbol();
		}
		
		return results;
	}

	/**
	 * Matches variables or parameters named "this"; used when a function has no object pointer
	 * property.
	 */
	private static final NameFilter THIS_POINTER_FILTER = new NameFilter("this", SymbolFilterFactory.getFilter(new int[] { SymbolKinds.VARIABLE, SymbolKinds.PARAMETER }));
	
	/**
	 * Returns the type of the index-th child, or null. For arrays this is the element type when
	 * the index is within the inclusive first-subrange bounds (defaults: lower 0, upper equal to
	 * the lower bound). For structured and aggregate types it is the type of the index-th member,
	 * and for pointers it is the pointee whatever the index.
	 */
	public static ISymbol getChildSymbol(ISymbolContext context, ISymbol parent, int index) throws DebugException {
		ISymbol type = null;
		IExecutionContext execContext = context.getExecutionContext();
		
		switch (parent.getKind()) {
		case SymbolKinds.ARRAY_TYPE: {
			List<ISymbol> subranges = parent.findChildSymbols(SymbolFilterFactory.SUBRANGE_TYPE_FILTER);
			long upper,lower;
			if (subranges == null || subranges.isEmpty()) {
				lower = upper = 0;
			}
			else {
				ISymbolProperties sp = subranges.get(0).getProperties();
				lower = sp.hasLowerBound() ? sp.getLowerBound(context).readTypedAsLong(execContext) : 0;
				upper = sp.hasUpperBound() ? sp.getUpperBound(context).readTypedAsLong(execContext) : lower;
			}
			if (index >= lower && index <= upper) {
				type = parent.getProperties().getType();
			}
			break;
		}
		case SymbolKinds.AGGREGATE_TYPE:
		case SymbolKinds.CLASS_TYPE:
		case SymbolKinds.STRUCTURE_TYPE:
		case SymbolKinds.UNION_TYPE: {
			List<ISymbol> members = parent.findChildSymbols(SymbolFilterFactory.MEMBER_FILTER);
			if (index < members.size()) {
				type = members.get(index).getProperties().getType();
			}
			break;
		}
		case SymbolKinds.POINTER_TYPE:
			type = parent.getProperties().getType();
			break;
		}
		
		return type;
	}
	
	/**
	 * Identical objects match. Otherwise only two base types are compared: same encoding, same
	 * size in bits and same canonical name, so "int" and "signed int" match because both
	 * canonicalise to "int". All other pairs give false.
	 */
	public static boolean isSameType(ISymbolContext context, ITypeSymbol type1, ITypeSymbol type2) throws DebugException {
		if (type1 == type2) {
			return true;
		} 

		if (type1.getKind() == type2.getKind()) {
			switch (type1.getKind()) {
			case SymbolKinds.BASE_TYPE:
				if (type1.asBaseTypeSymbol().getEncoding() != type2.asBaseTypeSymbol().getEncoding()) {
					return false;
				}
				
				IExecutionContext execContext = context.getExecutionContext();
				
				if (type1.getSizeInBits(context).readTypedAsLong(execContext) != type2.getSizeInBits(context).readTypedAsLong(execContext)) {
					return false;
				}
				String name1 = canonicaliseBaseTypeSymbol(type1.getName());
				String name2 = canonicaliseBaseTypeSymbol(type2.getName());
				if (name1 == null) {
					name1 = type1.getName();
				}
				if (name2 == null) {
					name2 = type2.getName();
				}
				if (name1.equals(name2)) {
					return true;
				} else {
					return false;
				}
			}
		}
		
		return false;
	}

	/**
	 * Null-safe; requires isSameType, then for pointer, array and function types recurses into
	 * their target types.
	 */
	public static boolean isCompatibleType(ISymbolContext context, ITypeSymbol type1, ITypeSymbol type2) throws DebugException {
		
		if (type1 == type2) {
			return true;
		} else if (type1 == null || type2 == null) {
			return false;
		}
		
		if (!isSameType(context, type1, type2)) {
			return false;
		}
		
		if (isPointerType(type1)) {
			return isCompatibleType(context, type1.getProperties().getType(), type2.getProperties().getType());
		} else if (isFunctionType(type1)) {
			return isCompatibleType(context, type1.getProperties().getType(), type2.getProperties().getType());
		} else if (isStructuredType(type1)) {
			
		}
		
		return true;
		
	}
	
	public static boolean isFunctionType(ITypeSymbol type) throws SymbolException {
		switch (type.getKind()) {
		case SymbolKinds.FUNCTION_TYPE: 
			return true;
		} 
		
		return false;
	}
	
	public static boolean isFunction(ISymbol symbol) throws SymbolException {
		switch (symbol.getKind()) {
		case SymbolKinds.FUNCTION: 
			return true;
		} 
		
		return false;
	}
	
	public static boolean isStructuredType(ITypeSymbol type) throws SymbolException {
		switch (type.getKind()) {
		case SymbolKinds.CLASS_TYPE: 
		case SymbolKinds.STRUCTURE_TYPE: 
		case SymbolKinds.UNION_TYPE: 
			return true;
		} 
		
		return false;
	}
	
	/**
	 * Scalar means pointer, array or arithmetic, since isPointerType also accepts arrays.
	 */
	public static boolean isScalarType(ITypeSymbol type) throws DebugException {
		
		type = unqualifiedType(type);
		
		if (! isPointerType(type) && !isArithmeticType(type)) {
			return false;
		}
		
		return true;
		
	}
	
	public static boolean isArithmeticType(ITypeSymbol type) throws DebugException {
		
		type = unqualifiedType(type);
		
		if (!isIntegerType(type)&& !isFloatingType(type)) {
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Booleans, signed and unsigned integers, character encodings and enumerations count as
	 * integer types.
	 */
	public static boolean isIntegerType(ITypeSymbol type) throws DebugException {
		
		type = unqualifiedType(type); 
		
		if (isBaseType(type)) {
			Encoding encoding = type.asBaseTypeSymbol().getEncoding();
			
			switch (encoding) {
			case BOOLEAN:
			case SIGNED:
			case UNSIGNED:
			case SIGNED_CHAR:
			case UNSIGNED_CHAR: return true;
			}
		} 
		
		if (isEnumerationType(type)) {
			return true;
		}
		
		return false;
		
	}
	
	public static boolean isEnumerationType(ITypeSymbol type) throws DebugException {
		
		type = unqualifiedType(type);
		
		if (type.getKind() == SymbolKinds.ENUMERATION_TYPE) {
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Only base types with the FLOAT encoding count.
	 */
	public static boolean isFloatingType(ITypeSymbol type) throws DebugException {
		
		type = unqualifiedType(type); 
		
		if (isBaseType(type)) {
			Encoding encoding = type.asBaseTypeSymbol().getEncoding();
			
			switch (encoding) {
			case FLOAT: return true;
			}
		} 
		return false;
		
	}
	
	private static boolean isBaseType(ITypeSymbol type) throws DebugException {
		
		type = unqualifiedType(type); 
		
		if (type.getKind() == SymbolKinds.BASE_TYPE) {
			return true;
		}
		
		return false;
	}


	/**
	 * Arrays are reported as pointers too. Qualifiers are removed with getUnqualifiedType rather
	 * than unqualifiedType.
	 */
	public static boolean isPointerType(ITypeSymbol type) throws DebugException {
		type = type.getUnqualifiedType();
		
		switch (type.getKind()) {
		case SymbolKinds.POINTER_TYPE : return true;
		case SymbolKinds.ARRAY_TYPE : return true;
		}
		
		return false;
	}
	
	public static boolean isPointerToMemberType(ITypeSymbol type) throws DebugException {
		
		type = unqualifiedType(type); 
		
		switch (type.getKind()) {
		case SymbolKinds.POINTER_TO_MEMBER_TYPE: return true;
		}
		
		return false;
	}
	
	/**
	 * Same kinds as isStructuredType, but checked after unqualifiedType strips qualifiers.
	 */
	public static boolean isStructureType(ITypeSymbol type) throws DebugException {
		
		type = unqualifiedType(type); 
		
		switch (type.getKind()) {
		case SymbolKinds.CLASS_TYPE: 
		case SymbolKinds.STRUCTURE_TYPE:
		case SymbolKinds.UNION_TYPE: return true;
		}
		
		return false;
	}
	
	/**
	 * Recursively strips typedef, const, restrict and volatile layers; any other kind is returned
	 * as given.
	 */
	public static ITypeSymbol unqualifiedType(ITypeSymbol type) throws DebugException {
		
		switch (type.getKind()) {
		
		case SymbolKinds.TYPEDEF :
		case SymbolKinds.CONST_TYPE :
		case SymbolKinds.RESTRICT_TYPE :
		case SymbolKinds.VOLATILE_TYPE : type = unqualifiedType(type.asQualifiedTypeSymbol().getType());break;
		}
		
		return type;
		
	}
	
	/**
	 * True only when the inlined property is present and is INLINED or DECLARED_INLINED.
	 */
	public static boolean isInlined(ISymbol symbol) throws DebugException {
		boolean isInlined = false;
		ISymbolProperties props = symbol.getProperties();
		
		if (props.hasInlined()) {
			Inlined inlined = props.getInlined();
			
			if ((inlined == Inlined.DECLARED_INLINED) || (inlined == Inlined.INLINED)) {
				isInlined = true;
			}
		}
		return isInlined;
	}
	
	/**
	 * Returns null when the symbol has no source file; a missing line or column becomes 0.
	 */
	public static ISourcePosition getSourcePosition(ISymbol symbol) throws DebugException {
		ISourcePosition position = null;
		ISymbolProperties props = symbol.getProperties();
		
		if (props.hasSourceFile()) {
			ISourceFileName filename = props.getSourceFile();
			int line = props.hasSourceLine() ?
					(int)props.getSourceLine() : 0;
			int column = props.hasSourceColumn() ?
					(int)props.getSourceColumn() : 0;
					
			position = new SourcePosition(filename, line, column);
		}
		return position;
	}
	
	/**
	 * With a pattern, the name resolver path is tried first and its result is returned when
	 * anything matched; otherwise each image with debug symbols is scanned. The result holds one
	 * map per image, keyed by compilation unit name, with the ELF-level symbols under the null
	 * key.
	 */
	public static List<Map<String, List<ISymbol>>> getVars(IExecutionContext execContext, final ISymbolContext symbolContext, GetVarsHelper.InfoRegexSymbolSelector selector, Pattern regex, String pattern) throws DebugException {
		if (pattern != null) {
			List<Map<String, List<ISymbol>>> resolved = GetVarsHelper.resolveSymbols(execContext, symbolContext, selector, pattern);
			if (resolved != null) {
				return resolved;
			}
		}
		
		List<Map<String, List<ISymbol>>> result = new ArrayList<>();
		ISymbol rootSymbol = symbolContext.getSymbolTable().getRootSymbol();
		List<ISymbol> images = rootSymbol.findChildSymbols(SymbolFilterFactory.getFilter(SymbolKinds.IMAGE));
		for (ISymbol image : images) {
			List<ISymbol> debugSymbols = image.findChildSymbols(SymbolFilterFactory.DEBUG_SYMBOLS_FILTER);
			if (debugSymbols.isEmpty()) {
				continue;
			}
			Map<String, List<ISymbol>> imageResult = new LinkedHashMap<>();
			// Units sharing a directory and name key are scanned together, and the first part's
			// name becomes the map key.
			Map<String, List<ISymbol>> compUnits = GetVarsHelper.getCoallescedCompilationInits(debugSymbols.get(0));
			for (Map.Entry<String, List<ISymbol>> compUnitEntry : compUnits.entrySet()) {
				List<ISymbol> compUnitParts = compUnitEntry.getValue();
				if (compUnitParts.size() == 0) {
					continue;
				}
				String compUnitName = compUnitParts.get(0).getName();
				// order by name, then by address
				Comparator<ISymbol> comp = new Comparator<ISymbol>() {
					
					@Override
					public int compare(ISymbol o1, ISymbol o2) {
						try {
							int name = o1.getName().compareTo(o2.getName());
							if (name != 0) {
								return name;
							}
							IAddress a1 = getAddress(o1, symbolContext);
							IAddress a2 = getAddress(o2, symbolContext);
							if (a1 == null || a2 == null) {
								return 0;
							}
							return a1.compareTo(a2);
						} catch (DebugException e) {
							return 0;
						}
					}
				};
				// A TreeSet with this comparator drops entries that compare equal. Two same-named
				// symbols are both kept only when both have addresses and the addresses differ; if
				// one has no address, only the first one added is kept.
				Set<ISymbol> symbols = new TreeSet<>(comp);
				for (ISymbol compUnitPart : compUnitParts) {
					// C compilation units are only searched through namespaces, others through any scope
					ISymbolFilter scopeFilter;
					if (compUnitPart.getProperties().hasLanguage() && compUnitPart.getProperties().getLanguage().equals(Language.C)) {
						scopeFilter = SymbolFilterFactory.NAMESPACE;
					} else {
						scopeFilter = SymbolFilterFactory.SCOPE;
					}
					List<ISymbol> rawSymbols = selector.getDwarfChildSymbols(compUnitPart, symbolContext, scopeFilter);
					for (ISymbol s : rawSymbols) {
						String name = s.getName();
						// Unnamed symbols are skipped. A null regex accepts every name; otherwise
						// the regex must match the whole name.
						if (!name.equals("") && (regex == null || regex.matcher(name).matches())) {
							symbols.add(s);
						}
					}
				}
				if (!symbols.isEmpty()) {
					imageResult.put(compUnitName, new ArrayList<>(symbols));
				}
			}
			// ELF symbols are kept under the null key
			imageResult.put(null, GetVarsHelper.getElfSymbols(symbolContext, image, selector, regex));
			result.add(imageResult);
		}
		return result;
	}
	
	/**
	 * Passes the getVars output for the globals selector, with no regex or pattern, to
	 * Sets.flatten.
	 */
	public static Collection<ISymbol> listGlobals(IExecutionContext execContext, ISymbolContext context) throws DebugException {
		List<Map<String, List<ISymbol>>> vars = getVars(execContext, context, GetVarsHelper.globalsSelector, null, null);
		return Sets.flatten(vars);
	}
	
	public static class GetVarsHelper {
		/**
		 * Filter built by getInverseFilter from the code, data and plain object kinds, and passed
		 * to the name resolver on the pattern path.
		 */
		private static final ISymbolFilter NON_ELF_FILTER = SymbolFilterFactory.getInverseFilter(SymbolKinds.CODE_OBJECT, SymbolKinds.DATA_OBJECT, SymbolKinds.OBJECT);
		
		/**
		 * Returns null when the resolver finds nothing or the selector keeps nothing, which makes
		 * getVars fall back to its full scan. Kept symbols are sorted by address, with symbols
		 * lacking an address last, and then grouped.
		 */
		private static List<Map<String, List<ISymbol>>> resolveSymbols(IExecutionContext execContext, final ISymbolContext symbolContext, InfoRegexSymbolSelector selector, String pattern)
				throws DebugException {
			
			List<Map<String, List<ISymbol>>> resolved = null;
			NameResolver resolver = new NameResolver();
			List<ISymbol> symbols = resolver.resolveSymbol(execContext, pattern, symbolContext, NON_ELF_FILTER, true, false, false, false);
			if (symbols.size() > 0) {
				List<ISymbol> filtered = selector.select(symbols, symbolContext);
				if (filtered.size() > 0) {
					Collections.sort(filtered, new Comparator<ISymbol>() {
	
						@Override
						public int compare(ISymbol o1, ISymbol o2) {
							try {
								IAddress a1 = getAddress(o1, symbolContext);
								IAddress a2 = getAddress(o2, symbolContext);
								if (a1 == null || a2 == null) {
									return a1 == null ? (a2 == null ? 0 : 1) : -1;
								}
								return a1.compareTo(a2);
							} catch (DebugException e) {
								return 0;
							}
						}
					});
					resolved = group(filtered);
				}
			}
			return resolved;
		}
		
		/**
		 * Groups by enclosing image, then by compilation unit name, using null when there is no
		 * unit. Order within a group follows the input, but images and units come out in hash map
		 * order.
		 */
		private static List<Map<String, List<ISymbol>>> group(List<ISymbol> symbols) throws DebugException {
			Map<ISymbol, Map<String, List<ISymbol>>> temp = new HashMap<>();
			
			for (ISymbol symbol : symbols) {
				ISymbol image = findParentSymbol(symbol, SymbolFilterFactory.getFilter(SymbolKinds.IMAGE));
				if (!temp.containsKey(image)) {
					temp.put(image, new HashMap<String, List<ISymbol>>());
				}
				
				ISymbol compUnit = findParentSymbol(symbol, SymbolFilterFactory.getFilter(SymbolKinds.COMPILATION_UNIT));
				String compUnitName = compUnit == null ? null : compUnit.getName();
				if (!temp.get(image).containsKey(compUnitName)) {
					temp.get(image).put(compUnitName, new ArrayList<ISymbol>());
				}
				temp.get(image).get(compUnitName).add(symbol);
			}
			return new ArrayList<>(temp.values());
		}
		
		/**
		 * Gathers the compilation and partial units of the debug symbols by key, so parts with the
		 * same directory and name are listed together.
		 */
		private static Map<String, List<ISymbol>> getCoallescedCompilationInits(ISymbol image) throws DebugException {
			Map<String, List<ISymbol>> compUnitsByKey = new HashMap<>();
			List<ISymbol> compilationUnits = image.findChildSymbols(SymbolFilterFactory.getFilter(new int[] { SymbolKinds.COMPILATION_UNIT, SymbolKinds.PARTIAL_UNIT }));
			for (ISymbol s : compilationUnits) {
				String key = getCompUnitKey(s);
				if (key == null) continue;
				if (compUnitsByKey.containsKey(key)) {
					compUnitsByKey.get(key).add(s);
				} else {
					List<ISymbol> list = new ArrayList<>();
					list.add(s);
					compUnitsByKey.put(key, list);
				}
			}
			return compUnitsByKey;
		}
		
		/**
		 * The key is directory/name when a directory is known, so "/src" and "a.c" give
		 * "/src/a.c"; otherwise it is just the name.
		 */
		private static String getCompUnitKey(ISymbol s) throws DebugException {
			if (s.getProperties().hasCompilationDirectory()) {
				return s.getProperties().getCompilationDirectory() + "/" + s.getName();
			}
			return s.getName();
		}

		/**
		 * Removes unnamed symbols, and those the regex does not fully match, from the list the
		 * selector returned, and returns that same list.
		 */
		private static List<ISymbol> getElfSymbols(ISymbolContext symbolContext, ISymbol image, InfoRegexSymbolSelector selector, Pattern regex) throws DebugException {
			List<ISymbol> elfChildren = selector.getElfChildren(image);
			for (Iterator<ISymbol> i = elfChildren.iterator(); i.hasNext();) {
				ISymbol elfSymbol = i.next();
				if (elfSymbol.getName().equals("") || (regex != null && !regex.matcher(elfSymbol.getName()).matches())) {
					i.remove();
				}
			}
			return elfChildren;
		}
		
		/**
		 * Strategy for one kind of listing. select filters name-resolved symbols,
		 * getDwarfChildSymbols collects candidates from a compilation unit and its scopes, and
		 * getElfChildren returns image-level symbols.
		 */
		public interface InfoRegexSymbolSelector {
			List<ISymbol> select(List<ISymbol> symbols, ISymbolContext context) throws DebugException;
			List<ISymbol> getDwarfChildSymbols(ISymbol compUnit, ISymbolContext context, ISymbolFilter scopeFilter) throws DebugException;
			List<ISymbol> getElfChildren(ISymbol image) throws DebugException;
		}
	
		public static final InfoRegexSymbolSelector classesSelector = new ClassesSelector();
		
		public static final InfoRegexSymbolSelector globalsSelector = new InfoRegexSymbolSelector() {
			@Override
			public List<ISymbol> getElfChildren(ISymbol image) throws DebugException {
				// Data objects of the image's first image-symbols child; none when there is no
				// such child.
				List<ISymbol> imageSymbols = image.findChildSymbols(SymbolFilterFactory.IMAGE_SYMBOLS_FILTER);
				if (imageSymbols.isEmpty()) {
					return Collections.emptyList();
				}
				return imageSymbols.get(0).findChildSymbols(SymbolFilterFactory.DATA_OBJECT_FILTER);
			}
			
			@Override
			public List<ISymbol> getDwarfChildSymbols(ISymbol compUnit, ISymbolContext context, ISymbolFilter scopeFilter) throws DebugException {
				// Variables are reduced to one per name within each unit or scope before nested
				// scopes are appended, so the same name can still appear once per scope.
				List<ISymbol> symbols = compUnit.findChildSymbols(SymbolFilterFactory.VARIABLE_FILTER);
				symbols = getBestSymbols(symbols);
				for (ISymbol scopeSymbol : compUnit.findChildSymbols(scopeFilter)) {
					symbols.addAll(getDwarfChildSymbols(scopeSymbol, context, scopeFilter));
				}
				return symbols;
			}
			
			@Override
			public List<ISymbol> select(List<ISymbol> symbols, ISymbolContext context) throws DebugException {
				// Removes non-variables from the caller's list in place before choosing the best
				// symbol per name.
				for (Iterator<ISymbol> itr = symbols.iterator(); itr.hasNext();) {
					if (itr.next().getKind() != SymbolKinds.VARIABLE) {
						itr.remove();
					}
				}
				return getBestSymbols(symbols);
			}
			
			/**
			 * Do a single pass over symbols to extract the most relevant from
			 * each set of symbols with the same name.
			 */
			private List<ISymbol> getBestSymbols(List<ISymbol> symbols) throws DebugException {
				// Keeps one symbol per name, at the position of that name's first occurrence; a
				// later symbol with a location replaces the kept one. For example, [a without
				// location, b, a with location] gives [a with location, b].
				LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
				List<ISymbol> bestSymbols = new ArrayList<>();
				for (ISymbol s : symbols) {
					Integer index = map.get(s.getName());
					if (index != null) {
						ISymbol other = bestSymbols.get(index);
						if (isBetter(s, other)) {
							bestSymbols.set(index, s);
						}
					}
					else {
						bestSymbols.add(s);
						map.put(s.getName(), bestSymbols.size() - 1);
					}
				}
				return bestSymbols;
			}
			
			private boolean isBetter(ISymbol s, ISymbol other) throws PropertyException, DebugException {
				if (s.getProperties().hasLocation()) {
					return true;
				}
				// Remember to check all anticipated preferences against
				// the others in this filter.
				return false;
			}
		};
		
		public static final InfoRegexSymbolSelector functionsSelector = new FunctionsSelector();
	}
	
	/**
	 * Compares by name; if reading a name throws, any name not yet read stays empty for that
	 * comparison.
	 */
	private static class SymbolComparator<T extends ISymbol>  implements Comparator<T>, Serializable {
		 private static final long serialVersionUID = -6449673602159452449L;

		@Override
		public int compare(T symbol1, T symbol2) {
			String name1 = "";
			String name2 = "";
			try {
				name1 = symbol1.getName();
				name2 = symbol2.getName();
			} catch (DebugException e) { /* ignore */ }
				return name1.compareTo(name2);
		}
	}
}
