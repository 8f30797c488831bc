/*
 * Exposes the 64-bit ARMv8 architecture under an Oban name by aliasing the shared ARM constant.
 */
package com.belbelio.debug.core.targetabstraction.oban;

import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;

public class ObanArchitectures
{
    public static final IArchitecture ARM_V8_64 = ARMArchitectures.ARM_V8;
}
