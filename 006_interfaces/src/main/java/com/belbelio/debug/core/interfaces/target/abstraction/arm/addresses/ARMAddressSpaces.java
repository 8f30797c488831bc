package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;

/**
 * Registry of the shared address space instances, built once during class initialization in
 * declaration order. Each address class returns one of these constants from getAddressSpace, so
 * every address of a given class reports the very same instance. AArch32 spaces carry no suffix,
 * and their AArch64 counterparts end in 64. Prefixes are not unique across the set: PHYSICAL and
 * PHYSICAL64 both use "P". So the prefix alone cannot identify a constant; the instance can.
 */
public class ARMAddressSpaces {

	/**
	 * The virtual address space. The addresses are interpreted as virtual.
	 */
	public static final IAddressSpace VIRTUAL = new ARM32AddressSpaceVirtual();

	/**
	 * The physical address space. The addresses are interpreted as physical.
	 */
	public static final IAddressSpace PHYSICAL = new ARM32AddressSpacePhysical();

	/**
	 * The non-secure normal address space. The addresses are interpreted as virtual.
	 */
	public static final IAddressSpace NORMAL = new ARM32AddressSpaceNormal();

	/**
	 * The secure normal address space. The addresses are interpreted as virtual.
	 */
	public static final IAddressSpace SECURE = new ARM32AddressSpaceSecure();

	/**
	 * The non-secure physical address space. The addresses are interpreted as physical.
	 */
	public static final IAddressSpace NORMAL_PHYSICAL = new ARM32AddressSpaceNormalPhysical();

	/**
	 * The secure physical address space. The addresses are interpreted as physical.
	 */
	public static final IAddressSpace SECURE_PHYSICAL = new ARM32AddressSpaceSecurePhysical();

	/**
	 * The hypervisor address space. Provides access to addresses that are in the executing
	 * processor's hypervisor memory or peripheral address area. This address space is AArch32
	 * specific.
	 */
	public static final IAddressSpace HYPERVISOR = new ARM32AddressSpaceHypervisor();
	
	/**
	 * The virtual address space. The addresses are interpreted as virtual.
	 */
	public static final IAddressSpace VIRTUAL64 = new ARM64AddressSpaceVirtual();
	
	/**
	 * The physical address space. The addresses are interpreted as physical.
	 */
	public static final IAddressSpace PHYSICAL64 = new ARM64AddressSpacePhysical();
	
	/**
	 * The Normal physical address space. The addresses are interpreted as physical.
	 */
	public static final IAddressSpace NORMAL_PHYSICAL64 = new ARM64AddressSpaceNormalPhysical();
	
	/**
	 * The Secure physical address space. The addresses are interpreted as physical.
	 */
	public static final IAddressSpace SECURE_PHYSICAL64 = new ARM64AddressSpaceSecurePhysical();

	/**
	 * The instance of the <code>UNKNOWN</code> address space.
	 */
	public static final IAddressSpace UNKNOWN = new ARMAddressSpaceUnknown();

	/**
	 * The Normal EL1 address space. The addresses are interpreted as virtual. This address space is
	 * AArch64 specific.
	 */
	public static final IAddressSpace EL1_NORMAL64 = new ARM64AddressSpaceEL1Normal();

	/**
	 * The Secure EL1 address space. The addresses are interpreted as virtual. This address space is
	 * AArch64 specific.
	 */
	public static final IAddressSpace EL1_SECURE64 = new ARM64AddressSpaceEL1Secure();

	/**
	 * The EL2 address space. The addresses are interpreted as virtual. This address space is
	 * AArch64 specific.
	 */
	public static final IAddressSpace EL2_64 = new ARM64AddressSpaceEL2();

	/**
	 * The EL3 address space. The addresses are interpreted as virtual. This address space is
	 * AArch64 specific.
	 */
	public static final IAddressSpace EL3_64 = new ARM64AddressSpaceEL3();
}
