/*
 * Parses SYStem.Option commands into an option keyword plus an ON/OFF switch. Two spellings reach
 * parseParameters: "SYStem.Option TURBO ON" arrives with two parameters, while
 * "SYStem.Option.TURBO ON" is first rewritten so the text after the last dot becomes the first
 * parameter. The keyword is then looked up in fKnownParameters, filled by initializeParameters
 * after the base class's entries. A keyword mapped to FALSE only adds a warning, while one mapped
 * to TRUE must be followed by ON or OFF, which sets the flag that isOn() returns.
 */
package com.belbelio.debug.interpreter.cmm.commands;

import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.parser.Parameter;

import java.text.MessageFormat;
import java.util.Map;

/**
 * Implementation of the "SYStem.Option" command.
 * 
 * It handles tracking of the parameter keywords and of the ON/OFF state.
 * 
 */
public class SystemOptionCommand extends AbstractCMMCommand {

    /**
     * The second parameter is matched against these ignoring case, so "on" and "Off" are accepted
     * as well.
     */
    private static final String PARAMETER_ON = "ON"; //$NON-NLS-1$
    private static final String PARAMETER_OFF = "OFF"; //$NON-NLS-1$

    /**
     * Option keywords used as keys in fKnownParameters; each equals the suffix of a
     * SYStem.Option.xxx name in ICommands, which is what the dotted form yields after rewriting.
     */
    private static final String PARAMETER_TURBO = "TURBO"; //$NON-NLS-1$
    private static final String PARAMETER_BIGENDIAN = "BigEndian"; //$NON-NLS-1$
    private static final String PARAMETER_RESBREAK = "Resbreak"; //$NON-NLS-1$
    private static final String PARAMETER_INTDIS = "INTDIS"; //$NON-NLS-1$
    private static final String PARAMETER_DBGACK = "DBGACK"; //$NON-NLS-1$
    private static final String PARAMETER_SHOWERROR = "ShowError"; //$NON-NLS-1$
    private static final String PARAMETER_DISMODE = "DisMode"; //$NON-NLS-1$
    private static final String PARAMETER_PC = "PC"; //$NON-NLS-1$
    private static final String PARAMETER_ENRESET = "EnReset"; //$NON-NLS-1$
    private static final String PARAMETER_WAITRESET = "WaitReset"; //$NON-NLS-1$
    private static final String PARAMETER_CFLUSH = "CFLUSH"; //$NON-NLS-1$
    private static final String PARAMETER_SOFTWORD = "SOFTWORD"; //$NON-NLS-1$
    private static final String PARAMETER_TRST = "TRST"; //$NON-NLS-1$
    private static final String PARAMETER_DACR = "DACR"; //$NON-NLS-1$
    private static final String PARAMETER_MMUSPACES = "MMUSPACES"; //$NON-NLS-1$
    private static final String PARAMETER_MPU = "MPU"; //$NON-NLS-1$
    private static final String PARAMETER_AMBA = "AMBA"; //$NON-NLS-1$
    private static final String PARAMETER_NODATA = "NODATA"; //$NON-NLS-1$
    private static final String PARAMETER_CINV = "CINV"; //$NON-NLS-1$
    private static final String PARAMETER_SOFTLONG = "SOFTLONG"; //$NON-NLS-1$
    private static final String PARAMETER_SPLIT = "SPLIT"; //$NON-NLS-1$
    private static final String PARAMETER_CACHEPARAM = "CacheParam"; //$NON-NLS-1$
    private static final String PARAMETER_TIDBGEN = "TIDBGEN"; //$NON-NLS-1$
    private static final String PARAMETER_EXEC = "EXEC"; //$NON-NLS-1$
    private static final String PARAMETER_ALIGNMENT = "Alignment"; //$NON-NLS-1$
    private static final String PARAMETER_MASKASM = "MASKASM"; //$NON-NLS-1$
    private static final String PARAMETER_IMASKHLL = "IMASKHLL"; //$NON-NLS-1$
    private static final String PARAMETER_ETMFIX = "ETMFIX"; //$NON-NLS-1$
    private static final String PARAMETER_ABORTFIX = "ABORTFIX"; //$NON-NLS-1$
    private static final String PARAMETER_BUGFIX = "BUGFIX"; //$NON-NLS-1$
    private static final String PARAMETER_MULTIPLEFIX = "MultipleFIX"; //$NON-NLS-1$
    private static final String PARAMETER_NOIRCHECK = "NOIRCHECK"; //$NON-NLS-1$
    private static final String PARAMETER_TRACESTROBE = "TraceStrobe"; //$NON-NLS-1$
    private static final String PARAMETER_NORUNCHECK = "NoRunCheck"; //$NON-NLS-1$
    private static final String PARAMETER_KEYCODE = "KEYCODE"; //$NON-NLS-1$

    private static final String PARAMETER_RESTARTFIX = "RESTARTFIX"; //$NON-NLS-1$
    private static final String PARAMETER_TIDEMUXFIX = "TIDEMUXFIX"; //$NON-NLS-1$
    private static final String PARAMETER_ICEPICKONLY = "ICEPICKONLY"; //$NON-NLS-1$
    private static final String PARAMETER_BUGFIXV4 = "BUGFIXV4"; //$NON-NLS-1$
    private static final String PARAMETER_TIETMFIX = "TIETMFIX"; //$NON-NLS-1$
    private static final String PARAMETER_STEPSOFT = "STEPSOFT"; //$NON-NLS-1$
    private static final String PARAMETER_RWRDWNRECOVER = "RWRDWNRecover"; //$NON-NLS-1$
    private static final String PARAMETER_PROTECTION = "PROTECTION"; //$NON-NLS-1$
    private static final String PARAMETER_RWRDWNRECOVERTIMEOUT = "RWRDWNRECOVERTIMEOUT"; //$NON-NLS-1$

    private static final String PARAMETER_REALTIME = "REALTIME"; //$NON-NLS-1$
    private static final String PARAMETER_RISINGTDO = "RisingTDO"; //$NON-NLS-1$
    private static final String PARAMETER_DCDIRTY = "DCDIRTY"; //$NON-NLS-1$
    private static final String PARAMETER_FASTBREAKDETECTION = "FASTBREAKDETECTION"; //$NON-NLS-1$
    

    /**
     * State from the last ON/OFF parsed; it starts true, so a command whose keyword is
     * unsupported, and therefore never has its value read, reports on.
     */
    private boolean fIsOn = true;

    @Override
    protected void initializeParameters(Map<String, Boolean> paramsMap) {
        // Called first so that any entry the base places under one of these keywords is
        // overwritten by the puts below.
        super.initializeParameters(paramsMap);

        /* Known parameters belonging to this command. */
        fKnownParameters.put(PARAMETER_TURBO, Boolean.FALSE);
        // Every keyword registered here maps to FALSE, so parseParameters accepts it but only
        // warns, without reading ON or OFF.
        fKnownParameters.put(PARAMETER_BIGENDIAN, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_RESBREAK, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_INTDIS, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_DBGACK, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_SHOWERROR, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_DISMODE, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_PC, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_ENRESET, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_WAITRESET, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_CFLUSH, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_SOFTWORD, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_TRST, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_DACR, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_MMUSPACES, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_MPU, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_AMBA, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_NODATA, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_CINV, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_SOFTLONG, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_SPLIT, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_CACHEPARAM, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_TIDBGEN, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_EXEC, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_ALIGNMENT, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_MASKASM, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_IMASKHLL, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_ETMFIX, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_ABORTFIX, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_BUGFIX, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_MULTIPLEFIX, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_NOIRCHECK, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_TRACESTROBE, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_NORUNCHECK, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_KEYCODE, Boolean.FALSE);

        fKnownParameters.put(PARAMETER_RESTARTFIX, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_TIDEMUXFIX, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_ICEPICKONLY, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_BUGFIXV4, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_TIETMFIX, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_STEPSOFT, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_RWRDWNRECOVER, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_PROTECTION, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_RWRDWNRECOVERTIMEOUT, Boolean.FALSE);
        
        fKnownParameters.put(PARAMETER_REALTIME, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_RISINGTDO, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_DCDIRTY, Boolean.FALSE);
        fKnownParameters.put(PARAMETER_FASTBREAKDETECTION, Boolean.FALSE);
    }

    /**
     * No setup is needed; the option state lives in fIsOn, which parseParameters sets.
     */
    @Override
    protected void doInitialize() throws IllegalArgumentException {
        // do nothing.
    }


    /**
     * Special case parsing for SYStem.Option.xxx The format obtained from the
     * parser for SYStem.Option.xxx will be like an SYStem.Option command with
     * the first parameter ON OFF or the parameter in question.
     * 
     * @see com.belbelio.debug.interpreter.cmm.commands.AbstractCMMCommand#parseParameters(Parameter[])
     */
    @Override
    protected void parseParameters(Parameter[] parameters) throws IllegalArgumentException {
        // params starts as the caller's array; the dotted form replaces it with a new, longer
        // copy, so the caller's array is never altered.
        Parameter[] params = parameters;
        // Compared case-sensitively with "SYStem.Option"; any other text, including other
        // capitalisations, is tried as a dotted form.
        String cmd = getCommandText();
        // If command starts with SYStem.Option.
        if (cmd.compareTo(ICommands.SYSTEM_OPTION) != 0) {
            // Then shift all Parameters down by one and transfer the 'xxx' from
            // SYStem.Option.xxx into params[0]
            int index = cmd.lastIndexOf('.');
            // Rewrite only when the last dot sits right after the 13-character "SYStem.Option"
            // prefix: "SYStem.Option.TURBO" has its last dot at index 13 and qualifies, while
            // "SYStem.Option.A.B" has it at 15 and keeps its parameters as given.
            if (index == ICommands.SYSTEM_OPTION.length() && cmd.length() > index) {
                // One slot larger to hold the keyword in front of the existing parameters.
                params = new Parameter[params.length + 1];
                // Existing parameters move up one place: for "SYStem.Option.TURBO ON", [ON]
                // becomes [empty, ON] before slot 0 is filled.
                System.arraycopy(parameters, 0, params, 1, parameters.length);
                // The text after the last dot becomes the keyword, giving [TURBO, ON], the same
                // shape the plain SYStem.Option form produces.
                params[0] = new Parameter(cmd.substring(index + 1), false);
            }
        }

        /*
         * Now parse parameters as normal, with the assumption that they have
         * been converted into the 'SYStem.Option' format.
         */
        if (params.length != 2) {
            // After rewriting, exactly a keyword and one value are required, so
            // "SYStem.Option.TURBO" alone (one parameter) or "SYStem.Option TURBO ON X" (three)
            // fail here, even for unsupported keywords.
            throw new IllegalArgumentException(MessageFormat.format("\"{0}\": Invalid number of parameters.", //$NON-NLS-1$
                new Object[] { toString() }));
        }

        // A missing key means the keyword is unknown and is an error; a present key's Boolean
        // tells whether it is supported.
        Boolean supported = fKnownParameters.get(params[0].toString());
        if (supported == null) {
            throw new IllegalArgumentException(MessageFormat.format("\"{0}\": Unknown parameter \"{1}\".", //$NON-NLS-1$
                new Object[] { toString(), params[0] }));
        }
        if (!supported) {
        	// Unsupported keywords are accepted with a warning rather than failing the command.
        	addWarning(Messages.UNSUPPORTED_PARAMETER.format(params[0]));
        }

        // Only supported keywords have their value checked, so for an unsupported one any second
        // parameter, even one that is neither ON nor OFF, passes without error and fIsOn keeps its
        // previous value.
        if (supported) {
            if (params[1].getContent().compareToIgnoreCase(PARAMETER_ON) == 0) {
                fIsOn = true;
            }
            else if (params[1].getContent().compareToIgnoreCase(PARAMETER_OFF) == 0) {
                fIsOn = false;
            }
            else {
                // A supported keyword with a value other than ON or OFF is rejected, and the
                // message names that second parameter.
                throw new IllegalArgumentException(MessageFormat.format("\"{0}\": Unknown parameter \"{1}\".", //$NON-NLS-1$
                    new Object[] { toString(), params[1] }));
            }
        }
    }

    /**
     * Returns the state from the last supported ON/OFF parse, or true if none has set it.
     */
    protected boolean isOn() throws IllegalArgumentException {
        return fIsOn;
    }
}
