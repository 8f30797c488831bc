package com.belbelio.debug.core.engine.breakpoints;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointResolutionException;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Where a user breakpoint is to be set: raw addresses, a source position, a function (optionally
 * in a compilation unit) or a C expression. The addresses are worked out each time the location
 * is resolved, so a breakpoint can follow images as they load and unload.
 */
public class UserBreakpointLocation implements IUserBreakpointLocation
{
    private final UserBreakpointLocationKind breakKind;
    private Set<IAddress> rawAddresses;
    private ISourcePosition sourcePosition;
    private String functionName;
    private String compUnit;
    private String expression;

    /**
     * A breakpoint on a set of addresses.
     */
    public UserBreakpointLocation(Set<IAddress> rawAddresses)
    {
        breakKind = UserBreakpointLocationKind.RAW_ADDRESS;
        this.rawAddresses = rawAddresses;
    }

    /**
     * A breakpoint on a source position.
     */
    public UserBreakpointLocation(ISourcePosition sourcePosition)
    {
        breakKind = UserBreakpointLocationKind.SOURCEPOSITION;
        this.sourcePosition = sourcePosition;
    }

    /**
     * A breakpoint on a function.
     * @param functionName the function name
     * @param compUnit the compilation unit to look in, or null for any
     */
    public UserBreakpointLocation(String functionName, String compUnit)
    {
        breakKind = UserBreakpointLocationKind.FUNCTION;
        this.functionName = functionName;
        this.compUnit = compUnit;
    }

    /**
     * A breakpoint on the address that a C expression evaluates to.
     */
    public UserBreakpointLocation(String expression)
    {
        breakKind = UserBreakpointLocationKind.EXPRESSION;
        this.expression = expression;
    }

    @Override
    public UserBreakpointLocationKind getBreakLocationKind()
    {
        return breakKind;
    }

    @Override
    public Set<IAddress> getRawAddresses()
    {
        return rawAddresses;
    }

    @Override
    public ISourcePosition getSourceLocation()
    {
        return sourcePosition;
    }

    @Override
    public String getFunctionName()
    {
        return functionName;
    }

    @Override
    public String getFunctionCompUnit()
    {
        return compUnit;
    }

    @Override
    public String getExpression()
    {
        return expression;
    }

    @Override
    public long getLengthInBits()
    {
        return 0;
    }

    /**
     * Throws BreakpointResolutionException when the location gives no address.
     */
    @Override
    public Set<IAddress> resolveAddresses(ISymbolContext symbolContext) throws DebugException
    {
        IConnection connection = symbolContext.getConnection();
        Set<IAddress> addresses;
        switch (breakKind)
        {
            case RAW_ADDRESS:
                addresses = rawAddresses;
                break;
            case SOURCEPOSITION:
                addresses = BreakpointResolver.resolvePositionToAddresses(sourcePosition, connection, symbolContext);
                break;
            case FUNCTION:
                // A unit narrows the search the way a quoted scope does: "main.c"::foo
                String name = compUnit == null ? functionName : "\"" + compUnit + "\"::" + functionName;
                addresses = BreakpointResolver.resolveFunction(name, connection, symbolContext);
                break;
            case EXPRESSION:
                addresses = BreakpointResolver.resourceExpressionToAddress(expression, connection,
                        symbolContext.getExecutionContext(), symbolContext);
                break;
            default:
                throw new UnsupportedOperationException(breakKind.toString());
        }
        if (addresses == null || addresses.isEmpty())
        {
            throw new BreakpointResolutionException(Messages.FAILED_TO_RESOLVE_BREAKPOINT_EXPRESSION.format(getBreakLocationDescription()));
        }
        return addresses;
    }

    /**
     * Several raw addresses are listed sorted, as "{a, b}".
     */
    @Override
    public String getBreakLocationDescription()
    {
        switch (breakKind)
        {
            case RAW_ADDRESS:
                if (rawAddresses == null || rawAddresses.isEmpty())
                {
                    return "??";
                }
                if (rawAddresses.size() == 1)
                {
                    return rawAddresses.iterator().next().toString();
                }
                StringBuilder b = new StringBuilder();
                String separator = "{";
                SortedSet<IAddress> sorted = new TreeSet<IAddress>(rawAddresses);
                for (IAddress addr : sorted)
                {
                    b.append(separator).append(addr.toString());
                    separator = ", ";
                }
                return b.append("}").toString();
            case SOURCEPOSITION:
                return sourcePosition.getSourceFile().getFullPathName() + ":" + sourcePosition.getLine();
            case FUNCTION:
                return compUnit == null ? functionName : compUnit + ":" + functionName;
            case EXPRESSION:
                return expression;
            default:
                return "??";
        }
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(breakKind, rawAddresses, sourcePosition, functionName, compUnit, expression);
    }

    /**
     * Equal when of the same kind and at the same place, so a pending breakpoint can be found
     * again from a newly built location.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof UserBreakpointLocation))
        {
            return false;
        }
        UserBreakpointLocation other = (UserBreakpointLocation) obj;
        return breakKind == other.breakKind
                && Objects.equals(rawAddresses, other.rawAddresses)
                && Objects.equals(sourcePosition, other.sourcePosition)
                && Objects.equals(functionName, other.functionName)
                && Objects.equals(compUnit, other.compUnit)
                && Objects.equals(expression, other.expression);
    }

    @Override
    public String toString()
    {
        return getBreakLocationDescription();
    }
}
