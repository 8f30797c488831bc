package com.belbelio.debug.core.interfaces.expressions;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.TupleList;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.Writer;
import java.util.Map;

/**
 * A value formatter for a given expression value. 
 */
@DefaultAnnotation(value = NonNull.class)
public interface IExpressionValueFormatter {

    /**
     * Format and write the given expression value to the given writer. Optional override output formatting of the
     * expression value can be supplied.
     *
     * @param context of execution used to grab access to resources
     * @param w   stream to write to
     * @param value to format
     * @param format optional override for output format
     * @throws DebugException errors while formatting the value
     */
    void write(IExecutionContext context , Writer w, IExpressionValue value, @Nullable String format)
            throws DebugException;


    /**
     * Format and write the specified list of name/value pairs.
     *
     * @param context of execution used to grab access to resources
     * @param w stream to write to
     * @param lst tuple list to print
     * @throws DebugException errors while formatting the values
     */
    void write(IExecutionContext context, Writer w, TupleList<String, ?> lst)
            throws DebugException;


    /**
     * Format and write the specified map of name/value pairs.
     *
     * @param context of execution used to grab access to resources
     * @param w stream to write to
     * @param lst map to print
     * @throws DebugException errors while formatting the values
     */
    void write(IExecutionContext context, Writer w, Map<String, ?> lst)
            throws DebugException;


    /**
     * Format the given expression value.
     *
     * @param context of execution used to grab access to resources
     * @param value to format
     * @param format optional override for output format
     * @return formatted expression value
     * @throws DebugException errors while formatting the value
     */
    String format(IExecutionContext context, IExpressionValue value, @Nullable String format)
            throws DebugException;


    /**
     * Sets this formatters configuration.
     *
     * @param config configuration for this formatter
     */
    void setStyle(OutputStylerConfiguration config);


    /**
     * Use a different styler than the one set via
     * {@link IExpressionValueFormatter#setStyle(OutputStylerConfiguration)}.
     *
     * @param valueStyler styler to use
     */
    void setOutputValueStyler(IOutputValueStyler valueStyler);
}
