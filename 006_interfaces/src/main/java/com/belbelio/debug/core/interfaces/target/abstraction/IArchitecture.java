package com.belbelio.debug.core.interfaces.target.abstraction;

import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureFeatures;

import java.util.Set;

/**
 * Interface representing the architecture of a target core.
 */
public interface IArchitecture {

    /**
     * Get the features supported by this architecture.
     *
     * @return a read-only set of supported features, or an empty set for no special architectural features.
     */
    Set<ArchitectureFeatures> getFeatures();

    /**
     * Return true if our architecture is compatible with another architecture.
     *
     * @param arch the other architecture to be checked
     * @return true if the two architectures match
     */
    boolean isCompatibleWith(IArchitecture arch);

    /**
     * Return an architecture object that is either this object, or an object compatible with this object.
     * 
     * @return an architecture object that is either this object, or an object compatible with this object.
     */
    IArchitecture getCompatibleArchitecture();

    /**
     * Return the name of the architecture this is a representation of.
     * 
     * @return the architecture name.
     */
    String getName();

    /**
     * @return The taxonomy id
     */
    String getTaxonomyId();
}
