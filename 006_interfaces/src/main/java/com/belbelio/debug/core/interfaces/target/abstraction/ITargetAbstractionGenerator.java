package com.belbelio.debug.core.interfaces.target.abstraction;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;

/** An ITargetAbstractionGenerator implementation is responsible for generating a target abstraction. */
public interface ITargetAbstractionGenerator {

    /**
     * Get the target abstraction for the passed in connection.
     *
     * @param connection the target connection which we want an abstraction for.
     * @return the target abstraction specific to the passed in connection or null if the target cannot be identified.
     * @throws DebugException
     */
    ITargetAbstraction getTargetAbstraction(IConnection connection) throws DebugException;
}
