package com.belbelio.debug.core.interfaces.expressions;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

import javax.annotation.Nullable;

/**
 * An evaluated expression's value.
 */
@DefaultAnnotation(value = NonNull.class)
public interface IExpressionValue {

    /**
     * Returns this value's type's symbol
     *
     * @return type symbol
     * @throws DebugException if type specified in debug information for this symbol fails to resolve.
     */
    ITypeSymbol getTypeSymbol() throws DebugException;

    /**
     * For certain types of symbols extra (i.e. secondary) type information
     * might be available.
     *
     * @return optional secondary type symbol (might be null)
     * @throws DebugException if failed to resolve the secondary type.
     */
    @Nullable ITypeSymbol getSecondaryTypeSymbol() throws DebugException;

    /**
     * Get the debug information context where this symbol was located / "read".
     *
     * @return symbol context
     */
    ISymbolContext getSymbolContext();

    /**
     * Read this value and store it into a byte array based on the 
     * number of bytes required to represent this value type's.
     *
     * @param context  execution context used to access resource for reading
     * @return copy of the data as a byte array
     * @throws TargetException if the underlying target read fails
     * @throws DebugException  if the location is invalid
     */
    byte[] readTyped(IExecutionContext context) throws DebugException, TargetException;

    /**
     * Read this value and convert it to a double.
     *
     * @param context  execution context used to access resource for reading
     * @return the data read converted to a double
     * @throws TargetException if the underlying target read fails
     * @throws DebugException  if the location is invalid
     */
    double readTypedAsDouble(IExecutionContext context) throws DebugException, TargetException;

    /**
     * Read this value and convert it to a long integer.
     *
     * @param context  execution context used to access resource for reading
     * @return the data read converted to a long
     * @throws TargetException if the underlying target read fails
     * @throws DebugException  if the location is invalid
     */
    long readTypedAsLong(IExecutionContext context) throws DebugException, TargetException;

    /**
     * Read this value and convert it into a string.
     *
     * @param context  execution context used to access resource for reading
     * @return string representation of this effective type
     * @throws DebugException  if the location is invalid
     */
    String readTypedAsString(IExecutionContext context) throws DebugException;

    /**
     * Read this value and convert it to an address.
     *
     * @param context  execution context used to access resource for reading
     * @return physical address
     * @throws DebugException  if the location is invalid
     */
    IAddress readTypedAsAddress(IExecutionContext context) throws DebugException;

    /**
     * Write this value based on the data supplied in the byte array (using this value's
     * type size).
     *
     * @param context  execution context used to access resource for writing
     * @param data to be written
     * @throws TargetException if the underlying target write fails
     * @throws DebugException  if the location is invalid
     */
    void writeTyped(IExecutionContext context, byte[] data) throws DebugException, TargetException;

    /**
     * Write this value based on the supplied long (using this value's
     * type size).
     *
     * @param context  execution context used to access resource for writing
     * @param data to be written
     * @throws TargetException if the underlying target write fails
     * @throws DebugException  if the location is invalid
     */
    void writeTyped(IExecutionContext context, long data) throws DebugException, TargetException;

    /**
     * Write this value based on the supplied double (using this value's
     * type size).
     *
     * @param context  execution context used to access resource for writing
     * @param data to be written
     * @throws TargetException if the underlying target write fails
     * @throws DebugException  if the location is invalid
     */
    void writeTyped(IExecutionContext context, double data) throws DebugException, TargetException;

    /**
     * Check if this value's data should be updated to contain an address.
     *
     * @return true if the underlying data should updated
     * @throws DebugException if another error occurs
     */
    boolean coerceDataToContain() throws DebugException;

    /**
     * Check if this value is dynamically typed.
     *
     * @return true if the type of this value should be dynamically resolved.
     * @throws DebugException if another error occurs
     */
    boolean isDynamicallyTyped() throws DebugException;

    /**
     * Explicitly update this value's type.
     *
     * @param type new type
     * @throws DebugException errors occurring while updating the type are thrown here.
     */
    void setTypeSymbol(ITypeSymbol type) throws DebugException;

    /**
     * Returns the location of this value. Some values might be stored in memory or registers.
     *
     * @return the location of the value
     */
    ILocation getLocation();
}
