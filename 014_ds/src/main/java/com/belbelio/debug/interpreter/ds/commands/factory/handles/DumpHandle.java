package com.belbelio.debug.interpreter.ds.commands.factory.handles;

import com.belbelio.debug.core.interfaces.image.IImageFormat;
import com.belbelio.debug.core.interfaces.image.ImageFormat;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.dump.DumpCommand;
import com.belbelio.debug.interpreter.ds.commands.dump.DumpFormatHandle;
import com.belbelio.debug.interpreter.ds.commands.dump.DumpMemoryHandle;
import com.belbelio.debug.interpreter.ds.commands.dump.DumpValueHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ParentCommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * Command for dumping image formats
 */
public class DumpHandle extends ParentCommandHandle
{
	/**
	 * These names follow the CLI names of the image formats, so they change whenever ImageFormat
	 * does.
	 */
	static final String DUMP_BINARY = ImageFormat.BINARY.getCliName();
	static final String DUMP_IHEX = ImageFormat.IHEX.getCliName();
	static final String DUMP_SREC = ImageFormat.SREC.getCliName();
	static final String DUMP_VHX = ImageFormat.VHX.getCliName();
	static final String DUMP_ELF = ImageFormat.ELF.getCliName();
	static final String DUMP_ELF64 = ImageFormat.ELF64.getCliName();

	// @formatter:off
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Default Dump sub-commands
	 */
	static final String DUMP_MEMORY = "memory";
	static final String DUMP_VALUE = "value";

	////////////////////////////////////////////////////////////////////////////
	// @formatter:on


	/**
	 * Construct the handle to produce the correct dump command object
	 * 
	 * @param aName
	 *            The name of the command to handle
	 * @param aParent
	 *            The parent command higher up the command tree
	 * @param aGroup
	 *            The group the command is registered under
	 */
	public DumpHandle(String aName, ICommandHandle aParent, CommandGroup aGroup)
	{
		super(aName, aParent, aGroup);

		// One child per image format, so adding a value to ImageFormat adds a dump sub-command
		// with no change here.
		for (IImageFormat format : ImageFormat.values())
		{
			factory.addCommand(new DumpFormatHandle(format, this, CommandGroup.FILES));
		}

		// Memory and value are registered after the per-format children and are both given BINARY
		// as their image format.
		factory.addCommand(new DumpMemoryHandle(DUMP_MEMORY, this, CommandGroup.FILES, ImageFormat.BINARY));//$NON-NLS-1$
		factory.addCommand(new DumpValueHandle(DUMP_VALUE, this, CommandGroup.FILES, ImageFormat.BINARY));//$NON-NLS-1$
	}


	/**
	 * Construct the correct dump command object - resulting in the parsing of
	 * command arguments given by the command object
	 * 
	 * @param aCommand
	 *            Contains all the command arguments passed with the dump
	 *            command
	 * @return The dump command object
	 * @exception DSException
	 *                If the command arguments cannot be parsed
	 */
	@Override
	public IDSCommand getCommand(ParsedCommand aCommand) throws DSException
	{
		// DumpCommand parses the arguments itself, and any DSException it raises passes straight
		// through.
		return new DumpCommand(aCommand, this);
	}

}
