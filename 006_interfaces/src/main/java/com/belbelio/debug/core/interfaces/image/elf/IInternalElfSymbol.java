package com.belbelio.debug.core.interfaces.image.elf;

import com.belbelio.debug.core.interfaces.image.ImageReaderException;

public interface IInternalElfSymbol {
     /**
      * Binding values from the upper four bits of st_info. The LOOS to HIOS and LOPROC to HIPRC
      * ranges are inclusive.
      */
     int
          STB_LOCAL      = 0,       /** Local symbol */
          STB_GLOBAL     = 1,
          STB_WEAK       = 2,
          STB_LOOS       = 10,
          STB_HIOS       = 12,
          STB_LOPROC     = 13,
          STB_HIPRC      = 15;

     /**
      * Type values from the low four bits of st_info. For example, info 0x12 gives binding 1
      * (GLOBAL) and type 2 (FUNC).
      */
     int
          STT_NOTYPE     = 0,       /** Symbol type is unspecified */
          STT_OBJECT     = 1,       /** Symbol is a data object */
          STT_FUNC       = 2,       /** Symbol is a code object */
          STT_SECTION    = 3,       /** Symbol is associated with a section */
          STT_FILE       = 4,       /** Symbol's name is file name */
          STT_COMMON     = 5,       /** Symbol is a common data object */
          STT_TLS        = 6,
          STT_LOOS       = 10,      /** Start of OS-specific */
          STT_HIOS       = 12,      /** End of OS_specific */
          STT_LOPROC     = 13,      /** Start of processor-specific */
          STT_HIPROC     = 15;      /** End of processor-specific */

     /**
      * Visibility values from the low two bits of st_other.
      */
     int
          STV_DEFAULT  = 0,         /** Default symbol visibility rules */
          STV_INTERNAL = 1,         /** Processor specific hidden class */
          STV_HIDDEN   = 2,         /** Sym unavailable in other modules */
          STV_PROTECTED= 3;         /** Not preemptible, not exported */

	 /**
	  * Indices from SHN_LORESERVE to SHN_HIRESERVE are special markers, not real section numbers.
	  */
	 int
	      SHN_UNDEF     = 0,          /** Undefined section */
	      SHN_LORESERVE = 0xff00,   /** Start of reserved indices */
	      SHN_LOPROC    = 0xff00,   /** Start of processor-specific */
	      SHN_HIPROC    = 0xff1f,   /** End of processor-specific */
	      SHN_ABS       = 0xfff1,   /** Associated symbol is absolute */
	      SHN_COMMON    = 0xfff2,   /** Associated symbol is common */
	      SHN_HIRESERVE = 0xffff;   /** End of reserved indices */

	/**
	 * Get the name index within its string table.
	 *
	 * @return the name index of the symbol
	 */
	long getName();

	long getValue();
	long getSize();
	/**
	 * Held as short so that an unsigned ELF byte from 0 to 255 stays positive.
	 */
	short getInfo();
	short getOther();
	int getSectionHeaderIndex();
	int getType();
	int getBinding();
	int getVisibility();
	IElfSymbol createSymbol(IElfSymbolTable symbolTable) throws ImageReaderException;

	boolean isUnrelocated();}
