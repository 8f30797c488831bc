/*
 * Abstract base for every type wrapper over a debug-engine symbol. It supplies lazily computed
 * short name, long name and size, each evaluated on the symbol context's connection, together with
 * a bitfield width that is fixed at construction. Equality and hashing combine the identity of the
 * wrapped symbol with that width. All classification queries answer false by default and each
 * subclass overrides its own. The const, volatile and restrict checks walk down the chain of
 * derived types until a subclass answers true or a non-derived type is reached.
 */
package com.belbelio.debug.service.types;

import com.belbelio.debug.core.engine.expreval.CTypeFormatter;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.symbols.AbstractSymbol;
import com.belbelio.debug.service.symbols.types.IArrayTypeSymbol;
import com.belbelio.debug.service.symbols.types.IBaseTypeSymbol;
import com.belbelio.debug.service.symbols.types.IDerivedTypeSymbol;
import com.belbelio.debug.service.symbols.types.IEnumerationTypeSymbol;
import com.belbelio.debug.service.symbols.types.IFunctionTypeSymbol;
import com.belbelio.debug.service.symbols.types.IStructureTypeSymbol;
import com.belbelio.debug.service.symbols.types.ITypeSymbol;
import com.belbelio.debug.service.variables.LazyCachedValue;

public abstract class CType extends AbstractSymbol implements IType {
	/**
	 * Size reported when the engine cannot compute one.
	 */
	public static final long UNSPECIFIED_SIZE = -1;
	/**
	 * A single formatter instance is shared by every CType.
	 */
	private static final CTypeFormatter formatter = new CTypeFormatter();

	private final LazyCachedValue<String> shortName = new LazyCachedValue<>(true, new IEngineTask<DebugException, String>() {
		@Override public String run() throws DebugException {
			// The short name is the type formatted on its own, without any declarator name.
			return formatter.formatType(getSymbol().asTypeSymbol(), getSymbolContext());
		}
	});

	/**
	 * For a FUNCTION symbol the function's own name goes into the formatted text; for other kinds
	 * the name is empty. Any formatter failure falls back to the cached short name.
	 */
	private final LazyCachedValue<String> longName = new LazyCachedValue<>(true, new IEngineTask<DebugException, String>() {
		@Override public String run() throws DebugException {
			try {
				String name = "";
				if (getSymbol().getKind() == SymbolKinds.FUNCTION) {
					name = getSymbol().getName();
				}
				return formatter.formatType(getSymbol().asTypeSymbol(), name, getSymbolContext(), false, true);
			} catch (DebugException e) {
				return shortName.getValue(getSymbolContext().getConnection());
			}
		}
	});

	/**
	 * The task catches DebugException itself and returns -1, so a failed size lookup produces a
	 * value instead of an error.
	 */
	private final LazyCachedValue<Long> size = new LazyCachedValue<>(true, new IEngineTask<DebugException, Long>() {
		@Override public Long run() {
			try {
				return SymbolUtil.getSymbolSize(getSymbol().asTypeSymbol(), getSymbolContext());
			} catch (DebugException e) {
				return Long.valueOf(UNSPECIFIED_SIZE);
			}
		}
	});

	/**
	 * Width in bits when this type describes a bitfield; -1 means it is not a bitfield.
	 */
	private final int bitfieldSize;

	CType(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol) throws DebugException {
		// Delegates with -1, so types created through this constructor are never bitfields.
		this(proxy, context, symbol, -1);
	}

	CType(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol, int bitfieldSize) throws DebugException {
		super(proxy, context, symbol);
		this.bitfieldSize = bitfieldSize;
	}

	@Override
	public String getShortName() {
		try {
			return shortName.getValue(getSymbolContext().getConnection());
		} catch (DebugException e1) {
			return "";
		}
	}

	@Override
	public String getLongName() {
		try {
			return longName.getValue(getSymbolContext().getConnection());
		} catch (DebugException e1) {
			return "";
		}
	}

	/**
	 * Returns -1 both when the size task could not compute a size and when fetching the cached
	 * value throws.
	 */
	public long getSize() {
		try {
			return size.getValue(getSymbolContext().getConnection()).longValue();
		} catch (DebugException e1) {
			return UNSPECIFIED_SIZE;
		}
	}

	/**
	 * Reads the encoding from the underlying type's properties rather than from this symbol
	 * directly, and propagates any DebugException.
	 */
	public Encoding getEncoding() throws DebugException {
		return getSymbol().asTypeSymbol().getUnderlyingType().getProperties().getEncoding();
	}

	public boolean isBitfieldType() {
		if (bitfieldSize != -1) {
			return true;
		}

		return false;
	}

	protected int getBitfieldSize() {
		return bitfieldSize;
	}

	@Override
	public String toString() {
		return getLongName();
	}

	/**
	 * Two wrappers are equal only if they hold the same symbol instance and the same bitfield
	 * width; for example, wrappers of one symbol with widths 3 and -1 are not equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof CType))
			return false;

		CType co = (CType)o;
		if (getSymbol() == co.getSymbol() && co.bitfieldSize == bitfieldSize) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// XORs the symbol's hash with the bitfield width, so instances that are equal under equals
		// always hash alike.
		return (getSymbol().hashCode() ^ bitfieldSize);
	}

	@Override
	public boolean isArrayType() {
		return false;
	}

	@Override
	public boolean isBaseType() {
		return false;
	}

	@Override
	public boolean isEnumerationType() {
		return false;
	}

	@Override
	public boolean isFunctionType() {
		return false;
	}

	@Override
	public boolean isPointerType() {
		return false;
	}

	@Override
	public boolean isPointerToMemberType() {
		return false;
	}

	@Override
	public boolean isReferenceType() {
		return false;
	}

	@Override
	public boolean isRValueReferenceType() {
		return false;
	}

	public boolean isScalarType() {
		return false;
	}

	public boolean isFloatingPointType() {
		return false;
	}

	public boolean isStructuredType() {
		return false;
	}

	@Override
	public boolean isStringType() {
		return false;
	}

	@Override
	public boolean isClassType() {
		return false;
	}

	@Override
	public boolean isStructType() {
		return false;
	}

	@Override
	public boolean isUnionType() {
		return false;
	}

	@Override
	public boolean isTypeSymbol() {
		return true;
	}
	
	/**
	 * A derived type asks its base type, recursively. The recursion ends at a non-derived type,
	 * which answers false, or at a subclass that overrides this method to answer true. A subclass
	 * that makes isDerivedType true must also provide getDerivedTypeSymbol as a CDerivedType, or
	 * the cast and call here fail.
	 */
	public boolean isConstType() {
		if (isDerivedType()) {
			CType base = ((CDerivedType) getDerivedTypeSymbol()).getBaseType();
			return base.isConstType();
		}
		return false;
	}
		
	public boolean isDerivedType() {
		return false;
	}
	
	public boolean isVolatileType() {
		if (isDerivedType()) {
			CType base = ((CDerivedType) getDerivedTypeSymbol()).getBaseType();
			return base.isVolatileType();
		}
		return false;
	}
	
	public boolean isRestrictType() {
		if (isDerivedType()) {
			CType base = ((CDerivedType) getDerivedTypeSymbol()).getBaseType();
			return base.isRestrictType();
		}
		return false;
	}

	/**
	 * These accessors throw unless a subclass of the matching kind overrides them.
	 */
	@Override
	public IBaseTypeSymbol getBaseTypeSymbol() {
		throw new IllegalArgumentException();
	}

	@Override
	public IArrayTypeSymbol getArrayTypeSymbol() {
		throw new IllegalArgumentException();
	}

	@Override
	public IFunctionTypeSymbol getFunctionTypeSymbol() {
		throw new IllegalArgumentException();
	}

	@Override
	public IStructureTypeSymbol getStructureTypeSymbol() {
		throw new IllegalArgumentException();
	}

	@Override
	public IDerivedTypeSymbol getDerivedTypeSymbol() {
		throw new IllegalArgumentException();
	}

	@Override
	public IEnumerationTypeSymbol getEnumerationTypeSymbol() {
		throw new IllegalArgumentException();
	}

	@Override
	public ITypeSymbol asTypeSymbol() {
		return this;
	}

	/**
	 * These delegate unchanged to AbstractSymbol.
	 */
	@Override
	public DebugServiceProxy getProxy() {
		return super.getProxy();
	}

	@Override
	public ISymbolContext getSymbolContext() {
		return super.getSymbolContext();
	}

	@Override
	public ISymbol getSymbol() {
		return super.getSymbol();
	}
}
