package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Architecture features = multiple feature support per architecture.
 */
public enum ArchitectureFeatures {
	/**
	 * ARM ISA features
	 */
	ARM_ISAv3("ARM_ISA")
	,ARM_ISAv4("ARM_ISA")
	,ARM_ISAv5("ARM_ISA")
	,ARM_ISAv6("ARM_ISA")
	,ARM_ISAv7("ARM_ISA")
	
	/**
	 * Thumb instruction set features
	 */
	,THM_ISAv4("THM_ISA")
	,THM_ISAv5("THM_ISA")
	
	/**
	 * AArch64 instruction set features
	 */
	,AARCH64_ISAv8("AARCH64_ISA")

	
	/**
	 * L4 (Xscale) features
	 */
	,X

	/**
	 * DSP extensions
	 */
	,E

	/**
	 * ThumbEE (A v7 architecture only)
	 */
	,P

	/**
	 * Jazelle (Overlaps with ThumbEE in v7 architecture).
	 */
	,J

	/** ARMv6 Multiprocessor Extensions
	 */
	,Z
	
	/** Security Extension
	 */
	,N
	
	/**
	 * Debug and trace extensions.
	 */
	,D

	/**
	 * Thumb-2 Supervisor instruction
	 */
	,K

	/** ARM old-style breakpoint instruction (BPT/BKPT) */
	,B
	
	/** Armv7-S Virtualization extension */
	,S
	
	/** Architecture M v7 Extension */
	,_7EM

	/**
	 * ARM Floating Point - FPAv3
	 */
	,FPAv3
	
	/**
	 * VFP 
	 */
	,VFPv1("VFP")
	,VFPv2("VFP")
	,VFPv3("VFP")
	,VFPv3_D16("VFP")
	,VFPv4("VFP")
	
	/** 
	 * ARM media processing extension - used on ARM11 alias SIMD
	 * */
	,MPE
	
	/**
	 * ARM Virtual extensions
	 */
	,V
	;
	/**
	 * Features that share a groupId form one versioned family. An ungrouped feature uses its own
	 * name, so it is a group of one.
	 */
	private String groupId;
	
	/**
	 * Create a new feature with the same group Id as its name.
	 * 
	 */
	ArchitectureFeatures() {
		this.groupId = this.name();
	}
	
	/**
	 * Create a new feature with the specified group id
	 * 
	 * @param groupId The group id to for the feature.
	 */
	ArchitectureFeatures(final String groupId) {
		this.groupId = groupId;
	}
	
	/**
	 * Get the group of features to which this features belongs. If none, then 
	 * return the group consisting only of this feature. 
	 * 
	 * @return The group of features to which we belong.
	 */
	public List<ArchitectureFeatures> getGroup() {
		final List<ArchitectureFeatures> result = new ArrayList<ArchitectureFeatures>();
		
		 // The result follows declaration order. It is never empty, because this feature always
		 // matches itself.
		 for(ArchitectureFeatures feature: values()) {
			 if (feature.groupId.equals(this.groupId)) {
				 result.add(feature);
			 }
		 }
		return result;
	}
	
	/**
	 * Returns the sub group of features that belong to our group and come
	 * before us in the enumeration order, up to and including ourselves.
	 * <br><br>
	 * It is intended to be used to compare two given architecture feature
	 * sets to see if one is as a superset of the other - for example for the
	 * VFP architecture, where VFPv2 is a superset of VFPv1.
	 * <br><br>
	 * A feature whose group is only itself returns a list containing just
	 * itself.
	 * 
	 * @return The list of sub features.
	 */
	public List<ArchitectureFeatures> getSubFeatures() {
		final List<ArchitectureFeatures> result = new ArrayList<ArchitectureFeatures>();
		
		int i = 0;
		
		// The loop always ends, because this is one of values(). Declaration order decides which
		// versions count as lower, so reordering constants changes the result; VFPv3_D16 gives
		// VFPv1, VFPv2, VFPv3, VFPv3_D16.
		while(true) {
			ArchitectureFeatures feature = values()[i];
			
			if (feature.groupId.equals(this.groupId)) {
				result.add(feature);
			}
			
			if (feature.equals(this)) {
				break;
			}
			
			++i;
		}
		
		return result;
	}
	
	/** Get the ARM ISA feature from a set of props. If not found, then return
	 * 0 (no features).
	 * @param props
	 * @return The maximum architecture revision.
	 */
	public static int getARMIsa(final Collection<ArchitectureFeatures> props) {
		return getMaxProperty("ARM_ISA", props);
	}
	
	/** Get the Thumb ISA feature from a set of props. If not found, then return
	 * 0 (no features).
	 * @param props
	 * @return The group Thumb ISA revision.
	 */
	public static int getThumbIsa(final Collection<ArchitectureFeatures> props) {
		return getMaxProperty("THM_ISA", props);
	}
	
	/** Get the VFP feature from a set of props. If not found, then return
	 * 0 (no features).
	 * @param props
	 * @return The VFP architecture version.
	 */
	public static int getVFPVersion(final Collection<ArchitectureFeatures> props) {
		return getMaxProperty("VFP", props);
	}
	
	/** Get the highest version number among the props in the given group, or 0 if none. */
	private static int getMaxProperty(final String groupId, final Collection<ArchitectureFeatures> props) {
		// An empty collection, or one with no member of the group, returns 0.
		int result = 0;
		
		for(ArchitectureFeatures props2: props) {
			if (props2.groupId.equals(groupId)) {
				switch(props2) {
					// VFPv3_D16 ends in '6', so it is mapped to 3 explicitly; without this case it
					// would report VFP version 6.
					case VFPv3_D16: {
						result = Math.max(result, 3);
						break;
					}
					default: {
						// The version is the single last character of the name, so ARM_ISAv7 gives
						// 7. A non-digit last character is skipped and leaves the result
						// unchanged.
						try{
							result = Math.max(result, Integer.parseInt(props2.name().substring(props2.name().length()-1, props2.name().length())));
						} catch (NumberFormatException nfe) {
						}
					}
					
				}
			}
		}
		
		return result;
	}

	/**
	 * @param features The feature name, without any leading underscore.
	 * @return The matching feature, or null if there is none.
	 */
	public static ArchitectureFeatures fromName(final String features) {
		for(ArchitectureFeatures feature: values()) {
			String aname = feature.name();
			// A Java identifier cannot start with a digit, so _7EM carries an underscore;
			// fromName("7EM") returns _7EM. Matching is case-sensitive.
			if (aname.startsWith("_")) aname = aname.substring(1);
			if (aname.equals(features)) return feature;
		}
		
		return null;
	}
}
