/*
 * Implements 'info address': it looks up a symbol name in the current scope and reports where each
 * match lives. validate joins the parameters into symbolName, so it must run before execute.
 * execute searches the most local DWARF scope with a variable filter first, and falls back to the
 * most local ELF scope with a definition filter only if that finds nothing. The matches are cut
 * down to the best-quality ones, and each is reported as an address, a register or unknown.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.engine.symbols.DwarfVariableFilter;
import com.belbelio.debug.core.engine.symbols.Symbol;
import com.belbelio.debug.core.engine.symbols.SymbolQuality;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.Collections;
import java.util.List;

/**
 * 'info address' command implementation.
 */
public class InfoAddress extends AbstractDSCommand {

    /**
     * Set only by validate, from all parameters joined with single spaces; for example "operator"
     * and "new" become "operator new".
     */
    private String symbolName;
    
    /**
     * Constructor
     * 
     * @param pc the command to execute (already parsed).
     * @param handle command's definition.
     */
    public InfoAddress(ParsedCommand pc, ICommandHandle handle) {
        super(pc, handle);
    }

    /**
     * Executes the command.
     * 
     * @param context the connection it should execute on.
     * @param execContext the OS execution context to execute on.
     * @param state the interpreter state.
     * @return the result of the command.
     * @throws DSException if the command execution fails in any way.
     */
    @Override
    public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DSException {
        // Info lines and errors are collected on this shared result instead of being printed
        // directly.
        ICommandResult result = getCommandResult();
        
        try {
           
            ISymbolContext symContext = state.getSymbolContext(execContext);
            ISymbolTable symtab = symContext.getSymbolTable();
            // Starts empty, so when neither scope is found the empty-result error path is taken.
            List<ISymbol> symbols = Collections.emptyList();
            
            IScopeSymbol scope = symContext.getMostLocalScopeSymbol(SymbolFilterFactory.DWARF_SCOPE_FILTER);
            if( scope != null ) {
                symbols = symtab.findSymbolsByNameInScope(symbolName, scope, DwarfVariableFilter.INSTANCE); 
            }
            
            // Also reached when no DWARF scope exists, not only when the DWARF search found no
            // match.
            if( symbols.isEmpty() ) {
                scope = symContext.getMostLocalScopeSymbol(SymbolFilterFactory.ELF_SCOPE_FILTER);
                if( scope != null ) {
                    symbols = symtab.findSymbolsByNameInScope(symbolName, scope, SymbolFilterFactory.DEFINITION_FILTER);
                }
            }
            
            // A missing symbol is reported as an error on the result and returned, not thrown.
            if( symbols.size() == 0 ) {
                DSException ge = new DSException(Messages.NO_SYMBOL_IN_CONTEXT.format(symbolName));
                result.addError(ge);
                return result;
            }
            
            symbols = SymbolQuality.getBestSymbols(symbols);
            
            for(ISymbol s : symbols) {
                IAddress address = SymbolUtil.getAddress(s, symContext);
                
                String kindName = Symbol.kindToString(s.getKind());
                
                // Without an address, a symbol with a location and a type is evaluated, but only
                // register locations produce a line; other location kinds produce nothing. A
                // symbol without a location or type is reported as unknown.
                if( address == null ) {
                    ISymbolProperties props = s.getProperties();
                    if( props.hasLocation() && props.hasType() ) {
                        
                        // only register locations are reported
                        IExpressionValue exprVal = props.getLocation(symContext, props.getType());
                        ILocation loc = exprVal.getLocation();
                        if( loc.getKind() == ILocation.LocationKind.LOCATION_REGISTER ) {
                            IRegisterName regName = loc.getRegister().getName();
                            result.addInfo(Messages.SYMBOL_DESC_REGISTER.format(s.getName(), regName.getName(), kindName));
                        }
                    }
                    else {
                        result.addInfo(Messages.SYMBOL_DESC_UNKNOWN.format(s.getName(), kindName ));
                    }
                }
                else {
                	result.addInfo(Messages.SYMBOL_DESC.format(s.getName(), address.toString(), kindName));
                }
            }
            
        } catch (DebugException e) {
            // Any DebugException raised during lookup or evaluation becomes a DSException that
            // names only the symbol, so the cause is not passed along.
            throw new DSException(Messages.FAILED_FIND_SYMBOLS.format(symbolName));
        }
            
        return result;
    }
    
    /**
     * validates that the parameters to the command are correct.
     * 
     * @param context the connection performing the validation on.    
     * @throws DSException for errors. 
     */
    @Override
    public void validate(IConnection context) throws DSException {
        List<Parameter> params = getParameters();
        // Rejects a bare 'info address' before execute can run with no name.
        if (params.size() == 0) {
            throw new DSException(Messages.MUST_SPECIFY_INFO_SYMBOL_ARG);
        } 
        
        StringBuilder b = new StringBuilder();
        // The separator stays empty for the first value, so there is no leading space.
        String separator = ""; //$NON-NLS-1$
        for (Parameter p : params) {            
            b.append(separator);
            b.append(p.getValue());
            separator = " "; //$NON-NLS-1$
        }
        
        symbolName = b.toString();
    }
}
