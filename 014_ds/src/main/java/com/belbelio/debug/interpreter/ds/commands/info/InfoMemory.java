/*
 * Implements "info memory": it prints a table of the memory regions the memory manager lists as
 * visible for the current connection. execute reads the manager's cache setting into a field, then
 * calls printLine for each entry, and printLine uses that field when marking cacheable regions.
 * Each row holds the entry number, an enabled flag, the address range, comma-separated attributes
 * and a description. validate rejects any parameters.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.memory.IMemoryManager;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.TableRenderer;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;

import java.util.Iterator;
import java.util.List;

/**
 * <code>info memory</code> - Print all memory managed regions available to the current connection
 * 
 *
 */
public class InfoMemory extends AbstractDSCommand {
	
	private static final String COMMA_SEPARATOR = ", "; //$NON-NLS-1$
	/**
	 * Written by execute before any rows are rendered, and read by printLine. printLine only gives
	 * meaningful output after execute has set it.
	 */
	private boolean cacheEnabled;

	/**
	 * Constructor.
	 * 
	 * @param parsedCommand
	 * @param handle
	 * @see com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand#AbstractDSCommand(ParsedCommand, ICommandHandle)
	 */
	public InfoMemory(ParsedCommand parsedCommand, ICommandHandle handle) {
		super(parsedCommand, handle);
	}
	
	/* (non-Javadoc)
	 * @see com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand#execute(com.belbelio.debug.core.interfaces.connection.IConnection, com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext, com.belbelio.debug.interpreter.ds.DSInternalState)
	 */
	@Override
	public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DSException {
		final ICommandResult result = getCommandResult();
		
		try {
			IMemoryManager memManager = context.getMemoryContext().getMemoryManager();	
			
			cacheEnabled = memManager.useCache();
			
			// Each tuple pairs an entry number (ta) with that region's properties (tb), and rows
			// are added in the list's iteration order.
			TupleList<Integer,MemoryTableProperties> sortedList = memManager.listVisibleEntries();
			TableRenderer renderer = new TableRenderer(false, new String[] {Messages.MEM_NUMBER_HEADER.getLocalisedValue(), Messages.MEM_ENABLED_HEADER.getLocalisedValue(),
					Messages.MEM_LOW_ADDRESS_HEADER.getLocalisedValue(), Messages.MEM_HIGH_ADDRESS_HEADER.getLocalisedValue(), 
					Messages.MEM_ATTRIBUTES_HEADER.getLocalisedValue(), Messages.MEM_DESCRIPTION_HEADER.getLocalisedValue()});
			for (Iterator iterator = sortedList.iterator(); iterator.hasNext();) {
				@SuppressWarnings("unchecked")
				Tuple<Integer, MemoryTableProperties> entry = (Tuple<Integer, MemoryTableProperties>) iterator.next();
				MemoryTableProperties prop = entry.tb;
				int id = entry.ta;
				printLine(id, prop, renderer);
			}
			result.addInfo(new UnlocalisedMessage(renderer.toString()));
			
		} catch (DebugException e) {
			// Any debug failure, including one inside printLine, is replaced by a single generic
			// message. The original exception is not attached.
			throw new DSException(Messages.MEMORY_INFORMATION_NOT_AVAILABLE);
		}
		
		return result;
	}

	/**
	 * Render a single line
	 * @param id 
	 * @param prop
	 * @param renderer
	 * @throws PropertyException
	 * @throws DebugException
	 */
	protected void printLine(int id, MemoryTableProperties prop, TableRenderer renderer)
			throws PropertyException, DebugException {
		
		// The id is printed with a trailing colon, for example 3 becomes "3:".
		String number = String.format("%1$d:", id); //$NON-NLS-1$
		// Each access flag is tri-state: read and noRead are both false when the property is
		// absent. This lets "na" be shown only when both accesses are explicitly denied.
		boolean read =  prop.hasReadAccess() && prop.getReadAccess() == true;
		boolean noRead =  prop.hasReadAccess() && prop.getReadAccess() == false;
		boolean write =  prop.hasWriteAccess() && prop.getWriteAccess() == true;
		boolean noWrite =  prop.hasWriteAccess() && prop.getWriteAccess() == false;
		
		boolean disabled = prop.hasDisabled() && prop.getDisabled() == true;
		// A region counts as enabled unless it is explicitly marked disabled.
		String enabled = disabled == true ? "n" : "y"; //$NON-NLS-1$ //$NON-NLS-2$
		String start = ""; //$NON-NLS-1$
		String end = ""; //$NON-NLS-1$
		if (prop.hasRange()) {
			IAddressRange range = prop.getRange();
			start = range.getStart().toString();
			end = range.getEnd().toString();
		}
		StringBuilder attrs = new StringBuilder();
		String separator = ""; //$NON-NLS-1$
		// Absent properties add nothing, and the separator puts a comma only between items. For
		// example, read allowed, write denied, access width 4, and cacheable while the cache is
		// off gives "ro, 4, cache (disabled)". Write allowed with read unknown gives "wo". Read
		// unknown with write denied gives no access attribute.
		if (read == true && write == true) {
			attrs.append("rw"); //$NON-NLS-1$
			separator = COMMA_SEPARATOR;
		} else if (read == true) {
			attrs.append("ro"); //$NON-NLS-1$
			separator = COMMA_SEPARATOR;
		} else if (write == true) {
			attrs.append("wo"); //$NON-NLS-1$
			separator = COMMA_SEPARATOR;
		} else if (noRead == true && noWrite == true) {
			attrs.append("na"); //$NON-NLS-1$
			separator = COMMA_SEPARATOR;
		}
		if (prop.hasAccessWidth()) {
			attrs.append(separator);
			attrs.append(prop.getAccessWidth());
			separator = COMMA_SEPARATOR;
		}
		// Breakpoint attributes appear only when breakpoints are explicitly disallowed. An allowed
		// or unknown setting prints nothing.
		if (prop.hasSoftwareBreakpointAccess() && prop.getSoftwareBreakpointAccess() == false) {
			attrs.append(separator);
			attrs.append("nobp"); //$NON-NLS-1$
			separator = COMMA_SEPARATOR;
		}
		if (prop.hasHardwareBreakpointAccess() && prop.getHardwareBreakpointAccess() == false) {
			attrs.append(separator);
			attrs.append("nohbp"); //$NON-NLS-1$
			separator = COMMA_SEPARATOR;
		}
		if (prop.hasCacheable()) {
			if (prop.getCacheable() == true) {
				attrs.append(separator);
				attrs.append("cache"); //$NON-NLS-1$
				separator = COMMA_SEPARATOR;
				// " (disabled)" is attached to the cache word without a separator. It shows that
				// the region is cacheable but the manager's cache is off.
				if (cacheEnabled == false) {
					attrs.append(" (disabled)"); //$NON-NLS-1$
				}
			}
			else {
				attrs.append(separator);
				attrs.append("nocache"); //$NON-NLS-1$
				separator = COMMA_SEPARATOR;
			}
		}
		if (prop.hasVerifyWrite()) {
			if (prop.getVerifyWrite() == true) {
				attrs.append(separator);
				attrs.append("verify"); //$NON-NLS-1$
				separator = COMMA_SEPARATOR;
			}
			else {
				attrs.append(separator);
				attrs.append("noverify"); //$NON-NLS-1$
				separator = COMMA_SEPARATOR;
			}
		}
		String description = prop.hasDescription() ? prop.getDescription() : ""; //$NON-NLS-1$
		renderer.addRow(number, enabled, start, end, attrs.toString(), description);
	}
	
	/* (non-Javadoc)
	 * @see com.belbelio.debug.interpreter.ds.commands.interfaces.IValidatingOfflineCommand#validate(com.belbelio.debug.core.interfaces.connection.IConnection)
	 */
	@Override
	public void validate(IConnection context) throws DSException {
		List<Parameter> params = getParameters();
		// The command takes no parameters, so even a single one is rejected.
		if (params.size() != 0) {
			throw new DSException(Messages.MULTIPLE_UNSUPPORTED_PARAMETERS);
		}
	}
}
