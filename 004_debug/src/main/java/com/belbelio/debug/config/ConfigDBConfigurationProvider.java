package com.belbelio.debug.config;

import com.belbelio.debug.configdatabase.ConfigDatabase;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IActivity;
import com.belbelio.debug.configdatabase.interfaces.IExecutionEnvironment;
import com.belbelio.debug.configdatabase.interfaces.IOSExtension;
import com.belbelio.debug.configdatabase.interfaces.IParameter;
import com.belbelio.debug.configdatabase.interfaces.IPlatform;
import com.belbelio.debug.configdatabase.internal.remote.ConfigDBPathHelper;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;

/**
 * Configuration for connections using ConfigDB.
 */
public class ConfigDBConfigurationProvider implements IConfigurationProvider
{
    /** Logger for this class. */
    private static final Log LOG = LogFactory.getLog(ConfigDBConfigurationProvider.class);
    
    /** The ConfigDB. */
    private final ConfigDatabase configDb;

    /**
     * Constructs a ConfigDB configuration provider from a single directory.
     *
     * @param db the root of the ConfigDB.
     * @param compiled the location of the ConfigDB compiled files, may be {@code null}.
     *
     * @throws DebugException If it is not possible to interface with the config db.
     */
    public ConfigDBConfigurationProvider(final File db, final File compiled) throws DebugException
    {
        try
        {
            // A ConfigDatabaseException is wrapped so callers only handle DebugException; the
            // original is kept as the cause.
            configDb = new ConfigDatabase(db, compiled);
        }
        catch (ConfigDatabaseException exp)
        {
            throw new DebugException(Messages.UNABLE_TO_ACCESS_CONFIG_DB, exp);
        }
    }

    /**
     * Constructs a ConfigDB configuration provider from multiple directories.
     *
     * @param dbRoots the root directories of the ConfigDBs.
     * @param compiled the location of the ConfigDB compiled files.
     *
     * @throws DebugException If it is not possible to interface with the config db.
     */
    public ConfigDBConfigurationProvider(final List<File> dbRoots, final File compiled) throws DebugException
    {
        // Failures are wrapped the same way as in the single-directory constructor.
        try
        {
            configDb = new ConfigDatabase(null, dbRoots, compiled);
        }
        catch (ConfigDatabaseException exp)
        {
            throw new DebugException(Messages.UNABLE_TO_ACCESS_CONFIG_DB, exp);
        }
    }

    /**
     * Constructs a ConfigDB configuration provider from a single directory without a compiled files location.
     *
     * @param db the root of the ConfigDB.
     *
     * @throws DebugException If it is not possible to interface with the config db.
     */
    public ConfigDBConfigurationProvider(final File db) throws DebugException
    {
        // The compiled files location is null here, which the two-argument constructor allows.
        this(db, null);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.belbelio.debug.config.IConfigurationProvider#addDefaultConnectionProperties(com.belbelio.debug.core.interfaces.connection.ConnectionProperties)
     */
    @Override
    public void addDefaultConnectionProperties(final ConnectionProperties properties) throws DebugException
    {
        try
        {
            // Find the platform and execution environment within the config db
            final String platformKey = properties.getProperty(ConnectionProperties.CDB_PLATFORM_KEY);
            // These casts throw ClassCastException if a property holds a value that is not a
            // String.
            final String projectKey = (String) properties.getProperty(ConnectionProperties.CDB_PROJECT_TYPE_KEY);
            final String activityKey = (String) properties.getProperty(ConnectionProperties.CDB_DEBUG_ACTIVITY_KEY);

            final IPlatform platform = configDb.getPlatform(platformKey);
            platform.setProjectType(projectKey);

            IExecutionEnvironment environment = null;
            IActivity activity = null;

            // With no environment given, the first environment in the platform's order that
            // contains the activity is chosen. Its name is written back into the properties, so
            // later steps see the same choice.
            if (!properties.contains(ConnectionProperties.CDB_EXECUTION_ENV_KEY))
            {
                for (String envKey : platform.getExecutionEnvironments())
                {
                    environment = platform.getExecutionEnvironment(envKey);
                    activity = getActivity(environment, activityKey);
                    if (activity != null)
                    {
                        properties.setProperty(ConnectionProperties.CDB_EXECUTION_ENV_KEY, environment.getName());
                        break;
                    }
                }
            }
            else
            {
                final String execEnvKey = properties.getProperty(ConnectionProperties.CDB_EXECUTION_ENV_KEY);
                environment = platform.getExecutionEnvironment(execEnvKey);
                activity = getActivity(environment, activityKey);
            }

            // Covers both an activity missing from the given environment and no environment
            // containing it, including a platform with no environments.
            if (activity == null)
            {
                throw new DebugException(Messages.NO_ACTIVITY_ERROR.format(activityKey));
            }

            if (environment != null)
            {
                addDefaultParameters(properties, environment.getParameters(), platform);
            }

            // Activity defaults are set after environment defaults, so for a parameter ID present
            // in both, the activity's value is the one set last.
            addDefaultParameters(properties, activity.getParameters(), platform);
        }
        catch (ConfigDatabaseException exp)
        {
            // Only ConfigDatabaseException is wrapped here; the missing-activity DebugException
            // above passes through unchanged.
            throw new DebugException(Messages.UNABLE_TO_ADD_DEFAULT_PROPS, exp);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.belbelio.debug.config.IConfigurationProvider#findOSExtension(java.lang.String)
     */
    @Override
    public IOSExtension findOSExtension(final String key) throws DebugException
    {
        try
        {
            // Looks up by key first. Failing that, the key is compared with each extension's name,
            // and the first match in list order wins. Null is returned when neither finds one.
            IOSExtension extension = configDb.getOSExtension(key);
            if (extension == null)
            {
                // Perhaps we can treat the key as an extension name
                final List<IOSExtension> extensions = configDb.getOSExtensions();
                for (IOSExtension ext : extensions)
                {
                    if (ext.getName().equals(key))
                    {
                        extension = ext;
                        break;
                    }
                }
            }

            return extension;
        }
        catch (ConfigDatabaseException exp)
        {
            throw new DebugException(Messages.UNABLE_TO_ACCESS_CONFIG_DB, exp);
        }
    }

    /**
     * Retrieve the activity in the execution environment if it exists.
     *
     * @param environment the execution environment in which to search.
     * @param activityKey the name of the activity to find.
     *
     * @return the activity or {@code null} indicating the activity was not found.
     */
    private IActivity getActivity(final IExecutionEnvironment environment, final String activityKey) throws ConfigDatabaseException
    {
        for (IActivity activity : environment.getActivities())
        {
            // Matches the activity name exactly and case-sensitively, returning the first match.
            if (activity.getName().equals(activityKey))
            {
                return activity;
            }
        }
        return null;
    }

    /**
     * Add default parameters from an {@linkplain IExecutionEnvironment} or {@linkplain IActivity}.
     *
     * @param properties the connection properties which have been set.
     * @param parameters the parameters in the environment or activity.
     * @param platform the platform being used.
     *
     * @throws PropertyException If a property could not be set.
     */
    private void addDefaultParameters(final ConnectionProperties properties, final Iterable<IParameter<?>> parameters, final IPlatform platform) throws PropertyException
    {
        // Each default goes to setProperty whether or not the property already holds a value.
        for (IParameter<?> parameter : parameters)
        {
            if (hasDefault(parameter))
            {
                addParameter(properties, parameter, platform);
            }
        }
    }

    /**
     * Determine if the parameter has a default value.
     *
     * @param parameter the parameter to check. Must not be {@code null}.
     *
     * @return whether it has a default. The default value with be added to the connection properties.
     */
    private boolean hasDefault(final IParameter<?> parameter)
    {
        // Parameters without a default value are skipped entirely.
        if (parameter.getDefaultValue() != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Add a parameter to the connection properties.
     *
     * @param properties the connection properties which have been set.
     * @param parameter the parameter to add.
     * @param platform the platform being used.
     *
     * @throws PropertyException If the property could not be set.
     */
    @SuppressWarnings("unchecked")
    private void addParameter(final ConnectionProperties properties, final IParameter<?> parameter, final IPlatform platform) throws PropertyException
    {
        switch (parameter.getParameterType())
        {
        // Only string parameters are applied. The default is trimmed, then passed through the
        // platform path helper, before it is set.
        case STRING:
            final String key = parameter.getID();
            final String value = ((IParameter<String>) parameter).getDefaultValue().trim();
            properties.setProperty(new PropertyKey(key), resolveIfNecessary(platform, value));
            break;

        // Parameters of any other type are logged at debug level and not added.
        default:
            LOG.debug(MessageFormat.format("Unknown parameter type {0} for parameter {1}", parameter.getParameterType(), parameter.getID())); //$NON-NLS-1$
            break;
        }
    }

    /**
     * Resolve the resource path against the artefact root folder.
     *
     * @param platform the platform provides the root folder for the artefacts.
     * @param value the value to be resolved.
     *
     * @return the resolved value.
     */
    private String resolveIfNecessary(final IPlatform platform, final String value)
    {
        // Every value goes through the helper; whether it is treated as a path is decided there.
        return ConfigDBPathHelper.getAbsoluteFile(platform, value);
    }
}
