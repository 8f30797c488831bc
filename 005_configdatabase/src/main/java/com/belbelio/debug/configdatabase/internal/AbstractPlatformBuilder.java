/*
 * Implements the parser's element factory by creating activities, scripts, symbol lists and RDDI
 * info objects, and by attaching parameters, scripts, core definitions and toolkits to activities
 * and execution environments. Most attach methods act only when the target is the concrete
 * Activity or ExecutionEnvironment and do nothing for other implementations. setActivityType and
 * addSetupScriptToActivity cast without that check. Core definitions are resolved through the
 * CoreFactory, and an unresolved id raises ConfigDatabaseException. Every created activity and
 * script shares this builder's platform.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IActivity;
import com.belbelio.debug.configdatabase.interfaces.ICoreDefinition;
import com.belbelio.debug.configdatabase.interfaces.IExecutionEnvironment;
import com.belbelio.debug.configdatabase.interfaces.IParameter;
import com.belbelio.debug.configdatabase.interfaces.IRDDIInfo;
import com.belbelio.debug.configdatabase.interfaces.IScript;
import com.belbelio.debug.configdatabase.internal.coreparser.CoreFactory;
import com.belbelio.debug.configdatabase.internal.parser.IPlatformElementFactory;
import com.belbelio.debug.configdatabase.internal.parser.ISymbolList;

import java.io.File;
import java.util.Collection;

public abstract class AbstractPlatformBuilder implements IPlatformElementFactory {

    protected InternalPlatform platform;
    private CoreFactory coreFactory;

    /**
     * Uses the platform's own core factory.
     */
    public AbstractPlatformBuilder(InternalPlatform platform) {
        this(platform, null, platform.getCoreFactory());
    }

    /**
     * The core factory given here resolves the ids in both setCoreDefinition overloads.
     */
    public AbstractPlatformBuilder(InternalPlatform platform, File dbRoot, CoreFactory coreFactory) {
        this.platform = platform;
        this.coreFactory = coreFactory;
    }

    @Override
    public void setCoreDefinition(IActivity activity, String defID, Collection<CoreExtensionInfo> boardIDs) throws ConfigDatabaseException {
        // For a non-Activity argument no lookup is made, so no exception is thrown even when the
        // id is unknown.
        if (activity instanceof Activity) {
            ICoreDefinition def = coreFactory.getCoreInstance(defID, boardIDs);
            if (def == null) {
                throw new ConfigDatabaseException(Messages.MISSING_CORE_DEFINITION.format(defID));
            }
            ((Activity)activity).setCoreDefinition((def));
        }
    }

    @Override
    public void setCoreDefinition(IActivity activity, String socID, String socCoreID, Collection<CoreExtensionInfo> boardIDs) throws ConfigDatabaseException {
        if (activity instanceof Activity) {
            // Looks the core up by SoC id and core id together; the error message names only the
            // core id.
            ICoreDefinition def = coreFactory.getCoreInstance(socID, socCoreID, boardIDs);
            if (def == null) {
                throw new ConfigDatabaseException(Messages.MISSING_CORE_DEFINITION.format(socCoreID));
            }
            ((Activity)activity).setCoreDefinition((def));
        }
    }

    @Override
    public void setDeviceID(IActivity activity, String deviceID) {
        if (activity instanceof Activity) {
            ((Activity)activity).setDeviceID(deviceID);
        }
    }

    @Override
    public ISymbolList createSymbolList() {
        return new SymbolList();
    }

    @Override
    public void addParameterToActivity(IActivity activity, IParameter<?> param) {
        if (activity instanceof Activity) {
            ((Activity)activity).addParameter(param);
        }
    }

    @Override
    public void addRddiInfoToActivity(IActivity activity, IRDDIInfo rddiInfo) {
        if (activity instanceof Activity) {
            ((Activity)activity).setRDDIInfo(rddiInfo);
        }
    }

    @Override
    public void addToolkitFilterToActivity(IActivity activity, String toolkit) {
        if (activity instanceof Activity) {
            ((Activity)activity).addToolkitFilter(toolkit);
        }
    }

    @Override
    public IRDDIInfo createRDDIInfo(String libName, String path) {
        return new RDDIInfo(libName, path);
    }

    /**
     * Unlike most attach methods, this cast is unchecked, so a non-Activity argument throws
     * ClassCastException.
     */
    @Override
    public void setActivityType(IActivity activity, IActivity.TypeID type) {
        ((Activity)activity).setType(type);
    }

    @Override
    public IActivity createActivity(String name, String description, IScript setupScript, IScript teardownScript, IScript launchScript,
            IScript browseScript, IScript browseDetailsScript, IScript androidSetupScript, IScript androidConnectScript,
            IScript androidQueryPackageScript, IScript androidPushFileScript, IScript androidPullFileScript,
            String remoteDebugServer, String features) {
        // The platform is cast to Platform, so any other InternalPlatform type fails here with
        // ClassCastException.
        Activity activity = new Activity((Platform)platform);
        activity.setName(name);
        activity.setDescription(description);
        activity.setSetupScript(setupScript);
        activity.setTeardownScript(teardownScript);
        activity.setLaunchScript(launchScript);
        activity.setBrowseScript(browseScript);
        activity.setBrowseDetailsScript(browseDetailsScript);
        activity.setAndroidSetupScript(androidSetupScript);
        activity.setAndroidConnectScript(androidConnectScript);
        activity.setAndroidQueryPackageScript(androidQueryPackageScript);
        activity.setAndroidPushFileScript(androidPushFileScript);
        activity.setAndroidPullFileScript(androidPullFileScript);
        activity.setRemoteDebugServer(remoteDebugServer);
        // Features are attached only when a features string is given; their context label joins
        // platform and activity, e.g. platform "P" and activity "A" give "P, A".
        if (features != null)
            activity.setFeatures(new Features(features, contextFactory(platform, name)));
        return activity;
    }

    /**
     * Joins the platform's fully qualified name and the activity name with ", " to label the
     * Features object.
     */
    private static String contextFactory(InternalPlatform platform, String activityName) {
        StringBuilder sb = new StringBuilder();
        sb.append(platform.getFullyQualifiedName());
        sb.append(", ");
        sb.append(activityName);
        return sb.toString();
    }

    @Override
    public void addActivityToExecutionEnvironment(IExecutionEnvironment env, IActivity activity) {
        // Other IExecutionEnvironment implementations are left unchanged.
        if (env instanceof ExecutionEnvironment) {
            ((ExecutionEnvironment)env).addActivity(activity);
        }
    }

    @Override
    public IScript createScript(String name, String args) {
        // Every script created here is bound to this builder's platform.
        return new Script(name, args, platform);
    }

    @Override
    public void addParameterToExecutionEnvironment(IExecutionEnvironment env, IParameter<?> param) {
        if (env instanceof ExecutionEnvironment) {
            ((ExecutionEnvironment)env).addParam(param);
        }
    }

    /**
     * Casts without a check, like setActivityType, and replaces any setup script passed to
     * createActivity.
     */
    @Override
    public void addSetupScriptToActivity(IActivity activity, IScript script) {
        ((Activity)activity).setSetupScript(script);
    }

}
