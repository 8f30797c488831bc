/*
 * A Value bound to a symbol, and to a parent value when the symbol is a member. Its expression
 * value and description are computed lazily by LazyCachedValue tasks, run against the proxy's
 * connection. To resolve the expression value, it tries the symbol's own location, then a member
 * location relative to the parent's expression value, then the most recently collected in-scope
 * definition that has a location. Failing all of these, it falls back to a not-present location.
 * Identity is the symbol, parent and symbol context taken together, used by both equals and
 * hashCode.
 */
package com.belbelio.debug.service.variables;

import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.registers.DisplayFormat;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.variables.names.IValueName;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * class for representing a named value that maps to an addressable entity. Instances are identified by their
 * symbol, parent value and symbol context
 *
 */
@DefaultAnnotation(NonNull.class)
public class Variable extends Value implements IVariable {

	private static final Log log = LogFactory.getLog(Variable.class);

	/** parent value, set when this variable is a member */
	@Nullable
	private final AbstractValue base;

	/** Symbol context, set in constructor */
	protected ISymbolContext context;
	/**
	 * Set in constructor.
	 */
	protected ISymbol symbol;

	/** Lazily cached description for this symbol */
	private final LazyCachedValue<String> desc = new LazyCachedValue<>(true,
			new IEngineTask<DebugException, String>() {
		@Override
		public String run() throws DebugException {
				// Returns null when the symbol has no description; getDescription passes that
				// through.
				final ISymbolProperties props = symbol.getProperties();
			if (props.hasDescription())
				return props.getDescription().getLocalisedValue();
			else
				return null;
		}
	});

	/*
	 * value (lazily cached)
	 */
	private final LazyCachedValue<IExpressionValue> value = new LazyCachedValue<>(true,
			new IEngineTask<DebugException, IExpressionValue>() {
		@Override
		public IExpressionValue run() throws DebugException {
			// Sources are tried in a fixed order, and the first that applies returns at once.
			ISymbolProperties props = symbol.getProperties();
			if (props.hasLocation() && props.hasType())
				return props.getLocation(context, props.getType());
			else if (props.hasMemberLocation())
				return props.getMemberLocation(context, base.getExpressionValue());
			else if (props.hasDefinitions()) {
				// The flattened definitions are reversed so that the last collected is tried
				// first; the first in scope that has both a location and a type wins, and
				// definitions collected only for a member location are passed over here.
				List<ISymbol> definitions = getValueFromDefinitions(props);
				Collections.reverse(definitions);
				for (ISymbol definition : definitions) {
					if (isInScope(definition)) {
						ISymbolProperties properties = definition.getProperties();
						if (properties.hasLocation() && properties.hasType()) {
							return properties.getLocation(context, properties.getType());
						}
					}
				}
			}

			// Fallback when nothing else applies: a not-present location typed with the symbol's
			// type, or with the base type "int" from the symbol table when it has none, and sized
			// by SymbolUtil with the size narrowed to int.
			ExpressionLocationFactory factory = new ExpressionLocationFactory();
			ITypeSymbol type;
			if (props.hasType()) {
				type = props.getType();
			} else {
				type = (ITypeSymbol) SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "int");
			}
			int size = (int)SymbolUtil.getSymbolSize(type, context);
			return factory.createNotPresentLocation(context, type, size);
		}

		/**
		 * Determine whether the symbol is in scope for the current program address.
		 * @param definition Symbol to check
		 * @return Whether the symbol is in scope
		 * @throws DebugException
		 */
		private boolean isInScope(ISymbol definition) throws DebugException {
			// Walks up the parent chain to the nearest ancestor that has address ranges. That
			// ancestor alone decides, so a definition in a block whose range holds the program
			// address is in scope even if outer ranges are not checked. With no ranged ancestor,
			// the definition is out of scope.
			IAddress currentAddr = context.getProgramAddress();
			ISymbol parent = definition.getParentSymbol();
			while (parent != null) {
				if (parent.getProperties().hasRanges()) {
					final List<IAddressRange> ranges = parent.getProperties().getRanges();
					for (final IAddressRange range : ranges) {
						if (range.contains(currentAddr))
							return true;
					}
					return false;
				}
				parent = parent.getParentSymbol();
			}
			return false;
		}

		/**
		 * Return the list of symbols that have a concrete value
		 * @param props symbol properties
		 * @return list of symbols
		 * @throws DebugException
		 */
		private List<ISymbol> getValueFromDefinitions(ISymbolProperties props) throws DebugException {
			// Depth-first: nested definitions are expanded in place, keeping the order of
			// props.getDefinitions().
			List<ISymbol> result = new ArrayList<>();
			for (ISymbol definition : props.getDefinitions()) {
				ISymbolProperties dp = definition.getProperties();
				if (dp.hasLocation() && dp.hasType()) {
					result.add(definition);
				} else if (dp.hasMemberLocation()) {
					result.add(definition);
				} else if (dp.hasDefinitions()) {
					result.addAll(getValueFromDefinitions(dp));
				}
			}
			return result;
		}
	});

	public Variable(DebugServiceProxy proxy, @Nullable IExecutionContext execContext, ISymbol symbol,
			boolean readAccess, boolean writeAccess, @Nullable DisplayFormat displayFormat) throws DebugException {
		// The display name is derived from the symbol by VariableNameFactory.
		this(proxy, execContext, symbol, VariableNameFactory.createVariableName(symbol), readAccess, writeAccess, displayFormat);
	}

	public Variable(DebugServiceProxy proxy, @Nullable IExecutionContext execContext, ISymbol symbol,
			IValueName name, boolean readAccess, boolean writeAccess, @Nullable DisplayFormat displayFormat) throws DebugException {
		// A top-level variable has no parent, and the member name set by the delegated constructor
		// is replaced by the given name straight after.
		this(proxy, execContext, null, symbol, readAccess, writeAccess, displayFormat);
		this.name = name;
	}

	public Variable(DebugServiceProxy proxy, @Nullable IExecutionContext execContext, @Nullable AbstractValue parent, ISymbol member,
			boolean readAccess, boolean writeAccess, @Nullable DisplayFormat displayFormat) throws DebugException {
		// A null expression value goes to the superclass; the real one is supplied lazily through
		// the getExpressionValue override.
		super(proxy, execContext, null, readAccess, writeAccess, displayFormat);
		// The symbol context is captured once here and forms part of the variable's identity.
		this.context = proxy.getSymbolContext();
		this.symbol = member;
		this.base = parent;
	    // Inheritance symbols get an inheritance name; every other kind gets a member name built
	    // from the parent.
	    switch(member.getKind()){
	    case SymbolKinds.INHERITANCE:
	      this.name = VariableNameFactory.createInheritanceName(parent,member.asInheritanceSymbol());
	      break;
	    default:
	      this.name = VariableNameFactory.createMemberName(parent, member);
	    }
	}

	@Override
	protected IExpressionValue getExpressionValue() throws DebugException {
		// Served through LazyCachedValue using the proxy's connection, so the resolution task
		// above runs on demand instead of at construction.
		return value.getValue(proxy.getConnection());
	}

	@Override
	public int hashCode() {
		// Mixes symbol, parent and context with multiplier 37, a null parent counting as 0, using
		// the same three fields as equals.
		int r = symbol.hashCode();
		r = r * 37 + (base == null ? 0 : base.hashCode());
		r = r * 37 + context.hashCode();
		return r;
	}

	@Override
	public final boolean equals(@Nullable Object o) {
		// The method is final and uses instanceof, so every Variable is compared by the same
		// symbol, parent and context.
		if (this == o)
			return true;
		if (!(o instanceof Variable))
			return false;
		Variable vo = (Variable) o;
		if (symbol.equals(vo.symbol) &&
				(base == null ? vo.base == null : base.equals(vo.base)) &&
				context.equals(vo.context))
			return true;
		return false;
	}

	/**
	 * Is this variable a static member
	 */
	boolean isStaticMember() {
		try {
			// A DebugException is reported as false, and unlike the sibling checks it is not
			// logged.
			return SymbolUtil.isStaticMember(context, symbol);
		} catch (DebugException e) {
			return false;
		}
	}

	/**
	 * Is this variable an external symbol?
	 */
	boolean isExternal() {
		try {
			return SymbolUtil.isExternal(context, symbol);
		} catch (DebugException de) {
			log.error(de);
			return false;
		}
	}

	/**
	 * Is this symbol static global? It might live anywhere in the file scope.
	 */
	@SuppressWarnings("javadoc")
	boolean isFileScopedGlobal() {
		try {
			return SymbolUtil.isStaticGlobal(context, symbol);
		} catch (DebugException de) {
			log.error(de);
			return false;
		}
	}

	/**
	 * Is this symbol static local?
	 * <p>
	 * It might be function, file or block scoped.
	 */
	@SuppressWarnings("javadoc")
	boolean isStaticLocal() {
		try {
			return SymbolUtil.isStaticLocal(context, symbol);
		} catch (DebugException de) {
			log.error(de);
			return false;
		}
	}

	/**
	 * Is this symbol the this pointer of a C++ member function?
	 */
	boolean isThis() {
		try {
			return symbol.getProperties().getThis();
		} catch (DebugException de) {
			log.error(de);
			return false;
		}
	}

	@Override
	public String toString() {
		if (symbol == null)
			return "Variable without a symbol";

		try {
			return "Variable[" + symbol.getName() + "]";
		} catch (DebugException e) {
			return "Variable (symbol.getName() throws SymbolException)";
		}
	}

	@Override
	public String getDescription() {
		try {
			// A failure is logged and reported as a null description.
			return desc.getValue(proxy.getConnection());
		} catch (DebugException de) {
			log.error(de);
			return null;
		}
	}
}
