package com.belbelio.rddi;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public interface IRDDIProvider {
    /**
     * @return the values of the type attribute of the rddi element of a configuration file that
     *         this provider serves
     */
    String[] getSupportedRDDITypes();

    IRDDI create();
}
