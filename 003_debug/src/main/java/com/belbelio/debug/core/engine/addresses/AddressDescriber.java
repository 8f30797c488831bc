/*
 * Turns a target address into readable descriptions: a source position, the enclosing function, a
 * compilation unit or source file, and the containing image or shared library. Lookups go through
 * the connection's symbol table, trying DWARF symbols first and ELF symbols second. When no
 * function covers an address inside an image, the nearest open-ended code label is used instead.
 * Addresses outside every ELF section are matched against the objects of the dynamic library or OS
 * module control, sorted by base address. getAllAddressDescriptions gathers every level through a
 * shared Container, while the single-result methods each run their own search.
 */
package com.belbelio.debug.core.engine.addresses;

import com.belbelio.debug.core.engine.symbols.SymbolQuality;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressDescriber;
import com.belbelio.debug.core.interfaces.addresses.IAddressDescription;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.IFileLocate;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ICompilationUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicObject;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicObjectControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 *
 * Class for describing addresses.
 *
 *
 */
public class AddressDescriber implements IAddressDescriber
{
    /**
     * Source of the symbol table, the source location search and the dynamic object controls; each
     * method fetches the symbol table again through it instead of keeping a copy.
     */
    private IConnection connection;

    /*
     * Cached search filters
     */
    private static ISymbolFilter COMPILATION_UNIT_FILTER = SymbolFilterFactory.getFilter(SymbolKinds.COMPILATION_UNIT);
    /**
     * Matches DWARF FUNCTION and INLINED_FUNCTION symbols; getFunc and getCompilationUnit search
     * with it first.
     */
    private static ISymbolFilter DWARF_FUNC_FILTER = SymbolFilterFactory.getFilter(new int[] { SymbolKinds.FUNCTION, SymbolKinds.INLINED_FUNCTION });
    /**
     * Matches ELF CODE_OBJECT and OBJECT symbols, so getFunc can still name an address that no
     * DWARF function covers.
     */
    private static ISymbolFilter ELF_FUNC_FILTER = SymbolFilterFactory.getFilter(new int[] { SymbolKinds.CODE_OBJECT, SymbolKinds.OBJECT });
    
    /*
     * Traits to help in finding our functions.
     */
    private final static ISymbolFilter SECTION_FILTER = SymbolFilterFactory.getFilter(SymbolKinds.SECTION);
    /**
     * Start filter for populateDwarf: the most local symbol it accepts is where the walk up the
     * parent links begins, so it accepts exactly the kinds that walk records.
     */
    private final static ISymbolFilter DWARF_SCOPE_FILTER = new ISymbolFilter() {
        @Override
        public boolean returnSymbol(ISymbol symbol) throws DebugException
        {
            switch (symbol.getKind())
            {
            case SymbolKinds.IMAGE:
            case SymbolKinds.COMPILATION_UNIT:
            case SymbolKinds.FUNCTION:
            case SymbolKinds.INLINED_FUNCTION:
                return true;
            default:
                return false;
            }
        }
        @Override
        public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException
        {
            return symbol.findChildSymbols(null);
        }
    };
    
    /**
     * ELF counterpart used by populateElf, accepting images, code objects and FILE symbols; it
     * expands children in the same way as the DWARF filter and differs only in the kinds it
     * accepts.
     */
    private final static ISymbolFilter ELF_SCOPE_FILTER = new ISymbolFilter() {
        @Override
        public boolean returnSymbol(ISymbol symbol) throws DebugException
        {
            switch (symbol.getKind())
            {
            case SymbolKinds.IMAGE:
            case SymbolKinds.CODE_OBJECT:
            case SymbolKinds.FILE:
                return true;
            default:
                return false;
            }
        }
        @Override
        public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException
        {
            return symbol.findChildSymbols(null);
        }
    };
    
    /**
     * convenience type to store 3 symbols being returned
     */
    private final static class Container
    {
        /**
         * Innermost function or code object, or a label found by getLabel when neither exists.
         */
        public IAddressRangeSymbol func = null;
        /**
         * DWARF compilation unit or ELF FILE symbol; typed as an address range symbol so that
         * either kind fits.
         */
        public IAddressRangeSymbol compUnit = null;
        /**
         * Set by whichever walk reaches an IMAGE; the ELF walk replaces a DWARF image if it finds
         * one.
         */
        public IImageSymbol image = null;
        
        /** lets the ELF search be skipped once all three symbols are found */
        public boolean isComplete()
        {
            if ((func != null) && (compUnit != null) && (image != null))
            {
                return true;
            }
            
            return false;
        }
    }
    

    /**
     * Create describer for connection.
     */
    public AddressDescriber(IConnection connection) throws DebugException
    {
        this.connection = connection;
    }
        
    /**
     * Tries the dynamic library control first then the OS module control if that fails.
     */
    @SuppressWarnings("unchecked")
    private IDynamicObjectControl<? extends IDynamicObject, ? extends IFileLocate> getDynControl()
    {
        // Either control may throw when the target lacks that service; both failures are swallowed
        // and null is returned, which every caller checks before use.
        try
        {
            return (IDynamicObjectControl<? extends IDynamicObject, ? extends IFileLocate>) connection.getDynamicLibraryControl();
        }
        catch (DebugException e)
        {
            try
            {
                return (IDynamicObjectControl<? extends IDynamicObject, ? extends IFileLocate>) connection.getOSModuleControl();
            }
            catch (DebugException e1)
            {
            }
        }
        return null;
    }

    @Override
    public IAddressDescription getBestAddressDescription(IAddress address) throws DebugException
    {
        IAddressDescription loc;

        // The first non-null result wins, in the order source position, function, image.
        loc = getSourceLocation(address);

        if (null != loc)
        {
            return loc;
        }
        loc = getFunc(address);
        if (null != loc)
        {
            return loc;
        }
        loc = getImageLocation(address);
        if (null != loc)
        {
            return loc;
        }
        // Reached only when all three searches fail, so this method never returns null; the
        // UNKNOWN result has no name or symbol and is not uncertain.
        return new AddressDescription(null, IAddressDescription.AddressDescriptionKind.UNKNOWN, null, false);
    }

    @Override
    public IAddressDescription getSourceLocation(IAddress address) throws DebugException
    {
        List<ISourceLocation> locs = connection.getSourceLocationSearch().findSourceLocationsByAddress(address, null);
        // Only the first match is used; an empty list gives null so that getBestAddressDescription
        // moves on to the function search.
        if (locs.size() > 0)
        {
            return new AddressDescription(locs.get(0).getSourcePosition());
        }
        return null;
    }

    @Override    
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("SF_SWITCH_FALLTHROUGH")
    public List<IAddressDescription> getAllAddressDescriptions(IAddress address) throws DebugException
    {
        // Entries go in from most to least specific: source first, then function, compilation unit
        // and image.
        ArrayList<IAddressDescription> locations = new ArrayList<IAddressDescription>();
        IAddressDescription loc;

        // presume a very high quality source location is better than any other

        loc = getSourceLocation(address);
        if (loc != null)
        {
            locations.add(loc);
        }

        ISymbolTable symtab = connection.getSymbolController().getSymbolTable();
        
        // An address outside every ELF section range skips the symbol search entirely and gets at
        // most one library description after any source location.
        boolean inImage = inImage(address, symtab);
        if (!inImage)
        {
            // doesn't seem to be in an image
            IDynamicObjectControl<? extends IDynamicObject, ? extends IFileLocate> dynControl = getDynControl();
            if (dynControl != null)
            {
                // checkSolibs may return an uncertain description when the library that would
                // contain the address is not loaded.
                loc = checkSolibs(address, dynControl);
                if (null != loc)
                {
                    locations.add(loc);
                }
            }
            return locations;
        }
        
        Container container = new Container();
        
        // first look in dwarf
        populateDwarf(symtab, address, container);
        
        // populateDwarf runs first; populateElf only fills func and compUnit where they are still
        // null, but an image it reaches replaces the DWARF one.
        if (!container.isComplete())
        {
            // then elf
            populateElf(symtab, address, container);
        }
        
        // we might not have current function
        if ((container.func == null) && (container.image != null) && inImage)
        {
            // fall back to the nearest label
            container.func = getLabel(symtab, address);
        }
        
        // Each field adds one entry only if set, so the list may hold anywhere from zero to four
        // descriptions.
        if (container.func != null)
        {
            locations.add(new AddressDescription(container.func.getName(), IAddressDescription.AddressDescriptionKind.FUNCTION, container.func, false));
        }
        
        if (container.compUnit != null)
        {
            locations.add(new AddressDescription(container.compUnit.getName(), IAddressDescription.AddressDescriptionKind.COMPILATION_UNIT, container.compUnit, false));
        }
        
        if (container.image != null)
        {
            locations.add(new AddressDescription(container.image.getName(), IAddressDescription.AddressDescriptionKind.IMAGE, container.image, false));
        }
        
        return locations;
    }
    
    /**
     * Query dwarf (non-elf) symbol information.
     */
    private void populateDwarf(ISymbolTable symtab, IAddress address, Container container) throws DebugException
    {
        // Starts at the innermost symbol the filter accepts and climbs parent links; the first
        // IMAGE ends the walk, so nothing above it is examined.
        IScopeSymbol s = symtab.getMostLocalScopeSymbol(address, DWARF_SCOPE_FILTER);
        
        while (s != null)
        {
            switch (s.getKind())
            {
            case SymbolKinds.IMAGE:
            {
                container.image = s.asImageSymbol();
                return;
            }
            case SymbolKinds.COMPILATION_UNIT:
            {
                // Unlike func, this has no null check: each compilation unit met on the way up
                // replaces the last, so the one nearest the image wins.
                container.compUnit = s.asCompilationUnitSymbol();
                break;
            }
            case SymbolKinds.FUNCTION:
            case SymbolKinds.INLINED_FUNCTION:
            {
                // keep the most local function found
                if (container.func == null)
                {
                    container.func = s.asFunctionSymbol();
                }
                break;
            }
            // Other kinds are passed over, but the walk still continues to their parents.
            default:
                break;
            }
            
            s = s.getParentSymbol();
        }
    }
    
    /**
     * Query elf symbol information.
     */
    private void populateElf(ISymbolTable symtab, IAddress address, Container container) throws DebugException
    {
        // Same parent walk as populateDwarf, but func and compUnit are only written when still
        // null, keeping any DWARF results.
        IScopeSymbol s = symtab.getMostLocalScopeSymbol(address, ELF_SCOPE_FILTER);
        
        while (s != null)
        {
            switch (s.getKind())
            {
            case SymbolKinds.IMAGE:
            {
                container.image = s.asImageSymbol();
                return;
            }
            case SymbolKinds.CODE_OBJECT:
            {
                if (container.func == null)
                {
                    container.func = s.asCodeObjectSymbol();
                }
                
                if (container.compUnit == null)
                {
                    // The compilation unit comes from a separate most-local FILE lookup at the
                    // same address, cast to an address range symbol.
                    container.compUnit = (IAddressRangeSymbol) symtab.getMostLocalScopeSymbol(address, SymbolFilterFactory.FILE_FILTER);
                }
                break;
            }
            case SymbolKinds.FILE:
            {
                if (container.compUnit == null)
                {
                    container.compUnit = s.asFileSymbol();
                }
                
                if (container.func == null)
                {
                    // Mirror of the code-object case: the function comes from a separate
                    // most-local CODE_OBJECT lookup at the same address.
                    container.func = (IAddressRangeSymbol) symtab.getMostLocalScopeSymbol(address, SymbolFilterFactory.CODE_OBJECT_FILTER);
                }
                break;
            }
            default:
                break;
            }
            
            s = s.getParentSymbol();
        }
    }

    /**
     * 
     * @return true if the supplied address is covered by symbol information (in some image)
     * @throws DebugException
     * @throws PropertyException
     */
    private boolean inImage(IAddress address, ISymbolTable symtab) throws DebugException, PropertyException
    {
        // A null address is reported as outside every image instead of being passed to the symbol
        // table.
        if (address == null)
        {
            return false;
        }
        
        boolean result = false;
        List<IAddressRangeSymbol> sections = symtab.findSymbolsByAddress(address, SymbolFilterFactory.getFilter(SymbolKinds.ELF_SECTION));
        
        for (IAddressRangeSymbol section : sections)
        {
            // Sections without ranges cannot contain the address; the result turns true once any
            // range of any returned section contains it.
            if (!section.hasRanges())
            {
                continue;
            }
            
            for (IAddressRange addressRange : section.getRanges())
            {
                if (addressRange.contains(address))
                {
                    result = true;
                }
            }
        }
        return result;
    }
    
    @Override
    public IAddressDescription getFunc(IAddress currentAddress) throws DebugException
    {
        ISymbolTable symTab = connection.getSymbolController().getSymbolTable();
        
        // first look in dwarf
        IAddressRangeSymbol sym = (IAddressRangeSymbol) symTab.getMostLocalScopeSymbol(currentAddress, DWARF_FUNC_FILTER);

        // The ELF table is searched only when no DWARF function covers the address, so DWARF names
        // take precedence.
        if (sym == null)
        {
            // then elf
            sym = (IAddressRangeSymbol) symTab.getMostLocalScopeSymbol(currentAddress, ELF_FUNC_FILTER);
        }
        
        // we might not have current function
        if ((sym == null) && inImage(currentAddress, symTab))
        {
            // fall back to the nearest label
            sym = getLabel(symTab, currentAddress);
        }
        
        
        // Returns null rather than an UNKNOWN description so that getBestAddressDescription can
        // try the image next.
        if (sym != null)
        {
            return new AddressDescription(sym.getName(), IAddressDescription.AddressDescriptionKind.FUNCTION, sym, false);
        }
        
        return null;
    }
    
    /*
     * Looks for the nearest code object without an end address that starts within the section containing the address.
     */
    private IAddressRangeSymbol getLabel(ISymbolTable symtab, final IAddress currentAddress) throws DebugException
    {
        // Only the first range of the most local section is used, and it must have an end; without
        // a bounded section no label can be placed and null is returned.
        IAddressRangeSymbol section = (IAddressRangeSymbol) symtab.getMostLocalScopeSymbol(currentAddress, SECTION_FILTER);
        
        final IAddressRange sectionRange = getSectionRange(section);
        if (sectionRange == null)
        {
            return null;
        }
        
        // Accepts a code object only if its first range has no end and starts inside the section.
        // With a section covering 0x1000 to 0x2000, an open-ended symbol starting at 0x1800
        // passes, one starting at 0x2400 fails, and any symbol with an end address fails.
        ISymbolFilter filter = new ISymbolFilter() {
            @Override
            public boolean returnSymbol(ISymbol symbol) throws DebugException
            {
                if (!SymbolFilterFactory.CODE_OBJECT_FILTER.returnSymbol(symbol))
                {
                    return false;
                }
                
                IAddressRangeSymbol func = symbol.asAddressRangeSymbol();
                if (!func.hasRanges() || func.getRanges().isEmpty())
                {
                    return false;
                }
                
                // only the first range is considered
                IAddressRange range = func.getRanges().get(0);
                
                if (range.getEnd() != null)
                {
                    return false;
                }
                
                // only the start of the range matters
                if (sectionRange.contains(range.getStart()))
                {
                    return true;
                }
                
                return false;
            }

            @Override
            public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException
            {
                // just search all children
                return symbol.findChildSymbols(null);
            }
        };
        
        // The table supplies the candidates nearest the address among those the filter accepts; an
        // empty result means no label applies.
        List<IAddressRangeSymbol> result = symtab.findNearestSymbolsByAddress(currentAddress, filter);
        if (result.isEmpty())
        {
            // no code object symbol is possible
            return null;
        }
        
        // extra check
        for (IAddressRangeSymbol f : result)
        {
            // If any returned symbol has an end address, no label is returned at all rather than
            // just skipping that symbol.
            if (f.getRanges().get(0).getEnd() != null)
            {
                // found something with an end address, so it is not a label
                return null;
            }
        }
        
        // when there is potential result then prefer quality
        SymbolQuality.sortSymbol(result);
        // After ordering by SymbolQuality, the first of several equally near labels is returned.
        return result.get(0);
    }
    
    /**
     * 
     * @param section
     * @return null or a single address range for supplied section
     * @throws DebugException
     */
    private IAddressRange getSectionRange(IAddressRangeSymbol section) throws DebugException
    {
        // Null covers a missing section, one without ranges, an empty range list and a first range
        // with no end; any ranges after the first are ignored.
        if (section == null)
		{
			return null;
		}
		if (!section.hasRanges())
		{
			return null;
		}
		List<IAddressRange> ranges = section.getRanges();
		if (ranges.isEmpty())
		{
			return null;
		}
		IAddressRange range = ranges.get(0);
		if (range.getEnd() == null)
		{
			return null;
		}
        return range;
    }

    @Override
    public IAddressDescription getImageLocation(IAddress currentAddress) throws DebugException
    {
        // query symbol controller for image name, if it fails then resort to the loaded libraries
        ISymbolTable symtab = connection.getSymbolController().getSymbolTable();
        // An image symbol from the table takes precedence; only without one is a dynamic object
        // control consulted.
        IAddressRangeScopeSymbol image = symtab.getMostLocalScopeSymbol(currentAddress, SymbolFilterFactory.IMAGE_FILTER);
        if (image != null)
        {
            return new AddressDescription(image.getName(), IAddressDescription.AddressDescriptionKind.IMAGE, (IAddressRangeSymbol) image, false);
        }
        
        IDynamicObjectControl<? extends IDynamicObject, ? extends IFileLocate> dynControl = getDynControl();
        if (dynControl == null)
        {
            return null;
        }
        
        return checkSolibs(currentAddress, dynControl);
    }
    
    /**
     * @return: <code>null</code> or <code>IAddressDescription</code> representing solib loaded at <code>currentAddress</code>.
     * 
     * A solib that is not loaded is returned as an uncertain description.
     */
    private IAddressDescription checkSolibs(IAddress currentAddress, @Nonnull IDynamicObjectControl<? extends IDynamicObject, ? extends IFileLocate> dynControl) throws DebugException
    {
        // An inactive control gives null without its objects being listed.
        if (!dynControl.isActive())
        {
            return null;
        }
        
        // The objects are copied into a new list before sorting, so the control's own list keeps
        // its order; the sort is by base address, ascending.
        ArrayList<IDynamicObject> libs = new ArrayList<IDynamicObject>(dynControl.listObjects());
        Collections.sort(libs, new Comparator<IDynamicObject>()
        {
            @Override
            public int compare(IDynamicObject o1, IDynamicObject o2)
            {
                return o1.getBaseAddress().compareTo(o2.getBaseAddress());
            }
        });

        // previousSol is the last solib to have a base address <= the given address
        IDynamicObject previousSol = null;
        // The loop runs one past the end so that the index equal to libs.size() acts as a sentinel
        // and the library with the highest base is also checked. Example: bases 0x1000 and 0x5000
        // with address 0x3000; at i = 1 the base 0x5000 exceeds the address, so the library at
        // 0x1000 is the one tested.
        for (int i = 0; i <= libs.size(); ++i)
        {
            // Reached at the first base above the address or at the sentinel; an empty list, or an
            // address below every base, leaves previousSol null and gives null.
            if (i == libs.size() || libs.get(i).getBaseAddress().compareTo(currentAddress) > 0)
            {
                // end of list
                if (previousSol == null)
                    break;
                
                // A loaded library names the address only if one of its ranges contains it;
                // otherwise the search stops with null, since every later library starts above the
                // address.
                if (previousSol.isLoaded())
                {
                    List<IAddressRange> ranges = previousSol.getRanges();
                    for (IAddressRange range : ranges)
                    {
                        if (range.contains(currentAddress))
                        {
                            return new AddressDescription(previousSol.getName(), IAddressDescription.AddressDescriptionKind.IMAGE, null, false);
                        }
                    }
                    break;
                }
                else
                {
                    // An unloaded library has no ranges to check, so it is reported as uncertain,
                    // chosen by its base address alone.
                    return new AddressDescription(previousSol.getName(), IAddressDescription.AddressDescriptionKind.IMAGE, null, true);
                }
            }
            previousSol = libs.get(i);
        }
        
        return null;
    }
    
    @Override
    public IAddressDescription getCompilationUnit(IAddress address) throws DebugException
    {
        ISymbolTable symTab = connection.getSymbolController().getSymbolTable();
        
        // Only DWARF functions are searched here, so an address covered only by ELF symbols gets
        // null even though populateElf could name a FILE for it.
        IAddressRangeScopeSymbol func = symTab.getMostLocalScopeSymbol(address, DWARF_FUNC_FILTER);
        if (func == null)
        {
            return null;
        }
        
        // The compilation unit is the nearest ancestor of the function that the COMPILATION_UNIT
        // filter accepts.
        ICompilationUnitSymbol compUnit = ((IScopeSymbol)func).findParentSymbol(COMPILATION_UNIT_FILTER).asCompilationUnitSymbol();
        if (compUnit == null)
        {
            return null;
        }
        
        return new AddressDescription(compUnit.getName(), IAddressDescription.AddressDescriptionKind.COMPILATION_UNIT, compUnit, false);
    }

}
