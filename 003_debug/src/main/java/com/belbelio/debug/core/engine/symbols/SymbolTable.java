/*
 * Resolves debugger symbols in two ways: by address, and by name lookup from a scope in a tree
 * that has a single root. Address queries go straight to an address-to-symbol map, which the
 * constructor attaches to the root. Name lookups start at a scope and walk outward through
 * specifications and parents until some scope yields matches. searchScope sends each scope kind to
 * a kind-specific search; each one checks direct children through searchSimpleScope and, only
 * while nothing is found, widens to imported modules, sibling units, base classes, dependent
 * images or debug-symbol containers. A shared set of scopes under search stops recursion from
 * re-entering a scope, and ExternFilter narrows image-level searches to externally visible
 * symbols.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.engine.symbols.filters.NameFilter;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IAddressToSymbolMap;
import com.belbelio.debug.core.interfaces.symbols.ICompilationUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.IDebugSymbolsSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFileSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFunctionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbolsSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImportedModuleSymbol;
import com.belbelio.debug.core.interfaces.symbols.IInheritanceSymbol;
import com.belbelio.debug.core.interfaces.symbols.IInterpreterFrameSymbol;
import com.belbelio.debug.core.interfaces.symbols.ILexicalBlockSymbol;
import com.belbelio.debug.core.interfaces.symbols.INameMangler;
import com.belbelio.debug.core.interfaces.symbols.INamespaceSymbol;
import com.belbelio.debug.core.interfaces.symbols.IParameterSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPointerTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRootSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStructuredTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFactory;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.symbols.Visibility;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibraryDependency;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.mangle.ArmAbiNameMangler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SymbolTable implements ISymbolTable {
    /**
     * Creates symbols on demand.
     */
    ISymbolFactory factory = new SymbolFactory();

    /**
     * Root symbol of symbol tree
     */
    IRootSymbol root;

    /**
     * Address map from address to symbol
     */
    IAddressToSymbolMap addressMap;

    /*
     * LOG traces
     */
    private static Log log = LogFactory.getLog(SymbolTable.class);

    /**
     * Builds an empty tree: a root with no parent and a fresh address map. The map is then handed
     * to the root, so the root and this table query the same map.
     */
    public SymbolTable() throws DebugException, PropertyException {
        root = new RootSymbol(null);
        addressMap = new AddressToSymbolMapPrimitives();
        root.setAddressMap(addressMap);
    }

    public List<IAddressRangeSymbol> findNearestSymbolsByAddress(IAddress address, ISymbolFilter searchFilter)
            throws DebugException {
        // The isDebugEnabled guard keeps the message string from being built when debug logging is
        // off.
        if (log.isDebugEnabled()) {
            log.debug("find nearest preceeding symbols to " + address.toString());
        }

        // Delegates entirely: the address map decides what counts as nearest and how the filter is
        // applied.
        return addressMap.findNearestSymbolsByAddress(address, searchFilter);
    }

    /**
     * Default lookup: externally visible symbols only, walking outward through parents, with
     * dangling debug-symbol containers allowed.
     */
    public List<ISymbol> findSymbolsInScope(IScopeSymbol start, ISymbolFilter filter) throws DebugException {
        return findSymbolsInScope(start, filter, true, true, true);
    }

    /**
     * Same outward walk, but each scope returns every symbol the filter accepts instead of only
     * externally visible ones, and image-symbol containers are searched into their child scopes.
     */
    public List<ISymbol> findSymbolsInScopeWithNonExtern(IScopeSymbol start, ISymbolFilter filter)
            throws DebugException {
        return findSymbolsInScope(start, filter, false, true, true);
    }

    /**
     * Searches start, then moves outward one scope at a time and stops at the first scope whose
     * search returns anything, so nearer matches hide farther ones. When a scope has a
     * specification, the specification is searched before the parent. The parent is pushed on
     * derived, if searchParent is true, and resumed once the specification chain runs out. The
     * gathered result is then expanded and deduplicated in order of first appearance.
     */
    public List<ISymbol> findSymbolsInScope(IScopeSymbol start, ISymbolFilter filter, boolean onlyExterns,
            boolean searchParent, boolean searchDebugSymbol) throws DebugException {
        IScopeSymbol scope = start;
        List<ISymbol> symbols = new ArrayList<ISymbol>();
        // searchScope adds a scope here while searching it and removes it afterwards. It therefore
        // only blocks re-entry into scopes still on the call stack, not repeated visits by later
        // steps of the walk.
        Set<ISymbol> searched = new HashSet<ISymbol>();
        // Parents postponed because a specification was followed first; last in, first out, so the
        // most recently postponed parent is resumed first.
        Deque<IScopeSymbol> derived = new ArrayDeque<IScopeSymbol>();
        List<ISymbol> result = searchScope(scope, searched, filter, onlyExterns, searchDebugSymbol);
        // Ends as soon as a search produces results. It also ends when there is neither a next
        // scope nor a postponed parent; result then stays empty and an empty list is returned.
        loop: while (result.isEmpty()) {
            IScopeSymbol others = null;
            switch (scope.getKind()) {
                // Scope kinds whose specification or parent may be searched next
                case SymbolKinds.INTERPRETER_FRAME:
                case SymbolKinds.DEBUG_SYMBOLS:
                case SymbolKinds.IMAGE_SYMBOLS:
                case SymbolKinds.INTERPRETER_UNIT:
                case SymbolKinds.ROOT:
                case SymbolKinds.IMAGE:
                case SymbolKinds.COMPILATION_UNIT:
                case SymbolKinds.NAMESPACE:
                case SymbolKinds.IMPORTED_DECLARATION:
                case SymbolKinds.FUNCTION:
                case SymbolKinds.INLINED_FUNCTION:
                case SymbolKinds.CATCH_BLOCK:
                case SymbolKinds.LEXICAL_BLOCK:
                case SymbolKinds.TRY_BLOCK:
                case SymbolKinds.WITH_STATEMENT:
                case SymbolKinds.OBJECT:
                case SymbolKinds.CODE_OBJECT:
                case SymbolKinds.FILE:
                    // Example: a function whose specification is a function symbol declared in a
                    // class. With searchParent true, the function's parent is pushed and the walk
                    // moves to the declaration, then to its parent class. The class kind falls to
                    // the default branch, which pops the pushed parent, searches it, and continues
                    // outward from there.
                    others = scope.getParentSymbol();
                    if (scope.getProperties().hasSpecification()) {
                        // With searchParent false no parent is ever pushed or followed, so only
                        // the start scope and its chain of specifications are searched.
                        if (searchParent && others != null) {
                            derived.push(others);
                        }
                        scope = scope.getProperties().getSpecification().asScopeSymbol();
                    } else {
                        scope = searchParent ? others : null;
                    }
                    // A null scope means the outward chain ended, either because there is no
                    // parent or because parents are disabled; a postponed parent is resumed
                    // instead.
                    if (scope == null) {
                        if (!derived.isEmpty()) {
                            scope = derived.pop();
                        } else {
                            break loop;
                        }
                    }
                    result = searchScope(scope, searched, filter, onlyExterns, searchDebugSymbol);
                    break;
                // Kinds not listed here cannot move outward, so the walk resumes from the most
                // recently deferred parent. The popped scope becomes current and is searched,
                // and the next pass moves on from it if nothing is found.
                default:
                    if (!derived.isEmpty()) {
                        scope = derived.pop();
                        result = searchScope(scope, searched, filter, onlyExterns, searchDebugSymbol);
                    } else {
                        break loop;
                    }
                    break;
            }
        }

        // don't allow duplicates
        for (ISymbol symbol : result) {
            // Imported declarations that have a target are reported as that target, so two imports
            // of the same target collapse into one entry.
            if (symbol.getKind() == SymbolKinds.IMPORTED_DECLARATION
                    && symbol.asImportedDeclarationSymbol().hasImport()) {
                ISymbol importSym = symbol.asImportedDeclarationSymbol().getImport();
                if (!symbols.contains(importSym)) {
                    symbols.add(importSym);
                }
            } else if (!symbols.contains(symbol)) {
                symbols.add(symbol);
            }
            // Definitions of each match are appended after it; the contains checks keep each
            // symbol once and preserve first-seen order.
            if (symbol.getProperties().hasDefinitions()) {
                for (ISymbol def : symbol.getProperties().getDefinitions()) {
                    if (!symbols.contains(def)) {
                        symbols.add(def);
                    }
                }
            }
        }
        return symbols;
    }

    public List<IAddressRangeSymbol> findSymbolsByAddress(IAddress address, ISymbolFilter searchFilter)
            throws DebugException {
        if (log.isDebugEnabled()) {
            log.debug("Find symbols at address " + address.toString());
        }

        return addressMap.findSymbolsByAddress(address, searchFilter);
    }

    public List<IAddressRangeSymbol> findLoadedSymbolsByAddress(IAddress address, ISymbolFilter searchFilter)
            throws DebugException {
        return addressMap.findLoadedSymbolsByAddress(address, searchFilter);
    }

    /**
     * Finds the most local scope at the address with no filter, then climbs parents until an image
     * is reached. Without an address, or when no image encloses it, the root is returned.
     */
    public IScopeSymbol getGlobalScopeSymbol(IAddress scopeAddress) throws DebugException {
        if (log.isDebugEnabled()) {
            log.debug("get the global scope symbol for " + //$NON-NLS-1$
                    scopeAddress);
        }

        // Starting from the root means a null address returns the root without consulting the
        // address map.
        IScopeSymbol scope = root;
        if (scopeAddress != null) {
            scope = getMostLocalScopeSymbol(scopeAddress, null);
            while (scope != null) {
                // The first image met while climbing is returned, so every nested scope inside one
                // image maps to that same image.
                if (scope.getKind() == SymbolKinds.IMAGE) {
                    break;
                }
                scope = scope.getParentSymbol();
            }
        }
        // When no image encloses the address, the climb runs past the top of the tree and ends
        // with null.
        if (scope == null) {
            scope = root;
        }

        if (log.isDebugEnabled()) {
            log.debug("Global scope symbol is " + scope.toString());
        }

        return scope;
    }

    /**
     * Asks the address map for the innermost scope covering the address; with a null address the
     * map is not consulted. The root is the fallback, but only if the filter, when given, accepts
     * it. So this can return null when a filter is supplied, and without a filter it falls back to
     * the non-null root.
     */
    public IAddressRangeScopeSymbol getMostLocalScopeSymbol(IAddress scopeAddress, ISymbolFilter searchFilter)
            throws DebugException {
        if (log.isDebugEnabled()) {
            log.debug("get the local scope symbol for " + scopeAddress);
        }

        IAddressRangeScopeSymbol scope = null;

        if (scopeAddress != null) {
            scope = addressMap.findMostLocalScopeSymbol(scopeAddress, searchFilter);
        }

        if (scope == null) {
            scope = root;
            // Sanity checks
            if ((searchFilter != null) && !searchFilter.returnSymbol(scope)) {
                scope = null;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Local scope symbol is " + //$NON-NLS-1$
                    ((scope == null) ? "null" : scope.toString())); //$NON-NLS-1$
        }

        return scope;
    }

    public IRootSymbol getRootSymbol() {
        return root;
    }

    /**
     * Wraps a caller's filter so that only externally visible symbols pass. The caller's filter
     * must accept first; then a check based on kind and properties decides.
     */
    static class ExternFilter implements ISymbolFilter {
        private final ISymbolFilter userFilter;

        ExternFilter(ISymbolFilter filter) {
            userFilter = filter;
        }

        public boolean returnSymbol(ISymbol symbol) throws DebugException {
            boolean result = false;

            // A null user filter is allowed and adds no restriction.
            if ((userFilter != null) && !userFilter.returnSymbol(symbol)) {
                return false;
            }

            switch (symbol.getKind()) {
                case SymbolKinds.COMPILATION_UNIT:
                case SymbolKinds.FILE:
                    // Always return these
                    result = true;
                    break;
                // Namespaces, enumerators and class, enumeration, structure and union types pass
                // without a visibility check, so extern searches still find types and namespaces.
                case SymbolKinds.NAMESPACE:
                case SymbolKinds.ENUMERATOR:
                case SymbolKinds.CLASS_TYPE:
                case SymbolKinds.ENUMERATION_TYPE:
                case SymbolKinds.STRUCTURE_TYPE:
                case SymbolKinds.UNION_TYPE:
                    result = true;
                    break;
                default:
                    // Visibility, when present, takes precedence over the external flag, and a
                    // symbol with neither property is rejected because result stays false.
                    // Example: a symbol whose visibility is anything other than EXPORTED fails,
                    // even if its external flag is true.
                    if (symbol.getProperties().hasVisibility()) {
                        Visibility visibility = symbol.getProperties().getVisibility();
                        // Only return visible symbols
                        result = visibility == Visibility.EXPORTED;
                    } else if (symbol.getProperties().hasExternal()) {
                        result = symbol.getProperties().getExternal();
                    }
                    break;
            }
            return result;
        }

        /**
         * Lists every child regardless of the wrapped filter. When searchSimpleScope uses this
         * filter, the wrapped filter's own childrenToSearch is bypassed.
         */
        public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException {
            return symbol.findChildSymbols(null);
        }
    }

    /**
     * These kind filters are static, built once when the class loads and shared by every table.
     */
    static final ISymbolFilter COMPILATION_UNIT_FILTER = SymbolFilterFactory
            .getFilter(SymbolKinds.COMPILATION_UNIT);

    static final ISymbolFilter FILE_FILTER = SymbolFilterFactory
            .getFilter(SymbolKinds.FILE);

    /**
     * Used by searchRegisterGroupScope to list nested register groups.
     */
    static final ISymbolFilter REGISTER_GROUP_FILTER = SymbolFilterFactory
            .getFilter(SymbolKinds.REGISTER_GROUP);

    /**
     * Filter for finding imported modules.
     */
    static final ISymbolFilter IMPORTED_MODULE_FILTER = SymbolFilterFactory
            .getFilter(SymbolKinds.IMPORTED_MODULE);

    /**
     * Filter for finding inheritance of a class.
     */
    static final ISymbolFilter INHERITANCE_FILTER = SymbolFilterFactory
            .getFilter(SymbolKinds.INHERITANCE);

    /**
     * Sends the scope to the search that matches its kind. A null scope, a scope already in
     * searched, or a kind with no case here (for example objects) yields an immutable empty list.
     * The scope is added to searched before the call and removed after. Nested searches that reach
     * it again, such as a cycle of base classes, therefore stop instead of recursing forever.
     */
    private List<ISymbol> searchScope(IScopeSymbol scope, Set<ISymbol> searched, ISymbolFilter filter,
            boolean onlyExterns, boolean searchDebugSymbol) throws DebugException {
        List<ISymbol> symbols = Collections.emptyList();
        // Check for null scope or loop at lower level (shouldn't happen)
        if ((scope != null) && !searched.contains(scope)) {
            searched.add(scope);
            switch (scope.getKind()) {
                case SymbolKinds.INTERPRETER_UNIT:
                case SymbolKinds.IMAGE:
                    // Interpreter units are handled as images, so they get the same dependency and
                    // debug-symbol fallbacks.
                    symbols = searchImageScope(scope.asImageSymbol(), searched, filter, onlyExterns,
                            searchDebugSymbol);
                    break;
                case SymbolKinds.IMAGE_SYMBOLS:
                    symbols = searchImageSymbolsScope(scope.asImageSymbolsSymbol(), searched, filter,
                            onlyExterns, searchDebugSymbol);
                    break;
                case SymbolKinds.DEBUG_SYMBOLS:
                    symbols = searchDebugSymbolsScope(scope.asDebugSymbolsSymbol(), searched, filter,
                            onlyExterns);
                    break;
                case SymbolKinds.COMPILATION_UNIT:
                    symbols = searchCompileUnitScope(scope.asCompilationUnitSymbol(), searched, filter,
                            onlyExterns);
                    break;
                case SymbolKinds.ENUMERATION_TYPE:
                    symbols = searchEnumerationScope(scope, searched, filter, onlyExterns);
                    break;
                case SymbolKinds.FILE:
                    symbols = searchFileScope(scope.asFileSymbol(), searched, filter, onlyExterns);
                    break;
                case SymbolKinds.CLASS_TYPE:
                case SymbolKinds.STRUCTURE_TYPE:
                case SymbolKinds.UNION_TYPE:
                    symbols = searchClassScope(scope.asTypeSymbol().asStructuredTypeSymbol(), searched, filter,
                            onlyExterns);
                    break;
                case SymbolKinds.NAMESPACE:
                    symbols = searchNamespaceScope(scope.asNamespaceSymbol(), searched, filter, onlyExterns);
                    break;
                case SymbolKinds.IMPORTED_DECLARATION:
                    symbols = searchImportedDeclarationScope(scope, searched, filter, onlyExterns);
                    break;
                case SymbolKinds.FUNCTION:
                case SymbolKinds.INLINED_FUNCTION:
                    symbols = searchFunctionScope(scope.asFunctionSymbol(), searched, filter, onlyExterns);
                    break;
                case SymbolKinds.CATCH_BLOCK:
                case SymbolKinds.LEXICAL_BLOCK:
                case SymbolKinds.TRY_BLOCK:
                case SymbolKinds.WITH_STATEMENT:
                    symbols = searchBlockScope(scope.asLexicalBlockSymbol(), searched, filter, onlyExterns);
                    break;
                case SymbolKinds.ROOT:
                    symbols = searchRootScope(scope.asRootSymbol(), searched, filter, onlyExterns,
                            searchDebugSymbol);
                    break;
                case SymbolKinds.REGISTER_GROUP:
                case SymbolKinds.REGISTER_SET:
                    symbols = searchRegisterGroupScope(scope, searched, filter, onlyExterns);
                    break;
                case SymbolKinds.INTERPRETER_FRAME:
                    // Interpreter frames resolve variables through the frame itself; searched and
                    // onlyExterns play no part.
                    symbols = searchInterpreterFrameScope(scope.asInterpreterFrameSymbol(), filter);
                    break;
                default:
                    break;
            }
            searched.remove(scope);
        }
        return symbols;
    }

    /**
     * Searches the set's or group's own children first. Only when that finds nothing are nested
     * register groups tried, in order, and the first group with a match wins.
     */
    private List<ISymbol> searchRegisterGroupScope(IScopeSymbol scope, Set<ISymbol> searched,
            ISymbolFilter filter, boolean onlyExterns) throws DebugException {
        List<ISymbol> registers = searchSimpleScope(scope, searched, filter, onlyExterns);
        if (registers.isEmpty()) {
            List<ISymbol> registerGroups = scope.findChildSymbols(REGISTER_GROUP_FILTER);
            // Now look through register groups
            for (ISymbol regGroup : registerGroups) {
                // Nested groups go through searchScope so the searched guard applies to them.
                registers = searchScope(regGroup.asScopeSymbol(), searched, filter, onlyExterns, true);
                if (!registers.isEmpty()) {
                    break;
                }
            }
        }
        return registers;
    }

    /**
     * Base step that every kind-specific search starts with: checks each child the filter chooses
     * to search and collects matches without duplicates. For each child it adds, in order, the
     * child's definitions, the container of its specification, then the child itself if the filter
     * accepts it. Enumeration children are searched into, so their members can match from the
     * enclosing scope.
     */
    private List<ISymbol> searchSimpleScope(IScopeSymbol scope, Set<ISymbol> searched, ISymbolFilter filter,
            boolean onlyExterns) throws DebugException {
        List<ISymbol> symbols = new ArrayList<ISymbol>();
        List<ISymbol> children = filter.childrenToSearch(scope);
        for (ISymbol symbol : children) {
            switch (symbol.getKind()) {
                case SymbolKinds.IMPORTED_DECLARATION:
                    // Unnamed imported declarations are replaced by what they import
                    if (symbol.getName().isEmpty()) {
                        // The replacement is what the filter and the definition and specification
                        // checks below see; a named imported declaration is kept as is.
                        symbol = dereferenceImportedDeclaration(symbol);
                    }
                    break;
                case SymbolKinds.ENUMERATION_TYPE:
                    symbols.addAll(searchScope(symbol.asScopeSymbol(), searched, filter, onlyExterns, true));
                    break;
                default:
                    break;
            }

            // If a symbol has a definitions list, then it should be searched instead
            searchForDefs(filter, symbols, symbol);
            // Search the container of the specification
            searchSpecification(filter, symbols, symbol);
            // A child whose definitions were already added here can still be added itself when the
            // filter accepts it.
            if (filter.returnSymbol(symbol) && !symbols.contains(symbol)) {
                symbols.add(symbol);
            }
        }
        return symbols;
    }

    /**
     * For a symbol with a specification, adds the ancestor of that specification that
     * findParentSymbol returns for the filter, after collecting that container's definitions. The
     * container is skipped when already present and is added without a further filter check.
     */
    private void searchSpecification(ISymbolFilter filter, List<ISymbol> symbols, ISymbol symbol)
            throws PropertyException, DebugException {
        if (symbol.getProperties().hasSpecification()) {
            ISymbol spec = symbol.getProperties().getSpecification();
            ISymbol container = spec.findParentSymbol(filter);
            if (container != null && !symbols.contains(container)) {
                searchForDefs(filter, symbols, container);
                symbols.add(container);
            }
        }
    }

    /**
     * Follows definition lists recursively and adds only symbols that have no definitions of their
     * own. Example: A lists [B], B lists [C, D], and C and D list none. A and B are never added by
     * this method, while C and D are each added if the filter accepts them and they are not
     * already present.
     */
    private void searchForDefs(ISymbolFilter filter, List<ISymbol> symbols, ISymbol symbol)
            throws PropertyException, DebugException {
        if (symbol.getProperties().hasDefinitions()) {
            for (ISymbol def : symbol.getProperties().getDefinitions()) {
                searchForDefs(filter, symbols, def);
            }
        } else {
            if (filter.returnSymbol(symbol) && !symbols.contains(symbol)) {
                symbols.add(symbol);
            }
        }
    }

    /**
     * Only when none of the root's direct children match does the search widen, in this order:
     * register sets, interpreter frame scopes, then images and interpreter units with extern
     * filtering. Every group is searched and all results are combined, rather than stopping at the
     * first hit.
     */
    private List<ISymbol> searchRootScope(IRootSymbol scope, Set<ISymbol> searched, ISymbolFilter filter,
            boolean onlyExterns, boolean searchDebugSymbol) throws DebugException {
        List<ISymbol> symbols = searchSimpleScope(scope, searched, filter, onlyExterns);
        if (symbols.isEmpty()) {
            List<ISymbol> children = scope.listRegisterSets();
            for (ISymbol child : children) {
                symbols.addAll(searchScope(child.asRegisterSetSymbol(), searched, filter, onlyExterns,
                        searchDebugSymbol));
            }
            children = scope.listInterpreterFrameScopes();
            for (ISymbol child : children) {
                symbols.addAll(searchScope(child.asScopeSymbol(), searched, filter, onlyExterns,
                        searchDebugSymbol));
            }
            children = scope.listImageAndInterpretUnitSymbols();
            for (ISymbol child : children) {
                symbols.addAll(searchExternImageScope(child.asScopeSymbol(), searched, filter, onlyExterns,
                        searchDebugSymbol));
            }
        }
        return symbols;
    }

    /**
     * Two passes, each over the image and then its direct dependencies. The first pass does not
     * ask for dangling debug symbols. The second runs only when the first found nothing and
     * searchDebugSymbol allows it, and then asks for them. A non-empty first pass is returned at
     * once.
     */
    private List<ISymbol> searchImageScope(IImageSymbol scope, Set<ISymbol> searched, ISymbolFilter filter,
            boolean onlyExterns, boolean searchDebugSymbol) throws DebugException {
        List<ISymbol> symbols = searchImageOnlyScope(scope, searched, filter, onlyExterns, false);
        // Now search dependency libraries
        if (symbols.isEmpty()) {
            symbols = searchDependancies(scope, searched, filter, onlyExterns, false);
        }
        if (!symbols.isEmpty()) {
            return symbols;
        }
        if (!searchDebugSymbol) {
            return symbols;
        }

        // Search for dangling debug symbols
        symbols = searchImageOnlyScope(scope, searched, filter, onlyExterns, true);
        // Now search dependency libraries
        if (symbols.isEmpty()) {
            symbols = searchDependancies(scope, searched, filter, onlyExterns, true);
        }
        return symbols;
    }

    /**
     * Searches the image's own children, then each image-symbols child and the child scopes inside
     * it, with ExternFilter applied to those scopes when onlyExterns is set. Dependencies are not
     * followed here, so searchDependancies reaches only direct dependencies.
     */
    private List<ISymbol> searchImageOnlyScope(IImageSymbol scope, Set<ISymbol> searched, ISymbolFilter filter,
            boolean onlyExterns, boolean searchDebugSymbol) throws DebugException {
        // Now search itself
        List<ISymbol> symbols = searchSimpleScope(scope, searched, filter, onlyExterns);
        List<ISymbol> children;
        children = scope.listImageSymbolsSymbol();
        for (ISymbol child : children) {
            symbols.addAll(searchExternImageSymbolsScope(child.asImageSymbolsSymbol(), searched, filter,
                    onlyExterns));
        }
        // If we couldn't find anything or this is data, search dangling symbols
        if ((symbols.isEmpty() && searchDebugSymbol) || isData(symbols)) {
            // A data match does not end the search: these containers are searched as well, and
            // their results are appended after the earlier ones.
            children = scope.listImageAndDebugSymbolsSymbol();
            for (ISymbol child : children) {
                symbols.addAll(searchExternImageSymbolsScope(child.asScopeSymbol(), searched, filter,
                        onlyExterns));
            }
        }
        return symbols;
    }

    /**
     * True when any result is an object or data object; an empty list gives false.
     */
    private boolean isData(List<ISymbol> symbols) throws SymbolException {
        for (ISymbol s : symbols) {
            switch (s.getKind()) {
                case SymbolKinds.OBJECT:
                case SymbolKinds.DATA_OBJECT:
                    return true;
                default:
                // continue
            }
        }
        return false;
    }

    /**
     * Searches the container's direct children with the caller's filter unchanged, then each child
     * scope through searchExternCompileUnitScope, where onlyExterns applies ExternFilter. Children
     * that are not scopes are only considered in the first step.
     */
    private List<ISymbol> searchExternImageSymbolsScope(IScopeSymbol scope, Set<ISymbol> searched,
            ISymbolFilter filter, boolean onlyExterns) throws DebugException {
        List<ISymbol> symbols = searchSimpleScope(scope, searched, filter, onlyExterns);

        List<ISymbol> children = scope.findChildSymbols(null);
        for (ISymbol child : children) {
            if (child.isScopeSymbol()) {
                symbols.addAll(searchExternCompileUnitScope(child.asScopeSymbol(), searched, filter,
                        onlyExterns));
            }
        }
        return symbols;
    }

    /**
     * Reached when the outward walk, or searchFileScope, lands on an image-symbols scope. Child
     * scopes are searched into only when onlyExterns is false; with externs only, just the direct
     * children are considered.
     */
    private List<ISymbol> searchImageSymbolsScope(IImageSymbolsSymbol scope, Set<ISymbol> searched,
            ISymbolFilter filter, boolean onlyExterns, boolean searchDebugSymbol) throws DebugException {
        List<ISymbol> symbols = searchSimpleScope(scope, searched, filter, onlyExterns);
        if (!onlyExterns) {
            List<ISymbol> children = scope.findChildSymbols(null);
            for (ISymbol child : children) {
                if (child.isScopeSymbol()) {
                    symbols.addAll(searchScope(child.asScopeSymbol(), searched, filter, onlyExterns,
                            searchDebugSymbol));
                }
            }
        }
        return symbols;
    }

    /**
     * Direct children first, then every compilation unit it lists, each with extern filtering when
     * onlyExterns is set; all results are combined.
     */
    private List<ISymbol> searchDebugSymbolsScope(IDebugSymbolsSymbol scope, Set<ISymbol> searched,
            ISymbolFilter filter, boolean onlyExterns) throws DebugException {
        List<ISymbol> symbols = searchSimpleScope(scope, searched, filter, onlyExterns);
        List<ISymbol> children = scope.listCompilationUnitSymbols();
        for (ISymbol child : children) {
            if (child.isScopeSymbol()) {
                symbols.addAll(searchExternCompileUnitScope(child.asScopeSymbol(), searched, filter,
                        onlyExterns));
            }
        }
        return symbols;
    }

    /**
     * When the file itself has no match and its parent is an image-symbols scope, that parent is
     * searched with onlyExterns forced to true and debug symbols off. Only the parent's direct
     * children that pass the caller's filter can be added this way.
     */
    private List<ISymbol> searchFileScope(IFileSymbol scope, Set<ISymbol> searched, ISymbolFilter filter,
            boolean onlyExterns) throws DebugException {
        List<ISymbol> symbols = searchSimpleScope(scope, searched, filter, onlyExterns);
        if (symbols.isEmpty()) {
            ISymbol parentScope = scope.getParentSymbol();
            if (parentScope != null && parentScope.getKind() == SymbolKinds.IMAGE_SYMBOLS) {
                symbols.addAll(searchScope(parentScope.asScopeSymbol(), searched, filter, true, false));
            }
        }
        return symbols;
    }

    private List<ISymbol> searchInterpreterFrameScope(IInterpreterFrameSymbol scope, ISymbolFilter filter)
            throws DebugException {
        return scope.findVariablesInMostLocalScope(filter);
    }

    /**
     * Used for images reached from the root. The image's own children pass through ExternFilter
     * when onlyExterns is set, and each image-symbols child is then searched through
     * searchSymbolScope. Debug-symbols children are searched too when nothing was found and
     * searchDebugSymbol allows it, or when a data symbol was found.
     */
    private List<ISymbol> searchExternImageScope(IScopeSymbol scope, Set<ISymbol> searched,
            ISymbolFilter filter, boolean onlyExterns, boolean searchDebugSymbol) throws DebugException {
        List<ISymbol> symbols = searchSimpleScope(scope, searched,
                onlyExterns ? new ExternFilter(filter) : filter, onlyExterns);
        List<ISymbol> children;
        ISymbolFilter debugSymbolsFilter = SymbolFilterFactory.getFilter(SymbolKinds.IMAGE_SYMBOLS);
        children = scope.findChildSymbols(debugSymbolsFilter);
        for (ISymbol child : children) {
            symbols.addAll(searchSymbolScope(child.asScopeSymbol(), searched, filter, onlyExterns));
        }

        // If we couldn't find anything or this is data, search dangling symbols
        if ((searchDebugSymbol && symbols.isEmpty()) || isData(symbols)) {
            debugSymbolsFilter = SymbolFilterFactory.getFilter(SymbolKinds.DEBUG_SYMBOLS);
            children = scope.findChildSymbols(debugSymbolsFilter);
            for (ISymbol child : children) {
                symbols.addAll(searchSymbolScope(child.asScopeSymbol(), searched, filter, onlyExterns));
            }
        }
        return symbols;
    }

    /**
     * Compilation units and files directly under the container are returned as matches themselves
     * when the caller's filter accepts them. Only when neither the direct children nor those units
     * match does the search go inside each unit and file, with extern filtering when onlyExterns
     * is set.
     */
    private List<ISymbol> searchSymbolScope(IScopeSymbol scope, Set<ISymbol> searched, ISymbolFilter filter,
            boolean onlyExterns) throws DebugException {
        List<ISymbol> symbols = searchSimpleScope(scope, searched, filter, onlyExterns);

        List<ISymbol> scopes = scope.findChildSymbols(
                SymbolFilterFactory.getFilter(new int[] { SymbolKinds.COMPILATION_UNIT, SymbolKinds.FILE }));
        for (ISymbol compUnitSym : scopes) {
            if (filter.returnSymbol(compUnitSym)) {
                symbols.add(compUnitSym);
            }
        }

        // If we couldn't find anything, search inside the compilation units and files
        if (symbols.isEmpty()) {
            for (ISymbol child : scopes) {
                symbols.addAll(searchExternCompileUnitScope(child.asScopeSymbol(), searched, filter,
                        onlyExterns));
            }
        }
        return symbols;
    }

    /**
     * Accepts other compilation units that look like the same one: same kind and name, and the
     * same compilation directory whenever the candidate records one. The original unit itself is
     * excluded by identity, and a candidate without a directory property matches on kind and name
     * alone.
     */
    private static class SameCompFilter implements ISymbolFilter {
        private final String name;
        private final String compDir;
        private final ISymbol sameInstance;
        private final int kind;

        public SameCompFilter(ICompilationUnitSymbol comp) throws DebugException {
            this.sameInstance = comp;
            this.name = comp.getName();
            this.kind = comp.getKind();

            // When the unit has no compilation directory a constant fallback is stored, and
            // candidates that do record a directory are compared against it.
            if (comp.hasCompilationDirectory()) {
                this.compDir = comp.getCompilationDirectory();
            } else {
                this.compDir = ""; //$NON-NLS-1$
            }
        }

        public boolean returnSymbol(ISymbol symbol) throws DebugException {
            if (symbol == sameInstance) {
                return false;
            }
            if (symbol.getKind() != kind) {
                return false;
            }
            if (!name.equals(symbol.getName())) {
                return false;
            }
            ISymbolProperties props = symbol.getProperties();
            if (props.hasCompilationDirectory()) {
                if (!props.getCompilationDirectory().equals(compDir)) {
                    return false;
                }
            }
            return true;
        }

        public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException {
            return symbol.findChildSymbols(null);
        }
    }

    /**
     * Direct children first. If they yield nothing, the unit's imported modules are searched and
     * then every sibling unit that SameCompFilter accepts; both steps run and their results are
     * combined. Siblings are searched through searchSimpleScope, so only their direct children are
     * checked and their imports are not followed.
     */
    private List<ISymbol> searchCompileUnitScope(ICompilationUnitSymbol scope, Set<ISymbol> searched,
            ISymbolFilter filter, boolean onlyExterns) throws DebugException {
        List<ISymbol> symbols = searchSimpleScope(scope, searched, filter, onlyExterns);
        if (symbols.isEmpty()) {
            List<ISymbol> children = scope.listImportedModuleSymbols();
            for (ISymbol child : children) {
                symbols.addAll(searchImportedModuleScope(child.asImportedModuleSymbol(), searched, filter,
                        onlyExterns));
            }
            // Also search other compilation units of the same kind, name and compilation
            // directory under the same parent
            ISymbolFilter compUnitFilter = new SameCompFilter(scope);
            // Precondition: the compilation unit has a parent, since its result is used directly.
            List<ISymbol> compUnits = scope.getParentSymbol().findChildSymbols(compUnitFilter);

            for (ISymbol s : compUnits) {
                symbols.addAll(searchSimpleScope(s.asScopeSymbol(), searched, filter, onlyExterns));
            }
        }
        return symbols;
    }

    /**
     * With onlyExterns the caller's filter is wrapped in ExternFilter, which also makes every
     * child of the unit a search candidate; otherwise the caller's filter decides alone.
     */
    private List<ISymbol> searchExternCompileUnitScope(IScopeSymbol scope, Set<ISymbol> searched,
            ISymbolFilter filter, boolean onlyExterns) throws DebugException {
        List<ISymbol> symbols;
        if (onlyExterns) {
            symbols = searchSimpleScope(scope, searched, new ExternFilter(filter), onlyExterns);
        } else {
            symbols = searchSimpleScope(scope, searched, filter, onlyExterns);
        }
        return symbols;
    }

    /**
     * Direct children first. If none match, the namespace extension is searched by a recursive
     * call, so a chain of extensions is followed until one matches or the chain ends, and each
     * link tries its own imported modules along the way. This namespace's imported modules come
     * last, only if the extension chain also produced nothing. The recursion bypasses searchScope,
     * so searched does not guard it.
     */
    private List<ISymbol> searchNamespaceScope(INamespaceSymbol scope, Set<ISymbol> searched,
            ISymbolFilter filter, boolean onlyExterns) throws DebugException {
        List<ISymbol> symbols = searchSimpleScope(scope, searched, filter, onlyExterns);
        if (symbols.isEmpty()) {
            if (scope.hasNamespaceExtension()) {
                ISymbol next = scope.getNamespaceExtension();
                symbols = searchNamespaceScope(next.asNamespaceSymbol(), searched, filter, onlyExterns);
            }
            if (symbols.isEmpty()) {
                List<ISymbol> children = scope.listImportedModuleSymbols();
                for (ISymbol child : children) {
                    symbols.addAll(searchImportedModuleScope(child.asImportedModuleSymbol(), searched,
                            filter, onlyExterns));
                }
            }
        }
        return symbols;
    }

    /**
     * The declaration is replaced by its import target and searched as a namespace; without a
     * target the declaration itself is searched as a namespace.
     */
    private List<ISymbol> searchImportedDeclarationScope(IScopeSymbol scope, Set<ISymbol> searched,
            ISymbolFilter filter, boolean onlyExterns) throws DebugException {
        ISymbol next = dereferenceImportedDeclaration(scope);
        return searchNamespaceScope(next.asNamespaceSymbol(), searched, filter, onlyExterns);
    }

    /**
     * A module with no import target contributes an empty list. Otherwise the target is searched
     * as a namespace, including its extensions and its own imported modules.
     */
    private List<ISymbol> searchImportedModuleScope(IImportedModuleSymbol scope, Set<ISymbol> searched,
            ISymbolFilter filter, boolean onlyExterns) throws DebugException {
        List<ISymbol> symbols = new ArrayList<ISymbol>();
        if (scope.hasImport()) {
            ISymbol next = scope.getImport();
            symbols = searchNamespaceScope(next.asNamespaceSymbol(), searched, filter, onlyExterns);
        }
        return symbols;
    }

    /**
     * Three stages, each tried only while nothing has matched: direct children, then the imported
     * modules listed by the function that are scopes, then the type reached through the object
     * pointer parameter.
     */
    private List<ISymbol> searchFunctionScope(IFunctionSymbol scope, Set<ISymbol> searched, ISymbolFilter filter,
            boolean onlyExterns) throws DebugException {
        List<ISymbol> symbols = searchSimpleScope(scope, searched, filter, onlyExterns);
        if (symbols.isEmpty()) {
            List<ISymbol> children = scope.listImportedModuleSymbols();
            for (ISymbol child : children) {
                if (child.isScopeSymbol()) {
                    symbols.addAll(searchImportedModuleScope(child.asImportedModuleSymbol(), searched,
                            filter, onlyExterns));
                }
            }
            if (symbols.isEmpty() && scope.hasObjectPointer()) {
                // Search the type the object pointer points to
                IParameterSymbol param = scope.getObjectPointer();
                // Unwraps the parameter's type as: unqualified type, viewed as a pointer, then its
                // unqualified pointee. Example: when the pointee is a class type, searchScope
                // sends it to searchClassScope, so its members and then its base classes become
                // candidates.
                IPointerTypeSymbol pointerType = param.getType().getUnqualifiedType().asPointerTypeSymbol();
                if (pointerType.hasType() && pointerType.getType().getUnqualifiedType().isScopeSymbol()) {
                    IScopeSymbol next = pointerType.getType().getUnqualifiedType().asScopeSymbol();
                    symbols = searchScope(next, searched, filter, onlyExterns, true);
                }
            }
        }
        return symbols;
    }

    /**
     * Direct children, then imported modules only when nothing matched; enclosing blocks and the
     * function are left to the outward walk in findSymbolsInScope.
     */
    private List<ISymbol> searchBlockScope(ILexicalBlockSymbol scope, Set<ISymbol> searched,
            ISymbolFilter filter, boolean onlyExterns) throws DebugException {
        List<ISymbol> symbols = searchSimpleScope(scope, searched, filter, onlyExterns);
        if (symbols.isEmpty()) {
            List<ISymbol> children = scope.listImportedModuleSymbols();
            for (ISymbol child : children) {
                symbols.addAll(searchImportedModuleScope(child.asImportedModuleSymbol(), searched, filter,
                        onlyExterns));
            }
        }
        return symbols;
    }

    /**
     * Reached when the outward walk starts at an enumeration, and for enumeration children found
     * by searchSimpleScope.
     */
    private List<ISymbol> searchEnumerationScope(IScopeSymbol scope, Set<ISymbol> searched,
            ISymbolFilter filter, boolean onlyExterns) throws DebugException {
        return searchSimpleScope(scope, searched, filter, onlyExterns);
    }

    /**
     * Members first. If none match, the members of unnamed union children are searched, so their
     * fields behave as members of this class. Only one level of such unions is checked, because
     * searchSimpleScope does not look into nested unions. Base classes come last, only while
     * nothing has matched, and their results are combined.
     */
    private List<ISymbol> searchClassScope(IStructuredTypeSymbol scope, Set<ISymbol> searched,
            ISymbolFilter filter, boolean onlyExterns) throws DebugException {
        List<ISymbol> symbols = searchSimpleScope(scope, searched, filter, onlyExterns);
        if (symbols.isEmpty()) {
            List<ISymbol> children = scope.findChildSymbols(null);
            for (ISymbol child : children) {
                switch (child.getKind()) {
                    case SymbolKinds.UNION_TYPE:
                        if (child.getName().isEmpty()) {
                            symbols.addAll(searchSimpleScope(child.asScopeSymbol(), searched, filter,
                                    onlyExterns));
                        }
                        break;
                    default:
                    // continue
                }
            }
        }
        // Nothing found, so search the inherited classes
        if (symbols.isEmpty()) {
            List<ISymbol> children = scope.findChildSymbols(INHERITANCE_FILTER);
            for (ISymbol child : children) {
                symbols.addAll(searchInheritedScope(child.asInheritanceSymbol(), searched, filter,
                        onlyExterns));
            }
        }
        return symbols;
    }

    /**
     * If the base type itself passes the filter, the inheritance symbol is returned in its place,
     * not the type. Otherwise the base type is searched as a scope through searchScope, which
     * leads into searchClassScope and so on into further base classes. An inheritance without a
     * type yields an empty list.
     */
    private List<ISymbol> searchInheritedScope(IInheritanceSymbol scope, Set<ISymbol> searched,
            ISymbolFilter filter, boolean onlyExterns) throws DebugException {
        List<ISymbol> symbols = new ArrayList<ISymbol>();
        if (scope.hasType()) {
            ISymbol next = scope.getType();
            if (filter.returnSymbol(next)) {
                symbols.add(scope);
            } else {
                symbols = searchScope(next.asScopeSymbol(), searched, filter, onlyExterns, true);
            }
        }
        return symbols;
    }

    /**
     * Only an imported declaration that has an import target is replaced; any other symbol comes
     * back unchanged.
     */
    private ISymbol dereferenceImportedDeclaration(ISymbol scope) throws DebugException {
        if ((scope.getKind() == SymbolKinds.IMPORTED_DECLARATION)
                && scope.getProperties().hasImport()) {
            scope = scope.getProperties().getImport();
        }
        return scope;
    }

    /**
     * Tries direct dependencies in listed order and returns the first non-empty result;
     * dependencies whose image cannot be found are skipped. With no dependencies the returned list
     * is empty and immutable.
     */
    private List<ISymbol> searchDependancies(IScopeSymbol scope, Set<ISymbol> searched, ISymbolFilter filter,
            boolean onlyExterns, boolean searchDebugSymbol) throws DebugException {
        List<ISymbol> symbols = Collections.emptyList();
        if (scope.getProperties().hasDependencies()) {
            for (IDynamicLibraryDependency dependancy : scope.getProperties().getDependencies()) {
                IImageSymbol ref = dependancy.findImageSymbol();
                if (ref != null) {
                    symbols = searchImageOnlyScope(ref, searched, filter, onlyExterns, searchDebugSymbol);
                    if (!symbols.isEmpty()) {
                        return symbols;
                    }
                }
            }
        }
        return symbols;
    }

    /**
     * Wraps the caller's filter in a NameFilter and runs the default outward search, which keeps
     * only externally visible symbols.
     */
    public List<ISymbol> findSymbolsByNameInScope(String name, IScopeSymbol scope,
            ISymbolFilter filter) throws DebugException {
        return findSymbolsInScope(scope, new NameFilter(name, filter));
    }

    public ISymbolFactory getSymbolFactory() throws DebugException {
        return factory;
    }

    /**
     * Every table returns the same shared mangler instance.
     */
    public INameMangler getNameMangler() {
        return ArmAbiNameMangler.getInstance();
    }
}
