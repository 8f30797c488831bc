/*
 * Base address space identified by one or more textual prefixes, with subclasses supplying address
 * creation. The constructor computes everything once: the default memory properties, the prefix
 * set with its first entry as the primary prefix, and the zero and maximum addresses built through
 * createAddress. Equality, hashing, ordering and toString are based on that primary prefix, and
 * equality also requires the same address width.
 */
package com.belbelio.debug.core.interfaces.addresses;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.memory.MutableMemoryTableProperties;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.text.IMessage;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Basic implementation of an IAddressSpace.
 *
 */
public abstract class AddressSpace implements IAddressSpace {
    /**
     * The primary prefix, which is the first entry of prefixes and is used for printing, ordering
     * and hashing.
     */
    private final String prefix;
    private final Set<String> prefixes;
    private final IAddress zeroAddress;
    private final IAddress maxAddress;
    private final MemoryTableProperties defaultProperties;

    /**
     * Create an Address space.
     *
     * @param description
     * @param prefixes  the prefixes used for the space
     */
    public AddressSpace(final IMessage description, final String ... prefixes) {

        // set memory properties
        MemoryTableProperties defaultProperties;
        try {
            // Called from the constructor, so an override runs before any subclass field is
            // initialised; if it throws, an empty MemoryTableProperties is kept instead.
            defaultProperties = createDefaultMemoryTableProperties(description);
        } catch (final DebugException e) {
            defaultProperties = new MemoryTableProperties();
            // ignore we should not be here.
        }
        this.defaultProperties = defaultProperties;

        // Insertion order is kept so that the first argument becomes the primary prefix; duplicate
        // arguments collapse into one entry.
        this.prefixes = new LinkedHashSet<>();
        for (int i = 0; i < prefixes.length; i++) {
            final String prefix = prefixes[i];
            // Non-empty prefixes get a colon appended, so "p" is stored as "p:", while an empty
            // prefix stays empty and addresses print without one.
            if (prefix.length() > 0) {
                this.prefixes.add(prefix + ":"); //$NON-NLS-1$
            } else {
                this.prefixes.add(""); //$NON-NLS-1$
            }
        }
        // Needs at least one prefix argument; with none the iterator has no element and
        // construction fails.
        this.prefix = this.prefixes.iterator().next();

        //preset zero address
        IAddress address = null;
        try {
            // If creation fails the zero address stays null, and the width computed below is then
            // 0.
            address = createAddress(0);
        } catch (final DebugException e) {
            // ignore we should not be here.
        }
        this.zeroAddress = address;

        // preset max address
        address = null;
        final int size = this.zeroAddress != null ? this.zeroAddress.getSizeInBits() : 0;    // trick to fit both 32 and 64 bit
        // All ones shifted right by 64 minus the width: 32 gives 0xFFFFFFFF, 40 gives 0xFFFFFFFFFF
        // and 64 gives all ones; for width 0 Java takes the shift count 64 modulo 64, so the value
        // is also all ones.
        final long maxValue = 0xFFFFFFFFFFFFFFFFL >>> (64-size);
        try {
            address = createAddress(maxValue);
        } catch (final DebugException e) {
            // ignore we should not be here.
        }
        this.maxAddress = address;
    }


    /**
     * @see com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace#getAddressPrefix()
     */
    @Override
    public String getAddressPrefix() {
        return this.prefix;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace#getAddressPrefixes()
     */
    @Override
    public Set<String> getAddressPrefixes() {
        // Returns the set held by this space itself, not a copy.
        return this.prefixes;
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(final IAddressSpace o) {
        if (this == o) {
            return 0;
        }
        // The negated string comparison sorts spaces by descending primary prefix, so "a:" orders
        // after "b:".
        return -this.prefix.compareTo(o.getAddressPrefix());
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        // Two spaces are equal only when both the primary prefix and the zero-address bit width
        // match; hashCode uses the prefix alone, which stays consistent because equal spaces share
        // it.
        if (this == obj || (obj instanceof AddressSpace && this.prefix.equals(((AddressSpace)obj).getAddressPrefix()) && this.zeroAddress.getSizeInBits() == ((AddressSpace)obj).getZeroAddress().getSizeInBits())) {
            return true;
        }
        return false;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return this.prefix.hashCode();
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return this.prefix ;
    }


    /**
     * @see com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace#getZeroAddress()
     */
    @Override
    public IAddress getZeroAddress() {
        return this.zeroAddress;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace#getMaxAddress()
     */
    @Override
    public IAddress getMaxAddress() {
        return this.maxAddress;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace#defaultMemoryProperties()
     */
    @Override
    public MemoryTableProperties defaultMemoryProperties() {
        return this.defaultProperties;
    }

    /**
     * Creates the default read write memory table properties object
     *
     * @param description the description of the memory table
     * @return the default properties
     * @throws DebugException
     */
    protected MutableMemoryTableProperties createDefaultMemoryTableProperties(IMessage description) throws DebugException {
        // Read and write with write verification, no caching, both breakpoint kinds allowed, and
        // no reads or writes while executing.
        MutableMemoryTableProperties prop = new MutableMemoryTableProperties();
        prop.setReadAccess(true);
        prop.setWriteAccess(true);
        prop.setVerifyWrite(true);
        prop.setCacheable(false);
        prop.setHardwarebreakpointAccess(true);
        prop.setSoftwarebreakpointAccess(true);
        prop.setCanReadWhileExecuting(false);
        prop.setCanWriteWhileExecuting(false);
        if (description != null) {
            prop.setDescription(description.getLocalisedValue());
        }
        return prop;
    }

}
