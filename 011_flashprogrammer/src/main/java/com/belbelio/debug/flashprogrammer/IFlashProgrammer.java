package com.belbelio.debug.flashprogrammer;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The <code>IFlashProgrammer</code> interface should be used to flash programs to the device. A FlashProgrammer
 * aggregates multiple sub-FlashProgrammers and manages this process.
 */
public interface IFlashProgrammer {

    /**
     * @return details of the device associated with this flash programmer
     */
    List<IFlashDeviceInfo> getDevices();
    
    
    /**
     * Program the specified flash programmer with the specified image
     * 
     * @param image the image to be flashed.
     * @throws FlashProgrammerException 
     */
    public void program(File image) throws FlashProgrammerException;
    
    
    /**
     * Program the device with a list of additional parameters.
     * These parameters will be merged with the default (flash and reset configuration) parameters.
     * 
     * @param image
     *             The image file to program.
     * @param parameters
     *             The map of additional parameters indexed by  name, then key.
     * @throws FlashProgrammerException 
     */
    public void program(File image, Map<String, Map<String, String>> parameters) throws FlashProgrammerException; 
    
    
    /**
     * Program an image at a specific location
     * 
     * @param deviceName
     *            The name of the device to program
     * @param image
     *            The image name to program at the specified address
     * @throws FlashProgrammerException 
     */
    void program(String deviceName, File image) throws FlashProgrammerException;


    /**
     * Program an image at a specific location with additional parameters
     *  
     * @param deviceName
     *            The name of the device to program
     * @param image
     *            The image name to program at the specified address
     * @param parameters
     *             The map of additional parameters indexed by key.
     * @throws FlashProgrammerException
     */
    void program(String deviceName, File image, Map<String, String> parameters) throws FlashProgrammerException;
    
    
    /**
     * Program a number of devices with the same FLASH image
     * 
     * @param deviceNames
     *            The names of the devices to program at the specified address
     * @param image
     *            The image name to program at the specified address
     * @throws FlashProgrammerException 
     */
    void program(Collection<String> deviceNames, File image) throws FlashProgrammerException;


    /**
     * Program a number of devices with the same FLASH image
     * 
     * @param deviceNames
     *            The names of the devices to program at the specified address
     * @param image
     *            The image name to program at the specified address
     * @param parameters
     *            The map of additional parameters indexed by name, then key.
     * @throws FlashProgrammerException
     */
    void program(Collection<String> deviceNames, File image, Map<String, Map<String, String>> parameters) throws FlashProgrammerException;
    
    
    /**
     * Program a block of data at a particular location
     * 
     * @param deviceName
     *            The name of the flash memory programmer to program
     * @param address
     *            The base address to program.
     * @param data
     *            The data block to program at the specified address.
     * @throws FlashProgrammerException 
     */
    void program(String deviceName, int space, long address, byte[] data) throws FlashProgrammerException;


    /**
     * Program a block of data at a particular location with additional parameters.
     * Implementations should throw an exception if they are unable to apply the parameters to the
     * programming method.
     *  
     * @param deviceName
     *            The name of the flash memory programmer to program
     * @param address
     *            The base address to program.
     * @param data
     *            The data block to program at the specified address.
     * @param parameters
     *             The map of additional parameters indexed by key.
     * @throws FlashProgrammerException 
     */
    void program(String deviceName, int space, long address, byte[] data, Map<String, String> parameters) throws FlashProgrammerException;


    /**
     * Close release any resource associated with this flash programmer instance
     * 
     * @return the status of the device following completion of any setup, programming and teardown actions
     */
    public TargetStatus close();
}
