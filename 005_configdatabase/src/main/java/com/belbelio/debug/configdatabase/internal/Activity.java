/*
 * Holds one activity's name, description, scripts, type, RDDI info, core definition, toolkit
 * filters and features, filled in through package-private setters by the platform builder.
 * Parameters are layered: the parent execution environment's parameters are read first, and this
 * activity's own, keyed by id, override them on every call. The core id comes from an explicit
 * device id or else from the default of a STRING "device_id" parameter, which is then cached.
 * validateFeatures checks that the attached features name the same manufacturer, platform,
 * project, environment and activity.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IActivity;
import com.belbelio.debug.configdatabase.interfaces.ICoreDefinition;
import com.belbelio.debug.configdatabase.interfaces.IFeatures;
import com.belbelio.debug.configdatabase.interfaces.IParameter;
import com.belbelio.debug.configdatabase.interfaces.IRDDIInfo;
import com.belbelio.debug.configdatabase.interfaces.IScript;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

class Activity implements IActivity {

    Activity(InternalPlatform platform) {
        // Starts with an ObsoleteCoreImplementation so getCoreDefinition returns an object before
        // setCoreDefinition replaces it.
        coreDefinition = new ObsoleteCoreImplementation(platform);
        toolkits = new HashSet<String>();
    }

    void setName(String name) { mName = name; }
    void setDescription(String description) { mDescription = description; }
    void setSetupScript(IScript script) { mSetupScript = script; }
    void setTeardownScript(IScript script) { mTeardownScript = script; }
    void setLaunchScript(IScript script) { mLaunchScript = script; }
    void setBrowseScript(IScript script) { mBrowseScript = script; }
    void setBrowseDetailsScript(IScript script) { mBrowseDetailsScript = script; }
    void setAndroidSetupScript(IScript script) { mAndroidSetupScript = script; }
    void setAndroidConnectScript(IScript script) { mAndroidConnectScript = script; }
    /**
     * The setter says QueryPackage while the getter says PackageQuery; both use
     * mAndroidPackageQueryScript.
     */
    void setAndroidQueryPackageScript(IScript script) { mAndroidPackageQueryScript = script; }
    void setAndroidPushFileScript(IScript script) { mAndroidPushFileScript = script; }
    void setAndroidPullFileScript(IScript script) { mAndroidPullFileScript = script; }
    void setRemoteDebugServer(String name) { mRemoteDebugServer = name; }
    void setFeatures(IFeatures features) { mFeatures = features; }
    
    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public IScript getSetupScript() {
        return mSetupScript;
    }

    @Override
    public IScript getTeardownScript() {
        return mTeardownScript;
    }

    @Override
    public IScript getLaunchScript() {
        return mLaunchScript;
    }

    @Override
    public IScript getBrowseScript() {
        return mBrowseScript;
    }

    @Override
    public IScript getBrowseDetailsScript() {
        return mBrowseDetailsScript;
    }

    @Override
    public IScript getAndroidSetupScript() {
        return mAndroidSetupScript;
    }

    @Override
    public IScript getAndroidConnectScript() {
        return mAndroidConnectScript;
    }

    @Override
    public IScript getAndroidPackageQueryScript() {
        return mAndroidPackageQueryScript;
    }

    @Override
    public IScript getAndroidPullFileScript() {
        return mAndroidPullFileScript;
    }

    @Override
    public IScript getAndroidPushFileScript() {
        return mAndroidPushFileScript;
    }

    @Override
    public String getRemoteDebugServer() {
        return mRemoteDebugServer;
    }

    @Override
    public TypeID getID() {
        return mType;
    }

    @Override
    public IRDDIInfo getRDDIInfo() {
        return mRDDIInfo;
    }

    void setType(TypeID type) {
        mType = type;
    }

    void setRDDIInfo(IRDDIInfo rddiInfo) {
        mRDDIInfo = rddiInfo;
    }

    /**
     * The map is created on first use; a second parameter with the same id replaces the first.
     */
    public void addParameter(IParameter<?> param) {
        if(mParameters==null) {
            mParameters = new HashMap<String, IParameter<?>>();
        }
        mParameters.put(param.getID(), param);
    }

    public void addToolkitFilter(String toolkit) {
        toolkits.add(toolkit);
    }

    @Override
    public Iterable<IParameter<?>> getParameters() {
        // Builds a fresh merged map on each call, so later changes to the parent show up on the
        // next call.
        return getParameterMap().values();
    }

    /**
     * Parent parameters go in first and this activity's are put over them, so on an id clash the
     * activity wins; e.g. parent clk=10 and activity clk=20 gives clk=20. With no parent and no
     * own parameters the result is empty.
     */
    private Map<String,IParameter<?>> getParameterMap() {
        Map<String,IParameter<?>> params = new HashMap<String,IParameter<?>>();
        Iterable<IParameter<?>> envParams = (mParent!=null) ? mParent.getParameters() : null;
        if(envParams != null) {
            for(IParameter<?> p : envParams) {
            	params.put(p.getID(), p);
            }
        }
        if(mParameters != null) {
            //this activity overrides or adds to those in the parent
            params.putAll(mParameters);
        }
        return params;
    }

    @Override
    public String getCoreID() {
        // An id set through setDeviceID takes priority. Otherwise the "device_id" default is read
        // once and cached. If that parameter is absent or not STRING, null is returned and the
        // lookup repeats on the next call.
        if (mDeviceID == null ) {
          IParameter<?> deviceIDParam = getParameterMap().get("device_id");
          if(deviceIDParam != null) {
              // The value is only read after the type check confirms STRING, so getDefaultValue
              // yields a String.
              @SuppressWarnings("unchecked")
              IParameter<String> stringParam = (IParameter<String>)deviceIDParam;
              if(IParameter.ParameterType.STRING.equals(stringParam.getParameterType())) {
                  mDeviceID = stringParam.getDefaultValue();
              }
          }
        }
        return mDeviceID;
    }

    @Override
    public ICoreDefinition getCoreDefinition()
    {
        return coreDefinition;
    }

    public void setCoreDefinition(ICoreDefinition coreDef)
    {
        this.coreDefinition = coreDef;
    }

    void setDeviceID(String deviceID) {
        mDeviceID = deviceID;
    }

    /**
     * Sets the parent whose parameters getParameterMap places under this activity's own.
     */
    public void setExecutionEnvironment(ExecutionEnvironment executionEnvironment) {
        mParent = executionEnvironment;
    }

    @Override
    public Collection<String> getToolkits() {
        // Returns the live set, so callers see later addToolkitFilter calls.
        return toolkits;
    }
    
    @Override
    public IFeatures getFeatures() {
        return mFeatures;
    }

    @Override
    public void validateFeatures(String manufacturer, String platform, String project, String execEnv) throws ConfigDatabaseException {
        IFeatures features = getFeatures();
        // An activity without features passes validation.
        if (features == null)
            return;

        // Every name must match exactly; any mismatch throws with all five expected names in the
        // message.
        if (!features.getActivityName().equals(getName()) ||
            !features.getExecutionEnvironmentName().equals(execEnv) ||
            !features.getProjectName().equals(project) ||
            !features.getPlatformName().equals(platform) ||
            !features.getManufacturerName().equals(manufacturer) )
        {
            throw new ConfigDatabaseException(Messages.FEATURE_MISMATCH.format(manufacturer, platform, project, execEnv, getName()));
        }
    }
    

    private String mName, mDescription;
    private IScript mSetupScript,mTeardownScript, mLaunchScript;
    private TypeID mType;
    private IRDDIInfo mRDDIInfo;
    private Map<String,IParameter<?>> mParameters;
    private ICoreDefinition coreDefinition;
    /**
     * Cache for getCoreID; the builder can also set it directly through setDeviceID.
     */
    private String mDeviceID = null;
    private ExecutionEnvironment mParent;
    private IScript mBrowseScript;
    private IScript mBrowseDetailsScript;
    private IScript mAndroidSetupScript;
    private IScript mAndroidConnectScript;
    private IScript mAndroidPackageQueryScript;
    private IScript mAndroidPullFileScript;
    private IScript mAndroidPushFileScript;
    private String mRemoteDebugServer;
    private Collection<String> toolkits;
    private IFeatures mFeatures = null;

}
