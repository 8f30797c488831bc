package com.belbelio.debug.flashprogrammer;

import com.belbelio.debug.flashprogrammer.configuration.IPathResolver;

import java.util.List;
import java.util.Map;

/**
 * Services provided to flash methods to support access to resources.
 */
public class FlashMethodServices
{
    /** The client. */
    protected final IFlashClient mClient;

    /** DTSL Services available to flash methods. */
    protected final IFlashClientServices mClientServices;

    /** Resolver for file paths. */
    protected final IPathResolver mPathResolver;

    /** List of device's flash regions. */
    protected final List<IFlashRegion> mRegions;

    /** Flash programmer parameters. */
    protected final Map<String, String> mParameters;

    /**
     * Constructs a new instance.
     * 
     * @param client the flash programmer client.
     * @param clientServices reference to the client services.
     * @param pathResolver resolver for file paths.
     * @param regions flash device regions.
     * @param parameters parameters.
     */
    protected FlashMethodServices(IFlashClient client, IFlashClientServices clientServices,
            IPathResolver pathResolver, List<IFlashRegion> regions, Map<String, String> parameters)
    {
        // All references are stored as given. The order of the regions list defines the region
        // indices passed to the flash method.
        mClient = client;
        mClientServices = clientServices;
        mPathResolver = pathResolver;
        mRegions = regions;
        mParameters = parameters;
    }

    /**
     * @return the mClient
     */
    protected IFlashClient getClient()
    {
        return mClient;
    }

    /**
     * @return the mClientServices
     */
    protected IFlashClientServices getClientServices()
    {
        return mClientServices;
    }

    /**
     * @return the mPathResolver
     */
    protected IPathResolver getPathResolver()
    {
        return mPathResolver;
    }

    /**
     * @return the mRegions
     */
    protected List<IFlashRegion> getRegions()
    {
        // A region's position in this list is the regionIndex used by DeviceOps and
        // IFlashMethod.program.
        return mRegions;
    }

    /**
     * @return the mParameters
     */
    protected Map<String, String> getParameters()
    {
        return mParameters;
    }
}
