/*
 * Wraps a TCFParserImpl. The constructor builds it from the board definition file and address
 * spaces, then gives it the memory map. parse and getRegisterList just forward to it.
 */
package com.belbelio.debug.configdatabase;

import com.belbelio.debug.configdatabase.interfaces.IMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;
import com.belbelio.debug.configdatabase.internal.tcfparser.TCFParserImpl;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;

import java.io.File;
import java.util.Collection;

import javax.annotation.Nonnull;

public class TCFParser
{
    private TCFParserImpl impl;

    public TCFParser(@Nonnull File boardDefFile, @Nonnull IMemoryMap map, Collection<IAddressSpace> spaces)
    {
        // The third argument to the implementation is always null here.
        this.impl = new TCFParserImpl(boardDefFile, spaces, null);
        this.impl.setMemoryMap(map);
    }

    public boolean parse()
    {
        return impl.parse();
    }

    public IRegisterList getRegisterList()
    {
        return this.impl.getRegisterList();
    }
}
