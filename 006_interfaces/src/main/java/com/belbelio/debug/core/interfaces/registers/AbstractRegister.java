package com.belbelio.debug.core.interfaces.registers;

/**
 * Base class of registers: registers are ordered by their names.
 */
public abstract class AbstractRegister implements IRegister
{
    @Override
    public int compareTo(IRegister o)
    {
        return getName().compareTo(o.getName());
    }
}
