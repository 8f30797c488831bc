package com.belbelio.debug.dtsl.rddi;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;

public class ICEFirmwareVersionCheck
{
    /**
     * Setting this environment variable to "true", "1" or "yes", in any case, skips every firmware
     * check.
     */
    static final String VERSION_CHECK_SKIP_ENV = "DTSL_SKIP_FIRMWARE_VERSION_CHECK";

    // Strings are from the RDDI library itself
    static final String VSTREAM_NAME= "ARM VSTREAM Client";
    static final String RVI_NAME = "ARM RealView ICE";
    static final String DSTREAMHT_NAME = "DSTREAM-HT";
    static final String DSTREAMPT_NAME = "DSTREAM-PT";

    /** Get the ICE/probe name from the RDDI info string. */
    static String findICEType( final String ICEInfo )
    {
        if ( ICEInfo != null )
        {
            final String[] RVIDetails = ICEInfo.split( "\n" );

            for ( final String line : RVIDetails )
            {
                // RVI must match the whole line, but any line starting "DSTREAM" is returned
                // unchanged so the factory sees the exact variant. The first matching line wins.
                if ( line.equals( RVI_NAME ) || line.startsWith( "DSTREAM" ) )
                {
                    return line;
                }
                else if ( line.startsWith( VSTREAM_NAME ) )
                {
                    // Vstream lines can carry trailing text, so the bare constant is returned for
                    // the factory's equals test.
                    return VSTREAM_NAME;
                }
            }
        }

        // Null means no recognised probe, and checkFirmwareVersion then runs no check.
        return null;
    }

    /** Get the "Aux probe" string from the RDDI info string, if present. */
    static String findICEAuxProbeStr( final String ICEInfo )
    {
        if ( ICEInfo != null )
        {
            final String[] RVIDetails = ICEInfo.split( "\n" );

            for ( final String line : RVIDetails )
            {
                if ( line.startsWith( "Aux probe" ) )
                {
                    return line;
                }
            }
        }

        // An empty string rather than null, so the result can go straight to the factory as
        // auxType.
        return "";
    }

    /**
     * Determine if firmware checks have been explicitly disabled with an environment variable.
     */
    static boolean skipFirmwareVersionCheck()
    {
        String envVal = System.getenv( VERSION_CHECK_SKIP_ENV );

        // An unset variable gives null, which matches none of these, so checks run by default.
        return Boolean.TRUE.toString().equalsIgnoreCase(envVal) ||
               Integer.toString( 1 ).equalsIgnoreCase(envVal) ||
               "yes".equalsIgnoreCase(envVal);
    }

    /**
     * Analyse the ICE details so we can check if the firmware is compatible with the RDDI library.
     */
    public static void checkFirmwareVersion(final String ICEInfo)
        throws DTSLException
    {
        if ( skipFirmwareVersionCheck() )
        {
            return;
        }

        // Find out which device was found: RVI, Vstream and DSTREAM devices
        // have different firmware and so need different version checks.
        final IFirmwareChecker checker = firmwareCheckerFactory(
            findICEType( ICEInfo ), findICEAuxProbeStr( ICEInfo ) );

        if ( checker != null )
        {
            // Find the firmware string the debugger reports.
            final String firmwareVerStr = checker.findFirmwareVersionString( ICEInfo );

            // A probe that reports no version string is not checked. Only a string that fails to
            // parse is an error.
            if ( firmwareVerStr == null )
            {
                return;
            }

            // Parse the string into displayable use-able version numbers.
            final int[] firmwareVer = checker.parseFirmwareVersion( firmwareVerStr );

            if ( firmwareVer == null )
            {
                throw new DTSLException( Messages.FIRMWARE_VERSION_PARSE_FAILED.format( firmwareVerStr ) );
            }

            checker.checkVersion( firmwareVerStr, firmwareVer );
        }
    }

    /**
     * Creates a unique IFirmwareChecker instance, based on the reported type string,
     * from RDDI connection info or equivalent.
     * @param iceType The type string as reported by RDDI.
     * @return A new checker instance.
     */
    public static IFirmwareChecker firmwareCheckerFactory(final String iceType)
    {
        return firmwareCheckerFactory(iceType, "");
    }
/**
 * Creates a unique IFirmwareChecker instance, based on the reported type string,
 * from RDDI connection info or equivalent.
 * @param iceType The type string as reported by RDDI.
 * @param auxType The type string for the AUX probe as reported by RDDI.
 * @return A new checker instance.
 */
    public static IFirmwareChecker firmwareCheckerFactory(final String iceType, final String auxType)
    {
        // The null return reaches callers, and checkFirmwareVersion treats it as "nothing to
        // check".
        if (iceType == null)
        {
            // Not supported (yet)
            return null;
        }

        IFirmwareChecker checker;

        if (iceType.equals(VSTREAM_NAME))
        {
            checker = new VstreamVersionChecker(iceType);
        }
        else if (iceType.equals(DSTREAMHT_NAME) || iceType.equals(DSTREAMPT_NAME))
        {
            // Only DSTREAM-HT and DSTREAM-PT receive the aux probe string. Every other name,
            // including RVI, falls to the single-argument checker below.
            checker = new HardwareVersionChecker(iceType, auxType);
        }
        else
        {
            checker = new HardwareVersionChecker(iceType);
        }

        return checker;
    }

    /**
     * Exposes the minimum usable hardware firmware version, for reporting and diagnostic
     * purposes.
     * @param type Connection type string.
     * @return A 3 element array with the major, minor and build revision numbers. NULL
     *         if the version not known for this type of device.
     */
    public static int[] getMinimumFirmwareVersion(final String type)
    {
        // Per its contract this returns null for unknown types, so callers indexing the array must
        // handle that.
        return HardwareVersionChecker.getMinimumVersion(type);
    }
}
