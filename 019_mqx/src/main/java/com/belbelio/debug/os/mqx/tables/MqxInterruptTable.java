/*
 * Builds a table of interrupt handlers from the MQX kernel data structure _mqx_kernel_data.
 * getData reads the kernel struct's members once, and the names present in that map decide which
 * rows appear. It first adds optional rows for the default ISR and the kernel ISR. It then uses
 * one of two table layouts: if SPARSE_ISR_COUNT exists, it walks a bucket array of linked lists;
 * otherwise it reads a dense array indexed by user vector number. Every row is built by
 * createIsrRecord as number text, ISR symbol text and data address.
 */
package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IAddress;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelField;
import com.belbelio.debug.extension.datamodel.IDataModelRecord;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.os.mqx.MqxOsProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MqxInterruptTable extends MqxGenericTable {
	public static final String ID = "interrupts";

	public MqxInterruptTable(MqxOsProvider provider) {
		super(ID,
				Messages.getString("Interrupts.Title"),
				"Displays information about interrupt and exception handlers",
				"Displays information about interrupt and exception handlers",
				createPrimaryField("INTERRUPT_ID",   "Int Num", "The interrupt number", IDataModelField.DataType.TEXT),
				createField("INTERRUPT_ISR",  "ISR",     "The interrupt service routine called when the interrupt occurs", IDataModelField.DataType.TEXT),
				createField("INTERRUPT_DATA", "Data",    "The address of the interrupt data passed to the isr", IDataModelField.DataType.ADDRESS));
	}

	@Override
	public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException {
		// Returns true unconditionally, so this table is offered for every session.
		return true;
	}

	@Override
	public Data getData(IDebugSession debugger) throws DebugSessionException {
		Map<String,IExpressionResult> kernelData = debugger.evaluateExpression("_mqx_kernel_data").dereferencePointer().getStructureMembers();        
		List<IDataModelRecord> records = new ArrayList<IDataModelRecord>();
		
		// Default ISR
		if (kernelData.containsKey("DEFAULT_ISR")) {
			IExpressionResult defaultInterrupt = kernelData.get("DEFAULT_ISR");			
			String defaultInterruptName = defaultInterrupt.resolveAddressAsString();
			// These special handlers have no ISR data member read, so null is passed for the Data
			// column.
			records.add(createIsrRecord(Messages.getString("Interrupts.DefaultISR"), defaultInterruptName, null));
		}
		
		// Kernel ISR
		if (kernelData.containsKey("INT_KERNEL_ISR_ADDR")) {
			IExpressionResult kernelInterrupt = kernelData.get("INT_KERNEL_ISR_ADDR");
			String interruptKernelName = kernelInterrupt.resolveAddressAsString();
			records.add(createIsrRecord(Messages.getString("Interrupts.KernelISR"), interruptKernelName, null));
		}
		
		// Check if we are using sparse interrupts
		if (kernelData.containsKey("SPARSE_ISR_COUNT")) {
			// Loop through sparse interrupts entries			
			long count = kernelData.get("SPARSE_ISR_COUNT").readAsNumber();
			// The sparse table holds pointers, one per bucket, so the stride is the pointer size.
			// For example, with 4-byte pointers, bucket 3 is read at offset 12.
			long size = debugger.evaluateExpression("sizeof(INTERRUPT_TABLE_STRUCT_PTR)").readAsNumber();
			IExpressionResult table = kernelData.get("INTERRUPT_TABLE_PTR").dereferencePointer();
			for(int i = 0; i < count; i++) {
				IExpressionResult interruptPtr = table.reinterpretAtOffset(i * size);				
				// Walks one bucket's chain through NEXT and stops at a zero pointer. Each node
				// yields one row, so a bucket may contribute zero or many rows.
				while(interruptPtr.readAsNumber() != 0) {
					IExpressionResult struct = interruptPtr.dereferencePointer("interrupt_sparse_rec_struct*");
					Map<String,IExpressionResult> members = struct.getStructureMembers();
					IExpressionResult num = members.get("VEC_NUM");
					IExpressionResult isr = members.get("APP_ISR");
					IExpressionResult data = members.get("APP_ISR_DATA");							
					// In the sparse layout, the vector number comes from the record's VEC_NUM
					// member rather than from the loop index.
					records.add(createIsrRecord(Long.toString(num.readAsNumber()),isr.resolveAddressAsString(), data.readAsAddress()));
					interruptPtr = members.get("NEXT");
				}		
			}		
		} else {
			// Loop through available interrupts
			long first = kernelData.get("FIRST_USER_ISR_VECTOR").readAsNumber();
			long last  = kernelData.get("LAST_USER_ISR_VECTOR").readAsNumber();
			// The dense table stores structs inline, so the stride is the struct size rather than
			// a pointer size.
			long size = debugger.evaluateExpression("sizeof(INTERRUPT_TABLE_STRUCT)").readAsNumber();
			IExpressionResult table = kernelData.get("INTERRUPT_TABLE_PTR").dereferencePointer();
			
			// The bounds are inclusive. For example, first=16 and last=20 yields 5 rows, and
			// vector 18 is read at index 2, offset 2*size.
			for(long i = first; i <= last; i++) {
				long index = i - first;
				IExpressionResult interruptPtr = table.reinterpretAtOffset(index * size);				
				Map<String,IExpressionResult> members = interruptPtr.getStructureMembers();
				IExpressionResult isr = members.get("APP_ISR");
				IExpressionResult data = members.get("APP_ISR_DATA");	
				
				// The row is labelled with the vector number i, not with the zero-based index.
				records.add(createIsrRecord(Long.toString(i),isr.resolveAddressAsString(), data.readAsAddress()));
			}
		}
		
		// This table reports no data problems.
		return new Data(records, Collections.emptyList());
	}
	
	/**
	 * Cell order matches the three fields declared in the constructor: number text, ISR text, data
	 * address.
	 */
	private IDataModelRecord createIsrRecord(String num, String isr, IAddress data) {		
		return createRecord(createTextCell(num), createTextCell(isr), createAddressCell(data));		
	}	
}
