/*
 * Describes an OS extension found at a URL: setters fill in its metadata, localising the name,
 * description and logo file name when a Localiser was supplied, and isApplicable uses its matchers
 * to decide whether it fits a platform, core and architecture.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.IOSExtension;
import com.belbelio.text.Localiser;
import com.belbelio.util.URLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OSExtension implements IOSExtension
{	
	private final URL location;
	private final Localiser localiser;
	/**
	 * All null until their setters run; id and provider are stored as given and are not localised.
	 */
	private String id, name, description, provider, logo, ds5Version;
	private List<IOSExtensionMatcher> matchers;
	private IOSExtension.OSExtensionCompatibility compatibility;
	
	public OSExtension(URL location, Localiser localiser)
	{
		this.location= location;
		this.localiser= localiser;
	}
	
	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public URL getLocation()
	{
		return location;
	}

	@Override
	public String getProvider()
	{
		return provider;
	}

	@Override
	public InputStream getLogo() throws IOException
	{
		if (logo == null)
			return null;
		
		// The logo name is resolved against the extension's location; the caller owns the returned
		// stream and must close it.
		URL url= URLFactory.composeURL(location, logo);
		return url.openStream();
	}
	
	@Override
	public String getVersion()
	{
		return ds5Version;
	}

	public void setId(String id)
	{
		this.id = id;
	}
	
	public void setName(String name)
	{
		this.name = localiser == null ? name : localiser.localise(name);
	}
	
	public void setDescription(String description)
	{
		this.description = localiser == null ? description : localiser.localise(description);
	}
	
	public void setProvider(String provider)
	{
		this.provider = provider;
	}

	public void setLogo(String fileName)
	{
		this.logo = localiser == null ? fileName : localiser.localise(fileName);
	}
	
	public void setVersion(OSExtensionCompatibility compatibility, String value)
	{
		// Version and compatibility are always set together.
		this.ds5Version= value;
		this.compatibility= compatibility;
	}

	@Override
	public OSExtensionCompatibility getCompatibility()
	{
		return compatibility;
	}
	
	@Override
	public boolean isApplicable(String platform, String core, String arch) 
	{
		// With no matcher ever added, the extension applies everywhere; once one is added, at
		// least one must match.
		if (matchers == null)
			return true;
		
		for (IOSExtensionMatcher matcher : matchers)
		{
			// if any of the matchers succeed, include this extension
			if (matcher.match(platform, core, arch))
				return true;
		}
		
		// if none of the matchers succeeded then skip this extension
		return false;
	}

	public List<IOSExtensionMatcher> getMatchers()
	{
		if (matchers == null)
			return Collections.emptyList();
		
		// Read-only view of the live list, so later addMatcher calls show through it.
		return Collections.unmodifiableList(matchers);
	}

	public void addMatcher(IOSExtensionMatcher matcher)
	{
		// Created on first use, which keeps a null list in isApplicable meaning no matchers were
		// added.
		if (matchers == null)
			matchers = new ArrayList<IOSExtensionMatcher>();
		
		matchers.add(matcher);
	}
}
