package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.image.elf.IElfSymbol;
import com.belbelio.debug.core.interfaces.image.elf.IElfSymbolTable;
import com.belbelio.debug.core.interfaces.image.elf.IInternalElfSymbol;
import com.belbelio.imagereaders.elf.Elf_Sym;

/**
 * An ELF symbol, as described in an ELF (symbol) file.
 * <p>
 * Only ELF readers should create instances of {@code InternalELFSymbol}.
 *
 */
public class InternalELFSymbol implements IInternalElfSymbol {


	private final Elf_Sym symbol;
	private final boolean is64bit;
	private final boolean unrelocated;
	

	/**
	 * Constructs a symbol from a symbol table entry, relocating its value
	 * when the relocator can relocate relative to its section.
	 * <p>
	 * Only ELF readers and relocators should create this class.
	 * 
	 * @param symbol
	 *            The symbol from the ELF symbol table.
	 */
	public InternalELFSymbol(IELFSymbolRelocator relocator, Elf_Sym symbol, boolean is64bit) {
		super();
		this.symbol = symbol;
		this.is64bit = is64bit;

		// Only the low 16 bits are kept, so the index is never negative. For example, a short
		// holding -15 becomes 0xFFF1, which is 65521.
		int index = (symbol.st_shndx & 0xFFFF);
		if (relocator.canRelocateRelativeTo(index)) {
			// The relocated value is written back into the shared Elf_Sym entry. Building a second
			// symbol from the same entry would relocate it again.
			symbol.st_value = relocator.relocateSymbol(symbol.st_value, index);
			this.unrelocated = false;
		}
		else {
			// When the relocator cannot handle this section, the raw st_value from the file is
			// left unchanged.
			this.unrelocated = true;
		}
	}
	

	public long getName() {
		return symbol.st_name;
	}


	public long getValue() {
		return symbol.st_value;
	}


	public long getSize() {
		return symbol.st_size;
	}


	public short getInfo() {
		return symbol.st_info;
	}


	public short getOther() {
		return symbol.st_other;
	}


	public int getSectionHeaderIndex() {
		return symbol.st_shndx & 0xFFFF;
	}


	public int getType() {
		// The type is the low 4 bits of st_info. For example, st_info 0x12 gives type 2.
		return symbol.st_info & 0xF;
	}
	
	
	public int getBinding() {
		// The binding is the bits above bit 3 of st_info. For example, st_info 0x12 gives binding
		// 1.
		return symbol.st_info >> 4 ;
	}

	
	public int getVisibility() {
		// The visibility is the low 2 bits of st_other, so it is always 0 to 3.
		return symbol.st_other & 3;
	}

	public IElfSymbol createSymbol(IElfSymbolTable table) throws ImageReaderException {
		// Every symbol created here gets number 0.
		int number = 0 ; // symbol numbers are not populated
		String name;
		String bind;
		String sec;
		String type;
		String viz;
		
		name = table.getSymbolName(this) ;

		// Binding values other than 0 and 1 get an empty label.
		switch(getBinding())
		{
		case 0:
			bind = "Lc";
			break;
		case 1:
			bind = "Gb";
			break;
		default:
			bind = "";
			break;
		}
		
		sec = Integer.toString(this.getSectionHeaderIndex()) ;

		// Type values above 5 get the same label as type 0.
		switch(getType())
		{
		case 0:
			type = " -- ";
			break;
		case 1:
			type = "Data";
			break;
		case 2:
			type = "Code";
			break;
		case 3:
			type = "Sect";
			break;
		case 4:
			type = "File";
			break;
		case 5:
			type = "COMM";
			break;
		default:
			type = " -- ";
		}
		
		switch(getVisibility())
		{
		case 0:
			viz = "De";
			break;
		case 1:
			viz = "In";
			break;
		case 2:
			viz = "Hi";
			break;
		case 3:
			viz = "Pr";
			break;
		default:
			viz = "";
			break;
		}
		
		// The value passed on is the relocated one whenever the constructor could relocate it.
		return new ELFSymbol(number, name, this.getValue(), bind, sec, type, viz, this.getSize(), this.is64bit ) ;

	}

	public boolean isUnrelocated() {
		return unrelocated;
	}

}
