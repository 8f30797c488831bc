/*
 * Answers questions about variables of one stack frame, where each variable is named by an
 * expression string: its member names, storage location, type, storage-class flags, and reading or
 * writing its value, plus lists of globals, locals, functions and classes. Most queries either
 * evaluate the name with a fresh ExpressionEvaluator against the frame's symbol context, or parse
 * it into an expression tree to reach the underlying symbol without evaluating it. Writes turn a
 * Python number or raw bytes into a byte array sized by the bit size of the variable's type, then
 * write it through the evaluated expression. Callers only ever get an instance wrapped in a
 * dynamic proxy whose handler is EngineTaskSubmitter.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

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
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.debug.output.SymbolFormatter;
import com.belbelio.math.Sets;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyLong;

public class VariableService extends PerStackFrame implements IVariableService {

	/**
	 * Private, so create is the only way to obtain the service.
	 */
	private VariableService(StackFrame stackFrameObject) {
		super(stackFrameObject);
	}

	/**
	 * Returns a proxy implementing IVariableService whose invocation handler is an
	 * EngineTaskSubmitter holding the real instance, so every interface call goes through that
	 * handler before reaching this object.
	 */
	static IVariableService create(StackFrame stackFrameObject){
		VariableService vs=new VariableService(stackFrameObject);
		return (IVariableService) Proxy.newProxyInstance(
				Debugger.class.getClassLoader(),
				new Class[] { IVariableService.class }, new EngineTaskSubmitter(vs));
	}
	
	@Override
	public String[] getChildren(String name) throws DebugException {
		List<String> res = new ArrayList<String>();
		ISymbol typeSymbol = getVariableExpressionValue(name).getTypeSymbol();
		// Each member of the variable's type becomes a child expression; for example "s" with
		// members a and b gives "s.a" and "s.b", while "*p" gives "(*p).a" so the member access
		// applies to the dereferenced value. A type with no members gives an empty array.
		for (ISymbol child : typeSymbol
				.findChildSymbols(SymbolFilterFactory.MEMBER_FILTER))
			if (name.trim().startsWith("*"))
				res.add("(" + name + ")." + child.getName());
			else
				res.add(name + "." + child.getName());
		return res.toArray(new String[0]);
	}

	@Override
	public String getLocation(String name) throws UnsupportedOperationException, DebugException {
		ILocation location = getVariableExpressionValue(name).getLocation();

		// Only address and register locations can be rendered as text; any other kind, such as a
		// list or piece location, reaches the default branch and throws.
		switch (location.getKind()) {
		case LOCATION_ADDRESS:
			return location.getAddress().toString();
		case LOCATION_REGISTER:
			String tableName = location.getRegister().getProperties()
					.getRegisterGroup().getName();
			String registerName = location.getRegister().getName()
					.getCanonicalName();
			// A register is qualified by its group name, so group "core" and register "r0" give
			// "core::r0", while an empty group name gives just "r0".
			String qualifiedName = tableName.isEmpty() ? registerName
					: (tableName + "::" + registerName);
			return qualifiedName;
		default:
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(com.belbelio.debug.interpreter.jython.Messages.UNSUPPORTED_LOCATION_TYPE_OF_VARIABLE); 
		}
	}

	@Override
	public String getShortName(String name) throws DebugException {
		return getVariableSymbol(name).getName();
	}

	@Override
	public String getType(String name) throws PropertyException, DebugException {
		CTypeFormatter formatter = new CTypeFormatter();
		ITypeSymbol symbol = getVariableExpressionValue(name).getTypeSymbol();
		// The type is formatted in the frame's symbol context, not in a global one.
		return formatter.formatType(symbol, getStackFrame().stackFrame
				.getSymbolContext());
	}

	@Override
	public boolean isExternal(String name) throws DebugException {
		// This and the other flag queries resolve the name through getVariableSymbol, so they only
		// accept a plain variable or a member access; any other expression throws.
		return SymbolUtil.isExternal(getStackFrame().stackFrame
				.getSymbolContext(), getVariableSymbol(name));
	}

	@Override
	public boolean isFileScopedGlobal(String name) throws DebugException {
		return SymbolUtil.isStaticGlobal(stackFrame.getSymbolContext(),
				getVariableSymbol(name));
	}

	@Override
	public boolean isLValue(String name) throws TargetException,
			PropertyException, DebugException {
		return getVariableExpressionValue(name).getLocation().isLvalue();
	}

	@Override
	public boolean isStaticLocal(String name) throws DebugException {
		return SymbolUtil.isStaticLocal(getStackFrame().stackFrame
				.getSymbolContext(), getVariableSymbol(name));
	}

	@Override
	public boolean isStaticMember(String name) throws DebugException {
		return SymbolUtil.isStaticMember(getStackFrame().stackFrame
				.getSymbolContext(), getVariableSymbol(name));
	}

	@Override
	public boolean isThis(String name) throws DebugException {
		return getVariableSymbol(name).getProperties().getThis();
	}

	@Override
	public boolean isWriteable(String name) throws TargetException,
			ExpressionEvalException, DebugException {
		IExpressionValue expressionValue = getVariableExpressionValue(name);

		// Writable means some storage can be found and, when that storage is a register, the
		// register grants write access; list and piece locations skip the register check because
		// their kind is not LOCATION_REGISTER.
		if (hasLocation(expressionValue.getLocation())
				&& (expressionValue.getLocation().getKind() != ILocation.LocationKind.LOCATION_REGISTER
						|| expressionValue.getLocation().getRegister()
								.getProperties().getWriteAccess()))
			return true;

		return false;
	}

	private boolean hasLocation(ILocation location)
			throws IllegalStateException, DebugException {
		// Searches recursively: a list or piece location counts as having a location if any nested
		// part, at any depth, is an address or a register; all other kinds give false.
		if (location.getKind() == ILocation.LocationKind.LOCATION_ADDRESS)
			return true;
		if (location.getKind() == ILocation.LocationKind.LOCATION_REGISTER)
			return true;
		if (location.getKind() == ILocation.LocationKind.LOCATION_LIST
				|| location.getKind() == ILocation.LocationKind.LOCATION_PIECE)
			for (ILocation loc : location.listLocations())
				if (hasLocation(loc))
					return true;
		return false;
	}

	private IExpressionValue getVariableExpressionValue(String name)
			throws TargetException, ExpressionEvalException, DebugException {
		// Nothing is cached, so each call evaluates the name again and reflects the current state
		// of the target.
		IExpressionEvaluator evaluator = new ExpressionEvaluator();
		return evaluator.evaluate(name,
				this.stackFrame.getSymbolContext());
	}

	private ISymbol getVariableSymbol(String name) throws DebugException {
		IExpressionTree tree;
		try {
			// The name is only parsed into a tree here, not evaluated, so this path reads no
			// target memory.
			tree = ExpressionTreeFactory.makeExpressionTree(stackFrame
					.getSymbolContext(), name, new SimpleVariableResolver(),
					true);
		} catch (ParsingException e) {
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(com.belbelio.debug.interpreter.jython.Messages.PARSING_OF_VARIABLE_EXPRESSION_FAILED.format(name)); 
		}

		ISymbol variableSymbol;
		// A bare name such as "x" is a leaf and carries its own symbol.
		if (tree.isLeaf()) {
			variableSymbol = tree.getVarSymbol();
		} else {
			switch (tree.getOperator()) {
			case MEMBER:
				// the member symbol is the second operand of the access
				Iterator<IExpressionTree> it = tree.iterator();
				// Skips the object operand so that for "s.a" the symbol of a is returned, not that
				// of s.
				it.next();
				variableSymbol = it.next().getVarSymbol();
				break;
			// Any other operator, such as indexing or dereference, is not treated as naming a
			// variable.
			default:
				variableSymbol = null;
				break;
			}
		}

		// Turns both the unsupported-operator case and a missing symbol into a single interpreter
		// exception that names the expression.
		if (variableSymbol == null)
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(com.belbelio.debug.interpreter.jython.Messages.EXPRESSION_DOES_NOT_DESCRIBE_AVARIABLE.format(name)); 

		return variableSymbol;
	}

	@Override
	public String[] getGlobals() throws TargetException, DebugException {
		// The LinkedHashSet drops repeated fully qualified names but keeps the order in which the
		// symbols were listed.
		Set<String> res = new LinkedHashSet<String>();
		Collection<ISymbol> symbols = SymbolUtil.listGlobals(executionContext,
				stackFrame.getSymbolContext());
		for (ISymbol symbol : symbols) {
			String name = new SymbolFormatter().getFullyQualifiedName(symbol);
			res.add(name);
		}
		return res.toArray(new String[0]);
	}

	@Override
	public String[] getLocals() throws TargetException, DebugException {
		List<String> res = new LinkedList<String>();
		// Locals are those visible at the frame's current program address; plain names are
		// returned and duplicates are kept.
		List<ISymbol> symbols = SymbolUtil.findLocalVariables(stackFrame
				.getSymbolContext(), stackFrame.getProgramAddress());
		for (ISymbol symbol : symbols)
			res.add(symbol.getName());
		return res.toArray(new String[0]);
	}



	@Override
	public VariableValue readValue(String name) throws DebugException {
		IExpressionValue expressionValue = getVariableExpressionValue(name);
		// The bit size travels with the typed value so that callers know the width of the
		// variable.
		int size = getBitSize(expressionValue);
		return new VariableValue(expressionValue.readTyped(executionContext),size,expressionValue);
	}

	@Override
	public void writeValue(String name, byte[] value) throws DebugException {
		// The cast to Object selects the private writeValue(String, Object); without it this call
		// would resolve to itself and recurse forever. The other overloads rely on the same cast.
		writeValue(name, (Object) value);
	}

	@Override
	public void writeValue(String name, PyInteger value) throws DebugException {
		writeValue(name, (Object) value);
	}

	@Override
	public void writeValue(String name, PyLong value) throws DebugException {
		writeValue(name, (Object) value);
	}

	@Override
	public void writeValue(String name, PyFloat value) throws DebugException {
		writeValue(name, (Object) value);
	}

	@Override
	public void writeValue(String name, Value value) throws DebugException {
		// Unwraps the Value and writes its payload.
		writeValue(name, value.getValue());
	}

	/**
	 * Bit size of the variable's type, following the underlying types until
	 * one with a known size is found.
	 * 
	 * @param expressionValue
	 *            evaluated variable
	 * @return bit size
	 * @throws TargetException
	 * @throws PropertyException
	 * @throws DebugException
	 */
	private int getBitSize(IExpressionValue expressionValue)
			throws TargetException, PropertyException, DebugException {

		ITypeSymbol typeSymbol = expressionValue.getTypeSymbol();
		// Follows the type chain until a type with its own size appears; for example, an alias
		// with no size of its own is followed to its base type, say a 32-bit integer, giving 32.
		while (!typeSymbol.hasSizeInBits() && typeSymbol.getProperties().hasType())
			typeSymbol = typeSymbol.getProperties().getType();

		IExpressionValue sizeInBits = typeSymbol.getSizeInBits(stackFrame
				.getSymbolContext());

		// The size is itself an expression value, read in the execution context and narrowed to
		// int.
		return (int) sizeInBits.readTypedAsLong(executionContext);
	}

	private void writeValue(String name, Object value) throws TargetException,
			ExpressionEvalException, DebugException {
		IExpressionValue expressionValue = getVariableExpressionValue(name);
		int bits = getBitSize(expressionValue);
		// The bit size tells ValueToBytes how many bytes to produce, so the written array matches
		// the width of the variable.
		byte[] valueBytes = ValueToBytes.valueToBytes(value, bits);
		expressionValue.writeTyped(executionContext, valueBytes);
	}

	@Override
	public String[] getFunctions() throws DebugException {
		// getVars yields a list of maps from names to symbol lists, which Sets.flatten merges into
		// a single sequence; unlike getGlobals, repeated names are not removed.
		List<Map<String, List<ISymbol>>> vars = SymbolUtil.getVars(
				executionContext, stackFrame.getSymbolContext(),
				SymbolUtil.GetVarsHelper.functionsSelector, null, null);
		List<String> result = new LinkedList<String>();
		for (ISymbol symbol : Sets.flatten(vars))
			result.add(new SymbolFormatter().getFullyQualifiedName(symbol));
		return result.toArray(new String[0]);
	}

	@Override
	public String[] getClasses() throws DebugException {
		// Same as getFunctions, except that the classes selector picks class symbols.
		List<Map<String, List<ISymbol>>> vars = SymbolUtil.getVars(
				executionContext, stackFrame.getSymbolContext(),
				SymbolUtil.GetVarsHelper.classesSelector, null, null);
		List<String> result = new LinkedList<String>();
		for (ISymbol symbol : Sets.flatten(vars))
			result.add(new SymbolFormatter().getFullyQualifiedName(symbol));
		return result.toArray(new String[0]);
	}

}
