package com.belbelio.debug.service.variables.writecommand;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.service.variables.Location;

import java.util.List;

/**
 * Generates the commands that write a variable's data to one of its locations, in blocks of
 * {@link #getBlockSize()} bits. The parts of a command are supplied by the implementation.
 */
public interface IWriteCommandGenerator {

    List<String> generateCommand(WriteState state, Location location) throws DebugException;

    /**
     * @return the size in bits of one access block
     */
    int getBlockSize();

    /**
     * Called once the sizes and offset of the location are known, before any command is built.
     */
    void before(WriteState state, Location location) throws DebugException;

    String writeCompletePrefix(WriteState state, Location location) throws DebugException;

    String writeCompleteBodyElement(WriteState state, Location location, byte[] block) throws DebugException;

    String writeCompleteSuffix(WriteState state, Location location) throws DebugException;

    /**
     * @return the command writing the data under the mask, whose clear bits are the ones written
     */
    String writePartial(WriteState state, Location location, byte[] data, byte[] mask) throws AddressFormatException;
}
