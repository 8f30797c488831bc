package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Parses an image file for debug symbol information
 *
 * When using the symbol parser make sure you call ISymbolParser#setLoadAddress before
 * calling ISymbolParser#parseImage or ISymbolParser#getEntryPoint.
 *
 * @see IImageReader
 */
public interface ISymbolParser {
	/**
	 * Parse the image file for symbols.
	 *
	 * @param imageFile The file to parse for symbols.
	 * @param connection
	 * @param relocInfo The relocation information.
	 * @param loadAddress The address to load the file at.
	 * @param parentmonitor The lower layer progress monitor to relay the progress report to.
	 * @param updateEntrys If false then the symbols don't get updated.
	 * @param loadSymbolsOnly This will create a IImageSymbol that only relates to the load symbols for the {@param imageFile}.
	 * @param context
	 * @return A new symbol object containing the parseed information.
	 * @throws FileNotFoundException
	 * @throws IOException Thrown in case of any parsing errors.
	 * @throws DebugException
	 */
	IImageSymbol parseImage(File imageFile, IConnection connection, IAddress loadAddress, IAddress offset,
			IUpdatableProgressMonitor parentmonitor, boolean updateEntrys,
			boolean loadSymbolsOnly, List<IImageSectionRelocInformation> relocInfo, IExecutionContext context) throws DebugException, FileNotFoundException, IOException;

	/**
	 * Returns the image's entry point for the given load address. Address representation problems
	 * surface as AddressFormatException instead of a debug exception.
	 */
	IAddress getEntryPoint(IAddress loadAddress) throws AddressFormatException;
	
	/**
	 * Must be called before parseImage or getEntryPoint. Both calls depend on the load address
	 * already being set, so changing the call order breaks the interface's contract.
	 */
	void setLoadAddress(IAddress loadAddress);

	/**
	 * Release resources associated with parsing.
	 *
	 * @throws IOException Thrown if there is a problem.
	 */
	void cleanup() throws IOException;
}
