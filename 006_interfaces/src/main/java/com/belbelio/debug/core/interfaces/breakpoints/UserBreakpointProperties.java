package com.belbelio.debug.core.interfaces.breakpoints;

import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.properties.SimpleProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

import java.util.List;

/**
 * Keys for the values stored in a breakpoint's SimpleProperties. Each key's type parameter fixes
 * the type of value kept under it.
 */
public class UserBreakpointProperties extends SimpleProperties {

    /**
     * Key strings do not always match field names. TEMP_BREAK_PROPERTY is
     * "UBP_TEMP_BREAK_PROPERTY", ID_PROPERTY is "ID" and VM_ID is "VMID", so search by the string.
     */
    public static final PropertyKey<Integer> UBP_HIT_COUNT = new PropertyKey<Integer>("UBP_HIT_COUNT");
    public static final PropertyKey<Boolean> TEMP_BREAK_PROPERTY = new PropertyKey<Boolean>("UBP_TEMP_BREAK_PROPERTY");
    public static final PropertyKey<Integer> ID_PROPERTY = new PropertyKey<Integer>("ID");
    public static final PropertyKey<String> ORIGINAL_EXPRESSION = new PropertyKey<String>("ORIGINAL_EXPRESSION");
    public static final PropertyKey<Boolean> SILENCED = new PropertyKey<Boolean>("SILENCED");
    public static final PropertyKey<IFormattedMessage> DESCRIPTION = new PropertyKey<IFormattedMessage>("DESCRIPTION");
    public static final PropertyKey<IFormattedMessage> MESSAGE = new PropertyKey<IFormattedMessage>("MESSAGE");
    public static final PropertyKey<List<IExecutionContext>> EXEC_CONTEXTS = new PropertyKey<List<IExecutionContext>>(
            "EXEC_CONTEXTS");
    /**
     * Holds a length in bits, the same unit taken by IUserBreakpoint.setDataLengthInBits.
     */
    public static final PropertyKey<Long> DATA_LENGTH_BITS = new PropertyKey<Long>("DATA_LENGTH_BITS");
    public static final PropertyKey<Integer> VM_ID = new PropertyKey<Integer>("VMID");

}
