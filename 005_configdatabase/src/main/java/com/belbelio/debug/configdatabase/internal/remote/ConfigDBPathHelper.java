package com.belbelio.debug.configdatabase.internal.remote;

import com.belbelio.debug.configdatabase.interfaces.IPlatform;
import com.belbelio.util.HostInfo;
import com.belbelio.webapis.client.RemoteFileHelper;

import java.io.File;
import java.io.IOException;

/**
 * Helper class for preprocessing ConfigDB paths so that local programs can execute remote programs preparing the files and pass the file paths to remote programs.
 */
public class ConfigDBPathHelper {

	/**
	 * Generates native command names from abstract command names.
	 * 
	 * @param cmd
	 *            abstract command
	 * 
	 * @return native command name
	 */
	private static String getNativeCommand(String cmd) {

		int i = cmd.lastIndexOf('/');
		String name = cmd.substring(i + 1);
		String path = cmd.substring(0, i);

		// On hosts other than Windows or Linux, no platform folder is inserted.
		if (HostInfo.isWindows()) {
			path += "/win32-pentium";
		} else if (HostInfo.isLinux()) {
			path += "/linux-pentium";
		}
		path += "/" + name;

		return path;
	}

	/**
	 * Resolves remote commands CDB:// scheme based on the current platform and returns absolute path.
	 * Returns the abstract command unchanged if no readable file is found.
	 * 
	 * @param platform
	 *            current platform
	 * @param abstractCommand
	 *            abstract command
	 * 
	 * @return absolute native path
	 * @see com.belbelio.debug.configdatabase.internal.remote.ConfigDBPathHelper#getAbsoluteFile(IPlatform, String)
	 */
	public static String getAbsoluteCommand(IPlatform platform, String abstractCommand) {

		// Candidates are tried in order: the path as given, the host folder, then the host folder
		// with ".exe" on Windows. The first readable file wins.
		if (abstractCommand.startsWith(CDB_PROTOCOL)) {

			String absCommand = getAbsoluteFile(platform, abstractCommand); // e.g CDB://<cores>/foo

			if (new File(absCommand).canRead()) {
				return absCommand;
			}
			String nativeCommand = getNativeCommand(abstractCommand);
			absCommand = getAbsoluteFile(platform, nativeCommand); // e.g CDB://<cores>/win32-pentium/foo
			if (new File(absCommand).canRead()) {
				return absCommand;
			}
			if (HostInfo.isWindows()) {
				// could be exe ?
				nativeCommand += ".exe";
				absCommand = getAbsoluteFile(platform, nativeCommand); // e.g CDB://<cores>/win32-pentium/foo.exe
				if (new File(absCommand).canRead()) {
					return absCommand;
				}
			}
		}

		return abstractCommand;

	}

	/**
	 * Resolves remote files CDB:// scheme based on the current platform and returns absolute path.
	 * 
	 * @param platform
	 *            current platform
	 * @param abstractPath
	 *            abstract path
	 * 
	 * @return absolute native path
	 */
	public static String getAbsoluteFile(IPlatform platform, String abstractPath) {
		try {
			if (abstractPath.startsWith(CDB_PROTOCOL)) { // found remote file descriptor ?
				String relPath = abstractPath.substring(CDB_PROTOCOL.length());

				File absFile = platform.resolveFile(relPath); // resolve local file
				if (absFile != null) { // found local file
					return absFile.getAbsolutePath();
				}
				return abstractPath;
			} else if (RemoteFileHelper.isRemotePath(abstractPath) == false) {
				return abstractPath;
			}

			/* we got only a remote database location. Download the file to the local webdb cache directory and return the absolute path */
			File tmpFile = RemoteFileHelper.getRemoteFile(abstractPath);

			return tmpFile.getAbsolutePath();

		} catch (IOException e) {

		}

		// If the download fails, the remote path is returned unchanged.
		return abstractPath;
	}

	/**
	 * Protocol name of the remote files.
	 */
	public static final String CDB_PROTOCOL = "CDB://";

	public static boolean needsResolving(String abstractPath) {
		return abstractPath.startsWith(CDB_PROTOCOL) || abstractPath.startsWith("http://");
	}

	public static boolean isRemotePath(String abstractPath) {
		return RemoteFileHelper.isRemotePath(abstractPath);
	}

	public static File getRemoteFile(String remotePath) throws IOException {
		return RemoteFileHelper.getRemoteFile(remotePath);
	}

}
