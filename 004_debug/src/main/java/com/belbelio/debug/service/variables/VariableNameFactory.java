package com.belbelio.debug.service.variables;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IInheritanceSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.service.registers.RegisterName;
import com.belbelio.debug.service.variables.names.AbstractValueName;
import com.belbelio.debug.service.variables.names.InheritanceName;
import com.belbelio.debug.service.variables.names.MemberName;
import com.belbelio.debug.service.variables.names.RValueReferenceName;
import com.belbelio.debug.service.variables.names.ReferenceName;
import com.belbelio.debug.service.variables.names.ScopeName;
import com.belbelio.debug.service.variables.names.SimpleName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A factory class for creating names of different variable kinds
 *
 */
public class VariableNameFactory {

	/**
	 * Create a names for the given symbol. Either a {@link ScopeName}, a {@link ReferenceName}
	 * or a {@link RValueReferenceName}
	 *
	 * @param symbol The symbol whose variable name should be created.
	 * @return the value name for the given symbol
	 * @throws DebugException
	 */
	public static AbstractValueName createVariableName(ISymbol symbol) throws DebugException {
		// Every variable name starts as a ScopeName; at most one reference wrapper is then added,
		// with kind 37 checked before kind 41.
		AbstractValueName name = new ScopeName(symbol, new SimpleName(symbol));

		if (isReference(symbol)) {
			name = new ReferenceName(name);
		}
		else if(isRValueReference(symbol)) {
			name = new RValueReferenceName(name);
		}

		return name;
	}

	private static boolean isReference(ISymbol symbol) throws DebugException {
		// Symbols without a type are never treated as references.
		if (!symbol.getProperties().hasType()) {
			return false;
		}

		ITypeSymbol unqualifiedType = symbol.getProperties().getType().getUnqualifiedType();
		if (unqualifiedType.getKind() == SymbolKinds.REFERENCE_TYPE) {
			return true;
		}

		return false;

	}

	private static boolean isRValueReference(ISymbol symbol) throws DebugException {
		if (!symbol.getProperties().hasType()) {
			return false;
		}

		ITypeSymbol unqualifiedType = symbol.getProperties().getType().getUnqualifiedType();
        if(unqualifiedType.getKind() == SymbolKinds.RVALUE_REFERENCE_TYPE)
            return true;

        return false;
	}

	/**
	 * Create a names for the given member symbol. Can be either a {@link MemberName}
	 * or a {@link ReferenceName}
	 *
	 * @param parent the parent value name for this member.
	 * @param member the member symbol.
	 * @return the value name for the given member.
	 * @throws DebugException
	 */
	public static AbstractValueName createMemberName(AbstractValue parent, ISymbol member) throws DebugException {
		String desc;
		if (member.getProperties().hasDescription()) {
			desc = member.getProperties().getDescription().getLocalisedValue();
		} else {
			desc = null;
		}

		String shortName = new SimpleName(member).getShortName();
		String id;

		if (isAnonymousUnion(member)) {
			id = getAnonymousName(member);
		} else {
			id = shortName;
		}

		String displayName = null;

		if(member.getProperties().hasDisplayName()) {
			displayName = member.getProperties().getDisplayName();
		}

		// The id differs from shortName only for anonymous unions. The description and display
		// name stay null when the symbol has none.
		AbstractValueName  name = new MemberName(parent, shortName, displayName, id, desc);

		// Members and inheritances are only ever wrapped in ReferenceName here; kind 41 is not
		// checked.
		if (isReference(member)) {
			name = new ReferenceName(name);
		}

		return name;
	}

	private static String getAnonymousName(ISymbol member) throws DebugException {
		ISymbol parent = member.getParentSymbol();

		int i = 0;
		// The index counts only the anonymous unions that come before this member among the
		// parent's children. For example, the third anonymous union gets "$2". If the member is
		// not found, the result is the count of all anonymous unions.
		for (ISymbol child : parent.findChildSymbols(null)) {
			if (child == member) {
				break;
			}
			else if (isAnonymousUnion(child)) {
				i++;
			}
		}

		return "$"+i;
	}

	private static boolean isAnonymousUnion(ISymbol member) throws DebugException {
		if (!member.getProperties().hasType()) {
			return false;
		}

		ITypeSymbol type = member.getProperties().getType().getUnqualifiedType();
		// Both conditions are needed: a named member whose type is kind 31 keeps its short name as
		// its id.
		if (type.getKind() == SymbolKinds.UNION_TYPE && member.getName().isEmpty()) {
			return true;
		}

		return false;
	}

	/**
	 * Create a names for the given inheritance symbol. Can be either an {@link InheritanceName}
	 * or a {@link ReferenceName}
	 *
	 * @param parent the parent value name for this inheritance.
	 * @param inheritance the inheritance symbol.
	 * @return the value name for the given inheritance.
	 * @throws DebugException
	 */
	public static AbstractValueName createInheritanceName(AbstractValue parent, IInheritanceSymbol inheritance) throws DebugException {

		String typeName = inheritance.getType().getName();
		AbstractValueName name = new InheritanceName(parent, typeName);

		if (isReference(inheritance)) {
			name = new ReferenceName(name);
		}

		return name;
	}

	private static final ISymbolFilter REGISTER_QUALIFIER_FILTER = SymbolFilterFactory.getFilter(new int[]{SymbolKinds.REGISTER_GROUP, SymbolKinds.REGISTER_SET});

	public static AbstractValueName createRegisterName(ISymbol register) throws DebugException {
		// we need to scope the registers correctly

		ISymbol parent = register.getParentSymbol();
		StringBuilder b = new StringBuilder();

		// The qualifier is built only when the direct parent is kind -6 or -12; otherwise the
		// register gets a bare leading "::", as in "::R".
		if (parent.getKind() == SymbolKinds.REGISTER_GROUP || parent.getKind() == SymbolKinds.REGISTER_SET) {
			List<String> parentGroups = new ArrayList<>();
			while (parent != null) {
				if (!parent.getName().isEmpty()) {
					parentGroups.add(parent.getName());
				}
				// The walk goes outward through kind -6/-12 ancestors and skips unnamed ones.
				// After reversal the outermost comes first, so groups A then B holding R give
				// "A::B::R".
				parent = parent.findParentSymbol(REGISTER_QUALIFIER_FILTER);
			}

			Collections.reverse(parentGroups);

			for (String s : parentGroups) {
				b.append(s);
				b.append("::");
			}
			b.append(register.getName());
		} else {
			b.append("::");
			b.append(register.getName());
		}

		String displayName = null;
		if (register.getProperties().hasDisplayName()) {
			displayName = register.getProperties().getDisplayName();
		}

		return new RegisterName(b.toString(), register.getName(), displayName);
	}
}
