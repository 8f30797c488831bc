/*
 * Replaces the loaded symbol image, or unloads every image when no path is given. execute runs
 * tryExecute through executeOrUnload, so a failed load unloads the image it was loading.
 * tryExecute first resets the interpreter state and clears the source search prefixes. It then
 * either loads the file with its offset and section relocations, passes the image base to dynamic
 * library control on targets with shared objects and records the file as current, or unloads all
 * images, clears cached regions and pending library files, and records no current file.
 */
package com.belbelio.debug.interpreter.ds.commands.file;

import com.belbelio.debug.core.engine.progress.ProgressJob;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.image.IImageSectionRelocInformation;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ILibraryFileLocate;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreters.commands.InterpreterImageControl;
import com.belbelio.text.IFormattedMessage;

import java.io.File;
import java.util.List;

public class FileCommand extends AbstractFileCommand
{

    /**
     * Optional monitor set through setProgressMonitor; while it is null, getJob creates a
     * ProgressJob named after the file on first use.
     */
    private IUpdatableProgressMonitor monitor;

    public FileCommand(ParsedCommand pe, ICommandHandle commandHandle)
    {
        super(pe, commandHandle);
    }

    @Override
    public ICommandResult execute(
    	IConnection connection, IExecutionContext ec, DSInternalState state
    	) throws DSException
    {
        // Execute logic defined in abstract file handler
        this.executeOrUnload(connection, ec, state);
        return this.getCommandResult();
    }

    /**
     * @see executeOrUnload
     */
    @Override
    protected void tryExecute(IConnection connection, IExecutionContext ec, DSInternalState state)
    	throws DebugException
    {
        // The reset happens before anything else, so a load that later fails still leaves the
        // interpreter state cleared.
        state.resetState();

        IAddress loadOffset = null;

        ISymbolContext context = state.getSymbolContext(ec);

        if (this.loadOffsetExpr != null)
        {
            // The offset is parsed before prefixes are cleared or images are touched, so an
            // address format error returns from executeOrUnload with the image set unchanged.
            loadOffset = this.parseAddressOffset(context, super.loadOffsetExpr);
        }

        // Using the file command should clear search prefixes
        connection.getSymbolController().getSourceLocate().clearSearchPrefixes();

        // Using the file command without a path unloads all symbols
        if (this.path != null)
        {
            // Load in requested image
            this.parseFileFromState(state);

            connection.getImageControl().deleteAllCachedRegions();

            // getJob returns a monitor supplied earlier through setProgressMonitor if there is
            // one; otherwise it creates one, and its parseFileFromState call does nothing because
            // file is already set.
            IUpdatableProgressMonitor monitor = this.getJob(connection, state);
            List<IImageSectionRelocInformation> sections = this.getSectionInformation(super.sectionInformation, context);
			IImageSymbol image = InterpreterImageControl.getImageControl(connection).loadSymbols(ec, monitor, this.file, loadOffset, this.doDemandLoad, true, sections);

			if(connection.getCapabilities().checkIf(ConnectionCapabilities.HAS_SHARED_OBJECTS))
			{
				IAddressSpace addressSpace = connection.getExecutionState().getExecutionAddressSpace(ec);
				IAddress baseAddress;
				// A null image, or one without a base address, is reported at the zero address of
				// the execution address space.
				if(image != null && image.hasBaseAddress())
				{
					baseAddress = image.getBaseAddress();
				}
				else
				{
					baseAddress = connection.getAddressFactory().getZeroAddress(addressSpace);
				}

				try
				{
					connection.getDynamicLibraryControl().imageLoaded(ec, this.file, baseAddress);
				}
				catch (FeatureNotSupportedException ex)
				{
					// A target without dynamic library support only produces a warning; the loaded
					// symbols stay in place.
					this.getCommandResult().addWarning(ex);
				}
			}

            // Save in internal state
            state.setCurrentSymbolsFile(this.file);
        }
        else
        {
            try
            {
                IUpdatableProgressMonitor monitor = new ProgressJob(connection, Messages.UNLOADING_SYMBOLS.format());
                InterpreterImageControl.getImageControl(connection).unloadAllImages(ec, monitor, true);
                connection.getImageControl().deleteAllCachedRegions();

                try
                {
                	// drop all library files pending symbolization
                    ILibraryFileLocate libraryLocate = connection.getDynamicLibraryControl().getLibraryLocate();
                    libraryLocate.clearPendingFiles();
                }
                catch(FeatureNotSupportedException ex)
                {
                	// no dynamic library support
                }
            }
            catch (DebugException e)
            {
                // Unload failures are caught here and added to the result, so executeOrUnload does
                // not run its own unload-all afterwards, and the current symbols file is still set
                // to null.
                DSException dsException = new DSException(Messages.FAILED_UNLOAD_ALL, e);
                this.getCommandResult().addError(dsException);
            }

            // Save in internal state
            state.setCurrentSymbolsFile(null);
        }
    }

    @Override
    public void validate(IConnection conn) throws DSException
    {
        // No parameters means unload everything: path stays null and the base validate, which
        // reads the first parameter, is skipped.
        if (this.getRawParameters().size() == 0)
        {
            return; // this is valid - we want no image loaded, and any existing
            // image unloaded.
        }

        super.validate(conn);
    }

    private void parseFileFromState(DSInternalState state) throws DSException
    {
        // Resolves and checks the file at most once per command, since tryExecute and getJob both
        // call it; unlike the base helper, it leaves an already set file untouched.
        if(this.file == null)
        {
			this.file = state.parsePath(path);
	        if (!this.file.exists())
	        {
	        	throw new DSException(Messages.UNABLE_TO_FIND_IMAGE.format(this.file.getAbsolutePath()));
	        }
	        else if (!this.file.canRead())
	        {
	        	throw new DSException(Messages.FILE_READ_PERMISSIONS.format(this.file.getAbsolutePath()));
	        }
        }
    }

    public void setProgressMonitor(IUpdatableProgressMonitor monitor)
    {
    	this.monitor = monitor;
    }

    public IUpdatableProgressMonitor getJob(IConnection connection, DSInternalState state) throws DebugException
    {
    	if(this.monitor == null)
    	{
    		this.parseFileFromState(state);
            this.monitor = new ProgressJob(connection, Messages.LOADING_SYMBOLS.format(this.file.getName()));
    	}
    	return this.monitor;
    }


	@Override
	protected IFormattedMessage getLoadFailedMessage(File file)
	{
		return Messages.FAILED_SYMBOL_LOAD.format(file.getName());
	}
}
