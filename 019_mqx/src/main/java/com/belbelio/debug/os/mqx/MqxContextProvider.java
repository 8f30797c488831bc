package com.belbelio.debug.os.mqx;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IAddress;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.extension.os.context.IOSContext;
import com.belbelio.debug.extension.os.context.IOSContextProvider;
import com.belbelio.debug.extension.os.context.OSContext;
import com.belbelio.debug.extension.target.IArchitecture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class contains the logic to find and instance the MQX operating system contexts.
 */
public class MqxContextProvider implements IOSContextProvider
{
	// The supported architectures
	private static final String V7M = "ARMv7M";
	private static final String V7A = "ARMv7A";

    /**
     * Keys into each context's additional data; creation and register lookup must use the same
     * strings.
     */
    private static final String STACK_POINTER = "STACK_PTR";
	private static final String TASK_ADDRESS = "TASK_ADDRESS";
	private static final String FP_CONTEXT = "FLOAT_CONTEXT_PTR";
	private static final String CORE_REGISTER_MAP = "core_register_map";
    private static final String VFP_REGISTER_MAP = "vfp_register_map";

	/**
	 * Bit mask tested against the task FLAGS; only when it is set is a floating point context
	 * recorded.
	 */
	private static final int FLOATING_POINT_TASK_FLAG = 2;

	private static final Set<String> REMAPPED_REGISTER_NAMES;

    /**
     * These map instances are shared by reference across every context created, so any change to
     * them affects all tasks.
     */
    private static final Map<String, Long> CortexMRegisterMap;
    private static final Map<String, Long> CortexARegisterMap;
    private static final Map<String, Long> CortexMVfpRegisterMap;
    private static final Map<String, Long> CortexAVfpRegisterMap;

    static
	{
        CortexMRegisterMap = new HashMap<String, Long>();
		// Byte offsets from the task's saved STACK_PTR, 4 bytes per register. SP is not read from
		// memory: its offset is added to the base and the sum is reported.
		CortexMRegisterMap.put("SHPR3", 0L);
		CortexMRegisterMap.put("BASEPRI", 4L);
		CortexMRegisterMap.put("R4", 8L);
		CortexMRegisterMap.put("R5", 12L);
		CortexMRegisterMap.put("R6", 16L);
		CortexMRegisterMap.put("R7", 20L);
		CortexMRegisterMap.put("R8", 24L);
		CortexMRegisterMap.put("R9", 28L);
		CortexMRegisterMap.put("R10", 32L);
		CortexMRegisterMap.put("R11", 36L);
		CortexMRegisterMap.put("R0", 44L);
		CortexMRegisterMap.put("R1", 48L);
		CortexMRegisterMap.put("R2", 52L);
		CortexMRegisterMap.put("R3", 56L);
		CortexMRegisterMap.put("R12", 60L);
		CortexMRegisterMap.put("LR", 64L); // Link Register or Exception Return
		CortexMRegisterMap.put("PC", 68L); // Link Register or Program Counter
		CortexMRegisterMap.put("xPSR", 72L); // Program Status Register ("APSR","IPSR","EPSR")
		CortexMRegisterMap.put("SP", 76L); // Stack Pointer

        CortexARegisterMap = new HashMap<String, Long>();
		CortexARegisterMap.put("GICC_PMR", 0L); // Priority Mask Register
		CortexARegisterMap.put("CPSR", 4L); // Current Program Status Register
		CortexARegisterMap.put("R0", 8L); // General-purpose register 0
		CortexARegisterMap.put("R1", 12L); // General-purpose register 1
		CortexARegisterMap.put("R2", 16L); // General-purpose register 2
		CortexARegisterMap.put("R3", 20L); // General-purpose register 3
		CortexARegisterMap.put("R4", 24L); // General-purpose register 4
		CortexARegisterMap.put("R5", 28L); // General-purpose register 5
		CortexARegisterMap.put("R6", 32L); // General-purpose register 6
		CortexARegisterMap.put("R7", 36L); // General-purpose register 7
		CortexARegisterMap.put("R8", 40L); // General-purpose register 8
		CortexARegisterMap.put("R9", 44L); // General-purpose register 9
		CortexARegisterMap.put("R10", 48L); // General-purpose register 10
		CortexARegisterMap.put("R11", 52L); // General-purpose register 11
		CortexARegisterMap.put("R12", 56L); // General-purpose register 12
		CortexARegisterMap.put("LR", 60L); // Link Register or Exception Return
		CortexARegisterMap.put("PC", 64L); // Link Register or Program Counter
		CortexARegisterMap.put("SP", 68L); // Stack Pointer Register

        CortexMVfpRegisterMap = new HashMap<String, Long>();
		// Offsets here are relative to FLOAT_CONTEXT_PTR, not to the stack pointer.
		CortexMVfpRegisterMap.put("FPCCR", 0L); // Floating-Point Context Control Register
		CortexMVfpRegisterMap.put("FPCAR", 4L); // Floating-Point Address Register
		CortexMVfpRegisterMap.put("FPDSCR", 8L); // Floating-Point Default Status Control Register
		CortexMVfpRegisterMap.put("FPSCR", 16L); // Floating-Point Status Control Register
		CortexMVfpRegisterMap.put("S0", 20L);
		CortexMVfpRegisterMap.put("S1", 24L);
		CortexMVfpRegisterMap.put("S2", 28L);
		CortexMVfpRegisterMap.put("S3", 32L);
		CortexMVfpRegisterMap.put("S4", 36L);
		CortexMVfpRegisterMap.put("S5", 40L);
		CortexMVfpRegisterMap.put("S6", 44L);
		CortexMVfpRegisterMap.put("S7", 48L);
		CortexMVfpRegisterMap.put("S8", 52L);
		CortexMVfpRegisterMap.put("S9", 56L);
		CortexMVfpRegisterMap.put("S10", 60L);
		CortexMVfpRegisterMap.put("S11", 64L);
		CortexMVfpRegisterMap.put("S12", 68L);
		CortexMVfpRegisterMap.put("S13", 72L);
		CortexMVfpRegisterMap.put("S14", 76L);
		CortexMVfpRegisterMap.put("S15", 80L);
		CortexMVfpRegisterMap.put("S16", 84L);
		CortexMVfpRegisterMap.put("S17", 88L);
		CortexMVfpRegisterMap.put("S18", 92L);
		CortexMVfpRegisterMap.put("S19", 96L);
		CortexMVfpRegisterMap.put("S20", 100L);
		CortexMVfpRegisterMap.put("S21", 104L);
		CortexMVfpRegisterMap.put("S22", 108L);
		CortexMVfpRegisterMap.put("S23", 112L);
		CortexMVfpRegisterMap.put("S24", 116L);
		CortexMVfpRegisterMap.put("S25", 120L);
		CortexMVfpRegisterMap.put("S26", 124L);
		CortexMVfpRegisterMap.put("S27", 128L);
		CortexMVfpRegisterMap.put("S28", 132L);
		CortexMVfpRegisterMap.put("S29", 136L);
		CortexMVfpRegisterMap.put("S30", 140L);
		CortexMVfpRegisterMap.put("S31", 144L);
		// Each Dn shares storage with S(2n) and S(2n+1), so Dn = 20 + 8n; for example, D3 = 44,
		// the same offset as S6.
		CortexMVfpRegisterMap.put("D0", 20L);
		CortexMVfpRegisterMap.put("D1", 28L);
		CortexMVfpRegisterMap.put("D2", 36L);
		CortexMVfpRegisterMap.put("D3", 44L);
		CortexMVfpRegisterMap.put("D4", 52L);
		CortexMVfpRegisterMap.put("D5", 60L);
		CortexMVfpRegisterMap.put("D6", 68L);
		CortexMVfpRegisterMap.put("D7", 76L);
		CortexMVfpRegisterMap.put("D8", 84L);
		CortexMVfpRegisterMap.put("D9", 92L);
		CortexMVfpRegisterMap.put("D10", 100L);
		CortexMVfpRegisterMap.put("D11", 108L);
		CortexMVfpRegisterMap.put("D12", 116L);
		CortexMVfpRegisterMap.put("D13", 124L);
		CortexMVfpRegisterMap.put("D14", 132L);
		CortexMVfpRegisterMap.put("D15", 140L);

        CortexAVfpRegisterMap = new HashMap<String, Long>();
		CortexAVfpRegisterMap.put("FPSCR", 0L); // Floating-point Status and Control Register
		CortexAVfpRegisterMap.put("FPEXC", 4L); // Floating-point Exception Register
		CortexAVfpRegisterMap.put("S0", 8L);
		CortexAVfpRegisterMap.put("S1", 12L);
		CortexAVfpRegisterMap.put("S2", 16L);
		CortexAVfpRegisterMap.put("S3", 20L);
		CortexAVfpRegisterMap.put("S4", 24L);
		CortexAVfpRegisterMap.put("S5", 28L);
		CortexAVfpRegisterMap.put("S6", 32L);
		CortexAVfpRegisterMap.put("S7", 36L);
		CortexAVfpRegisterMap.put("S8", 40L);
		CortexAVfpRegisterMap.put("S9", 44L);
		CortexAVfpRegisterMap.put("S10", 48L);
		CortexAVfpRegisterMap.put("S11", 52L);
		CortexAVfpRegisterMap.put("S12", 56L);
		CortexAVfpRegisterMap.put("S13", 60L);
		CortexAVfpRegisterMap.put("S14", 64L);
		CortexAVfpRegisterMap.put("S15", 68L);
		CortexAVfpRegisterMap.put("S16", 72L);
		CortexAVfpRegisterMap.put("S17", 76L);
		CortexAVfpRegisterMap.put("S18", 80L);
		CortexAVfpRegisterMap.put("S19", 84L);
		CortexAVfpRegisterMap.put("S20", 88L);
		CortexAVfpRegisterMap.put("S21", 92L);
		CortexAVfpRegisterMap.put("S22", 96L);
		CortexAVfpRegisterMap.put("S23", 100L);
		CortexAVfpRegisterMap.put("S24", 104L);
		CortexAVfpRegisterMap.put("S25", 108L);
		CortexAVfpRegisterMap.put("S26", 112L);
		CortexAVfpRegisterMap.put("S27", 116L);
		CortexAVfpRegisterMap.put("S28", 120L);
		CortexAVfpRegisterMap.put("S29", 124L);
		CortexAVfpRegisterMap.put("S30", 128L);
		CortexAVfpRegisterMap.put("S31", 132L);
		// D0-D15 alias the S pairs at 8 + 8n. D16-D31 keep the 8-byte stride past S31, so D16 =
		// 136.
		CortexAVfpRegisterMap.put("D0", 8L);
		CortexAVfpRegisterMap.put("D1", 16L);
		CortexAVfpRegisterMap.put("D2", 24L);
		CortexAVfpRegisterMap.put("D3", 32L);
		CortexAVfpRegisterMap.put("D4", 40L);
		CortexAVfpRegisterMap.put("D5", 48L);
		CortexAVfpRegisterMap.put("D6", 56L);
		CortexAVfpRegisterMap.put("D7", 64L);
		CortexAVfpRegisterMap.put("D8", 72L);
		CortexAVfpRegisterMap.put("D9", 80L);
		CortexAVfpRegisterMap.put("D10", 88L);
		CortexAVfpRegisterMap.put("D11", 96L);
		CortexAVfpRegisterMap.put("D12", 104L);
		CortexAVfpRegisterMap.put("D13", 112L);
		CortexAVfpRegisterMap.put("D14", 120L);
		CortexAVfpRegisterMap.put("D15", 128L);
		CortexAVfpRegisterMap.put("D16", 136L);
		CortexAVfpRegisterMap.put("D17", 144L);
		CortexAVfpRegisterMap.put("D18", 152L);
		CortexAVfpRegisterMap.put("D19", 160L);
		CortexAVfpRegisterMap.put("D20", 168L);
		CortexAVfpRegisterMap.put("D21", 176L);
		CortexAVfpRegisterMap.put("D22", 184L);
		CortexAVfpRegisterMap.put("D23", 192L);
		CortexAVfpRegisterMap.put("D24", 200L);
		CortexAVfpRegisterMap.put("D25", 208L);
		CortexAVfpRegisterMap.put("D26", 216L);
		CortexAVfpRegisterMap.put("D27", 224L);
		CortexAVfpRegisterMap.put("D28", 232L);
		CortexAVfpRegisterMap.put("D29", 240L);
		CortexAVfpRegisterMap.put("D30", 248L);
		CortexAVfpRegisterMap.put("D31", 256L);
		// Each Qn aliases D(2n) and D(2n+1), so Q1 = 24, the same offset as D2.
		CortexAVfpRegisterMap.put("Q0", 8L);
		CortexAVfpRegisterMap.put("Q1", 24L);
		CortexAVfpRegisterMap.put("Q2", 40L);
		CortexAVfpRegisterMap.put("Q3", 56L);
		CortexAVfpRegisterMap.put("Q4", 72L);
		CortexAVfpRegisterMap.put("Q5", 88L);
		CortexAVfpRegisterMap.put("Q6", 104L);
		CortexAVfpRegisterMap.put("Q7", 120L);
		CortexAVfpRegisterMap.put("Q8", 136L);
		CortexAVfpRegisterMap.put("Q9", 152L);
		CortexAVfpRegisterMap.put("Q10", 168L);
		CortexAVfpRegisterMap.put("Q11", 184L);
		CortexAVfpRegisterMap.put("Q12", 200L);
		CortexAVfpRegisterMap.put("Q13", 216L);
		CortexAVfpRegisterMap.put("Q14", 232L);
		CortexAVfpRegisterMap.put("Q15", 248L);

		// Set up the list of registers that will be stored so that they are not shown in the global register list
		Set<String> remappedRegisterNames = new HashSet<String>();
        // The union covers all four maps whatever the target, so a name in any of them is hidden
        // from the global list even on the other architecture.
        remappedRegisterNames.addAll(CortexARegisterMap.keySet());
        remappedRegisterNames.addAll(CortexAVfpRegisterMap.keySet());
        remappedRegisterNames.addAll(CortexMRegisterMap.keySet());
        remappedRegisterNames.addAll(CortexMVfpRegisterMap.keySet());
		REMAPPED_REGISTER_NAMES = remappedRegisterNames;
    }

	@Override
	public IOSContext getCurrentOSContext(IDebugSession debugSession) throws DebugSessionException
	{
		IArchitecture arch = debugSession.getTargetInformation().getArchitecture();

		// Get the struct kernel data
		IExpressionResult kernelData = debugSession.evaluateExpression("_mqx_kernel_data");
		// The symbol holds a pointer, so it is dereferenced to reach the kernel struct members.
		kernelData = kernelData.dereferencePointer();
		Map<String, IExpressionResult> kernel = kernelData.getStructureMembers();

		// Find the active task and the system task
		IExpressionResult activeTask = kernel.get("ACTIVE_PTR").dereferencePointer();
        // ACTIVE_PTR is dereferenced to a descriptor while SYSTEM_TD is an embedded descriptor, so
        // both location addresses are comparable.
        IExpressionResult systemTask = kernel.get("SYSTEM_TD");
		// Compare these addresses using .equals(),  cannot use ==
        if (activeTask.getLocationAddress().equals(systemTask.getLocationAddress()))
		{
			// System is running, no current task
            return createSystemContext(systemTask);
		}

        // Otherwise there is a current task context to report
        return createContextFromTaskControlBlock(debugSession, activeTask, arch);
    }

	@Override
	public List<IOSContext> getAllOSContexts(IDebugSession debugSession) throws DebugSessionException
	{
		MqxTaskHelper taskHelper = new MqxTaskHelper(debugSession);
        List<IOSContext> contexts;

        // If no tasks are found, the result is a single context, which may be the System context.
        if (taskHelper.getSize() > 0)
		{
            contexts = new ArrayList<IOSContext>(taskHelper.getSize());

			IArchitecture arch = debugSession.getTargetInformation().getArchitecture();

			// Find each task's context 
            for (IExpressionResult task : taskHelper)
			{
                contexts.add(createContextFromTaskControlBlock(debugSession, task, arch));
			}
		}
		else
		{
			// No tasks found, so return only the current context
            contexts = Collections.singletonList(getCurrentOSContext(debugSession));
		}

		return contexts;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public IExpressionResult getOSContextSavedRegister(IDebugSession debugSession, 
        IOSContext osContext, String registerName) throws DebugSessionException
	{
		// This map and the stack pointer base were stored by createContextFromTaskControlBlock via
		// addRegisterMaps.
		Map<String, Long> registerMap =
            (Map<String, Long>)osContext.getAdditionalData().get(CORE_REGISTER_MAP);
		long offset;
        IAddress baseAddress = (IAddress)osContext.getAdditionalData().get(STACK_POINTER);

		// Special case for PC when using the ARMv7M architecture
		if (registerName.equalsIgnoreCase("PC")
             && V7M.equals(debugSession.getTargetInformation().getArchitecture().getName()))
		{
			// If the saved PC equals the task's TASK_ADDRESS then return the saved PC,
			// otherwise use LR instead
            IAddress taskAddress = (IAddress)osContext.getAdditionalData().get(TASK_ADDRESS);
			// read saved PC value
            long offsetPC = registerMap.get("PC").longValue();
			// The saved PC slot is read as a pointer at base + PC offset. With SP 0x20001000 and
			// offset 68, it is 0x20001044.
			IExpressionResult pcValueExp = debugSession.evaluateExpression("(long*)" + baseAddress.addOffset(offsetPC));
			IAddress pcValue = pcValueExp.dereferencePointer().readAsAddress();
            // IAddress values are compared with equals; the saved PC is returned only when it is
            // the task's start address.
            if (taskAddress.equals(pcValue))
			{
				// saved PC is the task's start address, so return it
                return pcValueExp;
			}
			else
			{
				// saved PC does not match the TASK_TEMPLATE_PTR's task address,
				// so refer to the link register instead
                registerName = "LR";
			}
		}

		// basic ARMv7M/ARMv7A register
        Long rOffset = registerMap.get(registerName);
		// A name missing from the core map is retried in the VFP map. The base switches to the
		// floating point context before the lookup.
		if (rOffset == null)
		{
			// check to see if the register is an FPU register
            registerMap = (Map<String, Long>)osContext.getAdditionalData().get(VFP_REGISTER_MAP);

            // get the location of the floating point context
            baseAddress = (IAddress)osContext.getAdditionalData().get(FP_CONTEXT);
            rOffset = registerMap.get(registerName);
            // The result is null when the name is unknown for this architecture, or when the task
            // flag was clear so no FLOAT_CONTEXT_PTR was stored.
            if (rOffset == null || baseAddress == null)
			{
				return null;
			}
		}

        offset = rOffset.longValue();
        // Worked example: Cortex-A R4 has offset 24, so with a base of 0x1000 it is read from
        // 0x1018.
        IAddress address = baseAddress.addOffset(offset);
		// SP is the computed address itself, other registers are read from the saved location
		if (registerName.equalsIgnoreCase("SP"))
		{
			// "(long)" yields the address as a number. "(long*)" below yields a pointer that the
			// debugger reads through. The name test ignores case.
			return debugSession.evaluateExpression("(long)" + address);
		}
		else
		{
			return debugSession.evaluateExpression("(long*)" + address);
		}
	}

	public Set<String> getNonGlobalRegisterNames()
	{
		// The same set instance is returned on every call.
		return REMAPPED_REGISTER_NAMES;
	}

	private IOSContext createSystemContext(IExpressionResult taskDescriptor) throws DebugSessionException
	{
		Map<String, IExpressionResult> taskStructMembers = taskDescriptor.getStructureMembers();
		long id = taskStructMembers.get("TASK_ID").readAsNumber();

		// The System context carries no stack pointer, task address or register maps.
		return new OSContext(id, "System", null);
	}

	private IOSContext createContextFromTaskControlBlock(IDebugSession session,
		IExpressionResult taskContext, IArchitecture arch) throws DebugSessionException
	{
		// Read the task descriptor and its task template
		Map<String, IExpressionResult> tdStructMembers = taskContext.getStructureMembers();
        // The task template supplies the name and start address, so the descriptor's
        // TASK_TEMPLATE_PTR must be non-null.
        Map<String, IExpressionResult> tsStructMembers = 
            tdStructMembers.get("TASK_TEMPLATE_PTR").dereferencePointer().getStructureMembers();

		// Get the task ID and task name
		long id = tdStructMembers.get("TASK_ID").readAsNumber();
        String name = tsStructMembers.get("TASK_NAME").readAsNullTerminatedString();

		// Create the context object
        OSContext context = new OSContext(id, name, null);

		// Add the task stack pointer address to the context 
        IAddress sp = tdStructMembers.get("STACK_PTR").readAsAddress();
        context.getAdditionalData().put(STACK_POINTER, sp);

		// Add the TASK_ADDRESS to the context
		//
		// The TASK_ADDRESS is the start of the task, compared against the saved PC
        IAddress ta = tsStructMembers.get("TASK_ADDRESS").readAsAddress();
        context.getAdditionalData().put(TASK_ADDRESS, ta);

        long flags = tdStructMembers.get("FLAGS").readAsNumber();
        // Without this bit, FP_CONTEXT is absent and every VFP register lookup for the task
        // returns null.
        if ((flags & FLOATING_POINT_TASK_FLAG) != 0x0)
		{
            IAddress fpContext = tdStructMembers.get("FLOAT_CONTEXT_PTR").readAsAddress();
            context.getAdditionalData().put(FP_CONTEXT, fpContext);
		}

		// Add the register map data so that register access can be for this task
        addRegisterMaps(context, arch);
        
		// Return the collected context data
		return context;
	}


	private void addRegisterMaps(OSContext osContext, IArchitecture arch) throws DebugSessionException
	{
        String archStr = arch.getName();
        // The architecture is matched by exact name.
        if (V7M.equals(archStr))
        {
            osContext.getAdditionalData().put(CORE_REGISTER_MAP, CortexMRegisterMap);
            osContext.getAdditionalData().put(VFP_REGISTER_MAP, CortexMVfpRegisterMap);
        }
        else if (V7A.equals(archStr))
        {
            osContext.getAdditionalData().put(CORE_REGISTER_MAP, CortexARegisterMap);
            osContext.getAdditionalData().put(VFP_REGISTER_MAP, CortexAVfpRegisterMap);
        }
        else
        {
            // This throws for any other architecture, so task contexts cannot be built and
            // getAllOSContexts fails as a whole. The System path in getCurrentOSContext never
            // reaches this check.
            throw new DebugSessionException(String.format("Unsupported architecture: %s", archStr));
        }
    }
}
