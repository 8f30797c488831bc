/*
 * Holds one ELF symbol-table entry in read-only fields, keeping binding, section, type and
 * visibility as strings. The lowest bit of the value serves as the Arm Thumb marker. isThumb
 * reports that bit for any symbol, while getValueAsAddress clears it only for code symbols.
 */
package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.image.elf.IElfSymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.AddressARM32Virtual;
import com.belbelio.util.Platform;

public class ELFSymbol implements IElfSymbol
{
	/**
	 * Type strings; getValueAsAddress compares type against TYPE_CODE.
	 */
	public static final String TYPE_FILE = "File";
	public static final String TYPE_SECT = "Sect";
	public static final String TYPE_DATA = "Data";
	public static final String TYPE_CODE = "Code";
	
    private final int symbolNumber;
    private final String symbolName;
    private final long value;
    private final String bind;
    private final String sec;
    private final String type;
    private final String vis;
    private final long size;
    private final boolean is64bit;
    
    /**
     * Constructor
     */
    public ELFSymbol(final int symbolNumber, final String symbolName, final long value, final String bind, final String sec, final String type, 
    		final String vis, final long size, boolean is64bit)
    {
        this.symbolNumber = symbolNumber;
        this.symbolName = symbolName;
        this.value = value;
        this.bind = bind;
        this.sec = sec;
        this.type = type;
        this.vis = vis;
        this.size = size;
        this.is64bit = is64bit;
    }
 
    
    /**
     * @return symbol table index of this symbol
     */
    public int getSymbolNumber()
    {
        return symbolNumber;
    }
    
    /**
     * @return String for symbol name
     */
    public String getSymbolName()
    {
    	return symbolName;
    }
    
    /**
     * @return true if this symbol addresses Arm Thumb code
     */
    public boolean isThumb()
    {
    	boolean thumb = false;
        long value = getValue();
    	// Bit 0 alone decides, whatever the symbol type; for example, 0x8001 is Thumb and 0x8000
    	// is not.
    	if ((value & 1) == 1)
    		thumb = true;
    	return thumb;
    }
    
    /**
     * @return address for symbol
     */
    public IAddress getValueAsAddress() throws AddressFormatException
    {
        long value = getValue();
        // Only code symbols lose the marker bit: a code symbol at 0x8001 yields address 0x8000,
        // while a data symbol at 0x8001 keeps it.
        if (TYPE_CODE.equals(type) && (value & 1) == 1) 
            value -= 1;
    	// A 32-bit virtual address is built whatever the value of is64bit.
    	return new AddressARM32Virtual(value);
    }
    
    /**
     * @return value of this symbol
     */
    public long getValue()
    {
        return value;
    }
    
    public String getBind()
    {
        return bind;
    }
    
	public String getSec() {
		return sec;
	}
    
	public String getType() {
		return type;
	}
	
	public String getVis() {
		return vis;
	}
    
    public long getSize()
    {
        return size;
    }
    
	public boolean is64Bit() {
		return is64bit;
	}
    
    
    @Override
    public String toString()
    {
    	// Fields are comma-separated in constructor order and ended by the platform line
    	// separator: number, name, value in decimal, bind, section, type, visibility and size.
    	return new StringBuilder(String.valueOf(symbolNumber))
    	.append(",").append(symbolName)
    	.append(",").append(value)
    	.append(",").append(bind)
    	.append(",").append(sec)
    	.append(",").append(type)
    	.append(",").append(vis)
    	.append(",").append(size)
    	.append(Platform.LS).toString();
    }
}
