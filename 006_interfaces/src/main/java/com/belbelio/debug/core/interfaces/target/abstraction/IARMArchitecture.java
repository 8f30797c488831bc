package com.belbelio.debug.core.interfaces.target.abstraction;

/**
 * Each getter returns 0 for an unsupported feature, so callers must test for zero rather than for
 * null.
 */
public interface IARMArchitecture extends IArchitecture {
    /**
     * @return the ARM-32 instruction set, or 0 if the architecture does not
     *         support it.
     */
    public int getARMIsa();

    /**
     * @return the Thumb-16 instruction set, or 0 if the architecture does not
     *         support it.
     */
    public int getThumbIsa();

    /**
     * Get the architecture's VFP version.
     * 
     * @return the VFP version number, or 0 if the architecture does not
     *         support VFP.
     */
    public int getVFPVersion();
}
