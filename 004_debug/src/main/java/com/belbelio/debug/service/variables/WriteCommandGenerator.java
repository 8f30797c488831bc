/*
 * Builds debugger command strings that write a new value into a variable, register or memory
 * location. getCommand routes quoted text to a strcpy into the target's address, and anything else
 * to a "set var" assignment whose right side may be rewritten into a qualified enumerator name.
 * appendLocation supplies the left side in both cases, from the target's long name, a cast address
 * or a register name. Each command then passes through apply, which adds a core or thread apply
 * prefix when the write is aimed at a context other than the current one. Each public command
 * builder returns a list with one command.
 */
package com.belbelio.debug.service.variables;

import com.belbelio.debug.cli.Messages;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFormatter;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.symbols.IEnumeratorSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.output.OutputFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WriteCommandGenerator {

	private final IConnection connection;
	/**
	 * Matches the enclosing namespaces, class, structure and union types and compilation units
	 * that getUnqualifiedEnum walks to qualify an enumerator name.
	 */
	private final ISymbolFilter parentScopeFilter;

	public WriteCommandGenerator(IConnection connection) throws DebugException {
		parentScopeFilter = SymbolFilterFactory.getFilter(new int[]{SymbolKinds.NAMESPACE, SymbolKinds.CLASS_TYPE, SymbolKinds.STRUCTURE_TYPE, SymbolKinds.UNION_TYPE, SymbolKinds.COMPILATION_UNIT});

		this.connection = connection;
	}

	public List<String> getCommand(IExecutionContext execContext, IExecutionContext currentExecContext,  AbstractValue target, String value) throws DebugException {
		// A value counts as a string only if it starts and ends with a double quote and has at
		// least two characters, so a lone quote is not treated as one. The quotes are stripped, so
		// "abc" in quotes passes abc on.
		if (// handle string writes specially
			value.startsWith("\"") && value.endsWith("\"") && value.length()>1) {
			return getStringWriteCommand(execContext, currentExecContext, target, value.substring(1, value.length()-1));
		}
		else {
			return getNamedWriteCommand(execContext, currentExecContext, target, value);
		}
	}

	private List<String> getNamedWriteCommand(IExecutionContext execContext, IExecutionContext currentExecContext,  AbstractValue target, String expr) throws DebugException {
		StringBuilder sb = new StringBuilder();
		sb.append("set var ");
		// Dereferencing turns an address target into an assignable lvalue of the form *((T *)
		// addr) rather than the pointer itself.
		appendLocation(target, sb, true);
		sb.append(" = ");
		appendRhs(execContext, target, expr, sb);
		return Collections.singletonList(apply(execContext, currentExecContext, sb.toString()));
	}

	/**
	 * Appends one of:
	 *
	 * the long name of the target
	 * $RegName
	 * *((Struct *) 0x1234)
	 *
	 * @param target
	 * @param sb
	 * @param dereference whether an address location is dereferenced
	 * @throws DebugException
	 */
	private void appendLocation(AbstractValue target, StringBuilder sb, boolean dereference) throws DebugException {
		// A named target is written through its long name; only unnamed values fall back to the
		// location of their expression value.
		if (target.getNamer().hasName()) {
			sb.append(target.getLongName());
		}
		else {
			IExpressionValue ev = target.getExpressionValue();
			ILocation loc = ev.getLocation();

			switch (loc.getKind()) {
			case LOCATION_ADDRESS:
				IAddress addr = loc.getAddress();
				// The offset is in bits, so it is divided by 8 before being added to the address:
				// an offset of 16 adds 2 bytes, while an offset of 12 is rejected below.
				long offset = loc.getOffset();
				ITypeSymbol type = ev.getTypeSymbol();

				// bit offsets that aren't byte aligned aren't supported
				if ((offset%8)!=0) {
					throw new DebugException(Messages.BAD_WRITE_TARGET);
				}

				// Qualifiers are removed so that the cast uses the unqualified type name.
				type = type.getUnqualifiedType();

				if (dereference) {
					sb.append("*(");
				}

				sb.append("(");
				sb.append(type.getName());
				sb.append(" *) ");
				sb.append(addr.addOffset(offset/8).toString());

				if (dereference) {
					sb.append(")");
				}

				break;
			case LOCATION_REGISTER:
				offset = loc.getOffset();
				// only whole-register writes are supported
				if (offset != 0) {
					throw new DebugException(Messages.BAD_WRITE_TARGET);
				}

				IRegister reg = loc.getRegister();
				sb.append("$");
				sb.append(reg.getName().getName());
				break;
			default:
				throw new DebugException(Messages.BAD_WRITE_TARGET);
			}
		}
	}

	/**
	 * Try to rewrite enumerations to account for them being unqualified enumerations.
	 */
	private void appendRhs(IExecutionContext execContext, AbstractValue target, String rhs, StringBuilder sb) throws DebugException {
		// Unwraps typedefs and const, restrict and volatile types to find an enumeration; when
		// none is found the right side is appended unchanged.
		ISymbol type = getEnumerationType(target.getExpressionValue().getTypeSymbol());

		if (type != null) {
			List<ISymbol> enumerators = type.findChildSymbols(SymbolFilterFactory.ENUMERATOR_FILTER);

			for (ISymbol enumerator : enumerators) {
				// Matching uses the trimmed right side, so " RED " matches an enumerator named
				// RED; the first match in child order wins.
				if (enumerator.getName().equals(rhs.trim())) {
					// handle silly unqualified enum semantics
					getUnqualifiedEnum(execContext, enumerator.asEnumeratorSymbol(), sb);
					return;
				}
			}
		}


		sb.append(rhs);
	}

	private ISymbol getEnumerationType(ITypeSymbol type) throws DebugException {
		// Loops until it reaches an enumeration type or some other kind; a qualifier without an
		// underlying type yields null.
		while (true) {
			switch (type.getKind()) {
			case SymbolKinds.TYPEDEF:
			case SymbolKinds.CONST_TYPE:
			case SymbolKinds.RESTRICT_TYPE:
			case SymbolKinds.VOLATILE_TYPE:
				if (type.asQualifiedTypeSymbol().hasType()) {
					type = type.asQualifiedTypeSymbol().getType();
				}
				else {
					return null;
				}
				break;
			case SymbolKinds.ENUMERATION_TYPE:
				return type;
			default:
				return null;
			}
		}
	}

	private void getUnqualifiedEnum(IExecutionContext execContext, IEnumeratorSymbol enumerator, StringBuilder b) throws DebugException {
		// handle silly unqualified enum semantics

		// functions are easy, just print the name
		ISymbol parent = enumerator.findParentSymbol(SymbolFilterFactory.FUNCTION_FILTER);

		// Enumerators found under a function are written with their bare name.
		if (parent != null) {
			b.append(enumerator.getName());
			return;
		}

		// registers - evaluate the location to get a name
		parent = enumerator.findParentSymbol(SymbolFilterFactory.getFilter(new int[]{SymbolKinds.REGISTER_GROUP, SymbolKinds.REGISTER_SET}));

		// Register group or register set enumerators that have a location are evaluated with the
		// enumeration's underlying type in the symbol context of execContext. The DS-formatted
		// value is written instead of the name.
		if (parent != null && enumerator.hasLocation()) {
			ITypeSymbol type = enumerator.getParentSymbol().asEnumerationTypeSymbol().getType();
			IExpressionValue value = enumerator.getLocation(connection.getSymbolContext(execContext), type);

			IExpressionValueFormatter of = OutputFormatter.create(OutputFormatter.Kind.DS);
			b.append(of.format(execContext, value, null));
			return;
		}

		// otherwise, just walk the scope to make the fully qualified name
		List<ISymbol> scopes = new ArrayList<>();

		// Named scopes are collected from innermost to outermost, skipping anonymous ones, then
		// reversed. Compilation unit names are quoted, giving a form like "unit"::ns::NAME.
		ISymbol scope = enumerator.findParentSymbol(parentScopeFilter);
		while (scope != null) {
			if (!scope.getName().isEmpty()) {
				scopes.add(scope);
			}
			scope = scope.findParentSymbol(parentScopeFilter);
		}

		Collections.reverse(scopes);

		for (ISymbol s : scopes) {
			if (s.getKind() == SymbolKinds.COMPILATION_UNIT) {
				b.append("\"");
				b.append(s.getName());
				b.append("\"");
			}
			else {
				b.append(s.getName());
			}
			b.append("::");
		}

		b.append(enumerator.getName());
	}

	public List<String> getStringWriteCommand(IExecutionContext execContext, IExecutionContext currentExecContext,  AbstractValue target, String string) throws DebugException {
		StringBuilder sb = new StringBuilder();
		// strcpy needs a pointer, so the address is not dereferenced here. The string is inserted
		// between quotes without escaping.
		sb.append("set strcpy( ");
		appendLocation(target, sb, false);
		sb.append(", \"");
		sb.append(string);
		sb.append("\" )");
		return Collections.singletonList(apply(execContext, currentExecContext, sb.toString()));
	}

	public static String apply(IExecutionContext execContext, IExecutionContext currentExecContext, String command) {
		// When execContext is null or equals the current context, the command is returned
		// unchanged. Otherwise it becomes "core apply <identifier> <command>" for a core, or
		// "thread apply <identifier> <command>" for any other kind.
		if (execContext!=null && !execContext.equals(currentExecContext)) {
			StringBuilder builder = new StringBuilder();
			switch (execContext.getKind()) {
			case CORE:
				builder.append("core apply ");
				break;
			default:
				builder.append("thread apply ");
				break;
			}

			builder.append(execContext.getIdentifier());
			builder.append(" ");
			builder.append(command);

			return builder.toString();
		} else {
			return command;
		}
	}
}
