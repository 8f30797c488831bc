package com.belbelio.debug.core.imagereader;

import com.belbelio.debug.core.interfaces.image.IJob;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;

import java.util.ArrayList;
import java.util.List;

/**
 * Job for indexing image.
 */
public abstract class AbstractIndexImageJob implements IJob
{

	/**
	 * Errors accumulate for the job's lifetime, and getErrors hands out this same list.
	 */
	private List<ImageReaderException> errors = new ArrayList<ImageReaderException>();

	/**
	 * @see com.belbelio.debug.core.interfaces.image.IJob#hasErrors()
	 */
	public boolean hasErrors()
	{
		return !errors.isEmpty();
	}

	/**
	 * @see com.belbelio.debug.core.interfaces.image.IJob#getErrors()
	 */
	public List<ImageReaderException> getErrors() {
		return errors;
	}

	/**
	 * 'Records' an error in an image
	 * 
	 * This method takes the given throwable parameter and adds it to the
	 * list a of errors associated with this job.
	 * 
	 * @param rootCause The cause of the error
	 */
	protected void recordError(Throwable rootCause)
	{
		// ImageReaderExceptions are stored as they are. Any other throwable is wrapped with the
		// generic indexing message and kept as the cause.
		if(rootCause instanceof ImageReaderException)
		{
			errors.add((ImageReaderException)rootCause);
		}
		else
		{
			errors.add(new ImageReaderException(Messages.INDEXING_ERROR, rootCause));
		}
		
	}
}
