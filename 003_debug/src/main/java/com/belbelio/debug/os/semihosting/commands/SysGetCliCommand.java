package com.belbelio.debug.os.semihosting.commands;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageControl;
import com.belbelio.debug.core.interfaces.image.IImageInformation;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.ISemihostingMarshaller;
import com.belbelio.debug.os.semihosting.RuntimeParametersControl;
import com.belbelio.debug.os.semihosting.SemihostingServer;

/**
 * Handle the return of command line argument information
 *
 */
public class SysGetCliCommand extends AbstractSemihostingCommand
{
	private static final Log log = LogFactory.getLog(SysGetCliCommand.class);
	
	/**
	 * Constructor
	 * 
	 * @param connection Debug connection
	 */
	public SysGetCliCommand(IConnection connection)
	{
		super(connection);
	}

	@Override
	public void execute(IExecutionContext execContext,
			ISemihostingMarshaller marshaller,
			SemihostingServer semihostingServer) throws DebugException
	{
		log.debug("Semihosting sysgetcli execute");
		
		// Two words: the target buffer address and the buffer length in bytes.
		long[] parameters = marshaller.getParameters(execContext, 2);
		
		IAddress bufferAddr = createAddress(execContext, parameters[0]);
		long bufferLen = parameters[1];
		
		String cli = getCLI(execContext);
		
		// One byte of the buffer is always left spare. A 10-byte buffer accepts at most 9
		// characters, and a length of 0 or less always fails. The count is in characters, not
		// encoded bytes.
		if (cli.length() > (bufferLen - 1)) {
			log.debug("Buffer not big enough to get the cli arguments");
			marshaller.setResult(execContext, -1);
			return;
		} else {
			marshaller.writeResult(execContext, bufferAddr, cli);
			
			if (log.isDebugEnabled()) {
				log.debug("Got the CLI : " + cli);
			}
				
			marshaller.setResult(execContext, 0);
		}
	}
	
	/**
	 * Complete the command line argument which is the download image path and the 
	 * user defined arguments.
	 * 
	 * @param context Execution context
	 * @return Full command line arguments
	 * @throws DebugException Error getting the image name
	 */
	private String getCLI(IExecutionContext context) throws DebugException {
		String image = getImageName(connection);
		String args = connection.getRuntimeParametersControl().getProperty(context, RuntimeParametersControl.SEMIHOSTING_ARGS);
		
		// With no matching image, only the arguments are returned; otherwise the image name and
		// arguments are joined by one space.
		return (image == null ? args : String.format("%s %s", image, args));
	}
	
	/**
	 * Get the name of the executing image file.
	 * 
	 * @param connection Debug connection
	 * @return The name of the executing image file
	 * @throws DebugException Error getting the name of the operating system image.
	 */
	private String getImageName(IConnection connection) throws DebugException {
		IImageControl control = connection.getImageControl();
		IAddress entryPoint = control.getEntryPoint();
		
		// Without an entry point no image can be matched, so the command line falls back to the
		// arguments alone.
		if (entryPoint == null) {
			return null;
		}
		
		// The first image whose entry point equals the connection's entry point supplies the name.
		// Images without an entry point are skipped.
		for (final IImageInformation image : control.getImages()) {
			final IAddress entry = image.getEntryPoint();
			if (entry != null) {
				if(entry.equals(entryPoint)) {
					return image.getFileName();
				}
			}
		}
		
		return null;
	}
}
