package com.belbelio.pce.exceptions;

/*
 * Stand-in for the platform-configuration library, which reads platform description files.
 * The file format read here is described in manager/StringBasedPlatformManager.java.
 */
public class DSParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public DSParseException(String message) {
        super(message);
    }
}
