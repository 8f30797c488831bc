/*
 * Maps CMM command names to the classes that implement them, and splits output-styling tokens out
 * of a command's parameters. initialize() fills the inherited fCommands table with dotted,
 * mixed-case names such as "Break.Set". Each name is paired with a Class object rather than an
 * instance, and several names may share one class. The static extractStylerConfiguration does not
 * use that table. It walks a parameter array once and returns the leftover parameters together
 * with a styler configuration that holds the recognised options.
 */
package com.belbelio.debug.interpreter.cmm.commands;

import com.belbelio.debug.core.interfaces.expressions.OutputStylerConfiguration;
import com.belbelio.debug.interpreter.cmm.commands.breakcommands.BreakCommand;
import com.belbelio.debug.interpreter.cmm.commands.breakcommands.BreakDeleteCommand;
import com.belbelio.debug.interpreter.cmm.commands.breakcommands.BreakDisableCommand;
import com.belbelio.debug.interpreter.cmm.commands.breakcommands.BreakEnableCommand;
import com.belbelio.debug.interpreter.cmm.commands.breakcommands.BreakSetCommand;
import com.belbelio.debug.interpreter.cmm.commands.breakcommands.GoCommand;
import com.belbelio.debug.interpreter.cmm.commands.help.HelpCommand;
import com.belbelio.debug.interpreter.cmm.commands.register.PrintCommand;
import com.belbelio.debug.interpreter.cmm.commands.register.RegisterSetCommand;
import com.belbelio.debug.interpreter.cmm.parser.Parameter;
import com.belbelio.debug.output.CMMOutputStyler;
import com.belbelio.util.Tuple;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates command objects for different commands.
 *
 */
public class CMMCommandFactory extends AbstractCMMCommandFactory
{
    /**
     * Constructor
     */
    public CMMCommandFactory()
    {
        super("Main command factory"); //$NON-NLS-1$
    }

    /**
     * Fills fCommands with the names exactly as written, keeping their mixed capitals. Nothing
     * here checks for clashes between names, so adding a command is one more put call in the
     * matching group below.
     */
    @Override
    void initialize()
    {
        // Power-state commands, each bound to its own class.
        fCommands.put("SYStem.Up", SystemUpCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Down", SystemDownCommand.class); //$NON-NLS-1$

        // The bare "SYStem.Option" name and every sub-option listed down to FASTBREAKDETECTION are
        // all bound to the single class SystemOptionCommand.
        fCommands.put("SYStem.Option", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.TURBO", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.BigEndian", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.Resbreak", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.INTDIS", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.DBGACK", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.ShowError", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.EnReset", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.WaitReset", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.CFLUSH", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.SOFTWORD", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.TRST", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.DACR", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.MMUSPACES", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.MPU", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.AMBA", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.NODATA", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.CINV", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.SOFTLONG", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.SPLIT", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.CacheParam", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.TIDBGEN", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.EXEC", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.Alignment", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.MASKASM", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.IMASKHLL", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.ETMFIX", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.ABORTFIX", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.BUGFIX", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.MultipleFIX", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.NOIRCHECK", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.TraceStrobe", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.NoRunCheck", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.KEYCODE", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.RESTARTFIX", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.TIDEMUXFIX", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.ICEPICKONLY", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.BUGFIXV4", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.TIETMFIX", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.STEPSOFT", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.RWRDWNRecover", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.PROTECTION", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.RWRDWNRECOVERTIMEOUT", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.REALTIME", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.RisingTDO", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.DCDIRTY", SystemOptionCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.FASTBREAKDETECTION", SystemOptionCommand.class); //$NON-NLS-1$

        // These two sub-options are bound to dedicated classes instead of the shared
        // SystemOptionCommand.
        fCommands.put("SYStem.Option.DisMode", SystemOptionDisModeCommand.class); //$NON-NLS-1$
        fCommands.put("SYStem.Option.PC", SystemOptionPCCommand.class); //$NON-NLS-1$

        fCommands.put("Data.dump", DataDumpCommand.class); //$NON-NLS-1$
        fCommands.put("Data.LOAD", DataLoadCommand.class); //$NON-NLS-1$
        // The load variants use "Data.LOAD" plus a format suffix; the binary variant's class,
        // DataLoadBinaryCommand, extends DataLoadCommand.
        fCommands.put("Data.LOAD.Elf", DataLoadElfCommand.class); //$NON-NLS-1$
        fCommands.put("Data.LOAD.Binary", DataLoadBinaryCommand.class); //$NON-NLS-1$
        fCommands.put("Data.Set", DataSetCommand.class); //$NON-NLS-1$

        fCommands.put("Go", GoCommand.class); //$NON-NLS-1$

        fCommands.put("Break", BreakCommand.class); //$NON-NLS-1$
        fCommands.put("Break.Set", BreakSetCommand.class); //$NON-NLS-1$
        fCommands.put("Break.Delete", BreakDeleteCommand.class); //$NON-NLS-1$
        fCommands.put("Break.ENable", BreakEnableCommand.class); //$NON-NLS-1$
        fCommands.put("Break.DISable", BreakDisableCommand.class); //$NON-NLS-1$

        // Plain "Var" and "Var.Set" both point at VarSetCommand, so the bare group name is bound
        // to the same class as setting a variable.
        fCommands.put("Var", VarSetCommand.class); //$NON-NLS-1$
        fCommands.put("Var.Frame", VarFrameCommand.class); //$NON-NLS-1$
        fCommands.put("Var.Global", VarGlobalCommand.class); //$NON-NLS-1$
        fCommands.put("Var.Local", VarLocalCommand.class); //$NON-NLS-1$
        fCommands.put("Var.New", VarNewCommand.class); //$NON-NLS-1$
        fCommands.put("Var.Print", VarPrintCommand.class); //$NON-NLS-1$
        fCommands.put("Var.Set", VarSetCommand.class); //$NON-NLS-1$

        // "Arm.PrintSymbols" is bound to SymbolDumpCommand, a class whose name differs from the
        // command name, so a search by command name will not find it.
        fCommands.put("Register.Set", RegisterSetCommand.class); //$NON-NLS-1$
        fCommands.put("Print", PrintCommand.class); //$NON-NLS-1$
        fCommands.put("Arm.PrintSymbols", SymbolDumpCommand.class); //$NON-NLS-1$
        
        fCommands.put("Quit", QuitCommand.class); //$NON-NLS-1$

        fCommands.put("Wait", WaitCommand.class); //$NON-NLS-1$

        fCommands.put("Help", HelpCommand.class); //$NON-NLS-1$
    }
    
    /**
     * @param params parameters to process
     * @return Tuple where the first entry is a list of parameters which have not being removed, and
     * the second entry is an output styler configuration.
     */
    public static Tuple<List<Parameter>, OutputStylerConfiguration> extractStylerConfiguration(Parameter[] params)
    {
        // A fresh configuration is made on each call. With an empty params array it comes back
        // with no options added, alongside an empty list. A null array throws NullPointerException
        // when the loop reads params.length.
        OutputStylerConfiguration osc = new OutputStylerConfiguration();
        
        // Non-styler parameters keep their original order. For [A, S, B], where S is a style
        // option, the list is [A, B].
        List<Parameter> realParameters = new ArrayList<Parameter>();
        
        // Go through looking for any styler options:
        for (int i = 0; i < params.length; i++)
        {
            String paramString = params[i].toString();
            // The lookup uses the lowercased text of the parameter, but addOption receives the
            // original spelling. Matching therefore ignores the user's capitals as long as
            // styleOptions holds lowercase strings.
            if (CMMOutputStyler.styleOptions.contains(paramString.toLowerCase()))
            {
                // Styler tokens are consumed here and never reach the returned list. A token given
                // twice is passed to addOption twice.
                osc.addOption(paramString);
            }
            else
            {
                realParameters.add(params[i]);
            }
        }
        
        // The list is a new ArrayList, so the caller can change it without affecting params.
        return new Tuple<List<Parameter>, OutputStylerConfiguration>(realParameters, osc);
    }
}
