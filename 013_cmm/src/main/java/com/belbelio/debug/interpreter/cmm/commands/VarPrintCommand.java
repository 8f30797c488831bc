/*
 * Evaluates each argument as an expression in the current execution context and prints the
 * results, either as plain CMM text or as a JSON or JCJSON document. Styling parameters are split
 * off first, and only the remaining parameters are printed. In plain mode, quoted parameters are
 * copied as literal text. In the JSON modes every parameter is evaluated, and quoted ones are
 * given no name. A DebugException stops the command, and the result holds only the error.
 */
package com.belbelio.debug.interpreter.cmm.commands;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluator;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFormatter;
import com.belbelio.debug.core.interfaces.expressions.OutputStylerConfiguration;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.CMMVariableResolver;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;
import com.belbelio.debug.interpreter.cmm.parser.Parameter;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.debug.output.OutputFormatter;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;

import java.io.CharArrayWriter;
import java.util.List;
import java.util.Map;

public class VarPrintCommand extends AbstractCMMCommand {

    private static final String JSON = "JSON";

    private static final String JCJSON = "JCJSON";

    /**
     * Set by parseOption; jcJSONEnabled takes precedence over this when both options are given.
     */
    private boolean jsonEnabled = false;

    private boolean jcJSONEnabled = false;

    private IExpressionValueFormatter formatter;

    @Override
    protected void initializeOptions(Map<String, Boolean> optionsMap) {
        super.initializeOptions(optionsMap);
        fKnownOptions.put(JSON, true);
        fKnownOptions.put(JCJSON, true);
    }

    @Override
    protected void doInitialize() {

    }

    @Override
    protected ICommandResult executeImpl(IConnection context, CMMInternalState state) throws CMMException {

        ICommandResult result = getCommandResult();
        Parameter[] params = getParameters();
        CharArrayWriter caw = new CharArrayWriter();

        IExecutionContext execContext = state.getInterpreter().getSharedState().getCurrentExecutionContext();

        // Checked before the JSON flag, so giving both options produces JCJSON output.
        if (jcJSONEnabled) {
            formatter = OutputFormatter.create(OutputFormatter.Kind.JCJSON);
        } else if (jsonEnabled) {
            formatter = OutputFormatter.create(OutputFormatter.Kind.JSON);
        } else {
            formatter = OutputFormatter.create(OutputFormatter.Kind.CMM);
        }

        try

        {
            // A new evaluator is made per run; variable names in the expressions are resolved
            // through CMMVariableResolver.
            IExpressionEvaluator evaluator = new ExpressionEvaluator(new CMMVariableResolver());

            Tuple<List<Parameter>, OutputStylerConfiguration> t = com.belbelio.debug.interpreter.cmm.commands.CMMCommandFactory.extractStylerConfiguration(params);

            formatter.setStyle(t.tb);
            // The parameters that remain after the styling options are removed; only these are
            // evaluated or printed.
            List<Parameter> realParameters = t.ta;

            if (jsonEnabled || jcJSONEnabled) {
                TupleList<String, IExpressionValue> values = new TupleList<>();

                for (Parameter p : realParameters) {
                    IExpressionValue value = evaluator.evaluate(p.getQuotedContent(), context.getSymbolContext(execContext));
                    // Quoted parameters are evaluated here too, but get a null name, while
                    // unquoted ones are named after their own text.
                    values.add(p.isQuoted() ? null : p.getContent(), value);
                }

                formatter.write(execContext, caw, values);
            } else {
                for (Parameter p : realParameters) {
                    // Literal text is appended with no separator, so a quoted label sits right
                    // next to the value that follows it.
                    if (p.isQuoted()) {
                        caw.append(p.getContent());
                        continue;
                    }

                    IExpressionValue value = evaluator.evaluate(p.getQuotedContent(), context.getSymbolContext(execContext));
                    // Each value is written straight after the previous output; this loop adds no
                    // separators itself.
                    formatter.write(execContext, caw, value, p.getContent());
                }
            }
        } catch (DebugException e) {
            // Returning here drops whatever was already written to caw, so partial output never
            // reaches the result.
            result.addError(e);
            return result;
        }

        result.addInfo(new UnlocalisedMessage(caw.toString()));
        return result;
    }

    @Override
    protected void parseOption(String option, String[] arguments) {
        if (option.equalsIgnoreCase(JSON)) {
            jsonEnabled = true;
        }
        if (option.equalsIgnoreCase(JCJSON)) {
            jcJSONEnabled = true;
        }
    }

}
