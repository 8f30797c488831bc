/*
 * Base for services bound to one execution context. It keeps both the debugger-level
 * ExecutionContext wrapper and the core execution context that wrapper holds, and it converts
 * loosely typed address arguments from Python or Java into IAddress values. The three
 * package-level parse helpers share one dispatcher that picks a conversion by argument type. They
 * differ only in the parser strategy they pass in, which calls the matching AbstractCommand method
 * with the context's symbol context.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.debug.interpreter.jython.Messages;
import com.belbelio.debug.interpreters.commands.AbstractCommand;

import java.math.BigInteger;

import org.python.core.PyInteger;
import org.python.core.PyLong;
import org.python.core.PyString;

class PerExecutionContext extends ServiceBase
{
	final ExecutionContext executionContextObject;
	final com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext executionContext;
	
	PerExecutionContext(ExecutionContext executionContextObject)
	{
		super(executionContextObject.getDebugger());
		this.executionContextObject = executionContextObject;
		// The core context is read once here, so later reassignment of the wrapper's field is not
		// seen by this service.
		this.executionContext = executionContextObject.executionContext;
	}
	
	public ExecutionContext getExecutionContext()
	{
		return executionContextObject;
	}

	/**
	 * String and PyString arguments are parsed as text, while an Address wrapper returns its
	 * IAddress without parsing. Integer, PyInteger, BigInteger and PyLong are parsed from their
	 * toString text; for example, Integer 4096 becomes "4096". Any other argument, including null
	 * or a Java Long, throws WRONG_ADDRESS_TYPE.
	 */
	private IAddress parseAddress(Object object, AddressParser parser) throws AddressFormatException, FeatureNotSupportedException, DebugException
	{
		if (object instanceof String)
		{
			return parser.parse(getConnection().getSymbolContext(executionContext), (String)object);
		}
		else if (object instanceof PyString)
		{
			return parser.parse(getConnection().getSymbolContext(executionContext), ((PyString)object).getString());
		}
		else if (object instanceof Address)
		{
			return ((Address)object).getAddress();
		}
		else if (object instanceof Integer)
		{
			return parser.parse(getConnection().getSymbolContext(executionContext), ((Integer)object).toString());
		}
		else if (object instanceof PyInteger)
		{
			return parser.parse(getConnection().getSymbolContext(executionContext), ((PyInteger)object).toString());
		}
		else if (object instanceof BigInteger)
		{
			return parser.parse(getConnection().getSymbolContext(executionContext), ((BigInteger)object).toString());
		}
		else if (object instanceof PyLong)
		{
			return parser.parse(getConnection().getSymbolContext(executionContext), ((PyLong)object).toString());
		}
		else
		{
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.WRONG_ADDRESS_TYPE);
		}
	}

	private interface AddressParser
	{
		IAddress parse(ISymbolContext context, String addrString) throws AddressFormatException, DebugException;
	}
	
	IAddress parseAddress(Object object) throws AddressFormatException, FeatureNotSupportedException, DebugException
	{
		return parseAddress(object, new AddressParser() {
			public IAddress parse(ISymbolContext context, String addrString) throws AddressFormatException
			{
				return AbstractCommand.parseAddress(context, addrString);
			}
		});
	}
	
	IAddress parseAddressOffset(Object object) throws AddressFormatException, FeatureNotSupportedException, DebugException
	{
		return parseAddress(object, new AddressParser() {
			public IAddress parse(ISymbolContext context, String addrString) throws AddressFormatException
			{
				return AbstractCommand.parseAddressOffset(context, addrString);
			}
		});
	}
	
	/**
	 * The anonymous parser captures startAddress, so the end address text is resolved relative to
	 * it.
	 */
	IAddress parseEndAddress(Object object, final IAddress startAddress) throws AddressFormatException, FeatureNotSupportedException, DebugException
	{
		return parseAddress(object, new AddressParser() {
			public IAddress parse(ISymbolContext context, String addrString) throws DebugException
			{
				return AbstractCommand.parseEndAddress(context, addrString, startAddress, true);
			}
		});
	}
}
