package com.belbelio.debug.core.imagereader.nelf.dwarf;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

/**
 * System specific callbacks used by the Dwarf expression parser.
 */
public interface IDwarfExpressionCallback
{
    /**
     * Get the block of instructions specified by offset.
     * 
     * @param offset in mem to the block we need to fetch.
     * @return A DwarfBuffer containing the requested instructions.
     */
    public DwarfBuffer getCallInstructions(long offset);

    /**
     * A lookup to get the base of an object passed to a function. For instance the location of the
     * this pointer in c++.
     * 
     * @return the fully formed object address.
     */
    public IAddress getObjectAddress();

    /**
     * Return an address describing the base of an object structure. For instance the base
     * point of a subprogram stack frame.
     * @param context context in which the expression is running.
     * @return an fully formed address describing the base.
     */
    public IAddress getFrameBase(ISymbolContext context) throws DebugException;

    /**
     * Get an {@link IArchtitecturalDwarfRegisterNameProvider} to map register numbers to names.
     * @return the register name provider.
     */
    public IArchtitecturalDwarfRegisterNameProvider getArchRegisterNameProvider();
}
