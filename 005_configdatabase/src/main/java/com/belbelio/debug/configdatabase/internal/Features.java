/*
 * Wraps a raw feature string and reads its parts on demand: each getter passes the stored string
 * to a FeatureReader, which decodes it again on every call rather than caching a result. Any
 * CryptoException from decoding is rethrown as a ConfigDatabaseException carrying a message
 * formatted with the context given at construction.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IFeatures;
import com.belbelio.debug.configdatabase.internal.featureList.CryptoException;
import com.belbelio.debug.configdatabase.internal.featureList.FeatureReader;
import com.belbelio.text.IFormattedMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Base implementation of features interface
 */

public class Features implements IFeatures 
{	
	/**
	 * Package-visible, so other classes in this package can read or replace the raw string
	 * directly instead of going through getRaw.
	 */
	String raw;
	private FeatureReader decoder; 
	private String context; // for diagnostics only

	/**
	 * Construct Features instance with encrypted feature definition string
	 * @param features
	 * @param context
	 */
	public Features(String features, String context)
	{	
		raw= features; 		
		this.context= context;
		// One reader per instance, reused by all getters.
		decoder= new FeatureReader();
	}

	@Override
	public String getRaw() 
	{	
		return raw;
	}

	@Override
	public String getConnectionTypeString() throws ConfigDatabaseException 
	{ 
		try 
		{
			// Returns the decoded value as one string; getConnectionTypeList parses the same value
			// into items.
			return decoder.getLicense(raw);
		} 
		catch (CryptoException e) 
		{
			// The context only shapes the error text; it is not passed to the reader.
			IFormattedMessage msg= e.getFormattedMessage(context);
			throw new ConfigDatabaseException(msg, e);
		}
	}

	@Override
	public List<String> getConnectionTypeList() throws ConfigDatabaseException 
	{ 
		try 
		{
			String decoded= decoder.getLicense(raw);
			// Splits on commas with String.split, which drops trailing empty pieces; e.g. a
			// decoded "a,b," yields [a, b], while an empty decoded string yields a single empty
			// entry.
			String [] list= decoded.split(",");
			ArrayList<String> licenses= new ArrayList<String>();
			for (String license: list)
			{
				licenses.add(license);
			}
			
			return licenses;
	} 
		catch (CryptoException e) 
		{
			IFormattedMessage msg= e.getFormattedMessage(context);
			throw new ConfigDatabaseException(msg, e);
		}
	}
	
	@Override
	public String getManufacturerName() throws ConfigDatabaseException 
	{
		try 
		{
			return decoder.getManufacturer(raw);
		} 
		catch (CryptoException e) 
		{
			IFormattedMessage msg= e.getFormattedMessage(context);		
			throw new ConfigDatabaseException(msg, e);
		}
	}

	@Override
	public String getPlatformName() throws ConfigDatabaseException 
	{
		try 
		{
			return decoder.getPlatform(raw);
		} 
		catch (CryptoException e) 
		{
			IFormattedMessage msg= e.getFormattedMessage(context);			
			throw new ConfigDatabaseException(msg, e);
		}		
	}

	@Override
	public String getProjectName()throws ConfigDatabaseException 
	{
		try 
		{
			return decoder.getProject(raw);
		} 
		catch (CryptoException e) 
		{
			IFormattedMessage msg= e.getFormattedMessage(context);			
			throw new ConfigDatabaseException(msg, e);
		}				
	}
	
	@Override
	public String getExecutionEnvironmentName() throws ConfigDatabaseException
	{
		try
		{
			return decoder.getExecEnv(raw);
		}
		catch (CryptoException e) 
		{
			IFormattedMessage msg= e.getFormattedMessage(context);			
			throw new ConfigDatabaseException(msg, e);
		}
	}

	@Override
	public String getActivityName() throws ConfigDatabaseException
	{
		try
		{
			return decoder.getActivity(raw);
		}
		catch (CryptoException e) 
		{
			IFormattedMessage msg= e.getFormattedMessage(context);			
			throw new ConfigDatabaseException(msg, e);
		}
	}
}
