package com.belbelio.debug.securedebugmanager;

/*
 * Stand-in for the secure debug manager, a native library that this machine lacks.
 */
public class SecureDebugManagerLoadException extends Exception {
    private static final long serialVersionUID = 1L;

    public SecureDebugManagerLoadException(String message) {
        super(message);
    }
}
