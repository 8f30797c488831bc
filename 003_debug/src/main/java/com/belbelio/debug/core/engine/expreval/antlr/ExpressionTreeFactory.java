/*
 * Converts the text of a C-like debugger expression into a typed expression tree. The input is
 * preprocessed, parsed by an ANTLR-generated lexer and parser into a CommonTree, and then walked
 * recursively by convertTree. Along the way it resolves identifiers against the symbol context,
 * picks result types, inserts implicit casts and scales pointer arithmetic by element size.
 * Operators that modify target state are rejected unless side effects are allowed. Each call to
 * makeExpressionTree uses a new factory instance, so the base-type cache lives for one expression
 * only. Literals are turned into values by parseInt, parseFloat and parseCharacter.
 */
package com.belbelio.debug.core.engine.expreval.antlr;

import com.belbelio.debug.core.engine.expreval.ExpressionAtomType;
import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.expreval.ExpressionLanguage;
import com.belbelio.debug.core.engine.expreval.IExpressionTree;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.engine.expreval.ParsingException;
import com.belbelio.debug.core.engine.expreval.builtins.BuiltinNativeFunctions;
import com.belbelio.debug.core.engine.symbols.SymbolTable;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.NameFilter;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.engine.symbols.namelookup.MemberResolver;
import com.belbelio.debug.core.engine.symbols.namelookup.NameResolver;
import com.belbelio.debug.core.engine.symbols.namelookup.ShortCircuitSearch;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.INativeFunction;
import com.belbelio.debug.core.interfaces.expressions.IVariableResolver;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.IExpressionDescription;
import com.belbelio.debug.core.interfaces.symbols.IFunctionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.IParameterSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPointerTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.Tuple;
import com.belbelio.util.UnEscaper;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;

/**
 * Holds per-expression state, the base type cache, while the static entry points drive parsing and
 * conversion; instances come only from makeExpressionTree, because the constructor is private.
 */
public class ExpressionTreeFactory {
	
	/**
	 * Orders candidate symbols for an identifier so the preferred one comes first: symbols with a
	 * location sort before those without, and among symbols with equal location status, kinds that
	 * isElf rejects sort before the kinds it accepts. For example, a variable with a location
	 * sorts ahead of a data object without one. Collections.sort is stable, so symbols that
	 * compare equal keep the order the resolver returned.
	 */
	private final Comparator<ISymbol> SYMBOL_COMPARATOR = new Comparator<ISymbol>() {

		@Override
		public int compare(ISymbol o1, ISymbol o2) {
			// Declared outside the try because the final return reads it after the try block
			// completes.
			boolean hasLoc1;
			try {
				hasLoc1 = o1.getProperties().hasLocation();
				boolean hasLoc2 = o2.getProperties().hasLocation();
				if (hasLoc1 == hasLoc2) {
					int kind1 = o1.getKind();
					int kind2 = o2.getKind();
					boolean is1Elf = isElf(kind1);
					boolean is2Elf = isElf(kind2);
					if (is1Elf == is2Elf) {
						return 0;
					}
					else if (!is1Elf) {
						return -1;
					}
					else {
						return 1;
					}
				}
			} catch (DebugException e) {
				// A symbol whose properties cannot be read is treated as equal, so the sort keeps
				// its original position instead of failing the whole lookup.
				return 0;
			}
			
			// Only reached when exactly one of the two symbols has a location; that one sorts
			// first.
			return hasLoc1 ? -1 : 1;
		}

		// Classifies the section, object, data, code and file kinds as one group for the tie-break
		// above.
		private boolean isElf(int kind) {
			switch (kind) {
			case SymbolKinds.SECTION:
			case SymbolKinds.OBJECT:
			case SymbolKinds.DATA_OBJECT:
			case SymbolKinds.CODE_OBJECT:
			case SymbolKinds.FILE:
				return true;
			default:
				return false;
			}
		}
		
	};
	
	static final Pattern identifier = Pattern.compile(".*\\B([a-zA-Z_]\\w*)");

	/**
	 * Private so instances, and with them the baseTypeCache, are only created inside
	 * makeExpressionTree.
	 */
	private ExpressionTreeFactory() {
	}
	
	/**
	 * Convenience overload that always passes ExpressionLanguage.C.
	 */
	public static IExpressionTree makeExpressionTree(
			ISymbolContext context,
			String input,
			IVariableResolver resolver,
			boolean allowSideEffects
			) throws DebugException, ParsingException {
		return makeExpressionTree(context, input, ExpressionLanguage.C, resolver, allowSideEffects);
	}
	
	/**
	 * Runs the three stages in a fixed order: preprocess the text, parse it into an ANTLR tree,
	 * then convert that tree into an IExpressionTree. Parser failures always leave as
	 * ParsingException: a RecognitionException that already is one is rethrown unchanged, any
	 * other is wrapped with a message built from the original input. A RuntimeException whose
	 * cause is one of these is unwrapped the same way, and any other RuntimeException propagates
	 * unchanged.
	 */
	public static IExpressionTree makeExpressionTree(
			ISymbolContext context,
			String input,
			ExpressionLanguage language,
			IVariableResolver resolver,
			boolean allowSdeEffects
			) throws DebugException, ParsingException {
		
		ExpressionPreProcessor preProcessor = new ExpressionPreProcessor();
		// The parser sees the preprocessed text, but error messages below quote the caller's
		// original input.
		String expression = preProcessor.process(context, input);
		
		ExpressionTreeFactory factory = new ExpressionTreeFactory();
		// getParser also hands the symbol context to the parser.
		ExpressionParser parser = getParser(expression, context);
		CommonTree tree;
		try {
			// startExpression is the grammar's entry rule; getTree yields the root of the abstract
			// syntax tree that convertTree walks.
			tree = parser.startExpression().getTree();
		} catch (RecognitionException re) {
			if (re instanceof ParsingException) {
				throw (ParsingException)re;
			}
			else {
				throw new ParsingException(new DebugException(Messages.COULD_NOT_PARSE_EXPRESSION.format(input)), re);
			}
		} catch (RuntimeException re) {
			if (re.getCause() instanceof ParsingException) {
				throw (ParsingException)re.getCause();
			}
			else if (re.getCause() instanceof RecognitionException) {
				RecognitionException reconEx = (RecognitionException)re.getCause();
				if (reconEx instanceof ParsingException) {
					throw (ParsingException)reconEx;
				}
				else {
					throw new ParsingException(new DebugException(Messages.COULD_NOT_PARSE_EXPRESSION.format(input)), reconEx);
				}
			}
			else {
				throw re;
			}
		}
		// Conversion runs against the execution context taken from the symbol context.
		return factory.convertTree(context.getExecutionContext(), context, tree, resolver, allowSdeEffects);
	}
	
	/**
	 * Recursive core: dispatches on the ANTLR token type, converts children first through
	 * convertChildren or direct recursion, checks operand types and builds an ExpressionTree with
	 * a result type. Every path that reaches the end is passed through implicitReferenceDeref; the
	 * early returns for function operands of DEREF and ADDRESSOF skip it.
	 */
	private IExpressionTree convertTree(
			IExecutionContext execContext, 
			ISymbolContext context, 
			CommonTree tree, 
			IVariableResolver resolver,
			boolean allowSideEffects
			) throws ParsingException, DebugException {
		// Width of a target pointer in bits, used whenever this method builds a new pointer type.
		IExpressionDescription pointerSize = ExpressionEvaluatorFactory.createIntExpressionDescription(context.getPointerSizeInBits(execContext));
		// Plain int is the default result type for comparisons, logical operators, character
		// constants and unhandled operators.
		ITypeSymbol intTypeSymbol = findBaseTypeSymbol(context, "int");
		ISymbolTable symtab = context.getSymbolTable();
		IExpressionTree et;
		switch (tree.getType()) {
		// The first child of a cast is the TYPE node; its type becomes the cast's result type and
		// the node is removed, so only the operand remains as a child.
		case ExpressionParser.CAST:
			List<IExpressionTree> children;
			children = convertChildren(execContext, context, tree, resolver, false, allowSideEffects);
			
			ITypeSymbol typeSymbol = children.get(0).getType();
			children.remove(0);
			
			et = new ExpressionTree(getExpressionAtom(tree.getType()), typeSymbol, children);
			break;
		// A TYPE node has no children of its own in the result; its type comes from the specifier
		// tokens.
		case ExpressionParser.TYPE:
			typeSymbol = getTypeSymbolFromSpecifiers(execContext, context, tree, resolver, allowSideEffects);
			et = new ExpressionTree(getExpressionAtom(tree.getType()), typeSymbol, new ArrayList<IExpressionTree>());
			break;
		// Dereferencing a function, or a pointer to a function type, returns the operand
		// unchanged, so *f and f build the same tree.
		case ExpressionParser.DEREF:
			children = convertChildren(execContext, context, tree, resolver, false, allowSideEffects);
			IExpressionTree child = children.get(0);
			if (child.getType().getKind() == SymbolKinds.FUNCTION || 
				child.getType().getKind() == SymbolKinds.INLINED_FUNCTION) {
				return child;
			}
			ITypeSymbol type;
			if (SymbolUtil.isPointerType(child.getType())) {
				type = child.getType().getUnqualifiedType();
				type = type.getProperties().getType();
				if (type.getKind() == SymbolKinds.FUNCTION_TYPE) {
					return child;
				}
			}
			else if (SymbolUtil.isIntegerType(child.getType())) {
				type = intTypeSymbol;
				children.set(0, implicitCast(context, child, SymbolUtil.getPointer(intTypeSymbol, context)));
			}
			else {
				// Anything that is neither a pointer nor an integer cannot be dereferenced.
				throw new ExpressionEvalException(Messages.POINTER_TYPE_EXPECTED.format("*"));
			}

			et = new ExpressionTree(getExpressionAtom(tree.getType()), type, children);
			break;
		// Unary minus and negation keep the operand's own type; no promotion is applied.
		case ExpressionParser.MINUS:
		case ExpressionParser.NEGATE:
			children = convertChildren(execContext, context, tree, resolver, false, allowSideEffects);
			if (children.size() == 0) {
				throw new IllegalStateException("no handler for leaf node of type " + ExpressionParser.tokenNames[tree.getType()]);
			}
			et = new ExpressionTree(getExpressionAtom(tree.getType()), children.get(0).getType(), children);
			break;
		// Taking the address of a function or of a function pointer returns the operand as is,
		// mirroring the DEREF case.
		case ExpressionParser.ADDRESSOF:
			children = convertChildren(execContext, context, tree, resolver, false, allowSideEffects);
			child = children.get(0);
			if (child.getType().getKind() == SymbolKinds.FUNCTION || 
				child.getType().getKind() == SymbolKinds.INLINED_FUNCTION) {
				return children.get(0);
			}
			
			if (SymbolUtil.isPointerType(child.getType())) {
				type = child.getType().getUnqualifiedType();
				type = type.getProperties().getType();
				if (type.getKind() == SymbolKinds.FUNCTION_TYPE) {
					return child;
				}
			}
			// Otherwise the result is a new pointer to the operand's type, sized with the target
			// pointer width.
			type = createPointerType(children.get(0).getType(), pointerSize);
			et = new ExpressionTree(getExpressionAtom(tree.getType()), type, children);
			break;
		// Children are converted with root set to true, so function names in an aggregate stay
		// function symbols instead of becoming unsigned char pointers; the aggregate itself is
		// typed void*.
		case ExpressionParser.AGGREGATE:
			children = convertChildren(execContext, context, tree, resolver, true, allowSideEffects);
			et = new ExpressionTree(getExpressionAtom(tree.getType()), createPointerToVoidType(context), children);
			break;
		// Builds a chain of pointer types, one per star, in a separate symbol table; the innermost
		// pointer is created with no target type, and getTypeSymbolFromSpecifiers later fills it
		// in. For "**" the first pointer is created and the loop wraps it once, giving pointer to
		// pointer to an unset type.
		case ExpressionParser.POINTERGROUP:
			int pointers = tree.getChildCount();
			if (pointers <= 0) {
				throw new IllegalStateException("Pointer group with no pointers in it");
			}
			StringBuilder originalText = new StringBuilder();
			originalText.append("*");
			ISymbolTable table = new SymbolTable();
			ITypeSymbol pointerGroupType = table.getSymbolFactory().createPointerTypeSymbol(null, null, null, pointerSize);
			for (int i = 1; i < pointers; i++) {
				ITypeSymbol oldPointer = pointerGroupType;
				originalText.append("*");
				pointerGroupType = table.getSymbolFactory().createPointerTypeSymbol(table.getRootSymbol(), null, oldPointer, pointerSize);
			}
			// The star text is stored as the node's name so the caller can rebuild the type's
			// spelling for error messages.
			et = new ExpressionTree(originalText.toString(), null, pointerGroupType);
			break;
		// Increment and decrement need side effects allowed, a modifiable lvalue of scalar type
		// and a non-array type; the result has the operand's unqualified type.
		case ExpressionParser.POSTINC:
		case ExpressionParser.POSTDEC:
		case ExpressionParser.INC:
		case ExpressionParser.DEC:			
			checkForSideEffects(allowSideEffects);
			children = convertChildren(execContext, context, tree, resolver, false, allowSideEffects);
			checkModifiableLValue(children.get(0));
			checkScalarType(children.get(0));
			
			//TODO: Do these pointer types need to be constexpr?

			type = children.get(0).getType().getUnqualifiedType();
			checkCompleteType(type);
			if (type.getKind() == SymbolKinds.ARRAY_TYPE) {
				throw new ExpressionEvalException(Messages.MODIFIABLE_LVALUE_EXPECTED);
			}
			
			et = new ExpressionTree(getExpressionAtom(tree.getType()), type, children);
			break;
		// Calls are limited to builtin native functions, looked up by name together with the
		// argument types. Child 0 holds the name node, whose first child is the name text, and
		// child 1 holds the parameter list.
		case ExpressionParser.FUNCTION:
			checkForSideEffects(allowSideEffects);
			Tree funcNode = tree.getChild(0);
			String funcName = funcNode.getChild(0).getText();
			CommonTree paramNode = (CommonTree)tree.getChild(1);
			
			// root is true so a function passed as an argument keeps its function symbol.
			children = convertChildren(execContext, context, paramNode, resolver, true, allowSideEffects);
			List<ITypeSymbol> types = new ArrayList<ITypeSymbol>(children.size());
			for (IExpressionTree param : children) {
				types.add(param.getType());
			}
			INativeFunction func = BuiltinNativeFunctions.getFunction(context, funcName, types);
			
			// A null result means either that a known builtin got the wrong argument types or that
			// the name is not a builtin, and the two get different error messages.
			if (func == null) {
				if (BuiltinNativeFunctions.isNameOfBuiltinFunction(funcName)) {
					throw new ExpressionEvalException(Messages.INVALID_PARAMETERS.format(funcName));
				}
				else {
					throw new ExpressionEvalException(Messages.CANT_EXECUTE_FUNCTION_ON_TARGET.format(funcName));
				}
			}
			type = func.getReturnType(context);
			
			et = new ExpressionTree(func, type, children);
			break;
		// A bare parameter list carries no type of its own.
		case ExpressionParser.PARAMETERS:
			children = convertChildren(execContext, context, tree, resolver, true, allowSideEffects);
			et = new ExpressionTree(ExpressionAtomType.PARAMETERS, (ITypeSymbol)null, children);
			break;
		// Rebuilds the match literal as m/pattern/ followed by optional flags and types it as a
		// char array one longer for the terminator; pattern ab with flag i gives "m/ab/i", six
		// characters, typed char[7].
		case ExpressionParser.MATCH_LITERAL:
			String matchString = "m/";
			matchString += tree.getChild(0).getText();
			matchString += "/";
			if (tree.getChildCount() > 1) {
				matchString += tree.getChild(1).getText();
			}
			
			type = SymbolUtil.getArray(SymbolUtil.findBaseTypeSymbol(symtab, "char"), context, matchString.length() + 1);
			et = new ExpressionTree(context, matchString, type);
			break;
		// Joins the identifier parts with "::". A "~" in the second-to-last position is merged
		// with the last part, so the children A, ~, A give the tokens [A, ~A] and the text
		// "A::~A".
		case ExpressionParser.SCOPED_IDENTIFIER:
			List<String> tokens = new ArrayList<String>();
			StringBuilder b = new StringBuilder();
			String separator = "";
			for (int i = 0; i < tree.getChildCount(); i++) {
				String token = tree.getChild(i).getText();
				if (i + 2 == tree.getChildCount() && token.equals("~")) {
					// This means that we want a destructor.
					token += tree.getChild(++i).getText();
				}
				tokens.add(token);
				b.append(separator);
				b.append(token);
				separator = "::";
			}
			
			NameResolver nameResolver = new NameResolver();
			List<ISymbol> symbols = Collections.emptyList();
			// Only an unqualified name is looked up among the symbols local to the current
			// function first.
			if (tokens.size() == 1) {
				symbols = nameResolver.searchFunctionLocalSymbols(context, new NameFilter(tokens.get(0), VAR_FILTER));
			}
			
			if (symbols.isEmpty()) {
				// If nothing local matched and the current function has a usable object pointer,
				// the name is tried as a member of the pointed-to object.
				IParameterSymbol objectPointer = getObjectPointer(context);
				if (objectPointer != null && objectPointer.hasType() && objectPointer.hasLocation()) {
					// See if we have any members of this object pointer with this name.
					IPointerTypeSymbol pointerType = objectPointer.getType().getUnqualifiedType().asPointerTypeSymbol();
					ITypeSymbol objectType = pointerType.getType().getUnqualifiedType();
					MemberResolver memberResolver = new MemberResolver();
					symbols = memberResolver.resolveMembers(objectType, tokens);
					if (symbols != null && symbols.size() > 0) {
						// Builds (*this) from the object pointer and hangs the member access on
						// it, then breaks out of the switch with that tree.
						ExpressionTree pointerVal = new ExpressionTree("this", objectPointer, pointerType);
						Collection<IExpressionTree> ev = Collections.singleton((IExpressionTree)pointerVal);
						ExpressionTree deref = new ExpressionTree(ExpressionAtomType.DEREF, objectType, ev);
						et = getMemberTree(deref, symbols);
						break;
					}
				}
			}
			
			// The member resolver can return null, so both null and empty fall through to the
			// general name lookup.
			if (symbols == null || symbols.isEmpty()) {
				// Settings are used here to control whether we should short circuit the search.
				ISettingsRegistry settingsRegistry = context.getConnection().getSettingsRegistry();
				// The setting's value, read for this execution context, is passed negated as the
				// resolver's last argument.
				boolean shortCircuit = settingsRegistry.findSetting(ShortCircuitSearch.key).getValue(execContext);
				symbols = nameResolver.resolveSymbol(execContext, tokens, context, VAR_FILTER, true, true, false, !shortCircuit);
			}
			
			if (symbols.isEmpty()) {
				throw new ExpressionEvalException(Messages.CANT_FIND_SYMBOL.format(b.toString()));
			}
			
			// Sort the list so that we return the winning symbol first.
			Collections.sort(symbols, SYMBOL_COMPARATOR);
			
			//TODO check if front end needs all the types as well
			List<ITypeSymbol> typeSymbols = getTypesForSymbols(context, symbols);
			
			// The node keeps every candidate symbol with a parallel list of types, with the
			// preferred symbol first after the sort.
			et = new ExpressionTree(b.toString(), symbols, typeSymbols);
			break;
		// A comma expression takes the type of its last operand.
		case ExpressionParser.COMMA:
			children = convertChildren(execContext, context, tree, resolver, true, allowSideEffects);
			et = new ExpressionTree(ExpressionAtomType.COMMA, children.get(children.size() - 1).getType(), children);
			break;
		// Assignment needs side effects allowed and a modifiable left side. The result type is
		// normally the left side's type, but for a dynamically typed location it follows the right
		// side instead.
		case ExpressionParser.ASSIGN:
			checkForSideEffects(allowSideEffects);
			children = convertChildren(execContext, context, tree, resolver, false, allowSideEffects);
			
			IExpressionTree lhs = children.get(0);
			IExpressionTree rhs = children.get(1);
			checkModifiableLValue(lhs);
			
			ITypeSymbol exprType = lhs.getType();
			if (isDynamicallyTyped(lhs, context)) {
				exprType = rhs.getType();
			}
			else if (SymbolUtil.isArithmeticType(lhs.getType()) && SymbolUtil.isArithmeticType(rhs.getType())) {
				// When the location asks for data to be coerced, the right side is resized by
				// coerceRValueToFit and the expression takes the coerced type rather than the left
				// side's type.
				if (coerceToLValueType(lhs, context)) {
					IExpressionTree coercedRValue = coerceRValueToFit(context, rhs, lhs.getType());
					children.set(1, coercedRValue);
					exprType = coercedRValue.getType();
				}
				else {
					children.set(1, implicitCast(context, rhs, lhs.getType()));
				}
			}
			else if (!SymbolUtil.isCompatibleType(context, lhs.getType(), rhs.getType())) {
				// Of two mismatched pointers, only an array right side is cast to the left pointer
				// type; other pointer pairs are left as they are.
				if (SymbolUtil.isPointerType(lhs.getType()) && SymbolUtil.isPointerType(rhs.getType())) {
					if (isArrayType(rhs.getType())) {
						children.set(1, implicitCast(context, rhs, lhs.getType()));
					}
				}
				else if (SymbolUtil.isPointerType(lhs.getType()) && isNullPointer(rhs)) {
					// A null pointer constant can be assigned to any pointer type.
				}
				else if (SymbolUtil.isPointerType(lhs.getType()) && !isAggregate(rhs) && SymbolUtil.isIntegerType(rhs.getType())) {
					// Force any integer RHS value to the pointer type.
					children.set(1, implicitCast(context, rhs, lhs.getType()));
				}
			}
			
			// The result type is unqualified, so assigning to a const-qualified variable does not
			// make the result const.
			et = new ExpressionTree(getExpressionAtom(tree.getType()), SymbolUtil.unqualifiedType(exprType), children);
			break;
		// Pointer += integer scales the integer by the target's size in bytes: for an int* with
		// 32-bit int, p += 3 becomes p += (cast to pointer)(3 * 4), that is 12. Targets reporting
		// zero size are rejected before any division.
		case ExpressionParser.ASSIGNADD:
		case ExpressionParser.ASSIGNSUBTRACT:
			checkForSideEffects(allowSideEffects);
			children = convertChildren(execContext, context, tree, resolver, false, allowSideEffects);
			checkModifiableLValue(children.get(0));
			
			if (SymbolUtil.isPointerType(children.get(0).getType()) && SymbolUtil.isIntegerType(children.get(1).getType())) {
				checkCompleteType(children.get(0).getType());
				List<IExpressionTree> children2 = new ArrayList<IExpressionTree>();
				children2.add(implicitCast(context, children.get(1), intTypeSymbol));
				ITypeSymbol pointerTargetType = children.get(0).getType().getProperties().getType();
				long pointerTargetSize = SymbolUtil.getSymbolSize(pointerTargetType, context);
				if (pointerTargetSize == 0) {
					throw new ExpressionEvalException(Messages.ADDRESS_ARITHMETIC_FOR_ZERO);
				}
				
				// getSymbolSize reports bits, hence the division by 8.
				BigInteger size = BigInteger.valueOf(pointerTargetSize / 8);
				children2.add(new ExpressionTree(context, size, intTypeSymbol, ""));
				IExpressionTree et2 = new ExpressionTree(getExpressionAtom(ExpressionParser.MULTIPLY), intTypeSymbol, children2);
				children.set(1, implicitCast(context, et2, children.get(0).getType()));
			}
			else {
				// For non-pointer operands the right side is simply cast to the left side's type.
				children.set(1, implicitCast(context, children.get(1), children.get(0).getType()));
			}
			
			et = new ExpressionTree(getExpressionAtom(tree.getType()), SymbolUtil.unqualifiedType(children.get(0).getType()), children); 
			break;
		// Both operands must be arithmetic; the right side is cast to the left side's type, with
		// no usual arithmetic conversion.
		case ExpressionParser.ASSIGNDIVIDE:
		case ExpressionParser.ASSIGNMULTIPLY:
			checkForSideEffects(allowSideEffects);
			children = convertChildren(execContext, context, tree, resolver, false, allowSideEffects);
			checkModifiableLValue(children.get(0));
			checkArithmeticType(children.get(0));
			checkArithmeticType(children.get(1));
			
			children.set(1, implicitCast(context, children.get(1), children.get(0).getType()));
			
			et = new ExpressionTree(getExpressionAtom(tree.getType()), SymbolUtil.unqualifiedType(children.get(0).getType()), children); 
			break;
		// Compound modulus needs integer operands on both sides.
		case ExpressionParser.ASSIGNMODULUS:
			checkForSideEffects(allowSideEffects);
			children = convertChildren(execContext, context, tree, resolver, false, allowSideEffects);
			checkModifiableLValue(children.get(0));
			checkIntegerType(children.get(0), tree.getText());
			checkIntegerType(children.get(1), tree.getText());
			
			children.set(1, implicitCast(context, children.get(1), children.get(0).getType()));
			et = new ExpressionTree(getExpressionAtom(tree.getType()), SymbolUtil.unqualifiedType(children.get(0).getType()), children); 
			break;
		// Bitwise and shift compound assignments need integer operands; the right side is cast to
		// the left side's type.
		case ExpressionParser.ASSIGNAND:
		case ExpressionParser.ASSIGNOR:
		case ExpressionParser.ASSIGNXOR:
		case ExpressionParser.ASSIGNLSHIFT:
		case ExpressionParser.ASSIGNRSHIFT:
			checkForSideEffects(allowSideEffects);
			children = convertChildren(execContext, context, tree, resolver, false, allowSideEffects);
			checkModifiableLValue(children.get(0));
			checkIntegerType(children.get(0), tree.getText());
			checkIntegerType(children.get(1), tree.getText());
			checkModifiableLValue(children.get(0));
			children.set(1, implicitCast(context, children.get(1), children.get(0).getType()));
			
			et = new ExpressionTree(getExpressionAtom(tree.getType()), SymbolUtil.unqualifiedType(children.get(0).getType()), children);
			break;
		// The conditional's type is taken from its second child, the value used when the condition
		// holds; the branches are not converted to a common type.
		case ExpressionParser.HOOK:
			children = convertChildren(execContext, context, tree, resolver, false, allowSideEffects);
			et = new ExpressionTree(getExpressionAtom(tree.getType()), children.get(1).getType(), children);
			break;
		// Logical and/or need scalar operands and always yield int.
		case ExpressionParser.LOR:
		case ExpressionParser.LAND:
			children = convertChildren(execContext, context, tree, resolver, false, allowSideEffects);
			checkScalarType(children.get(0));
			checkScalarType(children.get(1));
			et = new ExpressionTree(getExpressionAtom(tree.getType()), intTypeSymbol, children); 
			break;
		// Both operands must be integers; arithmeticConversion casts them in place to a common
		// type, which becomes the result type.
		case ExpressionParser.OR:
		case ExpressionParser.XOR:
		case ExpressionParser.AND:
		case ExpressionParser.LSHIFT:
		case ExpressionParser.RSHIFT:
			children = convertChildren(execContext, context, tree, resolver, false, allowSideEffects);
			checkIntegerType(children.get(0), tree.getText());
			checkIntegerType(children.get(1), tree.getText());
			type = arithmeticConversion(context, children);
			et = new ExpressionTree(getExpressionAtom(tree.getType()), type, children);
			break;
		case ExpressionParser.EQ:
		case ExpressionParser.NE:
		case ExpressionParser.LT:
		case ExpressionParser.GT:
		case ExpressionParser.LE:
		case ExpressionParser.GE:
			children = convertChildren(execContext, context, tree, resolver, false, allowSideEffects);
			// The conversion is run only for its effect of casting both children to a common type;
			// a comparison always yields int.
			arithmeticConversion(context, children);
			et = new ExpressionTree(getExpressionAtom(tree.getType()), intTypeSymbol, children);
			break;
		// Arithmetic operands use the usual conversion. Pointer plus integer works in either order
		// and always builds the same scaled node with the pointer first.
		case ExpressionParser.ADD:
			children = convertChildren(execContext, context, tree, resolver, false, allowSideEffects);
			if (SymbolUtil.isArithmeticType(children.get(0).getType()) && SymbolUtil.isArithmeticType(children.get(1).getType())) {
				type = arithmeticConversion(context, children);
				et = new ExpressionTree(getExpressionAtom(tree.getType()), type, children);
			}
			else if (SymbolUtil.isPointerType(children.get(0).getType()) && SymbolUtil.isIntegerType(children.get(1).getType())) {
				IExpressionTree pointer = children.get(0);
				IExpressionTree integerNode = children.get(1);
				et = createPointerAdditionNode(context, tree, pointer, integerNode);
			}
			else if (SymbolUtil.isIntegerType(children.get(0).getType()) && SymbolUtil.isPointerType(children.get(1).getType())) {
				IExpressionTree pointer = children.get(1);
				IExpressionTree integerNode = children.get(0);
				et = createPointerAdditionNode(context, tree, pointer, integerNode);
			}
			else {
				throw new ExpressionEvalException(Messages.ARITHMETIC_TYPE_EXPECTED);
			}
			break;
		// Pointer minus pointer is divided by the element size. Pointer minus integer reuses the
		// scaled addition builder, which keeps this node's SUBTRACT atom.
		case ExpressionParser.SUBTRACT:
			children = convertChildren(execContext, context, tree, resolver, false, allowSideEffects);
			if (SymbolUtil.isArithmeticType(children.get(0).getType()) && SymbolUtil.isArithmeticType(children.get(1).getType())) {
				type = arithmeticConversion(context, children);
				et = new ExpressionTree(getExpressionAtom(tree.getType()), type, children);
			}
			else if (SymbolUtil.isPointerType(children.get(0).getType()) && SymbolUtil.isPointerType(children.get(1).getType())) {
				et = createPointerSubtractionNode(context, intTypeSymbol, children);
			}
			else if (SymbolUtil.isPointerType(children.get(0).getType()) && SymbolUtil.isIntegerType(children.get(1).getType())) {
				IExpressionTree pointer = children.get(0);
				IExpressionTree integerNode = children.get(1);
				et = createPointerAdditionNode(context, tree, pointer, integerNode);
			}
			else if (SymbolUtil.isPointerType(children.get(0).getType()) && SymbolUtil.isIntegerType(children.get(1).getType())) {
				throw new ExpressionEvalException(Messages.ARITHMETIC_TYPE_EXPECTED);
			}
			else {
				throw new ExpressionEvalException(Messages.ARITHMETIC_TYPE_EXPECTED);
			}
			break;
		// Multiply and divide need arithmetic operands on both sides.
		case ExpressionParser.MULTIPLY:
		case ExpressionParser.DIVIDE:
			children = convertChildren(execContext, context, tree, resolver, false, allowSideEffects);
			
			checkArithmeticType(children.get(0));
			checkArithmeticType(children.get(1));
			type = arithmeticConversion(context, children);
			et = new ExpressionTree(getExpressionAtom(tree.getType()), type, children);
			break;
		// Modulus needs integer operands.
		case ExpressionParser.MODULUS:			
			children = convertChildren(execContext, context, tree, resolver, false, allowSideEffects);
			checkIntegerType(children.get(0), tree.getText());
			checkIntegerType(children.get(1), tree.getText());
			type = arithmeticConversion(context, children);
			
			et = new ExpressionTree(getExpressionAtom(tree.getType()), type, children);
			break;
		// Match operators keep function symbols in their children (root is true) and yield int.
		case ExpressionParser.MATCH:
			children = convertChildren(execContext, context, tree, resolver, true, allowSideEffects);
			ITypeSymbol intType = SymbolUtil.findBaseTypeSymbol(symtab, "int");
			et = new ExpressionTree(ExpressionAtomType.MATCH, intType, children);
			break;
		case ExpressionParser.DOESNTMATCH:
			children = convertChildren(execContext, context, tree, resolver, true, allowSideEffects);
			intType = SymbolUtil.findBaseTypeSymbol(symtab, "int");			
			et = new ExpressionTree(ExpressionAtomType.DOESNTMATCH, intType, children);
			break;
		// For .* the left side must be a structure, completed before comparison, and the right
		// side a pointer-to-member type whose containing type is compatible with it; the result
		// has the member's type.
		case ExpressionParser.PTRTOMEMBER:
			children = new ArrayList<IExpressionTree>();
			children.add(convertTree(execContext, context, (CommonTree)tree.getChild(0), resolver, allowSideEffects));
			ITypeSymbol structureType = children.get(0).getType().getUnqualifiedType();
			checkStructureType(structureType);
			structureType = SymbolUtil.completeType(context, structureType);
			children.add(convertTree(execContext, context, (CommonTree)tree.getChild(1), resolver, allowSideEffects));
			checkPointerToMemberType(children.get(1).getType());
			ITypeSymbol memberType = children.get(1).getType().getProperties().getType();
			ITypeSymbol containingType = children.get(1).getType().getProperties().getContainingType();
			checkCompatibleTypes(context, structureType, containingType);
			et = new ExpressionTree(getExpressionAtom(tree.getType()), memberType, children);			
			break;
		// For ->* the left side must be a pointer, and the structure is the type it points to.
		case ExpressionParser.PTRTOMEMBERPOINTER:
			children = new ArrayList<IExpressionTree>();
			children.add(convertTree(execContext, context, (CommonTree)tree.getChild(0), resolver, allowSideEffects));
			ITypeSymbol pointerType = children.get(0).getType();
			if (!SymbolUtil.isPointerType(pointerType)) {
				throw new ExpressionEvalException(Messages.POINTER_TO_MEMBER_TYPE_EXPECTED.format("->*"));
			}
			ISymbol structPointerType = pointerType.getUnqualifiedType();
			structureType = structPointerType.getProperties().getType().getUnqualifiedType();
			checkStructureType(structureType);
			structureType = SymbolUtil.completeType(context, structureType);
			children.add(convertTree(execContext, context, (CommonTree)tree.getChild(1), resolver, allowSideEffects));
			checkPointerToMemberType(children.get(1).getType());
			memberType = children.get(1).getType().getProperties().getType();
			containingType = children.get(1).getType().getProperties().getContainingType();
			checkCompatibleTypes(context, structureType, containingType);
			et = new ExpressionTree(getExpressionAtom(tree.getType()), memberType, children);			
			break;
		// Keeps the operand's pointer type, or types a non-pointer operand as unsigned char*; the
		// node's own text is passed along with the single operand.
		case ExpressionParser.ADDRESS_SPACE_CAST:
			children = convertChildren(execContext, context, tree, resolver, false, allowSideEffects);
			type = children.get(0).getType();
			if (!SymbolUtil.isPointerType(type)) {
				type = SymbolUtil.getPointer(findBaseTypeSymbol(context, "unsigned char"), context);
			}
			et = new ExpressionTree(context, tree.getText(), type, children.get(0));
			break;
		// Subscripting needs an integer index and an array or pointer base. A pointer base is
		// wrapped in DEREF so both forms index an object, and the index becomes
		// BOUNDS_CHECK(index) * element size.
		case ExpressionParser.SQUARE_LEFT:
			children = convertChildren(execContext, context, tree, resolver, false, allowSideEffects);
			
			ITypeSymbol indexType = children.get(1).getType().getUnqualifiedType();
			if (!SymbolUtil.isIntegerType(indexType)) {
				throw new ExpressionEvalException(Messages.ARITHMETIC_TYPE_EXPECTED);
			}

			ITypeSymbol arrayType = children.get(0).getType().getUnqualifiedType();
			int arrayKind = arrayType.getKind();
			
			if (arrayKind != SymbolKinds.POINTER_TYPE && arrayKind != SymbolKinds.ARRAY_TYPE) {
				throw new ExpressionEvalException(Messages.ARRAY_OR_POINTER_EXPECTED);
			}

			ITypeSymbol elementType = SymbolUtil.getArrayElementType(context, arrayType);

			lhs = children.get(0);
			if (SymbolUtil.isPointerType(lhs.getType())) {
				ITypeSymbol derefType = lhs.getType().getUnderlyingType().getProperties().getType();
				IExpressionTree deref = new ExpressionTree(ExpressionAtomType.DEREF, derefType, Collections.singletonList(lhs));
				children.set(0, deref);
			}
			
			IExpressionTree index = children.get(1);
			
			List<IExpressionTree> indexChildren = new ArrayList<IExpressionTree>(2);
			IExpressionTree boundCheck = new ExpressionTree(ExpressionAtomType.BOUNDS_CHECK, arrayType, Collections.singleton(index));
			indexChildren.add(boundCheck);
			
			int size = 0;
			// A declared stride overrides the element size. Both values are used in bits as
			// returned, unlike pointer addition, which divides by 8: for 32-bit elements a[2]
			// gives 2 * 32 = 64.
			if (arrayType.getProperties().hasStrideInBits()) {
				size = (int)arrayType.getProperties().getStrideInBits(context).readTypedAsLong(execContext);
			}
			else {
				size = (int)SymbolUtil.getSymbolSize(elementType, context);
			}
			IExpressionTree elementSizeNode = new ExpressionTree(context, BigInteger.valueOf(size), index.getType(), Long.toString(size));
			indexChildren.add(elementSizeNode);
			IExpressionTree multNode = new ExpressionTree(ExpressionAtomType.MULTIPLY, indexType, indexChildren);
			children.set(1, multNode);
			et = new ExpressionTree(getExpressionAtom(tree.getType()), elementType, children);
			break;
		// Member access on a non-structured value falls back to the variable's secondary type when
		// it has one; the structure is completed before the member path is resolved.
		case ExpressionParser.MEMBER:
			IExpressionTree expr = convertTree(execContext, context, (CommonTree)tree.getChild(0), resolver, allowSideEffects);
			ITypeSymbol exprTypeSymbol = expr.getType();
			structureType = exprTypeSymbol.getUnqualifiedType();

			if (!SymbolUtil.isStructuredType(structureType) && expr.getVarSymbol() != null) {
				if (expr.getVarSymbol().getProperties().hasSecondaryType()) {
					ITypeSymbol secondaryType = expr.getVarSymbol().getProperties().getSecondaryType(); 
					structureType = secondaryType.getUnqualifiedType();
				}
			}
			checkStructureType(structureType);
			structureType = SymbolUtil.completeType(context, structureType);
			List<ISymbol> inheritanceChain = getMemberSpecifiers(tree, structureType);
			et = getMemberTree(expr, inheritanceChain);
			break;
		// p->m is rewritten as (*p).m: the pointer's target type is completed and checked, and
		// then wrapped in a DEREF node.
		case ExpressionParser.MEMBERPOINTER:
			children = new ArrayList<IExpressionTree>();
			children.add(convertTree(execContext, context, (CommonTree)tree.getChild(0), resolver, allowSideEffects));
			pointerType = children.get(0).getType();
			if (!SymbolUtil.isPointerType(pointerType)) {
				throw new ExpressionEvalException(Messages.POINTER_TYPE_EXPECTED.format("->"));
			}
			ITypeSymbol structType = pointerType.getUnqualifiedType().asPointerTypeSymbol().getType();
			
			structType = structType.getUnqualifiedType();
			structType = SymbolUtil.completeType(context, structType);
			checkStructureType(structType);
			IExpressionTree deref = new ExpressionTree(ExpressionAtomType.DEREF, structType, children);
			
			inheritanceChain = getMemberSpecifiers(tree, structType);
			et = getMemberTree(deref, inheritanceChain);
			break;
		// Symbol queries are resolved through the caller's IVariableResolver; the first match is
		// used, typed int when it has no type.
		case ExpressionParser.SYMBOL_QUERY:
			String text = tree.getText();
			List<ISymbol> variable = resolver.resolveVariable(context, text);
			if (variable.isEmpty()) {
				throw new ExpressionEvalException(Messages.CANT_FIND_SYMBOL.format(text));
			}
			ITypeSymbol type2 = intTypeSymbol;
			if (variable.get(0).getProperties().hasType()) {
				type2 = variable.get(0).getProperties().getType();
			}
			et = new ExpressionTree(tree.getText(), variable.get(0), type2);
			break;
		// The surrounding quotes are stripped and escapes are expanded; if unescaping fails, the
		// raw text is kept. The type is a char array one longer than the resulting text, so an
		// unescaped length of 2 gives char[3].
		case ExpressionParser.STRING_LITERAL:
			String str = tree.getText().substring(1, tree.getText().length() - 1);
			try {
				str = UnEscaper.unEscape(str);
			} catch (IOException e) {
				// Keep the raw text if it can't be unescaped.
			}
			type = SymbolUtil.getArray(SymbolUtil.findBaseTypeSymbol(symtab, "char"), context, str.length() + 1);
			et = new ExpressionTree(context, str, type);
			break;
		// NumberFormatException from BigInteger is an IllegalArgumentException, so malformed
		// digits end up as this ParsingException.
		case ExpressionParser.HEXADECIMAL_CONSTANT:
		case ExpressionParser.DECIMAL_CONSTANT:
		case ExpressionParser.OCTAL_CONSTANT:
		case ExpressionParser.BINARY_CONSTANT:
			try {
				text = tree.getText();
				Tuple<BigInteger, ITypeSymbol> value = parseInt(context, text);
				et = new ExpressionTree(context, value.ta, value.tb, text);
			} catch (IllegalArgumentException iae) {
				throw new ParsingException("Value does not fit in range");
			}
			break;
		// The stored value is the IEEE bit pattern of the literal, not its numeric value.
		case ExpressionParser.FLOATING_CONSTANT:
			try {
				text = tree.getText();
				Tuple<BigInteger, ITypeSymbol> value = parseFloat(context, text);
				et = new ExpressionTree(context, value.ta, value.tb, text);
			} catch (IllegalArgumentException iae) {
				throw new ParsingException("Value does not fit in range");
			}
			break;
		// Character constants are typed int.
		case ExpressionParser.CHARACTER_CONSTANT:
			text = tree.getText();
			BigInteger value = parseCharacter(context, text);
			et = new ExpressionTree(context, value, intTypeSymbol, text);
			break;
		// Bare type keywords become nodes that carry only their text, with no symbol and no type.
		case ExpressionParser.VOID:
		case ExpressionParser.BOOL:
		case ExpressionParser.CHAR:
		case ExpressionParser.SHORT:
		case ExpressionParser.INT:
		case ExpressionParser.LONG:
		case ExpressionParser.FLOAT:
		case ExpressionParser.DOUBLE:
		case ExpressionParser.SIGNED:
		case ExpressionParser.UNSIGNED:
		case ExpressionParser.STRUCT:
			et = new ExpressionTree(tree.getText(), (ISymbol)null, (ITypeSymbol)null);
			break;
		// Any other operator with children is typed int; a leaf with no handler is an error in the
		// tree's construction.
		default:	
			children = convertChildren(execContext, context, tree, resolver, false, allowSideEffects);
			if (children.size() == 0) {
				throw new IllegalStateException("no handler for leaf node of type " + ExpressionParser.tokenNames[tree.getType()]);
			}
			et = new ExpressionTree(getExpressionAtom(tree.getType()), intTypeSymbol, children);
			break;
		}
		
		// Expressions of reference type are wrapped so that later stages see the referenced type.
		return implicitReferenceDeref(et);
	}

	/**
	 * Child 1 of the member node lists the member path parts; a null chain from the resolver
	 * becomes MEMBER_NOT_FOUND, quoting the parts joined with "::".
	 */
	private List<ISymbol> getMemberSpecifiers(CommonTree tree, ITypeSymbol structureType) throws DebugException {
		List<String> memberSpecifiers = getMemberComponents((CommonTree)tree.getChild(1));
		
		MemberResolver memberResolver = new MemberResolver();
		List<ISymbol> inheritanceChain = memberResolver.resolveMembers(structureType, memberSpecifiers);
		if (inheritanceChain == null) {
			String separator = "";
			StringBuilder b = new StringBuilder();
			for (String memberSpecifier : memberSpecifiers) {
				b.append(separator);
				b.append(memberSpecifier);
				separator = "::";
			}
			
			throw new DebugException(Messages.MEMBER_NOT_FOUND.format(b.toString()));
		}
		return inheritanceChain;
	}

	/**
	 * Returns the object pointer of the innermost function or inlined-function scope, or null when
	 * there is no such scope or it has no object pointer.
	 */
	private IParameterSymbol getObjectPointer(ISymbolContext context) throws DebugException {
		IParameterSymbol objectPointer = null;
		IScopeSymbol scope = context.getMostLocalScopeSymbol(SymbolFilterFactory.FUNCTION_AND_INLINE_FILTER);
		if (scope != null) {
			IFunctionSymbol func = scope.asFunctionSymbol();
			if (func.hasObjectPointer()) {
				objectPointer = func.getObjectPointer();
			}
		}
		return objectPointer;
	}

	/**
	 * A last member without a member location is read as a standalone variable, using its own
	 * location or the first definition that has one. Otherwise the chain is folded into nested
	 * MEMBER nodes: for [Base, x] it builds (lhs.Base).x.
	 */
	private IExpressionTree getMemberTree(IExpressionTree lhs, List<ISymbol> inheritanceChain) throws DebugException {
		ISymbol lastMember = inheritanceChain.get(inheritanceChain.size() - 1);
		if (!lastMember.getProperties().hasMemberLocation()) {
			ISymbol var = null;
			if (lastMember.getProperties().hasLocation()) {
				var = lastMember;
			}
			else if (lastMember.getProperties().hasDefinitions()) {
				for (ISymbol def : lastMember.getProperties().getDefinitions()) {
					if (def.getProperties().hasLocation()) {
						var = def;
						break;
					}
				}
			}
			
			if (var != null) {
				return new ExpressionTree(lastMember.getName(), var, var.getProperties().getType());
			}
			else {				
				throw new DebugException(Messages.NO_SUCH_MEMBER.format(lastMember.getName()));
			}
		}
		
		IExpressionTree et = null;
		for (int i = 0; i < inheritanceChain.size(); i++) {
			ISymbol inheritance = inheritanceChain.get(i);
			List<IExpressionTree> children = new ArrayList<IExpressionTree>(2);
			children.add(lhs);
			children.add(new ExpressionTree(inheritance.getName(), inheritance, inheritance.getProperties().getType()));
			lhs = new ExpressionTree(ExpressionAtomType.MEMBER, inheritance.getProperties().getType(), children);
		}
		et = lhs;
		return et;
	}

	/** 
	 * Collects the texts of the child nodes that describe a member name.
	 */
	private List<String> getMemberComponents(CommonTree node) {
		// Keeps the child order, which is the order of the member path.
		List<String> ids = new LinkedList<String>();
		for (int i = 0; i < node.getChildCount(); i++) {
			ids.add(node.getChild(i).getText());
		}

		return ids;
	}

	/**
	 * Only the node's unqualified type is checked, so a const reference is unwrapped too.
	 */
	private IExpressionTree implicitReferenceDeref(IExpressionTree et) throws DebugException {
		ISymbol underlyingType = et.getType() == null ? null : et.getType().getUnqualifiedType();
		if (underlyingType != null && underlyingType.getKind() == SymbolKinds.REFERENCE_TYPE) {
			ITypeSymbol referencedType = underlyingType.asReferenceTypeSymbol().getType();
			return new ExpressionTree(ExpressionAtomType.IMPLICIT_REFERENCE, referencedType, Collections.singleton(et)); 
		}
		
		return et;
	}

	/**
	 * Builds a list parallel to the symbols: functions and class, struct and union types stand for
	 * themselves, object-file symbols are typed unsigned char*, and anything else uses its
	 * declared type or int.
	 */
	private List<ITypeSymbol> getTypesForSymbols(ISymbolContext context, Collection<ISymbol> symbols) throws SymbolException, PropertyException, DebugException {
		List<ITypeSymbol> typeSymbols = new ArrayList<ITypeSymbol>();
		for (ISymbol symbol : symbols) {
			ITypeSymbol typeSymbol;
			switch (symbol.getKind()) {
			case SymbolKinds.FUNCTION:
			case SymbolKinds.CLASS_TYPE:
			case SymbolKinds.STRUCTURE_TYPE:
			case SymbolKinds.UNION_TYPE:
				typeSymbol = symbol.asTypeSymbol(); 
				break;
			case SymbolKinds.OBJECT:
			case SymbolKinds.DATA_OBJECT:
			case SymbolKinds.CODE_OBJECT:
				typeSymbol = createPointerType(findBaseTypeSymbol(context, "unsigned char"), context);
				break;
			default:
				if (symbol.getProperties().hasType()) {
					typeSymbol = symbol.getProperties().getType();
				}
				else {
					typeSymbol = findBaseTypeSymbol(context, "int");
				}
			}
			typeSymbols.add(typeSymbol);
		}
		return typeSymbols;
	}

	/**
	 * Accepts enumerators, functions, inlined functions and object-file symbols. Variable-like
	 * kinds are accepted when they have a location; without one they are rejected only when
	 * flagged as a declaration. Returning null from childrenToSearch gives the filter no children
	 * to search.
	 */
	private static final ISymbolFilter VAR_FILTER = new ISymbolFilter() {

		@Override
		public boolean returnSymbol(ISymbol symbol) throws DebugException {
			switch (symbol.getKind()) {
			case SymbolKinds.ENUMERATOR:
			case SymbolKinds.FUNCTION:
			case SymbolKinds.INLINED_FUNCTION:
				return true;
			case SymbolKinds.OBJECT:
			case SymbolKinds.DATA_OBJECT:
			case SymbolKinds.CODE_OBJECT:
				return true;
			case SymbolKinds.CURRENT_VMID:
			case SymbolKinds.CURRENT_EXEC_CONTEXT:
			case SymbolKinds.REGISTER:
			case SymbolKinds.PARAMETER:
			case SymbolKinds.VARIABLE:
				if (symbol.getProperties().hasLocation()) {
					return true;
				}
				else if (symbol.getProperties().hasDeclaration() && symbol.getProperties().getDeclaration()) {
					return false;
				}
				else {
					return true;
				}
			default:
				return false;
			}
		}

		@Override
		public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException {
			return null;
		}
	};

	/**
	 * True only for a variable node whose location reports dynamic typing.
	 */
	private static boolean isDynamicallyTyped(IExpressionTree tree, ISymbolContext context) throws DebugException {
		IExpressionValue location = getLocation(tree, context);
		
		if (location != null && location.isDynamicallyTyped()) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only for a variable node whose location asks for data to be coerced to fit it.
	 */
	private static boolean coerceToLValueType(IExpressionTree tree, ISymbolContext context) throws DebugException {
		IExpressionValue location = getLocation(tree, context);
		
		if (location != null && location.coerceDataToContain()) {
			return true;
		}
		return false;
	}

	/**
	 * A location is produced only for nodes with a variable symbol that has both a location and a
	 * type; null otherwise.
	 */
	private static IExpressionValue getLocation(IExpressionTree tree, ISymbolContext context) throws DebugException {
		IExpressionValue location = null;
		ISymbol varSymbol = tree.getVarSymbol();
		if (varSymbol != null) {
			ISymbolProperties varProps = varSymbol.getProperties();
			if (varProps.hasLocation() && varProps.hasType()) {
				location = varProps.getLocation(context, varProps.getType());
			}
		}
		return location;
	}

	/**
	 * Collects the type specifier words into a space-separated name such as "unsigned long",
	 * records const, volatile and restrict, and takes a trailing POINTERGROUP as the pointer
	 * chain.
	 */
	private ITypeSymbol getTypeSymbolFromSpecifiers(
			IExecutionContext execContext,
			ISymbolContext context, CommonTree tree,
			IVariableResolver resolver,
			boolean allowSideEffects) throws DebugException, ParsingException {
		if (tree.getChildCount() == 0) {
			throw new IllegalArgumentException("Can't have a type specifier with no nodes in it");
		}
		String pointerGroupString = "";
		String separator = "";
		ITypeSymbol pointers = null;
		ISymbolFilter kindFilter = null;
		StringBuilder specifierQualifierName = new StringBuilder();
		boolean isConstType = false;
		boolean isVolatileType = false;
		boolean isRestrictType = false;
		
		for (int i = 0; i < tree.getChildCount(); i++) {
			Tree child = tree.getChild(i);
			CommonTree commonTree;

			// A pointer group is recognised only as the last child, by its node text; it also
			// clears any qualifiers seen before it.
			if (i == tree.getChildCount() - 1 && child.getText().equals("POINTERGROUP")) {
				commonTree = (CommonTree)child;
				IExpressionTree pointerGroupNode = convertTree(execContext, context, commonTree, resolver, allowSideEffects);
				pointers = pointerGroupNode.getType();
				pointerGroupString = pointerGroupNode.getVarName();
				kindFilter = null;
				isConstType = false;
				isVolatileType = false;
				isRestrictType = false;
				continue;
			}
			
			String token = child.getText();
			kindFilter = null;
			// The struct, class, union and enum keywords are not added to the name, so "struct
			// foo" looks up "foo".
			if (token.equals("struct") || token.equals("class")) {
				kindFilter = SymbolFilterFactory.getFilter(new int[]{SymbolKinds.STRUCTURE_TYPE, SymbolKinds.CLASS_TYPE});
			}
			else if (token.equals("union")) {
				kindFilter = SymbolFilterFactory.getFilter(SymbolKinds.UNION_TYPE);
			}
			else if (token.equals("enum")) {
				kindFilter = SymbolFilterFactory.ENUMERATOR_FILTER;
			}
			else if (token.equals("const")) {
				isConstType = true;
				continue;
			}
			else if (token.equals("volatile")) {
				isVolatileType = true;
				continue;
			}
			else if (token.equals("restrict")) {
				isRestrictType = true;
				continue;
			}
			// Otherwise we'll be making up a type name with intermediate spaces.
			if (kindFilter == null) {
				specifierQualifierName.append(separator);
				specifierQualifierName.append(child.getText());
				separator = " ";
			}
		}
		
		ITypeSymbol o = null;
		if (pointers == null) {
			// Without pointers the name is first tried as a base type through its canonical
			// spelling; null means it isn't one.
			String canonicalName = SymbolUtil.canonicaliseBaseTypeSymbol(specifierQualifierName.toString());
			if (canonicalName != null) {
				o = findBaseTypeSymbol(context, canonicalName);
			}
		}
		
		if (o == null) {
			
			ISymbol typeSymbol = null;
			if (context != null) {
				List<ITypeSymbol> symbols = ExpressionHelper.findTypeSymbol(context, specifierQualifierName.toString());
				if (!symbols.isEmpty()) {
					ITypeSymbol specifierQualifierType = symbols.get(0);
					if (pointers != null) {
						// The chain is walked down to the innermost pointer, whose target type is
						// set to the found type. For "char **" the second pointer ends up pointing
						// to char.
						ITypeSymbol down = pointers;
						while (down.getProperties().hasType()) {
							down = down.getProperties().getType();
						}
						down.getProperties().setType(specifierQualifierType);
						return pointers;
					}
					else {
						return specifierQualifierType;
					}
				}
			}
			
			if (typeSymbol == null) {
				// The error text puts the stars in front of the name when a pointer group was
				// given.
				String symbolName = (pointers == null ? "" : pointerGroupString) + specifierQualifierName.toString(); 
				throw new ExpressionEvalException(Messages.CANNOT_RESOLVE_TYPE.format(symbolName));
			}
		}
		
		// Qualifiers wrap only a type found by its canonical base name, since the other paths
		// return earlier; restrict ends up outermost, then volatile, then const.
		if (isConstType) {
			o = context.getSymbolTable().getSymbolFactory().createConstTypeSymbol(null, null, o);
		}
		
		if (isVolatileType) {
			o = context.getSymbolTable().getSymbolFactory().createVolatileTypeSymbol(null, null, o);
		}
		
		if (isRestrictType) {
			o = context.getSymbolTable().getSymbolFactory().createRestrictTypeSymbol(null, null, o);
		}
		
		return o;
	}

	/**
	 * An array decays to a pointer to its element type. The integer is multiplied by the element
	 * size in bytes and keeps its own type: for a 16-bit short*, p + 5 becomes p + 5 * 2. The
	 * node's operator comes from the parse node, ADD or SUBTRACT.
	 */
	private static ExpressionTree createPointerAdditionNode(ISymbolContext context, CommonTree node, IExpressionTree pointer, IExpressionTree integerNode) throws PropertyException, DebugException, TargetException {
		ITypeSymbol pointerType = pointer.getType().getUnqualifiedType();
		if (isArrayType(pointerType)) {
			pointerType = createPointerType(pointerType.getProperties().getType(), context);
		}
		ITypeSymbol pointerTargetType = pointerType.getProperties().getType();
		long pointerTargetSize = SymbolUtil.getSymbolSize(pointerTargetType, context);
		
		if (pointerTargetSize == 0) {
			throw new ExpressionEvalException(Messages.ADDRESS_ARITHMETIC_FOR_ZERO);
		}
		
		long pointerTargetSizeInBytes = pointerTargetSize / 8;
		
		List<IExpressionTree> multChildren = new ArrayList<IExpressionTree>();
		multChildren.add(integerNode);
		IExpressionTree pointerSizeNode = new ExpressionTree(context, BigInteger.valueOf(pointerTargetSizeInBytes), integerNode.getType(), Long.toString(pointerTargetSizeInBytes));
		multChildren.add(pointerSizeNode);
		ExpressionTree multNode = new ExpressionTree(ExpressionAtomType.MULTIPLY, integerNode.getType(), multChildren);
		List<IExpressionTree> additionChildren = new ArrayList<IExpressionTree>();
		additionChildren.add(pointer);
		additionChildren.add(multNode);
		return new ExpressionTree(getExpressionAtom(node.getType()), pointerType, additionChildren);
	}

	private static boolean isArrayType(ITypeSymbol type) throws SymbolException {
		if (type.getKind() == SymbolKinds.ARRAY_TYPE) {
			return true;
		}
		return false;
	}

	private static ITypeSymbol createPointerType(
			ITypeSymbol baseType,
			ISymbolContext context) throws PropertyException, DebugException 
	{
		return SymbolUtil.getPointer(baseType, context);
	}

	private static ITypeSymbol createPointerToVoidType(
			ISymbolContext context
			) throws PropertyException, DebugException 
	{
		return SymbolUtil.getPointerToVoid(context);
	}
	
	/**
	 * Builds (p - q) / element size in bytes, both typed with the given type; an array operand
	 * decays first. For int* with 32-bit int the divisor is 4.
	 */
	private static ExpressionTree createPointerSubtractionNode(
			ISymbolContext context,
			ITypeSymbol typeSymbol,
			List<IExpressionTree> children) throws PropertyException, DebugException, TargetException {
		ExpressionTree et;
		et = new ExpressionTree(getExpressionAtom(ExpressionParser.SUBTRACT), typeSymbol, children);
		
		ITypeSymbol pointerType = children.get(0).getType().getUnqualifiedType();
		if (isArrayType(pointerType)) {
			pointerType = createPointerType(pointerType.asArrayTypeSymbol().getType(), context);
		}
		ITypeSymbol pointerTargetType = pointerType.asPointerTypeSymbol().getType();
		long pointerTargetSize = SymbolUtil.getSymbolSize(pointerTargetType, context);

		long pointerTargetSizeInBytes = pointerTargetSize / 8;
		IExpressionTree pointerSizeNode = new ExpressionTree(context, BigInteger.valueOf(pointerTargetSizeInBytes), typeSymbol, Long.toString(pointerTargetSizeInBytes));
		List<IExpressionTree> children2 = new ArrayList<IExpressionTree>();
		children2.add(et);
		children2.add(pointerSizeNode);
		et = new ExpressionTree(ExpressionAtomType.DIVIDE, typeSymbol, children2);
		return et;
	}

	/**
	 * Maps a token type to the enum constant with the same token name by linear search; unknown
	 * token names throw IllegalArgumentException.
	 */
	private static ExpressionAtomType getExpressionAtom(int type) {
		for (final ExpressionAtomType eat : ExpressionAtomType.values()) {
			if (eat.getTokenName().equals(ExpressionParser.tokenNames[type])) {
				return eat;
			}
		}
		throw new IllegalArgumentException("unrecognised ANTLR tree node type " + ExpressionParser.tokenNames[type]);
	}

	/**
	 * Chains the string stream, lexer, token stream and parser over the preprocessed text.
	 */
	private static ExpressionParser getParser(String input, ISymbolContext context) {
		ExpressionParser parser = new ExpressionParser(new CommonTokenStream(new ExpressionLexer(new ANTLRStringStream(input))));
		parser.setSymbolContext(context);
		return parser;
	}

	/**
	 * Applies the usual arithmetic conversion by testing ranks from highest to lowest: long
	 * double, double, float, then __fp16, which is computed as float. Then come unsigned __int128,
	 * __int128, unsigned long long, long long, unsigned long, long and unsigned int, with int as
	 * the fallback. The first type either operand has decides; both children are cast to it in
	 * place and it is returned. So int with unsigned long gives unsigned long, and long long with
	 * unsigned long gives long long.
	 */
	private ITypeSymbol arithmeticConversion(ISymbolContext context, List<IExpressionTree> children) throws DebugException {
		ITypeSymbol type1 = children.get(0).getType();
		ITypeSymbol type2 = children.get(1).getType();
		
		// Qualifiers are dropped so a const int compares the same as int.
		type1 = type1.getUnqualifiedType();
		type2 = type2.getUnqualifiedType();
		
		ITypeSymbol longDoubleType = findBaseTypeSymbol(context, "long double");
		if (!SymbolUtil.isSameType(context, type1, longDoubleType) && !SymbolUtil.isSameType(context, type2, longDoubleType)) {
			ITypeSymbol doubleType = findBaseTypeSymbol(context, "double");
			if (!SymbolUtil.isSameType(context, type1, doubleType) && !SymbolUtil.isSameType(context, type2, doubleType)) {
				ITypeSymbol floatType = findBaseTypeSymbol(context, "float");
				if (!SymbolUtil.isSameType(context, type1, floatType) && !SymbolUtil.isSameType(context, type2, floatType)) {
					ITypeSymbol float16Type = findBaseTypeSymbol(context, "__fp16"); // Half precision float
					if (!SymbolUtil.isSameType(context, type1, float16Type) && !SymbolUtil.isSameType(context, type2, float16Type)) {
						children.set(0, integralPromotion(context, children.get(0)));
						children.set(1, integralPromotion(context, children.get(1)));
						
						//bitfield integer rank check goes here as well, we are ignoring bit fields
						ITypeSymbol unsignedInteger128Type = findBaseTypeSymbol(context, "unsigned __int128");
						if (!SymbolUtil.isSameType(context, type1, unsignedInteger128Type) && !SymbolUtil.isSameType(context, type2, unsignedInteger128Type)) {
							ITypeSymbol signedInteger128Type = findBaseTypeSymbol(context, "__int128");
							if (!SymbolUtil.isSameType(context, type1, signedInteger128Type) && !SymbolUtil.isSameType(context, type2, signedInteger128Type)) {
								ITypeSymbol unsignedLongLongType = findBaseTypeSymbol(context, "unsigned long long");
								if (!SymbolUtil.isSameType(context, type1, unsignedLongLongType) && !SymbolUtil.isSameType(context, type2, unsignedLongLongType)) {
									ITypeSymbol signedLongLongType = findBaseTypeSymbol(context, "long long");
									if (!SymbolUtil.isSameType(context, type1, signedLongLongType) && !SymbolUtil.isSameType(context, type2, signedLongLongType)) {																		
										ITypeSymbol unsignedLongType = findBaseTypeSymbol(context, "unsigned long");
										if (!SymbolUtil.isSameType(context, type1, unsignedLongType) && !SymbolUtil.isSameType(context, type2, unsignedLongType)) {
											ITypeSymbol signedLongType = findBaseTypeSymbol(context, "long");
											if (!SymbolUtil.isSameType(context, type1, signedLongType) && !SymbolUtil.isSameType(context, type2, signedLongType)) {																		
												ITypeSymbol unsignedIntType = findBaseTypeSymbol(context, "unsigned int");
												if (!SymbolUtil.isSameType(context, type1, unsignedIntType) && !SymbolUtil.isSameType(context, type2, unsignedIntType)) {
													ITypeSymbol signedIntType = findBaseTypeSymbol(context, "int");
													children.set(0, implicitCast(context, children.get(0), signedIntType));
													children.set(1, implicitCast(context, children.get(1), signedIntType));
													return signedIntType;
												}
												else {
													children.set(0, implicitCast(context, children.get(0), unsignedIntType));
													children.set(1, implicitCast(context, children.get(1), unsignedIntType));
													return unsignedIntType;
												}
											}
											else {
												children.set(0, implicitCast(context, children.get(0), signedLongType));
												children.set(1, implicitCast(context, children.get(1), signedLongType));
												return signedLongType;
											}
										}
										else {
											children.set(0, implicitCast(context, children.get(0), unsignedLongType));
											children.set(1, implicitCast(context, children.get(1), unsignedLongType));
											return unsignedLongType;
										}
									}
									else {
										children.set(0, implicitCast(context, children.get(0), signedLongLongType));
										children.set(1, implicitCast(context, children.get(1), signedLongLongType));
										return signedLongLongType;
									}
								}
								else {
									children.set(0, implicitCast(context, children.get(0), unsignedLongLongType));
									children.set(1, implicitCast(context, children.get(1), unsignedLongLongType));
									return unsignedLongLongType;
								}
							}
							else {
								children.set(0, implicitCast(context, children.get(0), signedInteger128Type));
								children.set(1, implicitCast(context, children.get(1), signedInteger128Type));
								return signedInteger128Type;
							}
						}
						else {
							children.set(0, implicitCast(context, children.get(0), unsignedInteger128Type));
							children.set(1, implicitCast(context, children.get(1), unsignedInteger128Type));
							return unsignedInteger128Type;
						}
					}
					else {
						children.set(0, implicitCast(context, children.get(0), floatType));
						children.set(1, implicitCast(context, children.get(1), floatType));
						return floatType; // __fp16 operands are computed as float
					}
				}
				else {
					children.set(0, implicitCast(context, children.get(0), floatType));
					children.set(1, implicitCast(context, children.get(1), floatType));
					return floatType;
				}
			}
			else {
				children.set(0, implicitCast(context, children.get(0), doubleType));
				children.set(1, implicitCast(context, children.get(1), doubleType));
				return doubleType;
			}			
		}
		else {
			children.set(0, implicitCast(context, children.get(0), longDoubleType));
			children.set(1, implicitCast(context, children.get(1), longDoubleType));
			return longDoubleType;
		}
	}


	private static IExpressionTree integralPromotion(ISymbolContext context, IExpressionTree et) throws PropertyException, DebugException {
		ITypeSymbol type = et.getType();
		
		// Integer promotions are currently disabled; the operand is returned unchanged.
		if (SymbolUtil.isPointerType(type)) {
			
		}
		else if (SymbolUtil.isIntegerType(type)) {
			
		}
		return et;
	}

	/**
	 * Adds a CAST node only when the types differ; a node that already has the target type is
	 * returned unchanged.
	 */
	public static IExpressionTree implicitCast(ISymbolContext context, IExpressionTree et, ITypeSymbol type) throws DebugException {
		ITypeSymbol expressionType = et.getType();
		if (!SymbolUtil.isSameType(context, expressionType, type)) {
			List<IExpressionTree> children = new ArrayList<IExpressionTree>();
			children.add(et);
			et = new ExpressionTree(getExpressionAtom(ExpressionParser.CAST), type, children);
		}
		return et;
	}

	/**
	 * When the left side is narrower, the right side is cast to a base type of at most the left
	 * side's size, chosen by the right side's kind; for example, a 32-bit int into a 16-bit slot
	 * is cast to unsigned short. A wider left side gets a plain implicitCast, and equal sizes are
	 * returned unchanged.
	 */
	private IExpressionTree coerceRValueToFit(ISymbolContext context, IExpressionTree rhs, ITypeSymbol lhsType)
		throws DebugException 
	{
		IExecutionContext execContext = context.getExecutionContext();
		ITypeSymbol rhsType = rhs.getType();
		if (!SymbolUtil.isSameType(context, rhsType, lhsType)) {
			long lhsSize = lhsType.getSizeInBits(context).readTypedAsLong(execContext);
			long rhsSize = rhsType.getSizeInBits(context).readTypedAsLong(execContext);
			
			if (lhsSize < rhsSize) {
				String destName = null;
				// The chosen integer target is always unsigned, whatever the signedness of either
				// side.
				if (SymbolUtil.isIntegerType(rhsType)) {
					if (lhsSize <= 8) {
						destName = "unsigned char";
					}
					else if (lhsSize <= 16) {
						destName = "unsigned short";
					}
					else if (lhsSize <= 32) {
						destName = "unsigned int";
					}
					else if (lhsSize <= 64) {
						destName = "unsigned long long";
					}
					else if (lhsSize <= 128) {
						destName = "unsigned __int128";
					}
				}
				else if (SymbolUtil.isFloatingType(rhsType)) {
					// A floating left side wider than 64 bits gets no target name, so the value is
					// left uncast.
					if (lhsSize <= 16) {
						destName = "__fp16";
					}
					else if (lhsSize <= 32) {
						destName = "float";
					}
					else if (lhsSize <= 64) {
						destName = "double";
					}
				}
				
				if (destName != null) {
					ITypeSymbol targetType = findBaseTypeSymbol(context, destName);
					List<IExpressionTree> children = new ArrayList<IExpressionTree>();
					children.add(rhs);
					rhs = new ExpressionTree(getExpressionAtom(ExpressionParser.CAST), targetType, children);
				}
			}
			else if (lhsSize > rhsSize) {
				return implicitCast(context, rhs, lhsType);
			}
		}
		
		return rhs;
	}

	private static void checkArithmeticType(IExpressionTree et) throws PropertyException, DebugException {
		ITypeSymbol type = et.getType();
		if (!SymbolUtil.isArithmeticType(type)) {
			throw new ExpressionEvalException(Messages.ARITHMETIC_TYPE_EXPECTED);
		}
	}
	
	private static void checkScalarType(IExpressionTree et) throws DebugException {
		ITypeSymbol type = et.getType();
		if (!SymbolUtil.isScalarType(type)) {
			throw new ExpressionEvalException(Messages.SCALAR_TYPE_EXPECTED);
		}
	}
	
	private static void checkStructureType(ITypeSymbol type) throws DebugException {
		if (!SymbolUtil.isStructureType(type)) {
			throw new ExpressionEvalException(Messages.STRUCTURE_TYPE_EXPECTED);
		}
	}
	
	private static void checkPointerToMemberType(ITypeSymbol type) throws DebugException {
		if (!SymbolUtil.isPointerToMemberType(type)) {
			throw new ExpressionEvalException(Messages.POINTER_TO_MEMBER_EXPECTED);
		}
	}
	
	/**
	 * Used only by the pointer-to-member operators, hence the pointer-to-member message.
	 */
	private static void checkCompatibleTypes(ISymbolContext context, ITypeSymbol type1, ITypeSymbol type2) throws DebugException {
		if (!SymbolUtil.isCompatibleType(context, type1, type2)) {
			throw new ExpressionEvalException(Messages.POINTER_TO_MEMBER_EXPECTED);
		}
	}
			
	/**
	 * The message names both the operator text and the offending type.
	 */
	private static void checkIntegerType(IExpressionTree et, String operatorText) throws DebugException {
		ITypeSymbol type = et.getType();
		if (!SymbolUtil.isIntegerType(type)) {
			throw new ExpressionEvalException(Messages.OPERATOR_UNSUPPORTED_WITH_TYPE.format(operatorText, type.getName()));
		}
	}
	
	/**
	 * A variable whose declared type is a reference is accepted straight away; anything else is
	 * left to isLValue.
	 */
	private static void checkModifiableLValue(IExpressionTree et) throws DebugException {
		// C9X 6.3.2.1 (1): An +lvalue+ is an expression with an object type or an incomplete type other than void.
		
		// A variable of reference type is accepted as is.
		if (et.isVariable() && 
			et.getVarSymbol().getProperties().hasType() &&
			et.getVarSymbol().getProperties().getType().getUnderlyingType().getKind() == SymbolKinds.REFERENCE_TYPE) {
			return;
		}
		
		if (!isLValue(et)) {
			throw new ExpressionEvalException(Messages.MODIFIABLE_LVALUE_EXPECTED);
		}
	}
	
	private static void checkCompleteType(ISymbol symbol) {
	}

	private static boolean isNullPointer(IExpressionTree et) {
		return false;
	}

	private static boolean isLValue(IExpressionTree et) {
		return true;
	}

	/**
	 * True only for a node whose operator is AGGREGATE.
	 */
	private static boolean isAggregate(IExpressionTree et) {
		if (ExpressionAtomType.AGGREGATE == et.getOperator()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Strips a suffix after lowercasing: ull or llu, ul or lu, and u give unsigned types and turn
	 * off mixed signedness, while ll and l give signed ones. The prefix then picks the base: 0b
	 * binary, 0x hex, a leading 0 octal. getAppropriateType widens the type until it holds the
	 * value: with 32-bit int, 0xffffffff becomes unsigned int, and "10ul" stays unsigned long with
	 * value 10.
	 */
	public Tuple<BigInteger, ITypeSymbol> parseInt(ISymbolContext context, String s) throws DebugException {
		ITypeSymbol type = findBaseTypeSymbol(context, "int");
		
		s = s.toLowerCase();
		
		boolean allowMixedSignedNess = true;
		
		if (s.endsWith("ull") || s.endsWith("llu")) {
			// Unsigned long long constant.
			type = findBaseTypeSymbol(context, "unsigned long long");
			s = s.substring(0, s.length() - 3);
			allowMixedSignedNess = false;
		} else if (s.endsWith("ul") || s.endsWith("lu")) {
			type = findBaseTypeSymbol(context, "unsigned long");
			s = s.substring(0, s.length() - 2);
			allowMixedSignedNess = false;
		}
		else if (s.endsWith("u")) {
			type = findBaseTypeSymbol(context, "unsigned int");
			s = s.substring(0, s.length() - 1);
			allowMixedSignedNess = false;
		}
		else if (s.endsWith("ll")) {
			// Long long constant.
			type = findBaseTypeSymbol(context, "long long");
			s = s.substring(0, s.length() - 2);
		}
		else if (s.endsWith("l")) {
			// Long constant.
			type = findBaseTypeSymbol(context, "long");
			s = s.substring(0, s.length() - 1);
		}
		
		int base = 10;
		// An all-zero literal is normalised to "0" because stripping the octal prefix from "0"
		// would leave an empty string, which BigInteger rejects.
		if (s.matches("[0]+")) {
			s = "0";
		}
		else if (s.toLowerCase().startsWith("0b")) {
			s = s.substring(2);
			base = 2;
		}
		else if (s.toLowerCase().startsWith("0x")) {
			s = s.substring(2);
			base = 16;
		}
		else if (s.toLowerCase().startsWith("0")) {
			s = s.substring(1);
			base = 8;
		}
		
		BigInteger value = new BigInteger(s, base);
		
		// Decimal literals never switch between signed and unsigned while widening.
		allowMixedSignedNess &= base != 10;
		
		type = getAppropriateType(value, type, context, allowMixedSignedNess);
		return new Tuple<BigInteger, ITypeSymbol>(value, type);
	}
	
	/**
	 * The address is created by the connection's address factory for the current execution context
	 * and typed unsigned char*.
	 */
	public Tuple<IAddress, ISymbol> parseAddress(ISymbolContext context, String s) throws DebugException {
		IAddress address = context.getConnection().getAddressFactory().createAddress(context.getExecutionContext(), s);
		ISymbol type = SymbolUtil.getPointer(findBaseTypeSymbol(context, "unsigned char"), context);
		return new Tuple<IAddress, ISymbol>(address, type);
	}

	/**
	 * Widens until the value fits; if the chain ends first, the last type tried is returned even
	 * when the value does not fit.
	 */
	private ITypeSymbol getAppropriateType(BigInteger value, ITypeSymbol type, ISymbolContext context, boolean allowMixedSignedNess)
		throws DebugException 
	{
		ITypeSymbol nextType = type;
		while (!ExpressionTree.isCapableOfHolding(context, type, value)) {
			nextType = getNextBiggestType(context, type, allowMixedSignedNess);
			if (nextType == null) {
				return type;
			}
			type = nextType;
		}
		
		return type;
	}

	/**
	 * Get the next biggest type in terms of size in bits.
	 * If we're allowing mixed signed-ness, then we favour unsigned.
	 */
	private ITypeSymbol getNextBiggestType(ISymbolContext context, ITypeSymbol type, boolean allowMixedSignedNess) throws DebugException {
		
		if (type.isBaseTypeSymbol()) {
			Encoding encoding = type.asBaseTypeSymbol().getEncoding();
			// Mixed chain: int, unsigned int, long, unsigned long, long long, unsigned long long,
			// __int128, unsigned __int128.
			if (allowMixedSignedNess) {
				// Identity comparison works because findBaseTypeSymbol returns the same cached
				// instance for each name within this factory.
				if (type == findBaseTypeSymbol(context, "int")) {
					return findBaseTypeSymbol(context, "unsigned int");
				}
				else if (type == findBaseTypeSymbol(context, "unsigned int")) {
					return findBaseTypeSymbol(context, "long");
				}
				else if (type == findBaseTypeSymbol(context, "long")) {
					return findBaseTypeSymbol(context, "unsigned long");
				}
				else if (type == findBaseTypeSymbol(context, "unsigned long")) {
					return findBaseTypeSymbol(context, "long long");
				}
				else if (type == findBaseTypeSymbol(context, "long long")) {
					return findBaseTypeSymbol(context, "unsigned long long");
				}
				else if (type == findBaseTypeSymbol(context, "unsigned long long")) {
					return findBaseTypeSymbol(context, "__int128");
				}
				else if (type == findBaseTypeSymbol(context, "__int128")) {
					return findBaseTypeSymbol(context, "unsigned __int128");
				}
				else {
					return null;
				}
			}
			else {
				// Without mixing, unsigned types widen only through unsigned types and signed
				// types only through signed types; other encodings find no bigger type.
				switch (encoding) {
				case UNSIGNED:
					if (type == findBaseTypeSymbol(context, "unsigned int")) {
						return findBaseTypeSymbol(context, "unsigned long");
					}
					else if (type == findBaseTypeSymbol(context, "unsigned long")) {
						return findBaseTypeSymbol(context, "unsigned long long");
					}
					else if (type == findBaseTypeSymbol(context, "unsigned long long")) {
						return findBaseTypeSymbol(context, "unsigned __int128");
					}
					else {
						return null;
					}
				case SIGNED:
					if (type == findBaseTypeSymbol(context, "int")) {
						return findBaseTypeSymbol(context, "long");
					}
					else if (type == findBaseTypeSymbol(context, "long")) {
						return findBaseTypeSymbol(context, "long long");
					}
					else if (type == findBaseTypeSymbol(context, "long long")) {
						return findBaseTypeSymbol(context, "__int128");
					}
					else {
						return null;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * An l suffix gives long double, but the text is still parsed as a Java double and stored as
	 * its 64-bit pattern; an f suffix stores the 32-bit float pattern. The BigInteger is the
	 * signed reading of the bit pattern, so patterns with the top bit set come out negative.
	 */
	public Tuple<BigInteger, ITypeSymbol> parseFloat(ISymbolContext context, String s)
		throws DebugException 
	{
		ITypeSymbol type = findBaseTypeSymbol(context, "double");
		
		s = s.toLowerCase();

		if (s.endsWith("l")) {
			type = findBaseTypeSymbol(context, "long double");
			s = s.substring(0, s.length() - 1);
			double d = Double.parseDouble(s);
			long l = Double.doubleToLongBits(d);
			return new Tuple<BigInteger, ITypeSymbol>(new BigInteger(Long.valueOf(l).toString()), type);
		}
		else if (s.endsWith("f")) {
			type = findBaseTypeSymbol(context, "float");
			s = s.substring(0, s.length() - 1);
			float d = Float.parseFloat(s);
			int l = Float.floatToIntBits(d);
			return new Tuple<BigInteger, ITypeSymbol>(new BigInteger(Integer.valueOf(l).toString()), type);
		}

		double d = Double.parseDouble(s);
		long l = Double.doubleToLongBits(d);
		return new Tuple<BigInteger, ITypeSymbol>(new BigInteger(Long.valueOf(l).toString()), type);
	}

	// When ANTLR gets a character literal, it has to account for both plain
	// and encoded characters.
	public static BigInteger parseCharacter(ISymbolContext context, String s)
		throws DebugException 
	{
		String originalS = s;
		
		// Text of three or more characters has its surrounding quotes removed; shorter text is
		// used as is.
		if (s.length() >= 3) {
			s = s.substring(1, s.length() - 1);
		}
		
		int c = -1;
		if (s.length() == 1) {
			c = s.charAt(0);
		} 
		else if (s.length() == 2 && s.charAt(0) == '\\') {
			switch (s.charAt(1)) {
			case 'a':
				c = 0x07;
				break;
			case 'b':
				c = 0x08;
				break;
			case 'f':
				c = 0x0c;
				break;
			case 'n':
				c = 0x0a;
				break;
			case 'r':
				c = 0x0d;
				break;
			case 't':
				c = 0x09;
				break;
			case 'v':
				c = 0x0b;
				break;
			case '\\':
				c = 0x5c;
				break;
			case '\'':
				c = 0x27;
				break;
			case '\"':
				c = 0x22;
				break;
			case '0':
				c = 0;
				break;
			}
		}
		
		if (c == -1) {
			// The syntax for a character literal is so loose that
			// I don't think this will fail unless someone's done
			// something unexpected in their .g
			throw new DebugException(Messages.BAD_CHAR_STRING.format(originalS));
		}
		
		return BigInteger.valueOf(c);
	}

	/**
	 * Returns the text unchanged.
	 */
	public static String parseString(ISymbolContext context, String s) throws DebugException {
		return s;
	}

	/**
	 * Holds successful lookups only; a name that was not found is queried again on each call.
	 */
	private final Map<String, ITypeSymbol> baseTypeCache = new HashMap<String, ITypeSymbol>();
	
	/**
	 * Searches the root symbol's children for a base or unspecified type with this name and caches
	 * the first match; with a null context, or with no match, it returns null.
	 */
	private ITypeSymbol findBaseTypeSymbol(ISymbolContext context, String name)
		throws DebugException 
	{
		ITypeSymbol typeSymbol = null;
		if (baseTypeCache.containsKey(name)) {
			return baseTypeCache.get(name);
		}
		else {
			if (context != null) {
				ISymbol root = context.getSymbolTable().getRootSymbol();
				List<ISymbol> symbols = root.findChildSymbols(new NameFilter(name, SymbolFilterFactory.BASE_AND_UNSPECIFIED_TYPE_FILTER));
				if (!symbols.isEmpty()) {
					typeSymbol = symbols.get(0).asTypeSymbol();
					baseTypeCache.put(name, typeSymbol);
				}
			}
		}
	
		return typeSymbol;
	}

	/**
	 * Each pointer made here lives in a new SymbolTable of its own, not in the context's table.
	 */
	private ITypeSymbol createPointerType(ITypeSymbol baseType, IExpressionDescription pointerSize) throws PropertyException, DebugException {
		ISymbolTable table = new SymbolTable();
		return table.getSymbolFactory().createPointerTypeSymbol(null, null, baseType, pointerSize);
	}

	/**
	 * Converts every child in order. Outside a root list, and unless the parent is DEREF or
	 * ADDRESSOF, a node naming a function is replaced by one that keeps the function symbol but is
	 * typed unsigned char*, so the function is used as a code address.
	 */
	private List<IExpressionTree> convertChildren(
			IExecutionContext execContext,
			ISymbolContext context, 
			CommonTree tree, 
			IVariableResolver resolver, 
			boolean root,
			boolean allowSideEffects
			) throws ParsingException, DebugException {
		List<IExpressionTree> children = new ArrayList<IExpressionTree>();
		for (int i = 0; i < tree.getChildCount(); i++) {
			CommonTree c = (CommonTree)tree.getChild(i);
			IExpressionTree node = convertTree(execContext, context, c, resolver, allowSideEffects);
			ISymbol var = node.getVarSymbol();

			// If a symbol is a function and we are not doing the root parameter list, 
			// then convert the symbol to a pointer type on the fly.
			if (!root && var != null && 
				(var.getKind() == SymbolKinds.FUNCTION  || var.getKind() == SymbolKinds.INLINED_FUNCTION)) {
				switch (tree.getType()) {
				case ExpressionParser.DEREF:
				case ExpressionParser.ADDRESSOF:
					break;
				default:
					IAddress addr = SymbolUtil.getAddress(var, context);
					if (addr == null) {
						IImageSymbol image = var.findParentSymbol(SymbolFilterFactory.IMAGE_FILTER).asImageSymbol();
						if (image.hasBaseAddress()) {
							addr = image.getBaseAddress();
						}
					}
					if (addr == null) {
						addr = context.getConnection().getExecutionState().getExecutionAddress(execContext);
					}
					ITypeSymbol type = createPointerType(SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "unsigned char"), context);
					node = new ExpressionTree(node.getVarName(), var, type);
				}
			}
			
			children.add(node);
		}
		return children;
	}

	/**
	 * Guards every operator that modifies state: assignments, increments, decrements and function
	 * calls.
	 */
	private static void checkForSideEffects(boolean allowSideEffects)
			throws ExpressionEvalException {
		if (!allowSideEffects) {
			throw new ExpressionEvalException(Messages.EXPRESSION_CONTAINS_SIDE_EFFECTS);
		}
	}
}
