package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.util.Platform;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects written bytes and passes each complete line to the command result as an unlocalised
 * info message.
 */
public class MessageResultStream extends OutputStream
{
	/**
	 * Buffer to hold information about the message being printed
	 */
	protected StringBuilder	buffer	= new StringBuilder(128);
	
	/**
	 * Flag to indicate that the stream has been closed
	 */
	private boolean			hasBeenClosed;
	
	private ICommandResult	result;
	
	/**
	 * Constructor
	 * 
	 * @param result
	 *            The command result that receives each completed line
	 * @param error
	 *            Unused
	 */
	public MessageResultStream(ICommandResult result, boolean error)
	{
		// hasBeenClosed as false is default initialisation anyway...
		hasBeenClosed = false;
		this.result = result;
	}
	
	@Override
	public void close()
	{
		writeBuffer();
		if (buffer.length() > 0)
		{
			String msg = buffer.toString();
			buffer.setLength(0);
			logMessage(msg);
		}
		hasBeenClosed = true;
	}
	
	/**
	 * Writes the contents of the buffer to the debug results
	 */
	public void writeBuffer()
	{
		int lineEnd = -1;
		// Sends each complete line with its Platform.LS separator removed. Text after the last
		// separator stays buffered until more arrives.
		while ((lineEnd = buffer.indexOf(Platform.LS)) != -1)
		{
			String msg = buffer.substring(0, lineEnd);
			buffer.delete(0, lineEnd + Platform.LS.length());
			logMessage(msg);
		}
	}
	
	protected void logMessage(String msg)
	{
		result.addInfo(new UnlocalisedMessage(msg));
	}
	
	@Override
	public void write(int b) throws IOException
	{
		// Writing after close throws. close itself can be called again.
		if (hasBeenClosed)
		{
			throw new IOException("The stream has been closed"); //$NON-NLS-1$
		}
		// Each byte becomes one char, so multi-byte characters are not rebuilt.
		buffer.append((char) b);
		writeBuffer();
	}
}
