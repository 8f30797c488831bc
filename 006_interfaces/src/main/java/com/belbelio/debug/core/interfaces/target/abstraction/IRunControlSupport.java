package com.belbelio.debug.core.interfaces.target.abstraction;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.Tuple;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Interface for RunControl extensions
 */
public interface IRunControlSupport {

    /**
     * Get the SourceLocation associated with the execution address
     *
     * @param exeContext the {@link IExecutionContext} context.
     * @return the {@link ISourceLocation} associated with the address along with the associated {@link IInstructionSet}
     *         at that location in a {@link Tuple}.
     * @throws DebugException to signal a target issue.
     */
    Tuple<ISourceLocation, IInstructionSet> findSourceInfoAssociatedWithExecutionAddress(
            @NonNull IExecutionContext exeContext) throws DebugException;

    /**
     * Get the SourceLocation associated with a target Address
     *
     * @param exeContext the {@link IExecutionContext} context.
     * @param address to be associated with a source location
     * @return the {@link ISourceLocation} associated with the address.
     * @throws DebugException
     */
    ISourceLocation findSourceAssociatedWithAddress(@NonNull IExecutionContext exeContext, IAddress address)
            throws DebugException;

    /**
     * Run to a source address.
     *
     * @param exeContext the {@link IExecutionContext} context.
     * @param fromAddress source address (where execution would have reached).
     * @param toAddress temporary breakpoint address (will be deleted once breakpoint is hit).
     * @throws DebugException to signal a target issue.
     */
    void runToSource(@NonNull IExecutionContext exeContext, IAddress fromAddress, IAddress toAddress) throws DebugException;

    /**
     * Get the next execution PC address for a target.
     *
     * @param exeContext the {@link IExecutionContext} context.
     * @param nextLocation address at which the program execution should stop (assuming no breakpoints are hit before then).
     * @return the {@link IAddress} associated with the next execution PC
     * @throws FeatureNotSupportedException if the target does not support this feature.
     */
    IAddress getHighLevelStepPolicyDecisionAddress(@NonNull IExecutionContext exeContext, IAddress nextLocation)
            throws FeatureNotSupportedException;
}
