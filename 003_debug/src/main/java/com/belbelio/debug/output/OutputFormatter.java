/*
 * Turns debugger expression values into text by following each value's type symbol and reading its
 * storage through the execution context. Concrete subclasses supply the delimiters, separators,
 * member prefixes and string escaping that make up an output format. The public write methods
 * handle three shapes of input: a single value, a name-to-value list written as an array, and a
 * map written as a hash. All three lead into printType, which dispatches on the symbol kind and
 * recurses through typedefs, qualifiers, arrays and structures. Output goes through
 * RewindableWriter hold, commit and discard, so an element that cannot be read is replaced by a
 * bracketed marker instead of aborting the whole output. The outputStyler, style and expression
 * fields are shared mutable state, so one instance should not serve two writes at once.
 */
package com.belbelio.debug.output;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.expreval.CTypeFormatter;
import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValueAccessNotSupportedException;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationNotPresent;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationPiece;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationValue;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFormatter;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.expressions.IOutputValueStyler;
import com.belbelio.debug.core.interfaces.expressions.OutputStylerConfiguration;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFieldSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFunctionSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.io.RewindableWriter;
import com.belbelio.text.FormattedException;
import com.belbelio.util.ByteManipulator;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class OutputFormatter implements IExpressionValueFormatter {
	/**
	 * Selects which concrete subclass create returns; each constant maps to exactly one formatter
	 * class.
	 */
	public enum Kind {
		CMM,
		DS,
		JYTHON,
		JSON,
		JCJSON;
	}

	/**
	 * Turns raw bytes and addresses into text for leaf values. It is replaced by
	 * setOutputValueStyler, which keeps style, or by setOutputFormat, which also clears style.
	 */
	private IOutputValueStyler outputStyler;

	/**
	 * Set to the key of the entry being written by the list and map writers and never reset, so
	 * nested writes overwrite it. Subclass hooks called during an entry see that entry's key.
	 */
	protected String expression;
	
	/**
	 * Handed unchanged to every styler call and to the function-pointer printers; it stays null
	 * until setStyle is called, and setOutputFormat resets it to null.
	 */
	protected OutputStylerConfiguration style = null;

	public OutputFormatter(IOutputValueStyler outputStyler) {
		this.outputStyler = outputStyler;
	}
	
	/**
	 * Returns a new instance on each call. A null kind fails in the switch with a
	 * NullPointerException before reaching the default branch.
	 */
	public static IExpressionValueFormatter create(Kind kind) {
		switch (kind) {
			case CMM: return new CMMOutputFormatter();
			case DS: return new DSOutputFormatter();
			case JYTHON: return new JythonOutputFormatter();
			case JSON: return new JSONOutputFormatter();
			case JCJSON: return new JonConnellJSONOutputFormatter();
			default: throw new RuntimeException("unknown kind of OutputFormatter: " + kind);
		}
	}
	
	protected abstract String getStructEndDelimiter();

	protected abstract String getStructElementSeparator();

	protected abstract String getStructStartDelimiter();

	/**
	 * Called by printMember just before each member's value, outside the rewindable region, so the
	 * prefix remains even if reading the value fails.
	 */
	protected abstract void printMemberPrefix(Writer writer, IFieldSymbol member) throws SymbolException, IOException, DebugException;

	abstract protected String getArrayElementSeparator();

	abstract protected String getArrayStartDelimiter();

	abstract protected String getArrayEndDelimiter();
	
	abstract protected String getHashStartDelimiter();

	abstract protected String getHashEndDelimiter();

	abstract protected String getHashKeyValueSeparator();

	abstract protected String getHashPairSeparator();

	/**
	 * Decides whether a single value is written bare, rather than wrapped
	 * in a list or in a map keyed by its expression.
	 * 
	 * @return <code>true</code> if naked string-formatted output is required.
	 */
	abstract protected boolean printNakedAtomicValues();

	/**
	 * Every marker, key and name in this class is written through this hook. The default passes
	 * the text through unchanged, so a format that needs quoting or escaping must override it.
	 */
	protected void printEscapedString(Writer writer, String string) throws IOException {
		writer.write(string);
	}

	public void setStyle(OutputStylerConfiguration style) {
		this.style = style;
	}
	
	public void setOutputValueStyler(IOutputValueStyler styler) {
		this.outputStyler = styler;
	}

	// format : method that takes IExpressionValue and returns String
	@Override
	public String format(IExecutionContext execContext, IExpressionValue value, String expression) throws DebugException {
		CharArrayWriter caw = new CharArrayWriter();
		write(execContext, caw, value, expression);
		return caw.toString();
	}

	protected void validate(String output) {
	}

	@Override
	public void write(IExecutionContext execContext, Writer writer, TupleList<String, ?> values) throws DebugException {
		RewindableWriter rwwriter = new RewindableWriter(writer);

		try {
			rwwriter.write(getArrayStartDelimiter());

			boolean first = true;
			for (Tuple<String, ?> t : values) {
				try {
					if (!first)
						rwwriter.write(getArrayElementSeparator());
					first = false;
					rwwriter.hold();

					// Assigned before dispatch so that printMemberPrefix and other hooks run with
					// the current entry's key.
					expression = t.ta;

					if (t.tb instanceof IExpressionValue) {
						IExpressionValue value = (IExpressionValue) t.tb;
						if (expression == null)
							printType(execContext, rwwriter, value.getTypeSymbol(), value);
						else
							write(execContext, rwwriter, value, expression);
					} else if (t.tb instanceof TupleList) {
						if (expression == null)
							write(execContext, rwwriter, (TupleList<String, ?>) t.tb);
						else
							write(execContext, rwwriter, Collections.singletonMap(expression, t.tb));
					} else if (t.tb instanceof Map) {
						write(execContext, rwwriter, (Map<String, ?>) t.tb);
					} else
						throw new IllegalArgumentException();

					first = false;
					rwwriter.commit();
				} catch (ExpressionValueAccessNotSupportedException evanse) {
					rwwriter.discard();
					printEscapedString(rwwriter, getUnreadableMessage(evanse));
				}
			}

			rwwriter.write(getArrayEndDelimiter());
			rwwriter.flush();
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	@Override
	public void write(IExecutionContext execContext, Writer writer, Map<String, ?> values) throws DebugException {
		RewindableWriter rwwriter = new RewindableWriter(writer);

		try {
			rwwriter.write(getHashStartDelimiter());

			boolean first = true;
			for (Map.Entry<String, ?> e : values.entrySet()) {
				try {
					if (!first)
						rwwriter.write(getHashPairSeparator());
					first = false;

					expression = e.getKey();
					printEscapedString(rwwriter, expression == null ? "<null>" : expression);

					rwwriter.write(getHashKeyValueSeparator());
					rwwriter.hold();

					if (e.getValue() instanceof IExpressionValue) {
						IExpressionValue value = (IExpressionValue) e.getValue();
						printType(execContext, rwwriter, value.getTypeSymbol(), value);
					} else if (e.getValue() instanceof TupleList) {
						write(execContext, rwwriter, (TupleList<String, ?>) e.getValue());
					} else if (e.getValue() instanceof Map) {
						write(execContext, rwwriter, (Map<String, ?>) e.getValue());
					} else
						throw new IllegalArgumentException();

					first = false;
					rwwriter.commit();
				} catch (ExpressionValueAccessNotSupportedException evanse) {
					rwwriter.discard();
					printEscapedString(rwwriter, getUnreadableMessage(evanse));
				}

			}

			rwwriter.write(getHashEndDelimiter());
			rwwriter.flush();
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	@Override
	public void write(IExecutionContext execContext, Writer writer, IExpressionValue value, String expression) throws DebugException {
		// When the format prints atomic values naked, the value is written alone, and commit sits
		// in finally so that either the value or the unreadable marker is kept. Otherwise a null
		// expression becomes a one-element list with a null name, and that list writes the value
		// bare. A non-null expression becomes a one-entry map keyed by it. Both routes end in
		// printType without calling back into this method, so the wrapping happens only once.
		if (printNakedAtomicValues()) {
			try {
				RewindableWriter rwwriter = new RewindableWriter(writer);
				try {
					rwwriter.hold();
					printType(execContext, rwwriter, value.getTypeSymbol(), value);
				} catch (ExpressionValueAccessNotSupportedException evanse) {
					rwwriter.discard();
					printEscapedString(rwwriter, getUnreadableMessage(evanse));
				} finally {
					rwwriter.commit();
				}
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		} else {
			if (expression == null)
				write(execContext, writer, TupleList.singletonTupleList(null, value));
			else
				write(execContext, writer, Collections.singletonMap(expression, value));
		}
	}

	/**
	 * Completes an incomplete type first so the kind checks see the full definition. An absent or
	 * not-alive location short-circuits to a marker for every kind except FUNCTION, which is
	 * printed from symbol properties rather than storage. Typedefs and const, restrict and
	 * volatile qualifiers recurse with the same value until a concrete kind is reached, and a
	 * typedef that names itself raises SymbolException. RegisterException and MemoryException
	 * become a "not available" marker that explains the cause. Unknown kinds raise DebugException.
	 */
	private void printType(IExecutionContext execContext, Writer writer, ITypeSymbol typeSymbol, IExpressionValue value) throws SymbolException, PropertyException, DebugException, IOException {
		try {
			// Resolve an incomplete type before printing
			typeSymbol = SymbolUtil.completeType(value.getSymbolContext(), typeSymbol);
			
			if (value.getLocation().getKind() == ILocation.LocationKind.LOCATION_NONE && typeSymbol.getKind() != SymbolKinds.FUNCTION) {
				printNotPresent(writer);
				return;
			}

			if (value.getLocation().getKind() == ILocation.LocationKind.LOCATION_NOT_ALIVE && typeSymbol.getKind() != SymbolKinds.FUNCTION) {
				printNotAlive(writer);
				return;
			}

			switch (typeSymbol.getKind()) {
			case SymbolKinds.BASE_TYPE:
				printBaseType(execContext, writer, typeSymbol, value);
				break;

			case SymbolKinds.POINTER_TYPE:
			case SymbolKinds.REFERENCE_TYPE:
			case SymbolKinds.RVALUE_REFERENCE_TYPE:
				printPointer(execContext, writer, typeSymbol, value);
				break;

			case SymbolKinds.FUNCTION_TYPE:
				printFunctionType(execContext, writer, typeSymbol, value, style);
				break;

			case SymbolKinds.FUNCTION:
			case SymbolKinds.INLINED_FUNCTION:
				printFunction(writer, typeSymbol, value);
				break;

			case SymbolKinds.POINTER_TO_MEMBER_TYPE:
				printPointerToMember(execContext, writer, typeSymbol, value);
				break;

			case SymbolKinds.ARRAY_TYPE:
				printArray(execContext, writer, typeSymbol, value);
				break;

			case SymbolKinds.CLASS_TYPE:
			case SymbolKinds.STRUCTURE_TYPE:
			case SymbolKinds.UNION_TYPE:
				printStructure(execContext, writer, typeSymbol, value);
				break;

			case SymbolKinds.ENUMERATION_TYPE:
				printEnum(execContext, writer, typeSymbol, value);
				break;

			case SymbolKinds.TYPEDEF:
				ITypeSymbol parentType = typeSymbol.asTypedefSymbol().getType();
				if (parentType == typeSymbol)
					throw new SymbolException(Messages.TYPE_DEF_SELF_REFERENCE);

				printType(execContext, writer, parentType, value);
				break;

			case SymbolKinds.CONST_TYPE:
			case SymbolKinds.RESTRICT_TYPE:
			case SymbolKinds.VOLATILE_TYPE:
				ITypeSymbol underlyingType = typeSymbol.asQualifiedTypeSymbol().getType();
				printType(execContext, writer, underlyingType, value);
				break;
			default:
				throw new DebugException(Messages.PRINT_UNSPORTED_BASE_TYPE.format(typeSymbol.getKind()));
			}
		} catch (RegisterException e) {
			printNotAvailable(writer, e);
		} catch (MemoryException e) {
			printNotAvailable(writer, e);
		}
	}

	/**
	 * Builds "address signature" when the symbol has a base address, otherwise just the signature,
	 * both rendered by CTypeFormatter. No target storage is read.
	 */
	private void printFunction(Writer writer, ITypeSymbol typeSymbol, IExpressionValue value) throws PropertyException, DebugException, IOException {
		StringBuilder s = new StringBuilder();

		if (typeSymbol.getProperties().hasBaseAddress()) {
			IAddress funcAddress = typeSymbol.getProperties().getBaseAddress();
			s.append(funcAddress.toString());
			s.append(" ");
		}

		CTypeFormatter formatter = new CTypeFormatter();
		s.append(formatter.formatVariableType(typeSymbol, typeSymbol.getName(), value.getSymbolContext()));

		printEscapedString(writer, s.toString());
	}

	/**
	 * Reference and rvalue-reference types share the pointer path. A pointer whose pointee is a
	 * function type is routed to printFunctionPointer so the target can be shown by name.
	 * Otherwise an address-valued location is formatted as an address, and any other location kind
	 * has its raw bytes read and formatted as a value.
	 */
	private void printPointer(IExecutionContext execContext, Writer writer, ITypeSymbol typeSymbol, IExpressionValue value) throws TargetException, DebugException, IOException {
		switch (value.getLocation().getKind()) {
			case LOCATION_NONE :
				printNotPresent(writer);
				break;
			case LOCATION_NOT_ALIVE:
				printNotAlive(writer);
				break;
			case LOCATION_ADDRESS_VALUE:
				if ((typeSymbol.getProperties().hasType()) && (typeSymbol.getProperties().getType().getKind() == SymbolKinds.FUNCTION_TYPE))
					printFunctionPointer(execContext, writer, typeSymbol, value, style);
				else {
					writer.write(outputStyler.formatAddress(value.readTypedAsAddress(execContext), typeSymbol, value.getSymbolContext(), style));
				}
				break;
			default :
				if ((typeSymbol.getProperties().hasType()) && (typeSymbol.getProperties().getType().getKind() == SymbolKinds.FUNCTION_TYPE))
					printFunctionPointer(execContext, writer, typeSymbol, value, style);
				else {
					writer.write(outputStyler.formatValue(value.readTyped(execContext), typeSymbol, value.getSymbolContext(), style));
				}
				break;
		}
	}

	/**
	 * Follows the printPointer path, except that there is no separate address-value case, so every
	 * present location is read as raw bytes.
	 */
	private void printPointerToMember(IExecutionContext execContext, Writer writer, ITypeSymbol typeSymbol, IExpressionValue value) throws TargetException, DebugException,
			IOException {
		switch (value.getLocation().getKind()) {
			case LOCATION_NONE :
				printNotPresent(writer);
				break;
			case LOCATION_NOT_ALIVE:
				printNotAlive(writer);
				break;
			default :

				if ((typeSymbol.getProperties().hasType()) && (typeSymbol.getProperties().getType().getKind() == SymbolKinds.FUNCTION_TYPE))
					printFunctionPointer(execContext, writer, typeSymbol, value, style);
				else {
					writer.write(outputStyler.formatValue(value.readTyped(execContext), typeSymbol, value.getSymbolContext(), style));
				}
				break;
		}
	}

	/**
	 * Reads the pointer's contents twice: as a long, to build an address in the execution address
	 * space of the value's context for the symbol lookup, and as raw bytes, for the hex text.
	 */
	private void printFunctionPointer(IExecutionContext execContext, Writer writer, ITypeSymbol typeSymbol, IExpressionValue value, OutputStylerConfiguration style) throws TargetException, DebugException, IOException {
		ISymbolContext context = value.getSymbolContext();
		IAddressSpace addressSpace = context.getConnection().getExecutionState().getExecutionAddressSpace(context.getExecutionContext());
		IAddress addressContents = context.getConnection().getAddressFactory().createAddress(addressSpace, value.readTypedAsLong(execContext));
		byte[] bytes = value.readTyped(execContext);
		printFunctionAddress(writer, typeSymbol, bytes, style, context, addressContents);
	}

	/**
	 * With a base address the output matches printFunction. Without one, the value's own location
	 * address is used as the function address, and the displayed bytes are built from that address
	 * narrowed to int.
	 */
	private void printFunctionType(IExecutionContext execContext, Writer writer, ITypeSymbol typeSymbol, IExpressionValue value, OutputStylerConfiguration style) throws TargetException, DebugException, IOException {
		if (typeSymbol.getProperties().hasBaseAddress()) {
			StringBuilder s = new StringBuilder();

			if (typeSymbol.getProperties().hasBaseAddress()) {
				IAddress funcAddress = typeSymbol.getProperties().getBaseAddress();
				s.append(funcAddress.toString());
				s.append(" ");
			}

			CTypeFormatter formatter = new CTypeFormatter();
			s.append(formatter.formatVariableType(typeSymbol, typeSymbol.getName(), value.getSymbolContext()));

			printEscapedString(writer, s.toString());
		} else {
			ISymbolContext context = value.getSymbolContext();
			IAddress addressContents = value.getLocation().getAddress();
			byte[] bytes = ByteManipulator.bytesFromInt(((int) value.getLocation().getAddress().getAddress()));
			printFunctionAddress(writer, typeSymbol, bytes, style, context, addressContents);
		}
	}
	
	/**
	 * Looks up symbols at the address and prefers a FUNCTION, rendered with its signature. If
	 * there is none, it falls back to the name of a CODE_OBJECT, and with several candidates of a
	 * kind the first one is used. A found name is prefixed with the first compilation unit's name
	 * and "#", then followed by " = 0x" and the bytes. For example, bytes 0x12 and 0x0A from unit
	 * "u" and code object "f" give "u#f = 0x120a". When no name is found, the styler formats the
	 * bytes instead.
	 */
	private void printFunctionAddress(Writer writer, ITypeSymbol typeSymbol, byte[] bytes, OutputStylerConfiguration style, ISymbolContext context, IAddress addressContents) throws DebugException, SymbolException, IOException {
		List<IAddressRangeSymbol> candidateInfos = context.getSymbolTable().findSymbolsByAddress(addressContents, FUNCTION_POINTER_FILTER);
		List<IAddressRangeSymbol> funcSymbols = filterKind(candidateInfos, SymbolKinds.FUNCTION);

		StringBuilder funcNameBuilder = new StringBuilder();
		if (funcSymbols.size() == 0) {
			funcSymbols = filterKind(candidateInfos, SymbolKinds.CODE_OBJECT);
			if (funcSymbols.size() > 0) {
				IAddressRangeSymbol funcSymbol = funcSymbols.get(0);
				funcNameBuilder.append(funcSymbol.getName());
			}
		} else if (funcSymbols.size() > 0) {
			IFunctionSymbol funcSymbol = funcSymbols.get(0).asFunctionSymbol();
			CTypeFormatter formatter = new CTypeFormatter();
			funcNameBuilder.append(formatter.formatVariableType(funcSymbol, funcSymbol.getName(), context));
		}

		if (funcNameBuilder.length() != 0) {
			List<IAddressRangeSymbol> compilationUnits = filterKind(candidateInfos, SymbolKinds.COMPILATION_UNIT);
			if (compilationUnits.size() > 0) {
				IAddressRangeSymbol compilationUnit = compilationUnits.get(0);
				funcNameBuilder.insert(0, "#");
				funcNameBuilder.insert(0, compilationUnit.getName());
			}

			funcNameBuilder.append(" = ");
			funcNameBuilder.append("0x");

			// Bytes are appended in array order as read, with no reordering for endianness here,
			// and each one is padded to two lowercase hex digits.
			for (byte b : bytes) {
				funcNameBuilder.append(byteToHexString(b));
			}

			printEscapedString(writer, funcNameBuilder.toString());
		} else {
			writer.write(outputStyler.formatValue(bytes, typeSymbol, context, style));
		}
	}

	/**
	 * Narrows the address lookup to the three kinds that printFunctionAddress then splits apart
	 * with filterKind.
	 */
	private static final ISymbolFilter FUNCTION_POINTER_FILTER = SymbolFilterFactory.getFilter(SymbolKinds.FUNCTION, SymbolKinds.CODE_OBJECT, SymbolKinds.COMPILATION_UNIT);

	/**
	 * Keeps the candidates' order and returns a new list, which is empty when nothing matches, so
	 * callers can take element 0 after a size check.
	 */
	protected List<IAddressRangeSymbol> filterKind(List<IAddressRangeSymbol> candidates, int symbolKind) throws SymbolException {
		List<IAddressRangeSymbol> result = new ArrayList<IAddressRangeSymbol>();

		for (IAddressRangeSymbol s : candidates) {
			if (s.getKind() == symbolKind) {
				result.add(s);
			}
		}

		return result;
	}

	/**
	 * Walks the cause chain while each link is a FormattedException and joins the trimmed messages
	 * with the localized BECAUSE word. For example, A caused by B gives "A because B". The walk
	 * stops at the first cause that is not a FormattedException, and if the exception passed in is
	 * not one, the result is empty.
	 */
	private String lineariseMessage(DebugException e) {
		StringBuilder builder = new StringBuilder();

		String seperator = "";
		for (Throwable ex = e; (ex != null) && (ex instanceof FormattedException); ex = ex.getCause()) {
			builder.append(seperator);
			builder.append(ex.getLocalizedMessage().trim());
			seperator = " " + Messages.BECAUSE.getLocalisedValue() + " ";
		}

		return builder.toString();
	}

	/**
	 * Produces "<not-available text : cause chain>" through the escaping hook.
	 */
	protected void printNotAvailable(Writer writer, DebugException e) throws IOException {
		printEscapedString(writer, "<" + Messages.VALUE_NOT_AVAILABLE.getLocalisedValue() + " : " + lineariseMessage(e) + ">");
	}

	protected void printNotPresent(Writer writer) throws IOException {
		printEscapedString(writer, "<" + Messages.VALUE_OPTIMISED_AWAY_BY_COMPILER.getLocalisedValue() + ">");
	}

	protected void printNotAlive(Writer writer) throws IOException {
		printEscapedString(writer, "<" + Messages.VALUE_CURRENTLY_HAS_NO_LOCATION.getLocalisedValue() + ">");
	}

	/**
	 * Wraps the exception's localized reason in angle brackets. Callers write the result through
	 * printEscapedString.
	 */
	private static String getUnreadableMessage(ExpressionValueAccessNotSupportedException evanse) {
		return new StringBuilder("<").append(evanse.getReason().getLocalisedValue()).append(">").toString();
	}

	/**
	 * Reads the stored value as a long and compares it with each enumerator's value, which is read
	 * through a location typed with the enum's underlying type. The first match in child order
	 * wins, so when enumerators share a value, the earlier one is printed. With no match, the
	 * number is printed through printBaseType using the enum type.
	 */
	protected void printEnum(IExecutionContext execContext, Writer writer, ITypeSymbol typeSymbol, IExpressionValue value) throws DebugException, IOException {
		switch (value.getLocation().getKind()) {
			case LOCATION_NONE :
				printNotPresent(writer);
				break;
			case LOCATION_NOT_ALIVE :
				printNotAlive(writer);
				break;
			default :
				long actualEnumvalue = value.readTypedAsLong(execContext);
				for (ISymbol enumerator : typeSymbol.findChildSymbols(SymbolFilterFactory.ENUMERATOR_FILTER)) {
					long candidateEnumValue = enumerator.asEnumeratorSymbol().getLocation(value.getSymbolContext(), typeSymbol.getProperties().getType()).readTypedAsLong(execContext);
					if (candidateEnumValue == actualEnumvalue) {
						String enumName = enumerator.getName();
						printEscapedString(writer, enumName);
						return;
					}
				}

				// No label; just print in base form
				printBaseType(execContext, writer, typeSymbol, value);
				break;
		}
	}

	/**
	 * Asks the styler first whether it formats the whole array at once. Its text is used directly
	 * for a string literal, or when it is non-empty and not just two quote characters; otherwise
	 * the elements are printed one by one between array delimiters.
	 */
	private void printArray(IExecutionContext execContext, Writer writer, ITypeSymbol arrayType, IExpressionValue value) throws DebugException, IOException {
		String str = null;
		if (outputStyler.formatAtomically(arrayType, value.getSymbolContext(), style))
			str = outputStyler.formatValue(value.readTyped(execContext), arrayType, value.getSymbolContext(), style);

		// Print the styler's text directly for a string literal or when it produced a non-empty string
		if (arrayType.getProperties().isStringLiteral() || (str != null && !str.isEmpty() && !str.equals("\"\""))) {
			writer.write(str);
			return;
		}

		RewindableWriter rw = new RewindableWriter(writer);

		// Print individual elements
		rw.write(getArrayStartDelimiter());

		ExpressionLocationFactory exprFactory = new ExpressionLocationFactory();

		ITypeSymbol elementType = SymbolUtil.getArrayElementType(value.getSymbolContext(), arrayType);
		long elementSize = SymbolUtil.getSymbolSize(elementType, value.getSymbolContext());

		Tuple<Integer, Integer> bounds = SymbolUtil.getArrayBounds(value.getSymbolContext(), arrayType);
		long lowerBound = bounds.ta;
		// The second bound is the length; an unknown length (-1) is treated as 1. The loop excludes
		// the upper bound, so lower bound 0 and length 4 give elements 0 to 3.
		long upperBound = lowerBound + ((bounds.tb == -1) ? 1 : bounds.tb);

		// A value that is not already a LocationValue has its base location read into a
		// LocationValue of the same size and is rewrapped, so each element is located within that
		// captured value. If the read fails, a not-available marker is written and the array is
		// closed with no elements.
		if (!(value instanceof LocationValue)) {
			try {
				ILocation baseLoc = value.getLocation();
				LocationValue locValue = new LocationValue(baseLoc.getSize(), baseLoc.getSize(), 0L, baseLoc.readTyped(execContext, 1), baseLoc.getContainerEndian());
				value = new ExpressionValue(value.getSymbolContext(), value.getTypeSymbol(), locValue);
			} catch (DebugException de) {
				printNotAvailable(writer, de);

				rw.write(getArrayEndDelimiter());
				rw.flush();

				return;
			}
		}

		String separator = "";
		// The separator is written before hold, so it is kept when an element fails and only that
		// element's text is replaced by the unreadable marker. It becomes non-empty after the
		// first element, so no separator precedes element one.
		for (long i = lowerBound; i < upperBound; i++) {
			rw.write(separator);
			rw.hold();
			try {
				// Elements are located by byte offset elementSize * (i - lowerBound). With 4-byte
				// elements and a lower bound of 0, i = 3 starts at offset 12.
				IExpressionValue arrayElementValue = exprFactory.createElementLocation(value.getSymbolContext(), elementType, value.getLocation().getSize(), elementSize, elementSize * (i - lowerBound), value, 0L);
				printType(execContext, rw, elementType, arrayElementValue);
			} catch (ExpressionValueAccessNotSupportedException evanse) {
				rw.discard();
				printEscapedString(rw, getUnreadableMessage(evanse));
			}
			rw.commit();
			separator = getArrayElementSeparator();
		}

		rw.write(getArrayEndDelimiter());
		rw.flush();
	}

	/**
	 * Prints base classes first and members second, sharing one separator variable, so the first
	 * member after the bases is still separated from them. A type with neither prints only the two
	 * delimiters. Failures are contained per member inside printMember.
	 */
	protected void printStructure(IExecutionContext execContext, Writer writer, ITypeSymbol typeSymbol, IExpressionValue value) throws DebugException, IOException {
		String separator = "";
		writer.write(getStructStartDelimiter());

		// First, any base classes
		for (ISymbol child : typeSymbol.findChildSymbols(SymbolFilterFactory.INHERITANCE_FILTER)) {
			writer.write(separator);
			printMember(execContext, writer, child.asFieldSymbol(), value);
			separator = getStructElementSeparator();
		}

		// Next the members
		for (ISymbol child : typeSymbol.findChildSymbols(SymbolFilterFactory.MEMBER_FILTER)) {
			writer.write(separator);
			printMember(execContext, writer, child.asFieldSymbol(), value);
			separator = getStructElementSeparator();
		}

		writer.write(getStructEndDelimiter());
	}

	/**
	 * Finds the member's storage in priority order: the first definition's location, then the
	 * member's own location property, then a location computed from the containing value. If none
	 * of these exists, it uses a LocationNotPresent sized from the member type, so a member is
	 * still printed, with a marker, when it has no storage. Only the value part is rewindable.
	 */
	protected void printMember(IExecutionContext execContext, Writer writer, IFieldSymbol member, IExpressionValue value) throws PropertyException, DebugException, IOException {
		ITypeSymbol memberTypeSymbol = member.getType();
		printMemberPrefix(writer, member);

		RewindableWriter rw = new RewindableWriter(writer);
		rw.hold();
		try {
			IExpressionValue memberValue = null;
			if (member.hasDefinitions()) {
				List<ISymbol> definitions = member.getDefinitions();
				ISymbol definition = definitions.get(0);
				memberValue = definition.getProperties().getLocation(value.getSymbolContext(), memberTypeSymbol);
			} else if (member.getProperties().hasLocation()) {
				memberValue = member.getProperties().getLocation(value.getSymbolContext(), memberTypeSymbol);
			} else if (member.hasMemberLocation()) {
				memberValue = member.getMemberLocation(value.getSymbolContext(), value);
			} else {
				int size = (int) SymbolUtil.getSymbolSize(memberTypeSymbol, value.getSymbolContext());
				ILocation memberLoc = new LocationNotPresent(size);
				memberValue = new ExpressionValue(value.getSymbolContext(), memberTypeSymbol, memberLoc);
			}

			printType(execContext, rw, memberTypeSymbol, memberValue);
		} catch (ExpressionValueAccessNotSupportedException evanse) {
			rw.discard();
			printEscapedString(rw, getUnreadableMessage(evanse));
		}
		rw.commit();
		rw.flush();
	}

	/**
	 * A pieced location is printed only if every piece is present, and the first absent or
	 * not-alive piece decides which marker is shown. A read that returns zero bytes is reported as
	 * not present rather than passed to the styler.
	 */
	protected void printBaseType(IExecutionContext execContext, Writer writer, ITypeSymbol typeSymbol, IExpressionValue value) throws PropertyException, DebugException, IOException  {
		ILocation location = value.getLocation();
		
		switch (location.getKind()) {
			case LOCATION_NONE:
				printNotPresent(writer);
				return;
			case LOCATION_NOT_ALIVE:
				printNotAlive(writer);
				return;
			case LOCATION_PIECE: // the value is only present if every piece is
				boolean allChildrenPresent = true;
				for (ILocation pieceValue : ((LocationPiece)location).listLocations()) {
					if (pieceValue.getKind() == ILocation.LocationKind.LOCATION_NONE) {
						printNotPresent(writer);
						allChildrenPresent = false;
						break;
					}
					if (pieceValue.getKind() == ILocation.LocationKind.LOCATION_NOT_ALIVE) {
						printNotAlive(writer);
						allChildrenPresent = false;
						break;
					}
				}
				if (!allChildrenPresent)
					return;
		}

		byte[] byteValue = value.readTyped(execContext);
		if (byteValue.length == 0) {
			printNotPresent(writer);
		} else {
			writer.write(outputStyler.formatValue(byteValue, typeSymbol, value.getSymbolContext(), style));
		}
	}

	/**
	 * Returns 0 when the type has no container size. Otherwise it reads the size, in bits, through
	 * the execution context.
	 */
	protected static long getContainerSize(IExecutionContext execContext, ITypeSymbol type, ISymbolContext context) throws PropertyException, TargetException, SymbolException, DebugException {
		long containerSizeInBits = 0;

		if (type.hasContainerSizeInBits())
			containerSizeInBits = type.getContainerSizeInBits(context).readTypedAsLong(execContext);

		return containerSizeInBits;
	}

	/**
	 * Masking with 0xFF avoids sign extension, so byte -1 gives "11111111". Leading zeros are
	 * padded to eight digits, so byte 5, which Integer.toBinaryString renders as "101", becomes
	 * "00000101".
	 */
	protected static String byteToBinaryString(byte b) {
		StringBuilder byteStringBuilder = new StringBuilder();

		String byteString = Integer.toBinaryString((0xFF & b));

		for (int defecit = 8 - byteString.length(); defecit > 0; defecit--)
			byteStringBuilder.append("0");
		byteStringBuilder.append(byteString);

		return byteStringBuilder.toString();
	}

	/**
	 * Masks the byte and pads it to two lowercase hex digits: byte 10 gives "0a", and byte -1
	 * gives "ff".
	 */
	protected static String byteToHexString(byte b) {
		StringBuilder byteStringBuilder = new StringBuilder();

		String byteString = Integer.toHexString((0xFF & b));

		for (int defecit = 2 - byteString.length(); defecit > 0; defecit--)
			byteStringBuilder.append("0");
		byteStringBuilder.append(byteString);

		return byteStringBuilder.toString();
	}

	/**
	 * Unlike setOutputValueStyler, this also clears style, so the next output uses the new styler
	 * with a null configuration until setStyle is called again.
	 */
	void setOutputFormat(IOutputValueStyler format) {
		this.outputStyler = format;
		this.style = null;
	}

	IOutputValueStyler getVariableFormat() {
		return outputStyler;
	}
}
