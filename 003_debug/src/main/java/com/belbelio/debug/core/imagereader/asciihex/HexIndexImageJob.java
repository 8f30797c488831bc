/*
 * Indexing job that drives a shared AbstractHexParser in two phases. initialise checks that the
 * file exists, hands the parser its image reader, then initialises it. run does the parse itself.
 * Failures, including OutOfMemoryError, are recorded through recordError instead of being thrown.
 * Length and progress are read from the parser's stream.
 */
package com.belbelio.debug.core.imagereader.asciihex;

import com.belbelio.debug.core.imagereader.AbstractHexParser;
import com.belbelio.debug.core.imagereader.AbstractIndexImageJob;
import com.belbelio.debug.core.imagereader.EmptyFileException;
import com.belbelio.debug.core.imagereader.FileFormatException;
import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.interfaces.image.IImageReader;
import com.belbelio.debug.core.interfaces.image.IJob;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.text.IMessage;

import java.io.File;
import java.io.IOException;

public class HexIndexImageJob extends AbstractIndexImageJob implements IJob
{
	private AbstractHexParser parser;
	
	private File imageFile = null;
	private IImageReader imageReader;

	public HexIndexImageJob(AbstractHexParser parser, File imageFile, IImageReader imageReader)
	{
		this.parser = parser;
		this.imageFile = imageFile;
		this.imageReader = imageReader;
	}


	public IMessage getJobName()
	{
		return Messages.INDEXING;
	}


	/**
	 * Length and progress both come from the parser's stream, so together they give a fraction of
	 * the file read.
	 */
	public long getLength()
	{
		return parser.getStreamLength();
	}


	public long getProgress()
	{
		return parser.getStreamReadingProgress();
	}


	@Override
	public void initialise()
	{		
		// A missing file becomes an ImageReaderException that is recorded like the other failures.
		// The reader is set before initialiseFile runs.
		try
		{
			// check file exists
			if (!imageFile.exists())
				throw new ImageReaderException(Messages.UNABLE_TO_FIND_FILE.format(
								imageFile.getAbsolutePath()));
			
			// give the parser an image reader
			parser.setImageReader(imageReader);
			// initialise it
			parser.initialiseFile(imageFile);

		}
		catch (OutOfMemoryError e)
		{
			recordError(e);
		}
		catch (IOException e)
		{
			recordError(e);
		}
		catch (ImageReaderException e)
		{
			recordError(e);
		}
	}


	@Override
	public void run()
	{
		try
		{
			// If initialise recorded an error, the parse is skipped, so a failed initialisation is
			// never followed by a parse attempt.
			if (hasErrors())
			{
				return;
			}
			
			// do parse...
			parser.parseFile();
		}
		catch (OutOfMemoryError e)
		{
			recordError(e);
		}
		catch (FileFormatException e)
		{
			recordError(e);
		}
		catch (EmptyFileException e)
		{
			recordError(e);
		}
		catch (IOException e)
		{
			recordError(e);
		}
	}
}
