package com.belbelio.debug.core.interfaces.registers;

import java.util.List;
import java.util.Map;

/**
 * Specifies a field within a register.
 *
 */
public interface IRegisterField
{
    /**
     * Bit position and width of one part of a field within the register value. A field may occupy
     * several such ranges, which is why getFieldBits returns a list. Both members are public and
     * mutable, and nothing here checks that they lie within the register size.
     */
    public static class Bits
    {
        /**
         * offset into register value where field is
         */
        public int offset;

        /**
         * number of bits in register value that field ocupies
         */
        public int size;
    }

    /**
     * Get the official field name.
     * 
     * @return the name.
     */
    public String getName();

    /**
     * Get the field name in a form suitable for display.
     * 
     * @return the display name.
     */
    public String getDisplayName();

    /**
     * Get the description of this field.
     * 
     * @return the description or null.
     */
    public String getDescription();

    /**
     * Get the position(s) and size(s) (in bits) of this field in the register.
     * 
     * @return a list of {@link Bits}.
     */
    public List<Bits> getFieldBits();

    /**
     * Get a map of enum values for this register field. The returned map is keyed by display name, and value is the actual value represented
     * by this field.
     * 
     * @return a map of enum values (key is display name, value is the corresponding value for this field), or null.
     */
    public Map<String, Integer> getEnumValues();

    /**
     * Get the writeability of this field.
     * 
     * @return true if this field is writable.
     */
    public boolean isWritable();

    /**
     * Get the readability of this field.
     * 
     * @return true if this field is readable.
     */
    public boolean isReadable();

    /**
     * Get the preferred display format for this field.
     * 
     * @return the preferred display format or {@link DisplayFormat#HEX}
     */
    public DisplayFormat getPreferredDisplayFormat();
}
