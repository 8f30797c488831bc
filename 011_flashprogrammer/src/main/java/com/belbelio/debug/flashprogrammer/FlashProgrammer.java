package com.belbelio.debug.flashprogrammer;

import com.belbelio.debug.flashprogrammer.configuration.IPathResolver;
import com.belbelio.debug.flashprogrammer.data.ByteArrayDataSource;
import com.belbelio.text.IMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the flash programmer.
 * 
 */
public class FlashProgrammer implements IFlashProgrammer
{
    /** The flash client. */
    private final IFlashClient mClient;

    /** The DTSL services specific to a client. */
    private final IFlashClientServices mClientServices;

    /** Resolver for file paths. */
    private final IPathResolver mPathResolver;

    /** Device information indexed by name. */
    Map<String, IFlashDeviceInfo> mDeviceInfo = new LinkedHashMap<String, IFlashDeviceInfo>();

    /** The status of the target. */
    private TargetStatus mTargetStatus;

    /**
     * Constructs a new instance.
     * 
     * @param devices the devices the programmer is configured for.
     * @param client the client.
     * @param clientServices the DTSL services specific to the client.
     * @param pathResolver resolver for file paths.
     */
    FlashProgrammer(Collection<IFlashDeviceInfo> devices, IFlashClient client, IFlashClientServices clientServices,
            IPathResolver pathResolver)
    {
        // Devices are keyed by name. LinkedHashMap keeps configuration order for getDevices and
        // for programming all devices. A repeated name replaces the earlier device but keeps its
        // first position.
        for (IFlashDeviceInfo dev : devices)
        {
            mDeviceInfo.put(dev.getName(), dev);
        }
        mClient = client;
        mClientServices = clientServices;
        mPathResolver = pathResolver;
        // Initial status. After this it changes only through updateTargetStatus.
        mTargetStatus = TargetStatus.STATE_RETAINED;
    }

    @Override
    public TargetStatus close()
    {
        // Reports the recorded target status. No resources are released here.
        return mTargetStatus;
    }

    @Override
    public List<IFlashDeviceInfo> getDevices()
    {
        // Returns a copy, so callers cannot change the device map.
        return new ArrayList<IFlashDeviceInfo>(mDeviceInfo.values());
    }

    @Override
    public void program(File image, Map<String, Map<String, String>> parameterOverrides) throws FlashProgrammerException
    {
        doProgram(mDeviceInfo.values(), image, parameterOverrides);
    }

    @Override
    public void program(File image) throws FlashProgrammerException
    {
        program(image, Collections.<String, Map<String, String>> emptyMap());
    }

    @Override
    public void program(String deviceName, File image, Map<String, String> parameterOverrides)
            throws FlashProgrammerException
    {
        program(Collections.singleton(deviceName), image, Collections.singletonMap(deviceName, parameterOverrides));
    }

    @Override
    public void program(String deviceName, File image) throws FlashProgrammerException
    {
        program(deviceName, image, Collections.<String, String> emptyMap());
    }

    @Override
    public void program(Collection<String> deviceNames, File image,
            Map<String, Map<String, String>> parameterOverrides) throws FlashProgrammerException
    {
        Collection<IFlashDeviceInfo> devices = new ArrayList<IFlashDeviceInfo>();
        // Every name is checked before any device is programmed, so an unknown name aborts with
        // nothing written.
        for (String deviceName : deviceNames)
        {
            IFlashDeviceInfo devInfo = mDeviceInfo.get(deviceName);
            if (devInfo == null)
            {
                throw new FlashProgrammerException(Messages.UNKNOWN_FLASH_DEVICE.format(deviceName));
            }
            devices.add(devInfo);
        }

        doProgram(devices, image, parameterOverrides);
    }

    @Override
    public void program(Collection<String> deviceNames, File image) throws FlashProgrammerException
    {
        program(deviceNames, image, Collections.<String, Map<String, String>> emptyMap());
    }

    private void doProgram(Collection<IFlashDeviceInfo> devices, File image,
            Map<String, Map<String, String>> parameterOverrides) throws FlashProgrammerException
    {
        // Open the image
        IImageReader imageReader = ImageReaderFactory.getReader(image);

        try
        {
            // Mapping
            DeviceImageMapper mapper = new DeviceImageMapper(devices, mClient);
            mapper.addImage(imageReader);

            for (IFlashDeviceInfo devInfo : devices)
            {
                List<DeviceImageMapper.DeviceOps> ops = mapper.getDeviceOperations(devInfo);
                // A device with no mapped operations is skipped entirely, including its setup and
                // teardown scripts.
                if (ops != null && !ops.isEmpty())
                {
                    // May be null when no overrides were given for this device. programDevice
                    // accepts null.
                    Map<String, String> devOverrides = parameterOverrides.get(devInfo.getName());
                    programDevice(devInfo, ops, devOverrides);
                }
            }
        }
        finally
        {
            imageReader.close();
        }
    }

    @Override
    public void program(String deviceName, int region, long offset, byte[] data, Map<String, String> parameterOverrides)
            throws FlashProgrammerException
    {
        // Validate target region
        IFlashDeviceInfo devInfo = mDeviceInfo.get(deviceName);
        if (devInfo == null)
        {
            throw new FlashProgrammerException(Messages.UNKNOWN_FLASH_DEVICE.format(deviceName));
        }

        // Only the upper bound of the region index is checked here.
        if (region >= devInfo.getRegions().size())
        {
            throw new FlashProgrammerException(Messages.INVALID_REGION.format(deviceName, region));
        }

        // Validate address and data
        IFlashRegion reg = devInfo.getRegions().get(region);
        // The write must fit inside the region. For example, a region of size 0x1000 with offset
        // 0xF00 and 0x200 bytes ends at 0x1100 and is rejected.
        if (offset >= reg.getSize() || (offset + data.length) > reg.getSize())
        {
            throw new FlashProgrammerException(Messages.INVALID_RAW_LOAD.format(deviceName, region, reg.getSize(),
                    offset, data.length));
        }

        // Create device ops list
        List<DeviceImageMapper.DeviceOps> ops = new ArrayList<DeviceImageMapper.DeviceOps>();
        DeviceImageMapper.DeviceOps op = new DeviceImageMapper.DeviceOps();
        op.regionIndex = region;
        op.offset = offset;
        op.data = new ByteArrayDataSource(data);
        ops.add(op);

        // Program it
        programDevice(devInfo, ops, parameterOverrides);
    }

    @Override
    public void program(String deviceName, int region, long offset, byte[] data) throws FlashProgrammerException
    {
        program(deviceName, region, offset, data, Collections.<String, String> emptyMap());
    }

    private void programDevice(IFlashDeviceInfo devInfo, List<DeviceImageMapper.DeviceOps> ops,
            Map<String, String> parameterOverrides) throws FlashProgrammerException
    {
        // Determine parameters
        Map<String, String> parameters = new HashMap<String, String>();

        if (devInfo.getParameters() != null)
        {
            parameters.putAll(devInfo.getParameters());
        }
        if (parameterOverrides != null)
        {
            parameters.putAll(parameterOverrides);
        }

        // Setup and program the device
        checkForFatalTargetStatus();
        ITargetScript setupScript = devInfo.getSetupScript();
        if (setupScript != null)
        {
            runTargetScript(setupScript);
        }

        // Lets the finally block tell whether the teardown error should be dropped, so that the
        // method's own exception is the one that propagates.
        boolean errorOcurred = false;
        try
        {
            // Run flashing method
            runFlashMethod(devInfo, ops, parameters);
        }
        catch (FlashProgrammerException e)
        {
            errorOcurred = true;
            throw e;
        }
        finally
        {
            try
            {
                // If an error occurred we don't want to throw an exception
                // here. Don't override the error that already occurring.
                ITargetScript teardownScript = devInfo.getTeardownScript();
                if (teardownScript != null)
                {
                    runTargetScript(teardownScript);
                }
            }
            catch (FlashProgrammerException e)
            {
                if (!errorOcurred)
                {
                    // No other error it is safe to throw
                    throw e;
                }
            }
        }
    }

    /**
     * Executes a target setup or teardown script.
     * 
     * @param script the script.
     * @throws FlashProgrammerException if an error occurs running the script.
     */
    private void runTargetScript(ITargetScript script) throws FlashProgrammerException
    {
        // A new runner is created per script. Search directories are added before execfile so the
        // script's imports can resolve.
        JythonRunner runner = new JythonRunner();

        if (mPathResolver != null)
        {
            for (File p : mPathResolver.getSearchDirs())
            {
                runner.addPath(p);
            }
        }

        runner.execfile(script.getScriptFile());
        runner.invoke(script.getMethod(), mClient, mClientServices);
    }

    private void runFlashMethod(IFlashDeviceInfo devInfo, List<DeviceImageMapper.DeviceOps> ops,
            Map<String, String> parameters) throws FlashProgrammerException
    {
        // Create and prepare the method
        FlashMethodServices methodServices = new FlashMethodServices(mClient, mClientServices, mPathResolver,
                devInfo.getRegions(), parameters);
        IFlashMethod method = MethodFactory.createMethod(devInfo.getProgrammingMethodInfo(), methodServices);
        // Setup is outside the try, so if setup throws, teardown is not called.
        prepareMethod(method);
        boolean methodFailed = false;

        try
        {
            // Perform operations for this device/method
            for (DeviceImageMapper.DeviceOps op : ops)
            {
                // Operations run in list order, and the first failure stops the rest.
                runMethodDeviceOp(method, op);
            }
        }
        catch (FlashProgrammerException e)
        {
            methodFailed = true;
            throw e;
        }
        finally
        {
            try
            {
                // If an error occurred we don't want to throw an exception
                // here. Don't override the error that already occurring.
                teardownMethod(method);
            }
            catch (FlashProgrammerException e)
            {
                if (!methodFailed)
                {
                    // No other error it is safe to throw
                    throw e;
                }
            }
        }
    }

    private void prepareMethod(IFlashMethod method) throws FlashProgrammerException
    {
        method.setup();
    }

    private void runMethodDeviceOp(IFlashMethod method, DeviceImageMapper.DeviceOps op)
            throws FlashProgrammerException
    {
        // Checked before each operation, so a fatal status returned by an earlier operation stops
        // the following ones.
        checkForFatalTargetStatus();
        TargetStatus status = method.program(op.regionIndex, op.offset, op.data);
        updateTargetStatus(status);
    }

    private void teardownMethod(IFlashMethod method) throws FlashProgrammerException
    {
        // On a fatal target, teardown is not attempted. If an operation already failed, this
        // exception is dropped in the caller's finally block.
        checkForFatalTargetStatus();
        TargetStatus status = method.teardown();
        updateTargetStatus(status);
    }

    /**
     * Throws an exception if the target is in a fatal state.
     * <p>
     * Once the target is in a fatal state all further flashing operations must
     * be aborted.
     * 
     * @throws FlashProgrammerException if the target is in a fatal state.
     */
    private void checkForFatalTargetStatus() throws FlashProgrammerException
    {
        if (mTargetStatus.isFatal())
        {
            throw new FlashProgrammerException(Messages.FATAL_TARGET_STATE.format(getStateDescription(mTargetStatus)));
        }
    }

    /**
     * Updates the flash programmer's target state.
     * 
     * @param status the new status. If <tt>null</tt> this method does nothing.
     */
    private void updateTargetStatus(TargetStatus status)
    {
        // The status only moves forward in TargetStatus declaration order (enum compareTo), so a
        // later, earlier-declared status never replaces a recorded one. Null is ignored.
        if (status != null && (mTargetStatus == null || status.compareTo(mTargetStatus) > 0))
        {
            mTargetStatus = status;
        }
    }

    /**
     * Obtains a human readable description of a target state.
     * <p>
     * This is used for error messages.
     * 
     * @param state the state.
     * @return the description.
     */
    String getStateDescription(TargetStatus state)
    {
        IMessage msg;
        // The default branch covers any TargetStatus constant not listed here.
        switch (state)
        {
            case STATE_RETAINED:
                msg = Messages.TARGET_STATE_RETAINED;
                break;
            case STATE_LOST:
                msg = Messages.TARGET_STATE_LOST;
                break;
            case HAS_RESET:
                msg = Messages.TARGET_STATE_HAS_RESET;
                break;
            case POWER_CYCLE_REQUIRED:
                msg = Messages.TARGET_STATE_POWER_CYCLE_REQUIRED;
                break;
            default:
                msg = Messages.TARGET_STATE_UNKNOWN;
                break;
        }

        return msg.getLocalisedValue();
    }
}
