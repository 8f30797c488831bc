/*
 * Pairs the records a table read from the target with the problems met while reading them, keeping
 * both lists exactly as the constructor received them.
 */
package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.datamodel.IDataModelRecord;

import java.util.List;

public class Data {

	private final List<IDataModelRecord> records;
	private final List<DataProblem> problems;

	public Data(List<IDataModelRecord> records, List<DataProblem> problems) {
		this.records = records;
		this.problems = problems;
	}

	public List<DataProblem> getProblems() {
		return problems;
	}

	public List<IDataModelRecord> getRecords() {
		return records;
	}

}
