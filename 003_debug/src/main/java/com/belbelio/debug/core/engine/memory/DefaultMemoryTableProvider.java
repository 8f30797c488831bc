/*
 * Registers one automatic memory region over the whole of each address space the connection's
 * address factory reports. For each space it seeds a fresh property set from the space's default
 * memory properties, builds the range from the space's zero address to its max address, and hands
 * both to the memory manager together with the target connection's memory access. The board
 * argument of provideProperties is not read.
 */
package com.belbelio.debug.core.engine.memory;

import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.IMemoryManager;
import com.belbelio.debug.core.interfaces.memory.IMemoryTableProvider;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.memory.MutableMemoryTableProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;

/**
 * A memory table provider that creates a default region covering each address space.
 * 
 */
public class DefaultMemoryTableProvider implements IMemoryTableProvider<MemoryTableProperties>
{
    private final IConnectionPrivateImplementation connection;

    public DefaultMemoryTableProvider(IConnectionPrivateImplementation connection)
    {
        this.connection = connection;
    }

    public void provideProperties(Object board) throws DebugException
    {
        for (IAddressSpace addressSpace : connection.getAddressFactory().getAddressSpaces()) {
            // A new property set per space keeps one space's properties out of the next space's
            // region.
            MutableMemoryTableProperties prop = new MutableMemoryTableProperties();
            MemoryTableProperties defaultProps = addressSpace.defaultMemoryProperties();
            // The set starts empty, so every key present in the defaults is copied.
            for (PropertyKey<?> key : defaultProps.getPropertyKeys())
                mergeProperty(prop, defaultProps, key);
            // Both ends are inclusive, so the region spans every address in the space.
            IAddressRange range =
                AddressRangeFactory.getAddressRange(
                    connection.getAddressFactory().getZeroAddress(addressSpace),
                    connection.getAddressFactory().getMaxAddress(addressSpace));
            IMemoryManager memoryManager = connection.getMemoryContext().getMemoryManager();
            memoryManager.createAutoRegion(range, prop, connection.getTargetConnection().getMemoryAccess());
        }
    }

    /**
     * Copies the value for key from properties2 into properties1 only when properties1 lacks it
     * and properties2 has it, so a value already present is never overwritten. The type parameter
     * ties the key to its value so setProperty is type-checked.
     */
    private <T> void mergeProperty(MemoryTableProperties properties1, MemoryTableProperties properties2,
                                   PropertyKey<T> key) throws PropertyException, DebugException
    {
        if (!properties1.contains(key) && properties2.contains(key))
            properties1.setProperty(key, properties2.getProperty(key));
    }
}
