/*
 * Represents one debug activity deserialized from the remote database through Gson field names,
 * and adapts it to IActivity. The JSON carries raw ids, and postFetched has to run before the
 * getters. It resolves the ids into parameters and scripts, builds the RDDI info and looks up a
 * core definition for the target. It also takes the device id from the parameters. Each script
 * getter is a lookup by a fixed param-id key in the map built by ParameterHelper.getScripts.
 */
package com.belbelio.debug.configdatabase.internal.remote.api;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IActivity;
import com.belbelio.debug.configdatabase.interfaces.ICoreDefinition;
import com.belbelio.debug.configdatabase.interfaces.IFeatures;
import com.belbelio.debug.configdatabase.interfaces.IParameter;
import com.belbelio.debug.configdatabase.interfaces.IRDDIInfo;
import com.belbelio.debug.configdatabase.interfaces.IScript;
import com.belbelio.debug.configdatabase.interfaces.ISoC;
import com.belbelio.debug.configdatabase.internal.RDDIInfo;
import com.belbelio.debug.configdatabase.internal.socparser.SoC;
import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class RemoteActivity extends RemoteObject implements IActivity {
	
	@SerializedName("name")
	private RemoteTranslation dbName;
	
	@SerializedName("description")
	private RemoteTranslation dbDescription;
	
	@SerializedName("parameters")
	private int[] parametersIds;
	@SerializedName("fileParameters")
	private int[] fileParametersIds;
	
	/**
	 * Filled by postFetched, not by JSON; both stay null until it runs.
	 */
	private Set<IParameter<?>> params;
	private Map<String, IScript> scripts;
	
	@SerializedName("activityType")
	private int activityType;
	
	@SerializedName("rddiLib")
	private String rddiLib;
	
	@SerializedName("targetId")
	private String targetId;
	
	private IRDDIInfo rddiInfo = null;
	private ICoreDefinition coreDef = null;
	/**
	 * Starts from the JSON "connectionId", but postFetched overwrites it when a string parameter
	 * with id "device_id" exists.
	 */
	@SerializedName("connectionId")
	private String deviceID = null;
	
	@Override
	public void postFetched() throws RemoteConfigDatabaseException {
		params = ParameterHelper.getParameters(getApi(), parametersIds, fileParametersIds);
		scripts = ParameterHelper.getScripts(getApi(), fileParametersIds);
		
		// The RDDI info is built with an empty path; only the library name comes from the server.
		if (rddiLib != null) {
			String path = "";
			rddiInfo = new RDDIInfo(rddiLib, path);
		}
		
		// Targets are taxonomy paths. "/core..." resolves directly to a core, and "/chip..."
		// resolves through its chip, whose first listed core supplies the definition. Any other
		// prefix leaves coreDef null.
		if (targetId != null) {
			if (targetId.startsWith("/core")) {
				coreDef = getApi().getTaxonomyService().getCore(targetId);
			} else if (targetId.startsWith("/chip")) {
				try {
					ISoC soc = getApi().getTaxonomyService().getChip(targetId);
					if ((soc.getSocCores() != null) && (!soc.getSocCores().isEmpty())) {
						// Takes the first core the collection yields; any other cores are not
						// used.
						SoC.SocCore core = soc.getSocCores().iterator().next();
						coreDef = getApi().getTaxonomyService().getCore(core.getCoreDefinition());
					}
				} catch (ConfigDatabaseException e1) {
					// The lookup failure is rethrown as the remote exception type, with the target
					// id in the message.
					throw new RemoteConfigDatabaseException(Messages.UNABLE_TO_FIND_CORE_OF_CHIP.format(targetId));
				}
			}
		}
		
		// If several parameters have the id "device_id", the last one iterated wins, and params is
		// a HashSet, so that order is not defined.
		for (IParameter<?> param : params) {
			if ((param.getID() != null) && (param.getID().equals("device_id"))) {
				if (param.getParameterType() == IParameter.ParameterType.STRING) {
					String val = (String) param.getDefaultValue();
					deviceID = val;
				}
			}
		}
		
	}

	/**
	 * Only the "en" translation is exposed.
	 */
	@Override
	public String getName() {
		return dbName.getValue("en");
	}

	@Override
	public String getDescription() {
		return dbDescription.getValue("en");
	}

	/**
	 * Returns null when the activity has no file parameter with that param id.
	 */
	@Override
	public IScript getSetupScript() {
		return scripts.get("setup_script");
	}

	@Override
	public IScript getTeardownScript() {
		return scripts.get("teardown_script");
	}

	@Override
	public IScript getLaunchScript() {
		return scripts.get("eclipse_launch_script");
	}
	
	@Override
	public IScript getBrowseScript() {
		return scripts.get("browse_script");
	}

	@Override
	public IScript getBrowseDetailsScript() {
		return scripts.get("browse_details_script");
	}
	
	@Override
	public IScript getAndroidSetupScript() {
		return scripts.get("android_setup_script");
	}
	@Override
	public IScript getAndroidConnectScript() {
		return scripts.get("android_connect_script");
	}
	@Override
	public IScript getAndroidPackageQueryScript() {
		return scripts.get("android_package_query_script");
	}

	@Override
	public IScript getAndroidPullFileScript() {
		return scripts.get("android_pull_file_script");
	}
	@Override
	public IScript getAndroidPushFileScript() {
		return scripts.get("android_push_file_script");
	}
	
	/**
	 * Maps the numeric activityType from JSON onto TypeID for 1 to 10. Any other value, including
	 * 0 (the int default when the field is missing), throws an unchecked exception.
	 */
	@Override
	public TypeID getID() {
		
		switch (activityType) {
		case 1: return TypeID.ICE_DEBUG;
		case 2: return TypeID.ICE_DEBUG_WITH_TRACE;
		case 3: return TypeID.ICE_DEBUG_WITH_ETB_TRACE;
		case 4: return TypeID.CONNECT_TO_GDB_SERVER;
		case 5: return TypeID.DEBUG_RESIDENT_APP;
		case 6: return TypeID.DOWNLOAD_DEBUG;
		case 7: return TypeID.DOWNLOAD_AND_DEBUG;
		case 8: return TypeID.DOWNLOAD_DEBUG_ANDROID;
		case 9: return TypeID.DEBUG_RESIDENT_ANDROID;
		case 10: return TypeID.DEBUG_EXISTING_ANDROID;
		default:
			throw new RuntimeException("Unknown activity type: " + activityType);
		}
	}

	@Override
	public Iterable<IParameter<?>> getParameters() {
		return params;
	}

	@Override
	public String getRemoteDebugServer() {
		return null;
	}

	@Override
	public Collection<String> getToolkits() {
		return null;
	}

	@Override
	public IRDDIInfo getRDDIInfo() {
		return rddiInfo;
	}
	
	/**
	 * Returns the device id worked out in postFetched, not a core identifier.
	 */
	@Override
	public String getCoreID() {
		return deviceID;
	}

	@Override
	public ICoreDefinition getCoreDefinition() {
		return coreDef;
	}

	@Override
	public void validateFeatures(String manufacturer, String platform,
			String project, String execEnv) throws ConfigDatabaseException {
	}

	@Override
	public IFeatures getFeatures() {
		return null;
	}
}
