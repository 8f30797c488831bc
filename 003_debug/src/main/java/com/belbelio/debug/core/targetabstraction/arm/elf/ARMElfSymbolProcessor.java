/*
 * Builds debugger symbols from an ARM ELF symbol table and records which instruction set and byte
 * order cover each loaded address. processElfSymbol must receive the symbols in table order,
 * because each STT_FILE symbol opens a file scope that holds the local symbols after it.
 * Non-mapping symbols become object symbols, and the ranges of STT_SECTION symbols are gathered
 * onto the open file scope. Mapping symbols are only queued as MappingEntry records.
 * completedSymbols must run last: it adds section-end sentinels, sorts the queue and turns each
 * run into a region-table entry.
 */
package com.belbelio.debug.core.targetabstraction.arm.elf;

import com.belbelio.debug.core.imagereader.nelf.ELFSymbolParser;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.image.elf.IElfFile;
import com.belbelio.debug.core.interfaces.image.elf.IElfSection;
import com.belbelio.debug.core.interfaces.image.elf.IElfSymbolProcessor;
import com.belbelio.debug.core.interfaces.image.elf.IElfSymbolTable;
import com.belbelio.debug.core.interfaces.image.elf.IInternalElfSymbol;
import com.belbelio.debug.core.interfaces.memory.IMemoryAreaTable;
import com.belbelio.debug.core.interfaces.memory.RegionTableProperties;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFactory;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;

import java.util.ArrayList;
import java.util.Collections;

public class ARMElfSymbolProcessor implements IElfSymbolProcessor
{
   /**
    * Sections and byte order are read from this file both while symbols are processed and again in
    * completedSymbols.
    */
   protected final IElfFile inFile;

   /**
    * Load offset added to every symbol value and section address, so each stored address is
    * already relocated.
    */
   protected final IAddress baseAddress;

   /**
    * The first .plt section's address range, or null when there is none; it lets undefined
    * function symbols inside it through and is passed on when function symbols are created.
    */
   private final IAddressRange pltRange;

   /**
    * Scope that receives new symbols: elfSymbolsSymbol at first, replaced by a new file symbol on
    * each STT_FILE, and set back on the next non-local symbol.
    */
   private IScopeSymbol parent;

   /**
    * Stored as the IMAGE property of every region that completedSymbols inserts.
    */
   private IImageSymbol imageSymbol;

   private IScopeSymbol elfSymbolsSymbol;

   /**
    * Filled by processMappingSymbol and completedSymbols, and sorted only once, at the start of
    * region building.
    */
   protected final ArrayList<MappingEntry> mappingEntries;

   /**
    * Ordered by address, then by type, so at one address a SENTINEL (0) sorts before DATA, THUMB,
    * THUMB2EE and ARM; equality and hash ignore byteOrder.
    */
   protected static class MappingEntry implements Comparable<MappingEntry>
   {
      public final IAddress address;
      public final int      type;
      public final ByteOrder byteOrder;


      public MappingEntry(IAddress address, int type, ByteOrder byteOrder)
      {
         this.address = address;
         this.type = type;
         this.byteOrder = byteOrder;
      }

      @Override
      public int compareTo(MappingEntry e)
      {
          int result = this.address.compareTo(e.address);
          if (result == 0)
             return this.type - e.type;
          return result;
      }

      @Override
      public int hashCode()
      {
         // Uses the same two fields as equals, so equal entries hash alike.
         return this.address.hashCode() ^ this.type;
      }

      @Override
      public boolean equals(Object obj)
      {
         if (!(obj instanceof MappingEntry)) return false;
         MappingEntry entry = (MappingEntry)obj;
         if (this.address.equals(entry.address) && this.type == entry.type) return true;
         return false;
      }

      @Override
      public String toString()
      {
         StringBuilder builder = new StringBuilder();
         builder.append(this.address.toString());
         builder.append(" , ");
         builder.append(this.type);
         builder.append(" , ");
         builder.append(this.byteOrder);
         builder.append(" , ");
         return builder.toString();
      }
   }

   /**
    * These type codes double as indexes into instSetMap, so any replacement map needs at least
    * five elements.
    */
   protected static final int SENTINEL      = 0;
   private static final int DATA         = 1;
   private static final int THUMB        = 2;
   private static final int THUMB2EE     = 3;
   private static final int ARM          = 4;
   // ARM specific mapping symbol types, no other type possible currently

   private static final IInstructionSet[] ARM_INST_SETS_MAP = new IInstructionSet[5];
   static {
      ARM_INST_SETS_MAP[SENTINEL]  = null; // sentinel does not map to anything
      ARM_INST_SETS_MAP[DATA]      = ARMInstructionSets.DATA;
      ARM_INST_SETS_MAP[THUMB]     = ARMInstructionSets.THUMB;
      ARM_INST_SETS_MAP[THUMB2EE]  = ARMInstructionSets.THUMB2EE;
      ARM_INST_SETS_MAP[ARM]       = ARMInstructionSets.ARM;
   }

   /**
    * Ranges of sized STT_SECTION symbols seen since the last STT_FILE; null once a non-local
    * symbol has been handled, which stops range collection until the next file symbol.
    */
   private ArrayList<IAddressRange> ranges;

   private final ISymbolFactory factory;

   // this is interchangable with a different map so that a different architecture
   // can be handled
   private final IInstructionSet[] instSetMap;

   /**
    * Uses the ARM map, so region entries get ARM, Thumb, ThumbEE or data instruction sets.
    */
   public ARMElfSymbolProcessor(IConnection connection, IElfFile inFile,
         IAddress baseAddress, IElfSection symbolSection,
         IImageSymbol imageSymbol, IScopeSymbol elfSymbolsSymbol)
         throws DebugException
   {
      this(connection, inFile, baseAddress, symbolSection, imageSymbol,
         elfSymbolsSymbol, ARM_INST_SETS_MAP);
   }

   /**
    * Subclasses can pass another map indexed by the same type codes. The constructor only scans
    * sections and sizes lists; no symbols are read here.
    */
   protected ARMElfSymbolProcessor(IConnection connection, IElfFile inFile,
         IAddress baseAddress, IElfSection symbolSection,
         IImageSymbol imageSymbol, IScopeSymbol elfSymbolsSymbol,
         IInstructionSet[] instSetMap) throws DebugException
   {
      this.inFile = inFile;
      this.baseAddress = baseAddress;
      this.imageSymbol = imageSymbol;
      this.elfSymbolsSymbol = elfSymbolsSymbol;
      this.parent = elfSymbolsSymbol;

      this.instSetMap = instSetMap;

      IAddressRange pltRange = null;
      for (IElfSection checkSection : inFile.getSections())
      {
         // Only the first section named .plt is used, thanks to the break.
         if (checkSection.name().equals(".plt"))
         {
            pltRange =
                  AddressRangeFactory.getAddressRange(baseAddress.addOffset(checkSection.getAddress()),
                        checkSection.getSize());
            break;
         }
      }
      this.pltRange = pltRange;

      int expectedNumberOfMappingSymbols;
      if (symbolSection != null) {
         // Symbol count is section size over entry size, and a third of it is taken as the
         // mapping-symbol guess: 0x1800 bytes of 16-byte entries gives 384 symbols and a capacity
         // of 128. It only sizes the list, which still grows.
         int numberOfSymbols = (int)(symbolSection.getSize() / symbolSection.getEntrySize());
         expectedNumberOfMappingSymbols = numberOfSymbols / 3;
      } else {
         expectedNumberOfMappingSymbols = 0; // can't have mapping symbols with out a symbol table
      }
      this.mappingEntries = new ArrayList<MappingEntry>(expectedNumberOfMappingSymbols);
      this.ranges = new ArrayList<IAddressRange>();

      this.factory = connection.getSymbolController().getSymbolTable().getSymbolFactory();
   }

   public void processElfSymbol(IInternalElfSymbol elfSymbol,
         IElfSymbolTable table) throws DebugException
   {
      // The name serves both to classify the symbol and as the created symbol's name.
      String name = table.getSymbolName(elfSymbol);
      // Bit 0 of a function symbol value marks Thumb code and is cleared to get the address, so
      // 0x8001 becomes base + 0x8000. Other symbols and mapping symbols keep their raw value.
      if (!isMappingSymbolName(name)) {
         // not a mapping symbol, so create a symbol for it
         IAddress elfAddress = this.baseAddress.addOffset(elfSymbol.getType() == IInternalElfSymbol.STT_FUNC
               ? (elfSymbol.getValue() & ~0x1L) : elfSymbol.getValue());
         // skip undefined symbols unless they are functions inside the PLT
         if ((elfSymbol.getSectionHeaderIndex() == IInternalElfSymbol.SHN_UNDEF) && ((pltRange == null) ||
               (elfSymbol.getType() != IInternalElfSymbol.STT_FUNC /*not routine*/)
               || !pltRange.contains(elfAddress)))
         {
            return;
         }

         // A local symbol goes into the open file scope; a non-local one is moved to the ELF
         // symbols scope below.
         IScopeSymbol parentVal = this.parent;
         // one of the non-file symbols, therefore should be created
         // in the .ELF$SYMBOLS scope
         if (elfSymbol.getBinding() != IInternalElfSymbol.STB_LOCAL)
         {
            // The first non-local symbol flushes the file scope's collected ranges onto it; with
            // ranges then null, later non-local symbols skip this.
            if (parentVal != this.imageSymbol && this.ranges != null) {
               parentVal.getProperties().setRanges(
                     this.ranges);
               this.ranges.trimToSize();
            }
            this.ranges = null;
            this.parent = this.elfSymbolsSymbol;
            parentVal = this.parent;
         }

         // Symbol types other than these five create nothing.
         switch (elfSymbol.getType()){
            case IInternalElfSymbol.STT_NOTYPE:
               ELFSymbolParser.createObjectSymbol(this.factory, parentVal,
                     elfAddress, SymbolKinds.OBJECT, name,
                     elfSymbol, null);
               break;
            case IInternalElfSymbol.STT_OBJECT:
               ELFSymbolParser.createObjectSymbol(this.factory, parentVal,
                     elfAddress, SymbolKinds.DATA_OBJECT, name,
                     elfSymbol, null);
               break;
            case IInternalElfSymbol.STT_FUNC:
               ELFSymbolParser.createObjectSymbol(this.factory, parentVal,
                     elfAddress, SymbolKinds.CODE_OBJECT, name,
                     elfSymbol, this.pltRange);
               break;
            case IInternalElfSymbol.STT_SECTION:
               // Zero-size section symbols still get a symbol but add no range.
               if (elfSymbol.getSize() > 0) {
                  if (this.ranges != null) {
                     IAddressRange range = AddressRangeFactory.getAddressRange(elfAddress, elfSymbol.getSize());
                     this.ranges.add(range);
                  }
               }
               ELFSymbolParser.createObjectSymbol(this.factory, parentVal,
                     elfAddress, SymbolKinds.SECTION, name,
                     elfSymbol, null);
               break;
            case IInternalElfSymbol.STT_FILE:
               // Hands the previous file's ranges to its scope; when the parent is the ELF symbols
               // scope there is no file scope to receive them.
               if (parentVal != this.elfSymbolsSymbol) {
                  if (this.ranges != null) {
                     parentVal.getProperties().setRanges(
                           this.ranges);
                     this.ranges.trimToSize();
                  }
               }
               // Each file scope starts a new list, so ranges are never shared between files.
               this.ranges = new ArrayList<IAddressRange>(1);
               // The new file symbol sits under the ELF symbols scope and becomes the parent for
               // the local symbols that follow.
               this.parent = ELFSymbolParser.createFileSymbol(this.factory, this.elfSymbolsSymbol,
                     56, name, elfSymbol);
               break;
         }

      } else
         processMappingSymbol(elfSymbol, name);
   }

   public void completedSymbols(IConnection connection)
         throws DebugException
   {
      IElfSection[] sections = this.inFile.getSections();

      for (IElfSection section : sections) {
          long type = section.getType();
          // mark the end of each allocated SHT_PROGBITS or SHT_NOBITS section with a sentinel entry
         if ((type == IElfSection.SHT_PROGBITS || type == 8 /*SHT_NOBITS*/) && ((section.getFlags() & IElfSection.SHF_ALLOC) == IElfSection.SHF_ALLOC)) {
            // The sentinel sits at the first address past the section: address 0x8000 and size
            // 0x200 give base + 0x8200.
            long addr = section.getAddress() + section.getSize();
            this.mappingEntries.add(new MappingEntry(this.baseAddress.addOffset(addr), ARMElfSymbolProcessor.SENTINEL, this.inFile.getByteOrder()));
         }
      }

      // no mapping entries have been collected so this does not need to be processed
      if (this.mappingEntries.size() == 0) {
         // Without any entries, no region is inserted.
         return;
      }

       // Sorting puts runs in address order, with a sentinel ahead of a same-address mapping
       // entry.
       Collections.sort(this.mappingEntries);

      // lastEntry marks the start of the run being built.
      MappingEntry lastEntry = this.mappingEntries.get(0);

      IMemoryAreaTable<RegionTableProperties> regionTable = connection.getMemoryContext().getRegionTable();
      for (int i=1; i<this.mappingEntries.size(); i++)
      {
         MappingEntry entry = this.mappingEntries.get(i);
         // Entries of the run's own type are skipped, so "$a" at 0x8000 then "$a" at 0x8040 give
         // one ARM region.
         if (lastEntry.type != entry.type) {
            // A sentinel at the very address where the run starts does not end it.
            if (!lastEntry.address.equals(entry.address) || (entry.type != SENTINEL)) {
               // A run that starts at a sentinel gets no region, so gaps between sections stay
               // unmapped.
               if (lastEntry.type == SENTINEL) {
                  // cycle around, sentinel marks end of region
                  lastEntry = entry;
               } else {
                  // skip regions of zero length
                  if (entry.address.compareTo(lastEntry.address) > 0) {
                     // The region ends one byte before the next entry: "$a" at 0x8000 and "$t" at
                     // 0x8100 give ARM over 0x8000 to 0x80FF. Equal addresses with different types
                     // give no region, and the later type starts the next run.
                     IAddressRange range = AddressRangeFactory.getAddressRange(lastEntry.address, entry.address.addOffset(-1l /*region ends just before the next entry*/));
                     RegionTableProperties properties = new RegionTableProperties();
                     properties.setProperty(RegionTableProperties.IMAGE, this.imageSymbol);
                     properties.setProperty(RegionTableProperties.INSTRUCTION_SET, this.instSetMap[lastEntry.type]);
                     properties.setProperty(RegionTableProperties.BYTE_ORDER, lastEntry.byteOrder);
                     regionTable.insert(range, properties);
                  }
                  lastEntry = entry;
               }
            }
         }
      }

   }

   /**
    * Only '$d', '$a' and '$t' queue entries; other recognised mapping names add nothing but still
    * create no ordinary symbol. Values stay raw, with bit 0 not cleared.
    */
   protected void processMappingSymbol(IInternalElfSymbol symbol, String name) throws DebugException {
      switch (name.charAt(1))
      {
      case 'd':
         // do not process data mapping symbols in non-alloc sections
         IElfSection[] sections = this.inFile.getSections();
         int shindex = symbol.getSectionHeaderIndex();
         // Section indexes at or above the section count, such as special indexes, are skipped
         // along with non-allocated sections.
         if ((shindex >= sections.length) || ((sections[shindex].getFlags() & IElfSection.SHF_ALLOC) == 0))
            return;
         this.mappingEntries.add(new MappingEntry(this.baseAddress.addOffset(symbol.getValue()), DATA, this.inFile.getByteOrder()));
         break;
      case 'a':
         this.mappingEntries.add(new MappingEntry(this.baseAddress.addOffset(symbol.getValue()), ARM, this.inFile.getByteOrder()));
         break;
      case 't':
           int instSet;
            // Names beginning "$t.x" select Thumb2EE; "$t" and any other "$t" suffix select Thumb.
            if (name.length() >= 4 && name.charAt(2) == '.'
                && name.charAt(3) == 'x')
            {
               instSet = THUMB2EE;
            } else
            {
               instSet = THUMB;
            }
            this.mappingEntries.add(new MappingEntry(this.baseAddress.addOffset(symbol.getValue()), instSet, this.inFile.getByteOrder()));
            break;
      }
   }

   /**
    * Only the first two characters are checked: "$d" and "$a.foo" match, while "$x" and a lone "$"
    * do not.
    */
   protected boolean isMappingSymbolName(String name)
   {
      if (name.length() > 1 && name.charAt(0) == '$')
         switch (name.charAt(1))
         {
            case 'a':
            case 'b':
            case 'd':
            case 'f':
            case 'm':
            case 'p':
            case 't':
               return true;
         }
      return false;
   }
}
