package com.belbelio.debug.core.engine.expreval.builtins;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.engine.expreval.ops.ArrayIndexOperation;
import com.belbelio.debug.core.engine.expreval.ops.NumericOperation;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.INativeFunction;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Base for built-in functions evaluated by the debugger. It holds a fixed name and parameter
 * signature, matches argument types against that signature, and offers byte-level read and write
 * helpers for array, pointer or aggregate values.
 */
public abstract class AbstractNativeFunction implements INativeFunction {
	private String name;
	private List<ITypeSymbol> paramTypes;
	private ITypeSymbol type;

	/**
	 * Constructs function with the given signature.
	 * 
	 * @param name       function name
	 * @param paramTypes list parameter types
	 */
	public AbstractNativeFunction(String name, ITypeSymbol... paramTypes) {
		this.name = name;

		// A null entry in the signature is rejected here, so typesMatch can always dereference an
		// expected type.
		for (ITypeSymbol s : paramTypes) {
			if (s == null) {
				throw new IllegalArgumentException();
			}
		}
		// The signature is copied and made read-only, so later changes to the caller's array
		// cannot change what this function matches.
		this.paramTypes = Collections.unmodifiableList(new ArrayList<ITypeSymbol>(Arrays.asList(paramTypes)));
	}

	@Override
	public String getName() {
		return name;
	}

	public List<ITypeSymbol> getParameterTypes() {
		return paramTypes;
	}

	@Override
	public boolean checkArgumentTypes(List<ITypeSymbol> argumentTypes, ISymbolContext context) throws DebugException {
		// The argument count must equal the parameter count exactly. The first argument that does
		// not match rejects this function, and the registry then tries the next one with the same
		// name.
		List<ITypeSymbol> expected = getParameterTypes();
		if (expected.size() != argumentTypes.size()) {
			return false;
		} else {
			for (int i = 0; i < argumentTypes.size(); i++) {
				if (!typesMatch(expected.get(i), argumentTypes.get(i), context, true))
					return false;
			}
			return true;
		}
	}

	/**
	 * At the top level implicitCast is true, so a wider parameter accepts a narrower argument. For
	 * example, an expected 32-bit parameter accepts an 8-bit argument. Recursion into pointee
	 * types passes false, so there the sizes must be equal.
	 */
	private boolean typesMatch(ITypeSymbol expected, ITypeSymbol actual, ISymbolContext context, boolean implicitCast)
			throws DebugException {
		// Qualifiers are stripped from both sides before their kinds are compared.
		expected = expected.getUnqualifiedType();
		actual = actual.getUnqualifiedType();

		int expectedKind = expected.getKind();
		int actualKind = actual.getKind();

		// kinds 20 and 36 are the array and pointer kinds, -1 an aggregate
		if (((expectedKind == SymbolKinds.ARRAY_TYPE || expectedKind == SymbolKinds.POINTER_TYPE)
				&& (actualKind == SymbolKinds.ARRAY_TYPE || actualKind == SymbolKinds.POINTER_TYPE
				|| actualKind == SymbolKinds.AGGREGATE_TYPE))) {
			// an aggregate argument, or void (kind 33) on either side, matches any pointer or array type
			if (actualKind == SymbolKinds.AGGREGATE_TYPE) {
				return true;
			}
			if (expected.getProperties().getType().getKind() == SymbolKinds.UNSPECIFIED_TYPE) {
				return true;
			}
			if (actual.getProperties().getType().getKind() == SymbolKinds.UNSPECIFIED_TYPE) {
				return true;
			}
			// Pointee types are compared without widening, so pointees of 32 and 8 bits do not
			// match.
			return typesMatch(expected.getProperties().getType(), actual.getProperties().getType(), context, false);
		} else if ((expectedKind == SymbolKinds.BASE_TYPE)
				&& (actualKind == SymbolKinds.BASE_TYPE)) {
			// This branch applies when both sides are kind 19. If the encodings differ, an ADDRESS
			// or BOOLEAN argument never matches, and a FLOAT argument never matches an integer or
			// char parameter. Every other pair falls through to the size check.
			Encoding expectedEncoding = expected.getProperties().getEncoding();
			Encoding actualEncoding = actual.getProperties().getEncoding();
			if (expectedEncoding != actualEncoding) {
				if (actualEncoding == Encoding.ADDRESS || actualEncoding == Encoding.BOOLEAN) {
					return false;
				}
				switch (expectedEncoding) {
				case SIGNED:
				case UNSIGNED:
				case SIGNED_CHAR:
				case UNSIGNED_CHAR:
					if (actualEncoding == Encoding.FLOAT) {
						return false;
					}
					break;
				default:
					break;
				}
			}
			IExecutionContext execContext = context.getExecutionContext();
			// Sizes are in bits and are read in the current execution context.
			long expectedSize = expected.getProperties().getSizeInBits(context).readTypedAsLong(execContext);
			long actualSize = actual.getProperties().getSizeInBits(context).readTypedAsLong(execContext);
			if (implicitCast) {
				if (expectedSize >= actualSize)
					return true;
				return false;
			} else {
				if (expectedSize == actualSize)
					return true;
				return false;
			}

		} else if ((expectedKind == SymbolKinds.UNSPECIFIED_TYPE)
				&& (actualKind == SymbolKinds.UNSPECIFIED_TYPE)) {
			return true;
		} else {
			return false;
		}

	}

	@Override
	public ITypeSymbol getReturnType(ISymbolContext context) throws DebugException {
		// The return type is looked up on the first call and cached. Later calls return it
		// whatever context they pass.
		if (type == null) {
			type = SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "int");
		}
		return type;
	}

	/**
	 * Read a single byte, with the given byte offset, from the memory referenced by
	 * <code>base</code>.
	 * <p>
	 * Base must reference an array, pointer or aggregate type. If it is of
	 * aggregate type then the offset is counted based on logical offsets as counted
	 * by the language. For example if you created the aggregate, a tuple, S with
	 * the following members:
	 * 
	 * <code>
	 * <pre>
	 * struct S {
	 * 	  int i1;   /&ast; with 3 bytes of padding between i1 and i2 &ast;/
	 *    char c;
	 *    int i2;
	 * }
	 * 
	 * Then:
	 * S.i1 --&gt; offset 0
	 * S.c --&gt;  offset 1
	 * S.i2 --&gt; offset 2
	 * </pre>
	 * </code>
	 * </p>
	 * 
	 * @param execContext The execution context associated with the call.
	 * @param context     The context associated with the call.
	 * @param base        The object to read the byte from this must reference an
	 *                    array, pointer or aggregate symbol.
	 * @param offset      the byte offset
	 * @return The byte read.
	 * @throws DebugException if the value cannot be read such as an access
	 *                        violation.
	 */
	protected static int readByte(IExecutionContext execContext, ISymbolContext context, IExpressionValue base,
			int offset) throws DebugException {
		ITypeSymbol type = base.getTypeSymbol().getUnderlyingType();
		IExpressionValue index;
		switch (type.getKind()) {
		case SymbolKinds.AGGREGATE_TYPE:
			// For an aggregate the offset is a member index, not a byte position. The loop sums
			// the sizes of members 0 through offset, so n - 1 is the last byte of that member.
			// With members of 32, 8 and 32 bits, offset 1 gives n = 4 + 1 = 5 and reads byte 4. An
			// offset at or past the member count throws.
			int n = 0;
			List<ISymbol> childTypes = type.findChildSymbols(null);
			for (int i = 0; i <= offset; ++i) {
				if (i >= childTypes.size()) {
					throw new ExpressionEvalException(Messages.READING_BEYOND_END_OF_AGGREGATE);
				}
				ISymbol ct = childTypes.get(i);
				// getSymbolSize is taken as bits here, and dividing by 8 gives bytes.
				n += SymbolUtil.getSymbolSize(ct, context) / 8;
			}
			byte[] ba = base.readTyped(execContext);
			return ba[n - 1];
		case SymbolKinds.ARRAY_TYPE:
			ITypeSymbol targetType = type.asArrayTypeSymbol().getType();
			long size = SymbolUtil.getSymbolSize(targetType, context);
			index = ExpressionEvaluatorFactory.createIntExpressionDescription(offset * size).evaluate(context);
			NumericOperation op = new ArrayIndexOperation(base, index, targetType);
			// The element at the computed index is read and narrowed to int.
			return (int) op.apply(new ExpressionLocationFactory(), context).readTypedAsLong(execContext);
		case SymbolKinds.POINTER_TYPE:
			// The pointer's value plus offset bytes gives the address of the single byte read from
			// target memory.
			IAddress address = base.readTypedAsAddress(execContext).addOffset(offset);
			return (int) (context.getConnection().getDataMemoryAccess().readMemory8(execContext, address));
		}

		// Any other kind is rejected.
		throw new IllegalArgumentException();
	}

	/**
	 * Writes a single byte, with the given byte offset, to the memory referenced by
	 * <code>base</code>.
	 * <p>
	 * Base must reference an array, pointer or aggregate type. If it is of
	 * aggregate type then the offset is counted based on logical offsets as counted
	 * by the language. For example if you created the aggregate, a tuple, S with
	 * the following members:
	 * 
	 * <code>
	 * <pre>
	 * struct S {
	 * 	  int i1; /&ast; with 3 bytes of padding between i1 and i2 &ast;/
	 *    char c;
	 *    int i2;
	 * }
	 * 
	 * Then:
	 * S.i1 --&gt; offset 0
	 * S.c --&gt;  offset 1
	 * S.i2 --&gt; offset 2
	 * </pre>
	 * </code>
	 * </p>
	 * 
	 * @param execContext The execution context associated with the call.
	 * @param context     The context associated with the call.
	 * @param base        The object to write the byte to. This must reference an
	 *                    array, pointer or aggregate symbol.
	 * @param offset      the byte offset
	 * @param value       the value to write
	 * @throws DebugException if the value cannot be written such as an access
	 *                        violation.
	 */
	protected static void writeByte(IExecutionContext execContext, ISymbolContext context, IExpressionValue base,
			int offset, long value) throws DebugException {
		ITypeSymbol type = base.getTypeSymbol().getUnderlyingType();
		IExpressionValue index;
		NumericOperation op;
		switch (type.getKind()) {
		case SymbolKinds.AGGREGATE_TYPE:
			// Members are walked as in readByte. The whole aggregate is read, one byte is
			// replaced, and the whole value is written back.
			int n = 0;
			List<ISymbol> childTypes = type.findChildSymbols(null);
			for (int i = 0; i <= offset; ++i) {
				if (i >= childTypes.size()) {
					throw new ExpressionEvalException(Messages.WRITING_BEYOND_END_OF_AGGREGATE);
				}
				ITypeSymbol ct = childTypes.get(i).asTypeSymbol();
				n += SymbolUtil.getSymbolSize(ct, context) / 8;
			}
			byte[] data = base.readTyped(execContext);
			// Only the low 8 bits of value are kept.
			data[n - 1] = (byte) value;
			base.writeTyped(execContext, data);
			return;
		case SymbolKinds.ARRAY_TYPE:
			ITypeSymbol targetType = type.asArrayTypeSymbol().getType();
			long size = SymbolUtil.getSymbolSize(targetType, context);
			index = ExpressionEvaluatorFactory.createIntExpressionDescription(offset * size).evaluate(context);
			op = new ArrayIndexOperation(base, index, targetType);
			op.apply(new ExpressionLocationFactory(), context).writeTyped(execContext, value);
			return;
		case SymbolKinds.POINTER_TYPE:
			IAddress address = base.readTypedAsAddress(execContext).addOffset(offset);
			// Writes one byte at the pointer's value plus offset.
			context.getConnection().getDataMemoryAccess().writeMemory8(execContext, address, value);
			return;
		}

		throw new IllegalArgumentException();
	}

	/**
	 * Reads multiple bytes from the memory referenced by <code>base</code>.
	 * <p>
	 * Base must reference an array, pointer or aggregate type. If it is of
	 * aggregate type then the offset is counted based on child symbols.
	 * </p>
	 * 
	 * @param execContext The execution context associated with the call.
	 * @param context     The context associated with the call.
	 * @param base        The object to read the bytes from this must reference an
	 *                    array, pointer or aggregate symbol.
	 * @param length      the number of bytes to read
	 * @return The bytes read.
	 * @throws DebugException if the value cannot be read such as an access
	 *                        violation.
	 */
	protected static byte[] readBytes(IExecutionContext execContext, ISymbolContext context, IExpressionValue base,
			int length) throws DebugException {
		ITypeSymbol type = base.getTypeSymbol().getUnderlyingType();
		IAddress address;
		switch (type.getKind()) {
		case SymbolKinds.AGGREGATE_TYPE:
			// For an aggregate, byte i is the last byte of member i, as in readByte. With members
			// of 32 and 8 bits, length 2 yields bytes 3 and 4. A length beyond the member count
			// throws.
			byte[] data = new byte[length];
			int n = 0;
			byte[] ba = base.readTyped(execContext);
			List<ISymbol> childTypes = type.findChildSymbols(null);
			for (int i = 0; i < length; ++i) {
				if (i >= childTypes.size()) {
					throw new ExpressionEvalException(Messages.READING_BEYOND_END_OF_AGGREGATE);
				}
				ITypeSymbol ct = childTypes.get(i).asTypeSymbol();
				n += SymbolUtil.getSymbolSize(ct, context) / 8;
				data[i] = ba[n - 1];
			}
			return data;
		case SymbolKinds.ARRAY_TYPE:
			// Arrays.copyOf pads with zeros when length exceeds the array's byte size and
			// truncates when it is smaller.
			return Arrays.copyOf(base.readTyped(execContext), length);
		case SymbolKinds.POINTER_TYPE:
			address = base.readTypedAsAddress(execContext);
			// Reads length bytes of target memory starting at the pointer's value.
			return context.getConnection().getDataMemoryAccess().readMemory(execContext, address, length);
		}

		throw new IllegalArgumentException();

	}

	/**
	 * Writes multiple bytes to memory referenced by <code>base</code>.
	 * <p>
	 * Base must reference either an array type or a pointer type.
	 * </p>
	 * 
	 * @param execContext The execution context associated with the call.
	 * @param context     The context associated with the call.
	 * @param base        The object to write the bytes to. This must reference an
	 *                    array or pointer symbol.
	 * @param value       the value to write
	 * @throws DebugException if the value cannot be written such as an access
	 *                        violation.
	 */
	protected static void writeBytes(IExecutionContext execContext, ISymbolContext context, IExpressionValue base,
			byte[] value) throws DebugException {
		ITypeSymbol type = base.getTypeSymbol().getUnderlyingType();
		IAddress address;
		IExpressionValue index;
		NumericOperation op;

		// There is no aggregate case, so an aggregate destination reaches the
		// IllegalArgumentException.
		switch (type.getKind()) {

		case SymbolKinds.ARRAY_TYPE:
			ITypeSymbol targetType = type.asArrayTypeSymbol().getType();
			// The whole byte array is written starting at element 0.
			index = ExpressionEvaluatorFactory.createIntExpressionDescription(0L).evaluate(context);
			op = new ArrayIndexOperation(base, index, targetType);
			op.apply(new ExpressionLocationFactory(), context).writeTyped(execContext, value);
			return;
		case SymbolKinds.POINTER_TYPE:
			address = base.readTypedAsAddress(execContext);
			context.getConnection().getDataMemoryAccess().writeMemory(execContext, address, value);
			return;
		}

		throw new IllegalArgumentException();
	}
}
