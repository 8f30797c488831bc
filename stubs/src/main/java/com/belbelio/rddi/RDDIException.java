package com.belbelio.rddi;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public class RDDIException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int error;

    public RDDIException(int error, String message) {
        super(message);
        this.error = error;
    }

    public int getError() {
        return error;
    }

    public int getRDDIErrorCode() {
        return error;
    }
}
