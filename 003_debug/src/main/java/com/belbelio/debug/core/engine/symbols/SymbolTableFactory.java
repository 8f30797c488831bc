/*
 * Creates symbol tables and can seed the root scope of a new table with a fixed set of C-style
 * base types, the bool constants false and true, and void. getSymbolTable makes an empty
 * SymbolTable and, when asked, hands it to createBaseTypes. That method takes the table's own
 * symbol factory and root symbol and routes each entry through one of three createSymbol
 * overloads: one for unspecified types, one for sized base types and one for constants. The bool
 * type must exist before the two constants, because they are built with it as their type.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.interfaces.Float16;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.IExpressionDescription;
import com.belbelio.debug.core.interfaces.symbols.ILocationDescription;
import com.belbelio.debug.core.interfaces.symbols.IRootSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFactory;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.util.ByteManipulator;

/**
 * Static factory class for creating symbol tables
 */
public class SymbolTableFactory {
    /**
     * Get a symbol table
     */
    public static ISymbolTable getSymbolTable(final boolean withBaseType) throws DebugException {
        // The table starts empty; with withBaseType false the caller gets it back with no
        // predefined symbols.
        final SymbolTable rc = new SymbolTable();
        if (withBaseType) {
            createBaseTypes(rc);
        }
        return rc;
    }

    /**
     * Every symbol is made by the table's own factory and placed directly under its root symbol.
     * Sizes below are given in bytes and become bit sizes in the helper, so "int" with 4 becomes
     * 32 bits.
     */
    private static void createBaseTypes(final ISymbolTable symbolTable) throws PropertyException, DebugException {
        final ISymbolFactory symbolFactory = symbolTable.getSymbolFactory();
        final IRootSymbol root = symbolTable.getRootSymbol();
        createSymbol(symbolFactory, root, "int", 4, Encoding.SIGNED);
        createSymbol(symbolFactory, root, "char", 1, Encoding.UNSIGNED_CHAR);
        createSymbol(symbolFactory, root, "short", 2, Encoding.SIGNED);
        createSymbol(symbolFactory, root, "long", 4, Encoding.SIGNED);
        createSymbol(symbolFactory, root, "long long", 8, Encoding.SIGNED);
        createSymbol(symbolFactory, root, "__int128", 16, Encoding.SIGNED);

        createSymbol(symbolFactory, root, "unsigned char", 1, Encoding.UNSIGNED_CHAR);
        createSymbol(symbolFactory, root, "unsigned short", 2, Encoding.UNSIGNED);
        createSymbol(symbolFactory, root, "unsigned int", 4, Encoding.UNSIGNED);
        createSymbol(symbolFactory, root, "unsigned long", 4, Encoding.UNSIGNED);
        createSymbol(symbolFactory, root, "unsigned long long", 8, Encoding.UNSIGNED);
        createSymbol(symbolFactory, root, "unsigned __int128", 16, Encoding.UNSIGNED);

        createSymbol(symbolFactory, root, "signed char", 1, Encoding.SIGNED_CHAR);
        // The name "__fp16" is matched by string in the base-type helper to attach a
        // half-precision float sub-encoding, so the spelling here and there must stay the same.
        createSymbol(symbolFactory, root, "__fp16", 2, Encoding.FLOAT);
        createSymbol(symbolFactory, root, "float", 4, Encoding.FLOAT);
        createSymbol(symbolFactory, root, "double", 8, Encoding.FLOAT);
        createSymbol(symbolFactory, root, "long double", 8, Encoding.FLOAT);

        // The returned bool type is kept because false and true below take it as their type;
        // moving this line after them would leave nothing to pass.
        final ITypeSymbol boolSy = createSymbol(symbolFactory, root, "bool", 1, Encoding.BOOLEAN);

        // Each constant is one byte: false holds 0 and true holds 1, and they are turned into
        // bytes only when their location is evaluated.
        createSymbol(symbolFactory, root, "false", boolSy, 1, 0);
        createSymbol(symbolFactory, root, "true", boolSy, 1, 1);
        // void has no size or encoding, so it goes through the overload that makes an unspecified
        // type.
        createSymbol(symbolFactory, root, "void");
    }
    private static void createSymbol(final ISymbolFactory symbolFactory, final IScopeSymbol root, final String name) throws PropertyException, DebugException {
        symbolFactory.createUnspecifiedTypeSymbol(root, name);
    }
    private static ITypeSymbol createSymbol(final ISymbolFactory symbolFactory, final IScopeSymbol root, final String name, final int sizeInBytes, final Encoding encoding) throws PropertyException, DebugException {

        // The multiplication is done in long through 8L, so 16 bytes for __int128 yields 128 bits.
        final IExpressionDescription sizeInBits = ExpressionEvaluatorFactory.createIntExpressionDescription(sizeInBytes * 8L);

        final ITypeSymbol symbol = symbolFactory.createBaseTypeSymbol(root, name, encoding, sizeInBits);
        if(name.equals("__fp16")){
            symbol.getProperties().setFloatSubEncoding(Float16.IEEE754R);
        }
        return symbol;
    }

    /**
     * Create a constant symbol whose value is held in 1, 2, 4 or 8 bytes
     */
    private static void createSymbol(final ISymbolFactory symbolFactory, final IScopeSymbol root, final String name, final ITypeSymbol symbol, final int sizeInBytes, final long value) throws DebugException {
        // The location is evaluated on demand and rebuilds the constant's bytes from the captured
        // value and size on every call, instead of reading them from anywhere.
        final ILocationDescription location = new ILocationDescription() {
            @Override
            public IExpressionValue evaluate(final ISymbolContext symbolContext, final ITypeSymbol type) throws DebugException, TargetException {
                final ExpressionLocationFactory fact = new ExpressionLocationFactory();

                byte data[];
                // Only 1, 2, 4 and 8 bytes are handled. The value is narrowed by a cast, so only
                // its low bytes survive, and any other size makes evaluate return null.
                switch(sizeInBytes){
                case 1:{
                    data = new byte[]{(byte) value};
                    break;
                }
                case 2:{
                    data = ByteManipulator.bytesFromShort((short) value);
                    break;
                }
                case 4:{
                    data = ByteManipulator.bytesFromInt((int) value);
                    break;
                }
                case 8:{
                    data = ByteManipulator.bytesFromLong(value);
                    break;
                }
                default:
                    return null;
                }
                // The bit size, sizeInBytes * 8, is passed twice with a zero offset; for true this
                // gives 8, 8 and 0 with data {1}.
                return fact.createValueLocation(symbolContext, type, sizeInBytes * 8L, sizeInBytes * 8L, 0L, data);
            }

            @Override
            public String toString() {
                return "Constant:" + value;
            }
        };

        final ISymbol cst = symbolFactory.createVariableSymbol(root, name, symbol, location);
        final IExpressionDescription sizeInBits = ExpressionEvaluatorFactory.createIntExpressionDescription(sizeInBytes * 8L);

        // The container size matches the bit size used in evaluate, which is 8 bits for the bool
        // constants.
        cst.getProperties().setContainerSizeInBits(sizeInBits);
    }
}
