package com.belbelio.debug.dtsl.rddi;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.rddi.IRDDI;

import java.io.File;

/**
 * The overloads differ only in optional arguments. A null library path or name selects the
 * default, and a null address uses the one in the configuration file. RDDIConnection calls only
 * the five-argument form. RDDIFactory's four-argument form passes an empty probe name rather than
 * null. An implementation must return an opened, configured IRDDI or throw DTSLException.
 */
public interface IRDDIFactory
{
    /**
     * Create a connection to the target.
     *
     * @param configFile The path to the RDDI configuration file to load.
     * @param address The in-scope connection address. Can be <code>null</code> in which case the address specified in the
     *            configuration file is used.
     * @param rddiLibPath The RDDI library to load or <code>null</code> to use the default.
     *
     * @throws DTSLException if the connection cannot be established.
     */
    IRDDI openRDDI(String configFile, String address, File rddiLibPath) throws DTSLException;

    /**
     * Create a connection to the target.
     * 
     * @param configFile The path to the RDDI configuration file to load.
     * @param address The in-scope connection address. Can be <code>null</code> in which case the address specified in the
     *            configuration file is used.
     * @param rddiLibPath The RDDI library to load or <code>null</code> to use the default.
     * @param rddiLibName File name of the RDDI library, or <code>null</code> to use the built in default.
     * 
     * @throws DTSLException if the connection cannot be established.
     */
    IRDDI openRDDI(String configFile, String address, File rddiLibPath, String rddiLibName) throws DTSLException;

    /**
     * Create a connection to the target.
     *
     * @param configFile the path to the RDDI configuration file to load
     * @param address	 the in-scope connection address. Can be <code>null</code> in which case the address specified in the
     *            configuration file is used.
     * @param rddiLibPath the RDDI library to load or <code>null</code> to use the default
     * @param rddiLibName File name of the RDDI library, or <code>null</code> to use the built in default.
     * @param probeName The RDDI_HWID_PROBE_TYPE string for the required probe. Can be <code>null</code> to use the default.
     *
     * @throws DTSLException if the connection cannot be established
     */
    IRDDI openRDDI(String configFile, String address, File rddiLibPath, String rddiLibName, String probeName) throws DTSLException;


    /**
     * Create a connection to the target.
     *
     * @param configFile the path to the RDDI configuration file to load
     * @param address	 the in-scope connection address. Can be <code>null</code> in which case the address specified in the
     *            configuration file is used.
     * @throws DTSLException if the connection cannot be established
     */
    IRDDI openRDDI(String configFile, final String address) throws DTSLException;
}
