package com.belbelio.debug.configdatabase.internal.parser;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves file-scheme references by looking for the same relative path under each root directory
 * in list order.
 */
public class CascadedEntityResolver implements EntityResolver {

	private static final String URI_FILE_SCHEMA = "file"; //$NON-NLS-1$

	private List<File> altRootDirs;
	/**
	 * Keyed by system ID. Only hits are cached, and the same InputSource object is returned for
	 * every repeat lookup.
	 */
	private Map<String, InputSource> cachedEntities = new HashMap<String, InputSource>();

	public CascadedEntityResolver( List<File> rootDirs ) {
		altRootDirs = rootDirs;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {

		if ( cachedEntities.containsKey(systemId) ) {
			return cachedEntities.get(systemId);
		}

		URI uri = null;
		try
		{
			uri = new URI( systemId );
		}
		catch( URISyntaxException e )
		{
			throw new SAXException(Messages.BAD_URI.format(systemId).getLocalisedValue(), e );
		}catch (NullPointerException e) {
			throw new SAXException(Messages.NULL_URI.getLocalisedValue(), e );
		}

		// see if we interpret this protocol type
		if ( uri.getScheme() != null && !uri.getScheme().equals(URI_FILE_SCHEMA) ) {
			return null;
		}

		File tester = null;
		if( (altRootDirs != null) ) {
			try{
				String relativePathName = null;
				// For each root, the path relative to that root is tried under every root, and the
				// first existing file wins. For example, with roots /a and /b, /a/x/y.xml becomes
				// x/y.xml, tried as /a/x/y.xml and then /b/x/y.xml.
				for (int j =0; j<altRootDirs.size(); j++){
		        	// the path should be from the database.
		        	relativePathName = findRelativePath(altRootDirs.get(j).getAbsolutePath(), uri.getPath());

					for ( int i = 0; i<altRootDirs.size(); i++ ) {
						File possibleRoot = altRootDirs.get(i);
						// find the include file in our list of input directories

						tester = new File( possibleRoot, relativePathName );
						if ( tester.exists() ) {
							// parser doesn't handle uris properly so escape the path name
							InputSource resolvedEntity = new InputSource( tester.toURI().getPath() );
							cachedEntities.put(systemId, resolvedEntity );
							return resolvedEntity;
						}
					}
				}
			}catch(IllegalArgumentException e){
				throw new SAXException(e);
			}
		}

		// not found: let the parser use its default resolution
		return null;
	}

	private static final String URI_PATH_SEPARATOR = "/"; //$NON-NLS-1$

	/**
	 * check if OS is windows
	 * @return true when running on Windows
	 */
	private static boolean isWindows() {
        // Matches any os.name containing "win", ignoring case.
        String os = System.getProperty("os.name").toLowerCase(); //$NON-NLS-1$
        if (os.indexOf("win") >= 0) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

    /**
     * calculate the relative path between 2 files
     *
     * @param base : File A
     * @param path : File B
     * @return the path of B relative to A
     * @throws IOException
     */
	static String findRelativePath( String base, String path )  throws IOException {

	    URI uriA = new File( base ).toURI();
	    URI uriB = new File( path ).toURI();

	    String a = uriA.getPath();
	    String b = uriB.getPath();

	    // split drops trailing empty strings, so a trailing "/" on a directory URI adds no
	    // component.
	    String[] basePaths = a.split( URI_PATH_SEPARATOR );
	    String[] otherPaths = b.split( URI_PATH_SEPARATOR );

	    int n = 0;
	    if (isWindows() == true)// skip the first path component on Windows
	    {
	    	n++;
	    }
	    File baseFile = null;
	    File otherFile = null;
	    for (; n < basePaths.length && n < otherPaths.length; n++)
	    {
	      baseFile = new File(baseFile, basePaths[n]);
	      otherFile = new File(otherFile, otherPaths[n]);
	      if (baseFile.getCanonicalFile().equals (otherFile.getCanonicalFile() ) == false) break;
	    }
	    StringBuffer tmp = new StringBuffer();

	    for (int m = isWindows() ? n + 1 : n; m < basePaths.length-1; m++) tmp.append("../"); //$NON-NLS-1$
	    for (int m = n; m < otherPaths.length; m++)
	    {
	      tmp.append(otherPaths[m]);
	      tmp.append(URI_PATH_SEPARATOR);
	    }
	    if (tmp.length() > 0) tmp.setLength(tmp.length()-1);
	    return tmp.toString();
	  }

}
