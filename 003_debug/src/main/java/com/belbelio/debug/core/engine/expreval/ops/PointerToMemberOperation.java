package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.symbols.IInheritanceSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPointerToMemberTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.ArrayList;

/**
 * Runs the ->* and .* operations
 *
 */
public class PointerToMemberOperation extends NumericOperation {
    private IExpressionValue baseValue;
    private final IExpressionValue ptr;

    /**
     * Creates a pointer to member operation
     * @param location the base object
     * @param operand the pointer to member
     */
    public PointerToMemberOperation(IExpressionValue location, IExpressionValue operand) {
        super();
        this.baseValue = location;
        this.ptr = operand;
    }


    @Override
    public IExpressionValue apply(IExpressionValueFactory factory, ISymbolContext context) throws TargetException, DebugException, ExpressionEvalException {
        @SuppressWarnings("null") // will always be non null
        final IPointerToMemberTypeSymbol ptrType = ptr.getTypeSymbol().asPointerToMemberTypeSymbol();
        final ITypeSymbol owner = ptrType.getContainingType();
        final ArrayList<IInheritanceSymbol> inheritances = new ArrayList<IInheritanceSymbol>();

        // Fills the list with the inheritance links from the base object's type up to the class
        // that owns the member. If owner is not among its bases, the list stays empty and
        // baseValue is used as given.
        findInheritances(baseValue.getTypeSymbol(), owner, inheritances);

        // The list ends with the link nearest the base object's own type. Walking it backwards
        // moves baseValue one base class at a time toward owner.
        for (int i=inheritances.size(); i > 0; i--) {
            final IInheritanceSymbol inheritance = inheritances.get(i - 1);
            // This overwrites the field, so a second apply() starts from the already adjusted
            // object.
            baseValue = inheritance.getMemberLocation(context, baseValue);
        }

        IExpressionValue value;
        // Either the pointer-to-member type supplies its own rule for locating the member, or the
        // pointer's value is a plain byte offset.
        if (ptrType.hasMemberLocation()) {
            value = ptrType.getUseLocation(context, baseValue, ptr);
        } else {
            // data is the member offset
            final ITypeSymbol memberTypeSymbol = ptrType.getType();
            final IExecutionContext execContext = context.getExecutionContext();
            // The member's size in bits is used both as the element size and as the storage size.
            final long size = memberTypeSymbol.getSizeInBits(context).readTypedAsLong(execContext);
            // The byte offset becomes a bit offset, e.g. 12 becomes 96.
            final long offset = ptr.readTypedAsLong(execContext) * 8L;
            value = factory.createElementLocation(context, memberTypeSymbol, size, size, 0L, baseValue, offset);
        }

        return value;
    }

    /**
     * Finds the inheritance object between node and desiredNode
     * @param node current node to search from
     * @param desiredNode requested node to find the inheritance to
     * @param result the inheritance object between node and desiredNode
     * @return true when desiredNode is found, false otherwise
     * @throws DebugException error fetching child types
     */
    private boolean findInheritances(ISymbol node, ISymbol desiredNode, ArrayList<IInheritanceSymbol> result) throws DebugException {
        // Compares by identity, so the search only ends on the very same symbol object as owner.
        if (node == desiredNode) {
            return true;
        }

        // Depth-first search. The first path that reaches desiredNode wins. Links are added only
        // on the way back from a hit, so result holds one complete path or nothing.
        for (final ISymbol child : node.findChildSymbols(SymbolFilterFactory.INHERITANCE_FILTER)) {
            final IInheritanceSymbol inheritance = child.asInheritanceSymbol();
            if (inheritance.hasType()) {
                final ISymbol parentClass = inheritance.getType();
                if (findInheritances(parentClass, desiredNode, result)) {
                    result.add(inheritance);
                    return true;
                }
            }
        }
        return false;
    }
}
