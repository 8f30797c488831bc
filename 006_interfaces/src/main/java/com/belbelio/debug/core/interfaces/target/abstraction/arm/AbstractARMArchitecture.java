package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.target.abstraction.IARMArchitecture;
import com.belbelio.text.IMessage;

/**
 * Abstract base class that implements IARMArchitecture.
 * 
 */
public abstract class AbstractARMArchitecture extends AbstractArchitecture implements IARMArchitecture
{
	/**
	 * This is null when the object is built with the constructor that takes no name, and getName
	 * then returns null.
	 */
	private String name;

	protected AbstractARMArchitecture(String taxonomyId, IMessage name, ArchitectureFeatures... features)
	{
		super(taxonomyId, features);
		// The English text is stored, so the name, equality and taxonomy id do not change with
		// locale.
		this.name = name.getEnglishValue();
	}

	protected AbstractARMArchitecture(String taxonomyId, ArchitectureFeatures... features)
	{
		super(taxonomyId, features);

		this.name = null;
	}

	/**
	 * @see com.belbelio.debug.core.interfaces.target.abstraction.IARMArchitecture#getARMIsa()
	 */
	public int getARMIsa()
	{
		return ArchitectureFeatures.getARMIsa(getFeatures());
	}

	/**
	 * @see com.belbelio.debug.core.interfaces.target.abstraction.IARMArchitecture#getThumbIsa()
	 */
	public int getThumbIsa()
	{
		return ArchitectureFeatures.getThumbIsa(getFeatures());
	}

	/**
	 * @see com.belbelio.debug.core.interfaces.target.abstraction.IARMArchitecture#getVFPVersion()
	 */
	public int getVFPVersion()
	{
		return ArchitectureFeatures.getVFPVersion(getFeatures());
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == this)
		{
			return true;
		}

		if (!(other instanceof AbstractARMArchitecture))
		{
			return false;
		}

		AbstractARMArchitecture o = (AbstractARMArchitecture)other;
		// Both the declared feature set and the name must match. Subclasses with the same features
		// and name compare equal whatever their class.
		if (this.getFeatures().equals(o.getFeatures())
				&& (this.name == null ? o.name == null : this.name.equals(o.name)))
		{
			return true;
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		int h = 17;
		h = 37 * h + this.getFeatures().hashCode();
		h = 37 * h + (this.name == null ? 0 : this.name.hashCode());

		return h;
	}
	
	/**
	 * Spaces are removed first, then each run of other non-word characters becomes one underscore,
	 * then the text is lower-cased. For example "ARM v7-A" gives "armv7_a".
	 */
	private static String createUrlPart(String name)
	{
		name = name.replaceAll(" ", "");
		name = name.replaceAll("\\W+", "_");
		return name.toLowerCase();
	}

	/**
	 * For a named architecture this replaces the id given to the constructor, so the result
	 * depends only on getName. An architecture without a name keeps the id it was given.
	 */
	@Override
	public String getTaxonomyId()
	{
		// Built from the architecture name, e.g. /architecture/arm/armv6kz
		return this.getName() == null ? super.getTaxonomyId() : "/architecture/arm/" + createUrlPart(this.getName());
	}
}
