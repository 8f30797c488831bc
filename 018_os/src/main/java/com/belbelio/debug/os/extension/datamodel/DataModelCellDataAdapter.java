/*
 * Wraps one OS cell value as a debugger cell. The number and text are copied unchanged, and an OS
 * address is rebuilt in the debugger address space whose prefix matches it, taken from the map the
 * caller supplies. All values are fixed at construction.
 */
package com.belbelio.debug.os.extension.datamodel;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelCellData;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;

import java.util.Map;

/**
 * Strategy based adapter class to create an IDataModelCellData type from an OS specific
 * IDataModelCellData type.
 * 
 *
 */
public class DataModelCellDataAdapter implements IDataModelCellData
{
    private final Number number;
    private final IAddress address;
    private final String text;
    private final String desc;
    
    DataModelCellDataAdapter(final com.belbelio.debug.extension.datamodel.IDataModelCellData cell, final Map<String,IAddressSpace> spaceMap)
        throws DebugException 
    {
        this.number = cell.getNumber();
        final com.belbelio.debug.extension.IAddress osAddr = cell.getAddress();
        if (osAddr != null)
        {
        	// The OS space's prefix is the key into spaceMap, so the OS and the debugger must name
        	// the space with the same prefix for the lookup to find it.
        	IAddressSpace debuggerSpace = spaceMap.get(osAddr.getAddressSpace().getAddressPrefix());
            this.address = debuggerSpace.createAddress(osAddr.getLinearAddress());
        }

        else
        {
            this.address = null;
        }
        this.text = cell.getText();
        // No description is taken from the OS cell, so getDescription always returns null.
        this.desc = null;
    }
    
    @Override
    public String getText() 
    {
        return this.text;
    }

    @Override
    public Number getNumber() 
    {
        return this.number;
    }

    @Override
    public IAddress getAddress() 
    {
        return this.address;
    }

    @Override
    public String getDescription() 
    {
        return this.desc;
    }

}
