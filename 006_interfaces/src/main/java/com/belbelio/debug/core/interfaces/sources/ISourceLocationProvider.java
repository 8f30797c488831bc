package com.belbelio.debug.core.interfaces.sources;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;

/**
 * Interface for a provider of source location information.
 */
public interface ISourceLocationProvider {
	/**
	 * Request for source locations to be provide.
	 *
	 * @param table the source location table to be populated
	 *
	 * @return true if source locations provided
	 * @throws DebugException
	 */
	public boolean provideSourceLocations(ISourceLocationTable table) throws DebugException;

	/**
	 * Get the image to which the provider is attached.
	 *
	 * @return the image symbol
	 */
	public IImageSymbol getImageSymbol();
}
