package com.belbelio.debug.core.engine.breakpoints;

import com.belbelio.debug.core.engine.expreval.VariableAddressResolver;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointResolutionException;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nonnull;

/**
 * Helper class for managing a watchpoint location.
 */
public class UserWatchpointLocation implements IUserBreakpointLocation
{
    /**
     * breakKind decides which fields are meaningful. VARIABLE uses varName and compUnit and leaves
     * rawAddresses null. RAW_ADDRESS uses rawAddresses and lengthInBits and leaves varName and
     * compUnit null.
     */
    private final UserBreakpointLocationKind breakKind;  // The address location kind for this breakpoint
    private String varName;                              // A variable name, in case this was set as a variable
    private String compUnit;                             // Non-null, if we're narrowing on a specific compilation unit
    private Set<IAddress> rawAddresses;                  // The raw addresses to watch
    /**
     * For VARIABLE this stays 0 until resolveAddresses runs, so getLengthInBits returns 0 before
     * the first resolution.
     */
    private long lengthInBits;                           // The length of the breakpoint region
    
    /**
     * Construct a watchpoint using a variable name
     * @param varName The name of the variable, cannot be <code>null</code>.
     * @param compUnit The compilation unit, can be <code>null</code>, in which case we
     * should identify a value for any matching variable.
     */
    public UserWatchpointLocation(@Nonnull String varName, String compUnit)
    {
        this.varName = varName;
        this.compUnit = compUnit;
        breakKind = UserBreakpointLocationKind.VARIABLE;
    }
    
    /**
     * Construct a user watchpoint on a custom set of addresses
     * @param rawAddresses The raw addresses to use, cannot be <code>null</code>.
     * @param lengthInBits The length of the watchpoint region
     */
    public UserWatchpointLocation(Set<IAddress> rawAddresses, long lengthInBits)
    {
        breakKind = UserBreakpointLocationKind.RAW_ADDRESS;
        // The caller's set is kept without a copy here, so later changes to it change hashCode and
        // equals for this location.
        this.rawAddresses = rawAddresses;
        this.lengthInBits = lengthInBits;
    }
    
    /*******************************************************************************
     * API from IBreakLocation 
     *******************************************************************************/
    /* (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation#getBreakLocationKind()
     */
    public UserBreakpointLocationKind getBreakLocationKind()
    {
        return breakKind;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation#getFunctionCompUnit()
     */
    public String getFunctionCompUnit()
    {
        return compUnit;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation#getFunctionName()
     */
    public String getFunctionName()
    {
        // For VARIABLE this is the watched variable name, not a function name. For RAW_ADDRESS it
        // is null.
        return varName;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation#getRawAddresses()
     */
    public Set<IAddress> getRawAddresses()
    {
        return rawAddresses;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation#getSourceLocation()
     */
    public ISourcePosition getSourceLocation()
    {
        // There's no source location for watchpoints
        return null;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation#getExpression()
     */
    public String getExpression()
    {
        // There's no expression for watchpoints
        return null;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation#getLengthInBits()
     */
    @Override
    public long getLengthInBits()
    {
        return lengthInBits;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation#resolveAddresses(com.belbelio.debug.core.interfaces.symbols.ISymbolContext)
     */
    @Override
    public Set<IAddress> resolveAddresses(ISymbolContext symbolContext) throws BreakpointResolutionException, DebugException
    {
        switch(breakKind)
        {
            case RAW_ADDRESS:
                // Raw addresses need no symbol lookup and are returned unchanged, with the length
                // given at construction.
                return rawAddresses;
                
            case VARIABLE:
                VariableAddressResolver varResolver = new VariableAddressResolver(symbolContext.getConnection());
                Set<IAddress> resolved = new HashSet<IAddress>();
                String varExpression = null;
                // With a unit the expression is quoted and scoped: unit main.c and variable count
                // give "main.c"::count.
                if (compUnit == null)
                {
                    varExpression = varName;
                }
                else
                {
                    // Have compilation unit - so include that in our expression
                    varExpression = new StringBuilder("\"")
                        .append(compUnit)
                        .append("\"::")
                        .append(varName)
                        .toString();
                }
                // Exactly one address is added. A failed lookup throws out of this method and
                // leaves lengthInBits unchanged.
                resolved.add(varResolver.resolveAddress(symbolContext.getExecutionContext(), varExpression));
                
                // Currently just do 32-bits worth
                lengthInBits = 32;
                
                return resolved;
                
            default:
                // Reached only if a kind is added to UserBreakpointLocationKind without a case
                // here.
                throw new UnsupportedOperationException("Somebody added a new kind of UserBreakpointLocationKind" +
                		"without updating all the switch statements that use it");
        }
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation#getBreakLocationDescription()
     */
    public String getBreakLocationDescription()
    {
        String bpType;
        switch(getBreakLocationKind())
        {
            case RAW_ADDRESS:
                StringBuilder b = new StringBuilder();
                Set<IAddress> rawAddresses = getRawAddresses();
                // A null or empty set does not break, so it falls through to default and is
                // described as "??".
                if (rawAddresses != null && rawAddresses.size() > 0)
                {
                    if (rawAddresses.size() > 1)
                    {
                        String separator = "{";
                        // Sorting makes the text independent of the set's iteration order. For
                        // example, addresses b and a print as "{a, b}". TreeSet needs IAddress
                        // elements that compare, or it throws ClassCastException.
                        SortedSet<IAddress> sorted = new TreeSet<IAddress>();
                        sorted.addAll(rawAddresses);
                        for (IAddress addr: sorted)
                        {
                            b.append(separator);
                            b.append(addr.toString());
                            separator = ", ";
                        }
                        b.append("}");
                        bpType = b.toString();
                        break;
                    }
                    else
                    {
                        b.append(rawAddresses.iterator().next().toString());
                        bpType = b.toString();
                        break;
                    }
                }
                // Drop through if no raw addresses
                
            default:
                bpType = "??";
            break;
            
            // This sits after default, but default ends in break, so VARIABLE never reaches it.
            case VARIABLE:
                bpType = varName;
                break;
        }
        return bpType;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // lengthInBits is left out, as it is in equals, so resolveAddresses changing it does not
        // move the object in a hash set. Two raw locations with the same addresses but different
        // lengths are equal.
        int result = 17;
        
        switch(breakKind)
        {
            case RAW_ADDRESS: 
                result = 31 * result + rawAddresses.hashCode();
                break;
                
            case VARIABLE:  
                result = 31 * result + (compUnit == null ? 0 : compUnit.hashCode());
                result = 31 * result + (varName == null ? 0 : varName.hashCode());
                break;
                
            default: 
                break;
        }
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        
        if (!(obj instanceof UserWatchpointLocation))
        {
            return false;
        }
        
        UserWatchpointLocation wl = (UserWatchpointLocation) obj;
        // Different kinds are never equal, even if the fields happen to match.
        if (wl.getBreakLocationKind() != breakKind)
        {
            return false;
        }
        
        switch(breakKind)
        {
            case RAW_ADDRESS: 
                if (!safeCompare(rawAddresses, wl.rawAddresses))
                {
                    return false;
                }
                break;
                
            case VARIABLE:
                if (!safeCompare(compUnit, wl.compUnit))
                {
                    return false;
                }
                
                if (!safeCompare(varName, wl.varName))
                {
                    return false;
                }
                break;
                
            default:
                return false;
        }
        
        return true;
    }
    
    /**
     * Perform a null safe comparison
     * @param first That object to compare against
     * @param second The other object to check
     * @return <code>true</code> if the two objects are the same
     */
    private boolean safeCompare(Object first, Object second)
    {
        // Two nulls count as equal, so a VARIABLE location with no unit matches another with no
        // unit.
        if (first == null && second == null)
        {
            return true;
        }
        
        if ((second == null) || (first == null))
        {
            return false;
        }
        
        return first.equals(second);
    }
}
