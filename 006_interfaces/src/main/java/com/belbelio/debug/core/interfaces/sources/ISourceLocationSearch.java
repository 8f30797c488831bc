package com.belbelio.debug.core.interfaces.sources;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.FileException;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;

import java.util.Collection;
import java.util.List;

/**
 * Interface for services for finding {@linkplain ISourceLocation source locations}.
 * <p>
 * For example, Searches enforce a location should either be the first instruction of the {@linkplain ISourcePosition source position} (the
 * entry location) or the last instruction for each section in an image associated with that source position (the exit locations). The
 * assumption made is that is a position was actually reached, it should be in its entirety, although not necessarily distinguished by the order
 * in which the source locations are returned.
 *
 */
public interface ISourceLocationSearch {
	/**
	 * Find source locations for the specified image address.
	 *
	 * @param address the target memory address
	 * @param filter source location filter
	 * @return list of source locations
	 * @throws DebugException
	 */
	public List<ISourceLocation> findSourceLocationsByAddress(IAddress address, ISourceLocationFilter filter) throws DebugException;

	/**
	 * Find source locations for the specified image source position.
	 *
	 * @param image the image address range
	 * @param position the source position
	 * @param filter the source location filter
	 * @return list of source locations
	 * @throws DebugException
	 */
	public List<ISourceLocation> findSourceLocationsBySourcePosition(IImageSymbol image, ISourcePosition position, ISourceLocationFilter filter)
			throws DebugException;

	/**
	 * Find next source locations for the specified image address.
	 *
	 * @param address the target memory address
	 * @param filter source location filter
	 * @return list of source locations
	 * @throws DebugException
	 */
	public List<ISourceLocation> findNextSourceLocationsByAddress(IAddress address, ISourceLocationFilter filter) throws DebugException;

	/**
	 * Find next source locations for the specified image source position.
	 *
	 * @param image the image address range
	 * @param position the source position
	 * @param filter the source location filter
	 * @return list of source locations
	 * @throws DebugException
	 */
	public List<ISourceLocation> findNextSourceLocationsBySourcePosition(IImageSymbol image, ISourcePosition position, ISourceLocationFilter filter)
			throws DebugException;

	/**
	 * Find previous source locations for the specified image address.
	 *
	 * @param address the target memory address
	 * @param filter source location filter
	 * @return list of source locations
	 * @throws DebugException
	 */
	public List<ISourceLocation> findPreviousSourceLocationsByAddress(IAddress address, ISourceLocationFilter filter) throws DebugException;

	/**
	 * Find previous source locations for the specified image source position.
	 *
	 * @param image the image address range
	 * @param position the source position
	 * @param filter the source location filter
	 * @return list of source locations
	 * @throws DebugException
	 */
	public List<ISourceLocation> findPreviousSourceLocationsBySourcePosition(IImageSymbol image, ISourcePosition position, ISourceLocationFilter filter)
			throws DebugException;

	/**
	 * List all source location file names.
	 *
	 * @return collection of source file names
	 * @throws FileException
	 */
	public Collection<ISourceFileName> listSourceFiles() throws FileException;
}
