package com.belbelio.debug.cli.version;

import com.belbelio.debug.interpreters.IProductVersion;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.text.IFormattedMessage;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is a singleton for accessing the version information of DS-5.
 */
public class ProductVersion implements IProductVersion
{
    /** The static instance of this class. */
    private static ProductVersion me;

    /** The DS-5 version as a labelled message. */
    private static final IFormattedMessage versionMessage;

    /** The DS-5 build date. */
    private static final Date date;

    /** The pattern to use when extracting the date details. */
    private static final Pattern p = Pattern.compile("([0-9]{4})([0-9]{2})"); //$NON-NLS-1$

    /**
     * Runs at class load, so the bundle values are parsed once and then shared by every caller.
     */
    static
    {
        // Convert the version information to a temporary string to pass to a different method.
        versionMessage = convertVersionAndBuildNumbers(Messages.VERSION.format().toString(), Messages.BUILD.format().toString());

        // Convert the date information to a temporary string to pass to a different method.
        date = convertDate(Messages.DATE.format().toString());
    }

    /**
     * Convert the internal version number (constructed with #.#) and build number to something more like a formal release number.
     *
     * @param versionStr the version number
     * @param buildStr the build number
     *
     * @return the converted build number
     */
    protected static IFormattedMessage convertVersionAndBuildNumbers(String versionStr, String buildStr)
    {
        IFormattedMessage tempMessage;

        // For example, version "5.2" with build "123" gives "Build 520123". %1d adds no padding;
        // only the build number is padded, to four digits.
        try
        {
            int dotIndex = versionStr.indexOf('.');
            int majorVersion = Integer.valueOf(versionStr.substring(0, dotIndex));
            int minorVersion = Integer.valueOf(versionStr.substring(dotIndex + 1));
            int buildNum = Integer.valueOf(buildStr);

            tempMessage = new UnlocalisedMessage(String.format("Build %1d%1d%04d", majorVersion, minorVersion, buildNum));
        }
        catch (Exception e)
        {
            // Reached when the version has no dot (substring then gets -1), when a part is not a
            // number, or when either string is null.
            tempMessage = new UnlocalisedMessage("Private Build");
        }

        return tempMessage;
    }

    /**
     * Find out the date.
     *
     * @param string the formatted date string.
     *
     * @return the date of the build.
     */
    protected static Date convertDate(String string)
    {
        // The whole string must be exactly six digits: four for the year, then two for the month.
        Matcher m = p.matcher(string);
        if (m.matches())
        {
            Calendar c = GregorianCalendar.getInstance();
            int year = Integer.parseInt(m.group(1));
            // Calendar months count from zero.
            int month = Integer.parseInt(m.group(2)) - 1;
            // Only year, month and day are set, so the time of day keeps the current clock value
            // from getInstance.
            c.set(year, month, 1);
            return c.getTime();
        }
        else
        {
            // Input that does not match yields the epoch instead of failing.
            return new Date(0);
        }
    }

    /**
     * The constructor is hidden.
     */
    private ProductVersion()
    {
        // Do nothing
    }

    /**
     * Get an instance of the ProductVersion class.
     *
     * @return An instance of the ProductVersion class.
     */
    public static synchronized ProductVersion getInstance()
    {
        // Synchronized, so concurrent first calls still create only one instance.
        if (me == null)
        {
            // Instantiate the singleton on request.
            me = new ProductVersion();
        }

        // Return the singleton.
        return me;
    }

    /**
     * @return the version
     */
    public IFormattedMessage getMessage()
    {
        // Version message already set as the instance object is unchanging.
        return versionMessage;
    }

    /**
     * @return the date
     */
    public Date getDate()
    {
        // A copy is returned so callers cannot change the shared build date.
        return (Date) date.clone();
    }
}
