/*
 * Reads, inspects and writes program variables for a Jython-facing debugger, treating each
 * variable name as an expression resolved against one stack frame's symbol context. Most queries
 * either evaluate the name with an ExpressionEvaluator to get its value, type and location, or
 * parse it into an expression tree to find the underlying symbol and ask SymbolUtil or the
 * symbol's properties. Instances are only built through createVarService, which hands callers a
 * dynamic proxy whose calls are routed through an EngineTaskSubmitter. Reads pair the typed value
 * with the type's size, and writes encode the new value to that size before writing it back.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.engine.expreval.CTypeFormatter;
import com.belbelio.debug.core.engine.expreval.ExpressionEvaluator;
import com.belbelio.debug.core.engine.expreval.IExpressionTree;
import com.belbelio.debug.core.engine.expreval.ParsingException;
import com.belbelio.debug.core.engine.expreval.SimpleVariableResolver;
import com.belbelio.debug.core.engine.expreval.antlr.ExpressionTreeFactory;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.expressions.ILocation.LocationKind;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.debug.interpreter.jython.Messages;
import com.belbelio.debug.output.SymbolFormatter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyLong;

public class VariableService extends StackFrameRegisterService implements IVariableService {

	/**
	 * Private so that the only way to get a service is through createVarService and its proxy.
	 */
	private VariableService(StackFrame stackFrame) {
		super(stackFrame);
	}

	static IVariableService createVarService(final StackFrame stackFrame) {
		VariableService vs = new VariableService(stackFrame);
		// The proxy exposes only IVariableService, and every call on it goes to the
		// EngineTaskSubmitter that wraps this instance.
		return (IVariableService)Proxy.newProxyInstance(Debugger.class.getClassLoader(),
				new Class[] { IVariableService.class },
				new EngineTaskSubmitter(vs));


	}

	@Override
	public String[] getChildren(String name) throws DebugException {
		List<String> res = new ArrayList<String>();
		// Children are the members of the evaluated value's type, as selected by MEMBER_FILTER.
		ISymbol typeSymbol = getVariableExpressionValue(name).getTypeSymbol();
		for (ISymbol child : typeSymbol.findChildSymbols(SymbolFilterFactory.MEMBER_FILTER)) {
			// A dereferenced name is wrapped in parentheses so the member access applies to the
			// pointed-to value: "*p" with child "x" gives "(*p).x", while "s" with child "x" gives
			// "s.x".
			if (name.trim().startsWith("*")) { //$NON-NLS-1$
				res.add(new StringBuilder("(").append(name).append(").").append(child.getName()).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else {
				res.add(new StringBuilder(name).append(".").append(child.getName()).toString()); //$NON-NLS-1$
			}
		}
		return res.toArray(new String[0]);
	}

	@Override
	public String getLocation(String name) throws UnsupportedOperationException, DebugException {
		ILocation location = getVariableExpressionValue(name).getLocation();
		// Only address and register locations can be turned into text; list, piece and any other
		// kind throw.
		switch (location.getKind()) {
		case LOCATION_ADDRESS:
			return location.getAddress().toString();
		case LOCATION_REGISTER:
			String tableName = location.getRegister().getProperties().getRegisterGroup().getName();
			String registerName = location.getRegister().getName().getCanonicalName();
			// A register in group "core" named "r0" becomes "core::r0", and an empty group name
			// leaves just "r0".
			String qualifiedName = tableName.isEmpty() ? registerName : tableName+"::"+registerName; //$NON-NLS-1$
			return qualifiedName;
		default:
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.UNSUPPORTED_LOCATION_TYPE_OF_VARIABLE);
		}
	}

	@Override
	public String getShortName(String name) throws DebugException {
		// The symbol comes from the parsed expression, so for "s.x" this returns the member's own
		// name rather than the whole expression.
		return getVariableSymbol(name).getName();
	}

	@Override
	public String getType(String name)
			throws PropertyException, DebugException {
		CTypeFormatter cf = new CTypeFormatter();
		ITypeSymbol symbol = getVariableExpressionValue(name).getTypeSymbol();
		return cf.formatType(symbol, getStackFrame().stackFrame.getSymbolContext());
	}

	@Override
	public boolean isExternal(String name) throws DebugException {
		return SymbolUtil.isExternal(getStackFrame().stackFrame.getSymbolContext(), getVariableSymbol(name));
	}

	@Override
	public boolean isFileScopedGlobal(String name) throws DebugException {
		return SymbolUtil.isStaticGlobal(stackFrame.getSymbolContext(), getVariableSymbol(name));
	}

	@Override
	public boolean isLValue(String name) throws TargetException, PropertyException, DebugException {
		return getVariableExpressionValue(name).getLocation().isLvalue();
	}

	@Override
	public boolean isStaticLocal(String name) throws DebugException {
		return SymbolUtil.isStaticLocal(getStackFrame().stackFrame.getSymbolContext(), getVariableSymbol(name));
	}

	@Override
	public boolean isStaticMember(String name) throws DebugException {
		return SymbolUtil.isStaticMember(getStackFrame().stackFrame.getSymbolContext(), getVariableSymbol(name));
	}

	@Override
	public boolean isThis(String name) throws DebugException {
		return getVariableSymbol(name).getProperties().getThis(); //use symbol properties to determine if variable is instance
	}

	@Override
	public boolean isWriteable(String name) throws TargetException, ExpressionEvalException, DebugException {
		IExpressionValue ev = getVariableExpressionValue(name);
		// Writable needs at least one real location, and if the top-level location is a register,
		// that register must allow write access; list and piece locations pass whenever any nested
		// part has an address or register.
		if (hasLocation(ev.getLocation()) &&
			((ev.getLocation().getKind() != LocationKind.LOCATION_REGISTER) ||
			 ev.getLocation().getRegister().getProperties().getWriteAccess())) {
			return true;
		}
		return false;
	}

	/**
	 * Walks list and piece locations recursively and succeeds on the first nested address or
	 * register; an empty list yields false.
	 */
	private boolean hasLocation(ILocation location) throws IllegalStateException, DebugException {
		if (location.getKind() == LocationKind.LOCATION_ADDRESS) {
			return true;
		}
		if (location.getKind() == LocationKind.LOCATION_REGISTER) {
			return true;
		}
		if ((location.getKind() == LocationKind.LOCATION_LIST) || (location.getKind() == LocationKind.LOCATION_PIECE)) {
			for (ILocation loc : location.listLocations()) {
				if (hasLocation(loc)) {
					return true;
				}
			}
		}
		return false;
	}

	private IExpressionValue getVariableExpressionValue(String name)
			throws TargetException, ExpressionEvalException, DebugException {
		// A new evaluator is used on every call, so each query re-evaluates the name against the
		// frame's current symbol context.
		IExpressionEvaluator ee = new ExpressionEvaluator();
		return ee.evaluate(name, stackFrame.getSymbolContext());
	}

	private ISymbol getVariableSymbol(String name) throws DebugException {
		IExpressionTree tree;
		ISymbol variableSymbol;
		try {
			tree = ExpressionTreeFactory.makeExpressionTree(stackFrame.getSymbolContext(),
				                                            name, new SimpleVariableResolver(),
				                                            true);
		}
		catch (ParsingException e) {
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.PARSING_OF_VARIABLE_EXPRESSION_FAILED.format(name));
		}
		// A leaf is a plain variable, a MEMBER node gives the member symbol, and any other
		// operator leaves the symbol null, which is reported as not describing a variable.
		if (tree.isLeaf()) {
			variableSymbol = tree.getVarSymbol();
		}
		else {
			switch (tree.getOperator()) {
			case MEMBER: {
				Iterator<IExpressionTree> it = tree.iterator();
				// Skips the first operand, the object whose member is accessed, so the second
				// operand supplies the member's symbol.
				it.next();
				variableSymbol = it.next().getVarSymbol();
				break;
			}
			default:
				variableSymbol = null;
				break;
			}
		}
		if (variableSymbol == null) {
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.EXPRESSION_DOES_NOT_DESCRIBE_AVARIABLE.format(name));
		}
		return variableSymbol;
	}

	@Override
	public String[] getGlobals() throws TargetException, DebugException {
		// The set drops globals that format to the same fully qualified name while keeping the
		// order returned by listGlobals.
		Set<String> res = new LinkedHashSet<String>();
		Collection<ISymbol> symbols = SymbolUtil.listGlobals(executionContext, stackFrame.getSymbolContext());
		for (ISymbol symbol : symbols) {
			String name = new SymbolFormatter().getFullyQualifiedName(symbol);
			res.add(name);
		}
		return res.toArray(new String[0]);
	}

	@Override
	public String[] getLocals() throws TargetException, DebugException {
		List<String> res = new LinkedList<>();
		// Only locals visible at the frame's program address are listed, by plain name and with
		// any duplicates kept.
		List<ISymbol> symbols = SymbolUtil.findLocalVariables(stackFrame.getSymbolContext(), stackFrame.getProgramAddress());
		for (ISymbol symbol : symbols) {
			res.add(symbol.getName());
		}
		return res.toArray(new String[0]);
	}

	@Override
	public VariableValue readValue(String name) throws DebugException {
		IExpressionValue ev = getVariableExpressionValue(name);
		// The size comes from the value's type symbol, not from the value that is read.
		int size = getBitSize(ev);
		return new VariableValue(ev.readTyped(executionContext), size, ev);
	}

	@Override
	public void writeValue(String name, byte[] value)
			throws DebugException {
		// Casting to Object selects the private writeValue below, which every public overload
		// funnels into.
		writeValue(name, (Object)value);
	}

	@Override
	public void writeValue(String name, PyInteger value)
			throws DebugException {
		writeValue(name, (Object)value);
	}

	@Override
	public void writeValue(String name, PyLong value)
			throws DebugException {
		writeValue(name, (Object)value);
	}

	@Override
	public void writeValue(String name, PyFloat value)
            throws DebugException {
	    writeValue(name, (Object)value);
	}

    @Override
	public void writeValue(String name, VariableValue value)
			throws DebugException {
		// Writes back the value held inside a VariableValue, such as one previously returned by
		// readValue.
		writeValue(name, value.getValue());
	}

    private int getBitSize(IExpressionValue ev) throws TargetException, PropertyException, DebugException {
    	// The size returned by SymbolUtil is narrowed to int by the cast.
    	return (int)SymbolUtil.getSymbolSize(ev.getTypeSymbol(), stackFrame.getSymbolContext());
    }

	private void writeValue(String name, Object value)
			throws TargetException, ExpressionEvalException, DebugException {
		// The name is evaluated again on each write, so the target location reflects the frame at
		// the time of writing.
		IExpressionValue var = getVariableExpressionValue(name);
		int bits = getBitSize(var);
		// The value is encoded into bytes sized by the variable's type, so the same input can give
		// different bytes for variables of different sizes.
		byte[] val = ValueToBytes.valueToBytes(value, bits);
		var.writeTyped(executionContext, val);
	}

}
