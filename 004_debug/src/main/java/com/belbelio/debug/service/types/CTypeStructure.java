/*
 * Models a struct, union or C++ class from the debug symbol table and collects its base classes,
 * data members and static members from the symbol's children. Each list is built by an IEngineTask
 * held in a LazyCachedValue and fetched through the symbol context's connection. The public
 * getters turn any DebugException into an empty list. Subclasses supply the kind through
 * getStructuredTypeKind, which drives the union, class and struct tests, and the type serves as
 * its own structure type symbol.
 */
package com.belbelio.debug.service.types;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.symbols.IFunctionSymbol;
import com.belbelio.debug.service.symbols.IVariableSymbol;
import com.belbelio.debug.service.symbols.types.IStructureTypeSymbol;
import com.belbelio.debug.service.symbols.types.ITypeSymbol;
import com.belbelio.debug.service.variables.IVariable;
import com.belbelio.debug.service.variables.LazyCachedValue;
import com.belbelio.debug.service.variables.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A compound structure type, e.g. a struct, union, or C++ class.
 */
public abstract class CTypeStructure extends CType implements ITypeStructure, IStructureTypeSymbol {

    /**
     * What kind of structured type?
     */
    public enum StructuredTypeKind {

        /**
         * A C++ class
         */
        CLASS,

        /**
         * A structure
         */
        STRUCT,

        /**
         * A union
         */
        UNION
    }

    /**
     * Base types come from children matched by the inheritance filter. Each child's type property,
     * not the child itself, is wrapped through CTypeFactory, so a class with two bases yields two
     * ITypes in the order the symbol lookup returns them.
     */
    private final LazyCachedValue<List<IType>> baseClasses = new LazyCachedValue<>(true, new IEngineTask<DebugException, List<IType>>() {

        public List<IType> run() throws DebugException {
            List<IType> baseClasses = new ArrayList<>();
            for (ISymbol child : getSymbol().findChildSymbols(SymbolFilterFactory.INHERITANCE_FILTER)) {
                baseClasses.add(CTypeFactory.createType(getProxy(), getSymbolContext(), child.getProperties().getType()));
            }

            return baseClasses;
        }
    });

    /**
     * Data members are the children of kind VARIABLE or MEMBER, and each becomes a CMember bound
     * to this type's symbol context.
     */
    private final LazyCachedValue<List<IMember>> members = new LazyCachedValue<>(true, new IEngineTask<DebugException, List<IMember>>() {

        public List<IMember> run() throws DebugException {
            List<IMember> members = new ArrayList<>();
            for (ISymbol child : getSymbol().findChildSymbols(SymbolFilterFactory.getFilter(new int[]{SymbolKinds.VARIABLE, SymbolKinds.MEMBER}))) {
                // Children flagged artificial are left out, so they never appear in the member
                // list.
                if (!child.getProperties().getArtificial()) {
                    members.add(new CMember(getSymbolContext(), child));
                }
            }

            return members;
        }
    });

    /**
     * Static members use a custom filter rather than a kind filter, because
     * SymbolUtil.isStaticMember decides staticness for each symbol in the current symbol context.
     */
    private final LazyCachedValue<List<IVariable>> staticMembers = new LazyCachedValue<>(false, new IEngineTask<DebugException, List<IVariable>>() {

        @Override
        public List<IVariable> run() throws DebugException {
            List<IVariable> members = new ArrayList<>();
            for (ISymbol child : getSymbol().findChildSymbols(new ISymbolFilter() {
                @Override
                public boolean returnSymbol(ISymbol symbol) throws DebugException {
                    // Only the MEMBER and VARIABLE kinds pass this first test, and any other kind
                    // is rejected before the static check runs.
                    int kind = symbol.getKind();
                    if (kind != SymbolKinds.MEMBER && kind != SymbolKinds.VARIABLE)
                        return false;
                    if (!SymbolUtil.isStaticMember(getSymbolContext(),
                            symbol)) {
                        return false;
                    }
                    return true;
                }

                // Supplies the children of each visited symbol, found with no filter passed, as
                // the ones to search next.
                @Override
                public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException {
                    return symbol.findChildSymbols(null);
                }
            })) {
                IVariable v = new Variable(getProxy(), null, child, true, true, null);
                members.add(v);
            }

            return members;
        }
    });

    CTypeStructure(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol) throws DebugException {
        super(proxy, context, symbol);
    }

    /**
     * A DebugException from the lookup gives an empty list, so a failed lookup looks the same as a
     * type with no bases.
     */
    public List<IType> getBaseClasses() {
        try {
            return baseClasses.getValue(getSymbolContext().getConnection());
        } catch (DebugException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Uses the same handling as getBaseClasses, so an error becomes an empty member list.
     */
    public List<IMember> getMembers() {
        try {
            return members.getValue(getSymbolContext().getConnection());
        } catch (DebugException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Protected so that TypeService in this package can reach it through getStaticMembers(IType).
     */
    protected List<IVariable> getStaticMembers() {
        try {
            return staticMembers.getValue(getSymbolContext().getConnection());
        } catch (DebugException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Determine the kind of structured type
     * 
     * @return the type
     */
    public abstract StructuredTypeKind getStructuredTypeKind();

    /**
     * These three tests compare against getStructuredTypeKind, so exactly one of them is true for
     * a given kind.
     */
    @Override
    public boolean isUnionType() {
        return getStructuredTypeKind().equals(StructuredTypeKind.UNION);
    }

    @Override
    public boolean isClassType() {
        return getStructuredTypeKind().equals(StructuredTypeKind.CLASS);
    }

    @Override
    public boolean isStructType() {
        return getStructuredTypeKind().equals(StructuredTypeKind.STRUCT);
    }

    /**
     * Always true, since every instance of this class is a compound type.
     */
    @Override
    public boolean isStructuredType() {
        return true;
    }

    @Override
    public IStructureTypeSymbol getStructureTypeSymbol() {
        return this;
    }

    /**
     * The three list methods return empty collections whatever children the symbol has.
     */
    public Collection<ITypeSymbol> listTypeSymbols() throws DebugException {
        return Collections.emptyList();
    }

    public Collection<IVariableSymbol> listStaticMembers() throws DebugException {
        return Collections.emptyList();
    }

    public Collection<IFunctionSymbol> listMethods() throws DebugException {
        return Collections.emptyList();
    }
}
