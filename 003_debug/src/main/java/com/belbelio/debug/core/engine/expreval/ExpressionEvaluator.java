/*
 * Evaluates debugger expressions given as text against a symbol context. ExpressionTreeFactory
 * parses a string into an IExpressionTree, using the resolver held here. The tree is then walked
 * recursively: a leaf becomes a LeafOperation, and an interior node has its children evaluated
 * first, then combined by a NumericOperation picked from the node's operator. That operation's
 * apply builds the result using the ExpressionLocationFactory created in the constructor. A parse
 * failure surfaces either as the DebugException carried inside the ParsingException or as a new
 * ExpressionEvalException holding the parser message.
 */
package com.belbelio.debug.core.engine.expreval;

import com.belbelio.debug.core.engine.expreval.antlr.ExpressionTreeFactory;
import com.belbelio.debug.core.engine.expreval.ops.AdditionOperation;
import com.belbelio.debug.core.engine.expreval.ops.AddressOfOperation;
import com.belbelio.debug.core.engine.expreval.ops.AddressSpaceCastOperation;
import com.belbelio.debug.core.engine.expreval.ops.AggregateOperation;
import com.belbelio.debug.core.engine.expreval.ops.AndOperation;
import com.belbelio.debug.core.engine.expreval.ops.ArrayIndexOperation;
import com.belbelio.debug.core.engine.expreval.ops.BooleanOperation;
import com.belbelio.debug.core.engine.expreval.ops.BoundCheckOperation;
import com.belbelio.debug.core.engine.expreval.ops.CastOperation;
import com.belbelio.debug.core.engine.expreval.ops.DereferenceOperation;
import com.belbelio.debug.core.engine.expreval.ops.DivisionOperation;
import com.belbelio.debug.core.engine.expreval.ops.EqualsOperation;
import com.belbelio.debug.core.engine.expreval.ops.ExclusiveOrOperation;
import com.belbelio.debug.core.engine.expreval.ops.FunctionOperation;
import com.belbelio.debug.core.engine.expreval.ops.GreaterThanOperation;
import com.belbelio.debug.core.engine.expreval.ops.GreaterThanOrEqualOperation;
import com.belbelio.debug.core.engine.expreval.ops.ImplicitDereferenceOperation;
import com.belbelio.debug.core.engine.expreval.ops.InclusiveOrOperation;
import com.belbelio.debug.core.engine.expreval.ops.LeafOperation;
import com.belbelio.debug.core.engine.expreval.ops.LessThanOperation;
import com.belbelio.debug.core.engine.expreval.ops.LessThanOrEqualOperation;
import com.belbelio.debug.core.engine.expreval.ops.MatchOperation;
import com.belbelio.debug.core.engine.expreval.ops.MemberOperation;
import com.belbelio.debug.core.engine.expreval.ops.MinusOperation;
import com.belbelio.debug.core.engine.expreval.ops.ModulusOperation;
import com.belbelio.debug.core.engine.expreval.ops.MultiplicationOperation;
import com.belbelio.debug.core.engine.expreval.ops.NegateOperation;
import com.belbelio.debug.core.engine.expreval.ops.NotEqualsOperation;
import com.belbelio.debug.core.engine.expreval.ops.NumericOperation;
import com.belbelio.debug.core.engine.expreval.ops.PointerToMemberOperation;
import com.belbelio.debug.core.engine.expreval.ops.PointerToMemberPointerOperation;
import com.belbelio.debug.core.engine.expreval.ops.PostfixDecrementOperation;
import com.belbelio.debug.core.engine.expreval.ops.PostfixIncrementOperation;
import com.belbelio.debug.core.engine.expreval.ops.PrefixDecrementOperation;
import com.belbelio.debug.core.engine.expreval.ops.PrefixIncrementOperation;
import com.belbelio.debug.core.engine.expreval.ops.ScopeSolutionOperation;
import com.belbelio.debug.core.engine.expreval.ops.ShiftLeftOperation;
import com.belbelio.debug.core.engine.expreval.ops.ShiftRightOperation;
import com.belbelio.debug.core.engine.expreval.ops.SubtractionOperation;
import com.belbelio.debug.core.engine.expreval.ops.assign.AssignAddOperation;
import com.belbelio.debug.core.engine.expreval.ops.assign.AssignAndOperation;
import com.belbelio.debug.core.engine.expreval.ops.assign.AssignDivideOperation;
import com.belbelio.debug.core.engine.expreval.ops.assign.AssignExclusiveOrOperation;
import com.belbelio.debug.core.engine.expreval.ops.assign.AssignInclusiveOrOperation;
import com.belbelio.debug.core.engine.expreval.ops.assign.AssignModulusOperation;
import com.belbelio.debug.core.engine.expreval.ops.assign.AssignMultiplyOperation;
import com.belbelio.debug.core.engine.expreval.ops.assign.AssignOperation;
import com.belbelio.debug.core.engine.expreval.ops.assign.AssignShiftLeftOperation;
import com.belbelio.debug.core.engine.expreval.ops.assign.AssignShiftRightOperation;
import com.belbelio.debug.core.engine.expreval.ops.assign.AssignSubtractOperation;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.expressions.INativeFunction;
import com.belbelio.debug.core.interfaces.expressions.IVariableResolver;
import com.belbelio.debug.core.interfaces.symbols.IFieldSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.ByteManipulator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stateless across calls apart from the two final fields set in the constructor, so one instance
 * can evaluate many expressions; each call starts a fresh parse and tree walk.
 */
public class ExpressionEvaluator implements IExpressionEvaluator {

	/**
	 * Handed to ExpressionTreeFactory on every parse (both evaluate-by-string and evaluateType),
	 * so it decides how names in the text are bound while the tree is built.
	 */
	private final IVariableResolver resolver;
	/**
	 * Created once per evaluator and passed down through the whole recursive walk; every
	 * operation's apply and the sizeof result are built through it.
	 */
	private final IExpressionValueFactory expressionValueFactory;

	/**
	 * The value factory is always an ExpressionLocationFactory here; only the resolver can be
	 * chosen by the caller.
	 */
	public ExpressionEvaluator(IVariableResolver resolver) {
		this.resolver = resolver;
		this.expressionValueFactory = new ExpressionLocationFactory();
	}

	/**
	 * Convenience constructor that delegates with a SimpleVariableResolver, so the resolver field
	 * is never left unset by this path.
	 */
	public ExpressionEvaluator() {
		this(new SimpleVariableResolver());
	}

	/**
	 * Interface entry point; it always permits side effects, so assignments and increments in the
	 * text are allowed unless the three-argument overload is used with false.
	 */
	@Override
	public IExpressionValue evaluate(String expression, ISymbolContext context)
			throws DebugException, TargetException, ExpressionEvalException {
		return evaluate(expression, context, true);
	}

	/**
	 * @param expression
	 *            The expression to evaluate.
	 * @param context
	 *            The symbol context in which to perform the evaluation.
	 * @param allowSideEffects
	 *            If true, side effects will be permitted.
	 * @return The result of the expression evaluation.
	 * @throws DebugException
	 * @throws TargetException
	 * @throws ExpressionEvalException
	 */
	public IExpressionValue evaluate(String expression, ISymbolContext context, boolean allowSideEffects)
			throws DebugException, TargetException, ExpressionEvalException {

		// Parsing and evaluation share one try block, but only ParsingException is caught;
		// exceptions thrown while evaluating the tree propagate to the caller unchanged.
		try {

			// The side-effect flag goes to the tree factory rather than to the evaluation below,
			// so any restriction on side effects is applied while the tree is built.
			IExpressionTree tree = ExpressionTreeFactory.makeExpressionTree(context, expression, resolver,
					allowSideEffects);
			return evaluate(tree, context);

		}
		catch (ParsingException e) {
			// A parse failure that carries a DebugException is rethrown as that exception, keeping
			// its type for the caller; otherwise the parser message is wrapped in an
			// ExpressionEvalException.
			if (e.getDebugException() != null) {
				throw e.getDebugException();
			}
			throw new ExpressionEvalException(Messages.FAILED_PARSE.format(e.getMessage()));
		}

	}

	/**
	 * Evaluate the type of an expression.
	 * 
	 * @param expression
	 *            The expression to evaluate.
	 * @param context
	 *            The symbol context in which to perform the evaluation.
	 * @return The type of the result of the expression.
	 * @throws DebugException
	 * @throws TargetException
	 * @throws ExpressionEvalException
	 */
	public ITypeSymbol evaluateType(String expression, ISymbolContext context)
			throws DebugException, TargetException, ExpressionEvalException {
		// Same parse and error mapping as evaluate, but the tree is only asked for its type and is
		// never passed to evaluate, so no operation's apply runs here.
		try {
			// Side effects are passed as true unconditionally when building the tree for a type
			// query.
			IExpressionTree tree = ExpressionTreeFactory.makeExpressionTree(context, expression, resolver, true);
			return tree.getType();

		}
		catch (ParsingException e) {
			if (e.getDebugException() != null) {
				throw e.getDebugException();
			}
			throw new ExpressionEvalException(Messages.FAILED_PARSE.format(e.getMessage()));
		}

	}

	/**
	 * Public entry for an already built tree; it binds the instance's value factory and starts the
	 * recursion.
	 */
	public IExpressionValue evaluate(IExpressionTree node, ISymbolContext context)
			throws TargetException, DebugException, ExpressionEvalException {
		return evaluate(node, expressionValueFactory, context);

	}

	/**
	 * Recursive core: children are evaluated before their parent, and a subtree skipped by a
	 * short-circuit or conditional branch is never evaluated at all. Most cases pick an operation
	 * and break to the shared apply at the end, while COMMA, HOOK and SIZEOF return their values
	 * directly.
	 */
	private IExpressionValue evaluate(IExpressionTree node, IExpressionValueFactory expressionValueFactory,
			ISymbolContext context) throws TargetException, DebugException, ExpressionEvalException {

		// Fetched once per node because only the truth tests (conditional, logical and, or and
		// not) need it to read operand bytes.
		IExecutionContext execContext = context.getExecutionContext();

		// An AGGREGATE node is excluded even when it is a leaf, so an aggregate with no elements
		// still goes through AggregateOperation with an empty list rather than LeafOperation.
		if (node.isLeaf() && node.getOperator() != ExpressionAtomType.AGGREGATE) {
			NumericOperation operation = new LeafOperation(node);
			return operation.apply(expressionValueFactory, context);
		}

		NumericOperation operation;
		Iterator<IExpressionTree> children;
		IExpressionValue left;
		IExpressionValue right;

		switch (node.getOperator()) {

		// Evaluates every child left to right for its effects and keeps only the last value; a
		// comma node with no children would return null.
		case COMMA:
			IExpressionValue result = null;
			children = node.iterator();
			while (children.hasNext()) {
				left = evaluate(children.next(), expressionValueFactory, context);
				result = left;
			}
			return result;

		// Expects three children: condition, true branch, false branch. Only the chosen branch is
		// evaluated, so side effects in the other branch never happen.
		case HOOK:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			if (isTrue(left, execContext)) {
				right = evaluate(children.next(), expressionValueFactory, context);
			}
			else {
				// Advances past the true branch without evaluating it, so the next call lands on
				// the false branch.
				children.next();
				right = evaluate(children.next(), expressionValueFactory, context);
			}
			return right;

		// Logical or: the result is a fresh boolean, not either operand's value. For "a || b" with
		// a nonzero, b is never evaluated.
		case LOR:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			boolean value = isTrue(left, execContext);
			// note, if the first condition was true, there's no need to know if 
			// the second condition is true.. the result is true.
			if (!value) {
				right = evaluate(children.next(), expressionValueFactory, context);
				value = isTrue(right, execContext);
			}

			operation = new BooleanOperation(value);
			break;

		// Logical and mirrors the or case. For "0 && f()" the right child is skipped and the
		// result is false.
		case LAND:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			value = isTrue(left, execContext);
			// if the left was false, there's no need to determine if the right is true. It isn't.
			if (value) {
				right = evaluate(children.next(), expressionValueFactory, context);
				value = isTrue(right, execContext);
			}
			operation = new BooleanOperation(value);
			break;

		// Bitwise operators evaluate both sides unconditionally, left before right, and pass the
		// node's own type as the result type, unlike the comparisons below.
		case OR:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new InclusiveOrOperation(node.getType(), left, right);
			break;

		case XOR:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new ExclusiveOrOperation(node.getType(), left, right);
			break;

		case AND:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new AndOperation(node.getType(), left, right);
			break;

		// Comparisons take no result type. Java evaluates constructor arguments left to right, so
		// the left child is still evaluated before the right.
		case NE:
			children = node.iterator();
			operation = new NotEqualsOperation(evaluate(children.next(), expressionValueFactory, context),
					evaluate(children.next(), expressionValueFactory, context));
			break;

		case LT:
			children = node.iterator();
			operation = new LessThanOperation(evaluate(children.next(), expressionValueFactory, context),
					evaluate(children.next(), expressionValueFactory, context));
			break;

		case LE:
			children = node.iterator();
			operation = new LessThanOrEqualOperation(evaluate(children.next(), expressionValueFactory, context),
					evaluate(children.next(), expressionValueFactory, context));
			break;

		case EQ:
			children = node.iterator();
			operation = new EqualsOperation(evaluate(children.next(), expressionValueFactory, context),
					evaluate(children.next(), expressionValueFactory, context));
			break;

		case GE:
			children = node.iterator();
			operation = new GreaterThanOrEqualOperation(evaluate(children.next(), expressionValueFactory, context),
					evaluate(children.next(), expressionValueFactory, context));
			break;

		case GT:
			children = node.iterator();
			operation = new GreaterThanOperation(evaluate(children.next(), expressionValueFactory, context),
					evaluate(children.next(), expressionValueFactory, context));
			break;

		// Shifts follow the same pattern as the other binary arithmetic cases: both operands
		// first, then the node type as result type.
		case LSHIFT:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new ShiftLeftOperation(node.getType(), left, right);
			break;

		case RSHIFT:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new ShiftRightOperation(node.getType(), left, right);
			break;

		case ADD:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new AdditionOperation(node.getType(), left, right);
			break;

		case SUBTRACT:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new SubtractionOperation(node.getType(), left, right);
			break;

		case MULTIPLY:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new MultiplicationOperation(node.getType(), left, right);
			break;

		case DIVIDE:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new DivisionOperation(node.getType(), left, right);
			break;

		// Only the single operand child is evaluated; the dereference itself happens in the
		// operation's apply.
		case DEREF:
			children = node.iterator();
			IExpressionTree child = children.next();
			left = evaluate(child, expressionValueFactory, context);

			operation = new DereferenceOperation(left, false);
			break;

		// Only the first child is used; the address-of node is treated as unary.
		case ADDRESSOF:
			child = node.iterator().next();

			// Stays null when the child is not a variable, and AddressOfOperation then receives a
			// null symbol.
			ISymbol variable = null;
			operation = null;

			// For a variable whose underlying type is an lvalue or rvalue reference and whose
			// symbol has a location, the address comes straight from the symbol's location
			// computed in this context, skipping evaluation of the child.
			if (child.isVariable()) {

				ITypeSymbol childType = child.getType().getUnderlyingType();
				variable = child.getVarSymbol();

				if ((childType.getKind() == SymbolKinds.REFERENCE_TYPE || childType.getKind() == SymbolKinds.RVALUE_REFERENCE_TYPE)
						&& variable.getProperties().hasLocation()) {

					// we can define the address without ever evaluating the child
					operation = new AddressOfOperation(variable.getProperties().getLocation(context, childType), variable);
				}

			}

			// Any other case (non-variable, non-reference, or reference without a location)
			// evaluates the child and takes the address of the resulting value.
			if (operation == null) {
				left = evaluate(child, expressionValueFactory, context);
				operation = new AddressOfOperation(left, variable);
			}

			break;

		// The right child is not evaluated; only its variable symbol is used, converted to a field
		// symbol, and applied to the evaluated left value.
		case MEMBER:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			IFieldSymbol rightField = children.next().getVarSymbol().asFieldSymbol();
			operation = new MemberOperation(left, rightField);
			break;

		case SCOPERESOLUTION:
			children = node.iterator();
			// The first child is the scope qualifier and is skipped; only the second child's value
			// reaches the operation.
			children.next(); // don't need the first one..
			left = evaluate(children.next(), expressionValueFactory, context);
			operation = new ScopeSolutionOperation(left);
			break;

		// Both pointer-to-member forms evaluate the object side and the member side before the
		// operation combines them.
		case PTRTOMEMBER:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new PointerToMemberOperation(left, right);
			break;

		case PTRTOMEMBERPOINTER:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new PointerToMemberPointerOperation(left, right);
			break;

		// Increment and decrement cases evaluate the operand and leave the read-modify-write to
		// the operation's apply; the prefix and postfix forms differ only in which operation class
		// is chosen.
		case POSTINC:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			operation = new PostfixIncrementOperation(left);
			break;

		case POSTDEC:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			operation = new PostfixDecrementOperation(left);
			break;

		case INC:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			operation = new PrefixIncrementOperation(left);
			break;

		case DEC:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			operation = new PrefixDecrementOperation(left);
			break;

		case NEGATE:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			operation = new NegateOperation(left);
			break;

		// The result is a new boolean, the inverse of the truth test. An operand whose bytes are
		// all zero yields true.
		case NOT:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);

			operation = new BooleanOperation(!isTrue(left, execContext));
			break;

		// Sizes here are handled in bits. A variable operand is evaluated and its location size
		// used, while a type operand is measured through SymbolUtil without reading the target.
		case SIZEOF:
			children = node.iterator();
			child = children.next();
			int bitSize;

			if (child.isVariable()) {
				left = evaluate(child, expressionValueFactory, context);
				bitSize = (int) left.getLocation().getSize();

			}
			else {
				ITypeSymbol type = child.getType();
				bitSize = (int) SymbolUtil.getSymbolSize(type, context);
			}

			// Rounds bits up to whole bytes. For example, 12 bits gives 12 / 8 = 1 plus 1 for the
			// remainder, so 2; 32 bits gives exactly 4.
			int size = bitSize / 8 + (bitSize % 8 == 0 ? 0 : 1);

			// the size is returned as an int.
			ITypeSymbol intType = SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "int");
			// Returned directly instead of through an operation: a 32-bit value of the base type
			// named "int", built from the four bytes of the computed size.
			return expressionValueFactory.createValueLocation(context, intType, 32, 32, 0,
					ByteManipulator.bytesFromInt(size));

		case MINUS:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			operation = new MinusOperation(left);
			break;

		// Only the first child is evaluated; the bound to check against is taken from the node's
		// type.
		case BOUNDS_CHECK:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			operation = new BoundCheckOperation(left, node.getType());
			break;

		// The target type comes from the cast node's own type, not from a child; only the
		// expression being cast is evaluated.
		case CAST:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			operation = new CastOperation(node.getType(), left);
			break;

		// Every child is an argument, evaluated in order into the list before the native function
		// runs, so all argument side effects happen even if the call later fails.
		case FUNCTION:
			INativeFunction function = node.getFunction();
			List<IExpressionValue> args = new ArrayList<IExpressionValue>();

			for (IExpressionTree operand : node) {
				args.add(evaluate(operand, expressionValueFactory, context));
			}

			operation = new FunctionOperation(function, args);
			break;

		// The address-space name is read from the node's variable name, and the node's type is
		// passed alongside the single evaluated operand.
		case ADDRESS_SPACE_CAST:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			operation = new AddressSpaceCastOperation(node.getVarName(), node.getType(), left);
			break;

		// The pattern side is not evaluated; its literal text is passed as a string. The boolean
		// flag is the only difference between match and doesn't-match.
		case MATCH:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			String rightString = children.next().getLiteralText();
			operation = new MatchOperation(left, rightString, true);
			break;

		case DOESNTMATCH:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			rightString = children.next().getLiteralText();
			operation = new MatchOperation(left, rightString, false);
			break;

		// All assignment forms evaluate the target before the source value; writing the result
		// back to the target is left to the operation's apply.
		case ASSIGN:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new AssignOperation(left, right);
			break;

		case ASSIGNADD:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new AssignAddOperation(left, right);
			break;

		case ASSIGNSUBTRACT:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new AssignSubtractOperation(left, right);
			break;

		case ASSIGNMULTIPLY:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new AssignMultiplyOperation(left, right);
			break;

		case ASSIGNDIVIDE:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new AssignDivideOperation(left, right);
			break;

		case ASSIGNMODULUS:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new AssignModulusOperation(left, right);
			break;

		case ASSIGNLSHIFT:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new AssignShiftLeftOperation(left, right);
			break;

		case ASSIGNRSHIFT:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new AssignShiftRightOperation(left, right);
			break;

		case ASSIGNAND:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new AssignAndOperation(left, right);
			break;

		case ASSIGNXOR:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new AssignExclusiveOrOperation(left, right);
			break;

		case ASSIGNOR:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new AssignInclusiveOrOperation(left, right);
			break;

		// A single operand is evaluated and wrapped by ImplicitDereferenceOperation.
		case IMPLICIT_REFERENCE:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			operation = new ImplicitDereferenceOperation(left);
			break;

		// Modulus follows the same pattern as the other binary arithmetic cases, with the node
		// type as result type.
		case MODULUS:
			children = node.iterator();
			left = evaluate(children.next(), expressionValueFactory, context);
			right = evaluate(children.next(), expressionValueFactory, context);
			operation = new ModulusOperation(node.getType(), left, right);
			break;

		// The braces scope the array and index locals to this case. The array side is evaluated
		// before the index, and the node type is the element result type.
		case SQUARE_LEFT: {
			children = node.iterator();
			IExpressionValue array = evaluate(children.next(), expressionValueFactory, context);
			IExpressionValue index = evaluate(children.next(), expressionValueFactory, context);
			operation = new ArrayIndexOperation(array, index, node.getType());
			break;
		}

		// Elements go through the public two-argument evaluate, which uses the instance's value
		// factory field rather than the factory parameter of this call.
		case AGGREGATE:
			List<IExpressionValue> list = new ArrayList<IExpressionValue>();

			for (IExpressionTree iExpressionTree : node) {
				list.add(evaluate(iExpressionTree, context));
			}

			operation = new AggregateOperation(list);
			break;

		// Any operator not listed ends here. The error names it by its token text, or by its token
		// name when no text exists.
		default:
			String opName = node.getOperator().getTokenText();
			if (opName == null) {
				opName = node.getOperator().getTokenName();
			}
			throw new ExpressionEvalException(Messages.UNSUPPORTED_OPERATION.format(opName));

		}

		// Shared exit for every case that chose an operation; the value is only computed here,
		// after all needed children have been evaluated.
		return operation.apply(expressionValueFactory, context);

	}

	/**
	 * Reads the value's bytes as typed for the execution context and treats them as a C-style
	 * truth value.
	 */
	private boolean isTrue(IExpressionValue left, IExecutionContext execContext)
			throws TargetException, ExpressionEvalException,
			DebugException {
		return getBooleanFromBytes(left.readTyped(execContext));
	}

	/**
	 * Packs the bytes little-endian into an int and tests for zero. For example, {0x00, 0x01}
	 * becomes 0x100, which is true. From index 4 on, Java masks the shift to its low five bits (32
	 * acts as 0), so those bytes fold into lower positions. Since OR can only set bits, the result
	 * is true whenever any byte is nonzero, and false for an empty array.
	 */
	private boolean getBooleanFromBytes(byte[] contents) throws DebugException, TargetException {

		int result = 0;
		for (int i = contents.length - 1; i >= 0; i--) {
			int shift = i * 8;
			int lowOrder = contents[i] & 0xff;
			result |= (lowOrder << shift);
		}
		if (result != 0) {
			return true;
		}
		return false;
	}

}
