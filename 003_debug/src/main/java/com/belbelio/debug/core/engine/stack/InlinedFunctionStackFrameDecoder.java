package com.belbelio.debug.core.engine.stack;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameDecoder;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFunctionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

/**
 * Issues a frame for an inlined function, located just after the end of its address ranges.
 */
public class InlinedFunctionStackFrameDecoder implements IStackFrameDecoder
{

    final IFunctionSymbol function;

    public InlinedFunctionStackFrameDecoder(IFunctionSymbol function)
    {
        this.function = function;
    }

    /**
     * The new frame keeps the caller's CFA and takes the address just past the inlined function as
     * its program address.
     */
    @Override
    public IStackFrame getFrame(IStackFrame previousFrame) throws DebugException
    {
        IAddress programAddress;
        IAddress callFrameAddress;

        programAddress = getProgramAddress(function);
        callFrameAddress = previousFrame.getCallFrameAddress();

        /* The function might be a member of array of nested functions, what we want is 
         * the most local (in the array) of parents that does not end at the same address. */
        IScopeSymbol symbol = function.getParentSymbol();
        
        while (symbol != null)
        {
            switch (symbol.getKind())
            {
                case SymbolKinds.FUNCTION:
                    // A plain scope ends the walk
                    return new InlinedFunctionStackFrame(previousFrame, programAddress, callFrameAddress, symbol);
                case SymbolKinds.INLINED_FUNCTION:
                    // Function Symbol may have address range end that aligns 
                    IFunctionSymbol parentFunc = symbol.asFunctionSymbol();
                    IAddress parentFuncEnd = getProgramAddress(parentFunc);
                    // A parent function ending at the same address gives no distinct location, so
                    // the walk continues to the next parent.
                    if (! programAddress.equals(parentFuncEnd)) {
                        // here we have walked past the end of our function (and ignored any contiguous one in between)
                        return new InlinedFunctionStackFrame(previousFrame, programAddress, callFrameAddress, symbol);
                    }
                    break;
                default:
                    // Other kinds are walked past
                    break;
            }
            
            symbol = symbol.getParentSymbol();
        }
        
        // Reach here by running out of parents, so frame to the most local program scope
        
        ISymbolTable symbolTable = previousFrame.getSymbolContext().getSymbolTable();
        // No parent qualified, so the scope is looked up by program address with no filter and
        // cast to IScopeSymbol for the frame.
        IAddressRangeScopeSymbol mostLocalScopeSymbol = symbolTable.getMostLocalScopeSymbol(programAddress, null);
        
        return new InlinedFunctionStackFrame(previousFrame, programAddress, callFrameAddress, (IScopeSymbol) mostLocalScopeSymbol);
    }

    /**
     * Returns one past the largest range end, or null for a function with no ranges. Ranges ending
     * at 0x100 and 0x180 give 0x181, whatever their order in the list.
     */
    private IAddress getProgramAddress(IFunctionSymbol func) throws DebugException
    {
        IAddress endAddress = null;

        List<IAddressRange> ranges = func.getRanges();
        for (IAddressRange range : ranges)
        {
            if (endAddress == null)
            {
                // take first one
                endAddress = range.getEnd();
            } else if (endAddress.compareTo(range.getEnd()) < 0)
            {
                // find the largest end address
                endAddress = range.getEnd();
            }
        }

        if (endAddress != null)
        {
            // return address after the end of the range
            endAddress = endAddress.addOffset(1L);
        }

        return endAddress;
    }

    @Override
    public String toString()
    {
        // Falls back to an empty name when the lookup fails, so toString never throws.
        String name = "";
        try {
            name = function.getName();
        } catch (DebugException e) {

        }
        return "Inline Stack Decoder[" + name + "]";
    }
}
