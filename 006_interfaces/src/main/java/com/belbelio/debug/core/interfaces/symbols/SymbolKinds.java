/*
 * Integer codes for symbol kinds, kept as plain int constants. Values 1 to 57 run without gaps and
 * each appears once. Negative values hold the composite AGGREGATE_TYPE at -1 and the debugger
 * built-in symbols from -2 to -13, so a sign test separates them from ordinary kinds. No constant
 * uses 0.
 */
package com.belbelio.debug.core.interfaces.symbols;

public class SymbolKinds {
	/** Symbol kind constants */
	public static final int ROOT = 1;
	public static final int IMAGE = 2;
	public static final int COMPILATION_UNIT = 3;
	public static final int IMPORTED_UNIT = 4;
	public static final int NAMESPACE = 5;
	public static final int IMPORTED_DECLARATION = 6;
	public static final int IMPORTED_MODULE = 7;
	public static final int CONSTANT = 8;
	public static final int ENUMERATOR = 9;
	public static final int FUNCTION = 10;
	public static final int INLINED_FUNCTION = 11;
	public static final int PARAMETER = 12;
	public static final int UNSPECIFIED_PARAMETERS = 13;
	public static final int VARIABLE = 14;
	public static final int CATCH_BLOCK = 15;
	public static final int LEXICAL_BLOCK = 16;
	public static final int TRY_BLOCK = 17;
	public static final int WITH_STATEMENT = 18;
	
	/**
	 * Type kinds run from 19 to 31 and again from 33 to 41, with TYPEDEF alone at 32 between the
	 * two runs.
	 */
	public static final int BASE_TYPE = 19;
	public static final int ARRAY_TYPE = 20;
	public static final int CLASS_TYPE = 21;
	public static final int ENUMERATION_TYPE = 22;
	public static final int FILE_TYPE = 23;
	public static final int FUNCTION_TYPE = 24;
	public static final int POINTER_TO_MEMBER_TYPE = 25;
	public static final int SET_TYPE = 26;
	public static final int STRING_TYPE = 27;
	public static final int STRUCTURE_TYPE = 28;
	public static final int SUBRANGE_TYPE = 29;
	public static final int THROWN_TYPE = 30;
	public static final int UNION_TYPE = 31;
	
	public static final int TYPEDEF = 32;
	
	public static final int UNSPECIFIED_TYPE = 33;
	public static final int CONST_TYPE = 34;
	public static final int PACKED_TYPE = 35;
	public static final int POINTER_TYPE = 36;
	public static final int REFERENCE_TYPE = 37;
	public static final int RESTRICT_TYPE = 38;
	public static final int SHARED_TYPE = 39;
	public static final int VOLATILE_TYPE = 40;
	public static final int RVALUE_REFERENCE_TYPE = 41;
	
	/**
	 * Kinds 42 to 49 cover members, inheritance, variant parts, template parameters, labels and
	 * entry points.
	 */
	public static final int INHERITANCE = 42;
	public static final int MEMBER = 43;
	public static final int VARIANT = 44;
	public static final int VARIANT_PART = 45;
	public static final int TEMPLATE_TYPE_PARAMETER = 46;
	public static final int TEMPLATE_VALUE_PARAMETER = 47;
	public static final int LABEL = 48;
	public static final int ENTRY_POINT = 49;
	
	/**
	 * Codes continue past 53 without gaps up to TYPE_UNIT at 57, so a new kind needs an unused
	 * value to stay distinct.
	 */
	public static final int SECTION = 50;
	public static final int OBJECT = 51;
	public static final int DATA_OBJECT = 52;
	public static final int CODE_OBJECT = 53;

	public static final int PARTIAL_UNIT = 54;
	public static final int FRIEND = 55;
	public static final int FILE = 56;
		
	public static final int TYPE_UNIT = 57;

	/**
	 * Symbol composite constant: an aggregated type is one of structure, union, class, subrange, interface, array, set , etc.
	 */
	public static final int AGGREGATE_TYPE = -1;

	/** Debugger built-in symbols. */
	public static final int REGISTER = -2;
	/**
	 * Built-in codes count down from -2 to -13 without gaps and never collide with a positive
	 * kind.
	 */
	public static final int ELF_SECTION = -3;
	public static final int INTERPRETER_UNIT = -4;
	public static final int CURRENT_EXEC_CONTEXT = -5;
	public static final int REGISTER_GROUP = -6;
	public static final int IMAGE_SYMBOLS = -7;
	public static final int DEBUG_SYMBOLS = -8;
	public static final int PLT_OBJECT = -9;
	public static final int CURRENT_VMID = -10;
	public static final int UNKNOWN_TAG = -11;
	public static final int REGISTER_SET = -12;
	public static final int INTERPRETER_FRAME = -13;
	
}
