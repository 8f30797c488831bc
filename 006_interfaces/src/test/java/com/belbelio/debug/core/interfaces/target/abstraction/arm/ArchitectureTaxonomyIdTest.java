package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A named architecture builds its taxonomy id from its name; one without a name, as the VFP
 * architectures are, keeps the id it was given.
 */
public class ArchitectureTaxonomyIdTest {

    @Test
    public void unnamedArchitectureKeepsTheIdItWasGiven() {
        assertEquals("/architecture/arm/vfpv2", VFPArchitectures.VFP_V2.getTaxonomyId());
        assertEquals("/architecture/arm/armv6m", new ArchitectureARMv6M().getTaxonomyId());
    }
}
