package com.belbelio.debug.service.breakpoints;

import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Mutable property set of a breakpoint. The public setters hold user choices, while the
 * package-private setters hold runtime state that only code in this package updates.
 */
public class BreakpointProperties {
	public enum BreakpointHardness {
		SOFTWARE,    // software breakpoint
		HARDWARE,    // hardware breakpoint
		AUTO,        // no preference
	}

	public enum InstructionType {
		ARM,
		THUMB,
		AUTO,
	}
	
	/**
	 * The set of breakpoint locations set for this breakpoint property set
	 */
	private Set<BreakpointLocation> locations = Collections.emptySet();
	
	/**
	 * The current remaining ignore count
	 */
	private int currentIgnoreCount = 0;
	/**
	 * Number of times breakpoint was hit
	 */
	private int hitCount = 0;

	/**
	 * If true it is a pending breakpoint.
	 */
	private boolean pending = false;

	private String createLocation;

	/**
	 * The breakpoint hardness.
	 */
	private BreakpointHardness hardness = BreakpointHardness.AUTO;
	
	private InstructionType instructionType ;

	/**
	 * If true, the breakpoint is temporary.
	 */
	private boolean temporary = false;
	/**
	 * If false, user explicitly disabled the breakpoint
	 */
	private boolean enabled = true;

	/**
	 * If true, the breakpoint is silenced.
	 */
	private boolean silenced = false;

	/**
	 * Breakpoint condition
	 */
	private String condition;

	/**
	 * -1 is the default when no ignore count is given.
	 */
	private int setIgnoreCount = -1;
	
	/**
	 * List of execution contexts on which a breakpoint may stop the execution
	 */
	private List<IExecutionContext> execContexts;

	/**
	 * Path of a script file that will execute when the breakpoint stops the execution 
	 */
	private String scriptPath;
	
	/**
	 * Arguments of the script file 
	 */
	private String scriptArgs; 

	/**
	 * True if the breakpoint is vmid sensitive
	 */
	private boolean supportsVMID;
	
	/**
	 * If supportsVMID is true, the vmid that this breakpoint stops
	 */
	private Integer vmid;

	/**
	 * The textual description of the breakpoint
	 */
	private String description;

	/**
	 * The creation time of the breakpoint
	 */
	private Long creationTime;

	/**
	 * If true, the breakpoint is skipped.
	 */
	private boolean skipped;

	
	/**
	 * Leaves instructionType, condition, execContexts and creationTime null, and uses the field
	 * defaults for the rest.
	 */
	BreakpointProperties() {
	}
	
	public BreakpointProperties(final String createLocation, final BreakpointHardness hardness, final InstructionType iset,
			final boolean temp, final boolean enabled, final boolean silenced, final String condition, final int setIgnoreCount,
			final String script, final String scriptArgs, final String description, final Long creationTime, final boolean skipped) {
		this.createLocation = createLocation;
		// This constructor stores a SOFTWARE request as AUTO, so a caller passing SOFTWARE reads
		// back AUTO. setHardness stores the value unchanged.
		if(hardness == BreakpointHardness.SOFTWARE) this.hardness = BreakpointHardness.AUTO;
		else this.hardness = hardness;
		this.instructionType = iset;
		this.temporary = temp;
		this.enabled = enabled;
		this.condition = condition;
		this.description = description;
		this.setIgnoreCount = setIgnoreCount;
		// Both counts start equal. For example, a setIgnoreCount of 3 gives an initial and a
		// current count of 3.
		this.currentIgnoreCount = setIgnoreCount;
		this.scriptPath = script;
		this.scriptArgs = scriptArgs;
		this.silenced = silenced;
		this.creationTime = creationTime;
		this.skipped = skipped;
	}
	
	public void setLocations(Set<BreakpointLocation> locations) {
		this.locations = locations;
		
	}

	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}

	public void setHardness(BreakpointHardness hardness) {
		this.hardness = hardness;
	}

	public void setInstructionType(InstructionType instructionType) {
		this.instructionType = instructionType;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	/**
	 * Changes only the initial count. The current remaining count keeps its value until
	 * setCurrentIgnoreCount is called.
	 */
	public void setInitialIgnoreCount(int setIgnoreCount) {
		this.setIgnoreCount = setIgnoreCount;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setSilenced(boolean silenced) {
		this.silenced = silenced;
	}

	/**
	 * Null unless setStopOnThreads has been called.
	 */
	public List<IExecutionContext> listStopOnThreads() {
		return execContexts;
	}

	public void setStopOnThreads(List<IExecutionContext> execContexts) {
		this.execContexts = execContexts;
	}

	public void setScript(String filename) {
		this.scriptPath = filename;
	}

	public void setScriptArgs(String args) {
		this.scriptArgs = args;
	}

	public void setSupportsVMID(boolean supported) {
		this.supportsVMID = supported;
	}

	public void setVMID(Integer vmid) {
		this.vmid = vmid;
	}

	public Set<BreakpointLocation> getLocations() {
		return locations;
	}
	
	public boolean hasLocations() {
		// Tests only for null, so an empty location set still counts as having locations.
		if(locations != null) return true;
		else return false;
	}

	public boolean isTemporary() {
		return temporary;
	}
	
	public boolean isSkipped() {
		return skipped;
	}
	
	/**
	 * @return The user set breakpoint hardness
	 */
	public BreakpointHardness getHardness() {
		return hardness;
	}

	/**
	 * @return The user set breakpoint instruction type
	 */
	public InstructionType getInstructionType() {
		return instructionType;
	}

	public String getCondition() {
		return condition;
	}

	public String getDescription(){
		return description;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isSilenced() {
		return silenced;
	}
	
	public boolean isPending() {
		return pending;
	}
	
	public int getHitCount() {
		return hitCount;
	}

	public int getCurrentIgnoreCount() {
		return currentIgnoreCount;
	}
	
	public int getInitialIgnoreCount() {
		return setIgnoreCount;
	}

	public String getScript() {
		return scriptPath;
	}
	
	public String getScriptArgs() {
		return scriptArgs;
	}
	
	public boolean supportsVMID() {
		return supportsVMID;
	}
	
	public Integer getVMID() {
		return vmid;
	}
	
	/**
	 * Runtime counters and flags below are package-private, so code outside this package can read
	 * them but not set them.
	 */
	void setHitCount(int hitCount) {
		this.hitCount = hitCount;
	}
	
	void setPending(boolean pending) {
		this.pending = pending;
	}

	void setCurrentIgnoreCount(int currentIgnoreCount) {
		this.currentIgnoreCount = currentIgnoreCount;
	}

	void setSkipped(boolean skipped) {
		this.skipped = skipped;
	}


	public String getCreateLocation() {
		return createLocation;
	}

	public void setCreateLocation(String location) {
		this.createLocation = location;
	}

	public long getCreationTime() {
		return creationTime != null ? creationTime : 0L;
	}
	
}
