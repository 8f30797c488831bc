package com.belbelio.debug.flashprogrammer;

import com.belbelio.debug.flashprogrammer.configuration.FlashConfig;
import com.belbelio.debug.flashprogrammer.configuration.FlashDeviceInfo;
import com.belbelio.debug.flashprogrammer.configuration.IPathResolver;
import com.belbelio.debug.flashprogrammer.configuration.PathResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This factory class should be used to create a <code>IFlashProgrammer</code> object that can be
 * used to flash programs.
 */
public class FlashProgrammerFactory {

    private final FlashConfig mConfig;
    private final IFlashClient mClient;
    private final IFlashClientServices mClientServices;
    private final IPathResolver mPathResolver;
    /** Prefix indicating that a file path is a URI that needs resolving locally. */
    static final String FDB_PREFIX = "FDB://";


    /**
     * @param configFile
     *            the configuration file describing the devices and methods to use.
     * @param flashDBRoots
     *            directories to search when resolving {@code FDB://} URIs
     * @param client
     *            An object which is used to access debug target information, userinterface and the forwarding of output
     *            from scripts.
     * @param clientServices
     *            An object which provides client services to the flash programmer
     * @return An objet that can be used to flash programs.
     * @throws FlashProgrammerException
     *             if the configuration could not be processed
     */
    public static IFlashProgrammer getProgrammer(File configFile, List<File> flashDBRoots,
            IFlashClient client, IFlashClientServices clientServices)
            throws FlashProgrammerException {
        // Wraps the caller's roots read-only for the resolver; it is a view, so later changes to
        // the caller's list still show through. A null list throws NullPointerException here.
        IPathResolver pathResolver = new PathResolver(FDB_PREFIX, Collections.unmodifiableList(flashDBRoots));
        return getProgrammer(configFile, pathResolver, client, clientServices);
    }

    
    /**
     * @param configFile
     *            the configuration file describing the devices and methods to use.
     * @param pathResolver
     *            local path resolver for resolving paths and {@code FDB://} URIs
     * @param client
     *            An object which is used to access debug target information, userinterface and the forwarding of output
     *            from scripts.
     * @param clientServices
     *            An object which provides client services to the flash programmer
     * @return An objet that can be used to flash programs.
     * @throws FlashProgrammerException
     *             if the configuration could not be processed
     */
    public static IFlashProgrammer getProgrammer(File configFile, IPathResolver pathResolver, IFlashClient client, IFlashClientServices clientServices)
                                                  throws FlashProgrammerException {
        try
        {
            return new FlashProgrammerFactory(configFile, pathResolver, client, clientServices).getProgrammer();
        }
        catch (FlashProgrammerException e)
        {
            // Every FlashProgrammerException from parsing or method creation is rethrown naming
            // the config file, with the original kept as the cause; unchecked exceptions pass
            // through unwrapped.
            throw new FlashProgrammerException(Messages.FLASH_CONFIGURATION_FAILED.format(configFile), e);
        }
    }

    FlashProgrammerFactory(File configFile, IPathResolver pathResolver, IFlashClient client,
            IFlashClientServices clientServices) throws FlashProgrammerException {

        mPathResolver = pathResolver;
        // Parsing happens here, so a bad config file fails before any client or method is used.
        mConfig = new FlashConfig(configFile, mPathResolver);
        mClient = client;
        mClientServices = clientServices;
    }

    /**
     * Creates a instance of {@link IFlashProgrammer}.
     */
    private IFlashProgrammer getProgrammer() throws FlashProgrammerException {
        List<IFlashDeviceInfo> devices = processDevices();
        return new FlashProgrammer(devices, mClient, mClientServices, mPathResolver);
    }

    /**
     * Processes all devices from the config, creating their methods
     * 
     * @return The list of devices and their setup information
     */
    private List<IFlashDeviceInfo> processDevices() throws FlashProgrammerException {
        List<IFlashDeviceInfo> devices = new ArrayList<>();

        // Devices keep config order, and the first failing method aborts the whole list; no
        // partial result is returned.
        for (FlashDeviceInfo d : mConfig.getDevices()) {
            // Services receive the device's regions and parameters before the method's defaults
            // are merged in below.
            FlashMethodServices methodServices = new FlashMethodServices(mClient, mClientServices, mPathResolver, d.getRegions(), d.getParameters());
            IFlashMethod method = MethodFactory.createMethod(d.getProgrammingMethodInfo(), methodServices);
            addRegionsFromMethod(d, method);
            setParametersFromMethod(d, method);
            devices.add(d);
        }

        return devices;
    }
    
    
    /**
     * If the device did not have any regions listed, obtain them from the method.
     * @param devInfo
     *          the device information
     * @param method
     *          the method to obtain regions from
     * @throws FlashProgrammerException
     *           if the method fails
     */
    private void addRegionsFromMethod(FlashDeviceInfo devInfo, IFlashMethod method) throws FlashProgrammerException {
        
        // Method defaults apply only when the config lists no regions; configured regions are
        // never combined with them. A null default list leaves the device with none.
        if (devInfo.getRegions().isEmpty()) {
            List<IFlashRegion> methodRegions = method.getDefaultRegions();
            if (methodRegions != null) {
                for (IFlashRegion r : methodRegions) {
                    devInfo.addRegion(r);
                }
            }
        }
    }
    
    
    /**
     * Merges parameters from the method and the device so that the device takes precedence.
     * @param devInfo
     *          the device information
     * @param method
     *          the method to obtain parameters from
     * @throws FlashProgrammerException
     *           if the method fails
     */
    private void setParametersFromMethod(FlashDeviceInfo devInfo, IFlashMethod method) throws FlashProgrammerException {
        
        // Defaults go in first and device values overwrite them; an overwritten key keeps its
        // first position. Defaults {a=1, b=2} with device {b=9, c=3} give {a=1, b=9, c=3}.
        Map<String, String> params = new LinkedHashMap<>(); // order is important!
        
        Map<String, String> defaultParams = method.getDefaultParameters();
        if (defaultParams != null) {
            params.putAll(defaultParams);
        }

        params.putAll(devInfo.getParameters()); // override any default where overridden at device level
        
        devInfo.setParameters(params);
    }
}
