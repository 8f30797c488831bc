/*
 * Gives the Jython debugger API read, write, fill, dump, append and restore access to target
 * memory for one execution context. Address arguments arrive as loosely typed Objects and become
 * IAddress values through the parse helpers of PerExecutionContext. Each public method then hands
 * off to a private overload, or directly to the connection's data memory access, image control or
 * memory context. No state is kept beyond the inherited execution context. Like ImageService,
 * instances come only from create, wrapped in a proxy whose EngineTaskSubmitter handler receives
 * every interface call.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationValue;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.image.IImageControl;
import com.belbelio.debug.core.interfaces.image.ImageFormat;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.progress.NullProgressMonitor;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.interpreter.jython.JythonInterpreterException;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.debug.interpreter.jython.Messages;
import com.belbelio.debug.interpreters.commands.CommandResult;
import com.belbelio.debug.interpreters.commands.InterpreterImageControl;
import com.belbelio.util.ByteManipulator;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.List;

class MemoryService extends PerExecutionContext implements IMemoryService
{
	private MemoryService(ExecutionContext executionContextObject)
	{
		super(executionContextObject);
	}

	/**
	 * The constructor is private, so callers only ever hold the Proxy, whose handler wraps this
	 * real service.
	 */
	static IMemoryService create(ExecutionContext executionContextObject)
	{
		IMemoryService service = new MemoryService(executionContextObject);
		
		service = (IMemoryService) Proxy.newProxyInstance(Debugger.class.getClassLoader(), 
				new Class[] {IMemoryService.class}, new EngineTaskSubmitter(service));

		return service;
	}

	/**
	 * The address is parsed as absolute, and length and access width are forwarded unchanged with
	 * this service's execution context.
	 */
	public byte[] readMemory(Object address, int length, int accessWidth) throws MemoryException, FeatureNotSupportedException, DebugException
	{
		return readMemory(parseAddress(address), length, accessWidth);
	}

	/**
	 * The fixed-width readers and writers take their width from the method name, parse the address
	 * as absolute and carry the value as a long.
	 */
	public long readMemory8(Object address) throws DebugException
	{
		return getConnection().getDataMemoryAccess().readMemory8(executionContext, parseAddress(address));
	}

	public long readMemory16(Object address) throws DebugException
	{
		return getConnection().getDataMemoryAccess().readMemory16(executionContext, parseAddress(address));
	}

	public long readMemory32(Object address) throws DebugException
	{
		return getConnection().getDataMemoryAccess().readMemory32(executionContext, parseAddress(address));
	}

	public long readMemory64(Object address) throws DebugException
	{
		return getConnection().getDataMemoryAccess().readMemory64(executionContext, parseAddress(address));
	}

	private byte[] readMemory(IAddress addr, int length, int accessWidth) throws MemoryException, FeatureNotSupportedException, DebugException
	{
		return getConnection().getDataMemoryAccess().readMemory(executionContext, addr, length, accessWidth);
	}

	public void fillMemory(Object start, Object end, long data, int size) throws MemoryException, FeatureNotSupportedException, DebugException
	{
		// The range runs from the parsed start address to the parsed end address. The fill pattern
		// is data turned into bytes and wrapped as a big-endian value typed with the symbol
		// table's long long base type, so the memory access receives a typed expression rather
		// than raw bytes. Size is forwarded as given.
		IAddressRange range = AddressRangeFactory.getAddressRange(parseAddress(start), parseAddress(end));
		IMemoryAccess memAccess = getConnection().getDataMemoryAccess();
		ITypeSymbol type = SymbolUtil.findBaseTypeSymbol(getConnection().getSymbolController().getSymbolTable(), "long long");
		ISymbolContext context = getConnection().getSymbolContext(executionContext);
		ILocation loc = new LocationValue(64L, ByteManipulator.bytesFromLong(data), ByteOrder.BE8);
		IExpressionValue val = new ExpressionValue(context, type, loc);
		
		memAccess.fillMemory(new NullProgressMonitor(), executionContext, range, val, size, 0);
	}

	public void writeMemory(Object address, int accessWidth, byte[] values) throws MemoryException, FeatureNotSupportedException, DebugException
	{
		writeMemory(parseAddress(address), accessWidth, values);
	}

	public void writeMemory8(Object address, long value) throws DebugException
	{
		getConnection().getDataMemoryAccess().writeMemory8(executionContext, parseAddress(address), value);
	}

	public void writeMemory16(Object address, long value) throws DebugException
	{
		getConnection().getDataMemoryAccess().writeMemory16(executionContext, parseAddress(address), value);
	}

	public void writeMemory32(Object address, long value) throws DebugException
	{
		getConnection().getDataMemoryAccess().writeMemory32(executionContext, parseAddress(address), value);
	}

	public void writeMemory64(Object address, long value) throws DebugException
	{
		getConnection().getDataMemoryAccess().writeMemory64(executionContext, parseAddress(address), value);
	}

	private void writeMemory(IAddress addr, int accessWidth, byte[] values) throws MemoryException, FeatureNotSupportedException, DebugException
	{
		// The argument order differs from this method's signature: values come before accessWidth
		// in the call.
		getConnection().getDataMemoryAccess().writeMemory(executionContext, addr, values, accessWidth);
	}

	public void appendMemory(String fileName, String format, Object startAddress, Object endAddress) 
		   throws AddressFormatException, FeatureNotSupportedException,	DebugException
	{
		dumpOrAppendMemory(fileName, format, parseAddress(startAddress), parseAddress(endAddress), true);
	}

	public void dumpMemory(String fileName, String format, Object startAddress, Object endAddress) 
		   throws AddressFormatException, FeatureNotSupportedException,	DebugException
	{
		dumpOrAppendMemory(fileName, format, parseAddress(startAddress), parseAddress(endAddress), false);
	}
	
	/**
	 * Shared by dumpMemory and appendMemory, which differ only in the append flag passed down. The
	 * format string is looked up by CLI name, one of the names listed by getSupportedFileFormats.
	 */
	private void dumpOrAppendMemory(String fileName, String format, IAddress startAddress, IAddress endAddress, boolean append) 
			throws JythonInterpreterException
	{
		File file = parseFile(fileName);
		
		try
		{
			ImageFormat imageFormat = ImageFormat.getImageFormatByCliName(format);
			IImageControl imageControl = getConnection().getImageControl();
			ISymbolContext symbolContext = getConnection().getSymbolContext(executionContext);
			
			InterpreterImageControl.dumpOrAppendMemory(imageControl, new CommandResult(), symbolContext, 
					file, imageFormat, startAddress, endAddress, append);
		}
		catch (DebugException e)
		{
			// A DebugException is replaced by a message naming the file's absolute path, worded
			// for append or dump according to the flag. The original exception's message is not
			// carried over.
			if (append)
				throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.FILE_APPEND_FAILED.format(file.getAbsolutePath()));
			else
				throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.FILE_DUMP_FAILED.format(file.getAbsolutePath()));
		}
	}

	public long getSupportedAccessWidth(Object address) throws FeatureNotSupportedException, DebugException
	{
		return getSupportedAccessWidth(parseAddress(address));
	}

	/**
	 * The access width comes from the memory manager's properties for the address alone; unlike
	 * the other operations, the execution context is not passed.
	 */
	private long getSupportedAccessWidth(IAddress addr) throws FeatureNotSupportedException, DebugException
	{
		return getConnection().getMemoryContext().getMemoryManager().getProperties(addr).getAccessWidth();
	}

	public void restoreMemory(String fileName, String format, Object offset, Object startAddress, Object endAddress) 
			throws FeatureNotSupportedException, DebugException
	{
		// The offset is parsed as an address offset, while start and end are parsed as absolute
		// addresses.
		restoreMemory(fileName, format, parseAddressOffset(offset), parseAddress(startAddress), parseAddress(endAddress));
	}
	
	/**
	 * Unlike dumpOrAppendMemory, a DebugException raised while restoring is not translated and
	 * reaches the caller as thrown.
	 */
	private void restoreMemory(String fileName, String format, IAddress offset, IAddress startAddress, IAddress endAddress) 
			throws FeatureNotSupportedException, DebugException
	{
		File file = parseFile(fileName);
		IImageControl imageControl = getConnection().getImageControl();
		ISymbolContext symbolContext = getConnection().getSymbolContext(executionContext);
		ImageFormat imageFormat = ImageFormat.getImageFormatByCliName(format);
		
		InterpreterImageControl.restoreMemory(imageControl, new CommandResult(), symbolContext, file, 
				imageFormat, offset, startAddress, endAddress);
	}

	/**
	 * Lists the CLI name of every ImageFormat in declaration order. These are the names that the
	 * format arguments of dump, append and restore are resolved against.
	 */
	public String[] getSupportedFileFormats()
	{
		List<String> res = new LinkedList<String>();
		for (ImageFormat f : ImageFormat.values())
		{
			res.add(f.getCliName());
		}
		return res.toArray(new String[0]);
	}

	public String getByteOrder(Object address) throws FeatureNotSupportedException, DebugException
	{
		return getByteOrder(parseAddress(address));
	}
	
	/**
	 * Returns the ByteOrder constant's name as the string seen by Python, for example "BE8" for
	 * that constant.
	 */
	private String getByteOrder(IAddress addr) throws FeatureNotSupportedException, DebugException
	{
		ByteOrder bo = getConnection().getMemoryContext().getMemoryByteOrder(executionContext, addr);
		return bo.name(); 
	}
}
