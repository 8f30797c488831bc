/*
 * Command-tree node for one image format: it is named after the format's CLI name and owns memory
 * and value leaf handles bound to that same format. Invoking the node itself yields a
 * DumpFormatCommand, which only reports a missing argument.
 */
package com.belbelio.debug.interpreter.ds.commands.dump;

import com.belbelio.debug.core.interfaces.image.IImageFormat;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ParentCommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

public class DumpFormatHandle extends ParentCommandHandle
{
	private static final String DUMP_MEMORY = "memory";
	private static final String DUMP_VALUE = "value";

	public DumpFormatHandle(IImageFormat format, ICommandHandle parentHandle, CommandGroup group)
	{
		// The node's command name comes from the format, so each format registered under dump gets
		// its own subcommand.
		super(format.getCliName(), parentHandle, group);
		// Both children use this node as their parent and are always placed in the FILES group,
		// whatever group this node was given.
		factory.addCommand(new DumpMemoryHandle(DUMP_MEMORY, this, CommandGroup.FILES, format));
		factory.addCommand(new DumpValueHandle(DUMP_VALUE, this, CommandGroup.FILES, format));
	}

	@Override
	public IDSCommand getCommand(ParsedCommand pe) throws DSException
	{
		return new DumpFormatCommand(pe, this);
	}

}
