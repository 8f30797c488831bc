package com.belbelio.debug.interpreters.commands;

import com.belbelio.debug.core.engine.files.PathStringContainer;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.files.FileException;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;
import com.belbelio.debug.core.interfaces.files.IPendingFileLocate;
import com.belbelio.debug.core.interfaces.image.IImageInformation;
import com.belbelio.debug.core.interfaces.image.IImageSectionRelocInformation;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibraryControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicObject;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicObjectControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSModuleControl;
import com.belbelio.debug.interpreters.Messages;
import com.belbelio.text.IFormattedMessage;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Appends symbols for an image (shared object, memory image, kernel module)
 */
public class SymbolAppender {

    /**
     * Both are fixed at construction; every append made through this instance uses this connection
     * and execution context.
     */
    private final IConnection connection;
    private final IExecutionContext execContext;

    /**
     * Creates a SymbolAppender
     *
     * @param connection the connection to interact with
     * @param execContext the context to interact with
     */
    public SymbolAppender(IConnection connection, IExecutionContext execContext) {
        this.connection = connection;
        this.execContext = execContext;
    }

    /**
     * Appends symbols for an image (shared object, memory image, kernel module).
     *
     * Will try to associate it with shared objects or kernel modules before attempting
     * to load as an image
     *
     * Loads the debug information without upload or wipe.
     *
     * @param image The file containing the image to load symbols for
     * @param offset Optional load offset. may be null.
     * @param sectionInformation the section relocation information may be null.
     * @param demandLoad should demand loading be employed.
     * @param monitor
     * @return the command result
     *
     * @throws DebugException If the image cannot be loaded.
     */
    public ICommandResult appendSymbols(File image, IAddress offset, List<IImageSectionRelocInformation> sectionInformation, boolean demandLoad,
            IUpdatableProgressMonitor monitor) throws DebugException {

        // Initialize a CommandResult which will contain the result
        // information including any errors which occur during
        // command line evaluation.
        ICommandResult result = new CommandResult();

        // try to associate with SO or OS module
        if (offset == null) {
            // Shared-object and OS-module matching is tried only when no offset is given. With an
            // explicit offset, the file always goes down the plain image path below.
            boolean control = false;
            // One normalized path is shared by both checks, so matching and the pending-file entry
            // use the same path string.
            IPathStringContainer normalizePath = new PathStringContainer(image.getAbsolutePath());

            // SO?
            try {
                // The warning is built up front but only added if the control accepts the path and
                // the object is not yet known.
                IFormattedMessage warnMessage = Messages.SHARED_LIBRARY_PENDED.format(image
                        .getAbsolutePath());
                IDynamicLibraryControl solibControl = connection.getDynamicLibraryControl();
                // control is still false here, so this is simply the result of tryControl.
                control = (control || tryControl(solibControl, normalizePath, warnMessage, result));
            } catch (FeatureNotSupportedException e) {
                // FALLTHROUGH
            }

            // OS module?
            if (!control) {
                try {
                    IOSModuleControl osModuleControl = connection.getOSModuleControl();
                    IFormattedMessage warnMessage = Messages.OS_MODULE_PENDED.format(image
                            .getAbsolutePath());
                    control = tryControl(osModuleControl, normalizePath, warnMessage, result);
                } catch (FeatureNotSupportedException e) {
                    // FALLTHROUGH
                }
            }

            // A claimed file is not loaded as an image. Its directory is still added to the source
            // search path, and the result may carry the "pended" warning.
            if (control) {
                // append the image path to the file path search
                connection.getSymbolController().getSourceLocate()
                .addSearchPrefix(image.getParentFile());
                return result;
            }
        }

        // A null offset is compared as the zero address. A duplicate load at the same offset is
        // reported as an error in the result, not thrown, and nothing is loaded.
        if (isImageAlreadyLoaded(image, offset)) {
            if (offset == null) {
                offset = connection.getExecutionState().getExecutionAddressSpace(execContext).getZeroAddress();
            }
            result.addError(new DebugException(Messages.IMAGE_ALREADY_LOADED
                    .format(image.getAbsolutePath(), offset)));
        } else {
            // Only debug information is loaded here; the target is neither written nor wiped.
            InterpreterImageControl.getImageControl(connection).appendSymbols(execContext, monitor, image, offset, demandLoad, true,
                    sectionInformation);
            // append the image path to the file path search
            connection.getSymbolController().getSourceLocate().addSearchPrefix(image.getParentFile());
        }

        return result;

    }

    /**
     * Try to load the image as an OS module or dynamic library
     *
     * @param control
     * @param normalizePath
     * @param warnMessage
     * @param result
     * @return <code>true</code> if the control handled the image
     * @throws DebugException
     * @throws FileException
     */
    private <I extends IDynamicObject, L extends IPendingFileLocate> boolean tryControl(IDynamicObjectControl<I, L> control,
            IPathStringContainer normalizePath, IFormattedMessage warnMessage, ICommandResult result)
            throws DebugException, FileException {
        // Returns true whenever the control accepts the path, whatever happens to the object
        // afterwards. A null control, meaning none is available, returns false.
        if ((control != null) && control.isAppropriateObject(normalizePath.getPathString())) {
            // The cast is unchecked; at run time only the bound IPendingFileLocate is verified.
            @SuppressWarnings("unchecked")
            L locate = (L) control.getLibraryLocate();
            // The path is registered as pending before lookup, so an object that is not known yet
            // can pick up this file once it is found.
            locate.addPendingFile(normalizePath);
            I dynObj = control.findObject(normalizePath.getPathString());
            // There are three outcomes: unknown object gives a warning, known but unloaded gets
            // its symbols loaded now, and already loaded is left alone.
            if (dynObj == null) {
                result.addWarning(warnMessage);
            } else if (!dynObj.isLoaded()) {
                control.loadSymbolsForObject(execContext, dynObj, normalizePath.getPathString());
            }
            return true;
        }
        return false;
    }

    /**
     * Checks if the image file has already been loaded.
     *
     * @param image the image to check
     * @param offset the offset to check
     * @return <code>true</code> if the image is loaded at the offset; <code>false</code> otherwise.
     * @throws FeatureNotSupportedException
     * @throws DebugException
     */
    private boolean isImageAlreadyLoaded(File image, IAddress offset) throws FeatureNotSupportedException,
            DebugException {
        // A null offset means the zero address, matching how appendSymbols reports the duplicate.
        if (offset == null) {
            offset = connection.getExecutionState().getExecutionAddressSpace(execContext).getZeroAddress();
        }
        Set<IImageInformation> imageInfos = InterpreterImageControl.getImageControl(connection).getImages(image);
        for (IImageInformation info : imageInfos) {
            IImageSymbol.ImageKind imageKind = info.getImage().getImageKind();
            // Relocatable objects never block a reload, so they can be appended again.
            if (imageKind.equals(IImageSymbol.ImageKind.RELOCATABLE_OBJECT)) {
                // relocatable objects are not counted as already loaded
                continue;
            }
            // Only an exact load-offset match counts. The same file at another offset is not
            // treated as loaded.
            if (info.getLoadOffset().equals(offset)) {
                return true;
            }
        }
        return false;
    }

}
