/*
 * Builds a table of ARP statistics, one row per qualifying route, by walking the IP routing radix
 * tree in target memory through debugger expressions. getData evaluates the tree root and traverse
 * recurses through each node's two children. parseDirectNode follows the circular DIRECT route
 * list of any node that holds route data, and parseArpStats turns an interface's ARP configuration
 * into a record. Records accumulate in one list passed down these calls, and the problem list
 * stays empty.
 */
package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelCellData;
import com.belbelio.debug.extension.datamodel.IDataModelField;
import com.belbelio.debug.extension.datamodel.IDataModelRecord;
import com.belbelio.debug.extension.expressions.IExpressionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MqxArpStatsTable extends MqxRtcsTable {

	/**
	 * Keys of the table's columns; each one is given once to createField in the constructor.
	 */
	private static final String ARP_INTERFACE = "ARP_INTERFACE";
	private static final String ARP_TX_TOTAL = "ARP_TX_TOTAL";
	private static final String ARP_TX_MISSED = "ARP_TX_MISSED";
	private static final String ARP_TX_DISCARDED = "ARP_TX_DISCARDED";
	private static final String ARP_TX_ERRORS = "ARP_TX_ERRORS";
	private static final String ARP_RX_TOTAL = "ARP_RX_TOTAL";
	private static final String ARP_RX_MISSED = "ARP_RX_MISSED";
	private static final String ARP_RX_DISCARDED = "ARP_RX_DISCARDED";
	private static final String ARP_RX_ERRORS = "ARP_RX_ERRORS";
	private static final String ARP_TX_REQ = "ARP_TX_REQ";
	private static final String ARP_TX_REP = "ARP_TX_REP";
	private static final String ARP_RX_REQ = "ARP_RX_REQ";
	private static final String ARP_RX_REP = "ARP_RX_REP";
	private static final String ARP_FAILED_ALLOCS = "ARP_FAILED_ALLOCS";
	private static final String ARP_CACHE_HITS = "ARP_CACHE_HITS";
	private static final String ARP_CACHE_MISS = "ARP_CACHE_MISS";
	private static final String ARP_DISCARDED = "ARP_DISCARDED";

	public static final String ID = "arp_stats";

	/**
	 * Expression for the root node: slot 1 of the kernel's IO_COMPONENTS is cast to the RTCS data,
	 * and its IP configuration holds the routing tree. NODE is a structure, not a pointer, so
	 * getData reads its members without dereferencing.
	 */
	private static final String radixRoot =
			"((IP_CFG_STRUCT_PTR) ((RTCS_DATA_PTR) _mqx_kernel_data->IO_COMPONENTS[1])->IP_CFG)->ROUTE_ROOT.NODE";

	/**
	 * Declares seventeen columns: the interface address, then eight counters from the COMMON stats
	 * and eight from the ARP-specific stats, the order in which parseArpStats fills its cells.
	 */
	public MqxArpStatsTable() {
		super(	ID,
				"ARP Statistics",
				"Displays ARP statistics",
				"Displays ARP statistics",
				
				createField(ARP_INTERFACE,
						"Interface",
						"The ip interface",
						IDataModelField.DataType.TEXT),
				
				createField(ARP_TX_TOTAL,
						"Tx Total",
						"Total number of sent ARP packets",
						IDataModelField.DataType.NUMBER_DEC),
				
				createField(ARP_TX_MISSED,
						"Tx missed",
						"Number of ARP packets discarded due to lack of resources",
						IDataModelField.DataType.NUMBER_DEC),
				
				createField(ARP_TX_DISCARDED,
						"Tx Discarded",
						"Number of ARP packets discarded for all other reasons",
						IDataModelField.DataType.NUMBER_DEC),
				
				createField(ARP_TX_ERRORS,
						"TX Errors",
						"Number of times an internal error occurred",
						IDataModelField.DataType.NUMBER_DEC),
				
				createField(ARP_RX_TOTAL,
						"Rx Total",
						"Total number of received ARP packets",
						IDataModelField.DataType.NUMBER_DEC),
				
				createField(ARP_RX_MISSED,
						"Rx missed",
						"Number of ARP packets discarded due to lack of resources",
						IDataModelField.DataType.NUMBER_DEC),
				
				createField(ARP_RX_DISCARDED,
						"Rx Discarded",
						"Number of ARP packets discarded for all other reasons",
						IDataModelField.DataType.NUMBER_DEC),
				
				createField(ARP_RX_ERRORS,
						"Rx Errors",
						"Number of times an internal error occurred",
						IDataModelField.DataType.NUMBER_DEC),
				
				createField(ARP_TX_REQ,
						"Tx Requests",
						"Number of ARP requests sent",
						IDataModelField.DataType.NUMBER_DEC),
				
				createField(ARP_TX_REP,
						"Tx Replies",
						"Number of ARP replies received",
						IDataModelField.DataType.NUMBER_DEC),
				
				createField(ARP_RX_REQ,
						"Rx Requests",
						"Valid ARP requests received",
						IDataModelField.DataType.NUMBER_DEC),
				
				createField(ARP_RX_REP,
						"Rx Replies",
						"Valid ARP replies received",
						IDataModelField.DataType.NUMBER_DEC),
				
				createField(ARP_FAILED_ALLOCS,
						"Failed allocations",
						"ARP_alloc returned NULL",
						IDataModelField.DataType.NUMBER_DEC),
				
				createField(ARP_CACHE_HITS,
						"Cache hits",
						"ARP cache hits",
						IDataModelField.DataType.NUMBER_DEC),
				
				createField(ARP_CACHE_MISS,
						"Cache misses",
						"ARP cache misses",
						IDataModelField.DataType.NUMBER_DEC),
				
				createField(ARP_DISCARDED,
						"Discarded packets",
						"Number of discarded packets",
						IDataModelField.DataType.NUMBER_DEC)
		);
	}
	
	/**
	 * The table is offered only when the target's debug information has the ARP_STATS_PTR symbol.
	 */
	@Override
	public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException {
		return debugSession.symbolExists("ARP_STATS_PTR");
	}

	@Override
	public Data getData(IDebugSession debugger) throws DebugSessionException {
		List<IDataModelRecord> records = new ArrayList<>();
		// Nothing in this table reports a problem, so an immutable empty list is enough; a
		// DebugSessionException from any read propagates to the caller instead.
		List<DataProblem> problems = Collections.emptyList();
		IExpressionResult radixTreeRoute = debugger
				.evaluateExpression(radixRoot);
		Map<String, IExpressionResult> radixTreeChildren = radixTreeRoute
				.getStructureMembers();
		traverse(debugger, records, radixTreeChildren);
		return new Data(records, problems);
	}

	/**
	 * Walks the DIRECT list of one route entry and appends a record for each node whose source and
	 * destination interface are the same.
	 */
	private void parseDirectNode(IDebugSession debugger,
			List<IDataModelRecord> records, Map<String, IExpressionResult> ipRoute)
			throws DebugSessionException {

		long directHeadAddress = ipRoute.get("DIRECT").readAsAddress()
				.getLinearAddress();
		long currentAddress = directHeadAddress;
		/* Parse all nodes from the DIRECT list at the current radix node */
		if (!isAddressValid(directHeadAddress))
			return;
		do {
			// Each node is reached by casting its address, written in decimal, to the node pointer
			// type; the address 536870912 gives the expression (IP_ROUTE_DIRECT_PTR)536870912,
			// which is then dereferenced.
			Map<String, IExpressionResult> directRoute = debugger
					.evaluateExpression(
							"(IP_ROUTE_DIRECT_PTR)" + currentAddress)
					.dereferencePointer().getStructureMembers();
			Map<String, IExpressionResult> srcInterface = directRoute
					.get("NETIF").dereferencePointer("IP_IF_PTR")
					.getStructureMembers();
			// The narrowing cast keeps the low 32 bits, the size of an IPv4 address, which
			// convertToIpAddress formats for the interface text cell.
			int ipAddress = (int) directRoute.get("ADDRESS").readAsNumber();
			long srcIfAddr = directRoute.get("NETIF").readAsAddress()
					.getLinearAddress();
			long dstIfAddr = directRoute.get("DESTIF").readAsAddress()
					.getLinearAddress();

			// A row comes only from a node whose NETIF is a valid pointer equal to DESTIF and
			// whose interface has a valid ARP pointer. A route to another interface, or an
			// interface without ARP data, adds nothing.
			if (isAddressValid(srcIfAddr) && srcIfAddr == dstIfAddr
					&& isAddressValid(srcInterface.get("ARP").readAsNumber())) {
				parseArpStats(records, srcInterface.get("ARP"), ipAddress);
			}

			// NEXT is read as a plain number so that the loop test can compare it with the head
			// address.
			currentAddress = directRoute.get("NEXT").readAsNumber();
			/* Keep iterating until the next node is invalid or the list wraps back to its head */
		} while (isAddressValid(currentAddress) && currentAddress != directHeadAddress);
	}

	/**
	 * Visits a radix node before its children, child 0 before child 1, so records come out in that
	 * pre-order, and the recursion goes as deep as the tree.
	 */
	private void traverse(IDebugSession debugger, List<IDataModelRecord> records,
			Map<String, IExpressionResult> radixNode)
			throws DebugSessionException {
		// CHILD is read as an array whose first two elements are the branches.
		List<IExpressionResult> children = radixNode.get("CHILD")
				.getArrayElements();
		// An invalid DATA pointer means this node carries no routes, but its children are still
		// visited.
		if (isAddressValid(radixNode.get("DATA").readAsNumber())) {
			Map<String, IExpressionResult> ipRoute = radixNode.get("DATA")
					.dereferencePointer("IP_ROUTE_PTR").getStructureMembers();
			parseDirectNode(debugger, records, ipRoute);
		}
		
		// A zero child pointer marks a missing branch.
		if (children.get(0).readAsNumber() != 0)
			traverse(debugger, records, children.get(0)
					.dereferencePointer("IPRADIX_NODE_PTR")
					.getStructureMembers());
		
		if (children.get(1).readAsNumber() != 0)
			traverse(debugger, records, children.get(1)
					.dereferencePointer("IPRADIX_NODE_PTR")
					.getStructureMembers());
	}

	/**
	 * Dereferences the interface's ARP configuration; STATS is embedded in it and COMMON in STATS,
	 * so only this first step follows a pointer.
	 */
	private void parseArpStats(List<IDataModelRecord> records, IExpressionResult arpCfgPtr,
			int ipAddress) throws DebugSessionException {

		Map<String, IExpressionResult> arpCfg = arpCfgPtr
				.dereferencePointer("ARP_CFG_PTR").getStructureMembers();
		Map<String, IExpressionResult> arpStats = arpCfg.get("STATS")
				.getStructureMembers();
		Map<String, IExpressionResult> commonArpStats = arpStats.get("COMMON")
				.getStructureMembers();

		// Appends one record whose seventeen cells line up with the constructor's fields; moving a
		// cell here shifts its value into the wrong column.
		records.add(createRecord(new IDataModelCellData[] {
				createTextCell(convertToIpAddress(ipAddress)),
				/* From the COMMON structure */
				createNumberCell(commonArpStats.get("ST_TX_TOTAL")
						.readAsNumber()),
				createNumberCell(commonArpStats.get("ST_TX_MISSED")
						.readAsNumber()),
				createNumberCell(commonArpStats.get("ST_TX_DISCARDED")
						.readAsNumber()),
				createNumberCell(commonArpStats.get("ST_TX_ERRORS")
						.readAsNumber()),
				createNumberCell(commonArpStats.get("ST_RX_TOTAL")
						.readAsNumber()),
				createNumberCell(commonArpStats.get("ST_RX_MISSED")
						.readAsNumber()),
				createNumberCell(commonArpStats.get("ST_RX_DISCARDED")
						.readAsNumber()),
				createNumberCell(commonArpStats.get("ST_RX_ERRORS")
						.readAsNumber()),
				/* From the STATS structure */
				createNumberCell(arpStats.get("ST_TX_REQUESTS").readAsNumber()),
				createNumberCell(arpStats.get("ST_TX_REPLIES").readAsNumber()),
				createNumberCell(arpStats.get("ST_RX_REQUESTS").readAsNumber()),
				createNumberCell(arpStats.get("ST_RX_REPLIES").readAsNumber()),
				createNumberCell(arpStats.get("ST_ALLOCS_FAILED")
						.readAsNumber()),
				createNumberCell(arpStats.get("ST_CACHE_HITS").readAsNumber()),
				createNumberCell(arpStats.get("ST_CACHE_MISSES").readAsNumber()),
				createNumberCell(arpStats.get("ST_PKT_DISCARDS").readAsNumber())
		}));
	}

}
