/*
 * Builds an IAddressInformation summary for one address by asking the connection's address
 * describer for every description of that address and folding them into image, compilation unit,
 * function, source location and offset values. Each description kind fills only its own variable,
 * so if several descriptions of one kind arrive, the last one wins. The function branch also
 * resolves the function's start address and the source location of that start. The offset is the
 * queried address's distance from that start, which AddressInformation later uses to build its
 * "function+offset" text. A function symbol without an address abandons the whole result and
 * returns null.
 */
package com.belbelio.debug.service.address.descriptions;

import com.belbelio.debug.core.engine.sources.SourceFileName;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressDescriber;
import com.belbelio.debug.core.interfaces.addresses.IAddressDescription;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationSearch;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.symbols.ICompilationUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.service.CompilationUnit;
import com.belbelio.debug.service.Function;
import com.belbelio.debug.service.FunctionHelper;
import com.belbelio.debug.service.ICompilationUnit;
import com.belbelio.debug.service.IFunction;
import com.belbelio.debug.service.IImage;
import com.belbelio.debug.service.ISourceLocation;
import com.belbelio.debug.service.SourceFileNameAdapter;
import com.belbelio.debug.service.SourceLocation;

import java.util.Collections;
import java.util.List;

/**
 * This class acts as a simple adapter layer to convert the
 * IAddressDescription interface into its IAddressInformation
 * equivalent.
 */
public class AddressDescriptionAdapter
{	
    /**
     * Adapts the address descriptions of an address into its IAddressInformation
     * equivalent.
     * 
     * @param address The address to describe.
     * @param context The symbol context to use.
     * @return The additional address information, or {@code null} if a function
     * symbol has no address.
     * @throws DebugException on error.
     */
    public static IAddressInformation adaptIAddressDescription(IAddress address,
                                                               ISymbolContext context) throws DebugException
    {
        IImage image = null;
        ICompilationUnit compilationUnit = null;
        IFunction function = null;
        ISourceLocation source = null;
        // Stays zero unless a FUNCTION description with a symbol is seen, so an address outside
        // any known function reports offset 0.
        Long offset = 0L;
        
        IAddressDescriber describer = context.getConnection().getAddressDescriber();
        // An empty list leaves every slot null, giving a result that carries only the address and
        // offset 0.
        List<IAddressDescription> descriptions = describer.getAllAddressDescriptions(address);

        for (IAddressDescription desc : descriptions)
        {
            // Description kinds without a case here are skipped.
            switch (desc.getLocationKind())
            {
                case SOURCE:
                {
                    // A later SOURCE description replaces an earlier one.
                    source = new com.belbelio.debug.service.SourceLocation(desc.getPos());
                    break;
                }
                case FUNCTION:
                {
                    ISymbol funcSymbol = desc.getSymbol();
                    if (funcSymbol != null)
                    {                        
                        String fullyQualifiedName = FunctionHelper.getFullyQualifiedName(funcSymbol);
                        String typedName = FunctionHelper.getTypedName(funcSymbol, context);
                        IAddress funcAddress = SymbolUtil.getAddress(funcSymbol, context);
                        
                        // Returning here discards any image, compilation unit or source already
                        // gathered, so callers such as BreakpointAdapter must cope with a null
                        // result.
                        if (funcAddress == null)
                        {
                            return null;
                        }
                                                                        
                        ISourceLocationSearch locater = context.getConnection().getSourceLocationSearch();
                        // The lookup uses the function's start address rather than the queried
                        // address, so funcLoc marks where the function begins.
                        List<com.belbelio.debug.core.interfaces.sources.ISourceLocation> locs = locater.findSourceLocationsByAddress(funcAddress, null);

                        com.belbelio.debug.service.ISourceLocation funcLoc = null;
                        // Only the first matching source location is kept; with none found, the
                        // Function gets a null location.
                        if (locs != null && locs.size() > 0)
                        {
                            ISourcePosition pos = locs.get(0).getSourcePosition();
                            funcLoc = new com.belbelio.debug.service.SourceLocation(pos);
                        }
                                        
                        boolean isInlined = funcSymbol.getKind() == SymbolKinds.INLINED_FUNCTION;                                      
                        
                        List<IAddressRange> ranges = null;
                        // Substituting an empty list means Function is never given a null range
                        // list.
                        if (funcSymbol.getProperties().hasRanges())
                        {
                            ranges = funcSymbol.getProperties().getRanges();
                        }
                        else
                        {
                            ranges = Collections.emptyList();
                        }
                                        
                        function = new Function(desc.getName(), fullyQualifiedName, typedName, 
                                                funcLoc, funcAddress, ranges, isInlined);
                        
                        // For example, a queried address of 0x8010 inside a function starting at
                        // 0x8000 gives an offset of 0x10.
                        offset = address.offsetFrom(funcAddress);
                    }
                    break;
                }
                case COMPILATION_UNIT:
                {
                    ISymbol compSym = desc.getSymbol();
                    if (compSym != null)
                    {
                        // The compilation unit is built from the symbol name for any symbol kind;
                        // only true compilation unit symbols get the extra details below.
                        SourceFileName sf = new SourceFileName(compSym.getName());
                        SourceFileNameAdapter sfna = new SourceFileNameAdapter(sf);
                        CompilationUnit cu = new CompilationUnit(sfna);
                        compilationUnit = cu;

                        // Only compilation unit symbols carry directory, producer and language
                        if (compSym.getKind() == SymbolKinds.COMPILATION_UNIT)
                        {
                            ICompilationUnitSymbol compUnit = compSym.asCompilationUnitSymbol();
                            
                            if (compUnit.hasCompilationDirectory())
                            {
                                // The directory is added to the same SourceFileName object that
                                // the adapter created above wraps.
                                sf.add(compUnit.getCompilationDirectory());
                            }
                            
                            if (compUnit.hasProducer())
                            {
                                cu.setProducer(compUnit.getProducer());
                            }
                            
                            if (compUnit.hasLanguage())
                            {
                                cu.setLanguage(compUnit.getLanguage());
                            }
                        }
                                       
                    }
                    break;
                }
                case IMAGE:
                {
                    String imageName = desc.getName();
                    // The description reports uncertainty, while IImage reports confidence, so the
                    // flag is inverted.
                    boolean confident = ! desc.isUncertain();
                    
                    // The anonymous IImage captures the two locals above, fixing its name and
                    // confidence at creation time.
                    image = new IImage()
                    {
                        @Override
                        public String getName()
                        {
                            return imageName;
                        }
                        
                        @Override
                        public boolean isConfident()
                        {
                            return confident;
                        }
                    };
                }
            }
        }
        
        // Any slot that no description filled is passed on as null.
        return new AddressInformation(address, offset, image, compilationUnit, function, source);
    }
}
