/*
 * Describes one problem met while building a table: the table it concerns, a message, and whether
 * it is an error or a warning, all fixed at construction.
 */
package com.belbelio.debug.os.mqx.tables;

public class DataProblem {

	public enum Severity {
		ERROR, WARNING
	}

	private final String table;
	private final String message;
	private final Severity severity;
	
	public DataProblem(String table, String message, Severity severity) {
		this.table = table;
		this.message = message;
		this.severity = severity;
	}

	public String getTable() {
		return table;
	}

	public String getMessage() {
		return message;
	}

	public Severity getSeverity() {
		return severity;
	}

}
