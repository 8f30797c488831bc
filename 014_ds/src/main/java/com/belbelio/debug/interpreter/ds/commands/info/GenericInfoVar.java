/*
 * Base for info commands that print variables. printVar writes one declaration-style entry per
 * symbol: an address column from printSymbolAddress, then the type wrapped around the variable
 * name, then " = value" and a closing ";". Each instance creates its own value and type formatter,
 * and subclasses use them through printVar. getStackFrame is a static helper that walks from the
 * top frame down to the shell's current stack level.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.engine.expreval.CTypeFormatter;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.NameFilter;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFormatter;
import com.belbelio.debug.core.interfaces.expressions.ITypeFormatter;
import com.belbelio.debug.core.interfaces.stack.IStackContext;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackWalker;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.output.OutputFormatter;
import com.belbelio.io.RewindableWriter;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Base for 'info' commands that print variables.
 */
public abstract class GenericInfoVar extends AbstractDSCommand {
    
   /**
    * Matches symbols named "this" whose kind is either VARIABLE or PARAMETER, since the name
    * filter is combined with a kind filter built from those two kinds.
    */
   protected static final NameFilter THIS_POINTER_FILTER = new NameFilter("this", SymbolFilterFactory.getFilter( //$NON-NLS-1$
                         new int[]{SymbolKinds.VARIABLE, SymbolKinds.PARAMETER}) );
    
    protected Pattern regexp;
    
    /**
     * Formatter to be used to format the value of every variable.
     */
    protected final IExpressionValueFormatter valFormatter = OutputFormatter.create(OutputFormatter.Kind.DS);
    
    /**
     * Formatter to be used to format the type of every variable.
     */
    protected final ITypeFormatter typeFormatter = new CTypeFormatter();
    
    /**
     * Constructor.
     * 
     * @param pc the command to execute (already parsed).
     * @param handle command's definition.
     */
    public GenericInfoVar(ParsedCommand pc, ICommandHandle handle) {
        super(pc, handle);
    }
    
    
    /**
     * Writes no line terminator, so the caller must separate entries; a typical entry has the form
     * "<address>  <type> <name> = <value>;".
     */
    protected void printVar(ISymbolContext symbolContext, RewindableWriter rw, ISymbol symbol) throws DebugException, IOException {
        
        IExecutionContext execContext = symbolContext.getExecutionContext();

        // The address column comes first, so every entry begins with either an address or blank
        // padding.
        this.printSymbolAddress(rw, symbolContext, symbol);

        final ISymbolProperties props = symbol.getProperties();
        // The type formatter is handed the symbol's name and prints both together, so a symbol
        // without a type shows neither its name nor a value, only the address column and ";".
        if (props.hasType()) {
            //  type name variable name
            rw.append(this.typeFormatter.formatType(props.getType(), symbol.getName(), symbolContext, false, true));
        }

        // Computed whether or not the symbol has a type, but written out only when it does.
        String locVal;

        // location evaluation
        if (symbol.getProperties().hasLocation()) {

            // the value of the variable
            locVal = this.valFormatter.format(execContext, props.getLocation(symbolContext, props.getType()), symbol.getName());

        } else {

            // Marks a symbol that has no location, wrapping the localised message in angle
            // brackets in place of a value.
            locVal = '<'+Messages.VALUE_OPTIMISED_AWAY_BY_COMPILER.getLocalisedValue()+'>';
        }

        // Keeps the " = value" part tied to the type so that a typeless entry never shows a bare
        // value.
        if (props.hasType()) {
            rw.append(" = "); //$NON-NLS-1$
            rw.append(locVal);
        }

        rw.append(";"); //$NON-NLS-1$
    }

    /**
     * Without an address, writes ten spaces instead, then two more as the separator in both cases.
     */
    protected void printSymbolAddress(RewindableWriter rw, ISymbolContext symbolContext, ISymbol symbol)
            throws DebugException, IOException {
        IAddress address = SymbolUtil.getAddress(symbol, symbolContext);
        if (address != null) {
            rw.append(address.toString());
        } else {
            rw.append("          ");
        }
        rw.append("  ");
    }
    
    /**
     * return the stack frame the variable being used.
     * 
     * @param context the connection.
     * @param execContext the execution context.
     * @param state the DS shell state. 
     * @return the stack frame for the variable.
     * @throws FeatureNotSupportedException 
     * @throws DebugException 
     * @throws DSException 
     */
    public static IStackFrame getStackFrame(IConnection context, IExecutionContext execContext, DSInternalState state) throws FeatureNotSupportedException, DebugException, DSException {
        // Level 0 is the top frame and the loop below does not run; for level 2 the walk goes top,
        // then next, then next again.
        int stacklevel = state.getCurrentStackLevel();

        IStackContext sc = context.getStackContext();
        IStackWalker stacker = sc.getStackWalker();

        IStackFrame stframe = stacker.getTopStackFrame(execContext);
        
        for (int i = 1; i <= stacklevel; i++) {
            stframe = stacker.nextStackFrame(stframe);
            // Fails as soon as the walker runs out of frames, and the message names the level that
            // was asked for rather than how deep the walk got.
            if (stframe == null) {
                throw new DSException(Messages.NO_STACK_FRAME.format(stacklevel));
            }
        }
        
        return stframe;
    }
}
