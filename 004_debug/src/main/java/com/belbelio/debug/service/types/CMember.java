/*
 * Wraps a debug-engine symbol for a class or struct member as a variable symbol, exposing its
 * short name, qualified name, static flag and type. Each of these comes from a LazyCachedValue
 * whose task runs against the symbol context's connection when the value is requested. The public
 * name getters turn a DebugException into an empty string, while isStatic and getType let the
 * exception reach their callers. Among the symbol-kind queries only isVariableSymbol answers true,
 * and asVariableSymbol is the only conversion that does not throw IllegalArgumentException.
 */
package com.belbelio.debug.service.types;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFormatter;
import com.belbelio.debug.output.SymbolFormatter;
import com.belbelio.debug.service.symbols.IBlockSymbol;
import com.belbelio.debug.service.symbols.ICompilationUnitSymbol;
import com.belbelio.debug.service.symbols.IFunctionSymbol;
import com.belbelio.debug.service.symbols.IImageSymbol;
import com.belbelio.debug.service.symbols.IMemberSymbol;
import com.belbelio.debug.service.symbols.IScopeSymbol;
import com.belbelio.debug.service.symbols.IVariableSymbol;
import com.belbelio.debug.service.symbols.types.ITypeSymbol;
import com.belbelio.debug.service.variables.LazyCachedValue;

public class CMember implements IMember, IMemberSymbol {
	private final ISymbol symbol;
	private final ISymbolContext context;

	/**
	 * The short name is taken unchanged from the wrapped engine symbol.
	 */
	private LazyCachedValue<String> shortName = new LazyCachedValue<>(true, new IEngineTask<DebugException, String>() {
		@Override public String run() throws DebugException {
			return symbol.getName();
		}
	});

	/**
	 * Formats the fully qualified name; if the formatter throws, it falls back to the short name
	 * through shortName's own cached value, so a formatter failure yields the plain name instead
	 * of an error.
	 */
	private LazyCachedValue<String> longName = new LazyCachedValue<>(true, new IEngineTask<DebugException, String>() {
		@Override public String run() throws DebugException {
			try {
				ISymbolFormatter formatter = SymbolFormatter.create();
				return formatter.getFullyQualifiedName(symbol);
			} catch (DebugException e) {
				return shortName.getValue(context.getConnection());
			}
		}
	});

	/**
	 * SymbolUtil decides static-ness from the context and the symbol together.
	 */
	private LazyCachedValue<Boolean> isStatic = new LazyCachedValue<>(true, new IEngineTask<DebugException, Boolean>() {
		@Override public Boolean run() throws DebugException {
			return SymbolUtil.isStaticMember(context, symbol);
		}
	});

	/**
	 * Builds the member's type through CTypeFactory with a null proxy; because the factory returns
	 * null for symbol kinds it does not list, this value can be null.
	 */
	private LazyCachedValue<CType> type = new LazyCachedValue<>(true, new IEngineTask<DebugException, CType>() {
		@Override public CType run() throws DebugException {
			return CTypeFactory.createType(null, context, symbol.getProperties().getType());
		}
	});

	/**
	 * The task fields are initialised before these assignments, but their anonymous tasks only
	 * read symbol and context when they run, which happens after construction.
	 */
	CMember(ISymbolContext context, ISymbol symbol) {
		this.context = context;
		this.symbol = symbol;
	}

	@Override
	public String getShortName() {
		// A failure and a genuinely empty name both come back as "", so callers cannot tell them
		// apart.
		try {
			return shortName.getValue(context.getConnection());
		} catch (DebugException e) {
			return "";
		}
	}

	@Override
	public String getLongName() {
		try {
			return longName.getValue(context.getConnection());
		} catch (DebugException e) {
			return "";
		}
	}

	/**
	 * Display and unmangled names are not provided and always return null.
	 */
	@Override
	public String getDisplayName() {
		return null;
	}

	@Override
	public String getUnmangledName() {
		return null;
	}

	/**
	 * Unlike the name getters, this lets a DebugException from the static check escape to the
	 * caller.
	 */
	protected boolean isStatic() throws DebugException {
		return isStatic.getValue(context.getConnection());
	}

	protected CType getType() throws DebugException {
		return type.getValue(context.getConnection());
	}

	@Override
	public boolean isBlockSymbol() {
		return false;
	}

	@Override
	public boolean isCompilationUnitSymbol() {
		return false;
	}

	@Override
	public boolean isFunctionSymbol() {
		return false;
	}

	@Override
	public boolean isImageSymbol() {
		return false;
	}

	@Override
	public boolean isScopeSymbol() {
		return false;
	}

	@Override
	public boolean isTypeSymbol() {
		return false;
	}

	/**
	 * This is the only kind query that answers true, matching asVariableSymbol below, which
	 * returns this object.
	 */
	@Override
	public boolean isVariableSymbol() {
		return true;
	}

	/**
	 * Each conversion except asVariableSymbol throws, so callers need to check the matching
	 * is...Symbol query first.
	 */
	@Override
	public IBlockSymbol asBlockSymbol() throws IllegalArgumentException {
		throw new IllegalArgumentException();
	}

	@Override
	public ICompilationUnitSymbol asCompilationUnitSymbol() throws IllegalArgumentException {
		throw new IllegalArgumentException();
	}

	@Override
	public IFunctionSymbol asFunctionSymbol() throws IllegalArgumentException {
		throw new IllegalArgumentException();
	}

	@Override
	public IImageSymbol asImageSymbol() throws IllegalArgumentException {
		throw new IllegalArgumentException();
	}

	@Override
	public IScopeSymbol asScopeSymbol() throws IllegalArgumentException {
		throw new IllegalArgumentException();
	}

	@Override
	public ITypeSymbol asTypeSymbol() throws IllegalArgumentException {
		throw new IllegalArgumentException();
	}

	@Override
	public IVariableSymbol asVariableSymbol() throws IllegalArgumentException {
		return this;
	}

}
