package com.belbelio.debug.core.interfaces.semihosting;

/**
 * Used to convert semihosting file mode (as used by the semihosting protocol) into
 * file opening flags usable with the Java File APIs, as well as to provide file
 * access properties for semihosted files.
 */
public enum FileMode
{					    // mustExist, isBinary, isAppend, isWrite, isRead, eraseOnOpen
	R(     true,      false,    false,    false,   true,   false),
	RB(    true,      true,     false,    false,   true,   false),
	R_(    true,      false,    false,    true,    true,   false),
	R_B(   true,      true,     false,    true,    true,   false),
	W(     false,     false,    false,    true,    false,  true),
	WB(    false,     true,     false,    true,    false,  true),
	W_(    false,     false,    false,    true,    true,   true),
	W_B(   false,     true,     false,    true,    true,   true),
	A(     false,     false,    true,     true,    false,  false),
	AB(    false,     true,     true,     true,    false,  false),
	A_(    false,     false,    true,     true,    true,   false),
	A_B(   false,     true,     true,     true,    true,   false);

	private final boolean mustExist;
	private final boolean isBinary;
	private final boolean isAppend;
	private final boolean isWrite;
	private final boolean isRead;
	private final boolean eraseOnOpen;

	FileMode(boolean mustExist, boolean isBinary, boolean isAppend, boolean isWrite, boolean isRead, boolean eraseOnOpen)
	{
		this.mustExist = mustExist;
		this.isBinary = isBinary;
		this.isAppend = isAppend;
		this.isWrite = isWrite;
		this.isRead = isRead;
		this.eraseOnOpen = eraseOnOpen;
	}

	/**
	 * The order of this array, not the enum declaration order, defines the protocol mapping:
	 * semihosting mode 0 is R, 3 is R_B, 4 is W and 11 is A_B.
	 */
	private static final FileMode[] modes =
	{
		R, RB, R_, R_B,
		W, WB, W_, W_B,
		A, AB, A_, A_B
	};

	/**
	 * Lookup a mode
	 *
	 * @param mode semihosting mode
	 *
	 * @return file mode
	 */
	public static FileMode getMode(long mode)
	{
		// The range check runs on the long before the cast, so a value such as 0x100000000 cannot
		// wrap to index 0. Out-of-range input returns null, so callers must check.
		return mode<0 || mode>=modes.length?null:modes[(int)mode];
	}

	/**
	 * @return true if the file should already exist
	 */
	public boolean mustExist()
	{
		return mustExist;
	}

	/**
	 * @return true if read is possible for this mode
	 */
	public boolean isRead()
	{
		return isRead;
	}

	/**
	 * @return true if writing the file should be appended to
	 */
	public boolean isAppend()
	{
		return isAppend;
	}

	/**
	 * @return true if the mode is binary
	 */
	public boolean isBinary()
	{
		return isBinary;
	}

	/**
	 * @return true if writing is possible for this mode
	 */
	public boolean isWrite()
	{
		return isWrite;
	}

	/**
	 * @return true if the file should be erased when opened
	 */
	public boolean isEraseOnOpen()
	{
		return eraseOnOpen;
	}

	/**
	 * @return the corresponding Java mode string
	 */
	public String getJavaMode()
	{
		StringBuilder mode=new StringBuilder();

		if (isRead)
		{
			mode.append("r"); //$NON-NLS-1$
		}

		if (isWrite)
		{
			mode.append("w"); //$NON-NLS-1$
		}

		// Write-only is widened to "rw", so the result is only ever "r" or "rw". W gives "rw", R_
		// gives "rw" and R gives "r". Every mode sets isRead or isWrite, so the string is never
		// empty.
		if (mode.toString().equals("w")) //$NON-NLS-1$
		{
			mode=new StringBuilder("rw"); //$NON-NLS-1$
		}

		return mode.toString();
	}

};
