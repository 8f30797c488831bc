/*
 * Turns one leaf of an expression tree into an expression value. Text literals become a
 * null-terminated byte buffer, variable names are resolved through their symbol to a location or
 * address, and numeric literals are packed into bytes of their type's width and encoding. apply
 * chooses among these in that order, checking literal text before the variable flag. Variable
 * lookup first tries the symbol's own kind-specific location. It falls back to a name search for
 * an object with a base address in the innermost file or image scope when the symbol's kind has no
 * case or an enumerator has no location.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.IExpressionTree;
import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationNotPresent;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;

import java.util.List;

/**
 * A LeafOperation creates the location for a variable, of a type or literal.
 */
public class LeafOperation extends NumericOperation {

    /**
     * The leaf being evaluated; the constructor guarantees it is a leaf, and every branch of apply
     * reads its type, name, value or literal text from it.
     */
    private IExpressionTree node;

    /**
     * Shared filter for the fallback name search in getVariable; it accepts only object kinds that
     * carry a base address.
     */
    private static final ObjectFilter OBJECT_FILTER = new ObjectFilter();

    /**
     * Selects the innermost FILE or IMAGE scope around the current context, which bounds the
     * fallback object search.
     */
    private static final ISymbolFilter ELF_SCOPE_FILTER = SymbolFilterFactory.getFilter(new int[] { SymbolKinds.FILE, SymbolKinds.IMAGE });

    public LeafOperation(IExpressionTree node) {
        // Rejecting interior nodes here means apply never has to deal with operands or children.
        if (!node.isLeaf()) {
            throw new IllegalArgumentException("Called leaf node operation on non-leaf node");
        }
        this.node = node;
    }

    @Override
    public IExpressionValue apply(IExpressionValueFactory factory, ISymbolContext context) throws TargetException, DebugException, ExpressionEvalException {

        // Literal text takes precedence over every other leaf kind, so a text literal is never
        // looked up as a variable or packed as a number.
        if (node.getLiteralText() != null) {
            return literalValue(factory, context);
        }

        // The node's type is the default; getVariable may replace it with the symbol's own type,
        // while getLiteral uses it to pick width and encoding.
        ITypeSymbol type = node.getType();

        if (node.isVariable()) {
            return getVariable(factory, context, type);

        }
        // Any leaf that is neither text nor a variable is treated as a numeric literal held in
        // node.getValue().
        return getLiteral(factory, context, type);

    }

    private IExpressionValue getVariable(IExpressionValueFactory factory, ISymbolContext context, ITypeSymbol type) throws DebugException {
        // An unresolved name has no symbol to consult, so it fails with the same not-found message
        // as an unsuccessful fallback search.
        if (!node.isResolved()) {
            throw new DebugException(Messages.SYMBOL_NOT_FOUND.format(node.getVarName()));
        }
        ISymbol symbol = node.getVarSymbol();

        // A symbol with a start scope is visible only from that address onward; if it starts after
        // the current program address, e.g. start 0x1040 while stopped at 0x1000, the variable is
        // reported as not in scope.
        if (symbol.getProperties().hasStartScope()) {
            IAddress startScope = symbol.getProperties().getStartScope();
            if (startScope.compareTo(context.getProgramAddress()) > 0) {
                throw new ExpressionEvalException(Messages.NOT_IN_SCOPE.format(symbol.getName()));
            }
        }

        // Each case below either returns or breaks to the name-based fallback search after the
        // switch.
        switch (symbol.getKind()) {
        // symbols that carry their own type and location
        case SymbolKinds.CURRENT_VMID:
        case SymbolKinds.CURRENT_EXEC_CONTEXT:
        case SymbolKinds.REGISTER:
        case SymbolKinds.PARAMETER:
        case SymbolKinds.VARIABLE:
            // For these kinds the symbol's type replaces the node's type, and the symbol itself
            // supplies the location for that type.
            if (symbol.getProperties().hasType()) {
                type = symbol.getProperties().getType();
            }
            if (symbol.getProperties().hasLocation()) {
                return symbol.getProperties().getLocation(context, type);
            }
            // Without a location the value is still created, as a not-present location sized from
            // the chosen type, so the caller gets a typed value rather than an error here.
            LocationNotPresent loc = new LocationNotPresent(SymbolUtil.getSymbolSize(type, context));
            return new ExpressionValue(context, type, loc);

        // enumerators
        case SymbolKinds.ENUMERATOR:
            // The value type comes from the enclosing enumeration type, not from the node; an
            // enumerator without a location falls through to the fallback search.
            if (symbol.asEnumeratorSymbol().hasLocation()) {
                type = symbol.getParentSymbol().asEnumerationTypeSymbol().getType();
                return symbol.asEnumeratorSymbol().getLocation(context, type);
            }
            break;
        // symbols resolved to an address
        case SymbolKinds.FUNCTION:
        case SymbolKinds.INLINED_FUNCTION:
        case SymbolKinds.OBJECT:
        case SymbolKinds.DATA_OBJECT:
        case SymbolKinds.CODE_OBJECT:
            // These kinds are addressed through SymbolUtil and keep the node's type rather than
            // the symbol's.
            IAddress address = SymbolUtil.getAddress(symbol, context);
            if (address != null) {
                return factory.createAddressValueLocation(context, node.getType(), address);
            }

            // When no address is found the result is a not-present location, with the size
            // narrowed to int for the factory.
            long size = SymbolUtil.getSymbolSize(node.getType(), context);
            return factory.createNotPresentLocation(context, node.getType(), (int) size);

        default:
            break;
        }

        // Fallback: the name is searched again, this time among object symbols with a base address
        // in the innermost file or image scope.
        IScopeSymbol scope = context.getMostLocalScopeSymbol(ELF_SCOPE_FILTER);
        List<ISymbol> matchingSymbols = context.getSymbolTable().findSymbolsByNameInScope(node.getVarName(), scope, OBJECT_FILTER);
        if (!matchingSymbols.isEmpty()) {
            // When several objects share the name, only the first match is used.
            IAddress start = matchingSymbols.get(0).asObjectSymbol().getBaseAddress();
            return factory.createAddressValueLocation(context, node.getType(), start);
        }

        // Reached for kinds with no case above, and for enumerators without a location, when the
        // fallback search finds nothing.
        throw new DebugException(Messages.SYMBOL_NOT_FOUND.format(node.getVarName()));
    }

    private IExpressionValue getLiteral(IExpressionValueFactory factory, ISymbolContext context, ITypeSymbol type) throws DebugException {

        // The width in bits is read from the type through the execution context and then used as
        // the switch key: 8, 16, 32, 64 and 128 for integers, and 32 or 64 for floats.
        long size = type.getSizeInBits(context).readTypedAsLong(context.getExecutionContext());
        // The encoding is read from the underlying type rather than from the type itself.
        Encoding encoding = type.getUnderlyingType().getProperties().getEncoding();

        switch (encoding) {
        case SIGNED:
        case SIGNED_CHAR:
            // The value is narrowed to the type's width, keeping its low bits; for an integral
            // value, 300 in an 8-bit type becomes the byte 44 (300 - 256).
            switch ((int) size) {
            case Byte.SIZE:
                Byte byteVal = node.getValue().byteValue();
                byte[] byteContent = { byteVal };
                return factory.createValueLocation(context, type, size, size, 0, byteContent);

            case Short.SIZE:
                Short shortVal = node.getValue().shortValue();
                byteContent = getBytesFromShort(shortVal);
                return factory.createValueLocation(context, type, size, size, 0, byteContent);

            case Integer.SIZE:
                Integer intVal = node.getValue().intValue();
                byteContent = getBytesFromInt(intVal);
                return factory.createValueLocation(context, type, size, size, 0, byteContent);

            case Long.SIZE:
                Long longVal = node.getValue().longValue();
                byteContent = getBytesFromLong(longVal);
                return factory.createValueLocation(context, type, size, size, 0, byteContent);

            // 128-bit values go through Integer128 because no Java primitive is wide enough.
            case 128:
                Integer128 integer128Val = Integer128.valueOf(node.getValue());
                byteContent = getBytesFromInteger128(integer128Val);
                return factory.createValueLocation(context, type, size, size, 0, byteContent);
            }

            break;

        // Unsigned types are packed exactly like signed ones, since only the bit pattern is
        // stored; 255 and -1 both give the byte 0xFF in an 8-bit type.
        case UNSIGNED:
        case UNSIGNED_CHAR:

            switch ((int) size) {
            case Byte.SIZE:
                Byte byteVal = node.getValue().byteValue();
                byte[] byteContent = { byteVal };
                return factory.createValueLocation(context, type, size, size, 0, byteContent);
            case Short.SIZE:
                Short shortVal = node.getValue().shortValue();
                byteContent = getBytesFromShort(shortVal);
                return factory.createValueLocation(context, type, size, size, 0, byteContent);
            case Integer.SIZE:
                Integer intVal = node.getValue().intValue();
                byteContent = getBytesFromInt(intVal);
                return factory.createValueLocation(context, type, size, size, 0, byteContent);
            case Long.SIZE:
                Long longVal = node.getValue().longValue();
                byteContent = getBytesFromLong(longVal);
                return factory.createValueLocation(context, type, size, size, 0, byteContent);
            case 128:
                Integer128 integer128Val = Integer128.valueOf(node.getValue());
                byteContent = getBytesFromInteger128(integer128Val);
                return factory.createValueLocation(context, type, size, size, 0, byteContent);
            }
            break;

        // For floats the literal's value is taken as the raw IEEE 754 bit pattern, not as a
        // number. Int bits 0x3F800000 decode to 1.0f and re-encode to the same bits.
        // Float.floatToIntBits and Double.doubleToLongBits collapse every NaN pattern to one
        // canonical NaN.
        case FLOAT:
            switch ((int) size) {
            case Float.SIZE:
                float floatVal = Float.intBitsToFloat(node.getValue().intValue());
                byte[] byteContent = getBytesFromInt(Float.floatToIntBits(floatVal));
                return factory.createValueLocation(context, type, size, size, 0, byteContent);
            case Double.SIZE:
                double doubleVal = Double.longBitsToDouble(node.getValue().longValue());
                byteContent = getBytesFromLong(Double.doubleToLongBits(doubleVal));
                return factory.createValueLocation(context, type, size, size, 0, byteContent);
            }
            break;
        default:
            break;
        }

        // Other widths, such as a 24-bit integer or an 80-bit float, and every other encoding end
        // here.
        throw new ExpressionEvalException(Messages.UNSUPPORTED_TYPE);
    }

    private IExpressionValue literalValue(IExpressionValueFactory factory, ISymbolContext context) throws DebugException {
        // The appended terminator makes the buffer one byte longer than the text, so "ab" gives
        // three bytes and a 24-bit value.
        String text = node.getLiteralText() + '\0'; // add null terminator
        byte[] ba = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            // Each char keeps only its low 8 bits, so characters above 0xFF change in the cast.
            ba[i] = (byte) text.charAt(i);
        }
        return factory.createValueLocation(context, node.getType(), Byte.SIZE * text.length(), Byte.SIZE * text.length(), 0, ba);
    }

    /**
     * Accepts object symbols only when they carry a base address, because getVariable reads that
     * address from the first match.
     */
    private final static class ObjectFilter implements ISymbolFilter {

        @Override
        public boolean returnSymbol(ISymbol symbol) throws DebugException {
            switch (symbol.getKind()) {
            case SymbolKinds.OBJECT:
            case SymbolKinds.DATA_OBJECT:
            case SymbolKinds.CODE_OBJECT:
                return symbol.getProperties().hasBaseAddress();

            default:
                return false;
            }
        }

        @Override
        public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException {
            return symbol.findChildSymbols(null);
        }
    }

}
