/*
 * Builds a table with one row per ethernet device by following a linked list of ENET context
 * structures in target memory, starting from slot 6 of the kernel's IO_COMPONENTS. getData reads
 * each context's PHY address, MAC address and frame size limits, records them with the context
 * pointer as the handle, and then moves on through NEXT.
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

public class MqxEnetConfigTable extends MqxRtcsTable {

	private static final String ENET_HANDLE = "ENET_HANDLE";
	private static final String ENET_MAC = "ENET_MAC";
	private static final String ENET_PHY_ADDRESS = "ENET_PHY_ADDRESS";
	private static final String ENET_MAX_RX_FRAME = "ENET_MAX_RX_FRAME";
	private static final String ENET_MAX_TX_FRAME = "ENET_MAX_TX_FRAME";

	public static final String ID = "enet_config";
	
	/**
	 * Expression for the list head; its value is the first context pointer, not a structure.
	 */
	private static final String tableReference = "_mqx_kernel_data->IO_COMPONENTS[6]";

	public MqxEnetConfigTable() {
		super(	ID,
				"ENET Config",
				"Displays information about ethernet configuration",
				"Displays information about ethernet configuration",
				
				createField(ENET_HANDLE,
						"Handle",
						"The ethernet device handle",
						IDataModelField.DataType.NUMBER_HEX),
				
				createField(ENET_MAC,
						"Mac Address",
						"The MAC address of this device",
						IDataModelField.DataType.TEXT),
				
				createField(ENET_PHY_ADDRESS,
						"Phy Address",
						"The physical address of this device in the OS",						
						IDataModelField.DataType.NUMBER_DEC),
				
				createField(ENET_MAX_RX_FRAME,
						"Max Rx Frame",
						"Max receive frame size",
						IDataModelField.DataType.NUMBER_DEC),
				
				createField(ENET_MAX_TX_FRAME,
						"Max Tx Frame",
						"Max send frame size",
						IDataModelField.DataType.NUMBER_DEC)
		);
	}
	
	@Override
	public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException {
		// Offered only when debug information defines the ENET_CONTEXT_STRUCT_PTR symbol.
		return debugSession.symbolExists("ENET_CONTEXT_STRUCT_PTR");
	}

	@Override
	public Data getData(IDebugSession debugger) throws DebugSessionException {
		List<IDataModelRecord> records = new ArrayList<>();
		// Created mutable but left empty, since nothing here records a problem.
		List<DataProblem> problems = new ArrayList<>();
		IExpressionResult queuePointer = debugger.evaluateExpression(tableReference);
		
		// A pointer that isAddressValid rejects ends the list, and such a head gives an empty table.
		while (isAddressValid(queuePointer.readAsNumber())) {
			IExpressionResult enet_context_struct = queuePointer.dereferencePointer("ENET_CONTEXT_STRUCT_PTR");
			Map<String, IExpressionResult> enetStructMembers = enet_context_struct.getStructureMembers();
			long physAddress = enetStructMembers.get("PHY_ADDRESS").readAsNumber();
			// ADDRESS is read as a single number and passed to formatMacAddress for the text cell.
			long macAddr = enetStructMembers.get("ADDRESS").readAsNumber();
			long maxRxFrameSize = enetStructMembers.get("MaxRxFrameSize").readAsNumber();
			long maxTxFrameSize = enetStructMembers.get("MaxTxFrameSize").readAsNumber();
			// The handle cell is the context pointer itself, read again from queuePointer; the
			// cell order must match the constructor's five fields.
			records.add(createRecord(new IDataModelCellData[] {
					createNumberCell(queuePointer.readAsNumber()),
					createTextCell(formatMacAddress(macAddr)),
					createNumberCell(physAddress),
					createNumberCell(maxRxFrameSize),
					createNumberCell(maxTxFrameSize)
			}));
			// The context's NEXT member becomes the pointer that the loop condition tests next.
			queuePointer = enetStructMembers.get("NEXT");
		}		

		return new Data(records, problems);
	}

}
