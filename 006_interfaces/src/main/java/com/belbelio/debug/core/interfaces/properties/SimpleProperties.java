/*
 * Stores typed properties as key/value pairs flattened into one Object array, with the key at slot
 * 2i and the value at 2i+1. Lookups, overwrites and removals scan the stored pairs linearly and
 * compare keys with equals. setProperty appends new keys and grows the array when it is full.
 * removeProperty fills the gap with the last pair, so the pairs stay packed from the start. Null
 * values are refused, which lets a null lookup result mean the key is absent.
 */
package com.belbelio.debug.core.interfaces.properties;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Base implementation which simply iterates all the items and has few other {@link Properties} scalability limitations
 */
public class SimpleProperties implements IProperties {

    /**
     * Provides high-level flexibility to possibly have "too" many properties to handle. <p>
     * In case other containers are more suited - they can be implemented separately / extended separately
     */
    protected Object[] properties = new Object[4];

    /**
     * Count of stored pairs; loops read only pairs below it, and every slot from index
     * 2*allocatedCount up is expected to be null.
     */
    protected int allocatedCount = 0;

    @Override
    public int hashCode() {
        // Folds every slot, unused ones included, by XOR, with 23 standing in for null; equal
        // arrays therefore always give equal hashes.
        int arrayHash = 17;
        for ( Object o: properties ) {
            arrayHash = arrayHash ^ (o != null ? o.hashCode() : 23);
        }
        return arrayHash;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;

        if ( this == obj ) {
            result = true;
        } else {
            if ( obj instanceof SimpleProperties ) {
                final SimpleProperties sp = (SimpleProperties)obj;
                // Arrays.equals compares slot by slot, so the same pairs in another order, or in
                // an array of another length, are not equal.
                result = Arrays.equals(sp.properties, properties);
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Returns the property value by its key or null if property is invalid
     * @param key property key
     * @return null in case property is invalid / hasn't been set.
     */
    protected <T> T getPropertyOrNull(PropertyKey<T> key) {

        Object candidateKey;
        @SuppressWarnings("unchecked")

        T propKey = null;
        // Keys are unique because setProperty overwrites an existing key, so the first match is
        // the only one; null means absent since null values are never stored.
        for ( int i = 0; i < allocatedCount; ++i ) {
            candidateKey = properties[i*2];
            if ( candidateKey.equals(key) ) {
                @SuppressWarnings("unchecked")
                T result = (T)properties[i*2+1];
                propKey = result;
                break;
            }
        }

        return propKey;
    }

    @Override
    public <T> T getProperty(PropertyKey<T> key) throws DebugException, PropertyException {
        final T asrtVal = getPropertyOrNull(key);
        if ( asrtVal == null ) {
            throw new PropertyException(Messages.PROPERTY_HASNT_BEEN_SET.format(key));
        }

        return asrtVal;
    }

    @Override
    public <T> void setProperty(PropertyKey<T> key, @NonNull T value) throws PropertyException {

        // Null values are refused with a NullPointerException rather than a PropertyException,
        // which keeps null free to mean absent in lookups and removal.
        if ( value == null ) {
            throw new NullPointerException(new StringBuilder()
                    .append("attempting to assign a null value to property \"")
                    .append(key)
                    .append("\"")
                    .toString());
        }

        int i;
        for ( i = 0; i < allocatedCount; ++i ) {
            Object candidateKey;
            candidateKey = properties[i*2];
            if ( candidateKey.equals(key) ) {
                properties[i*2+1] = value;
                return;
            }
        }

        // Leaving the loop sets i to allocatedCount, the next free pair; the array grows only when
        // that pair lies just past its end.
        if ( i * 2 == properties.length ) {
            Object[] newProps;
            if ( properties.length == 0 ) {
                newProps = new Object[2];
            } else {
                int newSize;
                // Growth is by half, rounded up to even so a pair never straddles the end: 4 slots
                // become 6, then 9 rounded to 10, then 16; an array emptied by compactProperties
                // restarts at 2.
                newSize = properties.length * 3 / 2;
                if ( (newSize % 2) != 0 ) { ++newSize; }

                newProps = new Object[newSize];
            }

            for ( int j = 0; j < properties.length; ++j ) {
                newProps[j] = properties[j];
            }

            properties = newProps;
        }

        properties[i*2] = key;
        properties[i*2+1] = value;
        ++allocatedCount;
    }

    @Override
    public <T> T removeProperty(PropertyKey<T> key) throws DebugException, PropertyException {
        Object candidateKey;
        Object value = null;

        int i;
        for ( i = 0; i < allocatedCount; ++i ) {
            candidateKey = properties[i*2];
            if ( candidateKey.equals(key) ) {
                value = properties[i*2+1];
                break;
            }
        }

        // Stored values are never null, so null here means no key matched and i equals
        // allocatedCount.
        if ( value == null ) {
            throw new PropertyException(Messages.PROPERTY_HASNT_BEEN_SET.format(key));
        }

        properties[i*2] = null;
        properties[i*2+1] = null;

        --allocatedCount;

        /* compact space */
        int j = i + 1;
        // Moves the last stored pair into the hole at pair i: with A, B, C in six slots, removing
        // A walks j to 3, steps back to 2 and moves C to pair 0, leaving C, B; removing the last
        // pair leaves j equal to i.
        if ( allocatedCount != 0 ) {
            while ( (j*2) < properties.length ) {
                if ( properties[j*2] != null ) { ++j; } else { break; }
            }

            --j; /* go backward to last place filled with values */

            if ( j != i ) {
                properties[i*2] = properties[j*2];
                properties[i*2+1] = properties[j*2+1];
                properties[j*2] = null;
                properties[j*2+1] = null;
            }
        }

        @SuppressWarnings("unchecked")
        T result = (T)value;
        return result;
    }

    @Override
    public <T> boolean contains(PropertyKey<T> key) {

        if ( getPropertyOrNull(key) != null) {
            return true;
        }

        return false;
    }

    /**
     * The property value by its key, or empty when it hasn't been set.
     */
    public <T> Optional<T> getOptional(PropertyKey<T> key) {
        return Optional.ofNullable(getPropertyOrNull(key));
    }

    @Override
    public Set<PropertyKey<?>> getPropertyKeys() throws DebugException, PropertyException {
        // A new set is built on each call, so changing it does not touch the stored keys.
        Set<PropertyKey<?>> result = new HashSet<PropertyKey<?>>(allocatedCount);

        Object candidateKey;
        for ( int i = 0; i < allocatedCount; ++i ) {
            candidateKey = properties[i*2];
            result.add((PropertyKey<?>)candidateKey);
        }

        return result;
    }

    @Override
    public int size() throws DebugException, PropertyException {
        return allocatedCount;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Properties {");
        String seperator = "";
        for ( int i = 0; i < allocatedCount; ++i ) {
            builder.append(seperator);
            builder.append(properties[i*2]);
            builder.append(":");
            builder.append(properties[i*2+1]);
            seperator = ", ";
        }
        builder.append("}");

        return builder.toString();
    }

    public void compactProperties() {
        // Shrinks the array to exactly allocatedCount pairs, so the next new key triggers growth;
        // with no pairs the length becomes 0.
        properties = Arrays.copyOf(properties, allocatedCount*2);
    }

    /*
     * object has access to all the basic object methods - but no one to do with it.
     * so let us just hide it.
     */
    protected int objectHashCode() {
        return super.hashCode();
    }
}
