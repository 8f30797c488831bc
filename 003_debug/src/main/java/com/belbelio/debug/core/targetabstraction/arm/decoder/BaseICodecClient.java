package com.belbelio.debug.core.targetabstraction.arm.decoder;

import com.belbelio.debug.core.interfaces.target.abstraction.IARMArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.disasslib.swig.Architecture;
import com.belbelio.debug.disasslib.swig.Architecture.CoreVersion;

/**
 * Maps the debugger's ARM architectures onto the architectures that the icodec decoder takes.
 */
public class BaseICodecClient
{
    /**
     * Every architecture decodes A64 as v8-A.
     */
    public static Architecture getIcodecArchitectureAArch64(IARMArchitecture arch)
    {
        return new Architecture(CoreVersion.core_v8A_64);
    }

    /**
     * Both M-profile architectures decode as v7E-M, ARM_V8 as 32-bit v8-A and every other
     * architecture as v7-A; with extensions, v7-A also gets the security and virtualization
     * extensions.
     */
    public static Architecture getIcodecArchitectureAArch32(IARMArchitecture arch, boolean extensions)
    {
        if (arch == ARMArchitectures.ARM_V7M || arch == ARMArchitectures.ARM_V6M)
        {
            return new Architecture(CoreVersion.core_v7EM);
        }
        if (arch == ARMArchitectures.ARM_V8)
        {
            return new Architecture(CoreVersion.core_v8A_32);
        }
        Architecture architecture = new Architecture(CoreVersion.core_v7A);
        if (extensions)
        {
            architecture.addExtension(Architecture.ArchExtension.extension_security);
            architecture.addExtension(Architecture.ArchExtension.extension_virtualization);
        }
        return architecture;
    }
}
