package com.belbelio.debug.core.interfaces.connection;

import com.belbelio.debug.core.interfaces.properties.SimpleProperties;
import com.belbelio.debug.core.interfaces.target.capabilities.CapabilityKey;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilityKey;

/**
 * Defined capabilities for a connection
 */
public class ConnectionCapabilities extends SimpleProperties {

	// -------------------------------------------------------------------------
	// Transport Capabilities
	// -------------------------------------------------------------------------

	public static final ICapabilityKey<Boolean> ALLOW_ARM_SEMIHOSTING = new CapabilityKey<Boolean>("arm.semihosting"); //$NON-NLS-1$

	/**
	 * Its string repeats the field name in capitals, unlike most keys here. The strings in this
	 * class mix dots, hyphens, spaces and capitals, so a key's string cannot be derived from its
	 * field name. Copy the exact string whenever a capability is matched by text, and never tidy
	 * an existing one, since that changes the value handed to CapabilityKey.
	 */
	public static final ICapabilityKey<Boolean> ALLOW_SETTING_OF_ENTRY_POINT = new CapabilityKey<Boolean>(
			"ALLOW_SETTING_OF_ENTRY_POINT"); //$NON-NLS-1$

	// -------------------------------------------------------------------------
	// Platform capabilities
	// -------------------------------------------------------------------------

	/**
	 * Allow image to be loaded
	 */
	public static final ICapabilityKey<Boolean> ALLOW_LOAD = new CapabilityKey<Boolean>("loadimage"); //$NON-NLS-1$

	/**
	 * Allow restart
	 */
	public static final ICapabilityKey<Boolean> ALLOW_RESTART = new CapabilityKey<Boolean>("restart"); //$NON-NLS-1$

	/**
	 * Allow command line arguments
	 */
	public static final ICapabilityKey<Boolean> ALLOW_ARGS = new CapabilityKey<Boolean>("commnand-line-arguments"); //$NON-NLS-1$

	/**
	 * Targets use shared libraries
	 */
	public static final ICapabilityKey<Boolean> HAS_SHARED_OBJECTS = new CapabilityKey<Boolean>("uses-shared-libraries"); //$NON-NLS-1$

	/**
	 * Memory space controlled by the OS
	 */
	public static final ICapabilityKey<Boolean> HAS_OS_CONTROLLED_MEMORY_SPACE = new CapabilityKey<Boolean>(
			"os-controlled-memory-space"); //$NON-NLS-1$

	/**
	 * TrustZone support
	 */
	public static final ICapabilityKey<Boolean> HAS_TRUSTZONE = new CapabilityKey<Boolean>("trustzone"); //$NON-NLS-1$

	/**
	 * TrustZone secure debug support
	 */
	public static final ICapabilityKey<Boolean> HAS_TRUSTZONE_SECURE_DEBUG = new CapabilityKey<Boolean>("trustzone-secure-debug"); //$NON-NLS-1$

	/**
	 * Virtualization support
	 */
	public static final ICapabilityKey<Boolean> HAS_VIRTUALIZATION = new CapabilityKey<Boolean>("virtualization"); //$NON-NLS-1$

	// -------------------------------------------------------------------------
	// Execution Capabilities
	// -------------------------------------------------------------------------

	/**
	 * Capabilities related to execution control
	 */
	public static final ICapabilityKey<Boolean> EXECUTION_CAPABILITIES = new CapabilityKey<Boolean>("execution capabilities"); //$NON-NLS-1$

	/**
	 * Every key in this class is typed Boolean, including section-level keys like this one and
	 * EXECUTION_CAPABILITIES. A caller reading one gets a flag, not a nested set of options. The
	 * reset keys below it use dotted strings ("reset.system", "reset.app"), while
	 * ALLOW_RESET_RUNNING uses a hyphenated one, so the strings do not share a prefix.
	 */
	public static final ICapabilityKey<Boolean> EXECUTION_RESET_OPTIONS = new CapabilityKey<Boolean>("target reset options"); //$NON-NLS-1$

	/**
	 * Reset can do full hardware reset
	 */
	public static final ICapabilityKey<Boolean> SUPPORT_HW_RESET = new CapabilityKey<Boolean>("reset.system"); //$NON-NLS-1$

	/**
	 * Reset will do an application restart
	 */
	public static final ICapabilityKey<Boolean> SUPPORT_APP_RESTART = new CapabilityKey<Boolean>("reset.app"); //$NON-NLS-1$

	/**
	 * Reset when program is running is allowed
	 */
	public static final ICapabilityKey<Boolean> ALLOW_RESET_RUNNING = new CapabilityKey<Boolean>("allow-reset-running"); //$NON-NLS-1$

	// -------------------------------------------------------------------------
	// Breakpoint Capabilities
	// -------------------------------------------------------------------------

	/**
	 * Capabilities related to breakpoint control
	 */
	public static final ICapabilityKey<Boolean> BREAKPOINT_CAPABILITIES = new CapabilityKey<Boolean>("breakpoint capabilities"); //$NON-NLS-1$

	/**
	 * This second section-level key mirrors EXECUTION_RESET_OPTIONS in the execution section. The
	 * keys below use both spaced, capitalised strings ("Software breakpoints") and hyphenated
	 * lower-case ones ("hw-breaks-running"). A new key's string has to be checked against all
	 * existing strings in this class rather than copied from a neighbour's pattern.
	 */
	public static final ICapabilityKey<Boolean> BREAKPOINT_FLAGS = new CapabilityKey<Boolean>("breakpoint flags"); //$NON-NLS-1$

	/**
	 * Software breakpoints are supported
	 */
	public static final ICapabilityKey<Boolean> SUPPORT_SW_BREAK = new CapabilityKey<Boolean>("Software breakpoints"); //$NON-NLS-1$

	/**
	 * Hardware breakpoints are supported
	 */
	public static final ICapabilityKey<Boolean> SUPPORT_HW_BREAK = new CapabilityKey<Boolean>("Hardware breakpoints"); //$NON-NLS-1$

	/**
	 * Hardware breakpoints allowed when program is running.
	 */
	public static final ICapabilityKey<Boolean> ALLOW_HARDWARE_BREAKPOINT_RUNNING = new CapabilityKey<Boolean>(
			"hw-breaks-running"); //$NON-NLS-1$

	/**
	 * Processor breakpoints are supported
	 */
	public static final ICapabilityKey<Boolean> SUPPORT_PROC_BREAK = new CapabilityKey<Boolean>("Processor breakpoints"); //$NON-NLS-1$

	/**
	 * Processor breakpoints allowed when program is running.
	 */
	public static final ICapabilityKey<Boolean> ALLOW_PROC_BREAK_RUNNING = new CapabilityKey<Boolean>("proc-breaks-running"); //$NON-NLS-1$

	// -------------------------------------------------------------------------
	// Hardware Breakpoint Capabilities
	// -------------------------------------------------------------------------

	/**
	 * Flags relating to the hardware breakpoint capabilities.
	 */
	public static final ICapabilityKey<Boolean> HW_BREAKPOINT_CAPABILITIES = new CapabilityKey<Boolean>(
			"Hardware breakpoint capabilities"); //$NON-NLS-1$

	/**
	 * Break type: data address
	 */
	public static final ICapabilityKey<Boolean> BREAK_CAP_HW_DADDR = new CapabilityKey<Boolean>("Data address"); //$NON-NLS-1$

	/**
	 * Break type: execution
	 */
	public static final ICapabilityKey<Boolean> BREAK_CAP_HW_EXEC = new CapabilityKey<Boolean>("Execution"); //$NON-NLS-1$

	/**
	 * parameter to enable/disable trapping on compiled Software Breakpoints
	 */
	public static final ICapabilityKey<Boolean> TRAP_ON_COMPILED_SW_BREAK = new CapabilityKey<Boolean>(
			"TrapOnCompiledSoftwareBreakpoint"); //$NON-NLS-1$

}
