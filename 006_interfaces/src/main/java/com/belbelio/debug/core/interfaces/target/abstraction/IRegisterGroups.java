package com.belbelio.debug.core.interfaces.target.abstraction;

/**
 * Interface for defining register groups.
 */
public interface IRegisterGroups {

    /**
     * Get the name of the register group.
     *
     * @return the name
     */
    String getName();
}
