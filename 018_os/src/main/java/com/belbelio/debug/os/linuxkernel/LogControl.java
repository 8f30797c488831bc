package com.belbelio.debug.os.linuxkernel;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.engine.symbols.namelookup.NameResolver;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.ITask;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.symbols.IMemberSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSLogCaptureListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSLogControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSSubControl;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the printk log buffer, including toggling a breakpoint to 
 * capture the contents when the OS abstraction is in an active state.
 */
public class LogControl implements IOSSubControl, IOSLogControl {

	/** Logging mechanism */
	private static final Log log = LogFactory.getLog(LogControl.class);
	
	/** Expressions used to access kernel data structures */
	private static final String LOG_BUFFER_START = "&(\"printk.c\"::__log_buf)";
	private static final String LOG_BUFFER_LENGTH = "(\"printk.c\"::log_buf_len)";
	private static final String LOG_BUFFER_FIRST = "(\"printk.c\"::log_buf)";
	private static final String PRINTK_FUNC = "\"printk.c\"::vprintk";
	private static final String LOGSTORE_FUNC = "\"printk.c\"::log_store";
	private static final String LOG_STRUCTURE = "\"printk.c\"::log";
	private static final String LOG_STRUCTURE_LEN = "len";
	private static final String LOG_STRUCTURE_TXT_LEN = "text_len";
	private static final String LOG_FIRST_INDEX = "\"printk.c\"::log_first_idx";
	private static final String LOG_NEXT_INDEX = "\"printk.c\"::log_next_idx";
	
	/** Utility classes */
	private final IExpressionEvaluator exprEval;
	private IAddressRange bufferRange;
	private final IAddressFactory addressFactory;
	/** Listeners for capturing additional log activity */
	private boolean logCapture = false;
	private final List<IOSLogCaptureListener> listeners = new ArrayList<IOSLogCaptureListener>();
	/** Breakpoint handlers for setting the printk breakpoint */
	private final IConnection connection;
	private BaseFunctionHandler printkFuncHandler;
	private final LinuxKernelOSAbstraction abs;
	
	
	/** Handles structured vs. unstructured messages */
	private boolean isStructuredFormat;
	private ITypeSymbol logSymbol;
	private IMemberSymbol lenMember;
	private IMemberSymbol textLenMember;


	/** Active flag */
	private boolean isActive = false;
	
	/**
	 * Create and initialise the LogControl.
	 * @param connection
	 * @param abs
	 * @throws DebugException 
	 */
	public LogControl(IConnection connection, LinuxKernelOSAbstraction abs) throws DebugException
	{
		this.connection = connection;
		this.abs = abs;
		exprEval = ExpressionEvaluatorFactory.createExpressionEvaluator("C");
		addressFactory = connection.getAddressFactory();
		addSettings();
	}
	
	/**
	 * Add log control related settings
	 * @throws SettingsException 
	 */
	private void addSettings() throws SettingsException {
		abs.addSetting(new OSLogCaptureSetting(abs));
	}
	
	@Override
	public void enableControl(IExecutionContext execContext) throws DebugException {
		
		IAddressSpace addressSpace = connection.getExecutionState().getExecutionAddressSpace(execContext);
		ISymbolContext symbolContext = connection.getSymbolContext(execContext);
		// Only the low 32 bits are kept, so a sign-extended read such as 0xFFFFFFFFC0800000
		// becomes 0xC0800000. The length read below is masked the same way.
		long value = exprEval.evaluate(LOG_BUFFER_START, symbolContext).readTypedAsLong(execContext) & 0xFFFFFFFFL;
		IAddress logBuffStart = addressFactory.createAddress(addressSpace, value);
		value = exprEval.evaluate(LOG_BUFFER_LENGTH, symbolContext).readTypedAsLong(execContext) & 0xFFFFFFFFL;
		bufferRange = AddressRangeFactory.getAddressRange(logBuffStart, value);
		// The record format is fixed at enable time. The member symbols it sets are cleared again
		// in disableControl.
		isStructuredFormat = findStructuredLogSymbols(execContext);
		
		if (log.isDebugEnabled())
		{
			log.debug("Log Buffer range: " + bufferRange);
		}	
		
		// Must be set before updateLogCapture, which only installs the breakpoint while active.
		// This lets a capture requested earlier take effect here.
		isActive = true;
		
		// if we should be capturing log output do that now we are active
		updateLogCapture(execContext, logCapture);
	}	

	@Override
	public void disableControl(IExecutionContext targetExecContext)
			throws DebugException {
		
		isActive = false;	
		// The breakpoint handler stays installed. The hit handlers return early while inactive,
		// and cleanupControl removes the handler.
		bufferRange = null;
		logSymbol = null;
		lenMember = null;
		textLenMember = null;
	}

	@Override
	public void cleanupControl(IExecutionContext targetExecContext)
			throws DebugException {
		
		if (printkFuncHandler != null)	
		{
			printkFuncHandler.cleanUp(targetExecContext);
			printkFuncHandler = null;
		}
	}	
	
	/**
	 * Return the printk buffer as a string.
	 * @return the contents of the printk buffer
	 * @throws DebugException 
	 */
	@Override
	public String getBufferContents(IExecutionContext execContext) throws DebugException
	{
		if (!isActive)
		{
			throw new DebugException(Messages.LINUX_SUPPORT_NOT_ACTIVE);
		}
		
		ISymbolContext symbolContext = connection.getSymbolContext(execContext);

		StringBuilder buffer = new StringBuilder();
		
		IAddress firstPos = exprEval.evaluate(LOG_BUFFER_FIRST, symbolContext).readTypedAsAddress(execContext);
		// Position of log_buf within the buffer, used to read the older part before the newer
		// part.
		int offset = (int)firstPos.offsetFrom(bufferRange.getStart());
		// Add one because the range end is inclusive
		int bufferLength = (int)bufferRange.getEnd().addOffset(1).offsetFrom(bufferRange.getStart());

		// The whole buffer is cached so that the many small record reads that follow hit the
		// cache.
		connection.getMemoryContext().getMemoryManager().cacheRangeTemporarily(bufferRange);
		
		if (isStructuredFormat) {
			int firstPosOffset = (int) exprEval.evaluate(LOG_FIRST_INDEX, symbolContext)
					.readTypedAsLong(execContext);
			int lastPosOffset = (int) exprEval.evaluate(LOG_NEXT_INDEX, symbolContext)
					.readTypedAsLong(execContext);
			
			// When log_next_idx is below log_first_idx the records wrap past the buffer end. In
			// that case a second pass reads from the buffer start up to log_next_idx.
			int len = lastPosOffset < firstPosOffset ? bufferLength - offset - firstPosOffset : lastPosOffset - firstPosOffset;
			processMemory(execContext, buffer, firstPos.addOffset(firstPosOffset), len);
			if (lastPosOffset < firstPosOffset) {
				processMemory(execContext, buffer, bufferRange.getStart(), lastPosOffset);
			}
		} else {
			IMemoryAccess memAccess = symbolContext.getConnection().getDataMemoryAccess();
			// The text from log_buf to the buffer end is older than the text before log_buf, so it
			// is appended first. With a 0x4000-byte buffer and an offset of 0x100, this reads
			// 0x3F00 bytes, then 0x100.
			appendMemory(buffer, memAccess.readMemory(execContext, firstPos, (bufferLength - offset)));
			appendMemory(buffer, memAccess.readMemory(execContext, bufferRange.getStart(), offset));
		}
		
		return buffer.toString();
	}
	
	/**
	 * Append the bytes to the buffer as characters.
	 */
	private void appendMemory(StringBuilder buffer, byte[] data) {
		// Decodes with the platform default charset.
		buffer.append(new String(data));
	}
	
	/**
	 * Append memory to the buffer as an array of log structures,
	 * one line per entry, stopping at an entry of zero length.
	 */
	private void processMemory(IExecutionContext execContext, StringBuilder buffer, IAddress start, int length) throws DebugException {
		IExpressionValueFactory factory = new ExpressionLocationFactory();
		ISymbolContext symbolContext = connection.getSymbolContext(execContext);
		
		// The size is in bits; it is divided by 8 where the text offset is formed.
		long structSize = logSymbol.getSizeInBits(symbolContext).readTypedAsLong(execContext);
		IAddress end = start.addOffset(length);
		// The length parameter is reused as the step. Each pass sets it to the record's len field,
		// so the loop walks record by record until it meets a zero len or reaches the end address.
		for (IAddress address = start; address.compareTo(end) < 0; address = address.addOffset(length)) {
			IExpressionValue header = factory.createAddressLocation(symbolContext, logSymbol, structSize,  structSize, 0, address, connection);
			length = (int) lenMember.getMemberLocation(symbolContext, header).readTypedAsLong(execContext);
			if (length == 0) {
				break;
			}
			int textLength = (int) textLenMember.getMemberLocation(symbolContext, header).readTypedAsLong(execContext);
			// The text starts right after the fixed header, for example 16 bytes in for a 128-bit
			// structure.
			String message = connection.getDataMemoryAccess().readString(execContext, address.addOffset(structSize/8), textLength);
			buffer.append(message);
			buffer.append('\n');
		}
	}
	
	/**
	 * This can be called independently of the active state as it must be able to configure pending log capture. 
	 * It only enables capture when active.
	 * {@inheritDoc}
	 */
	@Override
	public void setLogCapture(final IExecutionContext execContext, final boolean capture) throws DebugException {
		
		// stop and execute to avoid setting of breakpoint while stepping/stopping
		connection.getRunControl().stopAndExecute(execContext, new ITask()
		{
			@Override
			public void execute() throws DebugException
			{
				updateLogCapture(execContext, capture);
			}
		});
		
		// Recorded even while inactive so that enableControl can apply a pending request.
		logCapture = capture;
	}
	
	/**
	 * Return true if we are capturing log output.
	 * {@inheritDoc}
	 */
	@Override
	public boolean isLogCapture() {
		return logCapture;
	}
	
	/**
	 * Depending configuration enable or disable capturing printk output.
	 * @param capture
	 */
	private void updateLogCapture(IExecutionContext execContext, boolean capture) throws DebugException
	{
		if (capture)
		{
			if (isActive)
			{
				addLogListener(execContext);
			}
			else
			{
				// Nothing is set while inactive; enableControl applies the capture once the
				// control becomes active.
				log.info(Messages.CAPTURE_LOG_PENDING);
			}
		}
		else // turn off
		{
			// With no handler installed this does nothing.
			removeLogListener(execContext);
		}
	}
	
	/**
	 * Add a breakpoint on the kernel logging function to capture its output.
	 */
	private void addLogListener(IExecutionContext execContext) throws DebugException {
		// Structured logs are caught at log_store entry, where the record's text and length are
		// readable. The older format is caught on return from vprintk, once printk_buf holds the
		// formatted line.
		removeLogListener(execContext);
		if (this.isStructuredFormat) {
			printkFuncHandler = new BreakOnFunctionEntryHandler(connection, LOGSTORE_FUNC, 
					Messages.LOGGING_BREAKPOINT_DESCRIPTION.format()) {
				@Override
				protected void functionHit(IConnection connection, IExecutionContext execContext) {	
					handleLogStore(connection, execContext);
				}
			};
		} else {
			printkFuncHandler = new BreakOnFunctionReturnHandler(connection, PRINTK_FUNC, false, 
					Messages.LOGGING_BREAKPOINT_DESCRIPTION.format()) {
				@Override
				protected void functionHit(IConnection connection, IExecutionContext execContext) {
					handlePrintk(connection, execContext);
				}
			};
		}
		printkFuncHandler.init(execContext);
		
		log.info(Messages.CAPTURE_LOG_ON);
	}
	
	/**
	 * This function is called whilst the connection is stopped.
	 */
	protected void handlePrintk(IConnection connection, IExecutionContext execContext) {
		
		if (!isActive)
		{
			return;
		}
		
		try {
			ISymbolContext symbolContext = connection.getSymbolContext(execContext);
			
			String msg = exprEval.evaluate("\"printk.c\"::printk_buf", symbolContext).readTypedAsString(execContext);
			
			// Only the logged copy is trimmed; listeners receive the raw text.
			log.info(new UnlocalisedMessage(msg.trim()));
			
			for (IOSLogCaptureListener listener : listeners) {
				listener.recivedOutput(msg);
			}
		} catch (DebugException e) {
			log.error(e);
		} 		
	}
	
	/**
	 * This function is called whilst the connection is stopped.
	 */
	protected void handleLogStore(IConnection connection, IExecutionContext execContext) {
		if (!isActive) {
			return;
		}

		try {
			ISymbolContext symbolContext = connection.getSymbolContext(execContext);
			// "text" and "text_len" are resolved in the frame stopped at log_store entry.
			IAddress address = exprEval.evaluate("text", symbolContext).readTypedAsAddress(execContext);
			long length = exprEval.evaluate("text_len", symbolContext).readTypedAsLong(execContext);
			String msg = connection.getDataMemoryAccess().readString(execContext, address, length);
			log.info(new UnlocalisedMessage(msg));

			for (IOSLogCaptureListener listener : listeners) {
				listener.recivedOutput(msg);
			}
		} catch (DebugException e) {
			// functionHit declares no checked exceptions, so failures are logged rather than
			// thrown.
			log.error(e);
		}
	}
	
	/**
	 * Remove the kernel logging breakpoint.
	 */
	private void removeLogListener(IExecutionContext execContext) throws DebugException {
		if (printkFuncHandler != null)	{
			printkFuncHandler.cleanUp(execContext);
			printkFuncHandler = null;
			log.info(Messages.CAPTURE_LOG_OFF);
		}
	}
	
	/**
	 * Add a listener for captured log messages.
	 * @param listener
	 */
	public void addLogCaptureListener(IOSLogCaptureListener listener)
	{
		listeners.add(listener);
	}
	
	/**
	 * Remove a listener for captured log messages.
	 * @param listener
	 */
	public void removeLogCaptureListener(IOSLogCaptureListener listener)
	{
		listeners.remove(listener);
	}
	
	private boolean findStructuredLogSymbols(IExecutionContext execContext) throws DebugException {
		NameResolver resolver = new NameResolver();
		List<ISymbol> syms = resolver.resolveSymbol(execContext, LOG_STRUCTURE, connection.getSymbolContext(execContext),
				SymbolFilterFactory.STRUCTURE_TYPE_FILTER, true, false, true, false);

		// With no "log" structure type, the older unstructured layout is assumed.
		if (syms.size() < 1) {
			return false;
		}
		// The first matching structure type is used.
		logSymbol = syms.get(0).asTypeSymbol();
		lenMember = KernelDataStructureHelper.findMember(logSymbol, LOG_STRUCTURE_LEN);
		textLenMember = KernelDataStructureHelper.findMember(logSymbol, LOG_STRUCTURE_TXT_LEN);
		return true;
	}
}
