/*
 * Maps each core stopped in kernel address space to the Linux task it is running, and lists every
 * task by walking the global task list plus each task's thread-group list. addSettings must run
 * before enableControl, because enableControl hands the list-head setting it created to both task
 * lists. enableControl then resolves the thread_info and task_struct types, their members and bit
 * sizes, and the kernel image's address space and 4-byte-aligned entry point. getScheduledOSTasks
 * and getAllOSTasks read that shared state. disableControl drops the lists and most type symbols.
 */
package com.belbelio.debug.os.linuxkernel.tasks;

import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.NameFilter;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.IMemberSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStructuredTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.linuxkernel.KernelDataStructureHelper;
import com.belbelio.debug.os.linuxkernel.LinuxKernelOSAbstraction;
import com.belbelio.debug.os.linuxkernel.Messages;
import com.belbelio.debug.os.stopmode.DebuggerIterator;
import com.belbelio.debug.os.stopmode.threads.KernelExecutionControlContext;
import com.belbelio.debug.os.stopmode.threads.ReadAllThreadsOnStopSetting;
import com.belbelio.debug.os.stopmode.threads.StopModeExecutionContextSupport;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;
import com.belbelio.debug.os.stopmode.threads.ThreadSupportSetting;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LinuxKernelExecutionContextSupport extends StopModeExecutionContextSupport
{

	static final private Log log = LogFactory.getLog(LinuxKernelExecutionContextSupport.class);

	/**
	 * One shared factory builds the typed memory locations that let thread_info and task_struct be
	 * read at a raw address.
	 */
	static private final IExpressionValueFactory factory = new ExpressionLocationFactory();

	/**
	 * Struct and member names looked up in the kernel's debug symbols by enableControl.
	 */
	static final private String THREAD_INFO_STRUCT = "thread_info"; //$NON-NLS-1$
	static final private String THREAD_STRUCT = "thread_struct"; //$NON-NLS-1$
	static final private String THREAD_INFO_MEMBER = "task"; //$NON-NLS-1$
	static final private String TASK_THREAD_MEMBER = "thread"; //$NON-NLS-1$
	static final private String CPU_CONTEXT_MEMBER = "cpu_context"; //$NON-NLS-1$

	/**
	 * Used as a mask to round a kernel top-of-stack address down to the stack base, e.g.
	 * 0xC0A13F50 & ~0x1FFF gives 0xC0A12000.
	 */
	static final private long STACK_SIZE = 8 * 1024;

	private KernelTaskList taskList;
	private KernelThreadGroupTaskList threadGroupTaskList;
	public IStructuredTypeSymbol threadInfoStructType;
	public IStructuredTypeSymbol taskStructType;
	private IStructuredTypeSymbol threadStructType;
	/**
	 * Null when cpu_context is found in neither thread_info nor thread_struct.
	 */
	@Nullable
	public IMemberSymbol cpuContextMember;
	public IMemberSymbol taskMember;
	/**
	 * Assigned only on the fallback path in enableControl, where cpu_context is reached through
	 * task_struct's thread member.
	 */
	@Nullable
	public IMemberSymbol taskThreadMember;

	/**
	 * All four sizes are in bits and are passed unchanged to createAddressLocation when reading
	 * thread_info and task_struct.
	 */
	public long threadInfoStructContainerSize;
	public long threadInfoStructSize;
	public long taskStructContainerSize;
	public long taskStructSize;

	private final LinuxKernelOSAbstraction osAbstraction;
	private KernelTasksListHeadSetting listHeadSetting;
	private ThreadSupportSetting threadEnableSetting;
	private ReadAllThreadsOnStopSetting allThreadEnableSetting;

	/**
	 * Both are taken from the image that holds task_struct; the first identifies kernel-mode
	 * cores, the second marks a stack base that is resolved without reading thread_info.
	 */
	private IAddressSpace kernelAddressSpace;
	private IAddress alignedKernelEntryPoint;

	/**
	 * @param underlyingSupport
	 *            the execution context support from the underlying OS
	 * @param osAbstraction
	 *            the LinuxKernelOSAbstraction object this is created on
	 * @param executionContext
	 *            the kernel execution control context
	 */
	public LinuxKernelExecutionContextSupport(IExecutionContextSupport underlyingSupport, LinuxKernelOSAbstraction osAbstraction, KernelExecutionControlContext executionContext)
	{
		super(underlyingSupport, osAbstraction, executionContext);
		this.osAbstraction = osAbstraction;
	}

	/**
	 * Null before enableControl and after disableControl.
	 */
	public KernelTaskList getKernelTaskList()
	{
		return this.taskList;

	}

	@Override
	public void addSettings(IConnection connection) throws SettingsException
	{
		// The list-head setting is kept in a field because enableControl passes it to both task
		// lists; the other two settings are only registered.
		listHeadSetting = new KernelTasksListHeadSetting();
		osAbstraction.addSetting(listHeadSetting);

		threadEnableSetting = new ThreadSupportSetting(osAbstraction);
		osAbstraction.addSetting(threadEnableSetting);

		allThreadEnableSetting = new ReadAllThreadsOnStopSetting(osAbstraction);
		osAbstraction.addSetting(allThreadEnableSetting);
	}

	@Override
	public void enableControl(IExecutionContext execContext) throws DebugException
	{
		this.taskList = new KernelGlobalTaskList(getConnection(), execContext, this.osAbstraction, this.listHeadSetting);
		this.threadGroupTaskList = new KernelThreadGroupTaskList(getConnection(), execContext, this.osAbstraction, this.listHeadSetting);

		this.taskStructType = this.taskList.getTypeSymbol().asStructuredTypeSymbol();
		// Found here so that findStructType prefers the thread_info and thread_struct definitions
		// from the same compilation unit as task_struct.
		ISymbol compUnit = this.taskStructType.findParentSymbol(SymbolFilterFactory.COMPILATION_UNIT_FILTER);

		this.threadInfoStructType = findStructType(execContext, compUnit, THREAD_INFO_STRUCT).asStructuredTypeSymbol();

		this.taskMember = KernelDataStructureHelper.findMember(this.threadInfoStructType, THREAD_INFO_MEMBER);

		try
		{
			// First tries thread_info; if that member is missing, the catch below looks in
			// task_struct's thread member instead.
			this.cpuContextMember = KernelDataStructureHelper.findMember(this.threadInfoStructType, CPU_CONTEXT_MEMBER);
		}
		catch (DebugException exCpuContext)
		{
			// newer kernels keep cpu_context in task_struct.thread instead of thread_info
			try
			{
				this.taskThreadMember = KernelDataStructureHelper.findMember(this.taskStructType, TASK_THREAD_MEMBER);
				this.threadStructType = findStructType(execContext, compUnit, THREAD_STRUCT).asStructuredTypeSymbol();
				this.cpuContextMember = KernelDataStructureHelper.findMember(this.threadStructType, CPU_CONTEXT_MEMBER);
			}
			catch (DebugException exThreadStruct)
			{
				// Both members are cleared, a warning is logged and enabling continues, so task
				// listing still works without register support.
				this.cpuContextMember = null;
				this.taskThreadMember = null;
				log.warn(Messages.REGISTER_SUPPORT_NOT_AVAILABLE, exThreadStruct);
			}
		}

		this.threadInfoStructContainerSize = this.threadInfoStructType.getContainerSizeInBits(getConnection().getSymbolContext(execContext)).readTypedAsLong(execContext);

		this.threadInfoStructSize = this.threadInfoStructType.getSizeInBits(getConnection().getSymbolContext(execContext)).readTypedAsLong(execContext);

		this.taskStructContainerSize = this.taskStructType.getContainerSizeInBits(getConnection().getSymbolContext(execContext)).readTypedAsLong(execContext);

		this.taskStructSize = this.taskStructType.getSizeInBits(getConnection().getSymbolContext(execContext)).readTypedAsLong(execContext);

		// The image is found as the nearest image-typed parent of task_struct.
		IImageSymbol image = SymbolUtil.findParentSymbol(this.taskStructType, SymbolFilterFactory.IMAGE_FILTER).asImageSymbol();
		this.kernelAddressSpace = image.getBaseAddress().getAddressSpace();
		this.alignedKernelEntryPoint = align(image.getEntryAddress());

		// The base class is enabled only after every kernel field above has been set.
		super.enableControl(execContext);
	}


	@Override
	public void disableControl(IExecutionContext execContext) throws DebugException
	{
		// Only these fields are cleared; the member symbols other than taskMember, the sizes, the
		// kernel address space and the aligned entry point keep their values until the next
		// enableControl.
		this.threadInfoStructType = null;
		this.taskMember = null;
		this.taskStructType = null;
		this.taskList = null;
		this.threadGroupTaskList = null;
		super.disableControl(execContext);
	}

	/**
	 * Cores whose execution address space is not the kernel's are skipped, so the result can be
	 * shorter than the input, but it keeps the input order.
	 */
	@Override
	protected List<IExecutionContext> getScheduledOSTasks(List<IExecutionContext> contexts) throws DebugException
	{
		List<IExecutionContext> tasks = new ArrayList<IExecutionContext>();
		for (IExecutionContext bareMetal : contexts)
		{
			IAddressSpace addressSpace = getConnection().getExecutionState().getExecutionAddressSpace(bareMetal);
			if (isInKernelSpace(addressSpace))
			{
				IAddressFactory addressFactory = getConnection().getAddressFactory();
				IAddress address = getConnection().getStackContext().getKernelTopOfStackAddress(bareMetal);
				// thread_info sits at the base of the kernel stack
				address = addressFactory.createAddress(address.getAddressSpace(), address.getAddress() & ~(STACK_SIZE - 1));
				// A stack base that rounds to zero gives no thread_info to read, so no task is
				// reported for that core.
				if (address.equals(address.getAddressSpace().getZeroAddress()))
				{
					continue;
				}
				ISymbolContext bareMetalSymbolContext = getConnection().getSymbolContext(bareMetal);
				KernelTask scheduledTask;

				// When the stack base equals the aligned entry point, the first task of the global
				// list is used instead of reading thread_info.
				if (address.equals(this.alignedKernelEntryPoint))
				{
					scheduledTask = this.taskList.iterator().next();
				}
				else
				{
					IExpressionValue threadInfo = factory.createAddressLocation(
							bareMetalSymbolContext,
							this.threadInfoStructType,
							this.threadInfoStructContainerSize,
							this.threadInfoStructSize,
							0,
							address,
							getConnection());
					// The task member of thread_info holds a pointer; reading it as an address
					// gives where task_struct starts.
					IExpressionValue taskPtr = this.taskMember.getMemberLocation(bareMetalSymbolContext, threadInfo);
					IExpressionValue task = factory.createAddressLocation(
							bareMetalSymbolContext,
							this.taskStructType,
							this.taskStructContainerSize,
							this.taskStructSize,
							0,
							taskPtr.readTypedAsAddress(bareMetal),
							getConnection());
					scheduledTask = this.taskList.createElement(addressSpace, task, bareMetalSymbolContext);
				}

				// The task and the core are linked both ways, so each side can find the other
				// through its context properties.
				scheduledTask.getContextProperties().setProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT, getContextWithDebuggerIdentifier(bareMetal));
				scheduledTask.getContextProperties().setProperty(StopModeThread.IS_STOP_MODE_CONTEXT, Boolean.TRUE);

				bareMetal.getContextProperties().setProperty(StopModeThread.OS_EXEC_CONTEXT, scheduledTask);
				// A task with identifier 0 gets the core's identifier as its sub-identifier, e.g.
				// on core 2 it gets 2; the long is cast to int.
				if (scheduledTask.getIdentifier() == 0)
				{
					scheduledTask.getContextProperties().setProperty(ExecutionContextProperties.SUB_IDENTIFIER, (int) bareMetal.getIdentifier());
				}
				tasks.add(scheduledTask);
			}
		}
		return tasks;
	}

	/**
	 * Linear scan by identifier, so getAllOSTasks costs tasks times scheduled-tasks comparisons.
	 */
	private boolean containsId(List<IExecutionContext> tasks, long id)
	{
		for (IExecutionContext task : tasks)
		{
			if (task.getIdentifier() == id)
				return true;
		}
		return false;
	}

	/**
	 * Takes the first structure type with this name anywhere in the symbol context and throws
	 * DebugException when there is none.
	 */
	private ITypeSymbol bruteForceGetStructureTypeSymbol(ISymbolContext context, String name) throws DebugException
	{
		List<ISymbol> symbols = context.findGlobalSymbolsByName(name, SymbolFilterFactory.STRUCTURE_TYPE_FILTER);
		if (symbols.size() < 1)
		{
			throw new DebugException(Messages.UNABLE_TO_READ_THREADS_NO_SYMBOLS);
		}
		return symbols.get(0).asTypeSymbol();
	}

	/**
	 * compUnit may be null, in which case only the global search is done.
	 */
	private ITypeSymbol findStructType(IExecutionContext execContext, ISymbol compUnit, String name) throws DebugException
	{
		ITypeSymbol result = null;
		if (compUnit != null)
		{
			List<ISymbol> structTypes = compUnit.findChildSymbols(new NameFilter(name, SymbolFilterFactory.STRUCTURE_TYPE_FILTER));
			if (structTypes.size() > 0)
			{
				result = structTypes.get(0).asTypeSymbol();
			}
		}

		if (result == null)
		{
			// not found in the compilation unit, search globally
			result = bruteForceGetStructureTypeSymbol(getConnection().getSymbolContext(execContext), name);
		}

		return result;
	}

	private IAddress align(IAddress address)
	{
		// Subtracts the remainder modulo 4, e.g. 0x80008003 becomes 0x80008000.
		return address.addOffset(-(address.getAddress() % 4));
	}

	private boolean isInKernelSpace(IAddressSpace addressSpace)
	{
		// kernelAddressSpace is set by enableControl, so this must not be called before it.
		return this.kernelAddressSpace.equals(addressSpace);
	}

	@Override
	protected Set<IExecutionContext> getAllOSTasks(List<IExecutionContext> activeCores, List<IExecutionContext> underlying) throws DebugException
	{
		DebuggerIterator<KernelTask> it = this.taskList.iterator();
		Set<IExecutionContext> contexts = new HashSet<IExecutionContext>();
		// The scheduled tasks are computed first so that list entries with the same identifier are
		// left out and the scheduled ones, which carry the stop-mode properties, are used instead.
		List<IExecutionContext> scheduled = getScheduledOSTasks(activeCores);
		while (it.hasNext())
		{
			KernelTask task = it.next();
			if (!containsId(scheduled, task.getIdentifier()))
			{
				contexts.add(task);
				if (task.getIdentifier() == 0)
				{
					// An identifier-0 task that is not running on a core takes the first
					// underlying context's identifier, so underlying must not be empty here.
					task.getContextProperties().setProperty(ExecutionContextProperties.SUB_IDENTIFIER, (int) underlying.get(0).getIdentifier());
				}
			}
			// The thread-group walk runs for every task, including ones that are skipped because
			// they are scheduled.
			DebuggerIterator<KernelTask> tgItr = this.threadGroupTaskList.iterator(task.getThreadGroup());
			while (tgItr.hasNext())
			{
				KernelTask tgTask = tgItr.next();
				if (!containsId(scheduled, tgTask.getIdentifier()))
					contexts.add(tgTask);
			}
		}
		// The scheduled tasks are added last, after the filtered list entries.
		contexts.addAll(scheduled);
		return contexts;
	}

	@Override
	public boolean isKernelActive() throws DebugException
	{
		// An empty list still counts as active; only a null list returns false.
		if (getScheduledTasks() != null)
			return true;
		else
			return false;
	}
}
