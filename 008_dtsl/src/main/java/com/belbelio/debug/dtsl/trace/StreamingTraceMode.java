package com.belbelio.debug.dtsl.trace;

/**
 * Enum for possible streaming trace mode values of the configuration item CFG_ITEM_NAME.
 */
public enum StreamingTraceMode {

    /** DSTREAM 2 trace streaming */
    DSTREAM2_STREAMING("Mode_DSTREAM2_Streaming"),
    /** DSTREAM 2 trace streaming for a 32 bit CoreSight trace port */
    DSTREAM2_P32_STREAMING("Mode_DSTREAM2_P32_Streaming"),
    /** DSTREAM 2 trace storage for a 32 bit CoreSight trace port. */
    DSTREAM2_P32_STORED("Mode_DSTREAM2_P32_Stored"),
    /** DSTREAM 2 trace storage for an HSSTP trace port. */
    DSTREAM2_HSSTP_STORED("Mode_DSTREAM2_HSSTP_Stored");
    
    /** Name of the configuration item selecting the streaming trace mode */
    public static final String CFG_ITEM_NAME = "STREAMING_TRACE_MODE";
    
    private final String value;
    
    /**
     * The value is the configuration item text, not the constant name.
     */
    StreamingTraceMode(String val) {
        this.value = val;
    }
    
    /**
     * 
     * @return Configuration item value.
     */
    public String getValue() {
        // For example, DSTREAM2_P32_STORED returns "Mode_DSTREAM2_P32_Stored". This is the value
        // to set for CFG_ITEM_NAME.
        return value;
    }
}
