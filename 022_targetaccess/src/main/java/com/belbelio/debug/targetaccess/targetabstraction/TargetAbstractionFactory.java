package com.belbelio.debug.targetaccess.targetabstraction;

import com.belbelio.debug.configdatabase.interfaces.ICoreDefinition;
import com.belbelio.debug.core.interfaces.connection.ConnectionType;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureFeatures;
import com.belbelio.debug.targetaccess.device.Messages;

/**
 * Deals with scenarios related to target abstraction components.
 */
public class TargetAbstractionFactory {

	/**
	 * Create the best possible architecture depending upon the connection type and
	 * the value we found in the config database or look it up from the device
	 * string
	 *
	 * @param connectionType
	 * @param coreDefinition
	 * @param devName
	 * @param name
	 * @return a new instance of an architecture.
	 * @throws DebugException
	 *             if the architecture cannot be determined
	 */
	static IArchitecture getArchitecture(final ConnectionType connectionType,
			final ICoreDefinition coreDefinition, final String devName, final String name) throws DebugException {

		Object architecture = null;

		if (coreDefinition != null)
		{
			architecture = coreDefinition.getArchitecture();
			// ARM_UNKNOWN from the config database counts as no answer, so the connection-based
			// fallback below still runs.
			if (architecture == ARMArchitectures.ARM_UNKNOWN)
			{
				architecture = null;
			}
		}
		// The fallback is reached only when there is no core definition or it gives ARM_UNKNOWN. A
		// known architecture from the database always wins.
		if (architecture == null)
		{
			switch (connectionType)
			{
				case COREDUMP:
					// Core dumps get a fixed ARM_V4T without consulting the device string.
					architecture = ARMArchitectures.ARM_V4T;
					break;

				case GDB:
					// GDB connections also ignore the device string and use ARM_GDBSERVER.
					architecture = ARMArchitectures.ARM_GDBSERVER;
					break;

				// The matches below are substring tests taken in order, so a more specific name
				// must come before any shorter name it contains. So Cortex-M0 and Cortex-M1 come
				// before Cortex-M, and Cortex-A7 and Cortex-A15 before Cortex-A. The ARM926,
				// ARM9EJ-S, ARM7EJ-S and ARM9x6 names come before the bare ARM9 and ARM7. devName
				// is read only on this path.
				default:
					// lookup architecture by looking at the device string
					if (devName.contains("Cortex-M0"))
					{
						architecture = ARMArchitectures.ARM_V6M;
					}
					else if (devName.contains("Cortex-M1"))
					{
						architecture = ARMArchitectures.ARM_V6M;
					}
					else if (devName.contains("Cortex-M"))
					{
						architecture = ARMArchitectures.ARM_V7M;
					}
					else if (devName.contains("Cortex-A7") || devName.contains("Cortex-A15"))
					{
						architecture = ARMArchitectures.ARM_V7AV;
					}
					else if (devName.contains("Cortex-A") || devName.contains("88SV581x") || devName.contains("V7A-Generic"))
					{
						architecture = ARMArchitectures.ARM_V7A;
					}
					else if (devName.contains("Cortex-R"))
					{ // ARMv7-R
						architecture = ARMArchitectures.ARM_V7R;
					}
					else if (devName.contains("ARM1176"))
					{
						architecture = ARMArchitectures.ARM_V6KZ;
					}
					else if (devName.contains("ARM1156"))
					{
						architecture = ARMArchitectures.ARM_V6T2;
					}
					else if (devName.contains("ARM11MPCore"))
					{
						architecture = ARMArchitectures.ARM_V6K;
					}
					else if (devName.contains("ARM1136"))
					{
						architecture = ARMArchitectures.ARM_V6;
					}
					else if (devName.contains("ARM926") || devName.contains("ARM9EJ-S") || devName.contains("ARM7EJ-S"))
					{
						architecture = ARMArchitectures.ARM_V5TEJ;
					}
					else if (devName.contains("ARM946") || devName.contains("ARM966") || devName.contains("ARM968") || devName.contains("ARM9E-S"))
					{
						architecture = ARMArchitectures.ARM_V5TE;
					}
					else if (devName.contains("ARM920") || devName.contains("ARM922") || devName.contains("ARM940") || devName.contains("ARM9") || devName.contains("ARM7"))
					{
						architecture = ARMArchitectures.ARM_V4T;
					}
					else if (devName.contains("AEMv8") || devName.contains("ARM_Atlas") || devName.contains("V8-Generic"))
					{
						architecture = ARMArchitectures.ARM_V8;
					}
					else
					{
						// Reached only for the default connection types when no substring matches.
						// name is used only in the message.
						throw new DebugException(Messages.ARCHITECTURE_NOT_KNOWN.format(name));
					}
					break;
			}
		}

		return (IArchitecture) architecture;
	}

	/**
	 * @param architecture
	 *            the architecture
	 * @return true if the architecture has TrustZone
	 */
	static boolean isTrustZoneArchitecture(IArchitecture architecture) {
		// These feature checks dereference architecture, so it must be non-null.
		return architecture.getFeatures().contains(ArchitectureFeatures.Z);
	}

	/**
	 * Check the Architecture's feature set and see if it contains the Virtualization
	 * feature (ArchitectureFeatures.V). Signifying that whether or not the core
	 * contains a Hypervisor
	 *
	 * @param architecture
	 *            the architecture
	 */
	static boolean isHypervisorArchitecture(IArchitecture architecture) {
		return architecture.getFeatures().contains(ArchitectureFeatures.V);
	}

	/**
	 * Check the Architecture's feature set and see if it contains the A64 feature
	 * (ArchitectureFeatures.AARCH64_ISAv8). Signifying that whether or not the core
	 * supports AArch64
	 *
	 * @param architecture
	 *            the architecture
	 */
	static boolean isAArch64Architecture(IArchitecture architecture) {
		return architecture.getFeatures().contains(ArchitectureFeatures.AARCH64_ISAv8);
	}

	/**
	 * Create the abstraction for a GDB connection: AArch64 if the architecture
	 * supports it, otherwise a basic one.
	 *
	 * @param architecture
	 * @return the instance for the architecture.
	 * @throws FeatureNotSupportedException
	 */
	static ITargetAbstraction createGDBTargetAbstraction(IArchitecture architecture) throws FeatureNotSupportedException {

		boolean hasAArch64Support = isAArch64Architecture(architecture);

		// AArch64 alone decides here; TrustZone and virtualization features are ignored for GDB.
		if (hasAArch64Support) {
			return new AArch64GDBTargetAbstraction(architecture);
		}

		return new BasicTargetAbstraction(architecture);
	}

	/**
	 * Basic core dump abstraction
	 *
	 * @param architecture
	 * @return the instance for the architecture.
	 */
	static ITargetAbstraction createSnapshotTargetAbstraction(IArchitecture architecture) {
		// Only basic target abstraction support
		return new BasicTargetAbstraction(architecture);
	}

	/**
	 * If the system has a hypervisor, TrustZone, AArch64 we return respectively the
	 * 'most trusted' abstraction accessible via CADI.
	 *
	 * @param architecture
	 * @param devName
	 * @return the instance for the architecture.
	 * @throws FeatureNotSupportedException
	 */
	static ITargetAbstraction createCADITargetAbstraction(IArchitecture architecture, String devName) throws FeatureNotSupportedException {

		boolean hasTrustZoneSupport = isTrustZoneArchitecture(architecture);
		boolean hasHypSupport = isHypervisorArchitecture(architecture);
		boolean hasAArch64Support = isAArch64Architecture(architecture);

		// AArch64 is tested first, so an AArch64 architecture never gets a Hyp abstraction even if
		// it has the V feature. TrustZone only picks between the two AArch64 variants.
		if (hasAArch64Support) {
			if (hasTrustZoneSupport) {
				return new AArch64TrustZoneTargetAbstraction(architecture);
			} else {
				return new AArch64TargetAbstraction(architecture);
			}
		}

		// Hyp is tested before TrustZone, so an architecture with both features gets
		// HypTargetAbstraction. These keep the default privilege checker.
		if (hasHypSupport) {
			return new HypTargetAbstraction(architecture);
		} else if (hasTrustZoneSupport) {
			return new TrustZoneTargetAbstraction(architecture);
		} else {
			return new BasicTargetAbstraction(architecture);
		}
	}

	/**
	 * If the system has a hypervisor, TrustZone, or ARMv8 AArch64, we return
	 * respectively the 'most trusted' abstraction, accessible via RVI.
	 *
	 * @param architecture
	 * @param devName
	 * @return the instance for the architecture.
	 * @throws FeatureNotSupportedException
	 */
	static ITargetAbstraction createRVITargetAbstraction(IArchitecture architecture, String devName) throws FeatureNotSupportedException {
		TrustZoneTargetAbstraction tzTargetAbstraction;
		ITargetAbstraction targetAbstraction;

		boolean hasTrustZoneSupport = isTrustZoneArchitecture(architecture);
		boolean hasHypSupport = isHypervisorArchitecture(architecture);
		boolean hasAArch64Support = isAArch64Architecture(architecture);

		if (hasAArch64Support) {
			if (hasTrustZoneSupport) {
				return new AArch64TrustZoneTargetAbstraction(architecture);
			} else {
				return new AArch64TargetAbstraction(architecture);
			}
		}

		// Same precedence as the CADI path: Hyp beats TrustZone. Both are
		// TrustZoneTargetAbstraction instances, so the DSCR checker is installed in one place for
		// either.
		if (hasHypSupport || hasTrustZoneSupport) {
			if (hasHypSupport) {
				tzTargetAbstraction = new HypTargetAbstraction(architecture);
			} else {
				tzTargetAbstraction = new TrustZoneTargetAbstraction(architecture);
			}
			// DSCR based check for secure debug privilege.
			tzTargetAbstraction.setDebugPrivilegeChecker(new DSCRDebugPrivilegeChecker());
			targetAbstraction = tzTargetAbstraction;
		} else {
			targetAbstraction = new BasicTargetAbstraction(architecture);
		}

		return targetAbstraction;
	}

	/**
	 * Construct an appropriate instance of a TargetAbstraction for the Connection.
	 *
	 * If the target has TrustZone, hypervisor support, or AArch64 support we return
	 * the appropriate object, otherwise return a basic default specific to the
	 * connection type.
	 *
	 * @param connectionType
	 * @param coreDefinition
	 * @param devName
	 * @param name
	 * @return the instance for the architecture.
	 * @throws DebugException
	 */
	public static ITargetAbstraction createTargetAbstraction(ConnectionType connectionType, ICoreDefinition coreDefinition, String devName, String name) throws DebugException {
		// Any DebugException from architecture resolution propagates before an abstraction is
		// built.
		IArchitecture architecture = getArchitecture(connectionType, coreDefinition, devName, name);

		switch (connectionType) {
			case CADI:
				return createCADITargetAbstraction(architecture, devName);
			case RVI:
				return createRVITargetAbstraction(architecture, devName);
			case COREDUMP:
				return createSnapshotTargetAbstraction(architecture);
			case GDB:
				return createGDBTargetAbstraction(architecture);

			default:
				// Connection types without a dedicated case fall back to the basic abstraction.
				return new BasicTargetAbstraction(architecture);
		}
	}
}
