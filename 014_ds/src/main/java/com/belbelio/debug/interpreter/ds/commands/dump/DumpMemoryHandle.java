/*
 * Leaf handle for the memory subcommand under a format node. It creates a memory dump command
 * bound to this handle's image format.
 */
package com.belbelio.debug.interpreter.ds.commands.dump;

import com.belbelio.debug.core.interfaces.image.IImageFormat;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.LeafCommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

public class DumpMemoryHandle extends LeafCommandHandle
{
	private final IImageFormat format;

	public DumpMemoryHandle(String canonicalName, ICommandHandle parentHandle, CommandGroup group, IImageFormat format)
	{
		super(canonicalName, parentHandle, group);
		this.format = format;
	}

	@Override
	public IDSCommand getCommand(ParsedCommand pe) throws DSException
	{
		// Append is always false here, so commands built by this handle only create new files.
		return new AbstractDumpMemoryCommand(pe, this, format, false);
	}

	@Override
	public boolean isBuiltin()
	{
		return true;
	}

	@Override
	public String getTextHelp()
	{
		// Returns null, so this handle supplies no help text of its own.
		return null;
	}
}
