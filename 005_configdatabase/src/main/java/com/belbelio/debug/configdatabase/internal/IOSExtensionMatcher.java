/*
 * Decides whether an OS extension applies to a given platform, core and architecture.
 */
package com.belbelio.debug.configdatabase.internal;

public interface IOSExtensionMatcher
{
	boolean match(String platform, String core, String arch);
}
