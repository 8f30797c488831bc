/*
 * Reads a core register of a kernel task from target memory. getExpressionValue places the
 * thread-info structure at the task's stack address. From there it reaches the cpu context either
 * directly or through the task pointer and the task's thread member. It then returns the
 * cpu-context member whose name matches memberName. All structure types and member symbols come
 * from the shared LinuxKernelExecutionContextSupport held by the OS abstraction, so they must be
 * resolved before any register is read.
 */
package com.belbelio.debug.os.linuxkernel.registers;

import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.symbols.IMemberSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.linuxkernel.LinuxKernelOSAbstraction;
import com.belbelio.debug.os.linuxkernel.Messages;
import com.belbelio.debug.os.linuxkernel.tasks.KernelTask;
import com.belbelio.debug.os.linuxkernel.tasks.LinuxKernelExecutionContextSupport;
import com.belbelio.debug.os.stopmode.registers.StopModeCoreRegister;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;

import java.util.List;

public class LinuxKernelRegister extends StopModeCoreRegister {

  /**
   * Compared with each cpu-context member name after that name is lowercased, so only a lowercase
   * value can ever match.
   */
  private final String memberName;

  public LinuxKernelRegister (IRegister underlyingRegister,
      LinuxKernelOSAbstraction osAbstraction, String memberName) {
    super(underlyingRegister, osAbstraction);
    this.memberName = memberName;
  }

  @Override
  protected IExpressionValue getExpressionValue (IExecutionContext execContext)
      throws DebugException {
    // get the execution context support
    LinuxKernelExecutionContextSupport ltc = (LinuxKernelExecutionContextSupport) getOsAbstraction().getExecContextSupport();

    // verify the kernel structures needed to locate the cpu context are known
    if (ltc == null || ltc.cpuContextMember == null ) {
      // Without the support object or the cpu-context member symbol the registers cannot be
      // reached, so the read fails with a RegisterException.
      throw new RegisterException(
          Messages.REGISTERS_NOT_ON_MAIN_THREAD_UNSUPPORTED);
    }

    // get the cpu context pointer.
    IExecutionContext targetExecContext = StopModeThread.getTargetExecutionContext(execContext);
    // The cast requires execContext to be a KernelTask. The stack value is placed in the execution
    // address space of the context returned by getTargetExecutionContext.
    IAddress stack =  ((KernelTask)execContext ).getStack(ltc.getConnection(), ltc.getConnection().getExecutionState().getExecutionAddressSpace(targetExecContext));

    ITypeSymbol structType = ltc.threadInfoStructType;
    ISymbolContext context = ltc.getConnection().getSymbolContext(
        targetExecContext);
    // Container size and size are both read in bits and passed to createAddressLocation, so the
    // thread-info value covers the whole structure at offset 0 from the stack address.
    long structContainerSize = structType.getContainerSizeInBits(context)
        .readTypedAsLong(execContext);
    long structSize = structType.getSizeInBits(context).readTypedAsLong(
        execContext);

    IExpressionValueFactory factory = new ExpressionLocationFactory();
    // create a struct expression value
    IExpressionValue threadInfo = factory.createAddressLocation(context, structType,
        structContainerSize, structSize, 0L, stack, context.getConnection());

    IExpressionValue cpuContext = null;
    // The presence of the task-thread member picks the path. With it, the thread-info structure
    // holds a task pointer and the cpu context sits inside the task's thread member. Without it,
    // the cpu context is a member of the thread-info structure itself.
    if(ltc.taskThreadMember != null ) {
      // taskPtr = threadInfo->task
      IExpressionValue taskPtr= ltc.taskMember.getMemberLocation(context, threadInfo);
      // task = *taskPtr
      IExpressionValue task = factory.createAddressLocation(context, ltc.taskStructType, ltc.taskStructContainerSize,
          ltc.taskStructSize, 0L, taskPtr.readTypedAsAddress(targetExecContext), ltc.getConnection());
      IExpressionValue thread = ltc.taskThreadMember.getMemberLocation(context,task);
      cpuContext = ltc.cpuContextMember.getMemberLocation(context, thread);
    }
    else {
      cpuContext = ltc.cpuContextMember.getMemberLocation(context, threadInfo);
    }

    // find the cpu context member named after this register
    ISymbol type = cpuContext.getTypeSymbol();
    List<ISymbol> registers = type.findChildSymbols(new ISymbolFilter() {
      @Override
      public boolean returnSymbol (ISymbol symbol) throws DebugException {
        // 43 is the member symbol kind
        if (symbol.getKind() != SymbolKinds.MEMBER) {
          return false;
        }
        // Only symbols of kind MEMBER are compared, and memberName itself is not lowercased.
        return (symbol.getName().toLowerCase().equals(memberName));
      }

      @Override
      public List< ISymbol > childrenToSearch(ISymbol symbol) throws DebugException {
        return null;
      }
    });
    // If several members match, the first one in findChildSymbols order is used. Finding none is
    // reported with the same error as missing kernel structures.
    if (registers.size() > 0) {
      IMemberSymbol register = registers.get(0).asMemberSymbol();
      return register.getMemberLocation(context, cpuContext);
    }
    else {
      throw new RegisterException(Messages.REGISTERS_NOT_ON_MAIN_THREAD_UNSUPPORTED);
    }
  }
}
