/*
 * Holds a register's name, canonical name and sort index as an immutable value. Equality and
 * hashing look only at the name and ignore case, so the canonical name and index play no part in
 * them. Ordering sorts by index first and breaks ties by the upper-cased name.
 */
package com.belbelio.debug.core.interfaces.registers;

import javax.annotation.Nonnull;

@Nonnull
public class BaseRegisterName implements IRegisterName
{
    private final String name;
    private final String canonicalName;
    private final int index;

    public BaseRegisterName(String name)
    {
        // The one-argument form uses the name as the canonical name too, with index 0.
        this(name, name, 0);
    }

    public BaseRegisterName(String name, String canonicalName, int index)
    {
        this.name = name;
        this.canonicalName = canonicalName;
        this.index = index;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getCanonicalName()
    {
        return canonicalName;
    }

    @Override
    public int getIndex()
    {
        return index;
    }

    @Override
    public int hashCode()
    {
        // Hashes the upper-cased name so it agrees with equals, so "r0" and "R0" give the same
        // hash.
        return name.toUpperCase().hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj != null && obj instanceof IRegisterName)
        {
            IRegisterName name = (IRegisterName)obj;
            // Accepts any IRegisterName, not just this class, and ignores index and canonical
            // name, so two names with different indexes can still be equal.
            return this.name.toUpperCase().equals(name.getName().toUpperCase());
        }

        return false;
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append(name);
        b.append("(");
        b.append(canonicalName);
        b.append("):");
        // For name "r0", canonical name "R0" and index 0 this gives "r0(R0):0".
        b.append(getIndex());

        return b.toString();
    }
    
    @Override
    public int compareTo(IRegisterName rn2)
    {
        if (rn2 != null)
        {
            int index1 = getIndex();
            int index2 = rn2.getIndex();
            
            // Index 3 against 5 gives -2, so the lower index sorts first.
            int result = index1 - index2;
            if (result != 0)
            {
                return result;
            }
            
            /*
             * Indexes are equal so compare names
             */
            return getName().toUpperCase().compareTo(rn2.getName().toUpperCase());
        }
        // A null argument compares as equal.
        return 0;
    }
}
