/*
 * Holds one flash device read from a configuration. Name, type, description, method and scripts
 * are fixed at construction, while the region list and parameter map are filled in afterwards by
 * FlashConfig. getRegions and getParameters return the stored collections themselves, so additions
 * by any caller are seen by every later reader.
 */
package com.belbelio.debug.flashprogrammer.configuration;

import com.belbelio.debug.flashprogrammer.IFlashDeviceInfo;
import com.belbelio.debug.flashprogrammer.IFlashMethodInfo;
import com.belbelio.debug.flashprogrammer.IFlashRegion;
import com.belbelio.debug.flashprogrammer.ITargetScript;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A flash device read from a flash configuration file.
 */
public class FlashDeviceInfo implements IFlashDeviceInfo {

    private final String mName;
    private final String mType;
    private final String mDescription;
    private final IFlashMethodInfo mMethodInfo;
    private final ITargetScript mSetupScript;
    private final ITargetScript mTeardownScript;
    private final List<IFlashRegion> mRegions = new ArrayList<IFlashRegion>();
    /**
     * Not final because setParameters replaces it; the LinkedHashMap keeps parameters in the order
     * they were put.
     */
    private Map<String, String> mParameters = new LinkedHashMap<String, String>();

    /**
     * Package-private, so only code of this package can create devices; either script may be null.
     */
    FlashDeviceInfo(String name, String type, String description, IFlashMethodInfo methodInfo,
            ITargetScript setupScript, ITargetScript teardownScript) {
        mName = name;
        mType = type;
        mDescription = description;
        mMethodInfo = methodInfo;
        mSetupScript = setupScript;
        mTeardownScript = teardownScript;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public List<IFlashRegion> getRegions() {
        return mRegions;
    }

    /**
     * @param region a region to append to the device's regions
     */
    public void addRegion(IFlashRegion region) {
        mRegions.add(region);
    }

    @Override
    public IFlashMethodInfo getProgrammingMethodInfo() {
        return mMethodInfo;
    }

    @Override
    public ITargetScript getSetupScript() {
        return mSetupScript;
    }

    @Override
    public ITargetScript getTeardownScript() {
        return mTeardownScript;
    }

    @Override
    public Map<String, String> getParameters() {
        return mParameters;
    }

    /**
     * @param parameters the parameters that replace the device's parameters
     */
    public void setParameters(Map<String, String> parameters) {
        // Stores the given map itself rather than a copy, so later changes the caller makes to it
        // show through getParameters.
        mParameters = parameters;
    }

    @Override
    public String getType() {
        return mType;
    }
}
