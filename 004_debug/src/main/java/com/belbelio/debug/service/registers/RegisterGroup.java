/*
 * Represents a register group backed by a symbol and lists its child groups and register values.
 * listRegisters finds the register symbols under the group symbol and sorts them by register name.
 * It keeps only those whose name matches their register's canonical name and hands those registers
 * to the connection's register cache control in one pre-read call. It then builds a RegisterValue
 * for each, with access flags and display format from RegisterValueService. listRegisterGroups
 * wraps each child group symbol in a new RegisterGroup, so the tree is walked one level per call.
 */
package com.belbelio.debug.service.registers;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.BaseRegisterName;
import com.belbelio.debug.core.interfaces.registers.DisplayFormat;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.symbols.IRegisterSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.service.DebugServiceProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A register group.
 */
public class RegisterGroup {

    /**
     * Used to sort the registers by register name.
     */
    private static final class RegVarComparator implements Comparator<ISymbol> {

        /**
         * Used to resolve symbol locations to registers during comparison.
         */
        private final ISymbolContext context;

        /**
         * Creates the comparator.
         *
         * @param context The symbol context
         */
        public RegVarComparator(final ISymbolContext context) {
            this.context = context;
        }

        @Override
        public int compare(final ISymbol o1, final ISymbol o2) {
            IRegisterName r1 = getName(o1);
            IRegisterName r2 = getName(o2);

            // The identity check also covers two nulls; names that could not be resolved sort
            // before all others.
            if (r1 == r2) {
                return 0;
            } else if (r1 == null) {
                return -1;
            } else if (r2 == null) {
                return 1;
            } else {
                return r1.compareTo(r2);
            }
        }

        /**
         * Find the register name for the given symbol.
         *
         * @param reg The symbol
         * @return The register name
         */
        private IRegisterName getName(final ISymbol reg) {
            // Uses the register that the symbol's location points to; a symbol without a location,
            // without a type or located outside a register falls back to its own symbol name, and
            // a DebugException yields null.
            try {
                ISymbolProperties type = reg.getProperties();
                if (type.hasLocation() && type.hasType()) {
                    IExpressionValue loc = type.getLocation(this.context, type.getType());
                    if (loc.getLocation().getKind() == ILocation.LocationKind.LOCATION_REGISTER) {
                        return loc.getLocation().getRegister().getName();
                    }
                }
                return new BaseRegisterName(reg.getName());
            } catch (DebugException e) {
                return null;
            }

        }
    }

    private final String desc;
    private final String name;
	/**
	 * Null for groups built through the protected constructor, such as OtherRegisterGroup, which
	 * overrides both listing methods because they read this field.
	 */
	private final ISymbol symbol;

	RegisterGroup(final ISymbol symbol) throws PropertyException, DebugException {
		String desc;
		// A group symbol without a description leaves desc null.
		if (symbol.getProperties().hasDescription()) {
			desc = symbol.getProperties().getDescription().getLocalisedValue();
		} else {
			desc = null;
		}
		String regGroupName = symbol.getName();
		// A leading "$" is dropped, so a symbol named "$Core" yields the group name "Core".
		if (regGroupName.startsWith("$")) {
		    regGroupName = regGroupName.substring(1);
		}
		this.symbol = symbol;
		this.name = regGroupName;
		this.desc = desc;

	}

	/**
	 * Creates an abstract register group.
	 *
	 * @param name The group name
	 * @param desc The group description
	 * @param symbol The corresponding symbol
	 */
	protected RegisterGroup(final String name, final String desc, final ISymbol symbol) {
	    this.name = name;
	    this.desc = desc;
	    this.symbol = symbol;
	}

	/**
	 * Gets the name of the register group.
	 *
	 * @return The group name
	 */
	public String getName() {
	    return name;
	}

	/**
	 * Gets the description of the register group.
	 * @return The group description
	 */
	public String getDescription() {
	    return desc;
	}

    List<RegisterValue> listRegisters(final DebugServiceProxy proxy, final IExecutionContext execContext) throws DebugException {
		List<RegisterValue> result = new ArrayList<RegisterValue>();

        // The order of the found symbols does not matter here, since they are sorted next; the
        // sorted order becomes the order of the returned values.
        List<ISymbol> registerSymbols = symbol.findChildSymbols(SymbolFilterFactory.REGISTER_FILTER);

        // Sort the registers by register name.
        ISymbolContext context = proxy.getSymbolContext();
        Collections.sort(registerSymbols, new RegVarComparator(context));

        // Prefetch registers we're interested in:
        Set<IRegister> registers = new HashSet<IRegister>();

        // The HashSet drops a register reached through more than one symbol, so each is passed to
        // preReadRegisters once.
        for (ISymbol variable : registerSymbols) {
            IRegisterSymbol registerVariable = variable.asRegisterSymbol();
            if (isCanonical(registerVariable, proxy)) {
                ITypeSymbol type = registerVariable.getType();
                IExpressionValue loc = registerVariable.getLocation(proxy.getSymbolContext(), type);
                IRegister r = loc.getLocation().getRegister();
                registers.add(r);
            }
        }

        // This call comes before any RegisterValue is built, so all canonical registers of the
        // group are handed over as one set before the values are created.
        proxy.getConnection().getRegisterCacheControl().preReadRegisters(registers);

        // Read registers:
        for (ISymbol variable : registerSymbols) {
            IRegisterSymbol registerVariable = variable.asRegisterSymbol();
            // Applies the same filter as the prefetch loop, so every value created here has its
            // register in the prefetched set.
            if (isCanonical(registerVariable, proxy)) {
                ITypeSymbol type = registerVariable.getType();
                IExpressionValue location = registerVariable.getLocation(context, type);
                IRegister register = location.getLocation().getRegister();
                boolean readAccess = RegisterValueService.getReadAccess(register);
                boolean writeAccess = RegisterValueService.getWriteAccess(register);
                DisplayFormat displayFormat = RegisterValueService.getPreferedDisplayFormat(register);
                result.add(new RegisterValue(proxy, execContext, registerVariable, readAccess, writeAccess, displayFormat));
            }
        }
        return result;
	}

	List<RegisterGroup> listRegisterGroups() throws DebugException {

        List<RegisterGroup> result = new ArrayList<RegisterGroup>();

        // Only direct children that pass the group filter are wrapped; registers under them are
        // reached later through their own listRegisters.
        List<ISymbol> registerGroups = symbol.findChildSymbols(SymbolFilterFactory.REGISTER_GROUP_FILTER);

        for (ISymbol registerGroup : registerGroups) {

            result.add(new RegisterGroup(registerGroup));
        }

        return result;
    }

    /**
     * Keeps a symbol only when its name without the first character equals the register's
     * canonical name, so a symbol "$R0" on a register whose canonical name is R0 is kept, while
     * any other symbol naming that register differently is skipped; a symbol whose location has no
     * register counts as canonical.
     */
    private boolean isCanonical(final IRegisterSymbol registerVariable, final DebugServiceProxy proxy) throws DebugException {
        ITypeSymbol type = registerVariable.getType();
        IExpressionValue loc = registerVariable.getLocation(proxy.getSymbolContext(), type);
        IRegister r = loc.getLocation().getRegister();
        if (r == null) {
            return true;
        }
        IRegisterName name = r.getName();
        return registerVariable.getName().substring(1).equals(name.getCanonicalName());
    }

    @Override
    public String toString() {
        return name;
    }
}
