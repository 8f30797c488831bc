package com.belbelio.debug.flashprogrammer;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConnection;
import com.belbelio.debug.flashprogrammer.data.IDataSource;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base class for new-style flash methods.
 */
public abstract class FlashMethodv1_Base implements IFlashMethod
{
    static final String FDB_PREFIX = "FDB://";

    /** Services available to flash methods. */
    protected FlashMethodServices mServices;

    /**
     * Constructs a new instance. The constructor should be overwritten with one
     * that takes a more specific services instance.
     * 
     * @param services the services available to the flash method.
     */
    protected FlashMethodv1_Base(FlashMethodServices services)
    {
        // Every accessor below delegates to services, so it must not be null.
        mServices = services;
    }

    /**
     * Obtains the flash programmer client.
     * 
     * @return the client.
     */
    protected IFlashClient getClient()
    {
        return mServices.getClient();
    }

    /**
     * Obtains flash client services.
     * 
     * @return the client services.
     */
    protected IFlashClientServices getClientServices()
    {
        return mServices.getClientServices();
    }

    /**
     * Obtains the list of regions on the device.
     * 
     * @return the regions. The index of each region in the list is its
     *         identifier to be passed to the program method.
     */
    protected List<IFlashRegion> getRegions()
    {
        return mServices.getRegions();
    }

    /**
     * Obtains information about a region on the device.
     * 
     * @param idx the index of the region.
     * @return the region information.
     */
    protected IFlashRegion getRegion(int idx)
    {
        // An idx outside the region list throws IndexOutOfBoundsException from List.get.
        return mServices.getRegions().get(idx);
    }

    /**
     * Obtains the map of parameter names to values.
     * 
     * @return the parameters.
     */
    protected Map<String, String> getParameters()
    {
        return mServices.getParameters();
    }

    /**
     * Obtains the value of a parameter.
     * 
     * @param name the parameter name.
     * @return the parameter value or <tt>null</tt> if there is no such
     *         parameter.
     */
    protected String getParameter(String name)
    {
        // Returns null for a name with no entry, and callers must handle that.
        return mServices.getParameters().get(name);
    }

    /**
     * Translates a path to ensure it is a local file path.
     * <p>
     * If the resolved file does not exist the path is returned unchanged.
     * 
     * @param path the path.
     * @return the absolute file path, or the original path.
     */
    protected String locateFile(String path)
    {
        // When no local file exists, the unchanged path is returned, so callers may pass paths
        // meant for somewhere other than the local file system.
        File file = mServices.getPathResolver().resolve(path);
        if (file.exists())
        {
            return file.getAbsolutePath();
        }
        else
        {
            // Not a local file; leave the path as it is
            return path;
        }
    }

    /**
     * Obtains the connection to the target for use by the flash method.
     * 
     * @return the connection.
     * @throws DTSLException if the connection couldn't be obtained.
     */
    protected IConnection getConnection() throws DTSLException
    {
        return mServices.getClientServices().getConnection();
    }

    /**
     * Indicates a long running operation is starting.
     * 
     * @param name the name of the operation.
     * @param totalWork the number of work units the operation will perform.
     * @return the progress reporter to be called with the operation's progress.
     *         Never <tt>null</tt>.
     */
    protected IProgress operationStarted(String name, long totalWork)
    {
        // The client may return null. A NullProgress is substituted so flash methods never need a
        // null check.
        IProgress progress = getClient().operationStarted(name, totalWork);
        if (progress == null)
        {
            progress = new NullProgress();
        }
        return progress;
    }

    /**
     * Creates a sub-operation of a long-running operation.
     * <p>
     * This method can be invoked with a <tt>null</tt> parent progress
     * parameter, in which case a null progress reporter will be returned.
     * 
     * @param parentProgress the progress reporter for the parent operation. May
     *            be <tt>null</tt>.
     * @param name the name of the sub-operation.
     * @param workRequired the amount of work this sub-operation should
     *            comprise of, in terms of the parent progress.
     * @param totalWork the total amount of work this sub-operation will perform.
     * @return the progress reporter to be called with the sub-operation's
     *         progress. Never <tt>null</tt>.
     */
    protected IProgress subOperation(IProgress parentProgress, String name, long workRequired, long totalWork)
    {
        // With no parent there is nothing to report to, so workRequired and totalWork are ignored.
        if (parentProgress == null)
        {
            return new NullProgress();
        }
        else
        {
            IProgress progress = parentProgress.subOperation(name, workRequired, totalWork);
            // The parent may also return null, which gets the same substitution.
            if (progress == null)
            {
                progress = new NullProgress();
            }
            return progress;
        }
    }

    /**
     * Reports a message.
     * 
     * @param level the message level.
     * @param text the message text.
     */
    protected void message(IFlashClient.MessageLevel level, String text)
    {
        getClient().message(level, text);
    }

    /**
     * Reports a debug message.
     * <p>
     * Shorthand for <tt>message(DEBUG, text);</tt>
     * 
     * @param message the message text.
     */
    protected void debug(String message)
    {
        message(IFlashClient.MessageLevel.DEBUG, message);
    }

    /**
     * Reports an informational message.
     * <p>
     * Shorthand for <tt>message(INFO, text);</tt>
     * 
     * @param message the message text.
     */
    protected void info(String message)
    {
        message(IFlashClient.MessageLevel.INFO, message);
    }

    /**
     * Reports a warning.
     * <p>
     * Shorthand for <tt>message(WARNING, text);</tt>
     * 
     * @param text the warning text.
     */
    protected void warning(String text)
    {
        message(IFlashClient.MessageLevel.WARNING, text);
    }

    /**
     * Checks whether the operation has been cancelled by the user.
     * 
     * @return <tt>true</tt> if the operation is to be cancelled.
     */
    protected boolean isCancelled()
    {
        return getClient().isCancelled();
    }

    /**
     * Displays a message to the user and asks them to confirm that an operation
     * can proceed or not.
     * 
     * @param message the operation.
     * @return <tt>true</tt> if the user gives permission, <tt>false</tt>
     *         otherwise.
     */
    protected boolean confirmOperation(String message)
    {
        return getClient().confirmOperation(message);
    }

    /**
     * The base implementation does not define any regions.
     */
    @Override
    public List<IFlashRegion> getDefaultRegions()
    {
        // Returns an immutable empty list. Subclasses that define regions override this.
        return Collections.emptyList();
    }

    /**
     * The base implementation does not define any parameters.
     */
    @Override
    public Map<String, String> getDefaultParameters()
    {
        // Returns an immutable empty map. Subclasses that define parameters override this.
        return Collections.emptyMap();
    }

    /**
     * The base implementation does nothing.
     */
    @Override
    public void setup() throws FlashProgrammerException
    {
        // Do nothing
    }

    /**
     * The base implementation does nothing.
     */
    @Override
    public TargetStatus program(int regionIndex, long offset, IDataSource data) throws FlashProgrammerException
    {
        // Writes nothing. Returning STATE_RETAINED leaves the programmer's recorded target status
        // unchanged.
        return TargetStatus.STATE_RETAINED;
    }

    /**
     * The base implementation does nothing.
     */
    @Override
    public TargetStatus teardown() throws FlashProgrammerException
    {
        // Do nothing
        return TargetStatus.STATE_RETAINED;
    }
}
