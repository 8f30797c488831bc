/*
 * Parses the location text of watch-style commands into a data watchpoint location.
 * validateBreakLocation keeps the raw text as the original expression. It then either records an
 * address string or splits the text into an optional file part and a variable name.
 * parseBreakpointLocation reads those fields to build a UserWatchpointLocation. An address string
 * becomes a 32-bit location at a concrete address, found through the address factory or a C
 * expression; failing that, the text is used as a symbol name.
 */
package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.engine.breakpoints.UserWatchpointLocation;
import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractWatchFindCommand extends AbstractBreakFindCommand {

    /**
     * The pattern matches an optional drive prefix such as C:\ or C:/, a file part without colons,
     * a ':' or '::' separator, and then an identifier that may contain ::, ., ->, brackets, ~ and
     * $. For example, main.c:counter gives file main.c and variable counter, and C:\src\a.c:x
     * gives file C:\src\a.c and variable x.
     */
    static final Pattern fileVariable = Pattern.compile("(?:((?:[A-Za-z]:[\\\\/])?[^:]*)(?::|::))([~]?[A-Za-z_][A-Za-z0-9:_\\$~\\.\\->\\[\\]]*)");
    protected String variableName;
    protected String orginalExpression;
    private String addressString;
    private String fileName;
    protected static final List<String> UNSUPPORTED_OPTIONS = new ArrayList<String>();
    static {
        // The default constructor rejects the if, thread and core options for watch commands.
        UNSUPPORTED_OPTIONS.add("if");
        UNSUPPORTED_OPTIONS.add("thread");
        UNSUPPORTED_OPTIONS.add("core");
    }

    public AbstractWatchFindCommand(ParsedCommand pe, ICommandHandle handle) throws DebugException {
        this(pe, handle, UNSUPPORTED_OPTIONS);
    }

    public AbstractWatchFindCommand(ParsedCommand pe, ICommandHandle handle, List<String> unsupportedOptions)
            throws DebugException {
        super(pe, handle, unsupportedOptions);
    }

    @Override
    protected void validateBreakLocation(String locSpec, IConnection connection) throws DSException {
        // Kept for the watchpoint's ORIGINAL_EXPRESSION property and for the failure message in
        // the watch command.
        orginalExpression = locSpec; 
        addressString = parseAddressString(locSpec);
        // An address string takes precedence: the method returns before variableName and fileName
        // are assigned.
        if (addressString != null) {
            return;
        }
        Matcher m = fileVariable.matcher(locSpec);
        if (m.matches()) {
            fileName = m.group(1);
            variableName = m.group(2);
        } else {
            // Text that is not in file:variable form is used whole as the variable name, and
            // fileName is not assigned.
            variableName = locSpec;
        }
    }

    @Override
    protected IUserBreakpointLocation parseBreakpointLocation(IConnection connection, DSInternalState state,
              IExecutionContext execContext) throws DebugException {
        UserWatchpointLocation location = null;
        // A variable name is checked before the address string; when neither is set, the method
        // returns null.
        if (variableName != null ) {
            location = new UserWatchpointLocation(variableName, fileName);
        } else if (addressString != null) {
            // check if it is a valid address or expression
            // we expect to get an address object or a pointer to one 
            try {
                // The text is first tried as a literal address in the current execution context;
                // success gives a fixed-address location with an assumed width of 32 bits.
                IAddress address = connection.getAddressFactory().createAddress(execContext, addressString);
                // assume 32 bits value 
                location = new UserWatchpointLocation(Collections.singleton(address), 32 );
            } catch (AddressFormatException e) {
                // If the address factory rejects the text, it is evaluated as a C expression and
                // its value is read as an address, again with 32 bits.
                try {
                    // let's try with the syntax from C 
                    IExpressionEvaluator exprEvaluator = ExpressionEvaluatorFactory.createExpressionEvaluator("C");
                    // If the expression cannot be evaluated, or the evaluator does not support it,
                    // the text becomes a symbol name with no file, and resolution happens at
                    // breakpoint creation.
                    try {
                        IExpressionValue exprValue = exprEvaluator.evaluate(addressString, connection.getSymbolContext(execContext) );
                        // find the address from value 
                        IAddress address = exprValue.readTypedAsAddress(execContext);
                        // create the data object location 
                         location = new UserWatchpointLocation(Collections.singleton(address), 32);
                    } catch (ExpressionEvalException e1) {
                        // create data object location
                        location = new UserWatchpointLocation(addressString, null);
                    } catch (UnsupportedOperationException e1) {
                        // create data object location
                        location = new UserWatchpointLocation(addressString, null);
                    }
                } catch (DSException ge) {
                    // A DSException already carries its own message and passes through unchanged;
                    // any other DebugException is wrapped with a message that quotes the address
                    // string.
                    throw ge;
                } catch (DebugException de) {
                    throw new DSException(Messages.NOT_POS_INT.format(addressString), de);
                }
            }
        }
        return (IUserBreakpointLocation) location;
    }
}
