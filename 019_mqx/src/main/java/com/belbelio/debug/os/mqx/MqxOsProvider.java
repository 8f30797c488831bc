package com.belbelio.debug.os.mqx;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IAddress;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.DataModel;
import com.belbelio.debug.extension.datamodel.IDataModel;
import com.belbelio.debug.extension.datamodel.IDataModelTable;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.extension.os.IOSProvider;
import com.belbelio.debug.extension.os.context.IOSContextProvider;
import com.belbelio.debug.os.mqx.tables.MqxArpStatsTable;
import com.belbelio.debug.os.mqx.tables.MqxEnetConfigTable;
import com.belbelio.debug.os.mqx.tables.MqxEnetStatsTable;
import com.belbelio.debug.os.mqx.tables.MqxErrorsTable;
import com.belbelio.debug.os.mqx.tables.MqxEventsDataTable;
import com.belbelio.debug.os.mqx.tables.MqxIPIFStatsTable;
import com.belbelio.debug.os.mqx.tables.MqxIcmpStatsTable;
import com.belbelio.debug.os.mqx.tables.MqxIgmpStatsTable;
import com.belbelio.debug.os.mqx.tables.MqxInterruptTable;
import com.belbelio.debug.os.mqx.tables.MqxIpConfigTable;
import com.belbelio.debug.os.mqx.tables.MqxIpStatsTable;
import com.belbelio.debug.os.mqx.tables.MqxKernelDataTable;
import com.belbelio.debug.os.mqx.tables.MqxLwEventsTable;
import com.belbelio.debug.os.mqx.tables.MqxLwMemoryBlockTable;
import com.belbelio.debug.os.mqx.tables.MqxLwMemoryPoolTable;
import com.belbelio.debug.os.mqx.tables.MqxLwMessageQueueTable;
import com.belbelio.debug.os.mqx.tables.MqxLwSemaphoresTable;
import com.belbelio.debug.os.mqx.tables.MqxMemoryBlockTable;
import com.belbelio.debug.os.mqx.tables.MqxMemoryPoolTable;
import com.belbelio.debug.os.mqx.tables.MqxMessageQueuesTable;
import com.belbelio.debug.os.mqx.tables.MqxMutexTable;
import com.belbelio.debug.os.mqx.tables.MqxNatConfigTable;
import com.belbelio.debug.os.mqx.tables.MqxNatStatsTable;
import com.belbelio.debug.os.mqx.tables.MqxRtcsConfigTable;
import com.belbelio.debug.os.mqx.tables.MqxSemaphoresTable;
import com.belbelio.debug.os.mqx.tables.MqxSocketConfigTable;
import com.belbelio.debug.os.mqx.tables.MqxSocketSummaryTable;
import com.belbelio.debug.os.mqx.tables.MqxStackUsageTable;
import com.belbelio.debug.os.mqx.tables.MqxTCPConfigTable;
import com.belbelio.debug.os.mqx.tables.MqxTaskQueueTable;
import com.belbelio.debug.os.mqx.tables.MqxTaskTable;
import com.belbelio.debug.os.mqx.tables.MqxTcpStatsTable;
import com.belbelio.debug.os.mqx.tables.MqxUdpConnectionsTable;
import com.belbelio.debug.os.mqx.tables.MqxUdpStatsTable;

import java.util.Map;

/**
 * This class provides support for the MQX RTOS.
 * 
 */
public class MqxOsProvider implements IOSProvider {
	/**
	 * The data model
	 */
	private IDataModel model;
	/**
	 * Object of the context provider
	 */
	private MqxContextProvider contextProvider = new MqxContextProvider();
	/**
	 * MQX OS symbol
	 */
	private static final String MQX_SYMBOL = "_mqx_kernel_data";
	
	/**
	 * Default constructor.
	 */
	public MqxOsProvider() {
		// Create data model
		model = new DataModel("mqx", "MQX","Displays specific NXP MQX operating system information when support is enabled.", "Displays specific NXP MQX operating system information when support is enabled.",
			                  new IDataModelTable[]{new MqxErrorsTable(),
									                new MqxEventsDataTable(),
									                new MqxInterruptTable(this),
									                new MqxKernelDataTable(this),
									                new MqxLwEventsTable(),
									                new MqxLwMemoryBlockTable(),
									                new MqxLwMemoryPoolTable(),
									                new MqxLwMessageQueueTable(),
									                new MqxLwSemaphoresTable(),
									                new MqxMemoryBlockTable(),
									                new MqxMemoryPoolTable(),
									                new MqxMessageQueuesTable(),
						                            new MqxMutexTable(),
						                            new MqxSemaphoresTable(),
						                            new MqxStackUsageTable(),
						                            new MqxTaskTable(),
						                            new MqxTaskQueueTable(),
						                            new MqxEnetConfigTable(),
						                            new MqxArpStatsTable(),
						                            new MqxIpConfigTable(),
						                            new MqxEnetStatsTable(),
						                            new MqxIpStatsTable(),
						                            new MqxRtcsConfigTable(),
						                            new MqxIcmpStatsTable(),
						                            new MqxIgmpStatsTable(),
						                            new MqxIPIFStatsTable(),
						                            new MqxSocketSummaryTable(),
						                            new MqxSocketConfigTable(),
						                            new MqxTCPConfigTable(),
						                            new MqxTcpStatsTable(),
						                            new MqxUdpConnectionsTable(),
						                            new MqxUdpStatsTable(),
						                            new MqxNatConfigTable(),
						                            new MqxNatStatsTable(),
						                            });
	}

	/**
	 * Gets the data model associated with this instance.
	 * @return the data model
	 */
	public IDataModel getDataModel() {
		return model;
	}

	/**
	 * Whether the OS symbols have been loaded or not.
	 */
	public boolean areOSSymbolsLoaded(IDebugSession debugger) {
		// The kernel data symbol is the test: any evaluation failure is reported as not loaded
		// rather than passed on to the caller.
		try {
			debugger.evaluateExpression(MQX_SYMBOL);
			return true;
		} catch (DebugSessionException e) {
			return false;
		}
	}

	/**
	 * Get the context provider for MQX
	 */
	public IOSContextProvider getOSContextProvider() {
		// The same context provider instance is returned on every call, created once with this
		// provider.
		return contextProvider;
	}

	/**
	 * Whether the OS is initialised or not, returns true if initialised.
	 * @param debugger the debugger interface
	 * @return true if initialised, false otherwise
	 * @throws DebugSessionException if reading debugger fails
	 */
	public boolean isOSInitialised(IDebugSession debugger) throws DebugSessionException {
		// A missing MQX_init_struct is not an error here; it only switches the corruption check to
		// the weaker -1 test below.
		IExpressionResult init;
		try {
			// Get startup record
			init = debugger.evaluateExpression("MQX_init_struct");
		}
		catch (DebugSessionException e) {
			// null marks the startup record as unavailable and selects the fallback check.
			init = null;
		}

		// Any DebugSessionException in this block makes the OS count as not initialised instead of
		// reaching the caller.
		IExpressionResult value;
		try {

			// Read kernel data
			IExpressionResult kernelData = debugger.evaluateExpression(MQX_SYMBOL);
			// With the startup record present, the kernel data pointer must lie between
			// START_OF_KERNEL_MEMORY and END_OF_KERNEL_MEMORY, both ends inclusive.
			if(init != null){
				// Check for corruption by reading what the startup structure thinks is the address & comparing
				Map<String, IExpressionResult> initMembers = init.getStructureMembers();
				IAddress start = initMembers.get("START_OF_KERNEL_MEMORY").readAsAddress();
				IAddress end = initMembers.get("END_OF_KERNEL_MEMORY").readAsAddress();
				// The pointer value itself is compared, not the struct it points to.
				IAddress ptr = kernelData.readAsAddress();
				// If kernel data pointer is out of range, memory has been corrupted
				if(start.compareTo(ptr) > 0 || end.compareTo(ptr) < 0){
					return false;
				}
			}
			else{
				// Attempting to find any sign of corruption, if the kernel is initialised it will be a pointer not -1
				if(kernelData.readAsNumber() == -1){
					return false;
				}
			}

			// Now get kernel data and read value of LWSEM valid
			value =
				kernelData.dereferencePointer().getStructureMembers().get("TASK_CREATE_LWSEM").getStructureMembers().get("VALID");

		}
		catch (DebugSessionException e) {
			return false;
		}

		// Used only when the image has no LWSEM_VALID symbol; the symbol's value wins when
		// present. A failure evaluating it propagates as DebugSessionException, unlike the reads
		// above.
		long checkValue = 0x6c77736d; // The default value of the LWSEM valid
		if(debugger.symbolExists("LWSEM_VALID")){
			checkValue = debugger.evaluateExpression("LWSEM_VALID").readAsNumber();
		}

		// Check value is valid
		if (value.readAsNumber() == checkValue) {
			return true;
		}
		return false;
	}

}
