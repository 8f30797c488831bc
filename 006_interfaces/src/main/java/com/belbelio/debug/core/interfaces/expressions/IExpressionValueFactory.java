package com.belbelio.debug.core.interfaces.expressions;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

/**
 * A factory used to create solid/typed values.
 */
@DefaultAnnotation(value = NonNull.class)
public interface IExpressionValueFactory {

    /**
     * Factory method to create an IExpressionValue for a variable/member that is not present.
     *
     * @param symbolContext that this location is associated with.
     * @param resultType type to assign to value
     * @param bitSize    of the data this location represents
     * @return new factory value that is not present
     * @throws DebugException errors while creating the value
     */
    IExpressionValue createNotPresentLocation(ISymbolContext symbolContext, ITypeSymbol resultType, long bitSize)
            throws DebugException;

    /**
     * Factory method to create an IExpressionValue pointing to an physical address location.
     *
     * @param symbolContext that this location is associated with.
     * @param resultType type to assign to value
     * @param bitOffset  an extra offset (in bits) that needs to be applied to the address location before address is accessed.
     * @param byteSize   of the data this location represents
     * @param containerSize of the underylying container of the data this represents
     * @param address physical address of this memory data
     * @param connection that this data should be associated with
     * @return factory value data
     * @throws DebugException errors while creating the value
     */
    IExpressionValue createAddressLocation(ISymbolContext symbolContext, ITypeSymbol resultType, long bitOffset,
                                                  long byteSize, long containerSize, IAddress address,
                                                  IConnection connection) throws DebugException;

    /**
     * Factory method to create an IExpressionValue for a register location.
     *
     * @param symbolContext that this location is associated with.
     * @param resultType type to assign to value
     * @param bitOffset  an extra offset (in bits) that needs to be applied to the register location before it is accessed.
     * @param byteSize   of the data this location represents
     * @param containerSize of the underylying container of the data this represents
     * @param needReverseEndianess   indicates if the data read from the value is in the wrong byte order
     * @param containsAddress if the contents of the register contain an address.
     * @param register physical register description
     * @return factory value data
     * @throws DebugException errors while creating the value
     */
    IExpressionValue createRegisterLocation(ISymbolContext symbolContext, ITypeSymbol resultType, long bitOffset,
                                                   long byteSize, long containerSize, boolean needReverseEndianess,
                                                   boolean containsAddress, IRegister register)
            throws DebugException;

    /**
     * Factory method to create an IExpressionValue for a constant value.
     *
     * @param symbolContext that this location is associated with.
     * @param resultType type to assign to value
     * @param bitOffset  an extra offset (in bits) that needs to be applied to the data associated with the value.
     * @param byteSize   of the data this location represents
     * @param containerSize of the underylying container of the data this represents
     * @param data supplied data
     * @return factory value data
     * @throws DebugException errors while creating the value
     */
    IExpressionValue createValueLocation(ISymbolContext symbolContext, ITypeSymbol resultType, long bitOffset,
                                                long byteSize, long containerSize, byte[] data)
            throws DebugException;

    /**
     * Factory method to create an IExpressionValue which holds the address value.
     *
     * @param symbolContext to associate with the value
     * @param resultType type to assign to value
     * @param address value of the underlying address represents
     * @return factory value data
     * @throws DebugException errors while creating the value
     */
    IExpressionValue createAddressValueLocation(ISymbolContext symbolContext, ITypeSymbol resultType,
                                                       IAddress address) throws DebugException;

    /**
     * Factory method to create an IExpressionValue that is composed of different pieces. There are a number of different
     * ways that this value can be create and it maybe composed of several different types of data.
     *
     * @param symbolContext to associate with the value
     * @param resultType type to assign to value
     * @param size of the value
     * @param locations of the pieces
     * @return factory value data
     * @throws DebugException errors while creating the value
     */
    IExpressionValue createPieceLocation(ISymbolContext symbolContext, ITypeSymbol resultType, long size,
                                                List<ILocation> locations) throws DebugException;

    /**
     * Factory method to create an IExpressionValue with a list of different works.  The list can either correspond
     * to bit field or a local variable that is composed of multiple different pieces at different points through
     * out a method.
     *
     * @param symbolContext that this location is associated with.
     * @param resultType type to assign to value
     * @param bitOffset  an extra bitOffset that needs to be applied to the data associated with the location list.
     * @param byteSize of the data this location represents
     * @param containerSize of the underylying container of the data this represents
     * @param locations that need to be considered
     * @return factory value data
     * @throws DebugException errors while creating the value list
     */
    IExpressionValue createLocationList(ISymbolContext symbolContext, ITypeSymbol resultType, long bitOffset,
                                               long byteSize, long containerSize, List<ILocation> locations)
            throws DebugException;

    /**
     * Factory method to create an IExpressionValue for a array element, i.e a value that is part of the array
     * but has a name in the debug information.
     *
     * @param symbolContext that this location is associated with.
     * @param resultType type to assign to symbolValue
     * @param byteOffset an array element offset that needs to be applied to the data associated with the symbolValue.
     * @param byteSize of the data this location represents
     * @param containerSize of the underylying container of the data this represents
     * @param containerValue that this arrray element is part of
     * @param arrayIdx of this array element
     * @return factory value data
     * @throws DebugException errors while creating the value
     */
    IExpressionValue createElementLocation(ISymbolContext symbolContext, ITypeSymbol resultType, long byteOffset,
                                                  long byteSize, long containerSize, IExpressionValue containerValue,
                                                  long arrayIdx) throws DebugException;

    /**
     * Create symbol value for a pointer location of the given symbolValue.
     *
     * @param symbolContext that this location is associated with.
     * @param symbolValue  the symbolValue that we want to create a pointer for
     * @return a new or existing symbolValue value that is a pointer to symbolValue
     * @throws DebugException errors while creating the value list
     */
    IExpressionValue createPointerLocation(ISymbolContext symbolContext, IExpressionValue symbolValue)
            throws DebugException;
    /**
     * Constructs an IExpressionValue corresponding to a C constant string. Useful for outputting char arrays encoded
     * as string.
     *
     * @param symbolContext that this location is associated with.
     * @param expressionString a string containing the contents of the character array
     * @return a new expression value holding the character array
     * @throws DebugException errors while creating the debug value. 
     */
    IExpressionValue createCharArray(ISymbolContext symbolContext, String expressionString)
            throws DebugException;
}
