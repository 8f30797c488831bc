/*
 * Lists IP routes by walking the RTCS IP radix routing tree in the target. getData evaluates the
 * root node and calls traverse, which visits nodes depth-first in pre-order, handling child 0
 * before child 1. For each node with valid DATA, the IP_ROUTE record is read and its DIRECT,
 * INDIRECT and VIRTUAL circular lists are walked, each entry producing one row. A row holds the
 * entry type, an address, the node's subnet and mask, and the entry's flags as hex text.
 */
package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelField;
import com.belbelio.debug.extension.datamodel.IDataModelRecord;
import com.belbelio.debug.extension.expressions.IExpressionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MqxIpConfigTable extends MqxRtcsTable {
	private static final String IP_TYPE    = "IP_TYPE";
	private static final String IP_ADDRESS = "IP_ADDRESS";
	private static final String IP_SUBNET  = "IP_SUBNET";
	private static final String IP_MASK    = "IP_MASK";
	private static final String IP_FLAGS   = "IP_FLAGS";
	public static final String ID = "ip_config";
	/**
	 * Target-side expression: the second IO_COMPONENTS slot is cast to RTCS_DATA_PTR, its IP_CFG
	 * is cast to IP_CFG_STRUCT_PTR, and the expression then selects the NODE of ROUTE_ROOT, which
	 * is the radix tree root.
	 */
	private static final String radixRoot = "((IP_CFG_STRUCT_PTR) ((RTCS_DATA_PTR) _mqx_kernel_data->IO_COMPONENTS[1])->IP_CFG)->ROUTE_ROOT.NODE";
	
	public MqxIpConfigTable() {
		super(ID,
				"IP Configuration", "Displays IP Configuration", "Displays IP Configuration",
				createField(IP_TYPE,    "Type", "", IDataModelField.DataType.TEXT),
				createField(IP_ADDRESS, "IP Address", "", IDataModelField.DataType.TEXT),
				createField(IP_SUBNET,  "Subnet", "", IDataModelField.DataType.TEXT),
				createField(IP_MASK,    "Subnet mask", "", IDataModelField.DataType.TEXT),
				createField(IP_FLAGS,   "Flags", "", IDataModelField.DataType.TEXT));
	}

	@Override
	public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException {
		return debugSession.symbolExists("IP_CFG_STRUCT_PTR");
	}	
	
	@Override
	public Data getData(IDebugSession debugger) throws DebugSessionException {
		List<IDataModelRecord> records = new ArrayList<IDataModelRecord>();
		// No problems are ever reported, so an immutable empty list suffices.
		List<DataProblem> dataProblems = Collections.emptyList();
		
		IExpressionResult radixTreeRoute = debugger.evaluateExpression(radixRoot);	
		traverse(debugger, records, radixTreeRoute.getStructureMembers());
		return new Data(records, dataProblems);
	}
	
	/**
	 * Walks the circular DIRECT list, starting at its head. Each entry's address is rebuilt into a
	 * cast expression so its struct can be dereferenced.
	 */
	private void parseDirectNodes(IDebugSession debugger, List<IDataModelRecord> records, Map<String, IExpressionResult> ipRoute) throws DebugSessionException {
		long directHeadAddress = ipRoute.get("DIRECT").readAsAddress().getLinearAddress();
		long currentAddress = directHeadAddress;			
		
		do {
			String interfaceType = null;
			// currentAddress is concatenated as a decimal integer, so the expression casts a plain
			// number to IP_ROUTE_DIRECT_PTR.
			IExpressionResult direct = debugger.evaluateExpression("(IP_ROUTE_DIRECT_PTR)" + currentAddress);
			Map<String, IExpressionResult> directRoute = direct.dereferencePointer().getStructureMembers();
			// NODE belongs to the route, not to the list entry, so every row from this list shows
			// the same subnet and mask.
			Map<String, IExpressionResult> nodeMember = ipRoute.get("NODE").getStructureMembers();
			
			long srcIfAddr = directRoute.get("NETIF").readAsAddress().getLinearAddress();
			long dstIfAddr = directRoute.get("DESTIF").readAsAddress().getLinearAddress();
			// An entry whose NETIF is valid and equals DESTIF is shown as Interface; any other
			// entry is shown as Local Host. For example, NETIF=DESTIF=0x20001000 gives Interface,
			// while NETIF=0x20001000 with DESTIF=0 gives Local Host.
			if(isAddressValid(srcIfAddr) && srcIfAddr == dstIfAddr) {
				interfaceType = "Interface";
			} else {
				interfaceType = "Local Host";
			}						
						
			// The (int) casts keep the low 32 bits of each value, which convertToIpAddress turns
			// into address text.
			records.add(createRecord(createTextCell(interfaceType),
									 createTextCell(convertToIpAddress((int) directRoute.get("ADDRESS").readAsNumber())),
									 createTextCell(convertToIpAddress((int) nodeMember.get("IP").readAsNumber())),
									 createTextCell(convertToIpAddress((int) nodeMember.get("MASK").readAsNumber())),
									 createTextCell(lookupFlags(null, (int) directRoute.get("FLAGS").readAsNumber()))));					
			
			// The loop ends when NEXT is invalid or wraps back to the head. For a list A→B→A, rows
			// are added for A and B, and the walk then stops.
			currentAddress = directRoute.get("NEXT").readAsNumber();
		} while(isAddressValid(currentAddress) && currentAddress != directHeadAddress);
	}
	
	private void parseIndirectNodes(IDebugSession debugger, List<IDataModelRecord> records, Map<String, IExpressionResult> ipRoute) throws DebugSessionException {
		// Unlike the direct walk, the head here is read as a number, and every later NEXT is
		// compared against that value.
		long indirectHeadAddress = ipRoute.get("INDIRECT").readAsNumber();
		long currentAddress = indirectHeadAddress;
						
		do {						
			IExpressionResult indirect = debugger.evaluateExpression("(IP_ROUTE_INDIRECT_PTR)" + currentAddress);
			Map<String, IExpressionResult> indirectRoute = indirect.dereferencePointer().getStructureMembers();
			Map<String, IExpressionResult> nodeMember = ipRoute.get("NODE").getStructureMembers();
			// Gateway rows put the GATEWAY value in the IP Address column.
			records.add(createRecord(createTextCell("Gateway"),
									 createTextCell(convertToIpAddress((int) indirectRoute.get("GATEWAY").readAsNumber())),
									 createTextCell(convertToIpAddress((int) nodeMember.get("IP").readAsNumber())),
									 createTextCell(convertToIpAddress((int) nodeMember.get("MASK").readAsNumber())),
									 createTextCell(lookupFlags(null, (int) indirectRoute.get("FLAGS").readAsNumber()))));
			
			currentAddress = indirectRoute.get("NEXT").readAsNumber();
		} while(isAddressValid(currentAddress) && currentAddress != indirectHeadAddress);
	}
	
	/**
	 * traverse passes the IP_ROUTE members here, so VIRTUAL and NODE are read from the route
	 * record despite the parameter name.
	 */
	private void parseVirtualNodes(IDebugSession debugger, List<IDataModelRecord> records, Map<String, IExpressionResult> radixNode) throws DebugSessionException {
		long virtualHeadAddress = radixNode.get("VIRTUAL").readAsAddress().getLinearAddress();
		long currentAddress = virtualHeadAddress;
						
		do {						
			IExpressionResult virtual = debugger.evaluateExpression("(IP_ROUTE_VIRTUAL_PTR)" + currentAddress);
			Map<String, IExpressionResult> virtualRoute = virtual.dereferencePointer().getStructureMembers();
			Map<String, IExpressionResult> nodeMember = radixNode.get("NODE").getStructureMembers();
			records.add(createRecord(createTextCell("Virtual"),
									 createTextCell(convertToIpAddress((int) virtualRoute.get("ADDRESS").readAsNumber())),
									 createTextCell(convertToIpAddress((int) nodeMember.get("IP").readAsNumber())),
									 createTextCell(convertToIpAddress((int) nodeMember.get("MASK").readAsNumber())),
									 createTextCell(lookupFlags(null, (int) virtualRoute.get("FLAGS").readAsNumber()))));
			
			currentAddress = virtualRoute.get("NEXT").readAsNumber();
		} while(isAddressValid(currentAddress) && currentAddress != virtualHeadAddress);
	}
	
	/**
	 * Recursion depth equals the radix tree depth, because each non-zero child pointer triggers
	 * one nested call.
	 */
	private void traverse(IDebugSession debugger, List<IDataModelRecord> records, Map<String, IExpressionResult> radixNode) throws DebugSessionException {		
		// CHILD is read as an array, and elements 0 and 1 are used below, so it must contain at
		// least two elements.
		List<IExpressionResult> children = radixNode.get("CHILD").getArrayElements();		
		// DATA is checked before it is dereferenced. An empty node adds no rows, but its children
		// are still visited.
		if(isAddressValid(radixNode.get("DATA").readAsNumber())) {
			Map<String, IExpressionResult> ipRoute = radixNode.get("DATA").dereferencePointer("IP_ROUTE_PTR").getStructureMembers();			
			// Each list head is checked first, because the do-while walkers always process their
			// first entry.
			if (isAddressValid(ipRoute.get("DIRECT").readAsNumber())) {
				parseDirectNodes(debugger, records, ipRoute);
			}
			
			if (isAddressValid(ipRoute.get("INDIRECT").readAsNumber())) {
				parseIndirectNodes(debugger, records, ipRoute);
			}
			
			if (isAddressValid(ipRoute.get("VIRTUAL").readAsNumber())) {
				parseVirtualNodes(debugger, records, ipRoute);
			}
		}
		
		// A zero child pointer means there is no subtree on that side.
		if (children.get(0).readAsNumber() != 0) {
			traverse(debugger, records, children.get(0).dereferencePointer("IPRADIX_NODE_PTR").getStructureMembers());
		}
		
		if (children.get(1).readAsNumber() != 0) {
			traverse(debugger, records, children.get(1).dereferencePointer("IPRADIX_NODE_PTR").getStructureMembers());
		}
	}
	
	/**
	 * Only bits 0 to 15 of value are examined, lowest first, and each set bit is rendered as its
	 * hex mask separated by ", ". For example, 0x5 gives "0x1, 0x4", 0x10001 gives "0x1", and 0
	 * gives an empty string.
	 */
	public String lookupFlags(String db, int value) {
		boolean bFirst = true;
		StringBuffer strBuf = new StringBuffer();

		for (int i = 0; i < 16; i++) {
			int mask = (1 << i);
			if ((value & mask) != 0) {
				// bFirst suppresses the separator before the first flag, so the result has no
				// leading comma.
				if ( !bFirst )
					strBuf.append(", ");
				strBuf.append("0x" + Integer.toHexString(mask));
				bFirst = false;
			}
		}

		return strBuf.toString();
	}
}
