package com.belbelio.rddi;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public interface IConfigInfo {
    /**
     * Reads the connection configuration file.
     */
    void openFile(String fileName) throws RDDIException;

    /**
     * Reads the connection configuration file, connecting to address instead of the address in
     * the file.
     */
    void openFileAndRetargetType(String fileName, String address, String probeType) throws RDDIException;

    /**
     * Rewrites the address in the configuration file.
     */
    void retargetFile(String fileName, String address) throws RDDIException;

    void getConnectionString(StringBuilder pConnection, int[] pRequired) throws RDDIException;
}
