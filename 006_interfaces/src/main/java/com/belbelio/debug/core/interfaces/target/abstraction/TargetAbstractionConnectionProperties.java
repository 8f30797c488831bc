package com.belbelio.debug.core.interfaces.target.abstraction;

import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;

/**
 * Defines additional {@link PropertyKey} used by target connections.
 */
public class TargetAbstractionConnectionProperties extends ConnectionProperties {

    /*
     * Property key for caching the architecture.
     */
    public static final PropertyKey<IArchitecture> ARCHITECTURE = new PropertyKey<>("architecture"); //$NON-NLS-1$
}
