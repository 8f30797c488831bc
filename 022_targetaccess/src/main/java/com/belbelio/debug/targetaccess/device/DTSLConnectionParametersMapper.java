/*
 * Converts generic connection properties into the DTSL ConnectionManager.ConnectionParameters used
 * to open a connection. Each of eight optional properties is copied into its matching parameter
 * field only when present, so an absent key leaves that field as the new parameters object
 * initialised it. Failures to read a property are reported as ConnectionException.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.connection.ConnectionException;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.dtsl.ConnectionManager;

import java.io.File;
import java.util.List;

public class DTSLConnectionParametersMapper {
    /**
     * Converts connection parameters from properties to ConnectionParameters.
     * @param props Connection properties.
     * @return ConnectionParameters configured with the supplied connection parameters.
     * @throws ConnectionException if no properties are given or they cannot be read
     */
    public static ConnectionManager.ConnectionParameters getConnectionParameters(ConnectionProperties props) throws ConnectionException {
        ConnectionManager.ConnectionParameters parameters = new ConnectionManager.ConnectionParameters();
        // A null property set is rejected before any field is read.
        if (props == null) {
            throw new ConnectionException(com.belbelio.debug.dtsl.impl.Messages.PROPERTIES_NOT_SPECIFIED);
        }
        try {
            // CONFIGURATION maps to rddiConfigFile and RDDI_SEARCH_PATH is read as a File, while
            // the DTSL-specific keys declared on DTSLConnection fill configScript, configName,
            // configArgs and optionsFile.
            if (props.contains(ConnectionProperties.CONFIGURATION)){
                parameters.rddiConfigFile = (String)props.getProperty(ConnectionProperties.CONFIGURATION);
            }
            if (props.contains(ConnectionProperties.RDDI_SEARCH_PATH)) {
                parameters.rddiLibPath = (File) props.getProperty(ConnectionProperties.RDDI_SEARCH_PATH);
            }
            if (props.contains(ConnectionProperties.RDDI_LIBRARY)) {
                parameters.rddiLibrary = (String)props.getProperty(ConnectionProperties.RDDI_LIBRARY);
            }
            if (props.contains(ConnectionProperties.ADDRESS)){
                parameters.address = (String)props.getProperty(ConnectionProperties.ADDRESS);
            }
            if (props.contains(DTSLConnection.DTSL_CONFIGURATION_SCRIPT)){
                parameters.configScript = (String)props.getProperty(DTSLConnection.DTSL_CONFIGURATION_SCRIPT);
            }
            
            if (props.contains(DTSLConnection.DTSL_CONFIGURATION)){
                parameters.configName = (String)props.getProperty(DTSLConnection.DTSL_CONFIGURATION);
            }
            
            if(props.contains(DTSLConnection.DTSL_CONFIGURATION_ARGS)){
                parameters.configArgs = (List<String>)props.getProperty(DTSLConnection.DTSL_CONFIGURATION_ARGS);
            }
            
            if(props.contains(DTSLConnection.DTSL_CONFIGURATION_OPTIONS_FILE)){
                parameters.optionsFile = (String)props.getProperty(DTSLConnection.DTSL_CONFIGURATION_OPTIONS_FILE);
            }          
        } catch (DebugException e) {
            // A DebugException from any getProperty call stops the mapping, discards the fields
            // already set and becomes the cause of the ConnectionException.
            throw new ConnectionException(com.belbelio.debug.dtsl.impl.Messages.CONFIGURATION_PROPERTIES_ERROR, e);
        }        
        return parameters;
    }
}
