/*
 * Implements "info members": it prints the data members of an object, and those of its base
 * classes, with each member's location, type and value. validate joins the parameters into an
 * expression. When no parameters are given, execute instead locates the enclosing function's
 * "this" pointer. In both cases getObjectLoc turns the expression or pointer into a value for a
 * class, struct or union, dereferencing pointer-like values once through dereferenceObjectPointer.
 * printMembers then walks the type, recursing into each inheritance child first, and formats
 * members through printMember. Each type level is added to the command result as its own info
 * message.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.engine.symbols.namelookup.NameResolver;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFunctionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IInheritanceSymbol;
import com.belbelio.debug.core.interfaces.symbols.IMemberSymbol;
import com.belbelio.debug.core.interfaces.symbols.IParameterSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPointerTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFormatter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVariableSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.debug.output.SymbolFormatter;
import com.belbelio.util.Platform;

import java.util.List;

/**
 * Implementation of the <code>info members<i>VARIABLE</i></code> DS Shell command
 * 
 *
 */
public class InfoMembers extends GenericInfoVar {
	
	/**
	 * Constructor.
	 * 
	 * @param parsedCommand
	 * @param handle
	 * @see com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand#AbstractDSCommand(ParsedCommand, ICommandHandle)
	 */
	public InfoMembers(ParsedCommand parsedCommand, ICommandHandle handle) {
		super(parsedCommand, handle);
	}
	
	/** Filter object for searching children in class symbols */
	private static final ISymbolFilter MEMBER_FILTER = new ISymbolFilter() {

		/* (non-Javadoc)
		 * @see com.belbelio.debug.core.interfaces.symbols.ISymbolFilter#returnSymbol(com.belbelio.debug.core.interfaces.symbols.ISymbol)
		 */
		public boolean returnSymbol(ISymbol symbol) throws DebugException {
			if (symbol.getKind() != SymbolKinds.MEMBER) {
				return false;
			}
			// Filter out compiler generated members
			return (symbol.getProperties().hasArtificial() == true && symbol.getProperties().getArtificial() == true) == false;
		}

		/* (non-Javadoc)
		 * @see com.belbelio.debug.core.interfaces.symbols.ISymbolFilter#childrenToSearch(com.belbelio.debug.core.interfaces.symbols.ISymbol)
		 */
		public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException {
			return symbol.findChildSymbols(null);
		}
	};	
	
	
	/* (non-Javadoc)
	 * @see com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand#execute(com.belbelio.debug.core.interfaces.connection.IConnection, com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext, com.belbelio.debug.interpreter.ds.DSInternalState)
	 */
	@Override
	public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DebugException {

		IStackFrame stackFrame = getStackFrame(context, execContext, state);

		// Results are not returned. printMembers writes them into the shared command result, which
		// is returned below.
		getVariables(stackFrame, state);
		
		return getCommandResult();
	}
	
	/**
	 * Null until validate sees at least one parameter. A null value selects the "this" pointer
	 * path in getObjectLoc.
	 */
	private String expression;
	
	/**
	 * Print the members of the object for the given stack frame.
	 * @param stackFrame stack frame
	 * @param state internal state, used by error reporting
	 * @throws DebugException
	 */
	private void getVariables(IStackFrame stackFrame, DSInternalState state) throws DebugException {
		
		IAddress stackAddr = stackFrame.getProgramAddress();
		// The scope symbol serves both as a check that debug information covers the program
		// address and as the starting point for the "this" pointer search.
		IAddressRangeScopeSymbol mostLocalScopeSymbol = stackFrame.getSymbolContext().getSymbolTable().getMostLocalScopeSymbol(stackAddr, null);
		if (mostLocalScopeSymbol == null) {
			throw new DSException(Messages.NO_SCOPE_FOR_FRAME.format(state.getCurrentStackLevel()));
		}

		IAddress pcAddr = stackFrame.getProgramAddress();
		
		IConnection connection = stackFrame.getSymbolContext().getConnection();
		IExpressionValue objectLoc = getObjectLoc(connection, stackFrame.getSymbolContext(), (IScopeSymbol)mostLocalScopeSymbol, pcAddr);
		
		IExecutionContext execContext = stackFrame.getExecutionContext();
				
		// The type symbol comes from the located value itself, so after dereferencing it is the
		// pointed-to object type rather than the pointer type.
		printMembers(execContext, connection.getSymbolContext(execContext), objectLoc.getTypeSymbol(), objectLoc);
	}
	
	/**
	 * Get operand object (the left hand value of the structure.member access)
	 * @param connection
	 * @param symbolContext
	 * @param scope
	 * @param pcAddr
	 * @return location
	 * @throws DebugException
	 */
	private IExpressionValue getObjectLoc(IConnection connection, ISymbolContext symbolContext, IScopeSymbol scope, IAddress pcAddr) throws DebugException {
		IExpressionValue objectLoc;
		if (expression == null) {
			IParameterSymbol thisPointer = getThisPointer(scope);
			// When the parameter has a separate definition symbol, the first definition is used,
			// since location and type are read from it.
			if (thisPointer.hasDefinitions()) {
				thisPointer= thisPointer.getDefinitions().get(0).asParameterSymbol();
			}
			if (thisPointer.hasLocation() == false || thisPointer.hasType() == false) {
				throw new DSException(Messages.NO_THIS_POINTER);
			}
			
			// The underlying type strips any qualifiers so that the symbol can be viewed as a
			// pointer type.
			IPointerTypeSymbol pointerType = thisPointer.getType().getUnderlyingType().asPointerTypeSymbol();
			IExpressionValue thisLoc = thisPointer.getLocation(symbolContext, pointerType);
			objectLoc = dereferenceObjectPointer(connection, symbolContext, pcAddr, thisLoc);
		} else {
			// The expression is always parsed as C, whatever the source language of the frame.
			IExpressionEvaluator evaluator = ExpressionEvaluatorFactory.createExpressionEvaluator("C"); //$NON-NLS-1$
			IExpressionValue eval = evaluator.evaluate(expression, symbolContext);
			ITypeSymbol typeSymbol = eval.getTypeSymbol();
			ISymbol unqualifiedType = typeSymbol.getUnderlyingType();
			/* Check what type of symbol and we will need to dereference (pointer-like kinds) */
			if (unqualifiedType.getKind() == SymbolKinds.POINTER_TYPE || 
				unqualifiedType.getKind() == SymbolKinds.POINTER_TO_MEMBER_TYPE || 
				unqualifiedType.getKind() == SymbolKinds.REFERENCE_TYPE || 
				unqualifiedType.getKind() == SymbolKinds.RVALUE_REFERENCE_TYPE ) {
				eval = dereferenceObjectPointer(connection, symbolContext, pcAddr, eval);
			}
			unqualifiedType = eval.getTypeSymbol().getUnderlyingType();
			/* Only class-like kinds have members */
			if (unqualifiedType.getKind() == SymbolKinds.CLASS_TYPE || 
				unqualifiedType.getKind() == SymbolKinds.STRUCTURE_TYPE || 
				unqualifiedType.getKind() == SymbolKinds.UNION_TYPE ) {
				objectLoc = eval;
			} else {
				// Also raised for plain scalars such as an int variable, which have neither
				// members nor a pointer to follow.
				throw new DSException(Messages.NOT_POINTER_OR_CLASS.format(expression));
			}
		}
		return objectLoc;
	}
	
	/**
	 * Dereference object expression
	 * @param connection
	 * @param symbolContext
	 * @param pcAddr
	 * @param objectPointer
	 * @return location
	 * @throws DebugException
	 */
	private IExpressionValue dereferenceObjectPointer(IConnection connection, ISymbolContext symbolContext, IAddress pcAddr, IExpressionValue objectPointer) throws DebugException {
		/* Get pointer symbol for the object pointer */
		ITypeSymbol pointerType = objectPointer.getTypeSymbol().getUnderlyingType();
		
		/* Get object pointer value */
		IAddressFactory addrFac = connection.getAddressFactory();
		// The pointer's contents are read as a long and placed in the same address space as the
		// program counter.
		IAddress addr = addrFac.createAddress(pcAddr.getAddressSpace(), objectPointer.readTypedAsLong(symbolContext.getExecutionContext()));
		
		/* Create expression location for member of the object */
		ExpressionLocationFactory fact = new ExpressionLocationFactory();
		// The object type is taken from the pointer type's own type property, meaning the
		// pointed-to type. Its size in bytes, narrowed to int, is passed for both size arguments.
		ITypeSymbol objectType = pointerType.getProperties().getType();
		int size = (int)SymbolUtil.getSymbolSize(objectType, symbolContext);
		return fact.createAddressLocation(symbolContext, objectType, size, size, 0, addr, connection);
	}

	private void printMembers(IExecutionContext execContext, ISymbolContext symbolContext, ISymbol objectType, IExpressionValue objectLoc) throws DebugException {

		StringBuilder builder = new StringBuilder();
		// Each call starts its own text block headed by the type name. That block is added as a
		// separate info message once this level's members are done.
		builder.append(objectType.getName());

		/* Recurse for parents */
		@SuppressWarnings("unchecked")
		List<ISymbol> inheritances = objectType.findChildSymbols(SymbolFilterFactory.INHERITANCE_FILTER);
		// Base classes are printed first and recursively. Their messages are added before this
		// level's message, so output runs from the deepest base class to the most derived one.
		// Each parent's location is computed relative to this object's location.
		for (ISymbol parent : inheritances) {
			IInheritanceSymbol inheritance = parent.asInheritanceSymbol();
			
			ITypeSymbol parentType = inheritance.getType();
			IExpressionValue parentLoc = inheritance.getMemberLocation(symbolContext, objectLoc);

			printMembers(execContext, symbolContext, parentType, parentLoc);
		}
		
		ICommandResult commandResult = getCommandResult();
		@SuppressWarnings("unchecked")
		List<ISymbol> memberSymbols = objectType.findChildSymbols(MEMBER_FILTER);
		for (ISymbol memberSymbol : memberSymbols) {
			IMemberSymbol member =  memberSymbol.asMemberSymbol();
			
			builder.append(Platform.LS);

			IExpressionValue memLoc = null;
			// The fully qualified member name is resolved as a variable only when the member has
			// neither a definition nor a member location. Errors are ignored and the return value
			// is not kept.
			if (!member.hasDefinitions() && !member.hasMemberLocation()) {
				/* Look up the member by its fully qualified name; failures are ignored */
				ISymbolFormatter formatter = SymbolFormatter.create();
				String fullMemberName = formatter.getFullyQualifiedName(member);
				NameResolver resolver = new NameResolver();						
				try {
					resolver.resolveSymbol(execContext, fullMemberName, symbolContext, SymbolFilterFactory.VARIABLE_FILTER, true, false, false, true);
				} catch (DebugException e) {
					// Ignore
				}
			}
			
			ISymbol symbol = member;
			if (member.hasDefinitions()) {
				symbol= member.getDefinitions().get(0);
			}
			// A member location, relative to the object, takes priority. Otherwise an absolute
			// location, as static members have, is used with the member's declared type. With
			// neither, memLoc stays null and the value is printed as optimised away.
			if (symbol.getProperties().hasMemberLocation()) {
				memLoc = symbol.getProperties().getMemberLocation(symbolContext, objectLoc);
			} else if (symbol.getProperties().hasLocation()){
				memLoc = symbol.getProperties().getLocation(symbolContext, member.getType());
			}

			printMember(symbolContext, builder, symbol, symbol.getProperties(), memLoc);

		}
		
		/* Work around to access gcc static symbols in ELF files */
		@SuppressWarnings("unchecked")
		List<ISymbol> variableSymbols = objectType.findChildSymbols(SymbolFilterFactory.VARIABLE_FILTER); 
		for (ISymbol gccVariable : variableSymbols) {
			IVariableSymbol gccStaticMember =  gccVariable.asVariableSymbol();
			builder.append(Platform.LS);
			ISymbolProperties props = gccStaticMember.getProperties();
			if (gccStaticMember.hasDefinitions()) {
				gccStaticMember = gccStaticMember.getDefinitions().get(0).asVariableSymbol();
				props = gccStaticMember.getProperties();
			}
			if (gccStaticMember.getProperties().hasLocation() == true) {
				IExpressionValue memberValue = props.getLocation(symbolContext, gccStaticMember.getType());
				printMember(symbolContext, builder, gccStaticMember, props, memberValue);
			}
		}
		commandResult.addInfo(new UnlocalisedMessage(builder.toString()));
	}
	
	private void printMember(ISymbolContext symbolContext, StringBuilder builder, ISymbol member, ISymbolProperties props, IExpressionValue memExprValue) throws AddressFormatException, DebugException,
			PropertyException, SymbolException {
		
		if (memExprValue != null) {
			String loc = memExprValue.getLocation().getLocationAsString();
			// A blank location becomes ten spaces. Plus the two spaces after it, this matches the
			// twelve-space filler used when there is no value at all, so the type column lines up.
			if (loc.isEmpty()) {
				loc = "          "; //$NON-NLS-1$
			}
			builder.append(loc);
			builder.append("  "); //$NON-NLS-1$
		} else {
			builder.append("            "); //$NON-NLS-1$
		}

		// Without a type only the location column and the trailing semicolon are written, and no
		// value is read.
		if (props.hasType()) {
			builder.append(typeFormatter.formatType(props.getType(), member.getName(), symbolContext, false, true));
			builder.append(" = "); //$NON-NLS-1$

			String locVal;
			
			if (memExprValue != null) {
				locVal = valFormatter.format(symbolContext.getExecutionContext(), memExprValue, member.getName());
			} else {
				// A null value means no location was found for the member, and this placeholder is
				// shown in place of a read value.
				locVal = "<" + Messages.VALUE_OPTIMISED_AWAY_BY_COMPILER.getLocalisedValue() + ">"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			builder.append(locVal);
		}
		
		builder.append(";"); //$NON-NLS-1$
	}

	/**
	 * Find the "this" pointer which will be either a parameter or class symbol
	 * @param scope
	 * @return parameter symbol 
	 * @throws PropertyException
	 * @throws DebugException
	 */
	private IParameterSymbol getThisPointer(IScopeSymbol scope) throws PropertyException, DebugException {
		// Climbs from the innermost scope toward its parents until a function or inlined function
		// supplies a "this" pointer. Nested blocks are passed over, and reaching a null parent
		// raises NO_THIS_POINTER.
		while (scope != null) {
			switch (scope.getKind()) {
			/* function symbol kinds */
			case SymbolKinds.FUNCTION:
			// FUNCTION falls through to this block, so both function kinds get the same handling.
			// The function's recorded object pointer is preferred, then the first child that
			// passes THIS_POINTER_FILTER.
			case SymbolKinds.INLINED_FUNCTION: {
				IFunctionSymbol func = scope.asFunctionSymbol();
				if (func.hasObjectPointer()) {
					return func.getObjectPointer();
				} else {
					@SuppressWarnings("unchecked")
					List<ISymbol> thisPointers = scope.findChildSymbols(THIS_POINTER_FILTER);
					if (thisPointers.size() > 0) {
						return thisPointers.get(0).asParameterSymbol();
					}
				}
			}
			}
			scope = scope.getParentSymbol();
		}
		
		throw new DSException(Messages.NO_THIS_POINTER);
	}

	/* (non-Javadoc)
	 * @see com.belbelio.debug.interpreter.ds.commands.interfaces.IValidatingOfflineCommand#validate(com.belbelio.debug.core.interfaces.connection.IConnection)
	 */
	@Override
	public void validate(IConnection context) throws DSException {
		
		StringBuilder builder = new StringBuilder();
		
		List<Parameter> params = getParameters();
		// Parameters are joined with single spaces, so "a", "+" and "b" give the expression "a +
		// b". With no parameters, expression keeps its previous value.
		if (params.size() > 0) {
			String separator = ""; //$NON-NLS-1$
			for (Parameter param : params) {
				builder.append(separator);
				builder.append(param.getValue());
				separator = " "; //$NON-NLS-1$
			}
			expression = builder.toString();
		}
	}	
}
