package com.belbelio.debug.core.interfaces.addresses;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * General interface representing address context information.
 *
  */

@DefaultAnnotation(value=NonNull.class)
public interface IAddressContext extends Comparable<IAddressContext> {

    /**
     * Checks if the context is contained within the given context.
     *
     * @param other the other context
     * @return true if within the given context, false otherwise
     */
    boolean isContainedWithin(IAddressContext other);

}
