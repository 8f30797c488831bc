/*
 * Lists the local variables visible at the current program point and renders each as a C-style
 * declaration with its value, or writes them all as one JSON document when the JSON option is set.
 * executeImpl picks the output formatter and applies any styling parameters. printLocals then
 * starts from the innermost scope symbol and calls processScope, which visits enclosing blocks
 * before the current one and stops climbing at the first function or inlined-function scope.
 * processLocals and processVariable append name/value pairs to the shared values list in that
 * visit order, so outer variables come before inner ones, and printLocals writes the list out
 * afterwards.
 */
package com.belbelio.debug.interpreter.cmm.commands;

import com.belbelio.debug.core.engine.expreval.CTypeFormatter;
import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFormatter;
import com.belbelio.debug.core.interfaces.expressions.ITypeFormatter;
import com.belbelio.debug.core.interfaces.expressions.OutputStylerConfiguration;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.IVariableSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;
import com.belbelio.debug.interpreter.cmm.parser.Parameter;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.debug.output.OutputFormatter;
import com.belbelio.util.Platform;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;

import java.io.CharArrayWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VarLocalCommand extends AbstractCMMCommand {

    @Override
    protected void doInitialize() {}

    private static final ITypeFormatter TYPE_FORMATTER = new CTypeFormatter();

    private static final String OPTION_JSON = "JSON";

    private static final ExpressionLocationFactory EXPRESSION_LOCATION_FACTORY = new ExpressionLocationFactory();

    /**
     * Created fresh in every executeImpl call and kept in a field so printLocals can write with
     * the same instance.
     */
    private IExpressionValueFormatter formatter = null;

    /**
     * Set only by parseOption; it chooses both the formatter kind and the output layout in
     * printLocals.
     */
    private boolean json;

    /**
     * Filled by processVariable during one printLocals call and read back at the end of that call;
     * the order of entries is the visit order of the scopes.
     */
    private TupleList<String, IExpressionValue> values;

    @Override
    protected void initializeOptions(Map<String, Boolean> optionsMap) {
        super.initializeOptions(optionsMap);
        fKnownOptions.put(OPTION_JSON, true);
    }

    @Override
    protected void parseOption(String option, String[] arguments) {

        if (option.equalsIgnoreCase(OPTION_JSON)) {
            json = true;
        }

    }

    @Override
    protected ICommandResult executeImpl(IConnection context, CMMInternalState state) throws DebugException {

        Parameter[] params = getParameters();
        IExecutionContext execContext = state.getInterpreter().getSharedState().getCurrentExecutionContext();

        if (json) {
            formatter = OutputFormatter.create(OutputFormatter.Kind.JSON);
        } else {
            formatter = OutputFormatter.create(OutputFormatter.Kind.CMM);
        }

        // Only the styling part of the split is used; the rest of the parameters are ignored by
        // this command.
        Tuple<List<Parameter>, OutputStylerConfiguration> t = com.belbelio.debug.interpreter.cmm.commands.CMMCommandFactory.extractStylerConfiguration(params);
        formatter.setStyle(t.tb);

        ICommandResult result = getCommandResult();

        // A DebugException from symbol lookup or formatting is recorded as an error on the result
        // instead of being thrown, so the command still returns a result.
        try {
            result.addInfo(new UnlocalisedMessage(printLocals(context, execContext)));
        } catch (DebugException e) {
            result.addError(e);
        }

        return result;
    }

    private String printLocals(IConnection connection, IExecutionContext execContext) throws DebugException {

        // Reset on each call so a second run does not repeat the variables from the previous one.
        values = new TupleList<>();

        // The scope filter picks the innermost scope symbol around the current program address;
        // processScope handles a null result by collecting nothing, giving empty output.
        ISymbol scope = connection.getSymbolContext(execContext).getMostLocalScopeSymbol(SymbolFilterFactory.DWARF_SCOPE_FILTER);
        processScope(connection.getSymbolContext(execContext), scope);

        CharArrayWriter caw = new CharArrayWriter();

        if (!json) {

            // Text layout is "type name = value" per entry, with a comma after every entry except
            // the last and a line separator after each. For locals a and b, the line for a ends
            // with "," and the line for b does not.
            for (Iterator<Tuple<String, IExpressionValue>> i = values.iterator(); i.hasNext(); ) {
                Tuple<String, IExpressionValue> t = i.next();
                IExpressionValue v = t.tb;
                String n = t.ta;

                TYPE_FORMATTER.write(caw, v.getTypeSymbol(), n, connection.getSymbolContext(execContext), false, false);
                caw.append(" = ");
                formatter.write(execContext, caw, v, n);
                if (i.hasNext()) {
                    caw.append(",");
                }
                caw.append(Platform.LS);
            }
        } else {
            // In JSON mode the whole list goes to the formatter in one call, which also handles
            // the separators.
            formatter.write(execContext, caw, values);
        }

        return caw.toString();

    }

    /**
     * The recursion runs to the parent first, so a lexical block nested two deep inside a function
     * adds the function's locals, then the outer block's, then its own.
     */
    private void processScope(ISymbolContext symbolContext, ISymbol currentScope) throws PropertyException, DebugException {
        if (currentScope != null) {
            switch (currentScope.getKind()) {
                case SymbolKinds.FUNCTION:
                case SymbolKinds.INLINED_FUNCTION:
                    processLocals(symbolContext, currentScope);
                    break;
                case SymbolKinds.CATCH_BLOCK:
                case SymbolKinds.LEXICAL_BLOCK:
                case SymbolKinds.WITH_STATEMENT:
                    // collect the enclosing scopes' locals first
                    processScope(symbolContext, currentScope.getParentSymbol());
                    processLocals(symbolContext, currentScope);
                    break;
                // Any other kind, such as a scope outside a function, adds nothing and stops the
                // climb.
                default:
                    break;
            }
        }
    }

    private void processLocals(ISymbolContext symbolContext, ISymbol currentScope) throws DebugException {

        for (ISymbol var : currentScope.findChildSymbols(SymbolFilterFactory.VARIABLE_FILTER)) {
            processVariable(symbolContext, var.asVariableSymbol());
        }

    }

    private void processVariable(ISymbolContext symbolContext, IVariableSymbol symbol) throws PropertyException, DebugException {

        IAddress startScope = null;
        if (symbol.hasStartScope()) {
            startScope = symbol.getStartScope();
        }

        IExpressionValue value = null;
        // A start scope later than the program address means the variable is declared further on
        // in its block and is not live yet, so a "not in scope" text value is shown instead of
        // reading target memory.
        if (startScope != null && startScope.compareTo(symbolContext.getProgramAddress()) > 0) {
            value = EXPRESSION_LOCATION_FACTORY
                    .createCharArray(symbolContext, new StringBuilder("<").append(Messages.NOT_IN_SCOPE.getLocalisedValue()).append(">").toString());
        } else if (symbol.hasLocation()) {
            // Reads the value through the symbol's location description, using its declared type.
            value = symbol.getLocation(symbolContext, symbol.getType());
        } else {
            // With no location there is nothing to read, so a localised "optimised away" text
            // stands in for the value.
            value = EXPRESSION_LOCATION_FACTORY
                    .createCharArray(symbolContext,
                            new StringBuilder("<").append(com.belbelio.debug.core.engine.Messages.VALUE_OPTIMISED_AWAY_BY_COMPILER.getLocalisedValue()).append(">")
                                    .toString());
        }

        values.add(symbol.getName(), value);

    }

}
