/*
 * Lists the connection's MMU translation tables as info lines in the command result. For each
 * table it first walks the page descriptors, giving each descriptor's address and then two lines
 * for every page under it. After that it gives two lines for each of the table's sections. If the
 * connection has no MMU control, the only output is a single not-supported message.
 */
package com.belbelio.debug.interpreter.ds.commands.mmu;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.memory.mmu.IMMUControl;
import com.belbelio.debug.core.interfaces.memory.mmu.TranslationTable;
import com.belbelio.debug.core.interfaces.memory.mmu.TranslationTableDescriptor;
import com.belbelio.debug.core.interfaces.memory.mmu.TranslationTablePage;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.List;

/**
 * This class defines the "mmu dumptt" command.
 */
public class MMUDumpTTCommand extends AbstractDSCommand
{
	/**
	 * @param pe Parsed command element.
	 * @param handle Command handle.
	 */
	public MMUDumpTTCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	/**
	 * @see com.belbelio.debug.interpreter.ds.commands.AbstractCommand#execute(IConnection, IExecutionContext, DSInternalState)
	 */
	@Override
	public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DSException, DebugException
	{
		// Both branches add to this one result object, which is then returned, so the command
		// never fails for lack of an MMU.
		ICommandResult result = getCommandResult();

		// Check if connection supports MMU
		if (context.getMMUControl() != null)
		{
			// Dump translation tables
			IMMUControl mmuControl = context.getMMUControl();
			// The tables are taken for the given execution context, so the output depends on the
			// context that is current when the command runs.
			List<TranslationTable> tables = mmuControl.dumpTranslationTables(execContext);

			for (TranslationTable table : tables)
			{

				// All descriptors of a table are printed before any of its sections, so each
				// table's output is grouped descriptors first, then sections.
				for (TranslationTableDescriptor desc : table.getPageDescriptors())
				{
					result.addInfo(Messages.TT_DESCRIPTOR.format(desc.getAddress()));

					for (TranslationTablePage page : desc.getPages())
					{
						result.addInfo(Messages.TT_PAGE.format(page.getEntryAddress()));
						// Pages use the TT_PAGE2 format while sections below use TT_PAGE1, even
						// though both take the same size, virtual and physical arguments.
						result.addInfo(Messages.TT_PAGE2.format(page.getSizeInBytes(), page.getVirtualAddress(), page.getPhysicalAddress()));
					}
				}

				for (TranslationTablePage page : table.getSections())
				{
					result.addInfo(Messages.TT_SECTION.format(page.getEntryAddress()));
					result.addInfo(Messages.TT_PAGE1.format(page.getSizeInBytes(), page.getVirtualAddress(), page.getPhysicalAddress()));
				}
			}
		}
		else
		{
			result.addInfo(Messages.NO_MMUSUPPORT.format());
		}
		return result;
	}

}
