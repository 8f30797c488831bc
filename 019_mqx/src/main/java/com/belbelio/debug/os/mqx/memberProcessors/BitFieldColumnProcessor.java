package com.belbelio.debug.os.mqx.memberProcessors;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelCellData;
import com.belbelio.debug.extension.datamodel.TextCellData;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.os.mqx.MappedValues;

/**
 * A class used to process a member to extract information.
 * 
 */
public class BitFieldColumnProcessor extends StructColumnProcessor implements IStructColumnProcessor {

	public BitFieldColumnProcessor(String memberName) {
		super(memberName);
	}

	/* (non-Javadoc)
	 * @see com.belbelio.debug.os.mqx.memberProcessors.IStructColumnProcessor#getCellData(com.belbelio.debug.extension.expressions.IExpressionResult, com.belbelio.debug.extension.IDebugSession)
	 */
	@Override
	public IDataModelCellData getCellData(IExpressionResult struct, IDebugSession debugger)
		throws DebugSessionException {

		IExpressionResult fieldRes = struct.getStructureMembers().get(memberName);
		// Only the low 16 bits are examined below; higher bits have no effect.
		long bitField = fieldRes.readAsNumber();

		// get all the values that are unique to the bit field
		String value;
		String separator = "";
		boolean bFirst = true;

		StringBuilder builder = new StringBuilder();

		// Generate the string of semaphore access modes/types
		for (int i = 0; i < 16; i++) {
			String fieldName;

			// is bit[i] set
			if ((bitField & 1) == 1) {
				// find the value string for the set bit
				fieldName = MappedValues.getValueString("mqx_SEM_POLICY", 1 << i);
				separator = ", ";
				if (!bFirst) {
					// add in the , as needed
					builder.append(separator);
				}
				// Only mapped names of at least six characters are written out.
				if (fieldName.length() >= 6) {
					builder.append(fieldName);
					bFirst = false;
				}

			}
			else if ((bitField & 1) == 0) {
				// A clear bit can also produce text, looked up in the separate mqx_SEM_POLICY_NOT
				// map with the same mask, e.g. bit 2 uses key 4.
				fieldName = MappedValues.getValueString("mqx_SEM_POLICY_NOT", 1 << i);
				if (fieldName.length() >= 6) {
					separator = ", ";
					if (!bFirst) {
						// add in the ", as needed
						builder.append(separator);
					}
					builder.append(fieldName);
					bFirst = false;
				}
			}
			bitField >>>= 1; // shift the next bit into the LSB
		}

		value = builder.toString();
		return new TextCellData(value);
	}
}
