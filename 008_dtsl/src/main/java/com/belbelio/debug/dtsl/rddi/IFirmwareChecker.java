package com.belbelio.debug.dtsl.rddi;

import com.belbelio.debug.dtsl.DTSLException;

/**
 * checkFirmwareVersion calls these in order. A null from find skips the check, and a null from
 * parse throws.
 */
public interface IFirmwareChecker
{
    /** Get unparsed version string. */
    public String findFirmwareVersionString(final String info);

    /** Parse version string into 3 integers, major, minor, build. */
    public int[] parseFirmwareVersion(final String verString);

    /** Assess if the firmware version is suitable for use with the host library. */
    public void checkVersion(final String unparsedVer, final int[] verNumbers)
        throws DTSLException;
}
