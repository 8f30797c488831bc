package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.math.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Class used to capture the architecture of a particular device as understood
 * by the Remote debugger.
 * 
 * Note that technically, an architecture has a name (such as ARMv7A). In the
 * Remote debug world, we actually need to understand the features the device
 * has, and then ask common questions of the Architecture about how best to
 * handle that given an underlying runtime.
 * 
 * As a set of features is related to the ARM architecture, the class has been
 * placed in this package.
 * 
 */
public abstract class AbstractArchitecture implements IArchitecture
{

	// The set of architectural features present on the device
	private Set<ArchitectureFeatures> features;

	// The set of features expanded including those implied by the ones supplied.
	private Set<ArchitectureFeatures> expandedFeatures;

	private String taxonomyId;

	/**
	 * Features outside this set never affect isCompatibleWith.
	 */
	private static Set<ArchitectureFeatures> significantFeatures;

	// The set of architectural features that are significant to the debugger
	// when comparing architectures; other features are ignored.

	static
	{
		// The addAll calls below need this set to stay mutable until it is wrapped read-only at
		// the end of the block.
		significantFeatures = Sets.makeSet(ArchitectureFeatures.D, ArchitectureFeatures.J, ArchitectureFeatures.N,
			ArchitectureFeatures.Z, ArchitectureFeatures.E, ArchitectureFeatures.MPE);

		// The whole group of each named feature counts as significant, not only the feature
		// itself.
		significantFeatures.addAll(ArchitectureFeatures.ARM_ISAv3.getGroup());
		significantFeatures.addAll(ArchitectureFeatures.THM_ISAv4.getGroup());
		significantFeatures.addAll(ArchitectureFeatures.VFPv1.getGroup());

		significantFeatures = Collections.unmodifiableSet(significantFeatures);
	}

	/**
	 * @return the set of features that are known to be significant to the
	 *              debugger
	 */
	public static Set<ArchitectureFeatures> getSignificantFeatures()
	{
		return significantFeatures;
	}

	/**
	 * Sets up the architecture with those supplied features.
	 * 
	 * @param features
	 *            the features that this architecture has.
	 * @throws NullPointerException
	 *             if any of the features is null.
	 */
		public AbstractArchitecture(String taxonomyId, ArchitectureFeatures... features)
	{
			this.taxonomyId = taxonomyId;

			// Equality and hashing use this declared set, not the expanded one.
			this.features = Collections.unmodifiableSet(Sets.asSet(features));

			// Only the sub-features of the supplied features are added here, and only
			// isCompatibleWith reads this set.
			this.expandedFeatures = new HashSet<ArchitectureFeatures>();

			// Expand the features with all their implied parameters, and store
			// that so that we can do the comparison quickly later

			for (ArchitectureFeatures f : features)
			{
				this.expandedFeatures.addAll(f.getSubFeatures());
			}
	}

	/**
	 * @see com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture#getFeatures()
	 */
	public Set<ArchitectureFeatures> getFeatures()
	{
		return this.features;
	}

	// Architecture X is compatible with architecture Y if every significant
	// feature of Y is implied by X's features.
	//
	// Some subclasses override this and simply return true.

	/**
	 * @see com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture#isCompatibleWith(com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture)
	 */
	public boolean isCompatibleWith(IArchitecture other)
	{
		// The other architecture's declared features are checked against this one's expanded
		// features, so the test is not symmetric. An other with no significant features is always
		// compatible.
		for (ArchitectureFeatures f : other.getFeatures())
		{
			if (AbstractArchitecture.significantFeatures.contains(f) && !this.expandedFeatures.contains(f))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * @see com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture#getCompatibleArchitecture()
	 */
	public IArchitecture getCompatibleArchitecture()
	{
		// The first match in list order wins, so the order of standardArchitectures decides the
		// result, and null comes back when nothing matches. Each candidate's own isCompatibleWith
		// is called, not this object's.
		for (IArchitecture arch : ARMArchitectures.standardArchitectures)
		{
			if (arch.isCompatibleWith(this))
			{
				return arch;
			}
		}

		return null;
	}

	/**
	 * @see com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture#getName()
	 */
	public String getName()
	{
		return null;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return "IArchitecture" + this.features;
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == this)
		{
			return true;
		}

		if (!(other instanceof AbstractArchitecture))
		{
			return false;
		}

		AbstractArchitecture o = (AbstractArchitecture)other;
		// Neither taxonomyId nor the expanded set plays any part in equality.
		return this.features.equals(o.features);
	}

	@Override
	public int hashCode()
	{
		return this.features.hashCode();
	}

	@Override
	public String getTaxonomyId()
	{
		return this.taxonomyId;
	}

}
