/*
 * Declares typed connection-property keys for ARM targets, in addition to those inherited from
 * TargetAbstractionConnectionProperties. There are stream keys for console input and output, Long
 * keys for memory, stack and heap layout, semihosting settings, and a run of Boolean flags naming
 * exceptions to stop on. Each key's type parameter ties it to a value type at compile time, so for
 * example STACK_BASE goes with a Long, not an int or a String. The key strings follow no single
 * convention, so any lookup by string must copy them exactly.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.abstraction.TargetAbstractionConnectionProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;

/**
 * Property keys used by the Architectures.
 */
public class ARMConnectionProperties extends TargetAbstractionConnectionProperties
{

    public static final PropertyKey<InputStream> STDIN = new PropertyKey<InputStream>("stdin");

    /**
     * STDIN_PIPE is typed PipedOutputStream rather than OutputStream, so only a pipe's writing end
     * fits here. It is a separate key from the InputStream held under STDIN.
     */
    public static final PropertyKey<PipedOutputStream> STDIN_PIPE = new PropertyKey<PipedOutputStream>(
            "stdin_pipe");

    public static final PropertyKey<OutputStream> STDOUT = new PropertyKey<OutputStream>("stdout");

    public static final PropertyKey<OutputStream> STDERR = new PropertyKey<OutputStream>("stderr");

    /**
     * Separators differ between these strings: top_of_memory uses underscores, while the stack and
     * heap keys use hyphens.
     */
    public static final PropertyKey<Long> TOP_OF_MEMORY = new PropertyKey<Long>("top_of_memory");

    public static final PropertyKey<Long> STACK_BASE = new PropertyKey<Long>("stack-base");

    public static final PropertyKey<Long> STACK_LIMIT = new PropertyKey<Long>("stack-limit");

    public static final PropertyKey<Long> HEAP_BASE = new PropertyKey<Long>("heap-base");

    public static final PropertyKey<Long> HEAP_LIMIT = new PropertyKey<Long>("heap-limit");

    public static final PropertyKey<Boolean> ENABLE_SEMI_HOSTING = new PropertyKey<Boolean>("semihosting-enabled");

    /**
     * This string begins with a capital S, unlike semihosting-enabled and semihosting-args.
     */
    public static final PropertyKey<String> SEMIHOSTING_FILEBASE = new PropertyKey<String>("Semihosting-filebase");

    public static final PropertyKey<String> SEMIHOSTING_ARGS = new PropertyKey<String>("semihosting-args");

    public static final PropertyKey<Boolean> STOP_ON_RESET = new PropertyKey<Boolean>("StopOnReset");

    public static final PropertyKey<Boolean> STOP_ON_DABT = new PropertyKey<Boolean>("StopOnDataAbort");

    public static final PropertyKey<Boolean> STOP_ON_FIQ = new PropertyKey<Boolean>("StopOnFIQ");

    public static final PropertyKey<Boolean> STOP_ON_IRQ = new PropertyKey<Boolean>("StopOnIRQ");

    public static final PropertyKey<Boolean> STOP_ON_PABT = new PropertyKey<Boolean>("StopOnPrefetchAbort");

    public static final PropertyKey<Boolean> STOP_ON_SVC = new PropertyKey<Boolean>("StopOnSVC");

    public static final PropertyKey<Boolean> STOP_ON_HVC = new PropertyKey<Boolean>("StopOnHVC");

    public static final PropertyKey<Boolean> STOP_ON_HTRAP = new PropertyKey<Boolean>("StopOnHTrap");

    /**
     * Unlike the other stop flags, this string starts lowercase, as stopOnUndefinedInstr, rather
     * than with StopOn.
     */
    public static final PropertyKey<Boolean> STOP_ON_UNDEF = new PropertyKey<Boolean>("stopOnUndefinedInstr");

    public static final PropertyKey<Boolean> STOP_ON_SMC = new PropertyKey<Boolean>("StopOnSMC");

    public static final PropertyKey<Boolean> STOP_ON_MEMMANAGE = new PropertyKey<Boolean>("StopOnMemManage");

    /**
     * The string reads StopOnUserFaultCoCPErr, which does not match the NOCPERR in the constant
     * name or the armVectorNOCPERR breakpoint key.
     */
    public static final PropertyKey<Boolean> STOP_ON_USERFAULT_NOCPERR = new PropertyKey<Boolean>("StopOnUserFaultCoCPErr");

    public static final PropertyKey<Boolean> STOP_ON_USERFAULT_CHKERR = new PropertyKey<Boolean>("StopOnUserFaultChkErr");

    public static final PropertyKey<Boolean> STOP_ON_USERFAULT_STATERR = new PropertyKey<Boolean>("StopOnUserFaultStatErr");

    public static final PropertyKey<Boolean> STOP_ON_BERR = new PropertyKey<Boolean>("StopOnBErr");

    public static final PropertyKey<Boolean> STOP_ON_INTERR = new PropertyKey<Boolean>("StopOnIntErr");

    public static final PropertyKey<Boolean> STOP_ON_HRDERR = new PropertyKey<Boolean>("StopOnHrdErr");

    /**
     * These four flags cover the same level and security pairs as the EL vector keys in
     * ARMBreakpointConditions. Their strings end in N for NS and S for S, as in StopOnEL1N.
     */
    public static final PropertyKey<Boolean> STOP_ON_EL1_NS = new PropertyKey<Boolean>("StopOnEL1N");

    public static final PropertyKey<Boolean> STOP_ON_EL2_NS = new PropertyKey<Boolean>("StopOnEL2N");

    public static final PropertyKey<Boolean> STOP_ON_EL1_S = new PropertyKey<Boolean>("StopOnEL1S");

    public static final PropertyKey<Boolean> STOP_ON_EL3_S = new PropertyKey<Boolean>("StopOnEL3S");

}
