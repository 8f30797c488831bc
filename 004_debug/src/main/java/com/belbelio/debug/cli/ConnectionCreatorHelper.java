package com.belbelio.debug.cli;

import com.belbelio.debug.core.interfaces.connection.ConnectionException;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.connection.IRootTargetConnection;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.util.Platform;

import java.util.List;

/**
 * This class helps the CLI to select one of the devices available
 * on a root target connection, given a device name or number.
 */
public class ConnectionCreatorHelper {

    /**
     * Prints out a list of all devices supplied.
     * It gives back a string that includes the target name and a number
     * that can be used to select the device.
     * 
     * @param devices A list of devices that are returned from
     * {@link IRootTargetConnection#discoverDevices()}
     * @return A formatted string (includes a new line) detailing the devices
     * available.
     * @throws DebugException If any errors occur whilst reading the device names.
     */
    private static String listDevices(List<? extends ITargetConnection> devices) throws DebugException {
        // Numbering starts at 1, so the printed number is the one getDevice accepts as a device
        // id. Example: a third device named "A" prints as "   3 A".
        int i = 1;
        StringBuilder sb = new StringBuilder();
        for (ITargetConnection c : devices) {
            sb.append(String.format("  %2d %s" + Platform.LS, i, c.getName()));
            i++;
        }
        return sb.toString();
    }
    
    /**
     * Get the connection object to the device in which it is defined as a String (can be just a
     * name or a number matching the one given in the device list).
     * 
     * @param device the device name as given in {@link IRootTargetConnection#discoverDevices()}, or its number
     * @param topLevelConnection the {@link IRootTargetConnection} used to discover the devices.
     * @return An instance of the {@link ITargetConnection} that has been parsed from the given String device name
     * or number.
     * 
     * @throws CommandLineException if the device cannot be found or is ambiguous.
     * @throws ConnectionException If any error occur in obtaining the debug interfaces.
     * @throws DebugException  If there are any other debug exceptions
     */
    public static ITargetConnection getDevice(String device,IRootTargetConnection topLevelConnection) throws DebugException, ConnectionException {
        List<ITargetConnection> lst = topLevelConnection.discoverDevices();
        // i holds the chosen device as a 1-based index; 0 means nothing has matched yet.
        int i = 0;
        // With no device given, a single discovered device is picked automatically. No devices, or
        // several, is an error; the several case lists the choices.
        if (device == null) {
            if (lst.isEmpty()) {
                throw new CommandLineException(Messages.NO_DEVICES_AVAILABLE);
            }
            if (lst.size() == 1) {
                i = 1;
            } else {
                throw new CommandLineException(Messages.NO_DEVICE_SPECIFIED.format(Platform.LS, listDevices(lst)));
            }
        }
        else if (!device.matches("\\d+")) {
            // device name given, attempt to match
            
            // Match exact first
            for (int j = 0; j < lst.size(); j++) {
                ITargetConnection c = lst.get(j);
                
                if(c.getName().toLowerCase().equals(device.toLowerCase())) {
                    // Match exact, returns this device
                    i = j+1;
                }
            }
            
            // If exact match fail, match partial - but this returns an error if ambiguous
            if (i == 0) {               
                // The substring match runs only when no exact match was found, so an exact name is
                // never reported as ambiguous even if it occurs inside other names. A second hit
                // throws.
                for (int j = 0; j < lst.size(); j++) {
                    ITargetConnection c = lst.get(j);
                        
                    if (c.getName().toLowerCase().indexOf(device.toLowerCase()) != -1) {
                        if (i != 0) {
                            throw new CommandLineException(Messages.AMBIGUOUS_DEVICE_SPECIFIED.format(device, Platform.LS, listDevices(lst)));
                        }
                        
                        i = j+1;
                    }
                }
            }
            
            if (i == 0) {
                throw new CommandLineException(Messages.INVALID_DEVICE_STRING.format(device, Platform.LS, listDevices(lst)));
            }
        }
        else {
            // device id given
            
            try {
                // The regex allows only digits, so a NumberFormatException here means the value
                // overflows int. It is reported as an unknown device.
                int v = Integer.parseInt(device);
                // Valid ids run from 1 to lst.size(), e.g. 1 to 3 for three devices.
                if (v < 1 || v >= lst.size()+1) {
                    throw new CommandLineException(Messages.UNKNOWN_DEVICE.format(v));
                }
                i = v;
            } catch (NumberFormatException e) {
                throw new CommandLineException(Messages.UNKNOWN_DEVICE.format(device));
            }
        }
        return lst.get(i-1);
    }

    
}
