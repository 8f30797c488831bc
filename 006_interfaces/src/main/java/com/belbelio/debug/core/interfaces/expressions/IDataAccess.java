package com.belbelio.debug.core.interfaces.expressions;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.TargetException;

/**
 * An interface for public interactions with register and memory access.
 */
public interface IDataAccess {

    /**
     * Read size bytes from this location.
     *
     * @param location value location to read
     * @param size     number of bytes to read.
     * @return byte array read from the location
     * @throws TargetException if they underlying target read fails
     * @throws DebugException  if the data location is invalid
     */
    byte[] read(IExpressionValue location, int size) throws DebugException, TargetException;

    /**
     * Read size bytes into a long from the value location.
     *
     * @param location value location to read
     * @param size     number of bytes to read.
     * @return long read from the first size bytes of the location
     * @throws TargetException if they underlying target read fails
     * @throws DebugException  if the data location is invalid
     */
    long readAsLong(IExpressionValue location, int size) throws DebugException, TargetException;

    /**
     * Read size bytes into a double from the value location.
     *
     * @param location value location to read
     * @param size     number of bytes to read.
     * @return double read from the first size bytes of the location
     * @throws TargetException if they underlying target read fails
     * @throws DebugException  if the data location is invalid
     */
    double readAsDouble(IExpressionValue location, int size) throws DebugException, TargetException;

    /**
     * Write size bytes of data to the given location.
     *
     * @param location value to write.
     * @param data     byte array containing the data to write.
     * @param size     number of bytes to write.
     * @throws TargetException if they underlying target write fails
     * @throws DebugException  if the data location is invalid
     */
    void write(IExpressionValue location, byte[] data, int size) throws DebugException, TargetException;

    /**
     * Write the lower size bytes to this location.
     *
     * @param location value to write data to.
     * @param data     long containing the data to write.
     * @param size     number of bytes to write (&gt;0)
     * @throws TargetException if they underlying target write fails
     * @throws DebugException  if the data location is invalid
     */
    void write(IExpressionValue location, long data, int size) throws DebugException, TargetException;

    /**
     * Write the lower size bytes to this location.
     *
     * @param location value to write data to.
     * @param data     double containing the data to write.
     * @param size     number of bytes to write (&gt;0)
     * @throws TargetException if they underlying target write fails
     * @throws DebugException  if the data location is invalid
     */
    void write(IExpressionValue location, double data, int size) throws DebugException, TargetException;
}
