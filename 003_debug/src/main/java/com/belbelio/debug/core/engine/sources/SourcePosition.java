/*
 * Holds a file, line and column, ordered by file name, then line, then column, with equality
 * defined by that same order. The static helpers hash and compare any ISourcePosition by the same
 * fields, so other implementations can be handled without this class.
 */
package com.belbelio.debug.core.engine.sources;

import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * A simple implementation of the ISourcePosition.
 *
 */

public class SourcePosition implements ISourcePosition, Comparable<ISourcePosition> {
	
	private final ISourceFileName fileName;
	private final int line;
	private final int column;
	
	public SourcePosition(@NonNull ISourceFileName fileName, int line, int column) {
		this.fileName = fileName;
		this.line = line;
		this.column = column;
	}
		
	@Override
	public int getColumn() {
		return this.column;
	}

	@Override
	public int getLine() {
		return this.line;
	}

	@Override
	public ISourceFileName getSourceFile() {
		return this.fileName;
	}

	@Override
	public int compareTo(ISourcePosition position) {
		int result = this.fileName.compareTo(position.getSourceFile());
		if (result == 0)
		{
			result = this.line - position.getLine();
			if (result == 0)
			{
				result = this.column - position.getColumn();
			}
		}
		return result;
	}
	
	@Override
	public boolean equals(Object object)
	{
		if (object instanceof ISourcePosition)
		{
			ISourcePosition position = (ISourcePosition) object;
			// Equality goes through compareTo, so this matches any ISourcePosition with the same
			// file, line and column.
			if (compareTo(position) == 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return fileName.hashCode() ^ this.line ^ this.column;
	}
	
	@Override
	public String toString()
	{
		return new StringBuilder("File name: ").
				append(fileName.getFullPathName()).append(", Line: ").
				append(this.line).append(", Column: ").append(this.column).toString();
	}
	
    public static int hashCode(ISourcePosition ps) 
    {
        return ps.getSourceFile().hashCode() ^ ps.getLine() ^ ps.getColumn();
    }
    
    public static boolean equals(ISourcePosition ps1, ISourcePosition ps2) 
    {
        // Two nulls count as equal, while exactly one null counts as unequal.
        if (ps1==null && ps2==null)   { return true; }
        if (ps1==null && ps2!=null)   { return false; }
        if (ps2==null && ps1!=null)   { return false; }
        if ( ps1.getSourceFile().equals(ps2.getSourceFile()) )
        {
            if ( ps1.getLine() == ps2.getLine() &&
                 ps1.getColumn() == ps2.getColumn())
            {
                return true;
            }
            return false;
        }
        return false;
    }

}
