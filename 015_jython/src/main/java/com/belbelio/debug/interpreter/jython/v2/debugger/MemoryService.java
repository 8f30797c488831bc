/*
 * Gives the interpreter memory access for a single execution context. Public methods take untyped
 * address objects, convert them with the inherited parseAddress or parseAddressOffset, and pass
 * them to private IAddress overloads or straight to the connection's data memory access, memory
 * context or image control. Fill builds a 64-bit typed expression value from a long. Dump and
 * append share one helper that turns a DebugException into a file-specific interpreter exception,
 * while restore lets errors through unchanged. Format names accepted by dump, append and restore
 * are the CLI names that getSupportedFileFormats lists.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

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
import com.belbelio.debug.core.interfaces.image.IImageFormat;
import com.belbelio.debug.core.interfaces.image.ImageFormat;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.progress.NullProgressMonitor;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.interpreter.jython.JythonInterpreterException;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.debug.interpreters.commands.CommandResult;
import com.belbelio.debug.interpreters.commands.InterpreterImageControl;
import com.belbelio.util.ByteManipulator;
import com.belbelio.util.TupleList;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.List;

class MemoryService extends PerExecutionContext implements IMemoryService {
	
	
	private MemoryService(ExecutionContext executionContextObject) {
		super(executionContextObject);
	}
	
	/**
	 * The constructor is private, so callers only get the IMemoryService proxy whose
	 * EngineTaskSubmitter handler wraps this instance.
	 */
	static IMemoryService create(ExecutionContext executionContextObject) {
		MemoryService ms = new MemoryService(executionContextObject);
		return (IMemoryService) Proxy.newProxyInstance(Debugger.class.getClassLoader(),
				new Class[] { IMemoryService.class }, new EngineTaskSubmitter(ms));
	}

	/**
	 * The width-specific readers below each fetch a single value as a long. This method instead
	 * returns length bytes, read with the given accessWidth.
	 */
	public byte[] readMemory(Object address,int length, int accessWidth) throws MemoryException, FeatureNotSupportedException, DebugException {
		return readMemory(parseAddress(address), length, accessWidth);
	}

	public long readMemory8(Object address) throws DebugException {
		return getConnection().getDataMemoryAccess().readMemory8(executionContext, parseAddress(address));
	}

	public long readMemory16(Object address) throws DebugException {
		return getConnection().getDataMemoryAccess().readMemory16(executionContext, parseAddress(address));
	}

	public long readMemory32(Object address) throws DebugException {
		return getConnection().getDataMemoryAccess().readMemory32(executionContext, parseAddress(address));
	}


	public long readMemory64(Object address) throws DebugException {
		return getConnection().getDataMemoryAccess().readMemory64(executionContext, parseAddress(address));
	}

	private byte[] readMemory(IAddress addr, int length, int accessWidth) throws MemoryException, FeatureNotSupportedException, DebugException {
		return getConnection().getDataMemoryAccess().readMemory(executionContext, addr, length, accessWidth);
	}

	/**
	 * Start and end are parsed separately and combined into one address range, which is filled
	 * with the repeated value at the given size.
	 */
	public void fillMemory(Object start, Object end, long data, int size) throws MemoryException, FeatureNotSupportedException, DebugException {
		IAddressRange range = AddressRangeFactory.getAddressRange(parseAddress(start), parseAddress(end));
		IMemoryAccess memAccess = getConnection().getDataMemoryAccess();
		// The fill value is typed as the symbol table's base type "long long" and described as a
		// 64-bit location holding data's bytes in BE8 order, so the pattern always starts from a
		// full 64-bit value.
		ITypeSymbol type = SymbolUtil.findBaseTypeSymbol(getConnection().getSymbolController().getSymbolTable(),"long long");
		ISymbolContext context = getConnection().getSymbolContext(executionContext);
		ILocation loc = new LocationValue(64L, ByteManipulator.bytesFromLong(data), ByteOrder.BE8);
		IExpressionValue val = new ExpressionValue(context, type, loc);
		// Runs with a no-op progress monitor, so a large fill reports no progress.
		memAccess.fillMemory(new NullProgressMonitor(), executionContext, range, val, size, 0);
		
	}


	public void writeMemory(Object address, int accessWidth, byte[] values) throws MemoryException, FeatureNotSupportedException, DebugException {
		writeMemory(parseAddress(address), accessWidth, values);
	}
	

	public void writeMemory8(Object address, long value) throws DebugException {
		getConnection().getDataMemoryAccess().writeMemory8(executionContext, parseAddress(address), value);
	}

	public void writeMemory16(Object address, long value) throws DebugException {
		getConnection().getDataMemoryAccess().writeMemory16(executionContext, parseAddress(address), value);
		
	}

	public void writeMemory32(Object address, long value) throws DebugException {
		getConnection().getDataMemoryAccess().writeMemory32(executionContext, parseAddress(address), value);
		
	}

	public void writeMemory64(Object address, long value) throws DebugException {
		getConnection().getDataMemoryAccess().writeMemory64(executionContext, parseAddress(address), value);
	}


	private void writeMemory(IAddress addr, int accessWidth, byte[] values) throws MemoryException, FeatureNotSupportedException, DebugException {
		getConnection().getDataMemoryAccess().writeMemory(executionContext, addr, values, accessWidth);
		}


	/**
	 * Append and dump differ only in the final flag, which selects append mode in the shared
	 * helper and picks which failure message is used.
	 */
	public void appendMemory(String fileName, String format, Object startAddress, Object endAddress) throws AddressFormatException, FeatureNotSupportedException, DebugException {
		dumpOrAppendMemory(fileName, format, parseAddress(startAddress), parseAddress(endAddress), true);
	}

	public void dumpMemory(String fileName, String format, Object startAddress, Object endAddress)	throws AddressFormatException,FeatureNotSupportedException, DebugException {
		dumpOrAppendMemory(fileName, format, parseAddress(startAddress), parseAddress(endAddress), false);
	}

	private void dumpOrAppendMemory(String fileName, String format, IAddress startAddress,	IAddress endAddress, boolean append) throws JythonInterpreterException {
		File file = parseFile(fileName);
		
		try {
			
			// The format is looked up by its CLI name, one of the names getSupportedFileFormats
			// returns.
			ImageFormat imageFormat = ImageFormat.getImageFormatByCliName(format);
			IImageControl imageControl = getConnection().getImageControl();
			ISymbolContext symbolContext = getConnection().getSymbolContext(executionContext);
			// The cast through Object compiles whatever the declared types are. It succeeds at run
			// time only if the ImageFormat constant implements IImageFormat.
			InterpreterImageControl.dumpOrAppendMemory(imageControl, new CommandResult(), symbolContext,
					file, (IImageFormat) (Object) imageFormat, startAddress, endAddress,
					append);
			
		} catch (DebugException e) {
			if (append) {
				throw JythonInterpreterExceptionFactory.createJythonInterpreterException(
						com.belbelio.debug.interpreter.jython.Messages.FILE_APPEND_FAILED.format(file.getAbsolutePath())
						);
			} else {
				throw JythonInterpreterExceptionFactory.createJythonInterpreterException(
						com.belbelio.debug.interpreter.jython.Messages.FILE_DUMP_FAILED.format(file.getAbsolutePath())
						);
			}
		}
		
	
	}

	public long getSupportedAccessWidth(Object address) throws FeatureNotSupportedException, DebugException {
		return getSupportedAccessWidth(parseAddress(address));
	}

	/**
	 * The access width is read from the memory manager's properties for the region containing
	 * addr.
	 */
	private long getSupportedAccessWidth(IAddress addr) throws FeatureNotSupportedException, DebugException {
		return getConnection().getMemoryContext().getMemoryManager().getProperties(addr).getAccessWidth();
	}

	/**
	 * The offset is converted with parseAddressOffset and the range bounds with parseAddress.
	 * Unlike dump and append, any DebugException propagates unchanged.
	 */
	public void restoreMemory(String fileName, String format, Object offset,	Object startAddress, Object endAddress) throws FeatureNotSupportedException, DebugException {
		restoreMemory(fileName, format, parseAddressOffset(offset), parseAddress(startAddress), parseAddress(endAddress));
	}

	private void restoreMemory(String fileName, String format, IAddress offset,	IAddress startAddress, IAddress endAddress) throws FeatureNotSupportedException, DebugException {
		File file = parseFile(fileName);
		
		IImageControl imageControl = getConnection().getImageControl();
		ISymbolContext symbolContext = getConnection().getSymbolContext(executionContext);
		ImageFormat imageFormat = ImageFormat.getImageFormatByCliName(format);
		InterpreterImageControl.restoreMemory(imageControl, new CommandResult(), symbolContext, 
								file, (IImageFormat) (Object) imageFormat, offset, startAddress, endAddress);
				
	}

	/**
	 * Returns the CLI name of each ImageFormat constant in enum declaration order. These are the
	 * strings the format arguments of dump, append and restore expect.
	 */
	public String[] getSupportedFileFormats() {
		List<String> res = new LinkedList<String>();
		for (ImageFormat f : ImageFormat.values()) {
			res.add(f.getCliName());
		}
		return res.toArray(new String[0]);
	}

	
	public String getByteOrder(Object address) throws FeatureNotSupportedException, DebugException {
		return getByteOrder(parseAddress(address));
	}
	
	/**
	 * Returns the enum constant's name, for example "BE8" when the memory at addr uses
	 * ByteOrder.BE8.
	 */
	private String getByteOrder(IAddress addr) throws FeatureNotSupportedException, DebugException {
		ByteOrder bo = getConnection().getMemoryContext().getMemoryByteOrder(executionContext, addr);
		return bo.name();
	}
	
	public TupleList<Integer, MemoryTableProperties> getMemoryRegions() throws DebugException {
		// Each entry pairs an Integer with the properties of a region visible in the memory
		// manager.
		return getConnection().getMemoryContext().getMemoryManager().listVisibleEntries();
	}

	public void resetMemoryRegions() throws DebugException {
		getConnection().getMemoryContext().getMemoryManager().reset();
	}

	/**
	 * At most maxLength characters are read starting at the parsed address, and reading stops at a
	 * null terminator.
	 */
	public String readMemoryNullTerminated(Object address, int maxLength) throws DebugException {
		return getConnection().getDataMemoryAccess().readNullTermString(executionContext, parseAddress(address), maxLength);
	}

	public void writeMemoryNullTerminated(Object address, String value) throws DebugException {
		getConnection().getDataMemoryAccess().writeNullTermString(executionContext, parseAddress(address), value);
	}




}
