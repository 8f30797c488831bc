package com.belbelio.debug.core.interfaces.expressions;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

/**
 * A factory used to create location information for expression values.
 * <p>
 * The value (bits) and associated location live in different world, where for example the location
 * corresponds to a register but the value read from memory or visa-versa corresponds to a data
 * location in memory but the value read from register.
 */
@DefaultAnnotation(NonNull.class)
public interface ILocationFactory {
    /**
     * Factory method to create a location for a variable that is not present.
     *
     * @param bitSize of the data this location represents
     * @return new location that is not present
     * @throws DebugException errors while creating the location
     */
    ILocation createNotPresentLocation(long bitSize) throws DebugException;

    /**
     * Factory method to create a location for a variable that is not alive at a given point in the program.
     *
     * @param bitSize of the data this location represents
     * @return new location that is not alive.
     * @throws DebugException errors while creating the location
     */
    ILocation createNotAliveLocation(long bitSize) throws DebugException;

    /**
     * Factory method to create a location pointing to an physical address location.
     *
     * @param context execution context used for the location
     * @param connection that this location should be associated with
     * @param bitOffset an extra bitOffset that needs to be applied to the address location before address is accessed.
     * @param byteSize of the data this location represents
     * @param containerSize of the underylying container of the data this represents
     * @param address physical address of this memory data
     * @return factory value data
     * @throws DebugException if connection has no access to memory
     */
    ILocation createAddressLocation(IExecutionContext context, IConnection connection, long bitOffset, long byteSize, long containerSize, IAddress address)
            throws DebugException;

    /**
     * Factory method to create a location for a register location.
     *
     * @param bitOffset an extra bitOffset that needs to be applied to the register location before it is accessed.
     * @param byteSize of the data this location represents
     * @param containerSize of the underylying container of the data this represents
     * @param needReverseEndianess indicates if the data read from the value is in the wrong byte order
     * @param containsAddress if the contents of the register contain an address.
     * @param register physical register description
     * @return factory value data
     * @throws DebugException errors while creating the value
     */
    ILocation createRegisterLocation(long bitOffset, long byteSize, long containerSize, boolean needReverseEndianess, boolean containsAddress, IRegister register)
            throws DebugException;

    /**
     * Factory method to create a location for a value.
     *
     * @param bitOffset an extra bitOffset that needs to be applied to the data associated with the value.
     * @param byteSize of the data this location represents
     * @param containerSize of the underylying container of the data this represents
     * @param data detailing how the data can read
     * @return factory value data
     * @throws DebugException errors while creating the value
     */
    ILocation createValueLocation(long bitOffset, long byteSize, long containerSize, byte[] data)
            throws DebugException;

    /**
     * Factory method to create a location with an associated address value.
     *
     * @param bitOffset an extra bitOffset that needs to be applied to the data associated with the value.
     * @param byteSize of the data this location represents
     * @param containerSize of the underylying container of the data this represents
     * @param address value of the underlying address represents
     * @return factory value data
     * @throws DebugException errors while creating the value
     */
    ILocation createAddressValueLocation(long bitOffset, long byteSize, long containerSize, IAddress address)
            throws DebugException;

    /**
     * Factory method to create a location that is composed of different pieces. There are a number of different
     * ways that this value can be create and it maybe composed of several different types of data.
     *
     * @param context execution context used for the location
     * @param connection that this location should be associated with
     * @param byteSize of the value
     * @param locations of the pieces
     * @return factory value data
     * @throws DebugException errors while creating the value
     */
    ILocation createPieceLocation(IExecutionContext context, IConnection connection, long byteSize,
                                         List<ILocation> locations) throws DebugException;

    /**
     * Factory method to create a location with a list of different locations.  The list can either correspond
     * to bit field or a local variable that is composed of multiple different pieces at different points through
     * out a method.
     *
     * @param bitOffset an extra bitOffset that needs to be applied to the data associated with the location list.
     * @param byteSize of the data this location represents
     * @param containerSize of the underylying container of the data this represents
     * @param locations that need to be considered
     * @return factory value data
     * @throws DebugException errors while creating the value
     */
    ILocation createLocationList(long bitOffset, long byteSize, long containerSize,
                                        List<ILocation> locations) throws DebugException;

    /**
     * Factory method to create a {@link ILocation} for an array element, i.e a value that is part of the array
     * but has a name in the debug information.
     *
     * @param context   used for location resolution
     * @param connection that this location should be associated with
     * @param byteOffset an array element offset that needs to be applied to the data associated with the symbolValue.
     * @param byteSize of the data this location represents
     * @param containerSize of the underylying container of the data this represents
     * @param containerLocation   to get the element from
     * @param arrayIdx of this array element
     * @return factory value data
     * @throws DebugException if no memory access could be created.
     */
    ILocation createElementLocation(IExecutionContext context, IConnection connection, long byteOffset, long byteSize, long containerSize,
                                           ILocation containerLocation, long arrayIdx) throws DebugException;

    /**
     *  Create an ILocation for extracting a bitfield from a container location.
     *
     * @param containerLoc the container to extract the bitfield from
     * @param bitOffset an extra bit offset to add to the address of the base location or from the start of the register that
     *                  is used to compute the offset in the shift register for bitfields stored in registers.
     * @param bitSize of the bitfield
     * @param isReadOnly indicates if the field is marked read-only or not.
     * @return an ILocation for the bitfield
     * @throws DebugException if the location for the bitfield ILocation could not be created.
     */
    ILocation createBitfieldLocation(ILocation containerLoc, long bitOffset, long bitSize, boolean isReadOnly)
            throws DebugException;
}
