package com.belbelio.debug.service.breakpoints;

/**
 * <p>This class describes the properties of a watchoint.  This class is immutable except for the VMID.</p>
 */
public class WatchpointProperties {

    private final WatchpointType type;
    private final String expression;
    private final boolean enabled;
    private final boolean pended;
    private final boolean supportsVmid;
    /**
     * The only field that is not final, so setVMID can change it after construction. It may be
     * null.
     */
    private Integer vmid;
    
    // Package private constructor
    WatchpointProperties(WatchpointType type,
                         String expression, 
                         boolean enabled,
                         boolean pended,
                         boolean supportsVmid,
                         Integer vmid) {
        this.type = type;
        this.expression = expression;
        this.enabled = enabled;
        this.pended = pended;
        this.supportsVmid = supportsVmid;
        this.vmid = vmid;
    }
    
    /**
     * <p>Return the type of the watchpoint.</p>
     * 
     * @return the watchpoint type
     */
    public WatchpointType getType() {
        return this.type;
    }
    
    /**
     * <p>Return the expression that describes the watchpoint.</p>
     * 
     * <p>This may be a simple variable name, or an arbitrary expression.</p>
     * 
     * @return the watchpoint expression
     */
    public String getExpression() {
        return this.expression;
    }
    
    /**
     * <p>Return whether the watchpoint is enabled or disabled.</p>
     * 
     * @return flag indicating whether the watchpoint is enabled
     */
    public boolean isEnabled() {
        return this.enabled;
    }
    
    /**
     * <p>Return whether the watchpoint is pended.  A pended watchpoint
     * is one that is not currently active on the target.</p>
     * 
     * @return the flag indicating the pended status of the watchpoint.
     */
    public boolean isPended() {
        return this.pended;
    }
       
    /**
     * Return whether this watchpoint supports setting of a VMID.
     * 
     * @return the flag indicating whether a VMID can be set on the watchpoint.
     */
    public boolean supportsVMID() {
        return this.supportsVmid;
    }

    /**
     * <p>Return the VMID.</p>
     * 
     * @return the VMID of the watchpoint, may be <code>null</code>
     */
    public Integer getVMID() {
        return this.vmid;
    }
    
    /**
     * Changes only this object and does not check supportsVMID. The target sees the value only
     * when setWatchpointProperties passes getVMID on.
     */
    public void setVMID(Integer vmid) {
        this.vmid = vmid;
    }
}
