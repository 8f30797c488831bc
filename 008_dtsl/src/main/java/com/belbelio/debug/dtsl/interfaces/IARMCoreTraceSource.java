package com.belbelio.debug.dtsl.interfaces;

import com.belbelio.debug.dtsl.DTSLException;

import java.util.Collection;

/**
 * Triggers, trace start points, trace stop points and trace ranges each have their own add, get,
 * clear and ID-collection methods. Use an ID only with the family of methods that returned it.
 */
public interface IARMCoreTraceSource extends ITraceSource {
    /**
     * The major version of the ETM architecture.
     * 
     * @return
     */
    int getMajorVersion();

    /**
     * The minor version of the ETM architecture.
     * 
     * @return
     */
    int getMinorVersion();

    /**
     * Returns true if the hardwre supports context ID tracing.
     * 
     * @return
     */
    boolean hasContextIDs();

    /**
     * Enables context ID tracing in ETM for the first available size.
     * 
     * @param enabled
     * @throws DTSLException
     */
    void setContextIDs(boolean enabled) throws DTSLException;

    /**
     * Enables context ID tracing in ETM for a given size of data.
     * 
     * @param enabled
     * @throws DTSLException
     */
    void setContextIDs(boolean enabled, ContextIDSize size) throws DTSLException;

    /**
     * @return true if context ID tracing is enabled.
     */
    boolean contextIDsEnabled();
    
    /**
     * @return the size of the Context ID to trace
     */
    ContextIDSize getContextIDSize();

    /**
     * Returns true if the hardware support cycle accurate tracing.
     * 
     * @return
     */
    boolean hasCycleAccurate();

    /**
     * Enables the tracing of cycle accurate information.
     * 
     * @param enabled
     * @throws DTSLException
     */
    void setCycleAccurate(boolean enabled) throws DTSLException;

    /**
     * Returns true if the hardware is tracing cycle accurate information.
     * 
     * @return
     */
    boolean isCycleAccurate();
    
    /**
     * Returns true if the ETM supports the tracing of 32-bit Thumb instructions
     * as two 16-bit halves.
     * 
     * @return
     */
    boolean has32bitThumb();

    /**
     * Returns true if the hardware supports security extensions
     * 
     * @return
     */
    boolean hasSecurityExtensions();    
    
    /**
     * Returns true if the hardware supports virtualization
     * 
     * @return
     */
    boolean hasVirtualization();

    /**
     * Enables virtualisation tracing
     * 
     * @param enabled
     * @throws DTSLException
     */
    void setVirtualizationEnabled(boolean enabled) throws DTSLException;

    /**
     * Returns true if the hardware is tracing virtualization information.
     * 
     * @return
     */
    boolean virtualizationEnabled();

    /**
     * Returns true if the hardware support tracing of timestamp information.
     * 
     * @return
     */
    boolean hasTimestamping();

    /**
     * Returns the encoding style of the timestamping information.
     */
    TimestampEncoding getTimestampEncoding();
    
    /**
     * Returns the bit size of the timestamping information.
     */
    TimestampSize getTimestampSize();
    
    /**
     * Enables timestamping tracing
     * 
     * @param enabled
     * @throws DTSLException
     */
    void setTimestampingEnabled(boolean enabled) throws DTSLException;

    /**
     * Returns true if the hardware is tracing timestamp information.
     * 
     * @return
     */
    boolean timestampingEnabled();

    /**
     * Adds a new trigger address to the trigger list for this trace source.
     * 
     * @param address
     * @return
     * @throws DTSLException if the number of trigger addresses is maxed out
     */
    int addTriggerAddress(long address) throws DTSLException;
    
    /**
     * Gets the address for a trigger given its ID.
     * 
     * @param id
     * @return the address of the trigger. This would be the literal address
     * if it is virtual or the processed address if virtualization trigger func is set. 
     * @throws DTSLException if there is no trigger with the supplied ID.
     */
    long getTriggerAddress(int id) throws DTSLException;
    
    /**
     * Clears a trigger given its ID.
     * 
     * @param id
     * @throws DTSLException if there is no trigger with the supplied ID.
     */
    void clearTrigger(int id) throws DTSLException;

    /**
     * Clears all trigger addresses.
     * 
     * @throws DTSLException
     */
    void clearAllTriggers() throws DTSLException;

    /**
     * @return a collection of trigger IDs.
     */
    Collection<Integer> getTriggerIDs();

    /**
     * Adds a new trace start point address to the trigger list for this trace source.
     * 
     * @param address
     * @return
     * @throws DTSLException if the number of points is maxed out
     */
    int addTraceStartPoint(long address) throws DTSLException;
    
    /**
     * Gets the address for a trace start point given its ID.
     * 
     * @param id
     * @return the address of the trigger. This would be the literal address
     * if it is virtual or the processed address if virtualization trigger func is set. 
     * @throws DTSLException if there is no point with the supplied ID.
     */
    long getTraceStartPoint(int id) throws DTSLException;
    
    /**
     * Clears a trace start point given its ID.
     * 
     * @param id
     * @throws DTSLException if there is no point with the supplied ID.
     */
    void clearTraceStartPoint(int id) throws DTSLException;

    /**
     * Clears all trace start points.
     * 
     * @throws DTSLException
     */
    void clearAllTraceStartPoints() throws DTSLException;

    /**
     * @return a collection of trace-start point IDs.
     */
    Collection<Integer> getTraceStartPointIDs();

    /**
     * Adds a new trace stop point address to the trigger list for this trace source.
     * 
     * @param address
     * @return
     * @throws DTSLException if the number of points is maxed out
     */
    int addTraceStopPoint(long address) throws DTSLException;
    
    /**
     * Gets the address for a trace stop point given its ID.
     * 
     * @param id
     * @return the address of the trigger. This would be the literal address
     * if it is virtual or the processed address if virtualization trigger func is set. 
     * @throws DTSLException if there is no point with the supplied ID.
     */
    long getTraceStopPoint(int id) throws DTSLException;
    
    /**
     * Clears a trace stop point given its ID.
     * 
     * @param id
     * @throws DTSLException if there is no point with the supplied ID.
     */
    void clearTraceStopPoint(int id) throws DTSLException;

    /**
     * Clears all trace stop points.
     * 
     * @throws DTSLException
     */
    void clearAllTraceStopPoints() throws DTSLException;

    /**
     * @return a collection of trace-stop point IDs.
     */
    Collection<Integer> getTraceStopPointIDs();

    
    // ------------------------------------------------------------
    // Deprecated single trigger address
    
    /**
     * @return the single value of the ETM trigger address.
     * @deprecated assumes only one trigger address.
     */
    @Deprecated
    long getTriggerAddress() throws DTSLException;

    /**
     * @param address
     * @deprecated assumes only one trigger address.
     */
    @Deprecated
    void setTriggerAddress(long address) throws DTSLException;

    /**
     * @deprecated assumes only one trigger address.
     */
    @Deprecated
    void clearTriggerAddress() throws DTSLException;
        
    // ------------------------------------------------------------
    // Trace Ranges

    /**
     * Adds a trace start/stop range to the ETM and enables it.
     * 
     * @param start the start address of the range.
     * @param end the en address of the range.
     * @return the ID of the range - to be used in the methods below.
     * @throws DTSLException if there are no available ranges left.
     */
    int addTraceRange(long start, long end) throws DTSLException;
    
    /**
     * Returns the start address assocociated with the ID of a trace range.
     * 
     * @param id
     * @return
     * @throws DTSLException if there is no range with the given ID.
     */
    long getTraceRangeStart(int id) throws DTSLException;
    
    /**
     * Returns the end address assocociated with the ID of a trace range.
     * 
     * @param id
     * @return
     * @throws DTSLException if there is no range with the given ID.
     */
    long getTraceRangeEnd(int id) throws DTSLException;
    
    /**
     * Clears a trace range aggregrator.
     * 
     * @throws DTSLException if there is no range with the given ID.
     */
    void clearTraceRange(int id) throws DTSLException;
    
    /**
     * Clears all trace range aggregators.
     * 
     * @throws DTSLException
     */
    void clearAllTraceRanges() throws DTSLException;

    /**
     * Clears all trace range/aggregator condition registers
     * 
     * @throws DTSLException
     * @deprecated use {@link #clearAllTraceRanges()}
     */
    @Deprecated
    void clearTraceRanges() throws DTSLException;
    
    /**
     * @return a collection of trace range IDs.
     */
    Collection<Integer> getTraceRangeIDs();
    
    /**
     * @return true is any trigger point is configured for ETM.
     */
    boolean hasTriggers();

    /**
     * @return true is any trace start point is configured for ETM.
     */
    boolean hasTraceStartPoints();
    
    /**
     * @return true is any trace stop point is configured for ETM.
     */
    boolean hasTraceStopPoints();

    /**
     * @return true is any trace range is configured for ETM.
     */
    boolean hasTraceRanges();
        
    // ------------------------------------------------------------
    // Timestamp encoding, size and mapper.
    public static enum TimestampEncoding { GRAY, BINARY };
    /**
     * getBitSize is abstract, so every constant must override it. A new size will not compile
     * without its own body.
     */
    public static enum TimestampSize 
    {
        BITS_48
        {
            @Override
            public int getBitSize() { return 48; }
        }, 
        BITS_64
        {
            @Override
            public int getBitSize() { return 64; }
        };
        
        /**
         * Lets callers get the width as a number without switching on the constant.
         */
        public abstract int getBitSize();
    }
    
    /**
     * @param mapper
     */
    public void setTimestampMapper(ITimestampMapper mapper);

    /**
     * @return the current timestamp mapper associated with this trace source.
     */
    public ITimestampMapper getTimestampMapper();   

    /**
     * Ordinals follow declaration order, with NONE first. Code that stores or compares ordinals
     * depends on this order.
     */
    public static enum ContextIDSize { NONE, BITS_7_0, BITS_15_0, BITS_31_0 }; 
}
