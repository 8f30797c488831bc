package com.belbelio.debug.configdatabase.internal.remote;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class that helps connecting to Remote Config Databases
 * 
 */
public class RemoteDBHelper {
	/**
	 * Default for enabling remote web databases.
	 */
	private static final boolean WEBDB = false;

	/**
	 * @return true if WebDB property is set to true
	 */
	public static boolean getEnableRemoteDBs() {
		// Check environment variable at the moment
		String webDB = System.getenv("DS_WEBDB");

		// An unset or empty variable falls back to WEBDB. Any value other than "true"
		// (case-insensitive) gives false.
		if (webDB != null && webDB.length() != 0) {
			return Boolean.parseBoolean(webDB);
		}

		return WEBDB;
	}

	/**
	 * @param remoteURLString
	 * @return Returns remote URL, or null if malformed
	 */
	public static URL getRemoteURL(String remoteURLString) {
		URL remoteURL;
		try {
			remoteURL = new URL(remoteURLString);
		} catch (MalformedURLException mfe) {
			remoteURL = null;
		}

		return remoteURL;

	}

	/**
	 * @param remoteDBPathURL
	 * @return true if it is valid remote DB path, false otherwise
	 */
	public static boolean isValidRemoteDBPath(String remoteDBPathURL) {
		URL remoteURL = getRemoteURL(remoteDBPathURL);
		if (remoteURL != null) {
			return isValidRemoteDBPath(remoteURL);
		} else {
			return false;
		}
	}

	/**
	 * @param remoteDBPath
	 * @return true if it is valid remote DB URL, false otherwise
	 */
	public static boolean isValidRemoteDBPath(URL remoteDBPath) {
		boolean result = true;

		// Only http and https count as remote. Any other scheme, such as file, is treated as
		// local.
		if (!remoteDBPath.getProtocol().equals("http") && !remoteDBPath.getProtocol().equals("https")) {
			result = false;
		}

		return result;
	}

	/**
	 * Encode the URL so that it can work within ':' delimiter string.
	 * 
	 * @param urlToEdit
	 *            URL to encode
	 * @return encoded URL string
	 */
	public static String encodePath(String urlToEdit) {
		return urlToEdit.replaceAll(":", "%3A");
	}

	/**
	 * Restore an encoded URL.
	 * 
	 * @param codedURLString
	 *            URL to decode
	 * @return decoded URL string
	 */
	public static String decodePath(String codedURLString) {
		return codedURLString.replaceAll("%3A", ":");
	}

	/**
	 * @param pathName
	 *            path name.
	 * @return The complete URLs for remote (web) DB paths ( one or many found in pathName).
	 */
	public static List<URL> getConfigDBRemoteURLS(String pathName) {
		List<URL> remoteUrls = new ArrayList<URL>();

		// Entries are only decoded when there is more than one. A single entry is checked as
		// given.
		if (pathName.contains(File.pathSeparator)) {
			String[] pathItems = pathName.split(File.pathSeparator);

			// Decode encoded URLs
			for (String path : pathItems) {
				path = decodePath(path);

				if (isValidRemoteDBPath(path)) {
					try {
						// The same string already parsed in isValidRemoteDBPath, so this catch is
						// not expected to run.
						remoteUrls.add(new URL(path));
					} catch (MalformedURLException mfe) {
						// ignore
					}
				}
			}
		} else {
			if (isValidRemoteDBPath(pathName)) {
				try {
					remoteUrls.add(new URL(pathName));
				} catch (MalformedURLException mfe) {
					// ignore
				}
			}
		}
		return remoteUrls;
	}

	/**
	 * @param propertyValue
	 *            The local paths (none, one or many that can be identified in propertyValue including project paths).
	 * @return The complete paths list for local DB paths.
	 */
	public static File[] getConfigDBPath(String propertyValue) {
		String pathName = propertyValue;
		List<File> localPaths = new ArrayList<File>();

		if (pathName.contains(File.pathSeparator)) {
			String[] pathItems = pathName.split(File.pathSeparator);

			// Decode encoded URLs
			for (String path : pathItems) {
				path = decodePath(path);
				// Every entry that is not an http or https URL is kept as a local path, including
				// malformed URLs.
				if (!isValidRemoteDBPath(path)) {
					localPaths.add(new File(path));
				}
			}
		} else {
			if (!isValidRemoteDBPath(pathName)) {
				localPaths.add(new File(pathName));
			}
		}
		return localPaths.toArray(new File[localPaths.size()]);

	}
}
