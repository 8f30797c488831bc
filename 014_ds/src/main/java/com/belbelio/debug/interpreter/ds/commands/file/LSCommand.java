package com.belbelio.debug.interpreter.ds.commands.file;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This command lists files and folders.
 */
public class LSCommand extends AbstractDSCommand {

	/**
	 * Set by validate. It is "" when no argument is given. It is also the text shown in the "no
	 * such file" error, so the message echoes the argument as typed rather than the resolved path.
	 */
	String directory;
	
	/**
	 * Simple class to contain various inode type definitions
	 */
	private static class InodeType {
		static String FILE = "f";
		static String DIR = "d";
		static String OTHER = "-";
	}
	
	/**
	 * Simple class to contain various inode permissions flags
	 */
	private static class InodePerms {
		static String EXECUTE = "x";
		static String READ = "r";
		static String WRITE = "w";
		static String NONE = "-";
	}
	
	/**
	 * A Base constructor for LSCommand.
	 * 
	 * @param pc the parsed command representing this command.
	 * @param handle a command handle for communication with the command shell.
	 */
	public LSCommand(ParsedCommand pc, ICommandHandle handle) {
		super(pc, handle);
	}
	
	/**
	 * Gets the list of files/folders in this directory. If the argument points to a file
	 * a list containing only that file is returned. If the path does not exist or cannot
	 * be accessed, an error is added to the result and an IllegalArgumentException is thrown.
	 * 
	 * @param dir The directory we want to list the files for.
	 * @return A list of files/folders for the directory passed
	 */
	private List<File> getFiles(File dir) {
		
		// Check that the path exists and is accessible
		if(!dir.exists() 
				|| (dir.isDirectory() && !dir.canExecute())
				|| (dir.isFile() && !dir.canRead())) {
			// The error must be added before the throw, because execute only returns the result
			// and never reads the exception.
			getCommandResult().addError(new DSException(Messages.NO_SUCH_FILE_OR_DIR.format(directory)));
			// This exception has no message. It only tells execute to stop and return the result,
			// which already holds the error.
			throw new IllegalArgumentException();
		}
		
		// If we were passed a file just return that file
		if(dir.isFile()) {
			return Collections.singletonList(dir);
		}
		
		// List the contents of the directory; listFiles() gives null if it cannot be read
		File[] contents = dir.listFiles();
		if(contents == null) {
			return Collections.emptyList();
		}
		// The order is whatever listFiles() returns, which File does not guarantee. The output is
		// not sorted.
		return Arrays.asList(contents);
	}
	
	@Override
	public ICommandResult execute(IConnection context,
			IExecutionContext execContext, DSInternalState state) throws DebugException {

		File dir = state.parsePath(directory);
		
		List<File> children = null;
		try {
			children = getFiles(dir);
		} catch(IllegalArgumentException e) {
			// If we were unable to get the list of files, just return
			// our result which will contain the error message.
			return getCommandResult();
		}
		
		for(File inode : children) {
			
			// An entry that is neither a directory nor a regular file is listed with "-".
			String type = InodeType.OTHER;
			if(inode.isDirectory()) {
				type = InodeType.DIR;
			} else if(inode.isFile()) {
				type = InodeType.FILE;
			}
			
			// The result is always three characters, in the order execute, read, write. For
			// example, a readable, executable, read-only entry gives "xr-".
			String perms = "";
			if(inode.canExecute()) {
				perms += InodePerms.EXECUTE;
			} else {
				perms += InodePerms.NONE;
			}
			if(inode.canRead()) {
				perms += InodePerms.READ;
			} else {
				perms += InodePerms.NONE;
			}
			if(inode.canWrite()) {
				perms += InodePerms.WRITE;
			} else {
				perms += InodePerms.NONE;
			}
			
			getCommandResult().addInfo(Messages.LS_DIRECTORY.format(type, perms, inode.getName()));
			
		}
		
		// The working directory is printed after the listing, even when the directory is empty.
		getCommandResult().addInfo(Messages.WORKING_DIRECTORY.format(state.getCurrentWorkingDirectory()));
		
		return getCommandResult();
		
	}

	@Override
	public void validate(IConnection context) throws DSException {
		
		List<Parameter> params = getParameters();
		List<Parameter> opts = getOptions();
		
		// Exactly one parameter wins even if options are also present. The multiple-argument error
		// fires only when neither count is exactly one. For example, one parameter plus two
		// options uses the parameter without error.
		if(params.size() == 1) {
			// Priority is given to parameters over flags i.e. if we get a parameter, use that.
			directory = params.get(0).getValue();
		} else if(opts.size() == 1) {
			directory = opts.get(0).getValue();
		} else if(params.size() > 1 || opts.size() > 1){
			throw new DSException(Messages.MULTIPLE_UNSUPPORTED_PARAMETERS);
		} else {
			// If we got no parameters use an empty path.
			directory = "";
		}
		
	}

}
