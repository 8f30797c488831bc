package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;

/**
 * Holder for VFP architecture models
 */
public class VFPArchitectures {

	/** VFPv1 */
	public static final IArchitecture VFP_V1 = new ArchitectureVFPv1();
	
	/** VFPv2 */
	public static final IArchitecture VFP_V2 = new ArchitectureVFPv2();
	
	/** VFPv3 */
	public static final IArchitecture VFP_V3 = new ArchitectureVFPv3();

}
