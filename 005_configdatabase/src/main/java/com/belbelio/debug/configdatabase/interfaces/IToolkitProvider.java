package com.belbelio.debug.configdatabase.interfaces;

import java.util.Set;

import javax.annotation.Nonnull;

public interface IToolkitProvider
{
	@Nonnull
	Set<String> getToolkitIDs();

	/**
	 * If the provider applies no filters to the toolkit set.
	 */
	boolean providesUnrestrictedPlatformSet();
}
