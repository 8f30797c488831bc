/*
 * Holds one description of an address: either a source position of kind SOURCE, or a name, kind,
 * optional symbol and uncertainty flag. equals compares by content against any IAddressDescription
 * through its getters, choosing the fields by kind, and hashCode mixes the kind, name, position
 * and flag.
 */
package com.belbelio.debug.core.engine.addresses;

import com.belbelio.debug.core.interfaces.addresses.IAddressDescription;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;

public class AddressDescription implements IAddressDescription
{

    final private String name;
    final private ISourcePosition pos;
    final private AddressDescriptionKind locationKind;
    final private boolean uncertain; 
    private IAddressRangeSymbol symbol;

    /**
     * Source form: name and symbol stay null, and the description is never uncertain.
     */
    public AddressDescription(ISourcePosition pos)
    {
        name = null;
        this.pos = pos;
        locationKind = AddressDescriptionKind.SOURCE;
        uncertain = false;
    }
    
    
    /**
     * Named form used for FUNCTION, COMPILATION_UNIT, IMAGE and UNKNOWN; pos is always null here.
     * In AddressDescriber, uncertain is true only for an image taken from an unloaded library.
     */
    public AddressDescription(String name, AddressDescriptionKind locationKind, IAddressRangeSymbol symbol, boolean uncertain)
    {
        this.locationKind = locationKind;
        this.name = name;
        this.uncertain = uncertain;
        this.symbol = symbol;
        pos = null;
    }

    @Override
    public AddressDescriptionKind getLocationKind()
    {
        return this.locationKind;
    }

    @Override
    public ISourcePosition getPos()
    {
        return this.pos;
    }

    @Override
    public String getName()
    {
        return this.name;
    }

    @Override
    public boolean isUncertain()
    {
        return this.uncertain;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null)
        {
            return false;
        }
        if (o instanceof IAddressDescription)
        {
            IAddressDescription addr = (IAddressDescription) o;
            // Kinds must match first; the fields compared after that depend on the kind, so SOURCE
            // ignores name and symbol while the named kinds ignore pos.
            if (addr.getLocationKind() != locationKind)
            {
                return false;
            }
            switch (locationKind)
            {
            case SOURCE:
                if (!pos.equals(addr.getPos()))
                {
                    return false;
                }
                if (uncertain != addr.isUncertain())
                {
                    return false;
                }
                return true;
            case FUNCTION:
            case COMPILATION_UNIT:
            case IMAGE:
                if (!name.equals(addr.getName()))
                {
                    return false;
                }
                
                // A null symbol equals only another null symbol.
                if (symbol == null)
                {
                    if (addr.getSymbol() != null)
                    {
                        return false;
                    }
                }
                else
                {
                    if (!symbol.equals(addr.getSymbol()))
                    {
                        return false;
                    }
                }
                if (uncertain != addr.isUncertain())
                {
                    return false;
                }
                return true;
            // All UNKNOWN descriptions are equal, whatever their other fields hold.
            case UNKNOWN:
                return true;
            default:
                return false;
            }
        }
        return false;
    }

    @Override
    public IAddressRangeSymbol getSymbol()
    {
        return symbol;
    }
    
    @Override
    public int hashCode()
    {
        int result = 0;
        result = locationKind.hashCode();
        // UNKNOWN hashes to its kind alone, in line with equals treating every UNKNOWN as equal.
        if (locationKind == AddressDescriptionKind.UNKNOWN)
        {
            return result;
        }

        // Name and position are each shifted left by 7 and XORed in, and uncertainty flips the
        // lowest bit; the symbol is not mixed in.
        if (name != null)
        {
            result ^= name.hashCode() << 7;
        }
        if (pos != null)
        {
            result ^= pos.hashCode() << 7;
        }
        if (uncertain)
        {
            result ^= 1;
        }
        return result;
    }
}
