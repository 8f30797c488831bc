package com.belbelio.debug.dtsl.components;

/**
 * Indicates the various run-time modes of a formatter unit
 */
public enum FormatterMode {
	/**
	 * Specifies that trace data should be on the Trigger Out signal is ignored (if
	 * any). In this mode, the formatter doesn't stop data capture or insert a
	 * trigger packet. Other trigger request signals are ignored.
	 */
	BYPASS,
	/**
	 * Sets the formatter in normal mode of operation. That is, the formatter depends
	 * on CTITRIGIN signals to control trace capture, to stop trace capture, or to
	 * insert trigger data in the trace data.
	 */
	NORMAL,
	/**
	 * Enables continuous trace capture. In this mode, the formatter ignores
	 * incoming triggers, and issues triggers whenever it is required to do so, for
	 * example at the programmed frequency.
	 */
	CONTINUOUS,
}
