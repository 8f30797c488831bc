/*
 * Adapts a remote platform record to IPlatform. After the client calls postFetched, the flash
 * config URL is loaded here and the image is loaded through the parent. Project types are fetched
 * by the first call that needs them and kept in a map keyed by name. Toolkit filters narrow that
 * map into filteredProjectTypes, which every lookup reads. setProjectType picks one of the
 * filtered types, and the execution environment and project type getters delegate to it, throwing
 * until a type is chosen.
 */
package com.belbelio.debug.configdatabase.internal.remote.api;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IExecutionEnvironment;
import com.belbelio.debug.configdatabase.interfaces.IPlatform;
import com.belbelio.debug.configdatabase.interfaces.IProjectType;
import com.belbelio.debug.configdatabase.interfaces.IToolkitProvider;
import com.belbelio.webapis.client.RemoteAPIException;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RemotePlatform extends RemoteTaxonomy<RemotePlatformData> implements IPlatform {
    
    private String website;
    private String preferedName;
    
    private Map<String, RemoteProjectType> projectTypes;
    private RemoteProjectType currentProjectType;
    /**
     * Toolkit IDs gathered from providers. Because this is a set, an ID added twice counts once.
     */
    private Collection<String> toolkitFilters = new HashSet<String>();
    /**
     * Either the same object as projectTypes or a narrowed copy of it. It stays null until the
     * fetch or a provider call sets it.
     */
    private Map<String, RemoteProjectType> filteredProjectTypes;
    
    private URL flashConfig = null;
    
    public RemotePlatform() {
        super();
    }
    
    @Override
    public void postFetched() throws RemoteConfigDatabaseException {    
        try {
            // Calls getApi(), so it relies on the client having set the API handle before calling
            // this hook.
            flashConfig = getApi().getFlashService().getFlashConfigURL(getTaxonomyId());
        } catch (RemoteAPIException e) {
            throw new RemoteConfigDatabaseException(Messages.UNABEL_FETCH_DATA, e);
        }
        // Chained so that RemoteTaxonomy also loads the image URL.
        super.postFetched();
    }
    
    public String getWebsite() {
        return website;
    }
    
    public void setWebsite(String website) {
        this.website = website;
    }

    @Override
    public Iterable<String> getProjectTypes() throws ConfigDatabaseException {
        checkProjectTypesCached();
        // Returns the keys of the filtered map, so project types dropped by a toolkit filter are
        // not listed.
        return filteredProjectTypes.keySet();
    }  

    /**
     * Fetches once per instance, keyed by project type name. A later entry with the same name
     * replaces an earlier one. Filters added before the fetch are applied to it; until one
     * runs, the filtered map is the same map object.
     */
    private void checkProjectTypesCached() throws RemoteConfigDatabaseException {
        if (projectTypes == null) {
            RemoteProjectType[] pts = getApi().getDebugService().listProjectTypeForTaxonomyId(getTaxonomyId());
            projectTypes = new HashMap<String, RemoteProjectType>();
            for (RemoteProjectType pt : pts) {
                projectTypes.put(pt.getName(), pt);
            }
            // Aliased, not copied, so while no filter has run both fields share one map.
            filteredProjectTypes = projectTypes;
            if (!toolkitFilters.isEmpty()) {
                filterProjectTypes();
            }
        }
    }

    @Override
    public Iterable<String> getProjectTypes(IProjectType.ProjectTypeID id) throws ConfigDatabaseException {
        checkProjectTypesCached();
        // This local list shadows the field. It collects the names of filtered types whose ID
        // matches, for example GDB_SERVER when a type's stored code is 2.
        List<String> projectTypes = new ArrayList<String>();
        for (RemoteProjectType pt : filteredProjectTypes.values()) {
            if (pt.getTypeID().equals(id)) {
                projectTypes.add(pt.getName());
            }
        }
        return projectTypes;
    }
    
    /**
     * Throws instead of returning null, so each delegating getter below fails the same way until
     * setProjectType has found a type.
     */
    private IProjectType getCurrentProjectType() throws ConfigDatabaseException {
        if (currentProjectType == null)
            throw new ConfigDatabaseException(Messages.NO_PROJECT_TYPE_SELECTED);
        return currentProjectType;
    }

    @Override
    public Iterable<String> getExecutionEnvironments() throws ConfigDatabaseException {
        return getCurrentProjectType().getExecutionEnvironments();
    }

    @Override
    public IExecutionEnvironment getExecutionEnvironment(String envName) throws ConfigDatabaseException {
        return getCurrentProjectType().getExecutionEnvironment(envName);
    }

    @Override
    public void setProjectType(String projectTypeName) throws ConfigDatabaseException{
        checkProjectTypesCached();
        // A name that is absent from the filtered map stores null here, and the getters then throw
        // NO_PROJECT_TYPE_SELECTED.
        currentProjectType = filteredProjectTypes.get(projectTypeName);
    }

    @Override
    public String getProjectTypeName() throws ConfigDatabaseException {
        return getCurrentProjectType().getName();
    }

    @Override
    public String getProjectTypeDescription() throws ConfigDatabaseException {
        return getCurrentProjectType().getDescription();
    }

    @Override
    public IProjectType.ProjectTypeID getProjectTypeID() throws ConfigDatabaseException {
        return getCurrentProjectType().getTypeID();
    }

    @Override
    public String getName() {
        // A name set through setPreferredName takes priority over the English taxonomy name.
        if (preferedName != null)
            return preferedName;
        else
            return getInternalName();
    }

    @Override
    public String getInternalName() {
        // Returns the English value of the taxonomy name, or null if the translation has no
        // English entry.
        return getTaxonomyName().getValue("en");
    }

    @Override
    public String getFullyQualifiedName() {
        // Builds the vendor's English name, a spaced hyphen, then the internal name; vendor "A"
        // and platform "B" give "A - B".
        return getVendor().getDefaultName() + " - " + getInternalName();
    }

    @Override
    public TypeID getPlatformType() {
        // Maps the stored integer codes 1, 2 and 3 to types. Any other code, including the int
        // default 0 when the field is absent, gives UNKNOWN.
        if (getData().getPlatformType() == 1)
            return TypeID.HARDWARE;
        else if (getData().getPlatformType() == 2)
            return TypeID.RTSM;
        else if (getData().getPlatformType() == 3)
            return TypeID.ANDROID;
        else
            return TypeID.UNKNOWN;
    }

    @Override
    public IProjectType.OSAbstractionID getProjectTypeOSAbstractionID() throws ConfigDatabaseException {
        return getCurrentProjectType().getOSAbstractionId();
    }

    @Override
    public Iterable<ConnectionType> getConnectionTypes() {
        return null;
    }

    @Override
    public Set<String> getToolkits() {
        return new HashSet<String>();
    }

    /**
     * Rebuilds the filtered map from the full map on each call, so the accumulated filters are
     * always tested against every fetched type. A type passes if any of its environments passes.
     * Returns whether any type survives.
     */
    private boolean filterProjectTypes() {
        if (projectTypes != null) {
            filteredProjectTypes = new HashMap<String, RemoteProjectType>();
            for (Map.Entry<String, RemoteProjectType> e : projectTypes.entrySet()) {
                if (e.getValue().applyToolkitFilters(toolkitFilters)) {
                    filteredProjectTypes.put(e.getKey(), e.getValue());
                }
            }            
        }
        // Before the fetch projectTypes is null, so the filtered map stays null and the method
        // returns false. checkProjectTypesCached applies the filters once the fetch runs.
        if (filteredProjectTypes == null) {
            filteredProjectTypes = projectTypes;
        }
        if (filteredProjectTypes == null) return false;
        return !filteredProjectTypes.isEmpty();
    }

    @Override
    public void addToolkitProvider(IToolkitProvider toolkitProvider) {
        if (toolkitProvider != null) {
            for (String id : toolkitProvider.getToolkitIDs()) {
                toolkitFilters.add(id);
            }
            // Refilters at once if the types are already fetched; otherwise the new IDs wait for
            // the fetch.
            filterProjectTypes();
        }
        // Handles a null provider, where filterProjectTypes is not called.
        if (filteredProjectTypes == null) {
            filteredProjectTypes = projectTypes;
        }
    }

    @Override
    public String getFlashConfig() {
        // Returns, as a string, the URL loaded in postFetched.
        return flashConfig.toExternalForm();
    }

    @Override
    public void setPreferredName(String name) {
        this.preferedName = name;
    }

    @Override
    public File resolveFile(String relPath) {
        return null;
    }

}
