/*
 * A base class for script-facing objects tied to one execution context. It keeps both the
 * Jython-side ExecutionContext and the core context it wraps. It also turns script values into
 * core addresses. Each of parseAddress, parseAddressOffset, and parseEndAddress runs the same type
 * check on the input and turns it into text. That text goes to a different AbstractCommand parser,
 * which reads it against the context's symbol context.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.debug.interpreters.commands.AbstractCommand;

import java.math.BigInteger;

import org.python.core.PyInteger;
import org.python.core.PyLong;
import org.python.core.PyString;

/**
 * A base class that contains methods so that Objects that belong to, or work with a particular
 * ExecutionContext can use the same logic.
 */
class PerExecutionContext extends ServiceBase {

    /**The Jython owning ExecutionContext object */
    final ExecutionContext executionContextObject;
    /** The Debugger Core ExecutionContext */
    final com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext executionContext;

    /**
     * The debugger passed to the base class is taken from the context itself, so one context never
     * pairs with a different debugger.
     */
    PerExecutionContext(final ExecutionContext executionContextObject) {
       super(executionContextObject.getDebugger());
       this.executionContextObject = executionContextObject;
       // The core context is cached here because it is used for every symbol-context lookup.
       this.executionContext = executionContextObject.executionContext;
    }

    public ExecutionContext getExecutionContext() {
        return this.executionContextObject;
    }

    /**
     * Lets the three public-facing parse methods share one type check and differ only in which
     * text parser runs.
     */
    private interface AddressParser {
        IAddress parse(ISymbolContext symbolContext, String string) throws AddressFormatException, DebugException;
    }

    /**
     * Symbol names and numbers are both reduced to text and parsed against the current symbol
     * context. For example, Integer 4096 becomes "4096" and is handed to the parser. An Address
     * already holds a core address, so it is returned without parsing. Any other type, including
     * null, raises WRONG_ADDRESS_TYPE from the shared Jython messages, not from this package's
     * Messages.
     */
    private IAddress parseAddress(final Object object, final AddressParser ap)
            throws AddressFormatException, FeatureNotSupportedException, DebugException {
        if (object instanceof String) { // e.g. "main"
            // The symbol context is fetched on every call, so a symbol is resolved against the
            // connection's current state.
            return ap.parse(getConnection().getSymbolContext(executionContext), (String) object);
        } else if (object instanceof PyString) {
            return ap.parse(getConnection().getSymbolContext(executionContext), ((PyString) object).getString());
        } else if (object instanceof Address) {
            return ((Address) object).getAddress();
        } else if (object instanceof Integer) {
            return ap.parse(getConnection().getSymbolContext(executionContext), ((Integer) object).toString());
        } else if (object instanceof PyInteger) {
            return ap.parse(getConnection().getSymbolContext(executionContext), ((PyInteger) object).toString());
        } else if (object instanceof BigInteger) {
            return ap.parse(getConnection().getSymbolContext(executionContext), ((BigInteger) object).toString());
        } else if (object instanceof PyLong) {
            return ap.parse(getConnection().getSymbolContext(executionContext), ((PyLong) object).toString());
        } else if (object instanceof Value) {
            // A Value is converted to an integer and then to its decimal string, so it goes
            // through the same path as the numeric types.
            return ap.parse(getConnection().getSymbolContext(executionContext),
                    ((Value) object).__int__().__str__().asString());
        } else {
            throw JythonInterpreterExceptionFactory.createJythonInterpreterException(
                    com.belbelio.debug.interpreter.jython.Messages.WRONG_ADDRESS_TYPE);
        }
    }

    IAddress parseAddress(final Object object)
            throws AddressFormatException, FeatureNotSupportedException, DebugException {
        return parseAddress(object, new AddressParser() {

            @Override
            public IAddress parse(final ISymbolContext symbolContext, final String string) throws AddressFormatException {
                // Used for plain address expressions such as a symbol name or a number.
                return AbstractCommand.parseAddress(symbolContext, string);
            }
        });
    }

    IAddress parseAddressOffset(final Object object)
            throws AddressFormatException, FeatureNotSupportedException, DebugException {
        return parseAddress(object, new AddressParser() {

            @Override
            public IAddress parse(final ISymbolContext symbolContext, final String string) throws AddressFormatException {
                // Passes the text to AbstractCommand's offset parser instead of the plain address
                // parser.
                return AbstractCommand.parseAddressOffset(symbolContext, string);
            }
        });
    }

    IAddress parseEndAddress(final Object object, final IAddress startAddress)
            throws AddressFormatException, FeatureNotSupportedException, DebugException {
        return parseAddress(object, new AddressParser() {
            @Override
            public IAddress parse(final ISymbolContext symbolContext, final String string) throws DebugException {
                // The start address is given to the parser along with a true flag, so the end text
                // is read relative to that start.
                return AbstractCommand.parseEndAddress(symbolContext, string, startAddress, true);
            }

        });
    }
}
