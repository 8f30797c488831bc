/*
 * Adapts a core debugger expression result to the extension-facing IExpressionResult interface by
 * forwarding each call to the single wrapped result. Any DebugException the core raises is
 * rethrown as a DebugSessionException built from it. Values that are themselves results are
 * wrapped in fresh adapters, so callers never handle core types directly: dereferenced pointers,
 * structure members, array elements and reinterpretations. Addresses are likewise wrapped in
 * OSAddressAdapter and types in ExpressionTypeAdapter. The adapter holds no state beyond the
 * wrapped result, so each call reads the target again through the core.
 */
package com.belbelio.debug.os.extension.expressions;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IAddress;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.extension.expressions.IExpressionType;
import com.belbelio.debug.os.extension.addresses.OSAddressAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpressionResultAdapter implements IExpressionResult
{
    /**
     * The core result every method reads from; it is fixed at construction and never replaced.
     */
    private final com.belbelio.debug.core.interfaces.expreval.IExpressionResult result;
    
    public ExpressionResultAdapter(final com.belbelio.debug.core.interfaces.expreval.IExpressionResult result)
    {
        this.result = result;
    }

    public long readAsNumber() throws DebugSessionException
    {
        try
        {
            return result.readAsLong();
        } catch (DebugException e)
        {
            throw new DebugSessionException(e);
        }
    }

    public String readAsNullTerminatedString() throws DebugSessionException
    {
        try
        {
            // The 0 is passed through unchanged to the core call, and the string comes back as the
            // core produces it.
            return result.readAsNullTerminatedString(0);
        } catch (DebugException e)
        {
            throw new DebugSessionException(e);
        }
    }

    public IAddress readAsAddress() throws DebugSessionException
    {
        try
        {
            // The core address is wrapped rather than returned, keeping the core address type out
            // of the extension API.
            return new OSAddressAdapter(result.readAsAddress());
        } catch (DebugException e)
        {
            throw new DebugSessionException(e);
        }
    }

    public IExpressionResult dereferencePointer() throws DebugSessionException
    {
        try
        {
            // The pointed-at value is a new core result, so it gets its own adapter; this result
            // is left as it was.
            return new ExpressionResultAdapter(result.dereferencePointer());
        } catch (DebugException e)
        {
            throw new DebugSessionException(e);
        }
    }

    public Map<String, IExpressionResult> getStructureMembers() throws DebugSessionException
    {
        // A new map is built on each call, with keys copied unchanged and each value wrapped.
        // Being a HashMap, it does not keep the core map's member order. If the core call throws,
        // the partly filled map is dropped.
        Map<String, IExpressionResult> members = new HashMap<String, IExpressionResult>();
        try
        {
            for(Map.Entry<String, com.belbelio.debug.core.interfaces.expreval.IExpressionResult> member: result.getStructureMembers().entrySet())
            {
                members.put(member.getKey(), new ExpressionResultAdapter(member.getValue()));
            }
            return members;
        } catch (DebugException e)
        {
            throw new DebugSessionException(e);
        }
    }

    public List<IExpressionResult> getArrayElements() throws DebugSessionException
    {
        // Elements are appended in the core's iteration order, so index i here is index i in the
        // core list.
        List<IExpressionResult> elements = new ArrayList<IExpressionResult>();
        try
        {
            for(com.belbelio.debug.core.interfaces.expreval.IExpressionResult element : result.getArrayElements())
            {
                elements.add(new ExpressionResultAdapter(element));
            }
            return elements;
        } catch (DebugException e)
        {
            throw new DebugSessionException(e);
        }
    }

    public IExpressionType getType() throws DebugSessionException
    {
        try
        {
            return new ExpressionTypeAdapter(result.getType());
        } catch (DebugException e)
        {
            throw new DebugSessionException(e);
        }
    }

    /**
     * Same as the no-argument dereference, but baseType is handed to the core unchanged to steer
     * which type the pointee is read as.
     */
    public IExpressionResult dereferencePointer(String baseType) throws DebugSessionException
    {
        try
        {
            return new ExpressionResultAdapter(result.dereferencePointer(baseType));
        } catch (DebugException e)
        {
            throw new DebugSessionException(e);
        }
    }

    public String resolveAddressAsString() throws DebugSessionException
    {
        try
        {
            return result.resolveAddressAsString();
        } catch (DebugException e)
        {
            throw new DebugSessionException(e);
        } 
    }

    @Override
    public IAddress getLocationAddress() throws DebugSessionException
    {
        try
        {
            return new OSAddressAdapter(result.getLocationAddress());
        } catch (DebugException e)
        {
            throw new DebugSessionException(e);
        }
    }

    @Override
    public IExpressionResult reinterpretAtOffset(long offset) throws DebugSessionException
    {
        try
        {
            // The target address is the current location address moved by offset through
            // addOffset. This needs the result to have a location, and a failure to get one
            // surfaces as DebugSessionException. The original result is untouched; the
            // reinterpretation comes back as a new adapter.
            com.belbelio.debug.core.interfaces.addresses.IAddress debuggerAddr = result.getLocationAddress().addOffset(offset);
            return new ExpressionResultAdapter(result.reinterpretAtAddress(debuggerAddr));
        } catch (DebugException e)
        {
            throw new DebugSessionException(e);
        }
    }
}
