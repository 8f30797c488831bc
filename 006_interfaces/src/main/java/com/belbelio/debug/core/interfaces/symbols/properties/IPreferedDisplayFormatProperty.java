package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.DisplayFormat;

/**
 * A Property indicating a preferred display format of a register
 */
public interface IPreferedDisplayFormatProperty 
{
    /**
     * @return value of the property
     * @throws PropertyException
     * @throws DebugException
     */
    public DisplayFormat getPreferedDisplayFormat() throws PropertyException, DebugException;
    
    /**
     * Test a display format property.
     * 
     * @return <code>true</code> if the property is defined.
     * @throws PropertyException
     * @throws DebugException
     */
    public boolean hasPreferedDisplayFormat() throws PropertyException, DebugException;
    
    /**
     * Set a display format.
     * 
     * @param value  Display format.
     * @throws PropertyException
     * @throws DebugException
     */
    public void setPreferedDisplayFormat(DisplayFormat value) throws PropertyException, DebugException;
}
