/*
 * Loads an ELF image through the connection's image control, using the file, base address and load
 * flags parsed by DataLoadCommand. executeImpl maps the flag bits to image properties and loads
 * the file. When register setting is on, it also copies the image's entry point into the execution
 * state. The three caught failure types are not rethrown: each is recorded as an error on the
 * command result, and the same file is then unloaded, with a failed unload adding a second error.
 * On success an info message is added instead, and the command result is returned either way.
 */
package com.belbelio.debug.interpreter.cmm.commands;

import com.belbelio.debug.core.engine.memory.OverlappingRegionException;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageControl;
import com.belbelio.debug.core.interfaces.image.ImageFormat;
import com.belbelio.debug.core.interfaces.image.ImageProperties;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.progress.NullProgressMonitor;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;
import com.belbelio.debug.interpreters.commands.InterpreterImageControl;

import java.io.IOException;
import java.util.Map;

/**
 * Implements the DATA.LOAD.ELF command.
 */
public class DataLoadElfCommand extends DataLoadCommand {

    private final static String OPTION_FPU = "FPU";
    private final static String OPTION_NOFPU = "NOFPU";
    private final static String OPTION_ANYSYM = "AnySym";
    private final static String OPTION_ZEROSYM = "ZeroSym";
    private final static String OPTION_NOMERGE = "NOMERGE";
    private final static String OPTION_PACK = "PACK";
    private final static String OPTION_FASTPACK = "FASTPACK";
    private final static String OPTION_CODESEC = "CODESEC";

    private final static String OPTION_LOGLOAD = "LOGLOAD";

    private final static String OPTION_GLOBTYPES = "GlobTypes";
    private final static String OPTION_FASTGLOBTYPES = "FastGlobTypes";
    private final static String OPTION_SLOWGLOBTYPES = "SlowGlobTypes";
    private final static String OPTION_NOGLOBTYPES = "NoGlobTypes";

    private final static String OPTION_MRI = "MRI";
    private final static String OPTION_GNU = "GNU";
    private final static String OPTION_STABS = "STABS";
    private final static String OPTION_DWARF = "DWARF";
    private final static String OPTION_DWARF2 = "DWARF2";
    private final static String OPTION_NOLINES = "NOLINES";

    private final static String OPTION_CPP = "CPP";
    private final static String OPTION_GNUCPP = "GNUCPP";
    private final static String OPTION_GCC3 = "GCC3";
    private final static String OPTION_RVCT = "RVCT";
    private final static String OPTION_CFRONT = "CFRONT";
    private final static String OPTION_CHILL = "CHILL";
    private final static String OPTION_PASCAL = "PASCAL";

    private final static String OPTION_GHS = "GHS";
    private final static String OPTION_WRS = "WRS";
    private final static String OPTION_METROWERKS = "MetroWerks";
    private final static String OPTION_METAWARE = "METAWARE";

    private final static String OPTION_ALTBITFIELDS = "ALTBITFIELDS";
    private final static String OPTION_ALTDOUBLE = "ALTDOUBLE";
    private final static String OPTION_ALTNUMBERSYMBOLS = "ALTTHUMBSYMBOLS";
    private final static String OPTION_ABSLINES = "ABSLINES";
    private final static String OPTION_ABSLIFETIMES = "ABSLIFETIMES";
    private final static String OPTION_FORCELINES = "ForceLines";

    private final static String OPTION_RELPATH = "RelPATH";
    private final static String OPTION_MODULEPATH = "ModulePATH";

    private final static String OPTION_CHAINEDSTAB = "ChainedStab";
    private final static String OPTION_CHAINEDSTAB4 = "ChainedStab4";
    private final static String OPTION_CHAINEDABBREV = "ChainedAbbrev";
    private final static String OPTION_RELOC = "RELOC";

    /**
     * Set the flags for the known options
     */
    @Override
    protected void initializeOptions(Map<String, Boolean> optionsMap) {
        super.initializeOptions(optionsMap); // Get all known DATA.LOAD options

        // Every option added here maps to false, and this class does not override parseOption, so
        // none of them changes how the image is loaded.
        fKnownOptions.put(OPTION_FPU, false);
        fKnownOptions.put(OPTION_NOFPU, false);
        fKnownOptions.put(OPTION_ANYSYM, false);
        fKnownOptions.put(OPTION_ZEROSYM, false);
        fKnownOptions.put(OPTION_NOMERGE, false);
        fKnownOptions.put(OPTION_PACK, false);
        fKnownOptions.put(OPTION_FASTPACK, false);
        fKnownOptions.put(OPTION_CODESEC, false);
        fKnownOptions.put(OPTION_LOGLOAD, false);
        fKnownOptions.put(OPTION_GLOBTYPES, false);
        fKnownOptions.put(OPTION_FASTGLOBTYPES, false);
        fKnownOptions.put(OPTION_SLOWGLOBTYPES, false);
        fKnownOptions.put(OPTION_NOGLOBTYPES, false);
        fKnownOptions.put(OPTION_MRI, false);
        fKnownOptions.put(OPTION_GNU, false);
        fKnownOptions.put(OPTION_STABS, false);
        fKnownOptions.put(OPTION_DWARF, false);
        fKnownOptions.put(OPTION_DWARF2, false);
        fKnownOptions.put(OPTION_NOLINES, false);
        fKnownOptions.put(OPTION_CPP, false);
        fKnownOptions.put(OPTION_GNUCPP, false);
        fKnownOptions.put(OPTION_GCC3, false);
        fKnownOptions.put(OPTION_RVCT, false);
        fKnownOptions.put(OPTION_CFRONT, false);
        fKnownOptions.put(OPTION_CHILL, false);
        fKnownOptions.put(OPTION_PASCAL, false);
        fKnownOptions.put(OPTION_GHS, false);
        fKnownOptions.put(OPTION_WRS, false);
        fKnownOptions.put(OPTION_METROWERKS, false);
        fKnownOptions.put(OPTION_METAWARE, false);
        fKnownOptions.put(OPTION_ALTBITFIELDS, false);
        fKnownOptions.put(OPTION_ALTDOUBLE, false);
        fKnownOptions.put(OPTION_ALTNUMBERSYMBOLS, false);
        fKnownOptions.put(OPTION_ABSLINES, false);
        fKnownOptions.put(OPTION_ABSLIFETIMES, false);
        fKnownOptions.put(OPTION_FORCELINES, false);
        fKnownOptions.put(OPTION_RELPATH, false);
        fKnownOptions.put(OPTION_MODULEPATH, false);
        fKnownOptions.put(OPTION_CHAINEDSTAB, false);
        fKnownOptions.put(OPTION_CHAINEDSTAB4, false);
        fKnownOptions.put(OPTION_CHAINEDABBREV, false);
        fKnownOptions.put(OPTION_RELOC, false);
    }

    @Override
    protected ICommandResult executeImpl(IConnection context, CMMInternalState state) {
        // Each bit of the parsed mask becomes one boolean. With the default 0x7, code, symbols and
        // registers are on and append is off. After NOCODE and NoClear the mask is 0xE, so
        // loadCode is false and append is true.
        boolean loadCode = ((getLoadFlags() & DataLoadCommand.LOAD_FLAGS_CODE) != 0);
        boolean loadSymbols = ((getLoadFlags() & DataLoadCommand.LOAD_FLAGS_SYMBOLS) != 0);
        boolean append = ((getLoadFlags() & DataLoadCommand.LOAD_NO_CLEAR) != 0);
        boolean setRegs = ((getLoadFlags() & DataLoadCommand.LOAD_FLAGS_REGISTERS) != 0);
        // Holds whichever caught failure occurred, so one block below can report it and attempt
        // the unload.
        Exception ex = null;

        try {
            // The image goes to whichever execution context is current in the interpreter's shared
            // state when the command runs.
            IExecutionContext execContext = state.getInterpreter().getSharedState().getCurrentExecutionContext();
            IImageControl imageControl = InterpreterImageControl.getImageControl(context);
            ImageProperties properties = new ImageProperties();
            properties.setProperty(ImageProperties.FORMAT, ImageFormat.ELF);
            // getBaseAddress can throw here, before anything is loaded; a DebugException from it
            // still takes the failure path below, including the unload attempt.
            properties.setProperty(ImageProperties.BASE_ADDRESS, getBaseAddress(context, execContext));
            properties.setProperty(ImageProperties.LOAD_CODE, loadCode);
            properties.setProperty(ImageProperties.LOAD_SYMBOLS, loadSymbols);
            properties.setProperty(ImageProperties.LOAD_APPEND, append);
            properties.setProperty(ImageProperties.LOAD_SET_REGS, setRegs);
            // Demand loading is requested regardless of the options given.
            properties.setProperty(ImageProperties.DEMAND_LOAD, true);
            IUpdatableProgressMonitor job = new NullProgressMonitor();
            // Loads the file resolved by parseParameters; the properties set the format, the
            // placement and which parts are loaded.
            imageControl.loadImage(execContext, job, getFile(), properties);
            // The entry point is applied only when registers are to be set and the image control
            // reports one; a null entry point leaves the execution state untouched.
            if (setRegs && (imageControl.getEntryPoint() != null)) {
                context.getExecutionState().setEntryPoint(execContext, imageControl.getEntryPoint());
            }
        } catch (OverlappingRegionException e) {
            // Each caught type is stored the same way and none is rethrown.
            ex = e;
        } catch (DebugException e) {
            ex = e;
        } catch (IOException e) {
            ex = e;
        }

        if (ex != null) {
            // The error keeps the original exception as its cause and names the file without its
            // directory.
            CMMException cmmException = new CMMException(Messages.FAILED_LOAD.format(getFile().getName()), ex);
            getCommandResult().addError(cmmException);
            try {
                // The image control and context are fetched again because the earlier ones are
                // scoped to the try block. The unload runs even when the failure came before
                // loadImage was called.
                IImageControl imageControl = InterpreterImageControl.getImageControl(context);
                IExecutionContext execContext = state.getInterpreter().getSharedState().getCurrentExecutionContext();
                IUpdatableProgressMonitor job = new NullProgressMonitor();
                imageControl.unloadImage(execContext, job, getFile(), false);
            } catch (DebugException e) {
                // the partially loaded image could not be unloaded either
                cmmException = new CMMException(Messages.FAILED_UNLOAD.format(getFile().getName()), e);
                // Both errors end up on the result, the load failure first and the unload failure
                // second.
                getCommandResult().addError(cmmException);
            }
        } else {
            // The message names the format literally as ELF, together with the file name.
            getCommandResult().addInfo(Messages.FILE_LOADED.format("ELF", getFile().getName()));
        }

        // The same result object is returned on success and on failure; callers see the caught
        // problems only through its errors.
        return getCommandResult();
    }
}
