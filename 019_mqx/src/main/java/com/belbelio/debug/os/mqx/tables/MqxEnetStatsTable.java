/*
 * Builds one row of ethernet counters for each driver context found in the target, for display by
 * the debugger's data model. The constructor fixes the column list. getData starts from an entry
 * of the kernel's IO_COMPONENTS array and dereferences each node as an ENET context structure. It
 * hands the node's members to parseEnetStatistics, which reads the counters in column order and
 * appends a record, and then follows the node's NEXT member. isComponentInstalled gates the table
 * on the ENET_STATS_PTR symbol being known to the debug session, and no state outlives a call
 * because records and problems are built fresh in getData.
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

/**
 * Extends MqxRtcsTable. Each string constant below is a field id used exactly once, in the
 * constructor's createField list.
 */
public class MqxEnetStatsTable extends MqxRtcsTable {

	/**
	 * These are column ids. The order of the createField calls in the constructor, not the order
	 * here, decides the column order, and parseEnetStatistics must build its cells in that same
	 * order.
	 */
	private static final String ENET_MAC = "ENET_MAC";
	private static final String ENET_RX_TOTAL = "ENET_RX_TOTAL";
	private static final String ENET_RX_MISSED = "ENET_RX_MISSED";
	private static final String ENET_RX_DISCARDED = "ENET_RX_DISCARDED";
	private static final String ENET_RX_ERRORS = "ENET_RX_ERRORS";
	private static final String ENET_TX_TOTAL = "ENET_TX_TOTAL";
	private static final String ENET_TX_MISSED = "ENET_TX_MISSED";
	private static final String ENET_TX_DISCARDED = "ENET_TX_DISCARDED";
	private static final String ENET_TX_ERRORS = "ENET_TX_ERRORS";
	private static final String ENET_RX_AILGNMENT_ERRORS = "ENET_RX_ALIGNMENT_ERRORS";
	private static final String ENET_CRC_ERRORS = "ENET_CRC_ERRORS";
	private static final String ENET_RX_RUNT = "ENET_RX_RUNT";
	private static final String ENET_RX_GIANT = "ENET_RX_GIANT";
	private static final String ENET_RX_LATECOLL = "ENET_RX_LATECOLL";
	private static final String ENET_RX_OVERRUN = "ENET_RX_OVERRUN";
	private static final String ENET_TX_SQE = "ENET_TX_SQE";
	private static final String ENET_TX_DEFERRED = "ENET_TX_DEFERRED";
	private static final String ENET_TX_EXCESSCOLL = "ENET_TX_EXCESSCOLL";
	private static final String ENET_TX_CARRIER = "ENET_TX_CARRIER";
	private static final String ENET_TX_LATECOLL = "ENET_TX_LATECOLL";
	private static final String ENET_TX_UDNERRUN = "ENET_TX_UNDERRUN";
	private static final String ENET_RX_COPY_SMALL = "ENET_RX_COPY_SMALL";
	private static final String ENET_RX_COPY_LARGE = "ENET_RX_COPY_LARGE";
	private static final String ENET_TX_COPY_SMALL = "ENET_TX_COPY_SMALL";
	private static final String ENET_TX_COPY_LARGE = "ENET_TX_COPY_LARGE";
	private static final String ENET_RX_FRAGS_EXCEEDED = "ENET_RX_FRAGS_EXCEEDED";
	private static final String ENET_RX_PCBS_EXHAUSTED = "ENET_RX_PCBS_EXHAUSTED";
	private static final String ENET_RX_LARGE_BUFFERS_EXHAUSTED = "ENET_RX_LARGE_BUFFERS_EXHAUSTED";
	private static final String ENET_TX_ALIGNED = "ENET_TX_ALIGNED";
	private static final String ENET_TX_ALL_ALIGNED = "ENET_TX_ALL_ALIGNED";
	/**
	 * Public table id, passed to the superclass constructor together with the title and
	 * descriptions.
	 */
	public static final String ID = "enet_stats";

	/**
	 * Debugger expression for the head of the context list: an element of the kernel's
	 * IO_COMPONENTS array, which getData reads as a pointer value and then dereferences as an ENET
	 * context.
	 */
	private static final String tableReference = "_mqx_kernel_data->IO_COMPONENTS[6]";

	/**
	 * Declares 30 columns: the MAC address as text and 29 counters shown in decimal.
	 */
	public MqxEnetStatsTable() {
		super(ID, "ENET Statistics", "Displays ethernet statistics", "Displays ethernet statistics",
				createField(ENET_MAC, "Interface", "The ethernet interface mac address", IDataModelField.DataType.TEXT),
				createField(ENET_RX_TOTAL, "Total received", "Total number of received packets", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_RX_MISSED, "Rx Missed", "Number of missed packets", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_RX_DISCARDED, "Rx Discarded", "Discarded -- unrecognized protocol", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_RX_ERRORS, "Rx Errors", "Discarded -- error during reception", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_TX_TOTAL, "Total Transmitted", "Total number of transmitted packets",
						IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_TX_MISSED, "Tx Missed", "Discarded -- transmit ring full", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_TX_DISCARDED, "Tx Discarded", "Discarded -- bad packet", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_TX_ERRORS, "Tx Errors", "Error during transmission", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_RX_AILGNMENT_ERRORS, "Rx Alignment errors", "Frame Alignment error", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_CRC_ERRORS, "Rx CRC errors", "", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_RX_RUNT, "Runt packets received", "", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_RX_GIANT, "Giant packets received", "", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_RX_LATECOLL, "Rx Late collision", "", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_RX_OVERRUN, "Rx DMA overrun", "", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_TX_SQE, "Tx Heartbeat lost", "", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_TX_DEFERRED, "Tx deferred", "Transmission deferred", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_TX_EXCESSCOLL, "Tx Excessive collisions", "", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_TX_CARRIER, "Tx Carrier sense lost", "", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_TX_LATECOLL, "Tx Late colissions", "", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_TX_UDNERRUN, "Tx DMA underrun", "", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_RX_COPY_SMALL, "Small Rx copy", "Driver had to copy packet", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_RX_COPY_LARGE, "Large Rx copy", "Driver had to copy packet", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_TX_COPY_SMALL, "Small Tx copy", "Driver had to copy packet", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_TX_COPY_LARGE, "Large Tx copy", "Driver had to copy packet", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_RX_FRAGS_EXCEEDED, "Rx Fragments exceeded", "", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_RX_PCBS_EXHAUSTED, "Rx PCBs exhausted", "", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_RX_LARGE_BUFFERS_EXHAUSTED, "Rx Large buffers exhausted", "", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_TX_ALIGNED, "Tx Aligned", "", IDataModelField.DataType.NUMBER_DEC),
				createField(ENET_TX_ALL_ALIGNED, "Tx All Aligned", "", IDataModelField.DataType.NUMBER_DEC));
	}

	/**
	 * Only the symbol's presence is checked, not whether any interface is registered, and no
	 * target memory is read here.
	 */
	@Override
	public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException {
		return debugSession.symbolExists("ENET_STATS_PTR");
	}

	@Override
	public Data getData(IDebugSession debugger) throws DebugSessionException {

		// Nothing is ever added to problems in this method, so the returned Data carries only
		// records.
		final List<IDataModelRecord> records = new ArrayList<>();
		final List<DataProblem> problems = new ArrayList<>();

		// The initial value is the list head; if it fails isAddressValid the loop body never runs
		// and an empty table is returned.
		IExpressionResult queuePointer = debugger.evaluateExpression(tableReference);

		// The walk ends only when a pointer value fails isAddressValid. Each pass yields exactly
		// one record, so two linked contexts give two rows.
		while (isAddressValid(queuePointer.readAsNumber())) {

			// The untyped pointer value is dereferenced with an explicit ENET_CONTEXT_STRUCT_PTR
			// type, which makes its members, including STATS, ADDRESS and NEXT, reachable by name.
			IExpressionResult enet_context_struct = queuePointer.dereferencePointer("ENET_CONTEXT_STRUCT_PTR");
			Map<String, IExpressionResult> enetStructMembers = enet_context_struct.getStructureMembers();
			parseEnetStatistics(records, enetStructMembers);

			// NEXT is read from the same member map already passed to parseEnetStatistics, so the
			// context is not evaluated twice. It becomes the pointer tested at the top of the
			// loop.
			final IExpressionResult nextPointer = enetStructMembers.get("NEXT");
			queuePointer = nextPointer;
		}

		return new Data(records, problems);
	}

	/**
	 * Reads one context's counters into a record appended to records. Counters common to all
	 * interfaces come from the STATS.COMMON sub-structure, and the ethernet-specific ones come
	 * from STATS itself. Every named member must exist in the target's structure: a missing one
	 * makes Map.get return null, and the chained call then throws.
	 */
	private void parseEnetStatistics(List<IDataModelRecord> records, Map<String, IExpressionResult> enetCtx) throws DebugSessionException {
		Map<String, IExpressionResult> enetStats = enetCtx.get("STATS").getStructureMembers();
		Map<String, IExpressionResult> commonEnetStats = enetStats.get("COMMON").getStructureMembers();

		// Cells line up one for one with the constructor's fields: first the MAC text, then the
		// eight COMMON counters, then the twenty-one STATS counters. The CRC column is filled from
		// ST_RX_FCS. Each counter is boxed with Long.valueOf before it is passed to
		// createNumberCell.
		IDataModelCellData[] cellData = {
				createTextCell(formatMacAddress(enetCtx.get("ADDRESS").readAsNumber())),
				createNumberCell(Long.valueOf(commonEnetStats.get("ST_RX_TOTAL").readAsNumber())),
				createNumberCell(Long.valueOf(commonEnetStats.get("ST_RX_MISSED").readAsNumber())),
				createNumberCell(Long.valueOf(commonEnetStats.get("ST_RX_DISCARDED").readAsNumber())),
				createNumberCell(Long.valueOf(commonEnetStats.get("ST_RX_ERRORS").readAsNumber())),
				createNumberCell(Long.valueOf(commonEnetStats.get("ST_TX_TOTAL").readAsNumber())),
				createNumberCell(Long.valueOf(commonEnetStats.get("ST_TX_MISSED").readAsNumber())),
				createNumberCell(Long.valueOf(commonEnetStats.get("ST_TX_DISCARDED").readAsNumber())),
				createNumberCell(Long.valueOf(commonEnetStats.get("ST_TX_ERRORS").readAsNumber())),
				createNumberCell(Long.valueOf(enetStats.get("ST_RX_ALIGN").readAsNumber())),
				createNumberCell(Long.valueOf(enetStats.get("ST_RX_FCS").readAsNumber())),
				createNumberCell(Long.valueOf(enetStats.get("ST_RX_RUNT").readAsNumber())),
				createNumberCell(Long.valueOf(enetStats.get("ST_RX_GIANT").readAsNumber())),
				createNumberCell(Long.valueOf(enetStats.get("ST_RX_LATECOLL").readAsNumber())),
				createNumberCell(Long.valueOf(enetStats.get("ST_RX_OVERRUN").readAsNumber())),
				createNumberCell(Long.valueOf(enetStats.get("ST_TX_SQE").readAsNumber())),
				createNumberCell(Long.valueOf(enetStats.get("ST_TX_DEFERRED").readAsNumber())),
				createNumberCell(Long.valueOf(enetStats.get("ST_TX_EXCESSCOLL").readAsNumber())),
				createNumberCell(Long.valueOf(enetStats.get("ST_TX_CARRIER").readAsNumber())),
				createNumberCell(Long.valueOf(enetStats.get("ST_TX_LATECOLL").readAsNumber())),
				createNumberCell(Long.valueOf(enetStats.get("ST_TX_UNDERRUN").readAsNumber())),
				createNumberCell(Long.valueOf(enetStats.get("ST_RX_COPY_SMALL").readAsNumber())),
				createNumberCell(Long.valueOf(enetStats.get("ST_RX_COPY_LARGE").readAsNumber())),
				createNumberCell(Long.valueOf(enetStats.get("ST_TX_COPY_SMALL").readAsNumber())),
				createNumberCell(Long.valueOf(enetStats.get("ST_TX_COPY_LARGE").readAsNumber())),
				createNumberCell(Long.valueOf(enetStats.get("RX_FRAGS_EXCEEDED").readAsNumber())),
				createNumberCell(Long.valueOf(enetStats.get("RX_PCBS_EXHAUSTED").readAsNumber())),
				createNumberCell(Long.valueOf(enetStats.get("RX_LARGE_BUFFERS_EXHAUSTED").readAsNumber())),
				createNumberCell(Long.valueOf(enetStats.get("TX_ALIGNED").readAsNumber())),
				createNumberCell(Long.valueOf(enetStats.get("TX_ALL_ALIGNED").readAsNumber()))
		};
		// One record per context. The records list is shared with getData and accumulates across
		// the whole walk.
		records.add(createRecord(cellData));
	}
}
