package com.belbelio.debug.core.interfaces.semihosting;

/**
 * Constants used for semihosting
 *
 */
public interface ISemihostingConstants
{
	/**
	 * These are operation numbers for semihosting requests. The numbering is sparse and jumps to
	 * 48 and 49, so it cannot serve as an array index.
	 */
	static final long SYS_OPEN = 1;

	static final long SYS_CLOSE = 2;

	static final long SYS_WRITEC = 3;

	static final long SYS_WRITE0 = 4;

	static final long SYS_WRITE = 5;

	static final long SYS_READ = 6;

	static final long SYS_READC = 7;

	static final long SYS_ISERROR = 8;

	static final long SYS_ISTTY = 9;

	static final long SYS_SEEK = 10;

	static final long SYS_FLEN = 12;

	static final long SYS_TMPNAM = 13;

	static final long SYS_REMOVE = 14;

	static final long SYS_RENAME = 15;

	static final long SYS_CLOCK = 16;

	static final long SYS_TIME = 17;

	static final long SYS_SYSTEM = 18;

	static final long SYS_ERRNO = 19;

	static final long SYS_GET_CMDLINE = 21;

	static final long SYS_HEAPINFO = 22;

	static final long SYS_ELAPSED = 48;

	static final long SYS_TICKFREQ = 49;

	/**
	 * The special Angel SWI code (includes ADP) used by the application to
	 * request platform specific semihosting requests.
	 */
	public static final long ANGEL_SWI_REASON_ENTRY_SVC = 0x17;

	/**
	 * The special Angel SWI code (includes ADP) used by the application to
	 * report an exception/completion (e.g. exit)
	 */
	public static final long ANGEL_SWI_REASON_REPORT_EXCEPTION = 0x18;

	/**
	 * The "device" name of the terminal (can be used for open() and fopen())
	 */
	static final String TERMINAL_DEVICE_NAME = ":tt"; //$NON-NLS-1$

}
