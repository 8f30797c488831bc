/*
 * Evaluates one expression built from all the parameters and reports the resulting value. The
 * parameters are joined without separators and evaluated with the symbol context of the current
 * execution context, or with a null context when there is none. The inherited isOutputJSON decides
 * the layout. JSON output names the value after the expression text, and plain output is the
 * expression text followed by " = " and the formatted value.
 */
package com.belbelio.debug.interpreter.cmm.commands;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluator;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFormatter;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.CMMVariableResolver;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;
import com.belbelio.debug.interpreter.cmm.parser.Parameter;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.debug.output.OutputFormatter;

import java.io.CharArrayWriter;
import java.util.Map;

public class VarSetCommand extends AbstractCMMCommand {

    /**
     * Replaced on each executeImpl call according to isOutputJSON.
     */
    private IExpressionValueFormatter formatter;

    @Override
    protected void doInitialize() {

    }

    @Override
    protected void initializeOptions(Map<String, Boolean> optionsMap) {
        super.initializeOptions(optionsMap);
        fKnownOptions.put("JSON", true);
    }

    @Override
    public ICommandResult executeImpl(IConnection context, CMMInternalState state) throws CMMException {

        IExecutionContext execContext = state.getInterpreter().getSharedState().getCurrentExecutionContext();

        if (isOutputJSON()) {
            formatter = OutputFormatter.create(OutputFormatter.Kind.JSON);
        } else {
            formatter = OutputFormatter.create(OutputFormatter.Kind.CMM);
        }

        ICommandResult result = getCommandResult();

        try {
            Parameter[] parameters = getParameters();

            IExpressionEvaluator evaluator = new ExpressionEvaluator(new CMMVariableResolver());
            StringBuilder builder = new StringBuilder();
            // No separator is inserted, so the parameters "x", "=", "5" give the expression "x=5".
            for (Parameter p : parameters) {

                builder.append(p.getContent());
            }

            IExpressionValue value = null;

            // Stays null when the connection has no symbol context, and the evaluator receives
            // null in that case.
            ISymbolContext symContext = null;

            if (context.getSymbolContext(execContext) != null) {
                symContext = context.getSymbolContext(execContext);
            }

            value = evaluator.evaluate(builder.toString(), symContext);

            if (isOutputJSON()) {
                CharArrayWriter writer = new CharArrayWriter();
                // The joined expression text is passed as the name, so the JSON entry is keyed by
                // what the user typed.
                formatter.write(execContext, writer, value, builder.toString());
                result.addInfo(new UnlocalisedMessage(writer.toString()));
                return result;
            } else {
                CharArrayWriter writer = new CharArrayWriter();
                // No name is passed here because the expression text is put in front by hand on
                // the next lines.
                formatter.write(execContext, writer, value, null);
                builder.append(" = "); //$NON-NLS-1$
                builder.append(writer.toString());
                result.addInfo(new UnlocalisedMessage(builder.toString()));
                return result;

            }

        } catch (DebugException e) {
            // Evaluation or formatting failures are recorded as errors on the result, which is
            // then returned without any info message.
            result.addError(e);
        }

        return result;
    }
}
