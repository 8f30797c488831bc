package com.belbelio.debug.dtsl;

import com.belbelio.text.IFormattedMessage;

/**
 * Exception thrown when a firmware version associated with DbgHW is incompatible with the selected connection.
 *
 */
public class FirmwareVersionException extends DTSLException
{
    /**
     * Used to indicate the reason for the firmware version problem.  
     */
	public enum Reason {
        /** Firmware is too old. */
	    OBSOLETE,
	    /** The firmware edition does not match. */
	    OBSOLETE_EDITION,
	    /** The firmware is incompatible. */
	    INCOMPATIBLE
	};

    private final String dbghwType;
	/**
	 * The array layout is not checked here; it is taken as given.
	 */
	private final int[] curFwVer;
	private final int[] minFwVer;
	private final Reason reason;

	/**
	 * Constructor.
	 * @param message Exception message.
	 * @param dbghwType DBGHW variant of the instrument.
	 * @param curFwVer Version of the instrument firmware.
	 * @param minFwVer Minimum version of the instrument firmware.
	 * @param reason Reason for this exception.
	 */
	public FirmwareVersionException(IFormattedMessage message, String dbghwType, int[] curFwVer, int[] minFwVer, Reason reason)
    {
        // The message is passed to DTSLException unchanged.
        super(message);
        this.dbghwType = dbghwType;
        // The arrays are stored without copying, and the getters return these same arrays, so
        // changes made by the caller show through.
        this.curFwVer = curFwVer;
        this.minFwVer = minFwVer;
        this.reason = reason;
    }
	
    /**
     * @return The DBGHW variant of the instrument.
     */
    public String getDbghwType()
    {
        return dbghwType;
    }
	
    /**
     * @return The version number of the firmware.
     */
	public int[] getCurFwVer()
    {
        return curFwVer;
    }

    /**
     * @return The minimum version of the firmware.
     */
    public int[] getMinFwVer()
    {
        return minFwVer;
    }

    /**
     * @return The reason for this exception.
     */
    public Reason getReason()
    {
        return reason;
    }
}
