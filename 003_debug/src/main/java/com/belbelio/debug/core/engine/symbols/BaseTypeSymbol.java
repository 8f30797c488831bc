/*
 * Models a named base type from the debug data, such as int or unsigned long, by recording its
 * encoding and bit-level layout on the inherited type properties when it is built. The constructor
 * sets only the properties whose arguments are non-null. The kind and type-test methods report it
 * as a base type, so callers can narrow an ISymbol to IBaseTypeSymbol without a cast.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.IBaseTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IExpressionDescription;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * A base type is a basis for defining other types. It may also be a type in
 * itself if it has a single name, like plain old int.
 */
public class BaseTypeSymbol extends TypeSymbol implements IBaseTypeSymbol {
	/**
	 * String spellings of C-family base type names, plus the spellings of the two boolean
	 * literals, kept as constants for callers that compare or build type names.
	 */
	public static final class BaseTypeNames {
		public static final String VOID					= "void"; //$NON-NLS-1$
		public static final String CHAR					= "char"; //$NON-NLS-1$
		public static final String SHORT				= "short"; //$NON-NLS-1$
		public static final String INT					= "int"; //$NON-NLS-1$
		public static final String LONG					= "long"; //$NON-NLS-1$
		public static final String LONG_LONG			= "long long"; //$NON-NLS-1$
		public static final String INTEGER128			= "__int128"; //$NON-NLS-1$
		public static final String FLOAT16				= "__fp16"; //$NON-NLS-1$
		public static final String FLOAT				= "float"; //$NON-NLS-1$
		public static final String DOUBLE				= "double"; //$NON-NLS-1$
		public static final String LONG_DOUBLE			= "long double"; //$NON-NLS-1$
		public static final String UNSIGNED_CHAR		= "unsigned char"; //$NON-NLS-1$
		public static final String UNSIGNED_SHORT		= "unsigned short"; //$NON-NLS-1$
		public static final String UNSIGNED_INT			= "unsigned int"; //$NON-NLS-1$
		public static final String UNSIGNED_LONG		= "unsigned long"; //$NON-NLS-1$
		public static final String UNSIGNED_LONG_LONG	= "unsigned long long"; //$NON-NLS-1$
		public static final String UNSIGNED_INTEGER128	= "unsigned __int128"; //$NON-NLS-1$
		public static final String SIGNED_CHAR			= "signed char"; //$NON-NLS-1$
		public static final String POINTER_TO_CHAR		= "char*"; //$NON-NLS-1$
		public static final String BOOL					= "bool"; //$NON-NLS-1$
		public static final String TRUE					= "true"; //$NON-NLS-1$
		public static final String FALSE				= "false"; //$NON-NLS-1$
	}

	/**
	 * Package-private, so instances are created from within this package. A null argument leaves
	 * its property unset, and encoding, size, container size and offset are applied in that order.
	 */
	BaseTypeSymbol(IScopeSymbol parent, String name, Encoding encoding, IExpressionDescription size, IExpressionDescription containerSize, IExpressionDescription offsetInBits) throws DebugException {
		super(parent, name);
		if(encoding != null) {
			setEncoding(encoding);
		}

		if(size != null) {
			setSizeInBits(size);
			// With no container size given, the value size also serves as the container size, so
			// an 8-bit char with no container gets an 8-bit container; when both are given, the
			// container is set only once, below.
			if(containerSize == null) {
				setContainerSizeInBits(size);
			}
		}

		if(containerSize != null) {
			setContainerSizeInBits(containerSize);
		}

		if(offsetInBits != null) {
			setOffsetInBits(offsetInBits);
		}
	}

	@Override
	public int getKind() throws SymbolException {
		return SymbolKinds.BASE_TYPE;
	}

	@Override
	public boolean isBaseTypeSymbol() {
		return true;
	}

	@Override
	public IBaseTypeSymbol asBaseTypeSymbol() {
		return this;
	}
}
