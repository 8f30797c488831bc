/*
 * Presents one target abstraction for a core that can run in either AArch64 or AArch32 state by
 * holding one child abstraction of each kind on the same connection and forwarding every call to
 * one of them. Routing mostly depends on address width. An event filter records the latest stop
 * address for each execution context, and a 32-bit address selects the AArch32 child while
 * anything else selects the AArch64 child. A reset filter forgets all recorded stops, so routing
 * falls back to the AArch64 child until the next stop event. The facet accessors return this
 * object, so facet calls come back here and are routed per context. The constructor registers the
 * filters, cleanup removes them, and connect must run before the children or semihosting are used.
 */
package com.belbelio.debug.core.targetabstraction.oban;

import com.belbelio.debug.core.interfaces.ICancelChecker;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.addresses.ILazyableAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointOption;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.FilterPriorities;
import com.belbelio.debug.core.interfaces.events.IEventFilter;
import com.belbelio.debug.core.interfaces.events.ResetEvent;
import com.belbelio.debug.core.interfaces.execution.ExecutionException;
import com.belbelio.debug.core.interfaces.execution.IExecutionState;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.execution.IFunctionCall;
import com.belbelio.debug.core.interfaces.execution.IFunctionReturnValue;
import com.belbelio.debug.core.interfaces.execution.OperationCancelledException;
import com.belbelio.debug.core.interfaces.execution.TimeOutException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.instructions.IDisassemblyDetails;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDecoder;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDetails;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDisassembler;
import com.belbelio.debug.core.interfaces.memory.IFlashProgrammingInfo;
import com.belbelio.debug.core.interfaces.memory.mmu.IMMUControl;
import com.belbelio.debug.core.interfaces.memory.mmu.TranslationTable;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterProvider;
import com.belbelio.debug.core.interfaces.registers.IRegisterTable;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameDecoder;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolResolver;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.IRunControlSupport;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.abstraction.IVirtualizationState;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOperatingSystemAbstraction;
import com.belbelio.debug.core.targetabstraction.arm.ARMTargetAbstraction;
import com.belbelio.debug.core.targetabstraction.arm.FlashProgrammingInfo;
import com.belbelio.debug.core.targetabstraction.oban.semihosting.V8SemihostingSupport;
import com.belbelio.debug.os.semihosting.ISemihostingSupport;
import com.belbelio.debug.os.semihosting.ISemihostingSupportProvider;
import com.belbelio.util.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements every facet interface itself so that one object can stand in for both children. Its
 * getter for each facet returns this, and each facet method then picks a child by context, address
 * or instruction set.
 */
public class ObanAndARMTargetAbstraction implements ITargetAbstraction,
		IBreakpointSupport, IExecutionState, IFlashProgrammingInfo,
		IFunctionCall, IFunctionReturnValue, IInstructionDecoder,
		IInstructionDisassembler, IMMUControl, IRegisterProvider,
		IRunControlSupport, IStackFrameDecoder, IVirtualizationState, ISemihostingSupportProvider {

    /**
     * Holds the latest stop address for each execution context, stored lazily, so it is resolved
     * only when a routing decision needs it. Each new stop for a context replaces its entry, and a
     * reset empties the map. A context that has never stopped has no entry and routes to the
     * AArch64 child.
     */
    private final Map<IExecutionContext,ILazyableAddress> lastStopAddress = new HashMap<IExecutionContext,ILazyableAddress>();
	private final ARMTargetAbstraction aArch32Abstraction;
	private final ObanTargetAbstraction aArch64Abstraction;
	private final IConnection connection;
	/**
	 * The filters are kept in fields so that cleanup can remove the same instances that the
	 * constructor registered.
	 */
	private IEventFilter<ExecutionStateChangedEvent> stopFilter;
	private IEventFilter<ResetEvent> resetFilter;
	/**
	 * Built over both children so semihosting can serve whichever state the core is in.
	 */
	private final V8SemihostingSupport semihostingSupport;

	/**
	 * Both children share the given connection. They are created before the filters are
	 * registered, so routing always has a child to return.
	 */
	public ObanAndARMTargetAbstraction(IConnection connection) throws DebugException {
		this.connection = connection;
		aArch64Abstraction = new ObanTargetAbstraction(connection);
		aArch32Abstraction = new ARMTargetAbstraction(connection);
		
        // Records where each context stopped, so later calls without an explicit address can tell
        // which instruction-set state the core was last in.
        stopFilter = new IEventFilter<ExecutionStateChangedEvent>() {
        	
            @Override
            public ExecutionStateChangedEvent filterEvent(ExecutionStateChangedEvent evt) throws DebugException {
                
                // A single event can carry statuses for several contexts. Only stopped ones update
                // the map, so a context reported as running keeps its previous stop address.
                for(IExecutionStatus state : evt.getExecutionContextExecutionStatuses())
                {
                    if(state.isStopped())
                    {
                        lastStopAddress.put(state.getExecutionContext(), state.getStopAddress());
                    }
                }
                
                // Returns the event unchanged, so this filter only observes and does not alter
                // what later filters or listeners see.
                return evt;
            }
        };
        
        resetFilter = new IEventFilter<ResetEvent>() {
            @Override
            public ResetEvent filterEvent(ResetEvent evt) throws DebugException
            {
                // After a reset, earlier stop addresses no longer describe the core's state.
                // Clearing them makes every context route to the AArch64 child until it stops
                // again.
                lastStopAddress.clear();

                return evt;
            }
        };
        
        semihostingSupport = new V8SemihostingSupport(connection, aArch64Abstraction, aArch32Abstraction);
        
        // From here on, every execution-state and reset event passes through the two filters at
        // base priority until cleanup removes them.
        connection.getEventManager().addEventFilter(ExecutionStateChangedEvent.class, stopFilter, FilterPriorities.BASE);
        connection.getEventManager().addEventFilter(ResetEvent.class, resetFilter, FilterPriorities.BASE);
	}
	
	@Override
	public void cleanup() throws DebugException {
		// Both children are cleaned up before the filters are removed, so events arriving during
		// child cleanup still update or clear the stop map.
		aArch64Abstraction.cleanup();
		aArch32Abstraction.cleanup();
		connection.getEventManager().removeEventFilter(ExecutionStateChangedEvent.class, stopFilter);
        connection.getEventManager().removeEventFilter(ResetEvent.class, resetFilter);
	}
	@Override
	public void destroy() throws DebugException {
		// Forwards only to the two children. The event filters are removed by cleanup, not here.
		aArch64Abstraction.destroy();
		aArch32Abstraction.destroy();
	}
	@Override
	public void connect(ConnectionProperties connectionProperties)
			throws DebugException {
		// Both children connect before semihosting, which was built over them and so relies on
		// their connected state.
		aArch64Abstraction.connect(connectionProperties);
		aArch32Abstraction.connect(connectionProperties);
		semihostingSupport.connect();
        
	}
	@Override
	public void autoDetectByteOrder(IExecutionContext execContext)
			throws DebugException {
		// Byte order is detected by whichever child matches the context's last stop, 32-bit or
		// not.
		getTargetAbstraction(execContext).autoDetectByteOrder(execContext);
	}
	@Override
	public ByteOrder getMemoryByteOrder(IExecutionContext execContext,
			IAddress address) throws FeatureNotSupportedException, DebugException {
		return getTargetAbstraction(execContext).getMemoryByteOrder(execContext, address);
	}
	@Override
	public IBreakpoint createInstructionBreakpoint(
			IExecutionContext execContext, IAddress address,
			IInstructionSet instructionSet, boolean trustAddress)
			throws DebugException, BreakpointException {
		// Routes by the breakpoint address itself, not by the last stop. For example, a breakpoint
		// at a 32-bit address goes to the AArch32 child even while the context is stopped in
		// 64-bit code, and any other width goes to the AArch64 child.
		if (address.getSizeInBits() == 32) {
			return aArch32Abstraction.createInstructionBreakpoint(execContext, address, instructionSet, trustAddress);
		} else {
			return aArch64Abstraction.createInstructionBreakpoint(execContext, address, instructionSet, trustAddress);
		}
	}
	@Override
	public IAddress getTopOfStackAddress(IExecutionContext execContext)
			throws DebugException {
		return getTargetAbstraction(execContext).getTopOfStackAddress(execContext);
	}
	@Override
	public IAddress getKernelTopOfStackAddress(IExecutionContext execContext)
			throws DebugException {
		return getTargetAbstraction(execContext).getKernelTopOfStackAddress(execContext);
	}
	@Override
	public boolean returnedToStackFrame(IStackFrame sc, IStackFrame c)
			throws DebugException {
		// Only the first frame's context decides the child. The second frame is passed through
		// unchanged.
		return getTargetAbstraction(sc.getExecutionContext()).returnedToStackFrame(sc, c);
	}
	@Override
	public IInstructionSet getCurrentInstructionSet(IExecutionContext context)
			throws DebugException {
		return getTargetAbstraction(context).getCurrentInstructionSet(context);
	}
	@Override
	public IInstructionSet determineInstructionSet(IExecutionContext context,
			IAddress address, boolean allowTargetAccess)
			throws DebugException {
		return getTargetAbstraction(context).determineInstructionSet(context, address, allowTargetAccess);
	}
	@Override
	public IOperatingSystemAbstraction getBareMetalOSAbstraction()
			throws DebugException {
		// Not tied to a context, so the AArch64 child always supplies it.
		return aArch64Abstraction.getBareMetalOSAbstraction();
	}
	@Override
	public IArchitecture getArchitecture(IExecutionContext context) {
		return getTargetAbstraction(context).getArchitecture(context);
	}
	@Override
	public int getPointerSizeInBits(IExecutionContext context) {
		return getTargetAbstraction(context).getPointerSizeInBits(context);
	}
	@Override
	public void registerWriteWithNoEvent(IRegister register,
			IExecutionContext context, long value) throws DebugException {
		getTargetAbstraction(context).registerWriteWithNoEvent(register, context, value);
	}
	@Override
	public boolean isSoftwareBreakpointInstruction(IExecutionContext context,
			IAddress address) throws DebugException {
		return getTargetAbstraction(context).isSoftwareBreakpointInstruction(context, address);
	}
	@Override
	public long getFunctionParameter(IExecutionContext context, int paramNo)
			throws DebugException, FeatureNotSupportedException {
		// The parameter is read using whichever child matches the last stop, so its calling
		// convention follows that state.
		return getTargetAbstraction(context).getFunctionParameter(context, paramNo);
	}
	/**
	 * Routing by last stop alone, with no explicit address.
	 */
	private ITargetAbstraction getTargetAbstraction(IExecutionContext context) {
		return getTargetAbstraction(context, null);
	}
	/**
	 * Picks a child in this order: the explicit address when given, otherwise the recorded stop
	 * address for the context. A width of 32 bits selects AArch32, and every other case selects
	 * AArch64. For example, a context that last stopped at a 32-bit address with no explicit
	 * address goes to AArch32. Passing a 64-bit address for that same context goes to AArch64. A
	 * context with no recorded stop also goes to AArch64.
	 */
	private ITargetAbstraction getTargetAbstraction(IExecutionContext context, IAddress address) {
		try {
			// An explicit address overrides the recorded stop, which lets callers route by the
			// address they act on.
			if (address == null) {
			    ILazyableAddress lazyAddress =  lastStopAddress.get(context);
				
				if (lazyAddress != null) {
				    // Resolving the lazy address may throw a DebugException. The catch below turns
				    // that into the AArch64 default.
				    address = lazyAddress.getAddress();
				}
			}
			if (address != null) {
			    if (address.getSizeInBits() == 32) {
			    	return aArch32Abstraction;
			    } 
			} 
		} catch (DebugException e) {
			
		}
		
		// The default for no address, a non-32-bit width, or a failed resolution.
		return aArch64Abstraction;
	}
	@Override
	public IBreakpointSupport getBreakpointSupport()
			throws FeatureNotSupportedException {
		// Returning this makes callers use the routing set and clear methods below rather than one
		// child's breakpoint support.
		return this;
	}
	@Override
	public void addCapabilities(IExecutionContext context, IBreakpoint bp)
			throws DebugException {
		getBreakpointSupport(context).addCapabilities(context, bp);
	}
	@Override
	public void set(IBreakpoint bp, IExecutionContext context)
			throws DebugException {
		// The breakpoint is set through the child matching the context's last stop, not through
		// the breakpoint's own address.
		getBreakpointSupport(context).set(bp, context);
	}
	@Override
	public void clear(IBreakpoint bp) throws DebugException {
		// No context is available here, so routing looks up a null key. Unless a stop was recorded
		// under a null context, this reaches the AArch64 breakpoint support.
		getBreakpointSupport(null).clear(bp);
	}
	private IBreakpointSupport getBreakpointSupport(IExecutionContext context) throws FeatureNotSupportedException {
		return getTargetAbstraction(context).getBreakpointSupport();
	}
	@Override
	public IExecutionState getExecutionState()
			throws FeatureNotSupportedException {
		return this;
	}
	@Override
	public void setExecutionAddress(IExecutionContext context, IAddress address)
			throws DebugException, RegisterException {
		// Always written through the AArch64 child, whatever the context's last stop or the
		// address width.
		aArch64Abstraction.getExecutionState().setExecutionAddress(context, address);
	}
	@Override
	public IAddress getExecutionAddress(IExecutionContext context)
			throws DebugException, RegisterException {
		// Reading the execution address routes by the last stop, with no explicit address.
		return getExecutionState(context, null).getExecutionAddress(context);
	}
	@Override
	public IAddressSpace getExecutionAddressSpace(IExecutionContext executionContext)
			throws DebugException {
		return getExecutionState(executionContext, null).getExecutionAddressSpace(executionContext);
	}
	@Override
	public void setEntryPoint(IExecutionContext context, IAddress address)
			throws DebugException, RegisterException {
		// The entry-point address is passed for routing, so a 32-bit entry point goes to the
		// AArch32 child even when the last stop was 64-bit.
		getExecutionState(context, address).setEntryPoint(context, address);
	}
	private IExecutionState getExecutionState(IExecutionContext context, IAddress address) throws FeatureNotSupportedException {
		return getTargetAbstraction(context,address).getExecutionState();
	}
	@Override
	public IRegisterProvider getRegisterProvider() {
		return this;
	}
	@Override
	public IRegisterTable registerRegisters(IRegisterTable registerTable)
			throws DebugException, RegisterException {
		// Each child adds its registers to the table returned by the previous step. The returned
		// table therefore holds both register sets, AArch64 first and then AArch32.
		registerTable = aArch64Abstraction.getRegisterProvider().registerRegisters(registerTable);
		registerTable = aArch32Abstraction.getRegisterProvider().registerRegisters(registerTable);
		return registerTable;
	}
	@Override
	public IInstructionDisassembler getDisassembler()
			throws FeatureNotSupportedException, DebugException {
		return this;
	}
	@Override
	public IDisassemblyDetails disassemble(IExecutionContext context,
			ISymbolResolver resolver, IInstructionSet instructionSet,
			ByteOrder byteOrder, IAddress address, byte[] targetBytes,
			boolean includeRegistersRead) throws DebugException {
		return getDisassembler(context, instructionSet, address).disassemble(context, resolver, instructionSet, byteOrder, address, targetBytes, includeRegistersRead);
	}
	@Override
	public IDisassemblyDetails disassemble(IExecutionContext context,
			ISymbolResolver resolver, IInstructionSet instructionSet,
			ByteOrder byteOrder, int memorySpaceId, IAddress address,
			boolean preferHardwareMachineCode, boolean isSymbolHint)
			throws DebugException {
		 return getDisassembler(context, instructionSet, address).disassemble(context, resolver, instructionSet, byteOrder, memorySpaceId, address, preferHardwareMachineCode, isSymbolHint);
	}
	@Override
	public IDisassemblyDetails disassemblePreviousInstruction(
			IExecutionContext context, ISymbolResolver resolver,
			IInstructionSet instructionSet, ByteOrder byteOrder,
			IAddress address, byte[] targetBytes, boolean includeRegistersRead)
			throws DebugException {
		return getDisassembler(context, instructionSet, address).disassemblePreviousInstruction(context, resolver, instructionSet, byteOrder, address, targetBytes, includeRegistersRead);
	}
	@Override
	public IDisassemblyDetails disassemblePreviousInstruction(
			IExecutionContext context, ISymbolResolver resolver,
			IInstructionSet instructionSet, ByteOrder byteOrder,
			int memorySpaceId, IAddress address,
			boolean preferHardwareMachineCode, boolean isSymbolHint)
			throws DebugException {
		return getDisassembler(context, instructionSet, address).disassemblePreviousInstruction(context, resolver, instructionSet, byteOrder, memorySpaceId, address, preferHardwareMachineCode, isSymbolHint);
	}
	@Override
	public IDisassemblyDetails[] disassemble(IExecutionContext context,
			ISymbolResolver resolver, IInstructionSet instructionSet,
			ByteOrder byteOrder, int memorySpaceId, IAddress address,
			int instructionsBefore, int instructionsAfter,
			boolean preferHardwareMachineCode, boolean isSymbolHint)
			throws DebugException {
		return getDisassembler(context, instructionSet, address).disassemble(context, resolver, instructionSet, byteOrder, memorySpaceId, address, instructionsBefore, instructionsAfter, preferHardwareMachineCode, isSymbolHint);
	}
	@Override
	public List<IInstructionSet> listInstructionSets(IExecutionContext context) {
		// A set merges the two lists, so an instruction set reported by both children appears
		// once, and the result order is not fixed.
		Set<IInstructionSet> instructionSets = new HashSet<IInstructionSet>();
		
		// Both calls share one try block. If the AArch32 lookup throws, the AArch64 sets are not
		// added and the result may be empty.
		try {
			instructionSets.addAll(aArch32Abstraction.getDisassembler().listInstructionSets(context));
			instructionSets.addAll(aArch64Abstraction.getDisassembler().listInstructionSets(context));
		} catch (DebugException e) {
			
		}
		
		return new ArrayList<IInstructionSet>(instructionSets);
	}
	/**
	 * Chooses a disassembler by, in order, an explicit instruction set, a 32-bit address, then the
	 * context's last stop.
	 */
	private IInstructionDisassembler getDisassembler(IExecutionContext context, IInstructionSet instructionSet, IAddress address) throws DebugException {
		// An explicit instruction set goes to the AArch32 disassembler whenever it supports it
		if (instructionSet != null) {
			// The AArch32 list is fetched on every call rather than cached.
			List<IInstructionSet> instructionSets = aArch32Abstraction.getDisassembler().listInstructionSets(context);
			if (instructionSets.contains(instructionSet)) {
				return aArch32Abstraction.getDisassembler();
			} else { 
				// Any instruction set the AArch32 child does not list, including AArch64 ones,
				// goes to the AArch64 child.
				return aArch64Abstraction.getDisassembler();
			}
			
		} else if (address != null && address.getSizeInBits() == 32) {
			// With no instruction set given, a 32-bit address alone selects AArch32, regardless of
			// the last stop.
			return aArch32Abstraction.getDisassembler();
		} else {
			// With neither an instruction set nor an address, the last stop decides.
			return getTargetAbstraction(context).getDisassembler();
		}
	}
	@Override
	public IInstructionDecoder getInstructionDecoder()
			throws FeatureNotSupportedException {
		return this;
	}
	@Override
	public IInstructionDetails decode(IExecutionContext context, IAddress address, IInstructionSet instructionSet)  throws DebugException{
		// Decoding routes only by context, and the address is not used to pick the child. For
		// example, decoding a 32-bit address while the last stop was 64-bit still uses the AArch64
		// decoder.
		return getInstructionDecoder(context).decode(context, address, instructionSet);
	}
	@Override
	public IInstructionDetails decode(IExecutionContext context, IAddress address) throws DebugException {
		return getInstructionDecoder(context).decode(context, address);
	}
	@Override
	public long getNumberOfInstructions(IExecutionContext context, IAddressRange range) throws DebugException {
		// The instruction count comes from the decoder chosen by the last stop, so the range is
		// measured in that state's instruction sizes.
		return getInstructionDecoder(context).getNumberOfInstructions(context, range);
	}
	private IInstructionDecoder getInstructionDecoder(IExecutionContext context) throws FeatureNotSupportedException {
		
		return getTargetAbstraction(context).getInstructionDecoder();
	}
	@Override
	public IFunctionCall getFunctionCall() throws FeatureNotSupportedException {
		return this;
	}
	@Override
	public IExpressionValue call(IExecutionContext context,
			IAddress callReturnAddress, IAddress breakPointAddress,
			ITypeSymbol staticReturnType, List<IExpressionValue> expressions,
			long timeout) throws TimeOutException,
			OperationCancelledException, ExecutionException, DebugException {
		// The call runs under the calling convention of the child matching the context's last
		// stop.
		return getFunctionCall(context).call(context, callReturnAddress, breakPointAddress, staticReturnType, expressions, timeout);
	}
	@Override
	public long call(IExecutionContext context, IAddress callReturnAddress,
			IAddress breakPointAddress, List<Long> values, long timeout,
			ICancelChecker cancelChecker) throws TimeOutException,
			OperationCancelledException, ExecutionException, DebugException {
		// Same routing as the expression-based call, with the values and the cancel checker passed
		// through unchanged.
		return getFunctionCall(context).call(context, callReturnAddress, breakPointAddress, values, timeout, cancelChecker );
	}
	private IFunctionCall getFunctionCall(IExecutionContext context) throws FeatureNotSupportedException {
		return getTargetAbstraction(context).getFunctionCall();
	}
	@Override
	public IFunctionReturnValue getFunctionReturnValue()
			throws FeatureNotSupportedException {
		return this;
	}
	@Override
	public IExpressionValue functionCallReturnValue(
			IExecutionContext executionContext, IScopeSymbol functionSymbol) throws DebugException {
		// The return value is read using the child matching the last stop, so the register choice
		// follows that state.
		return getFunctionReturnValue(executionContext).functionCallReturnValue(executionContext, functionSymbol);
	}
	private IFunctionReturnValue getFunctionReturnValue(IExecutionContext context) throws FeatureNotSupportedException {
		return getTargetAbstraction(context).getFunctionReturnValue();
	}
	@Override
	public IRunControlSupport getRunControlSupport()
			throws FeatureNotSupportedException {
		return this;
	}
	@Override
	public Tuple<ISourceLocation, IInstructionSet> findSourceInfoAssociatedWithExecutionAddress(IExecutionContext context) throws DebugException {
		// Source lookup goes through the run-control support of the child matching the last stop.
		return getRunControlSuppport(context).findSourceInfoAssociatedWithExecutionAddress(context);
	}
	@Override
	public ISourceLocation findSourceAssociatedWithAddress(
			IExecutionContext context, IAddress address) throws DebugException {
		// Routes by context only, even though an address is supplied.
		return getRunControlSuppport(context).findSourceAssociatedWithAddress(context, address);
	}
	@Override
	public void runToSource(IExecutionContext context,
			IAddress hightLevelAddress, IAddress effectiveAddress)
			throws DebugException {
		// Routes by context only. Neither of the two addresses affects which child runs to source.
		getRunControlSuppport(context).runToSource(context, hightLevelAddress, effectiveAddress);
	}
	@Override
	public IAddress getHighLevelStepPolicyDecisionAddress(
			IExecutionContext context, IAddress address)
			throws FeatureNotSupportedException {
		// Declares only FeatureNotSupportedException. Routing itself swallows lookup failures and
		// so adds no other checked exception.
		return getRunControlSuppport(context).getHighLevelStepPolicyDecisionAddress(context, address);
	}
	private IRunControlSupport getRunControlSuppport(IExecutionContext context) throws FeatureNotSupportedException {
		return getTargetAbstraction(context).getRunControlSupport();
	}
	@Override
	public IFlashProgrammingInfo getFlashProgrammingInfo()
			throws FeatureNotSupportedException {
		return this;
	}
	@Override
	public IAddressRange getCodeBuffer() {
		// Flash buffers have no context. They route by a null key, and so normally to AArch64,
		// which has none; the AArch32 ones are used then.
		return getFlashProgrammingInfo(null).getCodeBuffer();
	}
	@Override
	public IAddressRange getDataBuffer() {
		return getFlashProgrammingInfo(null).getDataBuffer();
	}
	@Override
	public void setCodeBuffer(IAddressRange codeBuffer) {
		getFlashProgrammingInfo(null).setCodeBuffer(codeBuffer);
	}
	/**
	 * Not an interface override. It casts the routed flash info to FlashProgrammingInfo to reach
	 * setDataBuffer.
	 */
	public void setDataBuffer(IAddressRange dataBuffer)  {
		((FlashProgrammingInfo) getFlashProgrammingInfo(null)).setDataBuffer(dataBuffer);
	}
	@Override
	public void unsetDataBuffer() {
		// Goes to the same routed flash info as the setters, so unset matches the earlier set.
		getFlashProgrammingInfo(null).unsetDataBuffer();
	}
	@Override
	public void unsetCodeBuffer() {
		getFlashProgrammingInfo(null).unsetCodeBuffer();
	}
	/**
	 * If the routed child does not support flash programming, the AArch32 child's flash info is
	 * returned instead.
	 */
	private IFlashProgrammingInfo getFlashProgrammingInfo(IExecutionContext context) {
		try {
			return getTargetAbstraction(context).getFlashProgrammingInfo();
		} catch (FeatureNotSupportedException e) {
			return aArch32Abstraction.getFlashProgrammingInfo();
		}
	}
	@Override
	public IStackFrameDecoder getStackFrameDecoder()
			throws FeatureNotSupportedException {
		return this;
	}
	@Override
	public IStackFrame getFrame(IStackFrame stackFrame) throws DebugException {
		
		// The frame's own context picks the decoder, so unwinding follows the state the context
		// last stopped in.
		return getStackFrameDecoder(stackFrame.getExecutionContext()).getFrame(stackFrame);
	}
	private IStackFrameDecoder getStackFrameDecoder(IExecutionContext context) throws FeatureNotSupportedException {
		return getTargetAbstraction(context).getStackFrameDecoder();
	}
	@Override
	public IMMUControl getMMUControl() throws FeatureNotSupportedException {
		return this;
	}
	@Override
	public IAddress resolvePhysicalAddress(IExecutionContext context,
			IAddress virtualAddress) throws DebugException {
		// Translation uses the MMU control of the child matching the last stop, not the width of
		// the virtual address.
		return getMMUControl(context).resolvePhysicalAddress(context, virtualAddress);
	}
	@Override
	public List<TranslationTable> dumpTranslationTables(IExecutionContext context) throws DebugException {
		return getMMUControl(context).dumpTranslationTables(context);
	}
	@Override
	public boolean isMMUEnabled(IExecutionContext context) throws DebugException {
		return getMMUControl(context).isMMUEnabled(context);
	}
	@Override
	public void enableMMU(IExecutionContext context) throws DebugException {
		// Enabling and disabling both go through the same context-routed MMU control as the
		// queries above.
		getMMUControl(context).enableMMU(context);
	}
	@Override
	public void disableMMU(IExecutionContext context)  throws DebugException  {
		getMMUControl(context).disableMMU(context);
	}
	private IMMUControl getMMUControl(IExecutionContext context) throws FeatureNotSupportedException {
		return getTargetAbstraction(context).getMMUControl();
	}
	@Override
	public IVirtualizationState getVirtualizationState() {
		return this;
	}
	@Override
	public boolean isStageTwoAddressTranslationEnabled(
			IExecutionContext context) throws DebugException {
		// The virtualization accessor declares no checked exception, so the helper below needs no
		// throws clause.
		return getVirtualizationState(context).isStageTwoAddressTranslationEnabled(context);
	}
	@Override
	public Integer getCurrentVirtualMachineID(IExecutionContext context)
			throws DebugException {
		// May return null where the routed child reports no virtual machine ID. The value is
		// passed through unchanged.
		return getVirtualizationState(context).getCurrentVirtualMachineID(context);
	}
	private IVirtualizationState getVirtualizationState(IExecutionContext context) {
		return getTargetAbstraction(context).getVirtualizationState();
	}
	@Override
	public IRegisterName getRegisterName(String name) {
		// Register names are resolved only by the AArch64 child, with no context to route by.
		return aArch64Abstraction.getRegisterName(name);
	}
	@Override
	public List<IBreakpointOption<?>> listCommandLineOptions() {
		// No breakpoint command-line options are offered. The returned list is the shared
		// immutable empty list.
		return Collections.emptyList();
	}
	/**
	 * Gives direct access to the AArch64 child, bypassing routing.
	 */
	public ObanTargetAbstraction getAArch64TargetAbstraction() {
		return aArch64Abstraction;
	}
	/**
	 * Gives direct access to the AArch32 child, bypassing routing.
	 */
	public ARMTargetAbstraction getAArch32TargetAbstraction() {
		return aArch32Abstraction;
	}

	@Override
	public ISemihostingSupport getSemihostingSupport() {
		// Returns the single instance built in the constructor. It is usable only after connect
		// has connected it.
		return semihostingSupport;
	}
	
}
