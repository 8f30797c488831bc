/*
 * Turns parameter and file-parameter ids from the remote database into local parameter objects and
 * script handles. getParameters fetches each id through the API's debug service and builds string
 * parameters. getScripts walks the same file-parameter ids and keeps only those typed "script", so
 * a fetched file parameter ends up in one of the two results by its type. File values become
 * download URLs built from the server address and the last path segment of the platform-specific
 * file name. Scripts are downloaded to a temp file only when their path is first asked for.
 */
package com.belbelio.debug.configdatabase.internal.remote.api;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.IParameter;
import com.belbelio.debug.configdatabase.interfaces.IScript;
import com.belbelio.debug.configdatabase.internal.StringParameter;
import com.belbelio.debug.configdatabase.internal.remote.api.services.DebugService;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ParameterHelper {
	
	private static final Log log = LogFactory.getLog(ParameterHelper.class);
	
	/**
	 * Ids with no record on the server are skipped, but a plain parameter of any type other than
	 * "string" aborts the whole call with an exception. A null id array adds nothing, so passing
	 * both as null yields an empty set. The result is a HashSet, so the order of the ids is not
	 * kept.
	 */
	public static Set<IParameter<?>> getParameters(RemoteDBAPI api, int[] parameterIds, int[] fileParameterIds) throws RemoteConfigDatabaseException {
		
		DebugService service = api.getDebugService();
		
		Set<IParameter<?>> params = new HashSet<IParameter<?>>();
		
		if (parameterIds != null) {
			for (int id : parameterIds) {
				RemoteParameter rp = service.getParameter(id);

				if (rp == null) {
					continue;
				}
				if (!rp.getParamType().equals("string")) {
					throw new RemoteConfigDatabaseException(Messages.UNKNOWN_PARAMETER_TYPE.format(rp.getParamType()));
				}

				StringParameter param = getStringParameter(rp);
				params.add(param);
			}
		}
			
		if (fileParameterIds != null) {
			for (int id : fileParameterIds) {
				RemoteFileParameter rp = service.getFileParameter(id);

				// Non-script file parameters become string parameters here; script ones are left
				// for getScripts.
				if (rp != null && !rp.getParamType().equals("script")) {
					StringParameter param = getFileParameter(api.getServerAddress(), rp);
					params.add(param);
				}
			}
		}
		
		return params;

	}
	
	private static StringParameter getFileParameter(final URL address, RemoteFileParameter rp) throws RemoteConfigDatabaseException {
		String value = rp.getPlatformFile();
		value = value.substring(value.lastIndexOf('/')+1);
		value = address.toExternalForm() + "/api/v1/debug/file-parameter/value/" + value;
		StringParameter param = new StringParameter(rp.getName(), value, rp.getDescription(), rp.getParamId(), null);
		param.setVisibility(rp.isVisible());
		return param;
	}
	
	/**
	 * Uses the server's default value as the parameter value. The only accepted validator id is
	 * "address", which attaches a validator class by name; any other non-null id throws, and a
	 * null id means no validator.
	 */
	private static StringParameter getStringParameter(RemoteParameter rp) throws RemoteConfigDatabaseException {
		StringParameter param = new StringParameter(rp.getName(), rp.getDefaultValue(), rp.getDescription(), rp.getParamId(), null);
		param.setVisibility(rp.isVisible());
		if (rp.getValidatorId() != null) {
			if (!rp.getValidatorId().equals("address")) {
				throw new RemoteConfigDatabaseException(Messages.UNKNOWN_VALIDATOR_ID.format(rp.getValidatorId()));
			}
			param.setDS5Validator("com.belbelio.debugger.launcher2.tabs.connection.configdb.AddressFieldValidator");
		}
		return param;
	}

	
	/**
	 * The map is keyed by server param id, which RemoteActivity looks up under fixed names such as
	 * "setup_script". A later file parameter with the same param id overwrites an earlier one.
	 */
	public static Map<String, IScript> getScripts(RemoteDBAPI api, int[] fileParameterIds) throws RemoteConfigDatabaseException {
		
		DebugService service = api.getDebugService();
		
		Map<String, IScript> scripts = new HashMap<>();
		
		
		if (fileParameterIds != null) {
			for (int id : fileParameterIds) {
				RemoteFileParameter rp = service.getFileParameter(id);

				if (rp != null && rp.getParamType().equals("script")) {
					IScript script = getScript(api.getServerAddress(), rp);
					scripts.put(rp.getParamId(), script);
				}
			}
		}
		
		return scripts;
	}
	
	/**
	 * The temp file is created and filled from the server on the first getAbsolutePath call and
	 * reused after that. If creating or downloading it fails, that call returns null and the next
	 * call tries again.
	 */
	private static IScript getScript(final URL serverAddress, final RemoteFileParameter rp) {
		return new IScript() {
			private File scriptFile = null;
			@Override
			public String getAbsolutePath() {
				if (scriptFile == null) {
					String pf = rp.getPlatformFile();
					File file;
					try {
						// The base name and the extension of the platform file are passed
						// separately, e.g. "run.sh" gives "run" and ".sh".
						file = Files.createTempFile(getFileName(pf), getExtension(pf));
						URL url = new URL(serverAddress.toExternalForm() + "/api/v1/debug/file-parameter/value/" + pf.substring(pf.lastIndexOf('/')+1));
						try (InputStream in = url.openStream()) {
							java.nio.file.Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
					} catch (IOException e) {
						log.debug(e.getMessage(), e);
						return null;
					}
					// The executable bit is set so the downloaded script can be run directly.
					file.setExecutable(true);
					scriptFile = file;
				}
				return scriptFile.getAbsolutePath();
			}
			
			@Override
			public String getArguments() {
				return rp.getArguments();
			}
			
			@Override
			public String getAbstractPath() {
				return rp.getName();
			}
		};
	}
	
	/**
	 * Returns the suffix including the dot, e.g. "b.tar.gz" gives ".gz", or "" when there is no
	 * dot.
	 */
	private static String getExtension(String fileName) {
		int pos = fileName.lastIndexOf(".");
		if (pos == -1) {
			return "";
		}
		return fileName.substring(pos);
	}
	
	/**
	 * Counterpart of getExtension: "b.tar.gz" gives "b.tar", and a name without a dot is returned
	 * whole.
	 */
	public static String getFileName(String fileName) {
		int pos = fileName.lastIndexOf(".");
		if (pos == -1) {
			return fileName;
		}
		return fileName.substring(0, pos);
	}

}
