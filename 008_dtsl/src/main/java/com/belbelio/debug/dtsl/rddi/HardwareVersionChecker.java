package com.belbelio.debug.dtsl.rddi;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.FirmwareVersionException;
import com.belbelio.debug.dtsl.impl.Messages;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks probe firmware against a four-part minimum held in a static array shared by every
 * instance.
 */
public class HardwareVersionChecker implements IFirmwareChecker
{
    /**
     * The minimum firmware version that will operate with 
     * this version of DSTREAM.
     */
    private static int[] minimumVersion = { 7, 4, 0, 3 };
    
    private final String m_type;
    private final String m_auxProbeStr;
    
    /**
     * Sets the version number details of Firmware
     * @param type Name of the device
     */
    public HardwareVersionChecker(String type) 
    {
    	this(type, "");
    }

    /**
     * Sets the version number details of Firmware and aux-probe
     * @param type Name of the device
     * @param auxProbeStr string describing aux-probe status
     */
    public HardwareVersionChecker(String type, String auxProbeStr) 
    {
    	// Both strings must be non-null; an empty aux-probe string skips the aux check.
    	m_type = Objects.requireNonNull(type); 	
    	m_auxProbeStr = Objects.requireNonNull(auxProbeStr);
    }
    
    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.rddi.IFirmwareChecker#findFirmwareVersionString(java.lang.String)
     */
    @Override
    public String findFirmwareVersionString(String info)
    {
        if (info != null)
        {
            // search for the first occurrence of "Firmware: "
            String[] RVIDetails = info.split("\n");
            for(String line : RVIDetails)
            {
                // The prefix must match exactly, including case and the space after the colon.
                // Lines are split on "\n" only, and any trailing "\r" is removed by the later
                // trim.
                if(line.startsWith("Firmware: "))
                {
                    // Only the text up to a second colon is kept, so "Firmware: 4.5.0 Build:12"
                    // yields "4.5.0 Build".
                    String[] firmwareDetails = line.split(":");
                    
                    // see if we found a results part we could return
                    // String will be at least 2 segments long with the first
                    // being Firmware and the second being the details
                    if(firmwareDetails.length > 1 && firmwareDetails[0].contains("Firmware"))
                    {
                        return firmwareDetails[1].trim();
                    }
                }
            }
            
            // if we failed to find a match then return null
            return null;
        }
        else
        {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.rddi.IFirmwareChecker#parseFirmwareVersion(java.lang.String)
     */
    @Override
    public int[] parseFirmwareVersion(String version) 
    {
        int[] firmwareVersion = null;
        
        // split the version string into segments
        firmwareVersion = new int[4];
        if (version == null)
        {
        	return null;
        }
        
        // apply a regular expression - this solution might 
        // make java code gods cry, but it does produce a very simple
        // vaugely self-documenting extraction algorithm...
        Pattern verExp = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+).*?(?:Build (\\d+))?");
        
        // matches() needs the whole string to fit. "4.12.0 Build 345" gives {4, 12, 0, 345},
        // "4.12.0" gives {4, 12, 0, 0}, and "4.12" gives null. Text after the build number stops
        // it being read, leaving build 0.
        Matcher m = verExp.matcher(version);
        if (!m.matches())
        {
            return null;
        }

        try 
        {
            // Digits too large for an int raise NumberFormatException, which makes the method
            // return null rather than throw.
            firmwareVersion[0] = Integer.parseInt(m.group(1));
            firmwareVersion[1] = Integer.parseInt(m.group(2));
            firmwareVersion[2] = Integer.parseInt(m.group(3));
            
            final String build = m.group(4);
            if(build == null || build.equals("")) 
            {
                // default to zero
                firmwareVersion[3] = 0;
            }
            else
            {
                firmwareVersion[3] = Integer.parseInt(build); 
            }
           
        }
        catch(NumberFormatException e) 
        {
        	return null;
        }
        return firmwareVersion;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.rddi.IFirmwareChecker#checkVersion(java.lang.String, int[])
     */
    @Override
    public void checkVersion(final String firmwareVerStr, final int[] firmwareVer) throws DTSLException 
    {
    	// This type skips every check, including the aux-probe one.
    	if (m_type.equals("ARM RealView ICE"))
    		return;
    	
    	// firmwareVer must hold at least four entries. An odd minor number (e.g. 5) marks early IP
    	// support; an even one (e.g. 4) does not.
    	final boolean  targetFirmwareIsEarlyIPSupport = firmwareVer[1] % 2 != 0;
    	final boolean    sourceFirmwareIsEarlyIPSupport = minimumVersion[1] % 2 != 0;
    	
    	// if the first part of the version number is greater than what
		// we support then we do not support this device
        if ( firmwareVer[0] > minimumVersion[0] )
        {
            throw new FirmwareVersionException(Messages.INCOMPATIBLE_FIRMWARE.format(m_type, firmwareVerStr),
                                               m_type, firmwareVer, minimumVersion, FirmwareVersionException.Reason.INCOMPATIBLE);
        }

        // check each value against the required minimum value
        // allowing for the fact that a later major or minor version may
        // actually have a lower build number but still be compatible
        for (int i = 0; i < 4; i++)
        {
            if (firmwareVer[i] < minimumVersion[i])
            {
                // the firmware is old...  We only want to change the message to mention early support
                // if we know that the source code is not also available.  We decide this based on
                // whether the target has an odd minor version.
                Messages msg = Messages.OBSOLETE_FIRMWARE;
                FirmwareVersionException.Reason   reason = FirmwareVersionException.Reason.OBSOLETE;
                // The early-support message is used only when the target's minor number is odd and
                // the minimum's is even.
                if (targetFirmwareIsEarlyIPSupport && !sourceFirmwareIsEarlyIPSupport)
                {
                    msg = Messages.OBSOLETE_FIRMWARE_WITH_EARLY_IP_SUPPORT;
                    reason = FirmwareVersionException.Reason.OBSOLETE_EDITION;
                }
                throw new FirmwareVersionException(msg.format(
                        m_type,
                        firmwareVerStr,
                        minimumVersion[0],
                        minimumVersion[1],
                        minimumVersion[2],
                        minimumVersion[3]),
                    m_type, firmwareVer, minimumVersion, reason);
            }
            else if (firmwareVer[i] > minimumVersion[i])
            {
                // this part of the version number is higher than expected so it
                // should be safe to assume that this version can be safely
                // used with these Debug Perspectives
                break;
            }
            
            // otherwise: check the next part of the version number...
        }
        
        // if there was an aux-probe check its status
        if(!m_auxProbeStr.isEmpty())
        	checkAuxSts(m_auxProbeStr);
    }

    /**
     * Checks the status of the Aux Probe and signal an error if
     * there is an incompatible firmware version on the probe
     * we are supposed to support.
     * @param info The aux-probe status string
     */
    private void checkAuxSts(String info) throws DTSLException 
    {
        // check for incompatible aux-probes/probes
        Pattern patt = Pattern.compile("Aux probe:\\s(.+),\\sVERSION_MISMATCH");
        // matches() needs the whole string in this form, with exactly one whitespace character
        // after the colon and after the comma.
        Matcher matcher = patt.matcher(info);
        
        // did we find a probe missing its firmware...
        if(matcher.matches())
        {
            // look up and display the name of the probe that was detected
            String nameProbe = matcher.group(1).trim();
            // Two short probe names are mapped to display names; any other name is shown exactly
            // as captured.
            if(nameProbe.equals("HSSTP"))
            {
                nameProbe = "DSTREAM-HT";
            }
            else if(nameProbe.equals("P32"))
            {
                nameProbe = "DSTREAM-PT";
            }

            throw new DTSLException(Messages.INCOMPATIBLE_AUX_PROBE_VERSION.format(nameProbe));
        }
    }
    
    /**
     * Returns a copy of the minimum supported version.
     * @return The minimum supported version.
     */
    public static int[] getMinimumVersion(final String type)
    {
        // type is not used, so every type shares one minimum. Returning a copy keeps callers from
        // altering the shared array.
        return Arrays.copyOf(minimumVersion, minimumVersion.length);
    }
    
    /**
     * Package-private function to override the minimum version.
     * 
     * Package-private scope ensures that this can only be called from within this package.
     */
    static void setMinimumVersion(int[] version)
    {
        // Always stored with four entries: a shorter input is zero-padded and a longer one
        // truncated. The change applies to every instance.
        minimumVersion = Arrays.copyOf(version, minimumVersion.length);
    }
}
