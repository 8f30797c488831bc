/*
 * Keeps the registered address spaces and turns text into addresses. A string with a qualifier
 * such as "P:1234" goes, minus the prefix, to the space that owns that prefix, while a string
 * without one falls back to the execution address space of the given context. addAddressSpace
 * checks each prefix against a pattern before registering. The spaces sit in a TreeSet, so lookups
 * visit them in the set's sort order.
 */
package com.belbelio.debug.core.engine.addresses;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 *
 * Factory responsible for several address space related functionalities like managing address spaces, creating addresses, getters, etc. 
 *
 *
 */
public class AddressFactory implements IAddressFactory
{
    /**
     * A TreeSet orders spaces by their natural ordering, so each added space must be comparable
     * with the others, and one that compares equal to a space already held is not added.
     */
    private final Set<IAddressSpace> addressSpaces = new TreeSet<IAddressSpace>();
    private final IConnection connection;
    
    public AddressFactory(IConnection connection)
    {
        this.connection = connection;
    }
    
    @Override
    public IAddress createAddress(IAddressSpace addressSpace, long address) throws DebugException {
        return addressSpace.createAddress(address);
    }
  
    
    @Override
    public IAddress createAddress(IExecutionContext execContext, String address) throws DebugException 
    {
        // Position of the first colon; -1 means the text carries no space qualifier.
        int index = address.indexOf(":");
        IAddressSpace addressSpace;
        
        for (Iterator<IAddressSpace> it = this.addressSpaces.iterator(); it.hasNext();) 
        {
            addressSpace = it.next();
            Iterator<String> prefixes = addressSpace.getAddressPrefixes().iterator();
            while(prefixes.hasNext())
            {
                final String prefix = prefixes.next();
                if(address.startsWith(prefix))
                {
                    // The empty prefix, which every string starts with, is skipped so it cannot
                    // capture any address; the first space in set order with a matching non-empty
                    // prefix wins, and that prefix is stripped before parsing.
                    if(prefix.length() > 0)
                    {
                        if(index != -1)  /* address must contain a space qualifier */
                        {
                            return addressSpace.createAddress(address.substring(prefix.length()));
                        }
                    }
                }
            }
        }

        // A colon that matched no registered prefix marks an unknown qualifier: for "XYZ:10" the
        // error names "XYZ:".
        if (index != -1)  /* attempt to use undefined space qualifier */
        {
            String addressSpaceString = address.substring(0, index) + ":";
            throw new DebugException(Messages.INVALID_ADDRESS_SPACE.format(addressSpaceString));
        }

        // Unqualified text needs a context to pick its default space.
        if (execContext == null)
        {
            throw new DebugException(Messages.CANNOT_CREATE_ADDRESS.format(address));
        }
                
        // check for default address space association

        addressSpace = connection.getExecutionState().getExecutionAddressSpace(execContext);
        return addressSpace.createAddress(address);
    }


    @Override
    public IAddress getZeroAddress(IAddressSpace addressSpace) {
        return addressSpace.getZeroAddress();
    }


    @Override
    public IAddress getMaxAddress(IAddressSpace addressSpace) {
        return addressSpace.getMaxAddress();
    }
    
    // Empty string is acceptable value in list of prefixes returned by getAddressPrefixes(),
    // hence begin ^ end $ matchers around the expression
    private static final Pattern ADDRESS_SPACE_CHECKER = Pattern.compile("^(?:|[A-Z][A-Z0-9_]*:)$");

    @Override
    public void addAddressSpace(IAddressSpace addressSpace) throws DebugException
    {
        String addressPrefix;
        for (Iterator<String> it = addressSpace.getAddressPrefixes().iterator(); it.hasNext();) 
        {
            addressPrefix = it.next();
            // Each prefix must be empty, or an upper-case letter followed by upper-case letters,
            // digits or underscores and then a colon: "MEM_1:" passes, while "mem:" and "MEM"
            // fail. The first bad prefix rejects the whole space before it is added.
            if (!ADDRESS_SPACE_CHECKER.matcher(addressPrefix).matches())
            {
                throw new DebugException(Messages.INVALID_ADDRESS_SPACE_QUALIFIER.format(addressPrefix));
            }
        }
        this.addressSpaces.add(addressSpace);
    }

    
    public void removeAddressSpace(IAddressSpace addressSpace) throws DebugException
    {
        this.addressSpaces.remove(addressSpace);
    }


    /**
     * The factory's own set is returned, so changes made through it affect later lookups.
     */
    @Override
    public Set<IAddressSpace> getAddressSpaces() { return this.addressSpaces; }
   
}
