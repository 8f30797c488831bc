/*
 * Parses the arguments and options shared by DATA.LOAD commands and hands them to subclasses,
 * which do the loading. parseParameters resolves the first parameter to a file against a static
 * base directory set by setResolveRelativeBase. validateBeforeExecution then requires that file to
 * exist and be a regular file. parseOption turns a few options into three pieces of state: a
 * verify flag, a data unit width code and a bit mask of what to load. getBaseAddress turns an
 * optional second parameter into a target address, or falls back to the zero address of the
 * current execution address space.
 */
package com.belbelio.debug.interpreter.cmm.commands;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.parser.Parameter;
import com.belbelio.debug.interpreters.Filenames;

import java.io.File;
import java.text.MessageFormat;
import java.util.Map;

/**
 * The DATA.LOAD command.
 */
public class DataLoadCommand extends AbstractCMMCommand {

    /**
     * Set by parseParameters and null until then, so validateBeforeExecution and getFile depend on
     * parameters being parsed first.
     */
    private File fFile;

    /**
     * Options
     */
    private final static String OPTION_VERIFY = "Verify";
    private final static String OPTION_PVERIFY = "PVerify";
    private final static String OPTION_NOVERIFY = "NoVerify";
    private final static String OPTION_COMPARE = "ComPare";
    /**
     * The last of Verify or NoVerify wins; it stays false when neither is given.
     */
    private boolean fVerify = false;

    private final static String OPTION_BYTE = "Byte";
    private final static String OPTION_WORD = "Word";
    private final static String OPTION_LONG = "Long";
    private final static String OPTION_QUAD = "Quad";
    private final static String OPTION_TBYTE = "TByte";
    private final static String OPTION_TWORD = "TWord";
    /**
     * These are distinct codes, not byte counts: Long is 3 and Quad is 4. fDataUnitWidth only ever
     * holds one of these five values.
     */
    protected final static int DATA_UNIT_WIDTH_DEFAULT = 0;
    protected final static int DATA_UNIT_WIDTH_BYTE = 1;
    protected final static int DATA_UNIT_WIDTH_WORD = 2;
    protected final static int DATA_UNIT_WIDTH_LONG = 3;
    protected final static int DATA_UNIT_WIDTH_QUAD = 4;
    private int fDataUnitWidth = DATA_UNIT_WIDTH_DEFAULT;

    private final static String OPTION_NOCODE = "NOCODE";
    private final static String OPTION_NOSYMBOL = "NosYmbol";
    private final static String OPTION_NOREG = "NoReg";
    private final static String OPTION_NOBREAK = "NoBreak";
    /**
     * Bit mask of what to load. The default 0x7 covers code, symbols and registers. LOAD_NO_CLEAR
     * lies outside the default and is only set by the NoClear option.
     */
    protected final static int LOAD_FLAGS_CODE = 0x1;
    protected final static int LOAD_FLAGS_SYMBOLS = 0x2;
    protected final static int LOAD_FLAGS_REGISTERS = 0x4;
    protected final static int LOAD_NO_CLEAR = 0x8;
    protected final static int LOAD_FLAGS_DEFAULT = LOAD_FLAGS_CODE | LOAD_FLAGS_SYMBOLS | LOAD_FLAGS_REGISTERS;
    /**
     * Subclasses read it through getLoadFlags; every new instance starts at 0x7.
     */
    private int fLoadFlags = LOAD_FLAGS_DEFAULT;

    private final static String OPTION_DIFF = "DIFF";
    private final static String OPTION_NOCLEAR = "NoClear";
    private final static String OPTION_MORE = "More";
    private final static String OPTION_DUAL_PORT = "DualPort";

    private final static String OPTION_VM = "VM";
    private final static String OPTION_PLUSVM = "PlusVM";
    private final static String OPTION_ALIGN = "ALIGN";
    private final static String OPTION_BSPLIT = "BSPLIT";
    private final static String OPTION_SWAP = "SWAP";
    private final static String OPTION_SOURCEPATH = "SOURCEPATH";

    private final static String OPTION_PATH = "PATH";
    private final static String OPTION_STRIPPATH = "StripPATH";
    private final static String OPTION_STRIPPART = "StripPART";
    private final static String OPTION_CUTPATH = "CutPATH";
    private final static String OPTION_LOWERPATH = "LowerPATH";
    private final static String OPTION_CYGDRIVE = "CYGDRIVE";
    private final static String OPTION_MACRO = "MACRO";
    private final static String OPTION_FRAME = "FRAME";
    private final static String OPTION_NOFRAME = "NOFRAME";

    private final static String OPTION_COLUMNS = "COLumns";
    private final static String OPTION_INCLUDE = "Include";
    private final static String OPTION_SINGLELINE = "SingleLine";
    private final static String OPTION_MULTILINE = "MultiLine";
    private final static String OPTION_TYPEMAX = "TYPEMAX";

    private final static String OPTION_HIPERLOAD = "HIPERLOAD";
    private final static String OPTION_DIFFLOAD = "DIFFLOAD";
    private final static String OPTION_GO = "GO";
    private final static String OPTION_TASK = "TASK";
    private final static String OPTION_NAME = "NAME";
    private final static String OPTION_NOMAP = "NOMAP";
    private final static String OPTION_DIAG = "DIAG";

    /**
     * Base directory against which relative filenames are resolved.
     */
    private static File resolveRelativeBase = null;

    /**
     * Verify the loaded data (check that it retains it's value)
     */
    protected boolean verify() {
        return fVerify;
    }

    /**
     * The unit width for loading data.
     */
    protected int getDataUnitWidth() {
        return fDataUnitWidth;
    }

    /**
     * What to load
     */
    protected int getLoadFlags() {
        return fLoadFlags;
    }

    @Override
    protected void initializeOptions(Map<String, Boolean> optionsMap) {
        // The base class registers its options first. The entries added here map to true exactly
        // when parseOption below has a branch for them; the false ones have no branch there.
        super.initializeOptions(optionsMap);
        fKnownOptions.put(OPTION_VERIFY, true);
        fKnownOptions.put(OPTION_PVERIFY, false);
        fKnownOptions.put(OPTION_NOVERIFY, true);
        fKnownOptions.put(OPTION_COMPARE, false);
        fKnownOptions.put(OPTION_BYTE, true);
        fKnownOptions.put(OPTION_WORD, true);
        fKnownOptions.put(OPTION_LONG, true);
        fKnownOptions.put(OPTION_QUAD, true);
        fKnownOptions.put(OPTION_TBYTE, false);
        fKnownOptions.put(OPTION_TWORD, false);
        fKnownOptions.put(OPTION_NOCODE, true);
        fKnownOptions.put(OPTION_NOSYMBOL, true);
        fKnownOptions.put(OPTION_NOREG, true);

        fKnownOptions.put(OPTION_NOCLEAR, true);
        fKnownOptions.put(OPTION_NOBREAK, false);

        fKnownOptions.put(OPTION_DIFF, false);
        fKnownOptions.put(OPTION_MORE, false);
        fKnownOptions.put(OPTION_DUAL_PORT, false);

        fKnownOptions.put(OPTION_VM, false);
        fKnownOptions.put(OPTION_PLUSVM, false);
        fKnownOptions.put(OPTION_ALIGN, false);
        fKnownOptions.put(OPTION_BSPLIT, false);
        fKnownOptions.put(OPTION_SWAP, false);
        fKnownOptions.put(OPTION_SOURCEPATH, false);
        fKnownOptions.put(OPTION_PATH, false);
        fKnownOptions.put(OPTION_STRIPPATH, false);
        fKnownOptions.put(OPTION_STRIPPART, false);
        fKnownOptions.put(OPTION_CUTPATH, false);
        fKnownOptions.put(OPTION_LOWERPATH, false);
        fKnownOptions.put(OPTION_CYGDRIVE, false);
        fKnownOptions.put(OPTION_MACRO, false);

        fKnownOptions.put(OPTION_FRAME, false);
        fKnownOptions.put(OPTION_NOFRAME, false);

        fKnownOptions.put(OPTION_COLUMNS, false);

        fKnownOptions.put(OPTION_INCLUDE, false);
        fKnownOptions.put(OPTION_SINGLELINE, false);
        fKnownOptions.put(OPTION_MULTILINE, false);
        fKnownOptions.put(OPTION_TYPEMAX, false);
        fKnownOptions.put(OPTION_HIPERLOAD, false);
        fKnownOptions.put(OPTION_DIFFLOAD, false);
        fKnownOptions.put(OPTION_GO, false);
        fKnownOptions.put(OPTION_TASK, false);
        fKnownOptions.put(OPTION_NAME, false);
        fKnownOptions.put(OPTION_NOMAP, false);
        fKnownOptions.put(OPTION_DIAG, false);
    }

    /**
     * Nothing to set up; all state comes from option and parameter parsing.
     */
    @Override
    protected void doInitialize() {
    }

    /**
     * Extract parameters.
     */
    @Override
    protected void parseParameters(Parameter[] parameters) throws IllegalArgumentException {
        // Only the first parameter is used here; a second one is read later through getParameters
        // in getAddressParameter.
        if (parameters.length < 1) {
            throw new IllegalArgumentException(MessageFormat.format(
                    "\"{0}\": Invalid number of parameters.", toString()));
        }
        // resolveRelativeBase is static, so one setResolveRelativeBase call affects every command
        // parsed after it; before any call it is null.
        fFile = Filenames.resolveFilename(resolveRelativeBase, parameters[0].getContent(), false);
    }

    @Override
    protected void validateBeforeExecution() throws CMMException {
        // Error messages carry the resolved path rather than the raw parameter text.
        if (!fFile.exists()) {
            throw new CMMException(Messages.FILE_DOES_NOT_EXIST.format(fFile.getPath()));
        }
        // A path that exists but is not a regular file, such as a directory, gets its own message.
        if (!fFile.isFile()) {
            throw new CMMException(Messages.FILE_IS_DIR.format(fFile.getPath()));
        }
    }

    /**
     * Allows relative paths to be resolved from a base.
     *
     * @param base - absolute directory path.
     * @throws IllegalArgumentException if base is not an absolute directory
     */
    public static void setResolveRelativeBase(File base) {
        // Both conditions must hold. A relative path, or one that is not an existing directory,
        // throws and leaves the previous base in place.
        if (base.isAbsolute() && base.isDirectory()) {
            resolveRelativeBase = base;
        } else {
            throw new IllegalArgumentException("base must be an absolute directory");
        }
    }

    @Override
    protected void parseOption(String option, String[] arguments) {
        /* Parse options */
        if (option.equalsIgnoreCase(OPTION_VERIFY)) {
            // Names match regardless of case, so verify and VERIFY both land here; an option with
            // no branch below changes nothing.
            fVerify = true;
        } else if (option.equalsIgnoreCase(OPTION_NOVERIFY)) {
            fVerify = false;
        } else if (option.equalsIgnoreCase(OPTION_BYTE)) {
            // Width options overwrite each other, so Byte followed by Quad leaves
            // DATA_UNIT_WIDTH_QUAD.
            fDataUnitWidth = DATA_UNIT_WIDTH_BYTE;
        } else if (option.equalsIgnoreCase(OPTION_WORD)) {
            fDataUnitWidth = DATA_UNIT_WIDTH_WORD;
        } else if (option.equalsIgnoreCase(OPTION_LONG)) {
            fDataUnitWidth = DATA_UNIT_WIDTH_LONG;
        } else if (option.equalsIgnoreCase(OPTION_QUAD)) {
            fDataUnitWidth = DATA_UNIT_WIDTH_QUAD;
        } else if (option.equalsIgnoreCase(OPTION_NOCODE)) {
            // XOR flips the bit rather than clearing it. NOCODE turns the default 0x7 into 0x6,
            // and NOCODE given twice restores 0x7.
            fLoadFlags ^= LOAD_FLAGS_CODE;
        } else if (option.equalsIgnoreCase(OPTION_NOSYMBOL)) {
            fLoadFlags ^= LOAD_FLAGS_SYMBOLS;
        } else if (option.equalsIgnoreCase(OPTION_NOREG)) {
            fLoadFlags ^= LOAD_FLAGS_REGISTERS;
        } else if (option.equalsIgnoreCase(OPTION_NOCLEAR)) {
            // NoClear flips a bit that is off by default, so a single NoClear turns append mode on
            // and a second one turns it off again.
            fLoadFlags ^= LOAD_NO_CLEAR;
        }
    }

    /**
     * @return The parsed filename
     */
    protected File getFile() {
        return fFile;
    }

    /**
     * @return The base address parameter (if any)
     */
    protected String getAddressParameter() {
        // Returns null when only the file name was given. getBaseAddress treats empty content the
        // same as a missing parameter.
        return getParameters().length > 1 ? getParameters()[1].getContent() : null;
    }

    /**
     * @return The base address (based on the base address parameter)
     * @throws DebugException
     */
    protected IAddress getBaseAddress(IConnection connection, IExecutionContext execContext) throws DebugException {
        String addrString = getAddressParameter();

        // The address space is looked up even without an address parameter, because the default
        // base is the zero address within it.
        IAddressSpace addressSpace = connection.getExecutionState().getExecutionAddressSpace(execContext);
        IAddress baseAddress = connection.getAddressFactory().getZeroAddress(addressSpace);
        if ((addrString != null) && (addrString.length() > 0)) {
            try {
                // Only the start of the parsed range is kept. A parse failure reported as
                // IllegalArgumentException becomes a CMMException that quotes the parameter text.
                IAddressRange addressRange = CMMAddressRange.create(addrString, connection, execContext);
                baseAddress = addressRange.getStart();
            } catch (IllegalArgumentException e) {
                throw new CMMException(Messages.INVALID_ADDRESS.format(addrString));
            }
        }
        return baseAddress;
    }
}
