package com.belbelio.debug.os.linux.symbolquery;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.IUnloadedSymbol;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 
 * This state machine is responsible for processing the queries coming from the Engine level.
 * 
 * Queries are for a set of unresolved symbols, and it will search the image(s) being passed
 * to it to see if they contain any of them.
 *
 */
public class SymbolQueryState {
	private final IConnection connection;
	/**
	 * Names still being looked for; shrinks as images supply them and is replaced wholesale by
	 * each query.
	 */
	private final Set<String> unresolvedSymbols;
	/**
	 * Every name resolved so far, across all images; this class only ever adds to it.
	 */
	private final Map<String, IAddress> resolvedSymbols;
	private final ITargetConnection targetConnection;
	
	/**
	 * Construct a symbol query state machine
	 * 
	 * @param targetConnection the target-level connection
	 * @param connection the engine-level connection
	 */
	public SymbolQueryState(ITargetConnection targetConnection, IConnection connection) {
		this.targetConnection = targetConnection;
		this.connection = connection;
		this.resolvedSymbols = new HashMap<String, IAddress>();
		this.unresolvedSymbols = new HashSet<String>();
	}

	/**
	 * A query request is being made in the form of a set of unresolved symbols
	 * 
	 * @param requested the set of symbols names whose addresses need resolution
	 */
	public void queryRequest(Set<String> requested) {
		// Clearing first makes each request a replacement: a name from a previous query is dropped
		// even if it was never found.
		unresolvedSymbols.clear();
		unresolvedSymbols.addAll(requested);
	}

	/**
	 * An image has been loaded which potentially has new symbols in it
	 * This is referred to as a pulse - a single-fire event to open
	 * a window for processing an image's symbols to see if any are of
	 * interest.
	 * <p>
	 * If resolution could be made, then the resolved symbol name and address
	 * is added to a map.  That map is given to the connection proper
	 * for it to be notified it has more symbol information
	 * 
	 * @param image the image symbol
	 * @throws DebugException when symbol exploration goes wrong
	 */
	public void imageLoaded(ISymbol image) throws DebugException {
		Map<String, IAddress> result = new HashMap<String, IAddress>();
		// We could just break out of the loop, but for this service it isn't unusual for the list to be empty
		if (unresolvedSymbols.isEmpty()) {
			return;
		}
		
		for (ISymbol elfSymbol : image.findChildSymbols(SymbolFilterFactory.IMAGE_SYMBOLS_FILTER)) {
			for (ISymbol child : elfSymbol.findChildSymbols(null)) {
				if (unresolvedSymbols.contains(child.getName())) {
					IAddress address = SymbolUtil.getAddress(child, null);
					if (address != null) {
						result.put(child.getName(), address);
					}
					
					// The name is removed even when it has no address, so a symbol found without
					// one is not searched for again in later images.
					unresolvedSymbols.remove(child.getName());
					// Stop searching once every requested symbol has been found
					if (unresolvedSymbols.isEmpty()) {
						// This only leaves the inner loop; the same check after it ends the outer
						// one.
						break;
					}
				}
			}
			
			if (unresolvedSymbols.isEmpty()) {
				break;
			}
		}
		
		// Only an image that resolved at least one name causes a notification; an empty map is
		// never sent.
		if (!result.isEmpty()) {
			resolvedSymbols.putAll(result);
			// The target connection receives only this image's results, not the accumulated map.
			targetConnection.notifyOfSymbolResolution(result);
		}
	}

	/**
	 * An image has been unloaded.  Currently nothing is done.
	 * 
	 * @param unloadedImageSymbol the image we are unloading
	 */
	public void imageUnloaded(IUnloadedSymbol unloadedImageSymbol) throws DebugException {
	}
}
