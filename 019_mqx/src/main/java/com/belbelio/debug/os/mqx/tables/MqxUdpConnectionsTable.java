/*
 * Lists UDP control blocks found on the target, one row each: block address, local and remote host
 * and port, and queued packet count. getData evaluates an expression to reach the UDP
 * configuration structure. It then walks four linked lists in turn, the BOUND, GROUND, LBOUND and
 * OPEN heads, through parseUDPStatistics. That method follows each block's NEXT pointer and calls
 * countQueuedPackets on the block's packet queue. All rows go into one shared list, grouped by
 * list and then by node order.
 */
package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelCellData;
import com.belbelio.debug.extension.datamodel.IDataModelField;
import com.belbelio.debug.extension.datamodel.IDataModelRecord;
import com.belbelio.debug.extension.expressions.IExpressionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MqxUdpConnectionsTable extends MqxRtcsTable
{
	/**
	 * These are the column keys, and each record's cells must follow the order in which the
	 * columns are declared.
	 */
	private static final String UDP_UCB = "UDP_UCB"; //$NON-NLS-1$
	private static final String UDP_LOCAL_HOST = "UDP_LOCAL_HOST"; //$NON-NLS-1$
	private static final String UDP_LOCAL_PORT = "UDP_LOCAL_PORT"; //$NON-NLS-1$
	private static final String UDP_REMOTE_HOST = "UDP_REMOTE_HOST"; //$NON-NLS-1$
	private static final String UDP_REMOTE_PORT = "UDP_REMOTE_PORT"; //$NON-NLS-1$
	private static final String UDP_QUEUED_PACKETS = "UDP_QUEUED_PACKETS"; //$NON-NLS-1$

	public static final String ID = "udp_cons"; //$NON-NLS-1$

	/**
	 * Debugger expression that selects UDP_CFG from slot 1 of IO_COMPONENTS cast to RTCS_DATA_PTR.
	 */
	private final static String tableReference = "((RTCS_DATA_PTR) _mqx_kernel_data->IO_COMPONENTS[1])->UDP_CFG"; //$NON-NLS-1$

	public MqxUdpConnectionsTable()
	{
		super(ID, "UDP Connections", "Displays UDP connections", "Displays UDP connections", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				createField(UDP_UCB, "UCB", "Address of the Udp Control Block", IDataModelField.DataType.TEXT), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				createField(UDP_LOCAL_HOST, "Local Host", "", IDataModelField.DataType.TEXT), //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
				createField(UDP_LOCAL_PORT, "Local Port", "", IDataModelField.DataType.NUMBER_DEC), //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
				createField(UDP_REMOTE_HOST, "Remote Host", "Number of times an internal error occurred", IDataModelField.DataType.TEXT), //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
				createField(UDP_REMOTE_PORT, "Remote Port", "", IDataModelField.DataType.NUMBER_DEC), //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
				createField(UDP_QUEUED_PACKETS, "Queued Packets", "", IDataModelField.DataType.NUMBER_DEC)); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
	}

	@Override
	public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException
	{
		// Availability is judged by the UDP_CFG_STRUCT_PTR symbol, the same type name that getData
		// dereferences through.
		return debugSession.symbolExists("UDP_CFG_STRUCT_PTR"); //$NON-NLS-1$
	}

	@Override
	public Data getData(IDebugSession debugger) throws DebugSessionException
	{
		List<IDataModelRecord> records = new ArrayList<>();
		List<DataProblem> problems = new ArrayList<>();

		IExpressionResult udpCfg = debugger.evaluateExpression(tableReference).dereferencePointer("UDP_CFG_STRUCT_PTR"); //$NON-NLS-1$

		Map<String, IExpressionResult> ucb = udpCfg.getStructureMembers();

		// The four heads are walked independently with no duplicate check, so a block found on
		// more than one list gets one row per list.
		parseUDPStatistics(records, ucb.get("BOUND_UCB_HEAD")); //$NON-NLS-1$
		parseUDPStatistics(records, ucb.get("GROUND_UCB_HEAD")); //$NON-NLS-1$
		parseUDPStatistics(records, ucb.get("LBOUND_UCB_HEAD")); //$NON-NLS-1$
		parseUDPStatistics(records, ucb.get("OPEN_UCB_HEAD")); //$NON-NLS-1$

		return new Data(records, problems);
	}

	private void parseUDPStatistics(List<IDataModelRecord> records, IExpressionResult udpStats) throws DebugSessionException
	{
		IExpressionResult currentUcb = udpStats;

		// The head and each NEXT value are pointers. The walk ends at the first one that
		// isAddressValid rejects, so an empty list adds no rows.
		while (isAddressValid(currentUcb.readAsNumber()))
		{
			Map<String, IExpressionResult> ucb = currentUcb.dereferencePointer("UCB_STRUCT_PTR").getStructureMembers(); //$NON-NLS-1$

			int queuedPacketCount = countQueuedPackets(ucb);

			// The first cell holds the block's own address, not a member value. IPADDR and
			// REMOTE_HOST are narrowed to int, keeping their low 32 bits, before being passed to
			// convertToIpAddress.
			records.add(createRecord(new IDataModelCellData[] { createTextCell(currentUcb.readAsAddress().toString()), createTextCell(convertToIpAddress((int) ucb.get("IPADDR").readAsNumber())), //$NON-NLS-1$
					createNumberCell(ucb.get("PORT").readAsNumber()), createTextCell(convertToIpAddress((int) ucb.get("REMOTE_HOST").readAsNumber())), createNumberCell(ucb.get("REMOTE_PORT").readAsNumber()), //$NON-NLS-1$ //$NON-NLS-2$
					createNumberCell(queuedPacketCount) }));

			// Advances to the pointer stored in the current block, and the loop condition tests it
			// again before any dereference.
			currentUcb = ucb.get("NEXT"); //$NON-NLS-1$
		}
	}

	private int countQueuedPackets(Map<String, IExpressionResult> ucb) throws DebugSessionException
	{
		IExpressionResult currentPcb = ucb.get("PHEAD"); //$NON-NLS-1$
		IExpressionResult tailPcb = ucb.get("PTAIL"); //$NON-NLS-1$

		int packetCount = 0;

		// Counts the head before the loop, then adds one for each node until the tail is reached.
		// With PHEAD equal to PTAIL the result is 1. With a chain A→B→C and PTAIL set to C, the
		// loop adds 2, for a total of 3.
		if (isAddressValid(currentPcb.readAsNumber()))
		{
			packetCount++;

			while (isAddressValid(currentPcb.readAsNumber()) && (currentPcb.readAsNumber() != tailPcb.readAsNumber()))
			{
				packetCount++;
				currentPcb = currentPcb.dereferencePointer("RTCSPCB_PTR").getStructureMembers().get("NEXT"); //$NON-NLS-1$
			}
		}

		return packetCount;
	}
}
