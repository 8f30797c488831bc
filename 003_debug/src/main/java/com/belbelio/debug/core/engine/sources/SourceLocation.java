package com.belbelio.debug.core.engine.sources;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.util.Platform;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Represents a source location within an image of a particular address range.
 * For example, several source locations might be found associated with
 * an inline function within an image.
 */
public class SourceLocation implements ISourceLocation, ISourcePosition
{
    private final IImageSymbol image;
    private final IAddress address;
    private final int columnAndBooleanProps;
    private final ISourceFileName sourceFile;
    private final int line;

    /**
     * The flags sit in bits 18 and 19, above the 16 column bits, so they never overlap. Bits 16
     * and 17 are unused.
     */
    private static final int BREAK_POS_VALUE = 0x1 << 18;
    private static final int LAST_ENTRY_VALUE = 0x1 << 19;

    /**
     * Constructor.
     *
     * @param image the Image from where the source was obtained
     * @param address the address This should be in the format as used by the engine (the "logical"
     *            address - NOT the physical address).  This address does not include the image offset.
     * @param fileName the source file
     * @param line the line number
     * @param column the column number
     * @param breakPosition true if breakable location
     * @param lastEntry true if this is the last location
     * @throws DebugException if there was a problem communicating with the underlying symbol provider
     */
    public SourceLocation(IImageSymbol image, IAddress address, @NonNull ISourceFileName fileName, int line, int column, boolean breakPosition, boolean lastEntry) throws DebugException
    {
        this.image = image;
        this.address = address;
        this.sourceFile = fileName;
        this.line = line;
        int props = 0;
        if (breakPosition)
        {
            props |= BREAK_POS_VALUE;
        }
        if (lastEntry)
        {
            props |= LAST_ENTRY_VALUE;
        }
        // Only the low 16 bits are kept. For example, a column of 70000 reads back as 4464, and -1
        // reads back as 65535.
        short columnShort =(short) column; // We refuse to believe columns greater than 64k
        columnAndBooleanProps = props | (columnShort & 0xffff);
    }

    @Override
    public IAddress getAddress()
    {
        return address;
    }

    @Override
    public IImageSymbol getImage()
    {
        return image;
    }

    @Override
    public ISourcePosition getSourcePosition()
    {
        return this;
    }

	/*
	 * Renders the content of the source location in a human readable form.
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		
		// Output location address
		String separator = " , ";
		String name = null;
		builder.append("Address: ");
		builder.append( (address == null) ? null : address.toString());
		builder.append(separator);
		
		// Image name
		try
		{
			if(image != null) 
			{
				name = image.getName();
				// If the image name cannot be read, the name and its separator are simply left
				// out.
				builder.append(name);
				builder.append(separator);
			}
		}
		catch(DebugException e)
		{
			// Nothing to do
		}
		
		// Source position
		builder.append("Source pos: ");
		builder.append(new SourcePosition(getSourceFile(), getLine(), getColumn()));
		builder.append(Platform.LS);
		return builder.toString();
	}

    @Override
    public boolean getBreakPosition() throws DebugException
    {
        if ((columnAndBooleanProps & BREAK_POS_VALUE) != 0)
        {
            return true;
        }
        return false;
    }

	@Override
	public boolean getLastLocation() throws DebugException
	{
        if ((columnAndBooleanProps & LAST_ENTRY_VALUE) != 0)
		{
			return true;
		}
		return false;
	}

    @Override
    public int getColumn()
    {
        return columnAndBooleanProps & 0xffff;
    }

    @Override
    public int getLine()
    {
        return line;
    }

    @Override
    public ISourceFileName getSourceFile()
    {
        return sourceFile;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality compares only the source position, not the image or address, so any
        // ISourcePosition with the same file, line and column is equal.
        if (obj instanceof ISourcePosition)
        {
            ISourcePosition position = (ISourcePosition)obj;
            return SourcePosition.equals(this, position);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // The hash uses only the source position, matching what equals() compares.
        return SourcePosition.hashCode(this);
    }

}
