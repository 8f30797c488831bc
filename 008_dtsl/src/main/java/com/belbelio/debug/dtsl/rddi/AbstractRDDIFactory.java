package com.belbelio.debug.dtsl.rddi;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.nativelayer.NativeLayer;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.io.Files;
import com.belbelio.rddi.IRDDI;
import com.belbelio.rddi.RDDIException;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract base class for the RDDI Factory.
 */
public abstract class AbstractRDDIFactory implements IRDDIFactory 
{
    private static final Log m_Log = LogFactory.getLog(RDDIFactory.class);
    
    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.rddi.IRDDIFactory#openRDDI(java.lang.String, java.lang.String)
     */
    @Override
    public IRDDI openRDDI(final String configFile, final String address)
    throws DTSLException
    {
        // Passes no library path; the cast selects the File overload.
        return openRDDI(configFile, address, (File)null);
    }
    
    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.rddi.IRDDIFactory#openRDDI(java.lang.String, java.lang.String, java.io.File)
     */
    @Override
    public IRDDI openRDDI(final String configFile, final String address, final File rddiLibPath)
    throws DTSLException
    {
        // A null probe type is handed on to the abstract overload.
        return openRDDI(configFile, address, rddiLibPath, null);
    }
    
    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.rddi.IRDDIFactory#openRDDI(java.lang.String, java.lang.String, java.io.File, java.lang.String)
     */
    @Override
    public abstract IRDDI openRDDI(final String configFile, final String address, final File rddiLibPath, String probeType)
    throws DTSLException;
    
    /**
     * Loads the configuration file, potentially over-riding the address in the file if one is specified.       
     * @param rddi The RDDI connection to configure.
     * @param configFile The configuration file.
     * @param address An address to use instead of the one in the file.
     * @throws DTSLException
     */
    protected static void configure(final IRDDI rddi, 
                                    final String configFile, 
                                    final String address,
                                    final String probeType) 
    throws DTSLException
    {
        // With an address, retargeting in place is tried first. Without one, the file may still
        // need copying if its path holds unsupported characters.
        if (address != null)
        {
            //
            // try to configure without making a temporary copy of the file.
            // It may be that the full Unicode path of the file is not supported,
            // so if the call fails with invalid param, we'll do the copy and use
            // that copy thereafter...
            //
            try
            {
                rddi.getConfigInfo().openFileAndRetargetType(configFile, address, probeType);
            }
            catch (final RDDIException ex)
            {
                // retry using a temporary file on an invalid parameter error (62)
                if (ex.getError() == 62)
                {
                    // The fallback copies the file and retargets the copy, so the address and probe
                    // type still apply and the caller's file is left untouched.
                    try
                    {
                        final File tmpFile = copyConfigFile(configFile);
                        rddi.getConfigInfo().openFileAndRetargetType(tmpFile.getPath(), address, probeType);
                    }
                    catch (final IOException ioe)
                    {
                        throw new DTSLException(
                            Messages.RDDI_CONNECTION_CONFIG_FAILED.format(configFile), ioe );
                    }
                    catch (final RDDIException re)
                    {
                        throw new DTSLException(
                            Messages.RDDI_CONNECTION_CONFIG_FAILED.format(configFile),
                            NativeLayer.wrapRDDIException(re) );
                    }
                }
                else
                {
                    throw new DTSLException(
                        Messages.RDDI_CONNECTION_CONFIG_FAILED.format(configFile),
                        NativeLayer.wrapRDDIException(ex) );
                }
                
            }
        }
        else
        {
           // address is null here, so the temp-file path only swaps the file name when it has to.
           configureWithTempFile(rddi, configFile, address);
        }
    }
    
    private static void configureWithTempFile(IRDDI rddi, 
            String configFile, 
            String address)
            throws DTSLException {
        
        // An empty address is treated like none: no retarget, only the file-name check.
        if (address == null || address.isEmpty()) //never replace filename if we're also doing a retarget
        {
            try
            {
                configFile = replaceFilenameIfNoneRomanChars(configFile);
            }
            catch (final IOException ex)
            {
                throw new DTSLException(
                        Messages.RDDI_CONNECTION_CONFIG_FAILED.format(configFile),
                        ex );
            }
        }
        else
        {
            // Retargeting always works on a temporary copy, never on the caller's file.
            configFile = retargetConfigFile(rddi, configFile, address);
        }
        
        //
        // Open the original or the temporary file
        //
        try
        {
            // configFile now names either the original file or the temporary copy.
            rddi.getConfigInfo().openFile(configFile);
        }
        catch (final RDDIException ex)
        {
            throw new DTSLException(
                    Messages.RDDI_CONNECTION_CONFIG_FAILED.format(configFile),
                    NativeLayer.wrapRDDIException(ex) );
        }
    }
    
    /**
     * Makes a temporary copy of the config file if its name has unsupported
     * characters and returns the name of the file to use
     * @param configFile
     * @return temp file name or the original file name
     * @throws IOException
     */
    private static String replaceFilenameIfNoneRomanChars(final String configFile) throws IOException
    {
        // Check if there are any non-ASCII characters
        final Pattern p = Pattern.compile("[^a-zA-Z0-9\\./\\\\ -_]");
        final Matcher m = p.matcher(configFile);
        
        // find() succeeds on the first character outside the class, so one such character anywhere
        // in the path is enough to force a copy.
        if (m.find())
        {
            // There are non-ASCII characters; make a copy of the file
            // to load (temporarily) and return the temp file name...
            final File tmpFile = copyConfigFile(configFile);
            
            return tmpFile.getPath();
        }
        else
        {
            // There are no non-Roman characters, just use
            // the original config file...
            return configFile;
        }
    }
    
    /**
     * Makes a temporary copy of the config file and changes the target address
     * @param rddi
     * @param configFile
     * @param address
     * @return temp file name
     * @throws DTSLException
     */
    private static String retargetConfigFile(final IRDDI rddi,
            final String configFile,
            final String address)
    throws DTSLException
    {
        File tmpFile = null;
        // The backup path is the temp path plus ".old". It stays null if copying fails, so the
        // finally block skips deletion.
        File unwantedBackupFile = null;
        
        try
        {
            tmpFile = copyConfigFile(configFile);
            unwantedBackupFile = new File(tmpFile.getPath()+".old");
            rddi.getConfigInfo().retargetFile(tmpFile.getPath(), address);
        }
        catch (IOException e) {
            m_Log.debug("Failed to retarget configuration file "+configFile+" to address "+address);
            throw new DTSLException( 
                Messages.RDDI_CONNECTION_CONFIG_FAILED.format(address), e);
        }
        catch (RDDIException re) {
            m_Log.debug("Failed to retarget configuration file "+configFile+" to address "+address);
            throw new DTSLException( 
                Messages.RDDI_CONNECTION_CONFIG_FAILED.format(configFile), 
                NativeLayer.wrapRDDIException(re) );
        }
        finally
        {
            // delete the backup of the file - it is an unneccesary artifact
            if (  unwantedBackupFile != null 
               && !unwantedBackupFile.delete() )
            {
                m_Log.debug("Unable to delete backup of configuration file");
            }
        }
        
        // tmpFile is non-null here because every failure above throws.
        return tmpFile.getPath();
    }
    
    /**
     * Makes a temp file from the config file
     * @param configFile
     * @return temp file
     * @throws IOException
     */
    private static File copyConfigFile(final String configFile) throws IOException
    {
        final File cfgFile = new File(configFile);
        File tmpFile = null;
        
        // A null suffix makes createTempFile use ".tmp".
        tmpFile = File.createTempFile("tmp_rddi_xml", null);
        // The copy is removed at JVM exit, so it stays readable for the rest of the session.
        tmpFile.deleteOnExit();
        
        Files.copy(cfgFile, tmpFile, false, true);
        return tmpFile;
    }
}
