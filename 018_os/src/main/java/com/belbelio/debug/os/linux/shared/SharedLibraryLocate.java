package com.belbelio.debug.os.linux.shared;

import com.belbelio.debug.core.engine.files.FileLocate;
import com.belbelio.debug.core.engine.files.FileName;
import com.belbelio.debug.core.engine.files.PathString;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.FileException;
import com.belbelio.debug.core.interfaces.files.IFileName;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ILibraryFileLocate;
import com.belbelio.io.Paths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for finding shared libraries, the same as file locate with some extra functionality
 *
 */
public class SharedLibraryLocate extends FileLocate implements ILibraryFileLocate
{

    /**
     * Standard environment for compilers and linkers
     */
    private final List<String> standardLibraryPath = new ArrayList<String>();
    /**
     * Environment for additional search directories for libraries
     */
    private String sysRoot = ""; //$NON-NLS-1$

    /**
     * List of pending files to search for library files
     */
    protected final List<IPathStringContainer> searchFiles;

    /**
     * Connection
     */
    private final IConnection connection;

    /**
     * Construct shared library file locate object
     */
    public SharedLibraryLocate(IConnection connection)
    {
    	// These directories are searched in this order, and only when a non-empty sysroot is set.
    	this.connection = connection;
        standardLibraryPath.add("/usr/local/lib"); //$NON-NLS-1$
        standardLibraryPath.add("/usr/lib"); //$NON-NLS-1$
        standardLibraryPath.add("/lib"); //$NON-NLS-1$

        searchFiles = new ArrayList<IPathStringContainer>();
    }

    /**
     * Find shared library on host
     * @param fileName full path file name of shared library
     * @return IFileName from host, null if library file doesn't exist locally
     * @throws DebugException
     */
    @Override
    public IFileName findFile(IFileName fileName)
    throws DebugException
    {
        // Search order: sysroot plus the full path, then sysroot plus each standard directory,
        // then search directories and pending files by base name. The first candidate that opens
        // as ELF wins; its absolute path is stored on fileName, which is returned. Null means
        // nothing matched.
        IPathString libPath = fileName.getFullPathName();

        boolean sysRootExists = !sysRoot.isEmpty();

        File lib = null;

        if (sysRootExists)
        {
            // The full target path goes under the sysroot, e.g. /opt/root with /lib/libc.so.6
            // gives /opt/root/lib/libc.so.6. Macro expansion is applied only when there is no
            // sysroot.
            lib = new File(sysRoot, libPath.toString());
        }
        else
        {
        	// Do macro substitution if required
            lib = Paths.expandFilename(libPath.toString());
        }

        // If we are debugging a program with subsequent library loads and a sysroot is specified then the best location to look is there.
        if (sysRootExists && lib.isAbsolute() && SharedLibraryHelper.isARMImage(connection, lib))
        {
            fileName.setLocalPathName(new PathString(lib.getAbsolutePath()));
            return fileName;
        }

        // Check all standard paths
        if (sysRootExists)
        {
            for (String dir  : standardLibraryPath)
            {
                // sysRoot + dir is plain string joining, and the library base name is then
                // appended below it. For example, /opt/root, /usr/lib and /lib/libc.so.6 give
                // /opt/root/usr/lib/libc.so.6.
                lib = new File(sysRoot + dir, new File(libPath.toString()).getName());
                if (lib.isAbsolute() && SharedLibraryHelper.isARMImage(connection, lib))
                {
                    fileName.setLocalPathName(new PathString(lib.getAbsolutePath()));
                    return fileName;
                }
            }
        }

        /*
         * now look in special search directories
         */
        for (IPathStringContainer dir : this.listSearchDirectories())
        {
            // Only the base name is used here, e.g. /lib/libc.so.6 is looked for as libc.so.6 in
            // each directory.
            lib = new File(dir.getPathString().toString(), new File(libPath.toString()).getName());
            if (lib.isAbsolute() && SharedLibraryHelper.isARMImage(connection, lib))
            {
                fileName.setLocalPathName(new PathString(lib.getAbsolutePath()));
                return fileName;
            }
        }

        /*
         * we were unable to find this file on the filesystem so look for the file in the
         * pending list 
         */
        File file = new File(libPath.toString());
        String libName = file.getName();
        
        // Pending files match on base name alone, and the first that opens as ELF is used.
        for (IPathStringContainer f : listPendingFiles())
        {
            File libFile = new File(f.getPathString().toString());
            if ((libFile.getName().equals(libName)) && SharedLibraryHelper.isARMImage(connection, libFile))            
            {
                fileName.setLocalPathName(new PathString(libFile.getAbsolutePath()));
                return fileName;
            }
        }    
            
        
        return null;
    }

    /**
     * Set system root directory
     * @param loc location
     */
    public void setSysRoot(String loc)
    {
        // Null is stored as an empty string, which turns off all sysroot searches in findFile.
        this.sysRoot = (loc != null) ? loc : "";  //$NON-NLS-1$
    }

    /**
     * Get system root directory
     */
    public String getSysRoot()
    {
    	return sysRoot;
    }
    
    /**
     * {@inheritDoc}
     */
    public void addPendingFile(IPathStringContainer pathName)
    throws FileException, DebugException
    {
    	searchFiles.add(pathName);
    }
    
    /**
     * {@inheritDoc}
     */
    public List<IPathStringContainer> listPendingFiles()
    {
    	// Returns the live list rather than a copy, so changes to it affect later searches.
    	return searchFiles;
    }
    
    /**
     * {@inheritDoc}
     */
    public void removePendingFile(IPathStringContainer pathName)
    throws FileException, DebugException
    {
    	searchFiles.remove(pathName);
    }
    
    /**
     * {@inheritDoc}
     */
    public void clearPendingFiles()
    {
    	searchFiles.clear();
    }

    /**
     * {@inheritDoc}
     */
    public IFileName findFile(String fileName) throws DebugException
    {
    	// Wraps the string in a FileName and runs the same search. The result carries the local
    	// path on that new object.
    	return findFile(new FileName(fileName));
    }
}
