package com.belbelio.debug.core.imagereader.nelf.dwarf.demand;

import com.belbelio.debug.core.engine.symbols.ScopedSymbolContext;
import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfBuffer;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfException;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfParser;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfSection;
import com.belbelio.debug.core.imagereader.nelf.dwarf.info.Abbreviation;
import com.belbelio.debug.core.imagereader.nelf.dwarf.info.DwarfTagParser;
import com.belbelio.debug.core.imagereader.nelf.dwarf.info.HeaderInfo;
import com.belbelio.debug.core.imagereader.nelf.dwarf.symbols.DwarfSymbolFactory;
import com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.OperationCancelledException;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.IParameterSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProvider;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolPropertyKey;
import com.belbelio.util.HexNumberHelper;
import com.belbelio.util.Tuple;
import com.belbelio.util.tree.BulkAllocationRedBlackTree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * DWARF demand loading parser.  In order to speed up the parsing of DWARF data, the parser will stop when it reaches the first top-level tag.
 *
 * <p>This class overrides the {@link DwarfTagParser} methods to fix up symbol references on demand.
 */
public class DwarfDemandLoadParser extends DwarfTagParser
{
  /**
   * Create DWARF demand load parser.
   *
   * @param parser DWARF parser.
   * @param context Symbol context.
   * @param dwarfSections DWARF sections.
   * @param factory Symbol factory.
   * @param baseAddress Base address.
   * @param allowDwarf4Forms Whether DWARF 4 forms are allowed.
   * @throws IOException Parse error.
   * @throws DebugException General error.
   */
  public DwarfDemandLoadParser(DwarfParser parser, ScopedSymbolContext context, Map<String, DwarfSection> dwarfSections,
                               DwarfSymbolFactory factory, IAddress baseAddress,
                               boolean allowDwarf4Forms) throws IOException, DebugException
  {
    super(parser, context, dwarfSections, factory, baseAddress, allowDwarf4Forms);
  }

  /**
   * Maps DWARF offsets to loaded symbols and to incomplete symbols.
   */
  final BulkAllocationRedBlackTree<ISymbol> symbolMap = new BulkAllocationRedBlackTree<ISymbol>(); 
  /**
   * Keys are section offsets cast to int, so both trees only address offsets that fit in an int.
   */
  final BulkAllocationRedBlackTree<IncompleteSymbol> incompleteSymbols = new BulkAllocationRedBlackTree<IncompleteSymbol>();
  
  /**
   * DWARF .debug_types signature to offset map built from the .debug_types section. 
   */
  final Map<Long, Integer> signatureToOffsetMap = new HashMap<Long, Integer>(); 

  /**
   * Reads only the first DIE at the buffer position and registers it. If it has children, they are
   * handed to a provider instead of being parsed. doDemandLoading is not read here. Any failure is
   * rethrown as a SymbolException naming the absolute offset.
   */
  @Override
  public void parseDebugInfoTable(final IScopeSymbol parentSymbol
                                 ,final int offsetOfSection
                                 ,final DwarfBuffer section  
                                 ,final HeaderInfo info
                                 ,final boolean doDemandLoading) throws DebugException, IOException
  {
    // Captured outside the try so that the error message below can report where parsing began.
    int startOffset = section.position();
    try
    {
      // The dwarf info is based on the offset from the *start* of the entire section,
      // not the offset within this version of the header. Store this value for later.
      int offset = info.getCompileUnitHeader().offsetInSection(startOffset);

      // read the initial tag information
      Tuple<Abbreviation, List<DwarfValue>> tagResult = readTag(info, false);
      // and parse out the symbol       
      Tuple<ISymbol, HeaderInfo> result = processDebuggingInformationEntry(info, parentSymbol, offset, tagResult.ta.tag, tagResult.tb);
      
      ISymbol symbol = result.ta;
      // Registered by section offset before any children exist, so references resolved later can
      // find it here.
      this.symbolMap.put(offset, symbol);
      
      // 1 == DW_CHILDREN_yes
      if (tagResult.ta.hasChildren == 1)
      {
        // Buffer position just past this DIE's attributes, which is where its first child starts,
        // converted to a section offset.
        int endOffset = info.getCompileUnitHeader().offsetInSection(info.getSection().position());
        // By attaching a DwarfSymbolProvider the
        // provider pattern will be used to read the children of this symbol.
        // This parser supports demand loading by stopping immediately
        // after reading the first top-level tag. All children symbols
        // will be loaded later by the provider.
        DwarfSymbolProvider provider = new DwarfSymbolProvider(result.tb, endOffset);
        // From here on the children are read only when first requested; the buffer is left just
        // after the attributes.
        symbol.asScopeSymbol().setProvider(provider);
        
      }
    }
    catch (Exception e)
    {
      // Reports the absolute position. A section at 0x1000 with the DIE at buffer position 0x24
      // gives "0x1024".
      throw new SymbolException(Messages.DWARF_DEMAND_LOADING_ERROR.format(".debug_info"
                                                                          ,"0x" + Long.toHexString(offsetOfSection + startOffset)), e);
    }
  }
  
  
  /**
   * Same as parseDebugInfoTable, but for a type unit. It also records where the unit's type DIE
   * lives so that signature references can find it.
   */
  @Override
  protected void parseDebugTypesTable(final IScopeSymbol parentSymbol
                                     ,final long sectionOffset
                                     ,final long typeSymbolOffset  
                                     ,final long signature  
                                     ,final DwarfBuffer section  
                                     ,final HeaderInfo info
                                     ,final boolean doDemandLoading) throws DebugException, IOException
  {
    int startOffset = section.position();
    try
    {
      // The dwarf info is based on the offset from the *start* of the entire section,
      // not the offset within this version of the header. Store this value for later.
      int offset = info.getCompileUnitHeader().offsetInSection(startOffset);

      // read the initial tag information
      Tuple<Abbreviation, List<DwarfValue>> tagResult = readTag(info, false);
      // and parse out the symbol       
      Tuple<ISymbol, HeaderInfo> result = processDebuggingInformationEntry(info, parentSymbol, offset, tagResult.ta.tag, tagResult.tb);
      
      ISymbol symbol = result.ta;
      this.symbolMap.put(offset, symbol);
      
      // 1 == DW_CHILDREN_yes
      if (tagResult.ta.hasChildren == 1)
      {
        int endOffset = info.getCompileUnitHeader().offsetInSection(info.getSection().position());
        // By attaching a DwarfSymbolProvider the
        // provider pattern will be used to read the children of this symbol.
        // This parser supports demand loading by stopping immediately
        // after reading the first top-level tag. All children symbols
        // will be loaded later by the provider.
        DwarfSymbolProvider provider = new DwarfSymbolProvider(result.tb, endOffset);
        symbol.asScopeSymbol().setProvider(provider);
      }
      
      // Offset of the type symbol relative to the start of the header
      int typeOffset = (int) (info.header.startOffset + typeSymbolOffset);
      // Must be recorded before the signature is looked up in setTypeSignatureReferenceProperty,
      // which otherwise falls back to the void symbol.
      this.signatureToOffsetMap.put(signature, typeOffset);
    }
    catch (Exception e)
    {
      throw new SymbolException(Messages.DWARF_DEMAND_LOADING_ERROR.format(".debug_info"
                                                                          ,"0x" + Long.toHexString(sectionOffset + startOffset)), e);
    }
  }
  
  
  /**
   * Unresolved definition.
   */
  final Map<Integer, UnresolvedDefinition> unresolvedDefinitions = new HashMap<Integer, UnresolvedDefinition>();

  /**
   * Unresolved symbol definition.
   */
  class UnresolvedDefinition
  {
    /**
     * The referenced symbol at specified DWARF offset.
     */
    private final long offset;

    /**
     * Symbols to be re-linked.
     */
    private List<ISymbol> symbols;

    /**
     * Create unresolved definition.
     *
     * @param definitionOffset Unresolved definition DWARF offset.
     */
    UnresolvedDefinition(long definitionOffset)
    {
      this.offset = definitionOffset;
      // The instance registers itself, so callers need not keep it. The key is the offset
      // truncated to int.
      DwarfDemandLoadParser.this.unresolvedDefinitions.put((int) definitionOffset, this);
    }

    /**
     * Add symbol to list of symbols that should reference this definition once resolved.
     *
     * @param symbol Symbol to re-link.
     * @throws DebugException Symbol not found.
     */
    void addSymbol(ISymbol symbol) throws DebugException
    {
      if (this.symbols == null && symbol.getProperties().hasDefinitions())
      {
        this.symbols = symbol.getProperties().getDefinitions();
      }
      else if (this.symbols == null)
      {
        this.symbols = new ArrayList<ISymbol>();
      }

      this.symbols.add(symbol);
    }

    /**
     * Connect all symbols referencing the symbol at this offset with the referenced symbol.
     *
     * @throws DebugException General error.
     */
    void resolve() throws DebugException
    {
      // Precondition: the symbol at this offset must already be in symbolMap, otherwise the next
      // line throws.
      ISymbol symbol = DwarfDemandLoadParser.this.symbolMap.get((int) this.offset);
      if (symbol.getProperties().hasDefinitions())
      {
        // Appends to the target's existing list rather than replacing it, so definitions linked
        // earlier are kept.
        symbol.getProperties().getDefinitions().addAll(this.symbols);
      }
      else
      {
        symbol.getProperties().setDefinitions(this.symbols);
      }

      // Once linked, later references to this offset find the target in symbolMap and take the
      // direct path in setDefinitionReferenceProperty.
      DwarfDemandLoadParser.this.unresolvedDefinitions.remove((int) this.offset);
    }
  }

  
  /**
   * @see com.belbelio.debug.core.interfaces.symbols.ISymbolProvider
   */
  class DwarfSymbolProvider implements ISymbolProvider
  {
    /**
     * startOffset is the section offset of the parent's first child. info supplies the buffer,
     * header and monitor used by every read.
     */
    private final int startOffset;
    private final HeaderInfo info;

    DwarfSymbolProvider(HeaderInfo info, int startOffset)
    {
      this.startOffset = startOffset;
      this.info = info;
    }

    /**
     * Reads each direct child of parentSymbol as an IncompleteSymbol, skipping over grandchildren,
     * and reports whether any child was found. Cancellation is checked once per child. Read errors
     * become a DwarfException naming startOffset.
     */
    @Override
    public boolean provideChildren(final IScopeSymbol parentSymbol) throws DebugException
    {
      if (log.isDebugEnabled())
      {
        log.debug("Providing children symbols at offset 0x" + Long.toHexString(this.startOffset));
      }

      int count = 0;

      try
      {
        // Turns a section offset back into a buffer position, the reverse of offsetInSection. The
        // shared buffer may have been moved by other reads since this provider was created.
        this.info.getSection().position(this.startOffset - this.info.getCompileUnitHeader().seekAdjustment);

        List<ISymbol> symbols = new ArrayList<ISymbol>();
        DwarfBuffer buffer = this.info.getSection();

        while (buffer.hasMore())
        {
          if (this.info.getMonitor().isCancelled())
          {
            throw new OperationCancelledException();
          }

          // read the initial tag and its attributes
          int offset = buffer.position();
          Tuple<Abbreviation, List<DwarfValue>> result = readTag(this.info, false);
          // A null tag ends this parent's sibling list.
          if (result == null)
          {
            break;
          }

          int offsetInSection = this.info.getCompileUnitHeader().offsetInSection(offset);
          int endOffset = this.info.getCompileUnitHeader().offsetInSection(this.info.getSection().position());

          // endOffset is just past this child's attributes, where its own children would start.
          final IncompleteSymbol symbol = new IncompleteSymbol(this.info, parentSymbol, result.ta, offsetInSection, endOffset, DwarfDemandLoadParser.this);

          symbols.add(symbol);
          ++count;

          // advance to next DIE (sibling DIE or null terminator)
          int siblingOffset = 0;
          // 1 == DW_CHILDREN_yes
          if (result.ta.hasChildren == 1)
          {
            // 17 == DW_TAG_compile_unit
            if (result.ta.tag == 17)
            {
              // A compile unit with children ends the scan; it is still kept as an incomplete
              // symbol.
              break;
            }

            // Zero when the DIE has no sibling attribute.
            siblingOffset = sibling(result.tb);
            // Only a forward reference is followed. Zero or a backward value falls through to the
            // full walk, so the reader cannot move back.
            if (siblingOffset > this.info.getCompileUnitHeader().offsetInSection(offset))
            {
              // we have the Sibling DIE reference so we can skip directly to that
              // DIE and ignore the contents of the previous DIE
              buffer.position(siblingOffset - this.info.getCompileUnitHeader().seekAdjustment);
            }
            else
            {
              // we do not have a sibling attribute so we must follow children
              // of this child DIE and its children until we have reached the end
              // of this DIE sibling (null tag)
              skipToSibling(this.info.getSection(), this.info);
            }
          }
        }

        // fetch the properties of each child symbol now
        for (ISymbol s : symbols)
        {
          s.getProperties();
        }
      }
      catch (IOException e)
      {
        throw new DwarfException(Messages.DWARF_PARSING_ERROR.format(".debug_info", Long.toHexString(this.startOffset)), e); 
      }

      // False when the parent's first entry is already the null terminator.
      return (count > 0);
    }

    /**
     * Consumes tags up to and including the null entry that closes the current list, recursing
     * into each tag that has children. Recursion depth follows the DIE nesting depth.
     */
    protected void skipToSibling(final DwarfBuffer section, final HeaderInfo info) throws ImageReaderException, AddressFormatException, IOException
    {
      Tuple<Abbreviation, List<DwarfValue>> result = null;
      do
      {
        result = readTag(info, true);
        // 1 == DW_CHILDREN_yes
        if (result != null && result.ta.hasChildren == 1)
        {
          skipToSibling(section, info);
        }
      } while (result != null);
    }

    @Override
    public String toString()
    {
      return("DWARF Symbol Provider(offset=0x" + Long.toHexString(this.startOffset) + ")");
    }

    /**
     * Retrieve the value of the sibling attribute if present.
     * @param values Values.
     * @return The sibling reference value, or zero if not present.
     */
    private int sibling(List<DwarfValue> values)
    {
      for (DwarfValue value : values)
      {
        // 1 == DW_AT_sibling
        if (value.getName() == 1)
        {
          // Taken from the first sibling attribute found. It is a section offset, which the caller
          // compares and adjusts as such.
          return value.getReference();
        }
      }
      return 0;
    }
  }

  /**
   * Definition links are stored on the target symbol, not on the referring one. Values that are
   * not references are ignored.
   */
  @Override
  protected void setDefinitionReferenceProperty(ISymbol symbol, DwarfValue value) throws PropertyException, DebugException
  {
    if (value.isReference())
    {
      long reference = value.getReference();
      ISymbol referencedSymbol = this.symbolMap.get((int) reference);

      if (null == referencedSymbol) // not yet encountered
      {
        // All referrers to one offset that is not yet loaded share a single queue entry.
        UnresolvedDefinition unresolvedDefinition = this.unresolvedDefinitions.get((int) reference);

        if (unresolvedDefinition == null)
        {
          // The constructor adds it to unresolvedDefinitions.
          unresolvedDefinition = new UnresolvedDefinition(reference);
        }

        unresolvedDefinition.addSymbol(symbol);
      }
      else
      {
        List<ISymbol> definitions;
        if (referencedSymbol.getProperties().hasDefinitions())
        {
          definitions = referencedSymbol.getProperties().getDefinitions();
        }
        else
        {
          definitions = new ArrayList<ISymbol>();
        }

        definitions.add(symbol);

        // Set even when the list already existed, so that a freshly created list gets attached.
        referencedSymbol.getProperties().setDefinitions(definitions);
      }
    }
  }
  
  
  /**
   * A target that is not yet loaded is stood in for by an UnresolvedSymbol, which rewrites this
   * property once the target is resolved.
   */
  @Override
  protected void setReferenceProperty(ISymbol symbol, SymbolPropertyKey<ISymbol> property, DwarfValue value) throws PropertyException, DebugException
  {
    if (value.isReference())
    {
      long reference = value.getReference();
      ISymbol referencedSymbol = this.symbolMap.get((int) reference);
      
      if (null == referencedSymbol) // not yet encountered
      {
        ISymbol unresolvedSymbol = new UnresolvedSymbol(this, symbol, property, reference);
        symbol.getProperties().setProperty(property, unresolvedSymbol);
      }
      else
      {
        symbol.getProperties().setProperty(property, referencedSymbol);
      }
    }
  }

  /**
   * Same pattern for parameter references; a loaded target is converted with asParameterSymbol.
   */
  @Override
  protected void setReferenceParameterProperty(ISymbol symbol, SymbolPropertyKey<IParameterSymbol> property, DwarfValue value) throws PropertyException, DebugException
  {
    if (value.isReference())
    {
      long reference = value.getReference();
      ISymbol referencedSymbol = this.symbolMap.get((int) reference);

      if (null == referencedSymbol) // not yet encountered
      {
        IParameterSymbol unresolvedSymbol = new UnresolvedParameterSymbol(symbol, property, reference, this);
        symbol.getProperties().setProperty(property, unresolvedSymbol);
      }
      else
      {
        symbol.getProperties().setProperty(property, referencedSymbol.asParameterSymbol());
      }
    }
  }
  
  /**
   * Offset references follow the same pattern. A signature reference is handed to the parser
   * instead.
   */
  @Override
  protected void setTypeReferenceProperty(ISymbol symbol, SymbolPropertyKey<ITypeSymbol> property, DwarfValue value) throws PropertyException, DebugException
  {
    if (value.isReference())
    {
      long reference = value.getReference();
      ISymbol referencedSymbol = this.symbolMap.get((int) reference);
      
      if (null == referencedSymbol) // not yet encountered
      {
        ITypeSymbol unresolvedSymbol = new UnresolvedTypeSymbol(symbol, property, reference, this);
        symbol.getProperties().setProperty(property, unresolvedSymbol);
      }
      else
      {
        symbol.getProperties().setProperty(property, referencedSymbol.asTypeSymbol());
      }
    }
    else if (value.isSignature())
    {
      long signature = value.getSignature();
      this.parser.addDebugTypeProperty(symbol, property, signature);
    }
  }
  
  /**
   * Signatures resolve only through signatureToOffsetMap, which parseDebugTypesTable fills. An
   * unknown signature becomes the void type, and only the first one per parser is logged.
   */
  @Override
  public void setTypeSignatureReferenceProperty(ISymbol symbol, SymbolPropertyKey<ITypeSymbol> property, long signature) throws PropertyException, DebugException
  {
    ITypeSymbol result;
    Integer offset = this.signatureToOffsetMap.get(signature);
    
    if (offset == null)
    {
      if (!warnedOnUnresolvedTypeSignature)
      {
        log.warn(Messages.UNKNOWN_DEBUG_TYPES_SIGNATURE.format(HexNumberHelper.toHexString(signature)));
        warnedOnUnresolvedTypeSignature = true;
      }
      
      result = this.voidSymbol;
    }
    else
    {
      result = new UnresolvedTypeSymbol(symbol, property, offset, this);
    }
      
    symbol.getProperties().setProperty(property, result);
  }
  
  /**
   * Limits the unknown-signature warning to one per parser.
   */
  private boolean warnedOnUnresolvedTypeSignature = false;
  
  // /////////////////////////////////////////////////////////////////////////////
  // - Demand loading methods -
  // /////////////////////////////////////////////////////////////////////////////
  
  /** 
   * Demand load a symbol.
   * 
   * @param offset which symbol to demand load
   * @return the newly loaded symbol
   */
  ISymbol demandLoadSymbol(long offset) throws PropertyException, DebugException
  {   
    // The returned name is unused. Calling it before the symbolMap lookup lets anything it loads
    // be found there.
    ISymbol incompleteSymbol = this.incompleteSymbols.get((int)offset);
    if (incompleteSymbol != null)
    {
      incompleteSymbol.getName();
    }
    
    ISymbol demandLoadedSymbol = this.symbolMap.get((int)offset);
   
    // check the symbolMap to see if this offset has already been loaded
    if (demandLoadedSymbol == null)
    { 
      // did not find the symbol in the symbol map, so we have to make sure we demand load everything in between 
      // the nearest symbol and the offset requested because
      // otherwise we could re-use offsets from demand loaded symbols to construct incomplete symbols
     
      // find the symbol just prior to the offset
      int lastSymContainer = getPreviousOrZero(this.symbolMap, offset);
      // If nothing precedes the offset, the helper supplies a node with key 0 and a null value.
      int lastKey = this.symbolMap.getKey(lastSymContainer);
      ISymbol lastSymbol = this.symbolMap.getValue(lastSymContainer);
       
      // the next smallest offset is an incomplete symbol
      // load all incomplete symbols in the range lastOffset to offset
      IncompleteSymbol lastIncompleteSymbol;
      int incompleteKey = this.incompleteSymbols.getKey(getPreviousOrZero(this.incompleteSymbols, offset));
      // The nearest incomplete symbol is completed and used instead only when it lies after the
      // nearest loaded one. Setting lastKey to its key ends the loop after one pass.
      while (incompleteKey > lastKey)
      {
        lastIncompleteSymbol = this.incompleteSymbols.get(incompleteKey);
        lastSymbol = lastIncompleteSymbol.completeSymbol();
        lastKey = incompleteKey;
      }
      
      try
      {
        ISymbolProvider provider = lastSymbol.getProperties().getProvider();
        // Removed before the call so this provider cannot be asked for the same children a second
        // time.
        lastSymbol.getProperties().removeProvider();
        provider.provideChildren(lastSymbol.asScopeSymbol());
      }
      catch (Exception e)
      {
        throw new SymbolException(Messages.DWARF_DEMAND_LOADING_ERROR.format(".debug_info"
                                                                            ,"0x" + Long.toHexString(offset)), e);
      }
      
      // the provider has updated the symbolMap, so look the offset up again
      demandLoadedSymbol = demandLoadSymbol(offset);
      
      return demandLoadedSymbol;
    }
        
    return demandLoadedSymbol;
  }
  
  
  /**
   * Returns the node lookupPreviousNode finds for offset. When there is none, a new node with key
   * 0 and a null value is allocated and returned instead of -1.
   */
  private <T> int getPreviousOrZero(BulkAllocationRedBlackTree<T> map, long offset)
  {
    int previousNode = map.lookupPreviousNode((int)offset);
    if (previousNode == -1)
    {
      return map.allocateNewNode(0, null);
    }
    else
    {
      return previousNode;
    }
  }
}
