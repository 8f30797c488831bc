/*
 * Decodes each task_struct reached while walking a kernel list into a KernelTask. createElement
 * reads pid, exit_state, flags, tgid, comm, stack and the thread_group value, then picks an
 * execution context kind from pid, tgid and flags. It fills the context properties with the
 * decoded state, the thread-group id, the parent pid and the creating context. The linking member
 * name and includeHead flag come from the subclass, so the same decoding serves both the global
 * task list and a thread-group list.
 */
package com.belbelio.debug.os.linuxkernel.tasks;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.linuxkernel.KernelDataStructureHelper;
import com.belbelio.debug.os.linuxkernel.KernelList;
import com.belbelio.debug.os.linuxkernel.KernelListHeadExpressionSetting;
import com.belbelio.debug.os.linuxkernel.LinuxKernelOSAbstraction;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;

/**
 * Represents a task list, usually either the global one or a thread group list
 */
public class KernelTaskList extends KernelList< KernelTask > {

  private static final String TASK_STRUCT = "task_struct";
  private static final String TASK_STRUCT_PARENT = "parent";
  private static final String TASK_STRUCT_STATE = "state";
  private static final String TASK_STRUCT_FLAGS = "flags";
  private static final String TASK_STRUCT_STACK = "stack";
  private static final String TASK_STRUCT_TGID = "tgid";
  private static final String TASK_STRUCT_THREADGROUP = "thread_group";

  /**
   * Tested only for tasks whose pid equals their tgid; on any other task this bit does not change
   * the kind.
   */
  private static final long KTHREAD_FLAG = 0x00200000; //(PF_KTHREAD)

  public static final String TASK_STRUCT_PID = "pid";
  public static final String TASK_STRUCT_COMM = "comm";
  public static final String TASK_STRUCT_EXITSTATE = "exit_state";

  public KernelTaskList (IConnection connection, IExecutionContext execContext,
      LinuxKernelOSAbstraction osAbstraction,
      KernelListHeadExpressionSetting listHeadSetting, String member,
      boolean includeHead) throws DebugException {
    // TASK_STRUCT names the element type of the list, and member names the field that links one
    // element to the next.
    super(connection, listHeadSetting, TASK_STRUCT, member, includeHead, execContext, osAbstraction);
  }

  @Override
  public KernelTask createElement (IAddressSpace addressSpace,
      IExpressionValue structValue, ISymbolContext symbolContext)
      throws DebugException {

    // Get pid
    IExecutionContext execContext = symbolContext.getExecutionContext();
    // Each field is looked up by name in structValue and read separately through the execution
    // context of the symbol context.
    long pid = KernelDataStructureHelper.getMember(structValue, TASK_STRUCT_PID, symbolContext).readTypedAsLong(execContext);
    long exitState = KernelDataStructureHelper.getMember(structValue, TASK_STRUCT_EXITSTATE, symbolContext).readTypedAsLong(execContext);
    long flags = KernelDataStructureHelper.getMember(structValue, TASK_STRUCT_FLAGS, symbolContext).readTypedAsLong(execContext);

    long tgid = KernelDataStructureHelper.getMember(structValue, TASK_STRUCT_TGID, symbolContext).readTypedAsLong(execContext);
    String comm = KernelDataStructureHelper.getMember(structValue, TASK_STRUCT_COMM, symbolContext).readTypedAsString(execContext);
    // The stack member is read as a number, not an address, and is stored as-is in the KernelTask.
    long stack = KernelDataStructureHelper.getMember(structValue, TASK_STRUCT_STACK, symbolContext).readTypedAsLong(execContext);
    IExpressionValue threadGroup=KernelDataStructureHelper.getMember(structValue, TASK_STRUCT_THREADGROUP, symbolContext);

    // The kind is fixed here from pid, tgid and flags. State, thread-group id and parent are
    // filled in only after the task exists.
    KernelTask thread = new KernelTask(pid,  mapExecutionContextKindFor(pid, tgid, flags) , comm, stack, threadGroup);

    ExecutionContextProperties properties = thread.getContextProperties();
    long state = KernelDataStructureHelper.getMember(structValue, TASK_STRUCT_STATE, symbolContext).readTypedAsLong(execContext);
    // The raw state and exit_state go to KernelTaskState.getState, which picks by the highest set
    // bit of the two ORed together.
    properties.setOsExecContextState(KernelTaskState.getState(state, exitState));
    properties.setThreadGroupIdentifier(tgid);

    IAddress parentAddress = KernelDataStructureHelper.getMember(structValue, TASK_STRUCT_PARENT, symbolContext).readTypedAsAddress(execContext);
    // Only a non-null parent pointer is followed. A null parent leaves the parent identifier
    // unset.
    if (parentAddress.getAddress() != 0 ) {
      // The parent pointer is turned into a typed location so its pid member can be read with the
      // same helper as this task's fields.
      IExpressionValue parent = createTypeLocation(parentAddress );
      long parentPid = KernelDataStructureHelper.getMember(parent, TASK_STRUCT_PID, symbolContext).readTypedAsLong(execContext);
      properties.setParentIdentifier(parentPid);
    }

    // Records the inherited creatingContext value on every task this list produces.
    properties.setProperty(StopModeThread.CREATING_EXEC_CONTEXT, creatingContext);
    return thread;
  }

  /**
   * Kernel threads don't really exist they are cloned from the parent
   * process but we can map them to a execution context kind based on looking
   * at the PID vs the TGID and its flags
   */
  private ExecutionContextKind mapExecutionContextKindFor (long pid, long tgid, long flags) {
    // default to the lowest level execution context
    ExecutionContextKind kind = ExecutionContextKind.USER_THREAD;
    // is this the main pid in the threadgroup
    if (pid == tgid) {
      // if the kernel thread flag is not set this is a user process
      kind=
          (flags&KernelTaskList.KTHREAD_FLAG) == 0 ? ExecutionContextKind.USER_PROCESS : ExecutionContextKind.KERNEL_THREAD;
    }
    // For example, pid 7, tgid 7 and flags 0x00200100 give KERNEL_THREAD; pid 7, tgid 7 and flags
    // 0x100 give USER_PROCESS; pid 8 with tgid 7 gives USER_THREAD whatever the flags.
    return kind ;
 }
}
