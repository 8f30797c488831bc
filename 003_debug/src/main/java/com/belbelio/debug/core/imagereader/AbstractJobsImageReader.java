package com.belbelio.debug.core.imagereader;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageReader;
import com.belbelio.debug.core.interfaces.image.IJob;
import com.belbelio.debug.core.interfaces.image.ImageProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ImageReader composed of jobs.
 */
public abstract class AbstractJobsImageReader implements IImageReader {

	private final List<IJob> jobs = new ArrayList<IJob>();

	private Iterator<IJob> jobsIterator = null;

        private final IAddress baseAddress;

        private final File file;

	/**
	 * Abstract Jobs Image Reader
	 * 
	 * @param file The file that was loaded in
	 * @param properties The initial set of properties
	 * @throws PropertyException When an error occurs retrieving a property.
	 * @throws DebugException When an error occurs retrieving properties.
	 */
	public AbstractJobsImageReader(File file, ImageProperties properties) throws PropertyException, DebugException
	{
		this.file         = file;

		// Keep refs to common properties
		if(properties.contains(ImageProperties.BASE_ADDRESS))
		{
		    // Stays null when the property is absent, so callers of getBaseAddress must allow for
		    // null.
		    baseAddress = properties.getProperty(ImageProperties.BASE_ADDRESS);
		}
		else
		{
		    baseAddress = null;
		}
	}
	
	/**
	 * Adds a new job 
	 */
	protected void addJob(IJob newJob)
	{
		jobs.add(newJob);
		// A fresh iterator is created after every add, so iteration restarts from the first job.
		// This also avoids failing on a list changed after iteration began.
		jobsIterator = jobs.iterator();
	}

	/**
	 * @see com.belbelio.debug.core.interfaces.image.IImageReader#hasMoreJobs()
	 */
	public boolean hasMoreJobs() {
		// Until a job has been added the iterator is null, so there are no jobs.
		return jobsIterator != null && jobsIterator.hasNext();
	}

	/**
	 * @return the number of jobs added
	 */
	public int jobCount() {
		return jobs.size();
	}

	/**
	 * @see com.belbelio.debug.core.interfaces.image.IImageReader#nextJob()
	 */
	public IJob nextJob() {
		return  jobsIterator.next();
	}

	public IAddress getBaseAddress()
	{
	    return baseAddress;
	}

	/**
	 @return the file
	 */
	public File getFile() {
	    return file;
	}
}
