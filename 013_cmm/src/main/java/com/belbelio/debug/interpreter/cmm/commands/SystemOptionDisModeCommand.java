package com.belbelio.debug.interpreter.cmm.commands;

import com.belbelio.debug.interpreter.cmm.parser.Parameter;

import java.text.MessageFormat;

/**
 * Implementation of the "SYStem.Option.DisMode" command, which selects the
 * disassembly mode. The accepted options are
 * 
 * <pre>
 *         AUTO 
 *         ACCESS 
 *         ARM 
 *         THUMB 
 *         THUMBEE
 * </pre>
 * 
 * Without an option the mode stays at the default.
 */
public class SystemOptionDisModeCommand extends AbstractCMMCommand {

    /**
     * Keywords are matched case-insensitively against the single parameter.
     */
    private static final String PARAMETER_AUTO = "AUTO"; //$NON-NLS-1$
    private static final String PARAMETER_ACCESS = "ACCESS"; //$NON-NLS-1$
    private static final String PARAMETER_ARM = "ARM"; //$NON-NLS-1$
    private static final String PARAMETER_THUMB = "THUMB"; //$NON-NLS-1$
    private static final String PARAMETER_THUMBEE = "THUMBEE"; //$NON-NLS-1$

    /** Mode values. */
    protected static final int MODE_DEFAULT = 0;
    protected static final int MODE_AUTO = 1;
    protected static final int MODE_ACCESS = 2;
    protected static final int MODE_ARM = 3;
    protected static final int MODE_THUMB = 4;
    protected static final int MODE_THUMBEE = 5;

    /**
     * Stays MODE_DEFAULT when no parameter is given. Only one mode is held.
     */
    private int fMode = MODE_DEFAULT;

    @Override
    protected void doInitialize() {
        // nothing to do.
    }

    /* Specifically for SYStem.Option.DISMODE */
    @Override
    protected void parseParameters(Parameter[] parameters) throws IllegalArgumentException {
        /*
         * This command handles the SYStem.Option.DISMODE command as opposed to
         * the SYStem.Option DISMODE. As such, the single argument is not
         * prefixed by "ON" or "OFF" and should be treated differently.
         */
        if (parameters.length > 1) {
            // Accepts zero or one parameter, unlike SYStem.Option, which needs exactly two.
            // "SYStem.Option.DisMode ARM" passes, but "SYStem.Option.DisMode ARM ON" fails here.
            throw new IllegalArgumentException(MessageFormat.format("\"{0}\": Invalid number of parameters.", //$NON-NLS-1$
                new Object[] { this.toString() }));
        }

        if (parameters.length > 0) {
            // The comparison ignores case, so "thumb" selects MODE_THUMB. Each keyword must match
            // exactly, so THUMB does not match THUMBEE.
            if (parameters[0].getContent().compareToIgnoreCase(PARAMETER_AUTO) == 0) {
                fMode = MODE_AUTO;
            }
            else if (parameters[0].getContent().compareToIgnoreCase(PARAMETER_ACCESS) == 0) {
                fMode = MODE_ACCESS;
            }
            else if (parameters[0].getContent().compareToIgnoreCase(PARAMETER_ARM) == 0) {
                fMode = MODE_ARM;
            }
            else if (parameters[0].getContent().compareToIgnoreCase(PARAMETER_THUMB) == 0) {
                fMode = MODE_THUMB;
            }
            else if (parameters[0].getContent().compareToIgnoreCase(PARAMETER_THUMBEE) == 0) {
                fMode = MODE_THUMBEE;
            }
            else {
                throw new IllegalArgumentException(MessageFormat.format("\"{0}\": Unknown parameter \"{1}\".", //$NON-NLS-1$
                    new Object[] { this.toString(), parameters[0] }));
            }
        }
    }

    /**
     * Returns one of the MODE_ constants, or 0 when no option was given.
     */
    protected int getMode() {
        return fMode;
    }
}
