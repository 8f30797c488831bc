package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IAddressToSymbolMap;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProvider;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.util.Tuple;
import com.belbelio.util.tree.IOverlappingPrimitiveIntervalTree;
import com.belbelio.util.tree.OverlappingUnsignedInt32IntervalTree;
import com.belbelio.util.tree.OverlappingUnsignedInt64IntervalTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>An implementation for an address map that deals specifically with {@link IAddressRangeSymbol} symbol objects.</p>
 * 
 */
public class AddressToSymbolMapPrimitives implements IAddressToSymbolMap {
	/**
	 * Up to 100 (address, filter) results are cached. The 101st insertion evicts the least
	 * recently used entry.
	 */
	private static final int LOCAL_SCOPE_CACHE_SIZE = 100;

	/**
	 * Each tree holds raw integral addresses, so equal numbers in different address spaces never
	 * collide.
	 */
	private Map<IAddressSpace, IOverlappingPrimitiveIntervalTree<IAddressRangeSymbol>> addressSpaceMap; // per address space map of the interval trees.
	
	// A most recently used cache for the current 'most local scope' at each address.
	private LinkedHashMap<Tuple<IAddress, ISymbolFilter>, IAddressRangeScopeSymbol> mostLocalCache =
	        new LinkedHashMap<Tuple<IAddress, ISymbolFilter>, IAddressRangeScopeSymbol>(LOCAL_SCOPE_CACHE_SIZE, 0.75f, true) {
		// The access-order flag (true) makes get() move an entry to the tail. Returning true here
		// drops the head once the size exceeds the limit, which gives LRU eviction.
		@Override
		protected boolean removeEldestEntry(Map.Entry<Tuple<IAddress, ISymbolFilter>, IAddressRangeScopeSymbol> eldest) {
			if (size() > LOCAL_SCOPE_CACHE_SIZE) {
			    return true;
			}
			return false;
		}
	};
	
	/**
	 * Constructor.
	 */
	public AddressToSymbolMapPrimitives() {
		addressSpaceMap = new HashMap<IAddressSpace, IOverlappingPrimitiveIntervalTree<IAddressRangeSymbol>>();
	}

	@Override
	public void add(IAddressRangeScopeSymbol symbol) throws DebugException {
		// Get the ranges, for each range add the symbol to the tree for the range based on address space.
		List<IAddressRange> ranges = symbol.getRanges();
		// An empty range list adds nothing and leaves the cache untouched. Otherwise the cache is
		// cleared, since a new symbol can change the most local scope, including cached null
		// answers.
		for (IAddressRange range : ranges) {
			IAddress startAddr = range.getStart();
            IAddress endAddr = range.getEnd();
			// Trees are created lazily, one per address space. Tree width is fixed by the first
			// range seen in that space: a start wider than 32 bits gives the 64-bit tree, and
			// later ranges reuse it.
			IOverlappingPrimitiveIntervalTree<IAddressRangeSymbol> tree = addressSpaceMap.get(startAddr.getAddressSpace());
			if (tree == null) {
				if (startAddr.getSizeInBits() > 32) {
					tree = new OverlappingUnsignedInt64IntervalTree();
				} else {
					tree = new OverlappingUnsignedInt32IntervalTree();
				}
				addressSpaceMap.put(startAddr.getAddressSpace(), tree);
			}
			long start = startAddr.getAddress();
			// A range with no end is stored as the single address start..start.
			long end = (endAddr == null ? start : endAddr.getAddress());
			tree.add(start, end, symbol);
			
			// invalidate the most recently used local scope cache.
			mostLocalCache.clear();
		}
	}

	/**
	 * Ranges in an address space that has no tree are skipped. The cache is cleared even when
	 * nothing was removed.
	 */
	@Override
	public void delete(IAddressRangeScopeSymbol symbol) throws DebugException {
		// Get the ranges, for each range remove the symbol from the tree for the range based on address space.
		List<IAddressRange> ranges = symbol.getRanges();
		for (IAddressRange range : ranges) {
			IAddress startAddr = range.getStart();
            IAddress endAddr = range.getEnd();
			IOverlappingPrimitiveIntervalTree<IAddressRangeSymbol> entries = addressSpaceMap.get(startAddr.getAddressSpace());
			if (entries == null) {
				continue; // this symbol isn't registered in this instance of the map, ignore.
			}
			long start = startAddr.getAddress();
			long end = (endAddr == null ? start : endAddr.getAddress());
			entries.remove(start, end, symbol);
		}
		
		// invalidate the most recently used local scope cache.
		mostLocalCache.clear();
	}
	
	@Override
	public List<IAddressRangeSymbol> findSymbolsByAddress(IAddress address, ISymbolFilter filter) 
			throws DebugException {
		IOverlappingPrimitiveIntervalTree<IAddressRangeSymbol> entries = addressSpaceMap.get(address.getAddressSpace());
		if (entries == null) {
			return Collections.<IAddressRangeSymbol>emptyList(); // there are no symbols in the address space.
		}
		
		// attempt to find all the symbols at the given address.
		// perform this action while there is symbol loading in children.
		long addressIntegral = address.getAddress();
		List<IAddressRangeSymbol> filtered = null;
		Set<IAddressRangeSymbol> symbols;
		// Loading children may register more symbols covering this address, so the lookup repeats
		// until a pass loads nothing. The loop ends because each provider runs only once.
		do {
		    symbols = entries.find(addressIntegral);
		    // load all the children for all the loaded symbols
		} while (loadChildren(symbols));
		
		// filter the symbols and return.
		filtered = new ArrayList<IAddressRangeSymbol>();
		// Filtering happens after loading, so newly loaded children are considered too. A null
		// filter keeps everything. The scope conversion holds because add only accepts
		// IAddressRangeScopeSymbol.
		for (ISymbol symbol : symbols) {
			if (filter == null || filter.returnSymbol(symbol)) {
				filtered.add(symbol.asAddressRangeScopeSymbol());
			}
		}
		return filtered;
	}

	/**
	 * This does a single lookup with no provider calls. Symbols whose children have not been
	 * loaded are returned as they are, and nothing new is loaded.
	 */
	@Override
	public List<IAddressRangeSymbol> findLoadedSymbolsByAddress(IAddress address, ISymbolFilter filter) 
			throws DebugException {
		IOverlappingPrimitiveIntervalTree<IAddressRangeSymbol> entries = addressSpaceMap.get(address.getAddressSpace());
		if (entries == null) {
			return Collections.<IAddressRangeSymbol>emptyList(); // there are no symbols in the address space.
		}
		
		// attempt to find all the loaded symbols at the given address.
		List<IAddressRangeSymbol> symbols = new ArrayList<IAddressRangeSymbol>();
		long addressIntegral = address.getAddress();
		Set<IAddressRangeSymbol> found = entries.find(addressIntegral);
		for (ISymbol symbol : found) {
			if (filter == null || filter.returnSymbol(symbol)) {
				symbols.add(symbol.asAddressRangeScopeSymbol());
			}
		}
		
		return symbols;
	}

	@Override
	public List<IAddressRangeSymbol> findNearestSymbolsByAddress(IAddress address, ISymbolFilter filter) 
			throws DebugException {
		IOverlappingPrimitiveIntervalTree<IAddressRangeSymbol> entries = addressSpaceMap.get(address.getAddressSpace());
		if (entries == null) {
			return Collections.<IAddressRangeSymbol>emptyList(); // there are no symbols in the address space.
		}
		List<IAddressRangeSymbol> symbols = new LinkedList<IAddressRangeSymbol>();
		
		// attempt to find all the symbols at the given address.
		// perform this action while there is symbol loading in children.
		long addressIntegral = address.getAddress();
		do {
			// The list is rebuilt on every pass. Here only the symbols that pass the filter get
			// their children loaded, unlike findSymbolsByAddress.
			symbols.clear();
		    Set<IAddressRangeSymbol> found = entries.findNearestLeft(addressIntegral);
		    for (ISymbol symbol : found) {
		        if (filter == null || filter.returnSymbol(symbol)) {
		            symbols.add(symbol.asAddressRangeScopeSymbol());
		        }
		    }
		    // load all the children for all the loaded symbols
		} while (loadChildren(symbols));
		
		return symbols;
	}
	
	@Override
	public IAddressRangeScopeSymbol findMostLocalScopeSymbol(IAddress address, ISymbolFilter filter) 
			throws DebugException {
        // Look up the address in the most local scope cache
        Tuple<IAddress, ISymbolFilter> key = Tuple.getInstance(address, filter);
        // containsKey is used rather than checking get() for null, because null is a cached "no
        // scope here" answer that must also count as a hit.
        if (mostLocalCache.containsKey(key)) {
            // if found then return the cached most local scope entry (possibly null).
            return mostLocalCache.get(key);
        }
		
		IOverlappingPrimitiveIntervalTree<IAddressRangeSymbol> entries = addressSpaceMap.get(address.getAddressSpace());
		if (entries == null) {
	        // Negative results are cached too. They stay until the next add or delete clears the
	        // cache.
	        mostLocalCache.put(key, null);
		    return null; // there are no symbols in the address space.
		}
		
		// attempt to find all the symbols at the given address.
		// perform this action while there is symbol loading in children.
		long addressIntegral = address.getAddress();
		Collection<com.belbelio.util.tree.Entry<IAddressRangeSymbol>> unfiltered;
		do {
		    unfiltered = entries.findWithRange(addressIntegral);
		    // load all the children for all the loaded symbols
		} while (loadChildEntries(unfiltered));
		
		// Filter the entries
		Collection<com.belbelio.util.tree.Entry<IAddressRangeSymbol>> scopeSymbols;
		if (filter != null) {
		    scopeSymbols = new ArrayList<com.belbelio.util.tree.Entry<IAddressRangeSymbol>>();
		    for (com.belbelio.util.tree.Entry<IAddressRangeSymbol> candidate : unfiltered) {
		        if (filter.returnSymbol(candidate.v)) {
		            scopeSymbols.add(candidate);
		        }
		    }
        } else {
            scopeSymbols = unfiltered;
        }
		
		// Selection rule: the latest start wins. On equal starts the lower weight wins. On equal
		// weight, a descendant of the current best wins. Otherwise the first candidate seen is
		// kept.
		com.belbelio.util.tree.Entry<IAddressRangeSymbol> bestEntry = null;
	    for (com.belbelio.util.tree.Entry<IAddressRangeSymbol> entry : scopeSymbols) {
            // If the entry is not a scope symbol move on.
			if (!Symbol.isScopeSymbol(entry.v)) {
				continue;
			}

			// The XOR with both sign tests turns the signed comparison into an unsigned one. For
			// example, take best.start = 0x10 and entry.start = 0x8000_0000_0000_0000, which is
			// negative as a long. Then false ^ false ^ true gives true, so the higher unsigned
			// address wins.
			if (bestEntry == null) {
			    // We have our first candidate.
				bestEntry = entry;
            } else if ((entry.start > bestEntry.start) ^ (bestEntry.start < 0) ^ (entry.start < 0)) {
				bestEntry = entry; // range starts later (unsigned comparison).
			} else if (entry.start == bestEntry.start) {
			    // Range start equal; compare using weight.
			    final int e_weight_candidate = getWeight(entry.v);
			    final int e_weight_best = getWeight(bestEntry.v);
			    if (e_weight_candidate < e_weight_best) {
                    // entry's symbol has a lower weight; entry is the new best entry.
			        bestEntry = entry;
			    } else if (e_weight_candidate == e_weight_best) {
                    // Symbol weights equal, is the entry's symbol a child of the best entry's symbol?
			        if (isChildOf(entry.v, bestEntry.v)) {
			            // Child of current best; entry is the new best entry.
			            bestEntry = entry;
			        }
				}
			}
		}

        // A best entry with a null symbol is reported as no scope.
        IAddressRangeScopeSymbol scope = (bestEntry == null || bestEntry.v == null) ? null : bestEntry.v.asAddressRangeScopeSymbol();
        mostLocalCache.put(key, scope);
        
        return scope;
	}

	/**
	 * Utility method to load all child symbols for the symbol if the symbol's properties defines a provider for it's children.
	 * @param symbol the symbol to load the children for.
	 * @return true if the symbol provided a set of symbols, false otherwise.
	 *  
	 * @throws PropertyException on failure to get or load properties.
	 * @throws DebugException on failure
	 */
	private boolean loadChildren(IScopeSymbol symbol) throws PropertyException, DebugException {
		boolean loaded = false;
		if (symbol.hasProvider()) {
			ISymbolProvider provider = symbol.getProvider();
			// The provider is removed before it is called, so each provider runs at most once,
			// even if provideChildren returns false. That is what lets the reload loops in the
			// find methods terminate.
			symbol.removeProvider(); // ensure that if the provider attempts to get the symbol it won't get trapped in a recursive loop.
			if (provider.provideChildren(symbol)) {
				loaded = true;
				// ensure that all the matching child scope symbols are processed.
				for (ISymbol namespace : symbol.findChildSymbols(SymbolFilterFactory.getFilter(SymbolKinds.NAMESPACE))) {
					loadChildren(namespace.asScopeSymbol());
				}
			}
		} 
		return loaded;
	}

	/**
	 * Utility method to load all child symbols for the symbol if the symbol's properties defines a provider for it's children.
	 * @param symbols the symbols to load the children for.
	 * @return true if at least one of the symbols provided a set of symbols, false otherwise.
	 *  
	 * @throws PropertyException on failure to get or load properties.
	 * @throws DebugException on failure
	 */
	private boolean loadChildren(Collection<IAddressRangeSymbol> symbols) throws PropertyException, DebugException {
		// Returns true if any symbol loaded children. Non-scope symbols are skipped.
		boolean loaded = false;
		for (IAddressRangeSymbol entry : symbols) {
			if (entry.isScopeSymbol() && loadChildren(entry.asScopeSymbol())) {
				loaded = true;
			}
		}
		return loaded;
	}

	/**
	 * Load children for any symbol in entries that is an {@link IScopeSymbol} if the entry has an
	 * associated {@link ISymbolProvider} in it's properties.
	 * @param symbolEntries the entries to check for child providers.
	 * @return <code>true</code> if at least one child provider for one of the entries load a child symbol.
	 * 
	 * @throws PropertyException on failure to get or load symbol properties.
	 * @throws DebugException on failure
	 */
	private boolean loadChildEntries(Collection<com.belbelio.util.tree.Entry<IAddressRangeSymbol>> symbolEntries) throws PropertyException, DebugException {
		boolean loaded = false;
		for (com.belbelio.util.tree.Entry<IAddressRangeSymbol> entry : symbolEntries) {
			if (entry.v.isScopeSymbol() && loadChildren(entry.v.asScopeSymbol())) {
				loaded = true;
			}
		}
		return loaded;
	}

    /**
     * Given a symbol determine its weight from its kind; a lower weight takes precedence.
     * @param symbol the symbol to determine the weight value for.
     * @return the weight for the given symbol.
     * @throws SymbolException on failure to get the kind of the symbol.
     */
    private int getWeight(ISymbol symbol) throws SymbolException {
        // A lower weight wins, and weight is only consulted when start addresses tie. Kinds not
        // listed get 7, the lowest precedence.
        int result;
        switch(symbol.getKind()) {
        case SymbolKinds.INLINED_FUNCTION: 
            result = 1; 
            break;
        case SymbolKinds.CATCH_BLOCK: 
            result = 1;
            break;
        case SymbolKinds.LEXICAL_BLOCK:
            result = 1;
            break;
        case SymbolKinds.TRY_BLOCK:   
            result = 1;
            break;
        case SymbolKinds.WITH_STATEMENT: 
            result = 1;
            break;
        case SymbolKinds.FUNCTION:
            result = 2; 
            break;
        case SymbolKinds.COMPILATION_UNIT:
            result = 3;
            break;
        case SymbolKinds.CODE_OBJECT:
            result = 4;
            break;
        case SymbolKinds.FILE: 
            result = 5;
            break;
        case SymbolKinds.IMAGE: 
            result = 6;
            break;
        default:
            result = 7; // Lowest precedence
        }
        
        return result;
    }

	@Override
	public String toString() {
		long count = 0;
		for (IOverlappingPrimitiveIntervalTree<IAddressRangeSymbol> tree : addressSpaceMap.values()) {
			count += tree.size();
		}
		return new StringBuilder("AddressToSymbolMap - Entry count : ").append(count).toString();
	}

    /**
     * Is the possibleParent a parent of symbol.
     * @param symbol the symbol to test the relationship of.
     * @param possibleParent the symbol to test as a parent of symbol.
     * @return <code>true</code> if possibleParent is a parent of symbol.
     * 
     * @throws SymbolException on failure.
     */
    private boolean isChildOf(ISymbol symbol, ISymbol possibleParent) throws SymbolException {
        // The walk starts at the parent, so a symbol is never its own child. Ancestors are
        // compared by identity and the walk stops at a null parent.
        IScopeSymbol symbolParent = symbol.getParentSymbol();
        while (symbolParent != null) {
            if (possibleParent == symbolParent) {
                return true;
            }
            symbolParent = symbolParent.getParentSymbol();
        }
        return false;
    }

}
