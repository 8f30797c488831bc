package com.belbelio.debug.core.interfaces.target.operatingsystem;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;

import java.util.Map;

/**
 * This interface should be implemented by operating systems and allows an
 * implementation of dynamic loading of user-application code.
 */
public interface IOSModule extends IDynamicObject {

    /**
     * Adds a section name and {@link IAddress} pair to the map that is stored in this module. The way in
     * which it should be used is to be reflected in the respective abstraction.
     * @param sectionname the name of the section which is to be stored.
     * @param sectionAddr {@link IAddress} of the corresponding section.
     */
    void addSection(String sectionname, IAddress sectionAddr);

    /**
     * This will return the {@link Map} of sections which belong to this moduleInfo, it is up to the objects which
     * implements this interface to populate it.
     * @return a {@link Map} containing the names of sections and their corresponding {@link IAddress} associated with
     *         this module.
     */
    Map<String, IAddress> getSections();

    /**
     * Module might be stored as a certain range, any implementation that implements this interface can
     * supply it. If implementation has not set the range of the module then this call won't work since
     * it doesn't have any values to return.
     * @return the {@link IAddressRange} that has been calculated for this module.
     */
    IAddressRange getModuleRange();

    /**
     * Counterpart of getModuleRange. Until this is called the module has no range to return, per
     * that method's contract. The range is held separately from the section map filled by
     * addSection.
     */
    void setModuleRange(IAddressRange newModuleRange);

}
