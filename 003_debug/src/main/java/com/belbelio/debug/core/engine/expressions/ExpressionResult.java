/*
 * Wraps one evaluated expression value together with its value factory and a type wrapper. It
 * reads the value, or derives new results from it: dereferencing a pointer, listing structure
 * members or array elements, and reinterpreting the same type at another address. Every read uses
 * the execution context of the value's own symbol context. Each derived result is a new
 * ExpressionResult that shares the same factory, so navigation calls can be chained.
 * resolveAddressAsString turns an address value into "symbol+offset" text by using the
 * connection's code-object symbols.
 */
package com.belbelio.debug.core.engine.expressions;

import com.belbelio.debug.core.engine.symbols.CodeObjectSymbolResolver;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.expreval.IExpressionResult;
import com.belbelio.debug.core.interfaces.expreval.IExpressionType;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IArrayTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IMemberSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPointerTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStructuredTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.util.Tuple;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExpressionResult implements IExpressionResult {

    private final IExpressionValue value;

    private final IExpressionValueFactory factory;

    private final IExpressionType type;

    /**
     * The type wrapper is built once here. Because getTypeSymbol can throw DebugException,
     * creating a result can fail.
     */
    ExpressionResult(IExpressionValue value, IExpressionValueFactory factory) throws DebugException {
        this.value = value;
        this.factory = factory;
        this.type = new ExpressionType(value.getTypeSymbol());
    }

    @Override
    public IExpressionType getType() throws DebugException {
        return type;
    }

    public long readAsLong() throws DebugException {
        return value.readTypedAsLong(value.getSymbolContext().getExecutionContext());
    }

    public IAddress readAsAddress() throws DebugException {
        return value.readTypedAsAddress(value.getSymbolContext().getExecutionContext());
    }

    public IExpressionResult dereferencePointer() throws DebugException {
        // Qualifiers are stripped before the value is viewed as a pointer, so a qualified pointer
        // type is dereferenced the same way.
        IPointerTypeSymbol pointerType = value.getTypeSymbol().getUnqualifiedType().asPointerTypeSymbol();
        ITypeSymbol pointedAtTypeSymbol = pointerType.getType();

        ISymbolContext symbolContext = value.getSymbolContext();

        IAddress address = value.readTypedAsAddress(symbolContext.getExecutionContext());
        long size = SymbolUtil.getSymbolSize(pointedAtTypeSymbol, symbolContext);

        // The pointed-at size is passed as both the container size and the element size, with
        // offset 0. The new location therefore covers exactly one pointed-at object at the address
        // held in the pointer.
        IExpressionValue result = factory.createAddressLocation(symbolContext, pointedAtTypeSymbol, size,
                size, 0,
                address, symbolContext.getConnection());

        return new ExpressionResult(result, factory);
    }

    public IExpressionResult dereferencePointer(String pointedAtType) throws DebugException {
        ISymbolContext symbolContext = value.getSymbolContext();
        // The pointed-at type is taken from text instead of the declared type. The text must name
        // a pointer type: for "T *" the expression "(T *)0" is evaluated, and the type that result
        // points at becomes the new view.
        IExpressionResult osRun = symbolContext.getConnection().getSimpleExpressionEvaluator()
                .evaluateExpression(symbolContext,
                        "(" + pointedAtType + ")0");

        IExpressionType elementType = osRun.getType().getPointedAtType();

        // This cast assumes the evaluator returned a result built by this package, whose type is
        // an ExpressionType.
        ITypeSymbol pointedAtTypeSymbol = ((ExpressionType) elementType).getTypeSymbol();

        IAddress address = value.readTypedAsAddress(symbolContext.getExecutionContext());
        long size = SymbolUtil.getSymbolSize(pointedAtTypeSymbol, symbolContext);

        IExpressionValue result = factory.createAddressLocation(symbolContext, pointedAtTypeSymbol, size,
                size, 0,
                address, symbolContext.getConnection());

        return new ExpressionResult(result, factory);
    }

    public String readAsNullTerminatedString(int maximumLength) throws DebugException {
        return value.readTypedAsString(value.getSymbolContext().getExecutionContext());
    }

    public Map<String, IExpressionResult> getStructureMembers() throws DebugException {
        Map<String, IExpressionResult> members = new LinkedHashMap<String, IExpressionResult>();

        IStructuredTypeSymbol structuredType = value.getTypeSymbol().getUnqualifiedType().asStructuredTypeSymbol();
        ISymbolContext symbolContext = value.getSymbolContext();

        // Members are stored in the order listMembers returns them. If two members share a name,
        // put replaces the earlier entry's value but keeps its position.
        for (IMemberSymbol memberSymbol : structuredType.listMembers(null)) {
            IExpressionValue memberValue;
            if (memberSymbol.hasMemberLocation()) {
                memberValue = memberSymbol.getMemberLocation(symbolContext, value);
            } else {
                // synthesize a location for the structure member
                ITypeSymbol memberType = memberSymbol.getType();
                // A member with no location of its own gets one built here. Its size in bits is
                // evaluated on the target and used as both sizes, placed at offset 0 within this
                // value.
                int size = (int) memberType.getSizeInBits(symbolContext)
                        .readTypedAsLong(symbolContext.getExecutionContext());

                memberValue = factory.createElementLocation(symbolContext, memberType, size, size, 0,
                        value, 0);
            }

            members.put(memberSymbol.getName(), new ExpressionResult(memberValue, factory));
        }

        return members;
    }

    public List<IExpressionResult> getArrayElements() throws DebugException {
        ISymbolContext symbolContext = value.getSymbolContext();
        IArrayTypeSymbol arrayType = value.getTypeSymbol().getUnqualifiedType().asArrayTypeSymbol();
        ITypeSymbol elementType = SymbolUtil.getArrayElementType(symbolContext, arrayType);
        long elementSize = SymbolUtil.getSymbolSize(elementType, symbolContext);
        // The container size comes from this array value's own location. Every element location
        // created later shares it.
        long containerSize = value.getLocation().getContainerSize();

        Tuple<Integer, Integer> bounds = SymbolUtil.getArrayBounds(value.getSymbolContext(), arrayType);

        long lowerBound = bounds.ta;
        // The second bound is the length; an unknown length (-1) is replaced by 1, giving a
        // one-element list.
        long upperBound = lowerBound + (bounds.tb == -1 ? 1 : bounds.tb);

        return new ArrayElementList(symbolContext, value, factory, elementType, lowerBound, upperBound,
                containerSize, elementSize);
    }

    public String resolveAddressAsString() throws DebugException {
        IAddress address = readAsAddress();

        // if we have a pointer-to-function then clear the bottom bit of the address as it is used to
        // denote thumb mode
        ITypeSymbol type = value.getTypeSymbol().getUnderlyingType();
        if (type.isPointerTypeSymbol() && type.asPointerTypeSymbol().getType().isFunctionTypeSymbol()
                && (address.getAddress() & 1) == 1) {
            // For example, a function pointer holding 0x8001 is resolved as 0x8000. A data pointer
            // with an odd address is left unchanged.
            address = address.getAddressSpace().createAddress(address.getAddress() & ~1L);
        }

        IConnection connection = value.getSymbolContext().getConnection();
        CodeObjectSymbolResolver resolver = new CodeObjectSymbolResolver(connection);
        IAddressRangeSymbol symbol = resolver.resolveSymbol(address, false);

        // If no symbol covers the address, or the symbol has no address, the plain address text is
        // returned.
        if (symbol == null) {
            return address.toString();
        }

        IAddress symbolAddress = SymbolUtil.getAddress((ISymbol) symbol, null);

        if (symbolAddress == null) {
            return address.toString();
        }

        // The offset is how far the address lies past the symbol's start. With the symbol at
        // 0x1000 and the address at 0x1010, the text is "name+16", printed in decimal. With an
        // offset of 0, only the name is printed.
        long symbolOffset = address.offsetFrom(symbolAddress);

        StringBuilder buffer = new StringBuilder();
        buffer.append(((ISymbol) symbol).getName());
        if (symbolOffset != 0) {
            buffer.append("+");
            buffer.append(symbolOffset);
        }

        return buffer.toString();
    }

    public IAddress getLocationAddress() throws DebugException {
        // The location offset is divided by 8, which treats it as bits. An offset of 24 moves the
        // address on by 3 bytes; bits beyond a whole byte are dropped.
        return value.getLocation().getAddress().addOffset(value.getLocation().getOffset() / 8);
    }

    public IExpressionResult reinterpretAtAddress(IAddress addr) throws DebugException {
        // The full type is kept, qualifiers included, and only the address changes. The size is
        // computed from that type, as in dereferencePointer.
        ITypeSymbol type = value.getTypeSymbol();
        ISymbolContext symbolContext = value.getSymbolContext();
        long size = SymbolUtil.getSymbolSize(type, symbolContext);
        IExpressionValue result = factory.createAddressLocation(symbolContext, type, size,
                size, 0,
                addr, symbolContext.getConnection());

        return new ExpressionResult(result, factory);
    }

    @Override
    public String toString() {
        return value.toString() + " " + type.toString();
    }

}
