/*
 * Holds the description of one semihosting client. The port number and client type are fixed at
 * construction. Three flags record whether the client's input, output and error streams are
 * connected. Callers may change the flags after construction through the setters, and the change
 * is seen by every holder of the same object.
 */
package com.belbelio.debug.os.semihosting;

import com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo;
import com.belbelio.debug.core.interfaces.semihosting.SemihostingClientType;

public class SemihostingClientInfo implements ISemihostingClientInfo {
    
    // ----------
    // PRIVATE DATA
    // ----------
    
    private final int portNumber;
    /**
     * Fixed for the object's lifetime, like portNumber; neither has a setter.
     */
    private final SemihostingClientType type;
    /**
     * Without the five-argument constructor, these three flags start false, the Java default for
     * boolean fields.
     */
    private boolean inputConnected;
    private boolean outputConnected;
    private boolean errorConnected;

    // ----------
    // CONSTRUCTORS
    // ----------
   
    public SemihostingClientInfo(int portNumber, SemihostingClientType type) {
	// This form leaves input, output and error all unconnected until a setter changes them.
	this.portNumber = portNumber;
	this.type = type;
    }
    
    /**
     * Sets all three connection flags at once, for example (port, type, true, true, false) for a
     * client with input and output but no error stream.
     */
    public SemihostingClientInfo(int portNumber, SemihostingClientType type, 
	    boolean inputConnected, boolean outputConnected, boolean errorConnected) {
	this.portNumber = portNumber;
	this.type = type;
	this.inputConnected = inputConnected;
	this.outputConnected = outputConnected;
	this.errorConnected = errorConnected;
    }

    // ----------
    // INTERFACE IMPLEMENTATION - ISemihostingClientInfo
    // ----------

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo#getPort()
     */
    @Override
    public int getPort() {
	// Returns the port exactly as given to the constructor; no range is checked here.
	return portNumber;
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo#getType()
     */
    @Override
    public SemihostingClientType getType() {
	return type;
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo#isInputConnected()
     */
    @Override
    public boolean isInputConnected() {
	return inputConnected;
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo#isOutputConnected()
     */
    @Override
    public boolean isOutputConnected() {
	return outputConnected;
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo#isErrorConnected()
     */
    @Override
    public boolean isErrorConnected() {
	return errorConnected;
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo#
     *     setInputConnected(boolean)
     */
    @Override
    public void setInputConnected(boolean value) {
	// Overwrites the flag in place, so later isInputConnected calls on this object return the new
	// value.
	inputConnected = value;
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo#
     *     setOutputConnected(boolean)
     */
    @Override
    public void setOutputConnected(boolean value) {
	// Changes only the output flag; input and error keep their values.
	outputConnected = value;
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo#
     *     setErrorConnected(boolean)
     */
    @Override
    public void setErrorConnected(boolean value) {
	// Changes only the error flag; the other two flags keep their values.
	errorConnected = value;
    }
}
