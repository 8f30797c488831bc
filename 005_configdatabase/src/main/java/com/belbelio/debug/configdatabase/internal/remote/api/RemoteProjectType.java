/*
 * A project type deserialized by Gson, holding a translated name and description, integer codes
 * and execution environment IDs. postFetched resolves each ID through the debug service into a map
 * keyed by the ID as a string. Lookups, listing and toolkit filtering all work on that map, and
 * filtering removes entries from it in place.
 */
package com.belbelio.debug.configdatabase.internal.remote.api;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IExecutionEnvironment;
import com.belbelio.debug.configdatabase.interfaces.IProjectType;
import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RemoteProjectType extends RemoteObject implements IProjectType {
    
    @SerializedName("name")
    private RemoteTranslation dbName;

    @SerializedName("description")
    private RemoteTranslation dbDescription;
    
    private int osAbstractionId;
    
    private int typeId;

    @SerializedName("executionEnvironments")
    private int[] execEnvsIds;

    /**
     * Filled only by postFetched and null before it runs.
     */
    private Map<String, IExecutionEnvironment> execEnvStrIDs;

    public RemoteProjectType() {
        super();
    }
    
    @Override
    public void postFetched() throws RemoteConfigDatabaseException {
        // Does not call super; RemoteObject's own hook is empty.
        cacheExecEnvs();
    }
    
    @Override
    public String getName() {
        return dbName.getValue("en");
    }
    
    @Override
    public String getDescription() {
        return dbDescription.getValue("en");
    }

    @Override
    public ProjectTypeID getTypeID() {
        // Code 2 is GDB_SERVER. Every other value, including 0 when the field is absent, is
        // BARE_METAL.
        if (typeId == 2)
            return ProjectTypeID.GDB_SERVER;
        else
            return ProjectTypeID.BARE_METAL;
    }

    @Override
    public OSAbstractionID getOSAbstractionId() {
        if (osAbstractionId == 1)
            return OSAbstractionID.LINUX;
        else if (osAbstractionId == 2)
            return OSAbstractionID.LINUX_KERNEL;
        else
            return OSAbstractionID.BARE_METAL;
    }

    @Override
    public boolean applyToolkitFilters(Collection<String> toolkitFilters) {
        // Removing through the iterator drops an environment from the map for good, so a later
        // call starts from the already narrowed set.
        Iterator<IExecutionEnvironment> it = execEnvStrIDs.values().iterator();
        while (it.hasNext()) {
            IExecutionEnvironment env = it.next();
            if (!env.applyToolkitFilters(toolkitFilters)) {
                it.remove();
            }
        }
        // True if at least one environment passed.
        return !execEnvStrIDs.isEmpty();
    }

    @Override
    public Iterable<String> getExecutionEnvironments() throws RemoteConfigDatabaseException {
        return execEnvStrIDs.keySet();
    }

    private void cacheExecEnvs() throws RemoteConfigDatabaseException {
        execEnvStrIDs = new HashMap<String, IExecutionEnvironment>();
        for (int id : execEnvsIds) {
            IExecutionEnvironment env = getApi().getDebugService().getExecutionEnvironment(id);
            // IDs for which the service returns null are skipped, and duplicate IDs collapse to
            // one key, so the map can hold fewer entries than execEnvsIds.
            if (env != null) {
                execEnvStrIDs.put(String.valueOf(id), env);
            }
        }        
    }

    @Override
    public IExecutionEnvironment getExecutionEnvironment(String envName) throws ConfigDatabaseException {
        // Tries the key first, which is the numeric ID as text such as "7". It then falls back to
        // a linear match on environment name.
        IExecutionEnvironment result = execEnvStrIDs.get(envName);
        if (result != null) return result;
        
        for (IExecutionEnvironment ee : execEnvStrIDs.values()) {
            if (ee.getName().equals(envName)) {
                return ee;
            }
        }
        
        throw new ConfigDatabaseException(Messages.NO_EXEC_ENV_ERROR.format(envName));
    }

}
