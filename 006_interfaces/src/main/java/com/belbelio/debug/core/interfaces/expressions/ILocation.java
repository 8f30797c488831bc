package com.belbelio.debug.core.interfaces.expressions;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Interface holding information about how a value (e.g. variable) is stored at
 * a given program point.  Variables in a program can be a simple straight forward
 * location such as a memory address or a register but a variable maybe composed of
 * several different locations if is changes type, size.  The variable may also be
 * a bit field or optimized out for a point in the program.
 * <p>
 * So an ILocation should not be confused the value, for example a constant 0, which
 * is just how the result of the ILocation location happens to be.
 */
public interface ILocation {
    /**
     * An enum indicating the different locations for a given ILocation.
     */
    public enum LocationKind {
        /**
         * The kind decides which accessors work. getAddress and getMemoryAccess expect
         * LOCATION_ADDRESS, getRegister expects LOCATION_REGISTER, and listLocations expects
         * LOCATION_LIST or LOCATION_PIECE; with other kinds those methods throw. Sizes and offsets
         * on ILocation are in bits while the factories take byte sizes, so a 4-byte int is 32 bits
         * here.
         */
        LOCATION_NONE,           // register in which this location resides is not present
        /**
         * NOT_ALIVE differs from NONE: the variable exists but has no data at this program point.
         * Both are created with a bit size.
         */
        LOCATION_NOT_ALIVE,      // variable isn't in scope
        LOCATION_ADDRESS,        // data has an address
        LOCATION_REGISTER,       // data lives in a register
        /**
         * VALUE holds the constant bytes themselves and ADDRESS_VALUE an address taken as the
         * value. Neither names target memory or a register to read from.
         */
        LOCATION_VALUE,          // constant, constant value
        LOCATION_ADDRESS_VALUE,  // constant, constant address value
        /**
         * PIECE joins several locations that together form one value at once. LIST holds
         * alternatives instead, as for a bit field or a variable kept in different places across a
         * method.
         */
        LOCATION_PIECE,          // data lives in multiple physical locations
        LOCATION_LIST,
        /**
         * UNREADABLE is for data the target declines to return, even though the location itself is
         * known.
         */
        LOCATION_UNREADABLE      // data cannot be read at target (e.g. data protected on device side)
    }

    /**
     * Get the different kinds or category of locations the ILocation has.
     *
     * @return kind of the location
     */
    LocationKind getKind();


    /**
     * The underlying container endian format.
     *
     * @return byte order format
     */
    ByteOrder getContainerEndian();

    /**
     * Returns the address of the underlying location
     *
     * @return address data
     * @throws DebugException for errors
     * @throws UnsupportedOperationException if getKind does not return LOCATION_ADDRESS
     */
    @Nullable IAddress getAddress() throws DebugException, UnsupportedOperationException;


    /**
     * Returns an IMemoryAccess object for creating a nested memory location.
     *
     * @return IMemoryAccess
     * @throws UnsupportedOperationException if getKind() does not return LOCATION_ADDRESS
     */
    IMemoryAccess getMemoryAccess() throws DebugException, UnsupportedOperationException;


    /**
     * Returns the register for a given location.
     *
     * @return the register
     * @throws UnsupportedOperationException if getKind does not return LOCATION_REGISTER
     */
    IRegister getRegister() throws DebugException, UnsupportedOperationException;


    /**
     * Returns a list of locations the self location is made up of if it is a list of locations.
     *
     * @return a list of locations
     * @throws IllegalStateException if getKind does not return LOCATION_LIST or LOCATION_PIECE
     */
    List<ILocation> listLocations() throws DebugException, IllegalStateException;

    /**
     * Sets the offset (in bits) of the location.
     *
     * @param offset in bits to set the location at
     */
    void setOffset(long offset);

    /**
     * Sets the size (in bits) of the data represented by this location.
     *
     * @param size in bits to set the location to
     */
    void setSize(long size);


    /**
     * Returns the size (in bits) of the data represented by this location.
     *
     * @return bit size of the data
     */
    long getSize() throws DebugException;


    /**
     * Returns the size (in bits) of the larger value that holds data represented by this location.
     *
     * @return bit size of the containing value
     */
    long getContainerSize() throws DebugException;


    /**
     * Returns the offset (in bits) of the location.
     *
     * @return offset in bits
     */
    long getOffset() throws DebugException;


    /**
     * Returns a boolean indicating whether the location maps to an lvalue. if so, writes are allowed.
     *
     * @return true if the location is an lvalue
     */
    boolean isLvalue() throws DebugException;


    /**
     * Returns a boolean indicating whether a the location can be read from.
     *
     * @return true if location is readable
     */
    boolean isReadable() throws DebugException;


    /**
     * Write the given data to this location.
     *
     * @param context of execution used to grab access to resources
     * @param data to write
     * @param size amount of data to write
     * @throws TargetException problems writing the target
     * @throws DebugException problems accessing the value 
     */
    void writeTyped(IExecutionContext context, byte[] data, int size) throws DebugException, TargetException;

    /**
     * Read size bytes from this location.
     *
     * @param context of execution used to grab access to resources
     * @param size amount of data to read
     * @return byte array read from the location
     * @throws DebugException problems accessing the value
     * @throws TargetException problems reading the target
     */
    byte[] readTyped(IExecutionContext context, int size) throws DebugException, TargetException;

    /**
     * Returns a string containing descriptive information of the location.
     *
     * @return a string
     * @throws TargetException errors while creating a descriptive string.
     */
    String getLocationAsString() throws DebugException, TargetException;
}
