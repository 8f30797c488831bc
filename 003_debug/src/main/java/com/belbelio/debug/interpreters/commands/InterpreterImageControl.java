package com.belbelio.debug.interpreters.commands;

import com.belbelio.debug.core.engine.image.TransferRateMonitor;
import com.belbelio.debug.core.engine.memory.OverlappingRegionException;
import com.belbelio.debug.core.engine.progress.ProgressJob;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageControl;
import com.belbelio.debug.core.interfaces.image.IImageFormat;
import com.belbelio.debug.core.interfaces.image.ImageDetails;
import com.belbelio.debug.core.interfaces.image.ImageFormat;
import com.belbelio.debug.core.interfaces.image.ImageProperties;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreters.InterpreterException;
import com.belbelio.debug.interpreters.Messages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Some common methods
 */
public class InterpreterImageControl {

    /**
     * Gains the image control service from the controlling connection.
     *
     * @param connection The connection which we need an image control
     *            service from
     *
     * @return IImageControl The image control service
     *
     * @throws DebugException if an error occurs
     */
    public static IImageControl getImageControl(IConnection connection)
            throws DebugException {

        // First check if the connection provides its own image control
        IImageControl imageControl = null;
        // A null image control means the connection has no image loader, so this method never
        // returns null; it throws instead.
        imageControl = connection.getImageControl();

        if (imageControl != null) {
            return imageControl;
        }

        throw new InterpreterException(Messages.NO_IMAGE_LOADER);
    }

    /**
     * The string form of dumpOrAppendMemory. The start is parsed first because the end expression
     * is parsed with the start as its reference.
     */
    public static ICommandResult dumpOrAppendMemory(IImageControl imageControl, ICommandResult commandResult,
            ISymbolContext context, File fileToDump, IImageFormat imageFormat, String fromAddress3,
            String toAddress3, boolean append) throws InterpreterException, DebugException {
        IAddress fromAddress = AbstractCommand.parseAddress(context, fromAddress3);
        IAddress toAddress = AbstractCommand.parseEndAddress(context, toAddress3, fromAddress, true);

        return dumpOrAppendMemory(imageControl, commandResult, context, fileToDump, imageFormat, fromAddress,
                toAddress, append);
    }

    /**
     * Dumps exactly one range, fromAddress to toAddress, to the file. In append mode the file must
     * already exist. Otherwise an existing file is refused rather than overwritten. Both checks
     * run before any target memory is read.
     */
    public static ICommandResult dumpOrAppendMemory(IImageControl imageControl, ICommandResult commandResult,
            ISymbolContext context, File fileToDump, IImageFormat imageFormat, IAddress fromAddress,
            IAddress toAddress, boolean append) throws InterpreterException, DebugException {
        List<IAddressRange> memoryRegions = new ArrayList<IAddressRange>();
        IAddressRange addressRange = AddressRangeFactory.getAddressRange(fromAddress, toAddress);

        memoryRegions.add(addressRange);
        if (append) {
            if (!fileToDump.exists()) {
                throw new InterpreterException(Messages.APPEND_FILE_NOT_EXIST.format(fileToDump.getAbsolutePath()));
            }
        } else if (fileToDump.exists()) {
            throw new InterpreterException(Messages.FILE_ALREADY_EXIST.format(fileToDump.getAbsolutePath()));
        }
        // The append flag is passed straight on, so the file rule checked above is the only one
        // enforced here.
        imageControl.uploadImage(context.getExecutionContext(), fileToDump, memoryRegions, imageFormat, append);
        commandResult.addInfo(Messages.MEMORY_DUMPED_TO_FILE.format(fileToDump.getAbsolutePath()));
        return commandResult;
    }

    /**
     * This is the command processing method for handling 'restore'
     * commands. This will process the specified arguments, converting grammar
     * level symbols / constants / etc into the address parameters for the
     * address based restoreMemory method.
     *
     * @param imageControl
     * @param commandResult
     * @param context
     * @param fileToLoad
     * @param imageFormat
     * @param offsetAddress3
     * @param startAddress3
     * @param endAddress3
     * @return the command result
     * @throws InterpreterException
     * @throws DebugException
     */
    public static ICommandResult restoreMemory(IImageControl imageControl, ICommandResult commandResult,
            ISymbolContext context, File fileToLoad, ImageFormat imageFormat, String offsetAddress3,
            String startAddress3, String endAddress3) throws InterpreterException, DebugException {
        // Order matters: the end address is parsed relative to startAddress, so the start must be
        // parsed first.
        IAddress startAddress = AbstractCommand.parseAddress(context, startAddress3);
        IAddress offsetAddress = AbstractCommand.parseAddressOffset(context, offsetAddress3);
        IAddress endAddress = AbstractCommand.parseEndAddress(context, endAddress3, startAddress, true);

        return restoreMemory(imageControl, commandResult, context, fileToLoad, imageFormat, offsetAddress,
                startAddress, endAddress);
    }

    /**
     * Performs memory restoring from the specified file into memory.
     *
     * @param imageControl
     * @param commandResult
     * @param context
     * @param fileToLoad
     * @param imageFormat
     * @param offsetAddress
     * @param startAddress
     * @param endAddress
     * @return the command result holding the restored ranges
     * @throws InterpreterException if an error occurs during restoration
     * @throws DebugException
     */
    public static ICommandResult restoreMemory(IImageControl imageControl, ICommandResult commandResult,
            ISymbolContext context, File fileToLoad, IImageFormat imageFormat, IAddress offsetAddress,
            IAddress startAddress, IAddress endAddress) throws InterpreterException, DebugException {
        IConnection connection = context.getConnection();
        IExecutionContext execContext = context.getExecutionContext();

        IAddressSpace addrSpace = connection.getExecutionState().getExecutionAddressSpace(execContext);

        // Missing values become the zero address of the current execution address space. The
        // getAddress() > 0 checks below treat zero as "not supplied", so an explicit 0 has the
        // same effect as leaving the argument out.
        if (startAddress == null) {
            startAddress = connection.getAddressFactory().getZeroAddress(addrSpace);
        }
        if (endAddress == null) {
            endAddress = connection.getAddressFactory().getZeroAddress(addrSpace);
        }
        if (offsetAddress == null) {
            offsetAddress = connection.getAddressFactory().getZeroAddress(addrSpace);
        }

        // Verify the arguments passed as:
        // 1. Does the arguments supply a file
        if (!fileToLoad.exists()) {
            throw new InterpreterException(Messages.UNABLE_TO_FIND_IMAGE.format(fileToLoad.getAbsolutePath()));
        }

        // 2. If it exists. Do we have read permissions
        if (!fileToLoad.canRead()) {
            throw new InterpreterException(Messages.FILE_READ_PERMISSIONS.format(fileToLoad.getAbsolutePath()));
        }

        // 3. If a format was not supplied. Can we detect the format type.
        if (imageFormat == null) {
            // With no format given, the format is detected from the file. A null result and a
            // DebugException from detection both produce the same "unable to detect" error.
            try {
                imageFormat = getImageControl(connection).autoDetectFormatOfImage(fileToLoad);
                if (imageFormat == null) {
                    throw new InterpreterException(Messages.UNABLE_TO_DETECT_FILE_TYPE.format(fileToLoad
                            .getAbsoluteFile()));
                }
            } catch (DebugException e) {
                throw new InterpreterException(Messages.UNABLE_TO_DETECT_FILE_TYPE.format(fileToLoad.getAbsoluteFile()));
            }
        }

        try {
            // Restore loads code only. No symbols are loaded, data is appended to what is already
            // cached, and registers are never set from the image, even for ELF files.
            ImageProperties imageProperties = new ImageProperties();
            imageProperties.setProperty(ImageProperties.FORMAT, imageFormat);
            imageProperties.setProperty(ImageProperties.LOAD_CODE, true);
            imageProperties.setProperty(ImageProperties.LOAD_SYMBOLS, false);
            imageProperties.setProperty(ImageProperties.LOAD_APPEND, true); // Append data to data already in cache
            imageProperties.setProperty(ImageProperties.LOAD_SET_REGS, false); // Do not attempt to set regs even in ELF
            imageProperties.setProperty(ImageProperties.FORGET_LOAD, true);
            // Only set the 'start' address if the user specify start address.
            if (startAddress.getAddress() > 0) {
                imageProperties.setProperty(ImageProperties.START_ADDRESS, startAddress);
            }

            // Only set the 'end' address if the user specify the end address
            if (endAddress.getAddress() > 0) {
                imageProperties.setProperty(ImageProperties.END_ADDRESS, endAddress);
            }

            // Only set the address offset if '-offset' was supplied
            if (offsetAddress.getAddress() > 0) {
                imageProperties.setProperty(ImageProperties.BASE_ADDRESS, offsetAddress);
            }

            // The progress job is named after the file and reports the transfer rate while
            // loadImage runs.
            IUpdatableProgressMonitor progressMonitor = new ProgressJob(connection, new TransferRateMonitor(
                    Messages.RESTORE_IMAGE.format(fileToLoad.getName())));

            ImageDetails details = imageControl.loadImage(execContext, progressMonitor, fileToLoad, imageProperties);
            commandResult.addInfo(Messages.RESTORING_FILE.format(imageFormat, fileToLoad.getAbsolutePath()));

            for (IAddressRange range : details.getAddressRangesWritten()) {
                // Each written range is reported twice: first shifted back by the offset to give
                // the file-relative range, then as written. Example: offset 0x1000 and written
                // range 0x8000-0x80FF give 0x7000-0x70FF -> 0x8000-0x80FF. With no offset, the two
                // pairs are equal.
                commandResult.addInfo(Messages.RESTORING_MEMORY.format(range.getStart().addOffset(
                        -offsetAddress.getAddress()), range.getEnd().addOffset(-offsetAddress.getAddress()),
                        range.getStart(), range.getEnd()));
            }
        } catch (OverlappingRegionException e) {
            throw new InterpreterException(Messages.UNABLE_TO_RESTORE_IMAGE, e);
        } catch (DebugException e) {
            throw new InterpreterException(Messages.UNABLE_TO_RESTORE_IMAGE, e);
        } catch (IOException e) {
            throw new InterpreterException(Messages.UNABLE_TO_RESTORE_IMAGE, e);
        }

        return commandResult;
    }
}
