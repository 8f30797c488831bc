package com.belbelio.debug.interpreter.ds.commands.list;

import java.io.File;

/**
 * A range of lines of a host source file, as printed by "list", so that the next "list" can go on
 * from it. A single location is a range of one line.
 */
public class ListFileDetails
{
	private final File file;
	private final int firstLine;
	private final int lastLine;

	public ListFileDetails(File file, int firstLine, int lastLine)
	{
		this.file = file;
		this.firstLine = firstLine;
		this.lastLine = lastLine;
	}

	public File getFile()
	{
		return file;
	}

	public int getFirstLine()
	{
		return firstLine;
	}

	public int getLastLine()
	{
		return lastLine;
	}
}
