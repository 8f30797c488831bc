package com.belbelio.debug.core.imagereader.nelf.dwarf;

import com.belbelio.debug.core.engine.sources.SourceLocation;
import com.belbelio.debug.core.engine.sources.SourcePosition;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.util.Platform;

/**
 * Represent a set of suceesive source locations as for a range of addresses
 *
 */
public class DeltaSourceLocation implements ISourceLocation,
		ISourcePosition {


	/*
	 * Key location the deltas are relative to
	 */
	private final SourceLocation keyLoc ;
	/*
	 * Packed representation of:
	 * 		address delta (bits 20 and up),
	 * 		line delta (bits 0-7),
	 * 		column (bits 8-15),
	 * 		break and end flags (bits 16 and 17)
	 * Store as a single entity to minimise storage requirement
	 */
	private final int delta ;
	
	
	
	
	
	/**
	 * The deltas must already be packed in the layout described on the delta field.
	 */
	public DeltaSourceLocation(SourceLocation keyLoc, int deltas) {
		super();
		this.keyLoc = keyLoc;
		this.delta = deltas;
	}




	public DeltaSourceLocation(SourceLocation keyLoc, int addrDelta, int lineDelta, int column, boolean isBreakStmt, boolean isEnd) {
		this.keyLoc = keyLoc ;
		// Only 12 bits remain above bit 19, so the address deltas that survive the round trip are
		// -2048 to 2047.
		int dw = addrDelta << 20;
		// The column is limited to 0-255. Higher bits are dropped by the mask.
		dw |= (column << 8) & COLUMN_MASK; 
		// The line delta is read back as a signed byte, so the usable range is -128 to 127.
		dw |= lineDelta & LINE_MASK;
		if(isBreakStmt)	dw |= BREAK_MASK;
		if (isEnd)	dw |= END_MASK;
		
		this.delta= dw ;
	}




	/* (non-Javadoc)
	 * @see com.belbelio.debug.core.interfaces.sources.ISourceLocation#getImage()
	 */
	public IImageSymbol getImage() {
		return keyLoc.getImage();
	}
	

	
	
	/* (non-Javadoc)
	 * @see com.belbelio.debug.core.interfaces.sources.ISourceLocation#getAddress()
	 */
	public IAddress getAddress() throws AddressFormatException {
		// The arithmetic shift restores the sign. For example, a packed 0xFFF00000 gives an offset
		// of -1.
		return keyLoc.getAddress().addOffset( delta >> 20);		
	}




	/* (non-Javadoc)
	 * @see com.belbelio.debug.core.interfaces.sources.ISourceLocation#getBreakPosition()
	 */
	public boolean getBreakPosition() throws DebugException {
		if ((delta & BREAK_MASK) != 0)	return true;
		return false;
	}




	/* (non-Javadoc)
	 * @see com.belbelio.debug.core.interfaces.sources.ISourceLocation#getLastLocation()
	 */
	public boolean getLastLocation() throws DebugException {
		if ((delta & END_MASK) != 0)	return true;
		return false;
	}



	/* (non-Javadoc)
	 * @see com.belbelio.debug.core.interfaces.sources.ISourceLocation#getSourcePosition()
	 */
	public ISourcePosition getSourcePosition() {
		// This object also serves as its own source position.
		return this;
	}




	/* (non-Javadoc)
	 * @see com.belbelio.debug.core.interfaces.sources.ISourcePosition#getColumn()
	 */
	public int getColumn() {
		return ((delta & COLUMN_MASK) >> 8);
	}






	/* (non-Javadoc)
	 * @see com.belbelio.debug.core.interfaces.sources.ISourcePosition#getLine()
	 */
	public int getLine() {
		// The byte cast sign-extends the stored delta. For example, 0xFE gives -2, so key line 10
		// becomes line 8.
		return (keyLoc.getLine() + (byte)(delta & LINE_MASK));
	}


	/* (non-Javadoc)
	 * @see com.belbelio.debug.core.interfaces.sources.ISourcePosition#getSourceFile()
	 */
	public ISourceFileName getSourceFile() {
		return keyLoc.getSourceFile();
	}



	@Override
	public String toString() {
		// If a DebugException occurs, a partial string is returned with no error shown.
		final String SP = " , ";
		StringBuilder result = new StringBuilder();
		try {
			result.append("Address: ");
			result.append(this.getAddress() == null ? null : this.getAddress().toString());	
			result.append(SP);
			final String imageName = this.getImage().getName() ;
			result.append(imageName);
			result.append(SP);
			result.append("Source pos: ");
			ISourcePosition pos = new SourcePosition(this.getSourceFile(), this.getLine(), this.getColumn());
			result.append(pos.toString());
			result.append(Platform.LS);
		} catch (DebugException e) {
		}
		return result.toString() ;
	}




	/*
	 * Masks for the fields packed into the delta
	 */
	private static final int LINE_MASK = 0x00FF ;
	private static final int COLUMN_MASK = 0xFF00 ;
	/**
	 * Bits 18 and 19 are not used by any field.
	 */
	private static final int BREAK_MASK = 0x00010000 ;
	private static final int END_MASK = 0x00020000 ;
	

}
