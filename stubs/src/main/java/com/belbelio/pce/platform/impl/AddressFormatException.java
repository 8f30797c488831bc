package com.belbelio.pce.platform.impl;

/*
 * Stand-in for the platform-configuration library, which reads platform description files.
 * The file format read here is described in manager/StringBasedPlatformManager.java.
 */
public class AddressFormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public AddressFormatException(String message) {
        super(message);
    }
}
