/*
 * Holds a memory region's instruction set, byte order, image and address range in four fields, and
 * serves them through the generic key-based property interface. Each operation picks the field by
 * comparing the key by reference against INSTRUCTION_SET, BYTE_ORDER, IMAGE and
 * MemoryProperties.RANGE, and a null field means the property is unset. contains, getPropertyKeys
 * and size read that null state, getProperty and removeProperty throw when it holds, and
 * setProperty fills it.
 */
package com.belbelio.debug.core.interfaces.memory;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.properties.IProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;

import java.util.HashSet;
import java.util.Set;

public class RegionTableProperties implements IProperties
{
    ///////////////////////////////////////////////////////////
    // Public Constants
    ///////////////////////////////////////////////////////////

    /**
     * Property defining the instruction set used by the memory region.
     * Value type is {@link IInstructionSet}.
     */
    static public final PropertyKey<IInstructionSet> INSTRUCTION_SET = new PropertyKey<IInstructionSet>("region-type"); //$NON-NLS-1$

    /**
     * Property defining whether the memory range uses little endian, big endian
     * or other ordering. Value type is {@link ByteOrder}.
     */
    static public final PropertyKey<ByteOrder> BYTE_ORDER = new PropertyKey<ByteOrder>("byte-order"); //$NON-NLS-1$

    /**
     * Property defining image supporting the address range.
     * Value type is {@link IImageSymbol}.
     */
    static public final PropertyKey<IImageSymbol> IMAGE = new PropertyKey<IImageSymbol>("image"); //$NON-NLS-1$

    ///////////////////////////////////////////////////////////
    // Private variables
    ///////////////////////////////////////////////////////////

    private IInstructionSet instructionSet;
    /**
     * Like the other three fields, null here means unset, and these fields are the only state of
     * the object.
     */
    private ByteOrder byteOrder;
    private IImageSymbol image;
    private IAddressRange range;

    ///////////////////////////////////////////////////////////
    // Public Interface
    ///////////////////////////////////////////////////////////

    public <T> boolean contains(PropertyKey<T> key) throws DebugException, PropertyException
    {
        // Left null for a key that matches none of the four constants, so an unknown key reports
        // false instead of throwing.
        T result = null;
        // Keys are matched with ==, so only these exact constant instances work; another key with
        // the same name, such as MemoryTableProperties.IMAGE, matches nothing here.
        if (key == RegionTableProperties.INSTRUCTION_SET)
        {
            result = (T)instructionSet;
        }
        else if (key == RegionTableProperties.BYTE_ORDER)
        {
            result = (T)byteOrder;
        }
        else if (key == RegionTableProperties.IMAGE)
        {
            result = (T)image;
        }
        else if (key == MemoryProperties.RANGE)
        {
            result = (T)range;
        }

        // A property stored as null through setProperty also reports false here, the same as one
        // never set.
        if (result == null)
        {
            return false;
        }

        return true;
    }

    /**
     * Fails the same way for an unset property and for a key this class does not handle, so
     * callers that may see either should check contains first.
     */
    public <T> T getProperty(PropertyKey<T> key) throws DebugException, PropertyException
    {
        T result = null;
        if (key == RegionTableProperties.INSTRUCTION_SET)
        {
            result = (T)instructionSet;
        }
        else if (key == RegionTableProperties.BYTE_ORDER)
        {
            result = (T)byteOrder;
        }
        else if (key == RegionTableProperties.IMAGE)
        {
            result = (T)image;
        }
        else if (key == MemoryProperties.RANGE)
        {
            result = (T)range;
        }

        if (result == null)
        {
            // The message names the requested key, for example "byte-order" when BYTE_ORDER is
            // read before any byte order is stored.
            throw new PropertyException(Messages.PROPERTY_HASNT_BEEN_SET.format(key.getName()));
        }

        return result;
    }

    public Set<PropertyKey<?>> getPropertyKeys() throws DebugException, PropertyException
    {
        // A new set is built on each call from the fields that are set, so adding to or removing
        // from it does not change this object.
        Set<PropertyKey<?>> result = new HashSet<PropertyKey<?>>();
        if (instructionSet != null)
        {
            result.add(RegionTableProperties.INSTRUCTION_SET);
        }
        if (byteOrder != null)
        {
            result.add(RegionTableProperties.BYTE_ORDER);
        }
        if (range != null)
        {
            result.add(MemoryProperties.RANGE);
        }
        if (image != null)
        {
            result.add(RegionTableProperties.IMAGE);
        }

        return result;
    }

    /**
     * Returns the previous value and nulls the field, so a later contains for the same key answers
     * false.
     */
    public <T> T removeProperty(PropertyKey<T> key) throws DebugException, PropertyException
    {
        T result = null;
        if (key == RegionTableProperties.INSTRUCTION_SET)
        {
            result = (T)instructionSet;
            instructionSet = null;
        }
        else if (key == RegionTableProperties.BYTE_ORDER)
        {
            result = (T)byteOrder;
            byteOrder = null;
        }
        else if (key == RegionTableProperties.IMAGE)
        {
            result = (T)image;
            image = null;
        }
        else if (key == MemoryProperties.RANGE)
        {
            result = (T)range;
            range = null;
        }

        // Removing a property that is unset, or passing an unknown key, throws instead of
        // returning null; an unset field stays null, so nothing changes.
        if (result == null)
        {
            throw new PropertyException(Messages.PROPERTY_HASNT_BEEN_SET.format(key.getName()));
        }

        return result;
    }

    /**
     * Passing a null value stores null, which leaves the property unset for contains, getProperty,
     * getPropertyKeys and size.
     */
    public <T> void setProperty(PropertyKey<T> key, T value) throws DebugException, PropertyException
    {
        if (key == RegionTableProperties.INSTRUCTION_SET)
        {
            instructionSet = (IInstructionSet)value;
        }
        else if (key == RegionTableProperties.BYTE_ORDER)
        {
            byteOrder = (ByteOrder)value;
        }
        else if (key == RegionTableProperties.IMAGE)
        {
            image = (IImageSymbol)value;
        }
        else if (key == MemoryProperties.RANGE)
        {
            range = (IAddressRange)value;
        }
        else
        {
            // An unknown key is rejected here with the same "hasn't been set" message that the
            // read paths use.
            throw new PropertyException(Messages.PROPERTY_HASNT_BEEN_SET.format(key.getName()));
        }
    }

    /**
     * Counts the non-null fields, so the result is between 0 and 4; for example, with only
     * BYTE_ORDER and RANGE set it returns 2, matching the two keys from getPropertyKeys.
     */
    public int size() throws DebugException, PropertyException
    {
        int result = 0;
        if (instructionSet != null)
        {
            result++;
        }
        if (image != null)
        {
            result++;
        }
        if (range != null)
        {
            result++;
        }
        if (byteOrder != null)
        {
            result++;
        }

        return result;
    }
}
