/*
 * Simulates run, step and stop on a target that executes nothing. Each request computes stop
 * addresses from the current execution addresses and the enabled breakpoints, writes them into the
 * stopped contexts' PC registers, and reports the outcome as ExecutionStateChangedEvents. Run and
 * step first send a running event, then a stop event, unless run finds no breakpoint to stop at;
 * stop sends only the stop event. computeBreakpointList supplies the address-sorted list that
 * computeStopDest searches, and createStopEvent turns each chosen address into a status. Two flags
 * make stop or run throw before sending anything.
 */
package com.belbelio.debug.core.engine.connection.dummy.runnable;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.NonLazyAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointControl;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.IEventSource;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFactory;
import com.belbelio.debug.core.interfaces.execution.IExecutionState;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.connection.IReverseRun;
import com.belbelio.debug.core.interfaces.target.connection.IReverseStep;
import com.belbelio.debug.core.interfaces.target.connection.IRun;
import com.belbelio.debug.core.interfaces.target.connection.IStep;
import com.belbelio.debug.core.interfaces.target.connection.IStop;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * An implementation of a number of run capabilities which interpret breakpoints to determine
 * where to stop. See sub-service interface for further details.
 * 
 */
public class DummyTargetRunControl implements IRun, IStep, IStop, IReverseStep, IReverseRun
{
	private final IConnectionPrivateImplementation connection;
	/**
	 * These are cached at construction. computeBreakpointList and stepGeneric's first event use
	 * them, while other paths fetch fresh ones from connection.
	 */
	private final IBreakpointControl control;
	private final IEventSource eventSource;

	/**
	 * Condition key for a power-down trigger. A context stopping at its address is reported
	 * powered down instead of stopped. Run keeps every context running when all breakpoints in its
	 * list carry this key.
	 */
	public static final PropertyKey<IAddress> POWER_DOWN_COND =
		new PropertyKey<IAddress>("POWER_DOWN_ADDR"); //$NON-NLS-1$

	public DummyTargetRunControl(final IConnectionPrivateImplementation connection)
		throws DebugException
	{
		this.connection = connection;
		control = connection.getBreakpointControl();
		eventSource = connection.getEventSource();
	}

	@Override
	public void stop(final IExecutionContext execContextToStop)
		throws DebugException
	{
		// Set through setErrorOnStop; the exception comes before any state is read.
		if (errorOnStop)
		{
			throw new DebugException(Messages.UNABLE_TO_STOP_DEVICE);
		}

		// Every active context is reported stopped at its current execution address, and
		// createStopEvent writes that same address into its PC.
		final List<IExecutionContext> execContexts =
			connection.listActiveExecutionContexts();

		List<IExecutionStatus> statii = new ArrayList<IExecutionStatus>();
		for (final IExecutionContext execContext : execContexts)
		{
			final IAddress stopAddress =
				connection.getExecutionState()
						  .getExecutionAddress(execContext);

			statii.add(createStopEvent(execContext, stopAddress, false));
		}
		connection.getEventSource()
				  .sendEvent(new ExecutionStateChangedEvent(connection,
															statii,
															true,
															true));
	}

	@Override
	public void step(final List<IExecutionContext> execContexts,
					 final int numberOfInstructions)
		throws DebugException
	{
		stepGeneric(execContexts, true);
	}

	@Override
	public void reverseStep(final List<IExecutionContext> execContext,
							final int numberOfInstructions)
		throws DebugException
	{
		stepGeneric(execContext, false);
	}

	/**
	 * Shared by step and reverseStep. Requested contexts move one minimum instruction size forward
	 * or back, and all other active contexts stay where they are. The first event shows the
	 * requested contexts running; the second shows where every context ended up.
	 */
	private void stepGeneric(final List<IExecutionContext> execContexts,
							 final boolean forwards)
		throws DebugException
	{
		// Starts from all active contexts and removes each requested one, leaving the contexts not
		// being stepped. A requested context that is not active is still stepped.
		List<IExecutionContext> otherContexts = connection.listActiveExecutionContexts();

		List<IExecutionContext> heldInReset = new ArrayList<IExecutionContext>();
		List<IExecutionContext> poweredDown = new ArrayList<IExecutionContext>();
		List<IExecutionStatus> statii = new ArrayList<IExecutionStatus>();
		for (final IExecutionContext execContext : execContexts)
		{
			otherContexts.remove(execContext);

			// For a requested context, held-in-reset is checked before powered-down, so a context
			// in both states counts only as held in reset.
			if (connection.isHeldInReset(execContext))
			{
				heldInReset.add(execContext);
				continue;
			}
			else if (connection.isPoweredDown(execContext))
			{
				poweredDown.add(execContext);
				continue;
			}
			else
			{
				statii.add(ExecutionStatusFactory.createRunningStatus(connection,
																	  execContext));
			}
		}
		// For the other contexts the order is reversed: powered-down wins over held-in-reset.
		// Otherwise a context gets a stopped status at its current address with its current
		// register-set keys.
		List<IExecutionStatus> notStepping = new ArrayList<IExecutionStatus>();
		for (final IExecutionContext otherContext : otherContexts)
		{
			final IExecutionState execState =
				connection.getExecutionState();
			final IExecutionStatus stopStatus;
			if (connection.isPoweredDown(otherContext))
			{
				stopStatus =
					ExecutionStatusFactory.createPoweredDownStatus(connection,
																   otherContext);
			}
			else if (connection.isHeldInReset(otherContext))
			{
				stopStatus =
					ExecutionStatusFactory.createHeldInResetStatus(connection,
																   otherContext);
			}
			else
			{
				final IAddress stopAddress = execState.getExecutionAddress(otherContext);
				stopStatus =
					ExecutionStatusFactory.createStoppedStatus(connection,
															   otherContext,
															   new NonLazyAddress(stopAddress),
															   connection.getRegisterContext(otherContext)
																		 .getRegisterSetKeys());
			}
			notStepping.add(stopStatus);
		}
		// Order of statuses in the first event: running requested contexts, then powered-down
		// ones, then held-in-reset ones, then the contexts not being stepped.
		for (IExecutionContext poweredDownContext : poweredDown)
		{
			statii.add(ExecutionStatusFactory.createPoweredDownStatus(connection,
																	  poweredDownContext));
		}
		for (IExecutionContext heldInResetContext : heldInReset)
		{
			statii.add(ExecutionStatusFactory.createHeldInResetStatus(connection,
																	  heldInResetContext));
		}
		statii.addAll(notStepping);

		// The first event is marked consistent only when every active context was part of the
		// step.
		boolean isConsistent = otherContexts.size() == 0;
		ExecutionStateChangedEvent event =
			new ExecutionStateChangedEvent(connection, statii, isConsistent, true);
		eventSource.sendEvent(event);

		// Lastly we report stop events for each of the contexts we stepped (go from
		// running to stopped)
		statii = new ArrayList<IExecutionStatus>();
		// The second event repeats the non-stepped statuses ahead of the stepped ones, so
		// listeners receive the full set again.
		statii.addAll(notStepping);
		for (final IExecutionContext execContext : execContexts)
		{
			if (connection.isHeldInReset(execContext))
			{
				statii.add(ExecutionStatusFactory.createHeldInResetStatus(connection,
																		  execContext));
				continue;
			}
			else if (connection.isPoweredDown(execContext))
			{
				statii.add(ExecutionStatusFactory.createPoweredDownStatus(connection,
																		  execContext));
				continue;
			}

			final IExecutionState execState =
				connection.getExecutionState();
			final IAddress currentAddress =
				execState.getExecutionAddress(execContext);
			final IInstructionSet currentInstSet =
				connection.getTargetAbstraction()
						  .getCurrentInstructionSet(execContext);
			// Example: a minimum size of 2 at address 0x1000 gives 0x1002 forward and 0x0FFE in
			// reverse.
			int size = currentInstSet.getMinimumInstructionSize();
			if (!forwards)
			{
				size = -size;
			}
			IAddress dest = currentAddress.addOffset(size);
			// step=true makes createStopEvent report a step stop, unless a breakpoint or
			// power-down trigger sits at dest.
			statii.add(createStopEvent(execContext, dest, true));
		}
		event = new ExecutionStateChangedEvent(connection, statii, true, true);
		connection.getEventSource()
				  .sendEvent(event);
	}

	@Override
	public void run(final IExecutionContext runExecContext)
		throws DebugException
	{
		run(runExecContext, true);
	}

	@Override
	public void reverseRun(final IExecutionContext runExecContext)
		throws DebugException
	{
		run(runExecContext, false);
	}

	/**
	 * Shared by run and reverseRun. First reports every active context running. If a breakpoint
	 * can be reached, the context closest to its next breakpoint in the run direction stops there.
	 * Every other context moves ten minimum instruction sizes, and all contexts are reported
	 * stopped or powered down.
	 */
	public void run(final IExecutionContext runExecContext,
					final boolean forwards)
		throws DebugException
	{
		// Set through setErrorOnRun; the exception comes before any event is sent.
		if (errorOnRun)
		{
			throw new DebugException(Messages.UNABLE_TO_RUN_DEVICE);
		}

		List<IExecutionStatus> statii = new ArrayList<IExecutionStatus>();

		List<IExecutionContext> execContexts = connection.listActiveExecutionContexts();

		// Only power-down is checked here, so a context held in reset is also reported running.
		for (final IExecutionContext otherContext : execContexts)
		{
			if (connection.isPoweredDown(otherContext))
			{
				statii.add(ExecutionStatusFactory.createPoweredDownStatus(connection,
																		  otherContext));
			}
			else
			{
				statii.add(ExecutionStatusFactory.createRunningStatus(connection,
																	  otherContext));
			}
		}

		ExecutionStateChangedEvent event =
			new ExecutionStateChangedEvent(connection, statii, true, true);
		connection.getEventSource()
				  .sendEvent(event);

		TupleList<IBreakpoint, IAddress> bps = computeBreakpointList();

		// With no usable breakpoints nothing stops, so only the running event goes out.
		if (bps.size() == 0)
		{
			return;
		}

		// If every listed breakpoint is a power-down trigger, no context has a real stop. All
		// contexts stay running, and no power-down is reported either.
		boolean seenOnlyPoweredDown = true;
		for (final Tuple<IBreakpoint, IAddress> bp : bps)
		{
			if (bp.ta.findSelectedCondition(POWER_DOWN_COND) == null)
			{
				seenOnlyPoweredDown = false;
				break;
			}
		}

		if (seenOnlyPoweredDown)
		{
			return; // this remains as running
		}

		// ok,now to find the stop address
		final Set<IExecutionContext> toPowerDown =
			new HashSet<IExecutionContext>();
		// computeStopDest fills toPowerDown as a side effect. It returns null when no context
		// reaches a breakpoint that is not a power-down trigger.
		final Tuple<IExecutionContext, IAddress> stopDest =
			computeStopDest(execContexts, bps, toPowerDown, forwards);

		statii = new ArrayList<IExecutionStatus>();
		for (final IExecutionContext execContext : execContexts)
		{

			// Contexts that reached a power-down trigger, or were already powered down, get no
			// stop address.
			if (toPowerDown.contains(execContext) || connection.isPoweredDown(execContext))
			{
				statii.add(ExecutionStatusFactory.createPoweredDownStatus(connection,
																		  execContext));
				continue;
			}

			final IAddress destAddr;

			// A reference comparison is enough because stopDest.ta comes from this same
			// execContexts list.
			if (stopDest != null && execContext == stopDest.ta)
			{
				destAddr = stopDest.tb;
			}
			else
			{
				final IInstructionSet instSet =
					connection.getTargetAbstraction()
							  .getCurrentInstructionSet(execContext);
				// Example: a minimum size of 4 at 0x8000 gives 0x8028 forward (40 bytes) and
				// 0x7FD8 in reverse.
				int nonRunningDistance =
					instSet.getMinimumInstructionSize() * 10;

				if (!forwards)
				{
					nonRunningDistance = -nonRunningDistance;
				}

				destAddr =
					connection.getExecutionState()
							  .getExecutionAddress(execContext)
							  .addOffset(nonRunningDistance);
			}

			statii.add(createStopEvent(execContext, destAddr, false));
		}

		event = new ExecutionStateChangedEvent(connection, statii, true, true);
		connection.getEventSource()
				  .sendEvent(event);
	}

	/**
	 * For each context that is not powered down, finds the next breakpoint in the run direction
	 * and its distance, wrapping around the address space past either end. A context whose next
	 * breakpoint is a power-down trigger goes into toPowerDown and does not compete. Among the
	 * rest, the smallest distance wins, and a tie keeps the earlier context. Requires bps to be
	 * non-empty and sorted by address.
	 */
	private Tuple<IExecutionContext, IAddress> computeStopDest(final List<IExecutionContext> execContexts,
															   final TupleList<IBreakpoint, IAddress> bps,
															   final Set<IExecutionContext> toPowerDown,
															   final boolean forwards)
		throws DebugException
	{
		Tuple<IExecutionContext, IAddress> stopDest = null;
		long bestDistance = Long.MAX_VALUE;
		for (final IExecutionContext execContext : execContexts)
		{
			if (connection.isPoweredDown(execContext))
			{
				continue;
			}

			final Tuple<IBreakpoint, IAddress> selected;

			final IAddress currentAddr =
				connection.getExecutionState()
						  .getExecutionAddress(execContext);

			final Tuple<IBreakpoint, IAddress> asTuple =
				new Tuple<IBreakpoint, IAddress>(null, currentAddr);

			final Tuple<IBreakpoint, IAddress> first = bps.get(0);
			final Tuple<IBreakpoint, IAddress> last = bps.get(bps.size() - 1);

			// The address space of the lowest breakpoint gives the wrap limit for every context.
			final long maxAddr = first.tb.getAddressSpace()
										 .getMaxAddress()
										 .getAddress();

			long distance;

			// Forward wrap counts to the top of the space, then from zero up to the first
			// breakpoint. Example: max 0xFFFF, current 0x300 and first breakpoint 0x100 give
			// 0xFCFF + 0x100 = 0xFDFF.
			if (forwards && currentAddr.compareTo(last.tb) > 0) // we're beyond last bp
			{
				selected = first;
				distance = maxAddr - currentAddr.getAddress();
				distance += first.tb.getAddress();
			}
			else if (!forwards && currentAddr.compareTo(first.tb) < 0)
			{
				// Reverse wrap counts down from the current address to zero, then from the top
				// down to the last breakpoint.
				selected = last;
				distance = currentAddr.getAddress();
				distance += maxAddr - last.tb.getAddress();
			}
			else
			{
				// This is reached only when a breakpoint lies ahead in the run direction, so the
				// derived index stays in range. The key tuple has a null breakpoint, which
				// BY_ADDR_COMP never reads.
				final int index = Collections.binarySearch(bps,
														   asTuple,
														   BY_ADDR_COMP);

				// An exact hit selects a breakpoint at the current address with distance 0. If
				// several breakpoints share that address, any one of them may be chosen.
				if (index >= 0)
				{
					selected = bps.get(index);
				}
				else
				{
					// Otherwise binarySearch returns -(insertion point) - 1. Example: with
					// breakpoints at 0x100 and 0x200 and current 0x180, the result is -2. Forward
					// then picks index 1 (0x200) and reverse picks index 0 (0x100), each 0x80
					// away.
					if (forwards)
					{
						selected = bps.get(-index - 1);
					}
					else
					{
						selected = bps.get(-index - 2);
					}
				}

				if (forwards)
				{
					distance = selected.tb.offsetFrom(currentAddr);
				}
				else
				{
					distance = currentAddr.offsetFrom(selected.tb);
				}
			}

			if (selected.ta.findSelectedCondition(POWER_DOWN_COND) != null)
			{
				toPowerDown.add(execContext);
			}
			else
			{
				if (distance < bestDistance)
				{
					bestDistance = distance;
					stopDest = new Tuple<IExecutionContext, IAddress>(execContext,
																	  selected.tb);

					if (selected.ta.findSelectedCondition(POWER_DOWN_COND) != null)
					{
						toPowerDown.add(execContext);
					}
				}
			}
		}

		return stopDest;
	}

	/**
	 * Pairs each enabled breakpoint with one address, taking a software execution address first,
	 * then a hardware one, then a power-down trigger. Breakpoints with none of these are skipped.
	 * The list is sorted ascending by address; the sort is stable, so equal addresses keep
	 * listBreakpoints order.
	 */
	private TupleList<IBreakpoint, IAddress> computeBreakpointList()
		throws DebugException
	{
		TupleList<IBreakpoint, IAddress> bpList =
			new TupleList<IBreakpoint, IAddress>();
		for (final IBreakpoint bp : control.listBreakpoints())
		{
			if (bp.isEnabled())
			{
				IBreakpointCondition<IAddress> cond =
					bp.findSelectedCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS);

				if (cond == null)
				{
					cond =
						bp.findSelectedCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS);
				}

				if (cond == null) // pick up any power down ones
				{
					cond = bp.findSelectedCondition(POWER_DOWN_COND);
				}

				if (cond == null)
				{
					continue;
				}

				final IAddress address = cond.getValue();
				bpList.add(bp, address);
			}
		}

		// sort breakpoint list by address
		Collections.sort(bpList, BY_ADDR_COMP);
		return bpList;
	}

	/**
	 * Compares addresses only, so searches can use a key tuple with no breakpoint.
	 */
	Comparator<Tuple<IBreakpoint, IAddress>> BY_ADDR_COMP =
		new Comparator<Tuple<IBreakpoint, IAddress>>()
		{

			@Override
			public int compare(Tuple<IBreakpoint, IAddress> o1,
							   Tuple<IBreakpoint, IAddress> o2)
			{
				return o1.tb.compareTo(o2.tb);
			}
		};

	/**
	 * Both flags start false.
	 */
	private boolean errorOnStop;
	private boolean errorOnRun;

	/**
	 * Builds the status for a context stopping at stopAddress. Any enabled power-down trigger at
	 * that address gives powered down. Otherwise, any enabled breakpoint whose hardware or
	 * software address matches gives a breakpoint stop listing them all. Failing both, it gives a
	 * plain or step stop. In every case except powered down, it also writes stopAddress into the
	 * context's PC.
	 */
	private IExecutionStatus createStopEvent(final IExecutionContext execContext,
											 final IAddress stopAddress,
											 final boolean step)
		throws DebugException
	{
		// We check for breakpoints which have this stop as a breakpoint, as well
		// as break triggers and power down triggers (which are breakpoints but
		// should be communicated differently).
		final List<IBreakpoint> breakpoints = new ArrayList<IBreakpoint>();
		IBreakpointCondition<IAddress> cond;
		boolean powerDown = false;
		for (final IBreakpoint bp : connection.getBreakpointControl()
											  .listBreakpoints())
		{
			if (!bp.isEnabled()) { continue; }

			// A breakpoint whose power-down condition points elsewhere keeps that condition in
			// cond, so its execution-address conditions are never checked and it never joins the
			// list.
			cond = bp.findSelectedCondition(POWER_DOWN_COND);

			if (cond != null && cond.getValue()
									.equals(stopAddress))
			{
				powerDown = true;
				break;
			}

			// Unlike computeBreakpointList, this checks the hardware address before the software
			// one.
			if (cond == null)
			{
				cond =
					bp.findSelectedCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS);
			}

			if (cond == null)
			{
				cond =
					bp.findSelectedCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS);
			}

			if (cond != null && stopAddress.equals(cond.getValue()))
			{
				breakpoints.add(bp);
			}
		}

		// The keys are read before the PC write and are passed to every stopped status.
		List<RegisterSetKey> keys = connection.getRegisterContext(execContext)
											  .getRegisterSetKeys();
		if (!powerDown)
		{
			// The core's PC moves with it to where it stops, so reading the PC agrees with the stop.
			connection.getRegisterContext(execContext)
					  .findRegister(ARMRegisterNames.PC)
					  .setValueAsLong(execContext, stopAddress.getAddress());
		}
		if (powerDown)
		{
			return ExecutionStatusFactory.createPoweredDownStatus(connection,
																  execContext);
		}
		else if (breakpoints.isEmpty())
		{
			if (step)
			{
				return ExecutionStatusFactory.createStoppedStepStatus(connection,
																	  execContext,
																	  new NonLazyAddress(stopAddress),
																	  keys);
			}
			else
			{
				return ExecutionStatusFactory.createStoppedStatus(connection,
																  execContext,
																  new NonLazyAddress(stopAddress),
																  keys);
			}
		}
		else
		{
			return ExecutionStatusFactory.createStoppedBreakpointStatus(connection,
																		execContext,
																		new NonLazyAddress(stopAddress),
																		breakpoints,
																		keys);
		}
	}

	public void setErrorOnStop(final boolean errorOnStop)
	{
		this.errorOnStop = errorOnStop;
	}

	public void setErrorOnRun(final boolean errorOnRun)
	{
		this.errorOnRun = errorOnRun;
	}
}
