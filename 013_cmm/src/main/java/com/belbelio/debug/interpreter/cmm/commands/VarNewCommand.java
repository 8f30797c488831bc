/*
 * Declares a new interpreter variable of the target's int type by adding a variable symbol to an
 * interpreter-unit scope under the symbol table's root. executeImpl requires exactly one
 * parameter, used as the name, and a symbol context for the current execution context.
 * createInternalVar finds or creates the container scope and registers the symbol with a location
 * description that builds a 32-bit value holding zero on first evaluation. Later evaluations of
 * that description return the same value object, so all reads and writes of the variable go
 * through one storage.
 */
package com.belbelio.debug.interpreter.cmm.commands;

import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.MutableLocationValue;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.symbols.ILocationDescription;
import com.belbelio.debug.core.interfaces.symbols.IRootSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFactory;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVariableSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;
import com.belbelio.debug.interpreter.cmm.parser.Parameter;
import com.belbelio.util.ByteManipulator;

import java.util.List;

public class VarNewCommand extends AbstractCMMCommand {

    @Override
    protected void doInitialize() {

    }

    @Override
    protected ICommandResult executeImpl(IConnection context, CMMInternalState state) {

        ICommandResult result = getCommandResult();

        IExecutionContext execContext = state.getInterpreter().getSharedState().getCurrentExecutionContext();

        try {
            Parameter[] params = getParameters();
            // Both no parameters and extra parameters are rejected with the same message.
            if (params.length != 1) {
                throw new CMMException(Messages.BAD_NEW_VAR_COMMAND);
            }

            // UnsupportedOperationException is not a DebugException, so it is not caught below and
            // leaves executeImpl to the caller.
            if (context.getSymbolContext(execContext) == null) {
                throw new UnsupportedOperationException("no Symbol Context could be found");
            }

            ISymbolContext symContext = context.getSymbolContext(execContext);

            // The parameter text is taken as the variable name as-is.
            createInternalVar(symContext, params[0].toString());

        } catch (DebugException e) {
            result.addError(e);
        }
        return result;
    }

    private void createInternalVar(ISymbolContext symContext, String varName) throws DebugException {

        ISymbolFactory symbolFactory = symContext.getSymbolTable().getSymbolFactory();
        IRootSymbol rootSymbol = symContext.getSymbolTable().getRootSymbol();

        IScopeSymbol interpreterVarContainer = getInterpreterVarContainer(symbolFactory, rootSymbol);

        ITypeSymbol intSymbol = SymbolUtil.findBaseTypeSymbol(symContext.getSymbolTable(), "int"); //$NON-NLS-1$

        ILocationDescription location = new ILocationDescription() {
            // One cache per created variable, since a new anonymous description is made on each
            // createInternalVar call.
            private IExpressionValue cached = null;

            @Override
            public IExpressionValue evaluate(ISymbolContext context, ITypeSymbol type) throws DebugException, TargetException {
                if (cached == null) {
                    // The initial bytes come from the int 0, so a new variable reads as zero until
                    // it is assigned.
                    ILocation loc = new MutableLocationValue(32, 32, 0, ByteManipulator.bytesFromInt(0));

                    cached = new ExpressionValue(symContext, intSymbol, loc) {

                        @Override
                        public boolean isDynamicallyTyped() throws DebugException {
                            return true;
                        }

                    };
                }
                return cached;
            }
        };

        // The container, name and int type are all fixed here; the value only comes into being
        // when the location is first evaluated.
        IVariableSymbol symbol = symbolFactory.createVariableSymbol(interpreterVarContainer, varName, intSymbol, location);

        symbol.setExternal(true);
    }

    /**
     * Reuses the first interpreter-unit child of the root, so after the first call every variable
     * created by this command shares one container; the container is created only when none exists
     * yet.
     */
    private IScopeSymbol getInterpreterVarContainer(ISymbolFactory factory, IScopeSymbol rootSymbol) throws DebugException {
        // search for the correct submodule
        List<ISymbol> symbols = rootSymbol.findChildSymbols(SymbolFilterFactory.getFilter(SymbolKinds.INTERPRETER_UNIT));
        if (symbols == null || symbols.size() == 0)
            return factory.createInterpreterUnitSymbol(rootSymbol, "DS var container"); //$NON-NLS-1$
        return symbols.get(0).asScopeSymbol();
    }
}
