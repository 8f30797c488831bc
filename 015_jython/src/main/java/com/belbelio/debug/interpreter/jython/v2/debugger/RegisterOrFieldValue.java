/*
 * A register or bit-field value that, when given an enum table, prints the matching enumerator
 * name instead of the number.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.util.ByteManipulator;

import java.util.Map;

import org.python.core.PyString;

/** Register or Field value. Deals specifically with enums */
public class RegisterOrFieldValue extends Value {

    /**
     * Maps enumerator names to values. When null, printing falls back to Value's usual form.
     */
    private Map<String, Integer> enumValues;

    RegisterOrFieldValue(final byte[] value, final int size,  final Map<String, Integer> enumValues) {
        super(value, size, false);
        this.enumValues = enumValues;
    }

    @Override
    public PyString __str__() {
        if(this.enumValues != null) {
            if (this.getSize() > 32) {
                // Sizes over 32 are refused because the comparison reads the bytes as one Java
                // int.
                throw new RuntimeException("What appears to be a bit field of a register is longer that 32bits");
            }
            Integer val = ByteManipulator.intFromBytes(this.getValue());
            // The first entry whose value matches is used. If two names share a value, the map's
            // iteration order decides which name prints.
            for (Map.Entry<String, Integer> entry : this.enumValues.entrySet()) {
                if(entry.getValue().equals(val)) {
                    return new PyString(entry.getKey());
                }
            }
        }
        // Reached when there is no enum table or no entry matches, so an unlisted value still
        // prints in Value's usual form.
        return super.__str__();
    }


}
