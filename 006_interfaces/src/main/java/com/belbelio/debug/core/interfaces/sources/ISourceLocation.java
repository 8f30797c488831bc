package com.belbelio.debug.core.interfaces.sources;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;

/**
 * Provides information about the association between an image address and a position in a source file or files.
 * <p>
 * Source location information is obtained from the debug information for the image and may be augmented by information provided by the debug
 * engine (via {@link ISourceLocationProvider}.<br>
 * Source location information is managed by a debugger internal component, aggregating source locations from all images and source location
 * providers
 *
 * @see ISourceLocationProvider
 * @see ISourceLocationSearch
 * @see ISourceLocationTable
 * @see ISourcePosition
 */
public interface ISourceLocation {
	/**
	 * Get the image to which this source location applies.
	 *
	 * @return the image address range
	 */
	public IImageSymbol getImage();

	/**
	 * Get the address to which this source location applies.
	 *
	 * @return the address
	 */
	public IAddress getAddress() throws AddressFormatException;

	/**
	 * Get the source position associated with this source location (an image address).
	 *
	 * @return the line position
	 */
	public ISourcePosition getSourcePosition();

	/**
	 * @return true if this source location is suitable as a place to break execution
	 * @throws DebugException
	 */
	public boolean getBreakPosition() throws DebugException;

	/**
	 * @return true if this source location is the last location on this source line for the image
	 * @throws DebugException
	 */
	public boolean getLastLocation() throws DebugException;
}
