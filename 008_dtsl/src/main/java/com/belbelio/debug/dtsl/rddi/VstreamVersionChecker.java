package com.belbelio.debug.dtsl.rddi;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VstreamVersionChecker implements IFirmwareChecker {
    /**
     * Mutable and shared by all instances. setMinimumVersion replaces it.
     */
    static int[] minimumVersion = { 4, 30, 0 };

    private String m_type;

    public VstreamVersionChecker(final String type) {
        m_type = type;
    }

    /** Get unparsed version string. */
    @Override
    public String findFirmwareVersionString(final String info) {
        if (info != null) {

            // Vstream details are separated by ";", unlike the newline split in findICEType.
            final String[] details = info.split(";");

            for (final String line : details) {
                // Vstream name strings can have whitespace at the end
                final String tline = line.trim();

                if (tline.startsWith("Firmware: ")) {

                    // "Firmware: 4.31.2" splits into "Firmware" and " 4.31.2", giving "4.31.2". A
                    // second colon cuts the version at that colon.
                    String[] firmwareDetails = tline.split(":");

                    if (firmwareDetails.length > 1 && firmwareDetails[0].contains("Firmware")) {
                        return firmwareDetails[1].trim();
                    }
                }
            }
        }

        return null;
    }

    /** Parse version string into 3 integers, major, minor, build. */
    @Override
    public int[] parseFirmwareVersion(final String unparsedVer) {
        if (unparsedVer == null) {
            return null;
        }

        // Requires three dot-separated numbers at the start and allows anything after, so "4.30.0
        // beta" gives {4, 30, 0}.
        final Pattern verExp = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+).*?");
        final Matcher m = verExp.matcher(unparsedVer);

        if (!m.matches()) {
            return null;
        }

        try {
            int[] firmwareVersion = { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)) };
            // Digits too large for an int throw and yield null, for example "99999999999.0.0".
            return firmwareVersion;
        } catch (NumberFormatException ex) {
            // Version string did not match expectations
            return null;
        }
    }

    /** Assess if the firmware version is suitable for use with the host library. */
    @Override
    public void checkVersion(final String firmwareVerStr, final int[] firmwareVer) throws DTSLException {
        final int[] minimumVer = minimumVersion;

        // Compares major, then minor, then build, and the first difference decides. Against {4,
        // 30, 0}, 4.29.9 fails while 4.30.0 and 5.0.0 pass.
        for (int i = 0; i < 3; i++) {
            if (firmwareVer[i] < minimumVer[i]) {
                throw new DTSLException(Messages.OBSOLETE_VSTREAM.format(m_type, firmwareVerStr, minimumVer[0],
                        minimumVer[1], minimumVer[2]));
            } else if (firmwareVer[i] > minimumVer[i]) {
                return;
            }
        }
    }
    
    /**
     * Update the required minimum firmware version.
     * Settings are not thread safe so this should only be set during
     * debugger initialisation.
     * @param version An array of 3 integers; major, minor and build version.
     */
    public static void setMinimumVersion( final int[] version )
    {
        // Copies three entries. Shorter input is padded with zeros, so {5} becomes {5, 0, 0}.
        minimumVersion = Arrays.copyOf( version, minimumVersion.length );
    }
}
