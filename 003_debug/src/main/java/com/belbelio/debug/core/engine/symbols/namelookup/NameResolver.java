package com.belbelio.debug.core.engine.symbols.namelookup;

import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.engine.files.PathString;
import com.belbelio.debug.core.engine.symbols.filters.NameFilter;
import com.belbelio.debug.core.engine.symbols.filters.NameStartsWithFilter;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.engine.symbols.mangler.CppPrefixMangler;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.sources.ISourceFileLocate;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRootSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFormatter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.output.SymbolFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

public class NameResolver {

	private final CppPrefixMangler mangler = new CppPrefixMangler();

	/**
	 * Tokenise the name, and pass off to the main search method.
	 * 
	 * @param execContext execution context
	 * @param name name to resolve
	 * @param context symbol context to search from
	 * @param resultFilter filter for returned symbols, may be null
	 * @param searchParents whether to search parent scopes
	 * @param externOnly whether to return only external symbols
	 * @param addressOnly whether to skip adding matches from the address map
	 * @param searchDebug whether to do a full search of the debug information
	 * @return matching symbols
	 * @throws DebugException
	 */
	public List<ISymbol> resolveSymbol(IExecutionContext execContext, String name, ISymbolContext context, ISymbolFilter resultFilter,
			boolean searchParents, boolean externOnly, boolean addressOnly, boolean searchDebug) throws DebugException {
		List<String> components = tokensiseComponents(name);
		return resolveSymbol(execContext, components, context, resultFilter, searchParents, externOnly, addressOnly, searchDebug);
	}

	public List<ISymbol> resolveSymbol(IExecutionContext execContext, List<String> components, ISymbolContext context, ISymbolFilter resultFilter,
			boolean searchParents, boolean externOnly, boolean addressOnly, boolean searchDebug) throws DebugException {
		// If you haven't passed in any filter, set up a filter that fits any symbol
		if (resultFilter == null) {
			// A null filter accepts every symbol, so later code can always call returnSymbol.
			resultFilter = SymbolFilterFactory.ANY_SYMBOL_FILTER;
		}

		if (components.isEmpty()) {
			return Collections.emptyList();
		}

		boolean mightBeInternal = false;

		// Both "$x" and "::$x" can name an internal symbol.
		if (components.get(0).startsWith("$")) {
			// If the name starts with "$", we might be looking for an internal.
			mightBeInternal = true;
		} else if (components.size() > 1 && components.get(0).isEmpty() && components.get(1).startsWith("$")) {
			// A name starting with "::" followed by "$" may also be an internal.
			mightBeInternal = true;
		}

		if (components.size() == 1 || mightBeInternal) {

			// Try and match the component as an internal symbol.
			String component = components.get(0).isEmpty() && components.size() > 1 ? components.get(1) : components.get(0);

			// check for registers
			if (mightBeInternal) {
				// Registers take priority; a non-empty match is returned without looking at other
				// internal symbols.
				List<ISymbol> regs = lookupRegs(components, context, resultFilter);
				if (regs != null && regs.size() > 0) {
					return regs;
				}
				// Manually find the internal scopes
				List<ISymbol> others = context.getSymbolTable().getRootSymbol().findChildSymbols(
						SymbolFilterFactory.getInverseFilter(SymbolKinds.IMAGE, SymbolKinds.REGISTER_SET));
				NameFilter nameFilter = new NameFilter(component, resultFilter);
				List<ISymbol> result = new ArrayList<ISymbol>();
				for (ISymbol symbol : others) {
					if (nameFilter.returnSymbol(symbol)) {
						result.add(symbol);
					}
				}
				if (result.size() > 0) {
					return result;
				}
			}

			List<ISymbol> result = findLocalSymbol(new NameFilter(component, resultFilter), context, externOnly);

			result = checkScopes(context, resultFilter, components, result, addressOnly);

			if (result.size() > 0) {
				return checkScopes(context, resultFilter, components, result, addressOnly);
			}
		}

		List<ISymbol> result;

		if (searchDebug == true) {
			result = bruteForceSearch(components, context, resultFilter, searchParents, externOnly, addressOnly, searchDebug);
		} else {
			result = shortCircuitSearch(execContext, components, context, resultFilter, searchParents, externOnly, addressOnly, searchDebug);
		}

		return result;

	}

	private List<ISymbol> lookupRegs(List<String> components, ISymbolContext context, ISymbolFilter resultFilter) throws DebugException {
		// Get a filtered list of registers that might match.
		IRootSymbol root = context.getSymbolTable().getRootSymbol();
		List<ISymbol> scopes = root.findChildSymbols(new NameFilter(components.get(0), SymbolFilterFactory.REGISTER_SET_FILTER));
		if (!scopes.isEmpty() && components.size() > 1) {
			return lookupRegs(components.subList(1, components.size()), context, resultFilter, scopes.get(0).asScopeSymbol());
		} else {
			// Otherwise try each register set of the register context in turn.
			Iterator<RegisterSetKey> keys = context.getConnection().getRegisterContext(context.getExecutionContext()).getRegisterSetKeys().iterator();
			List<ISymbol> result = new ArrayList<ISymbol>();
			// Register sets are tried in the register context's key order, and the first set
			// giving a match wins.
			while (result.isEmpty() && keys.hasNext()) {
				IScopeSymbol registerSet = context.getSymbolTable().getRootSymbol()
						.findChildSymbols(SymbolFilterFactory.getFilter(keys.next().getEncodedName(), SymbolKinds.REGISTER_SET)).get(0).asScopeSymbol();
				result = lookupRegs(components, context, resultFilter, registerSet);
			}
			return result;
		}

	}

	private List<ISymbol> lookupRegs(List<String> components, ISymbolContext context, ISymbolFilter resultFilter, IScopeSymbol scope) throws DebugException {
		// Look for a matching register
		List<ISymbol> result = new ArrayList<ISymbol>();
		if (components.size() == 1) {
			result = context.getSymbolTable().findSymbolsByNameInScope(
					components.get(0),
					scope, resultFilter);
			return result;
		}
		// Every component except the last names a register group. A leading "" from "::" is
		// skipped. No matching group gives an empty result. More than one match throws instead of
		// guessing.
		for (int i = 0; i < components.size() - 1; i++) {
			if (i == 0 && components.get(0).isEmpty()) {
				continue;
			}
			String pathComponent = components.get(i);
			List<ISymbol> sscope = scope.findChildSymbols(new NameFilter(pathComponent, SymbolFilterFactory.REGISTER_GROUP_FILTER));
			if (sscope.isEmpty()) {
				scope = null;
				break;
			} else if (sscope.size() > 1) {
				throw new DebugException(Messages.AMBIGUOUS_REGISTER_GROUP.format(pathComponent));
			} else {
				scope = sscope.get(0).asScopeSymbol();
			}
		}
		if (scope == null) {
			return result;
		}
		String regName = components.get(components.size() - 1);
		result = scope.findChildSymbols(new NameFilter(regName, SymbolFilterFactory.getFilter(SymbolKinds.REGISTER)));
		return result;
	}

	private List<ISymbol> shortCircuitSearch(IExecutionContext execContext, List<String> components, ISymbolContext context, ISymbolFilter resultFilter,
			boolean searchParents, boolean externOnly, boolean addressOnly, boolean bruteForceSearch) throws DebugException {

		// Keeps the list as passed in, with any leading "" for "::". The brute-force fallback
		// below must see that root qualification even after components is cut down.
		List<String> originalComponents = components;

		String component = components.get(0);
		// A first component in double quotes names a source file, used to reach file-static
		// symbols.
		if (component.startsWith("\"") && component.endsWith("\"")) {
			// Static symbol
			if (components.size() == 2) {
				Set<IScopeSymbol> statics = searchForFile(context, component.substring(1, component.length() - 1));
				if (statics.isEmpty() == false) {
					CompoundScope compoundScope = new CompoundScope(empty, statics);
					List<ISymbol> symbols = compoundScope.findChildSymbols(new NameFilter(components.get(1), resultFilter), context.getSymbolTable());
					if (!symbols.isEmpty()) {
						return symbols;
					}
				}
			}

			return bruteForceSearch(components, context, resultFilter, searchParents, externOnly, addressOnly, bruteForceSearch);
		}

		// Short-cut resolution that avoids building the complete search tree.
		// Search the image symbols for the name qualified with the namespaces
		// of the current scope.  If nothing is found, drop the innermost
		// namespace and try again, until there are no namespaces left.

		IScopeSymbol scope;

		// Root-qualified name: searching starts at the root symbol with the "::" marker removed.
		if (component.isEmpty()) {
			// If the component is empty, then either the symbol name starts with "::", or equally
			// well is "::".  If you have just one component, we really don't know what
			// we're being asked for, so just give up.
			scope = context.getSymbolTable().getRootSymbol();
			if (components.size() == 1) {
				return Collections.emptyList();
			}
			// Get rid of the extra entry we picked up for "::", and deal with what
			// remains as normal.
			components = components.subList(1, components.size());
		} else {
			scope = context.getMostLocalScopeSymbol(SymbolFilterFactory.DWARF_SCOPE_FILTER);
		}

		List<String> parentNamespaces = getScopeParentNamespaces(scope);

		// Tries the name qualified by the enclosing namespaces, dropping the innermost each time.
		// For a scope inside A::B and components [f], the queries are [A, B, f], then [A, f], then
		// [f]. The first query with any hit wins.
		List<ISymbol> syms = Collections.emptyList();
		while (true) {
			List<String> searchQuery = new ArrayList<String>();
			searchQuery.addAll(parentNamespaces);
			searchQuery.addAll(components);
			syms = findImageSymbols(null, context, searchQuery, externOnly);
			
			if (syms.size() > 0) break;
			if (parentNamespaces.size() == 0) break;
			parentNamespaces.remove(parentNamespaces.size() - 1);
		}

		if (syms.size() == 0) return Collections.emptyList();
		
		// Without any kind-52 match, the image hits are only filtered by scope. Otherwise a
		// brute-force search is tried, and the image hits are returned only when it finds nothing.
		if (!isData(syms)) {
			return checkScopes(context, resultFilter, components, syms, false);
		}
		
		// We have to do a brute force search to find this.
		List<ISymbol> result = bruteForceSearch(originalComponents, context, resultFilter, searchParents, externOnly, addressOnly, bruteForceSearch);
		if (result.size() > 0) {
			return result;
		}
		return syms;

	}

	private boolean isData(List<ISymbol> syms) throws SymbolException {
		for (ISymbol sym : syms) {
			if (sym.getKind() == SymbolKinds.DATA_OBJECT) return true;
		}
		return false;
	}

	private List<ISymbol> bruteForceSearch(List<String> components, ISymbolContext context, ISymbolFilter resultFilter, 
			boolean searchParents, boolean exportsOnly, boolean imagesOnly, boolean bruteForceSearch) throws DebugException {

		ISymbolTable symtab = context.getSymbolTable();

		CompoundScope scope = null;

		for (int i = 0; i < components.size(); i++) {

			String component = components.get(i);

			// For a single component, scope is still null here, so the fallback through the
			// parent-equivalent scopes and then the image or file scope is taken.
			if (i == components.size() - 1) {
				// Final component, return all symbols of the required name in the
				// search tree from the current point.

				NameFilter filter = new NameFilter(component, resultFilter, true);
				if (scope != null) {
					List<ISymbol> result = scope.findChildSymbols(filter, context.getSymbolTable());
					return checkScopes(context, filter, components, result, imagesOnly);
				} else {
					// No scope yet. Search the scopes equivalent to the parent of the
					// current local scope, then fall back to the image or file scope.
					ISymbol compUnitContext = context.getMostLocalScopeSymbol(SymbolFilterFactory.COMPILATION_UNIT_FILTER);
					if (compUnitContext != null) {
						IScopeSymbol localScope = context.getMostLocalScopeSymbol(SymbolFilterFactory.SCOPE);
						if (localScope != null) {
							localScope = getParentScope(localScope, SymbolFilterFactory.SCOPE);
							if (localScope != null) {
								scope = getEquivalentScopes(context, compUnitContext, localScope);
								List<ISymbol> result = searchUpScopes(scope, new NameFilter(component, resultFilter), symtab);
								if (result.size() > 0) return result;
							}
						} 
					}
					IScopeSymbol rootScope = context.getMostLocalScopeSymbol(SymbolFilterFactory.getFilter(new int[]{SymbolKinds.ROOT, SymbolKinds.IMAGE}));
					IScopeSymbol root = rootScope != null ? rootScope.asScopeSymbol() : null;
					if (root != null) {
						return symtab.findSymbolsInScope(root, filter, exportsOnly, searchParents, true);
					}
				}

			} else if (i == 0) {

				if (searchParents == true) {
					scope = getInitialScope(component, SymbolFilterFactory.SCOPE, context);
				} else {
					scope = new CompoundScope(empty, Collections.singleton(context.getMostLocalScopeSymbol(SymbolFilterFactory.DWARF_SCOPE_FILTER)));
					scope = scope.findChildCompoundScope(new NameFilter(component, SymbolFilterFactory.SCOPE), symtab, bruteForceSearch);
				}

			} else {

				scope = scope.findChildCompoundScope(new NameFilter(component, SymbolFilterFactory.SCOPE, true), symtab, bruteForceSearch);

			}

			// A non-null but empty scope means this non-final component matched nothing, so the
			// error names that component. A null scope does not stop the loop.
			if (scope != null && scope.isEmpty()) {
				throw new DebugException(Messages.CANT_FIND_SYMBOL.format(component));
			}

		}

		// Return an empty list
		return Collections.emptyList();

	}

	/**
	 * Multi-component names keep a symbol only if its fully qualified name matches the mangled
	 * prefix or ends with the given components. A leading quoted file component is removed from
	 * the caller's list itself.
	 */
	private List<ISymbol> checkScopes(ISymbolContext context, ISymbolFilter resultFilter, List<String> components, List<ISymbol> symbols, boolean addressesOnly) throws DebugException {

		List<ISymbol> filteredSymbols;
		if (components.size() > 1) {
			if (components.get(0).startsWith("\"") && components.get(0).endsWith("\"")) {
				components.remove(0);
			}
			ISymbolFormatter formatter = SymbolFormatter.create();
			// Filter out the mismatches in scopes.
			filteredSymbols = new ArrayList<ISymbol>();
			for (ISymbol symbol : symbols) {
				// Get the scopes for each symbol, and then compare them with
				//  the scopes provided.
				String fullName = formatter.getFullyQualifiedName(symbol);
				
				Pattern mangledPrefix = mangler.getMangledPrefix(components);
				if (mangledPrefix.matcher(fullName).matches()) {
					
					filteredSymbols.add(symbol);
					
				} else {
				
					List<String> symbolComponents = tokensiseComponents(fullName);
					if (componentsMatch(components, symbolComponents)) {
						filteredSymbols.add(symbol);
					}
					
				}
			}
		} else {
			filteredSymbols = symbols;
		}

		// Add further matches with the same base address from the address map.
		if (!addressesOnly) {
			ArrayList<ISymbol> foundSymbols = new ArrayList<ISymbol>();
			for (ISymbol symbol : filteredSymbols) {
				switch (symbol.getKind()) {
				case SymbolKinds.SECTION:
				case SymbolKinds.OBJECT:
				case SymbolKinds.DATA_OBJECT:
				case SymbolKinds.CODE_OBJECT:
				{
					IAddress address = symbol.getProperties().getBaseAddress();
					List<IAddressRangeSymbol> addressSymbols = context.getSymbolTable().findSymbolsByAddress(address, null);
					for (ISymbol addressSymbol : addressSymbols) {
						if (addressSymbol.getProperties().hasBaseAddress() && addressSymbol.getProperties().getBaseAddress().equals(address)) {
							if (resultFilter.returnSymbol(addressSymbol)) {
								foundSymbols.add(addressSymbol);
							}
						}
					}
				}
				default:
				}
			}
			for (ISymbol symbol : foundSymbols) {
				if (!filteredSymbols.contains(symbol)) {
					filteredSymbols.add(symbol);
				}
			}
		}

		// resultFilter is applied last to everything kept, including matches accepted by the scope
		// checks above.
		Iterator<ISymbol> iter = filteredSymbols.iterator();

		while (iter.hasNext()) {
			if (!resultFilter.returnSymbol(iter.next())) {
				iter.remove();
			}
		}

		return filteredSymbols;
	}

	/**
	 * Check whether these two sets of components match.  It is true if they are
	 * the same, or the first set is a superset starting from the final component.
	 */
	private boolean componentsMatch(List<String> components1, List<String> components2) {
		// components1 is the query and components2 the symbol's own name, compared aligned at the
		// end. For example, query [A, Foo, f] against [Foo<int>, f] gives offset 1, and Foo
		// matches Foo<int> through the "<" prefix rule. A symbol name longer than the query never
		// matches.
		int offset = components1.size() - components2.size();
		if (offset < 0) return false;
		for (int i = 0; i < components2.size(); i++) {
			String componentName1 = components1.get(offset + i);
			String componentName2 = components2.get(i);
			if (!componentName2.equals(componentName1)) {
				if (!componentName2.startsWith(componentName1 + "<")) {
					return false;
				}
			}
		}
		return true;
	}


	private static final Set<IScopeSymbol> empty = Collections.emptySet();
	
	/**
	 * Builds the scope for the first of several components. A quoted file gives that file's scopes
	 * and throws if there are none. An empty component, from a leading "::", gives every
	 * compilation unit.
	 */
	private CompoundScope getInitialScope(String component, ISymbolFilter resultFilter, ISymbolContext context) throws DebugException {
		
		if (component.startsWith("\"") && component.endsWith("\"")) {
			
			// Static symbol
			Set<IScopeSymbol> statics = searchForFile(context, component.substring(1, component.length() - 1));
			if (statics.isEmpty()) {
				throw new DebugException(Messages.NO_SUCH_COMPILATION_UNIT.format(component));
			} else {
				return new CompoundScope(empty, statics);
			}
			
		} else if (component.isEmpty()) {

			Set<IScopeSymbol> compUnits = getCompilationUnits(context.getSymbolTable(), null);
			return new CompoundScope(compUnits, empty);

		} else {

			ISymbol compUnitContext = context.getMostLocalScopeSymbol(SymbolFilterFactory.COMPILATION_UNIT_FILTER);

			if (compUnitContext != null && component.length() != 0) {

				IScopeSymbol localScope = context.getMostLocalScopeSymbol(SymbolFilterFactory.DWARF_SCOPE_FILTER);
				
				// nearest parent scope with this name
				localScope = getParentScope(localScope, new NameFilter(component, resultFilter, true));

				CompoundScope scope = getEquivalentScopes(context, compUnitContext, localScope);

				// Getting a kind-3 scope here means no enclosing scope had the name, so the name
				// is looked up as a child of the equivalent scopes instead.
				if (localScope.getKind() == SymbolKinds.COMPILATION_UNIT) {
					return scope.findChildCompoundScope(new NameFilter(component, resultFilter, true), context.getSymbolTable(), true);
				} else {
					return scope;
				}

			} else {

				Set<IScopeSymbol> compileUnits = getCompilationUnits(context.getSymbolTable(), null);
				// Shouldn't need to specify exact scope here, because the entire
				// CompilationUnit is effectively the file namespace scope.
				CompoundScope scope = new CompoundScope(empty, compileUnits);
				if (component.length() > 0) {
					scope = scope.findChildCompoundScope(new NameFilter(component, resultFilter, true), context.getSymbolTable(), true);
				}
				return scope;
			}

		}
		
	}

	/**
	 * Get a list of all of the CompilationUnits found in the symbol table.
	 * 
	 * @param table table to search
	 * @param filter optional, can be null.
	 * @return a set of matching IScopeSymbols
	 * @throws DebugException
	 */
	private Set<IScopeSymbol> getCompilationUnits(ISymbolTable table, final ISymbolFilter filter) throws DebugException {
		final Set<IScopeSymbol> result = new HashSet<IScopeSymbol>();
		SymbolVisitor visitor = new SymbolVisitor() {
			public void visit(ISymbol compilationUnit) throws DebugException {
				if (filter == null || filter.returnSymbol(compilationUnit)) {
					result.add(compilationUnit.asScopeSymbol());
				}
			}
		};
		visitCompilationUnits(table, visitor);
		return result;
	}
	
	private void visitCompilationUnits(ISymbolTable table, SymbolVisitor visitor) throws DebugException {
		visitFromRoot(table, visitor, SymbolFilterFactory.IMAGE_FILTER, SymbolFilterFactory.DEBUG_SYMBOLS_FILTER, SymbolFilterFactory.COMPILATION_UNIT_FILTER);
	}
	
	private void visitFileSymbols(ISymbolTable table, SymbolVisitor visitor) throws DebugException {
		visitFromRoot(table, visitor, SymbolFilterFactory.IMAGE_FILTER, SymbolFilterFactory.IMAGE_SYMBOLS_FILTER, SymbolFilterFactory.FILE_FILTER);
	}
	
	/**
	 * Each filter picks children of the previous level's results, e.g. image, then debug symbols,
	 * then compilation units. The visitor sees only the last level. LinkedHashSet drops duplicates
	 * and keeps first-seen order.
	 */
	private void visitFromRoot(ISymbolTable table, SymbolVisitor visitor, ISymbolFilter ...filters) throws DebugException {
		
		Set<IScopeSymbol> pipeInputs = Collections.singleton(table.getRootSymbol().asScopeSymbol());

		for (ISymbolFilter filter : filters) {
			Set<IScopeSymbol> pipeOutputs = new LinkedHashSet<IScopeSymbol>();
			for (ISymbol pipeInput : pipeInputs) {
				for (ISymbol symbol : pipeInput.findChildSymbols(filter)) {
					pipeOutputs.add(symbol.asScopeSymbol());
				}
			}
			pipeInputs = pipeOutputs;
		}
		
		for (ISymbol pipeOutput : pipeInputs) {
			visitor.visit(pipeOutput);
		}
		
	}

	/**
	 * Compilation units whose path equals the current unit's path go in the current set, and all
	 * others in the other set. Both are then followed down the same namespace chain as localScope.
	 */
	private CompoundScope getEquivalentScopes(ISymbolContext context, ISymbol compUnitContext, IScopeSymbol localScope) throws DebugException {
		List<String> namespaceNames = getScopeParentNamespaces(localScope);
		final Set<IScopeSymbol> currentCompUnitScopes = new HashSet<IScopeSymbol>();
		final Set<IScopeSymbol> otherCompUnitScopes = new HashSet<IScopeSymbol>();
		final IPathString currentName = getCompUnitName(compUnitContext);
		visitCompilationUnits(context.getSymbolTable(), 
				new SymbolVisitor() {
					public void visit(ISymbol compUnit) throws DebugException {
						// Compared on compilation directory plus unit name, so the same source
						// file seen in several images counts as current.
						if (currentName.equals(getCompUnitName(compUnit))) {
							currentCompUnitScopes.add(compUnit.asScopeSymbol());
						} else {
							otherCompUnitScopes.add(compUnit.asScopeSymbol());
						}
					}
		});
		CompoundScope compoundScope = new CompoundScope(otherCompUnitScopes, currentCompUnitScopes);
		for (String namespaceName : namespaceNames) {
			compoundScope = compoundScope.findChildCompoundScope(new NameFilter(namespaceName, SymbolFilterFactory.SCOPE, true), context.getSymbolTable(), true);
		}
		return compoundScope;
	}

	/**
	 * Returns outermost first: a scope inside A::B gives [A, B]. If the given symbol is not a
	 * SCOPE it starts from its nearest SCOPE parent, and it stops at a kind-3 scope.
	 */
	private List<String> getScopeParentNamespaces(IScopeSymbol scope) throws DebugException {
		List<String> namespaces = new ArrayList<String>();
		if (SymbolFilterFactory.SCOPE.returnSymbol(scope) == false) {
			scope = getParentScope(scope, SymbolFilterFactory.SCOPE);
		}
		while(scope != null && scope.getKind() != SymbolKinds.COMPILATION_UNIT) {
			namespaces.add(scope.getName());
			scope = getParentScope(scope, SymbolFilterFactory.SCOPE);
		}
		Collections.reverse(namespaces);
		return namespaces;
	}

	/**
	 * Climbs outward from the most local scope. Kinds -7, 1, 2 and 5 end the search with nothing.
	 * Kind 3 is searched and its result returned even if empty. Every other kind returns on its
	 * first hit.
	 */
	private List<ISymbol> searchLocalSymbols(ISymbolFilter filter, ISymbolContext context) throws DebugException {

		IScopeSymbol scope = context.getMostLocalScopeSymbol(SymbolFilterFactory.DWARF_SCOPE_FILTER);

		// Search from the most local scope outwards through the parent scopes.
		while (scope != null) {
			List<ISymbol> result;
			switch (scope.getKind()) {
			case SymbolKinds.IMAGE_SYMBOLS:
			case SymbolKinds.ROOT:
			case SymbolKinds.IMAGE:
			case SymbolKinds.NAMESPACE:
				return Collections.emptyList();
			case SymbolKinds.COMPILATION_UNIT:
				return context.getSymbolTable().findSymbolsInScope(
						scope,
						filter, false, false, true);
			case SymbolKinds.CLASS_TYPE:
			case SymbolKinds.STRUCTURE_TYPE:
			case SymbolKinds.UNION_TYPE:
				// First search the local scope.  If you can't find it in the local scope,
				// go up until you can find it.
				result = context.getSymbolTable().findSymbolsInScope(
						scope,
						filter, false, false, true);
				if (result.size() > 0) return result;
				break;
			default:
				result = context.getSymbolTable().findSymbolsInScope(
						scope,
						filter, false, false, true);
				if (result.size() > 0) return result;
			}
			scope = getParentScope(scope, null);
		}
		// Global scopes are not searched here.
		return Collections.emptyList();
	}

	/**
	 * Local scopes first. Then the namespaces of the current compilation unit in every unit of the
	 * same name, which may come from other images.
	 */
	private List<ISymbol> findLocalSymbol(ISymbolFilter filter, ISymbolContext context, boolean exportsOnly) throws DebugException {

		List<ISymbol> result = searchLocalSymbols(filter, context);

		if (result.size() > 0) return result;

		final ISymbol parentScope = context.getMostLocalScopeSymbol(SymbolFilterFactory.COMPILATION_UNIT_FILTER);
		if (parentScope == null) return result;

		String currentName = parentScope.getName();

		// Create a starting scope, and add the current compilation unit to
		// search only from here.
		Set<IScopeSymbol> parents = new HashSet<IScopeSymbol>();
		parents.addAll(getCompilationUnits(context.getSymbolTable(), new NameFilter(currentName, null)));
		CompoundScope scope = new CompoundScope(empty, parents);

		// Look through parent namespaces
		List<String> parentNamespaces = getScopeParentNamespaces(
				context.getMostLocalScopeSymbol(SymbolFilterFactory.DWARF_SCOPE_FILTER));
		for (String namespace : parentNamespaces) {
			scope = scope.findChildCompoundScope(new NameFilter(namespace, null), context.getSymbolTable(), true);
			// If a namespace is missing from every matching unit, the search gives up with no
			// result.
			if (scope.isEmpty()) return Collections.emptyList();
		}

		return searchUpScopes(scope, filter, context.getSymbolTable());

	}

	/**
	 * Stops at the first level with any match; a null parent ends the climb with an empty result.
	 */
	private List<ISymbol> searchUpScopes(CompoundScope scope, ISymbolFilter filter, ISymbolTable symtab) throws DebugException {
		List<ISymbol> result = Collections.emptyList();
		while (scope != null && result.size() == 0) {
			// Search this scope, and if nothing is found go up to its parent.
			result = scope.findChildSymbols(filter, symtab);
			scope = scope.getParentScope();
		}
		return result;
	}

	/**
	 * Matches by mangled-name prefix. A quoted first component limits the search to that file's
	 * scopes and throws if no such file is found.
	 */
	private List<ISymbol> findImageSymbols(final ISymbolFilter filter, ISymbolContext context, List<String> components, boolean exportsOnly) throws DebugException {
		if (components.get(0).startsWith("\"") && components.get(0).endsWith("\"")) {
			// Search the compilation unit 
			String fileComponent = components.get(0);
			List<ISymbol> result;
			List<String> newComponents = new ArrayList<String>();
			for (int i = 1; i < components.size(); i++) {
				newComponents.add(components.get(i));
			}

			Set<IScopeSymbol> statics = searchForFile(context, fileComponent.substring(1, fileComponent.length() - 1));
			if (statics.isEmpty()) {
				throw new DebugException(Messages.NO_SUCH_COMPILATION_UNIT.format(fileComponent));
			} else {
				CompoundScope compoundScope = new CompoundScope(empty, statics);
				Pattern mangledPrefix = mangler.getMangledPrefix(newComponents);
				NameStartsWithFilter nameFilter = new NameStartsWithFilter(mangledPrefix, filter, true);
				result = compoundScope.findChildSymbols(nameFilter, context.getSymbolTable());
			}
			return result;
		} else if (components.get(0).isEmpty()) {
			// Drops the "::" marker from the caller's list; the root is reached through the search
			// below anyway.
			components.remove(0);
		}

		Pattern mangledPrefix = mangler.getMangledPrefix(components);
		ISymbolFilter nameFilter = new NameStartsWithFilter(mangledPrefix, filter, true);
		
		// With a single component, a symbol whose plain name equals it also matches even when its
		// mangled name does not. Kind -9 is always rejected.
		if (components.size() == 1) {
			final String component = components.get(0);
			final ISymbolFilter finalNameFilter = nameFilter;
			nameFilter = new ISymbolFilter() {
				@Override
				public boolean returnSymbol(ISymbol symbol) throws DebugException {
					if (symbol.getKind() == SymbolKinds.PLT_OBJECT) return false;
					return finalNameFilter.returnSymbol(symbol) || symbol.getName().equals(component);
				};
				public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException {
					return symbol.findChildSymbols(null);
				};
			};
		}

		// Search from the most local image-level scope, or from the root if
		// there is none.
		ISymbolTable symtab = context.getSymbolTable();
		IScopeSymbol root = context.getMostLocalScopeSymbol(SymbolFilterFactory.getFilter(new int[]{SymbolKinds.CODE_OBJECT, SymbolKinds.FILE}));
		if (root == null) {
			root = symtab.getRootSymbol();
		}
		return symtab.findSymbolsInScope(root, nameFilter, exportsOnly, true, false);

	}

	/**
	 * A kind-3 scope is returned unchanged. With a null filter this returns the immediate parent.
	 * Otherwise it returns the first ancestor the filter accepts, or null once the chain runs out.
	 */
	static IScopeSymbol getParentScope(IScopeSymbol scope, ISymbolFilter filter) throws DebugException {

		while (scope != null) {

			if (scope.getKind() == SymbolKinds.COMPILATION_UNIT) {
				break;
			}
			
			// Climbs from the specification's parent rather than the definition's, so a definition
			// outside its declaring scope still finds that scope.
			if (scope.getProperties().hasSpecification()) {
				scope = scope.getProperties().getSpecification().asScopeSymbol();
			}
			
			scope = scope.getParentSymbol();

			if (scope == null || filter == null || filter.returnSymbol(scope)) {
				break;
			}

		}

		return scope;
	}

	private IPathString getCompUnitName(ISymbol scope) throws DebugException {

		if (scope.getProperties().hasCompilationDirectory()) {

			String compDir = scope.getProperties().getCompilationDirectory();

			// Combine the compilation directory and the unit name into one path
			return new PathString(compDir, scope.getName());

		} else {

			return new PathString(scope.getName());

		}

	}

	/**
	 * Two passes into one set. The first takes compilation units whose full path equals one of the
	 * files the source locator finds. The second takes file symbols whose name equals the given
	 * path or ends with it.
	 */
	private Set<IScopeSymbol> searchForFile(ISymbolContext context, final String fileName) throws DebugException {
		final Set<IScopeSymbol> symbols = new HashSet<IScopeSymbol>();
		ISourceFileLocate sourceLocate = context.getSourceLocate();

		final PathString filePath = new PathString(fileName);
		List<ISourceFileName> files = sourceLocate.findFiles(filePath);
		final List<IPathString> names = new ArrayList<IPathString>(files.size());
		for (ISourceFileName file : files) {
			names.add(file.getFullPathName());
		}

		SymbolVisitor visitor = new SymbolVisitor() {
			public void visit(ISymbol symbol) throws DebugException {
				IPathString path = getCompUnitName(symbol);
				for (IPathString name : names) {
					if (name.equals(path)) {
						symbols.add(symbol.asScopeSymbol());
					}
				}
			}
		};
		// First collect compilation units that match exactly
		visitCompilationUnits(context.getSymbolTable(), visitor);

		// Then also collect file symbols that match partially.
		final IPathString absoluteFilePath = new PathString('/' + filePath.toString());
		visitor = new SymbolVisitor() {
			public void visit(ISymbol symbol) throws DebugException {
				IPathString path = new PathString(symbol.getName());
				if (path.equals(filePath) || path.endsWith(absoluteFilePath, false)) {
					symbols.add(symbol.asScopeSymbol());
				}
			}};
		visitFileSymbols(context.getSymbolTable(), visitor);
		
		return symbols;
	}

	static List<String> tokensiseComponents(String name) {
		// Splits on "::" with any surrounding whitespace, e.g. "::ns :: f" gives ["", "ns", "f"].
		// String.split drops trailing empty parts, so "a::" gives ["a"] and "::" gives an empty
		// list.
		String[] split = name.split("\\s*::\\s*");
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < split.length; i++) {
			String part = split[i];
			// Only the first part may be empty; it marks a name that starts with "::". Empty parts
			// in the middle, as in "a::::b", are dropped.
			if (i == 0 || part.length() > 0) {
				result.add(part);
			}
		}
		return result;
	}

	private static final List<ISymbol> EMPTY_LIST = Collections.emptyList();

	/**
	 * Search for this name within functions scopes only.
	 * 
	 * @param context
	 * @param filter
	 *        filter to apply to returned symbols
	 * @return
	 *         any matches found in the current function of the context, else empty list.
	 * @throws DebugException
	 */
	@Nonnull
	public List<ISymbol> searchFunctionLocalSymbols(ISymbolContext context, ISymbolFilter filter) throws DebugException {
		
		// Searches outward only through kinds 15 to 18, returning the first non-empty result.
		// Kinds 10 and 11 are searched and returned even when empty. Any other kind ends the
		// search empty.
		ISymbol scopeSymbol = context.getMostLocalScopeSymbol(SymbolFilterFactory.DWARF_SCOPE_FILTER);
		while (scopeSymbol != null) {

			switch (scopeSymbol.getKind()) {
			case SymbolKinds.FUNCTION:
			case SymbolKinds.INLINED_FUNCTION:
				return scopeSymbol.findChildSymbols(filter);
			case SymbolKinds.CATCH_BLOCK:
			case SymbolKinds.LEXICAL_BLOCK:
			case SymbolKinds.TRY_BLOCK:
			case SymbolKinds.WITH_STATEMENT:
				List<ISymbol> result = null;
				result = scopeSymbol.findChildSymbols(filter);
				if (result != null && result.size() > 0) {
					return result;
				}
				scopeSymbol = scopeSymbol.getParentSymbol();
				break;
			default:
				return EMPTY_LIST;
			}

		}
		
		return EMPTY_LIST;
	}

}
