package com.belbelio.debug.flashprogrammer;

import com.belbelio.debug.flashprogrammer.data.IDataSource;

import java.util.List;
import java.util.Map;

/**
 * This interface provides methods to setup, program data and teardown
 */
public interface IFlashMethod {

    /**
     * @return the regions described by this programming method, if any.
     * @throws FlashProgrammerException 
     */
    List<IFlashRegion> getDefaultRegions() throws FlashProgrammerException;

    
    /**
     * @return the parameters declared by this programming method, if any.
     * @throws FlashProgrammerException 
     */
    Map<String, String> getDefaultParameters() throws FlashProgrammerException;
    
    
    /**
     * Achieves the setup action for the programming method.<br>
     * It can perform one of the following:<br>
     * - do nothing<br>
     * - run target scripts on the SDF file<br>
     * - load a program to enable flashing<br>
     * - load an image<br>
     * @throws FlashProgrammerException
     *                 if the setup fails.
     */
    void setup() throws FlashProgrammerException;

    
    /**
     * Achieves the teardown action for the method.
     * @return the status of the device
     * @throws FlashProgrammerException
     *                 if the teardown fails.
     */
    TargetStatus teardown() throws FlashProgrammerException;

    
    /**
     * Program a data block of data at a particular location
     * 
     * @param regionIndex The index of the region object set up.
     * @param address
     *            The base address to program.
     * @param data
     *            The data block to program at the specified address.
     * @return the device state after the operation.
     * @throws FlashProgrammerException
     *                if programming fails.
     */
    TargetStatus program(int regionIndex, long address, IDataSource data) throws FlashProgrammerException;

}
