/*
 * Two array ordering values, ROW_MAJOR and COLUMN_MAJOR, held as plain constants.
 */
package com.belbelio.debug.core.interfaces.symbols;

public enum ArrayOrdering { ROW_MAJOR, COLUMN_MAJOR }
