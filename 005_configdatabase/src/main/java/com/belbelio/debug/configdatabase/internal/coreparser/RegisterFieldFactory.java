/*
 * Collects the attributes of one register field through setters, then turns them into a
 * RegisterField in getRegisterField, converting bad or missing data into SAX exceptions. A single
 * shared instance is handed out by getInstance and kept until reset, so values set for one field
 * stay in place for the next unless they are set again. The bit layout comes from a bit-range
 * string when one is present, otherwise from separate high and low bit numbers. Access names are
 * tried as AccessType constants first and then as legacy names.
 */
package com.belbelio.debug.configdatabase.internal.coreparser;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.AccessType;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.DisplayFormat;
import com.belbelio.debug.configdatabase.interfaces.IBitRange;
import com.belbelio.debug.configdatabase.internal.BitRange;
import com.belbelio.debug.configdatabase.internal.OldAccessType;
import com.belbelio.debug.configdatabase.internal.RegisterField;
import com.belbelio.debug.configdatabase.internal.parser.IExtendedRegisterField;

import java.util.Arrays;
import java.util.List;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

class RegisterFieldFactory
{

    /**
     * Shared instance, created lazily by getInstance and dropped by reset.
     */
    private static RegisterFieldFactory instance = null;

    /**
     * Applied to every field built afterwards; stays HEX until setDisplayFormat changes it.
     */
    private DisplayFormat preferredDisplayFormat = DisplayFormat.HEX;

    String canonicalName;

    String guiName;

    String descr;

    String bitRangeString;

    String enumID;

    String access;

    /**
     * Kept as text and only parsed in getRegisterField, so a non-numeric value surfaces there as a
     * corrupted-database error.
     */
    String high;

    String low;

    public void setCanonicalName(String canonicalName)
    {
        this.canonicalName = canonicalName;
    }

    public void setGuiName(String guiName)
    {
        this.guiName = guiName;
    }

    public void setDescr(String descr)
    {
        this.descr = descr;
    }

    public void setBitRangeString(String bitRangeString)
    {
        this.bitRangeString = bitRangeString;
    }

    public void setEnumID(String enumID)
    {
        this.enumID = enumID;
    }

    public void setAccess(String access)
    {
        this.access = access;
    }

    public void setHighBit(String high)
    {
        this.high = high;
    }

    public void setLowBit(String low)
    {
        this.low = low;
    }

    static RegisterFieldFactory getInstance()
    {
        if (instance == null)
            instance = new RegisterFieldFactory();
        return instance;
    }

    /**
     * After this, the next getInstance returns a new object with null attributes and the HEX
     * display format.
     */
    static void reset()
    {
        instance = null;
    }

    IExtendedRegisterField getRegisterField() throws SAXException
    {
        List<IBitRange> bitFields;

        // A non-empty bit-range string takes priority, and high and low are then ignored even if
        // set.
        if (bitRangeString != null && !bitRangeString.isEmpty())
        {
            try
            {
                bitFields = BitRange.getBitRangesFromString(bitRangeString);
            }
            catch (ConfigDatabaseException e)
            {
                // The location is null, so the exception carries no line or column; the
                // ConfigDatabaseException is kept as the cause.
                throw new SAXParseException(Messages.MALFORMED_BIT_RANGE_STRING.getLocalisedValue(bitRangeString),
                        null, e);
            }
        }
        else if (high == null || low == null)
        {
            // Without a range string, both bounds are required.
            throw new SAXParseException(
                    com.belbelio.debug.configdatabase.internal.parser.Messages.CORRUPTED_DATABASE_FILE.getLocalisedValue(),
                    null);
        }
        else
        {
            try
            {
                int hi = Integer.parseInt(high);
                int lo = Integer.parseInt(low);
                // BitRange takes the low bound first: high "7" and low "0" give a single
                // BitRange(0, 7).
                bitFields = Arrays.asList(new IBitRange[]
                { new BitRange(lo, hi) });
            }
            catch (NumberFormatException e)
            {
                throw new SAXParseException(
                        com.belbelio.debug.configdatabase.internal.parser.Messages.CORRUPTED_DATABASE_FILE.getLocalisedValue(),
                        null);
            }
        }
        // A missing or empty access value leaves the field UNSPECIFIED.
        AccessType at = AccessType.UNSPECIFIED;
        if (access != null && !access.isEmpty())
        {

            try
            {
                // Matches only exact constant names; any other text throws and drops to the legacy
                // lookup.
                at = AccessType.valueOf(access);
            }
            catch (Exception e)
            {
                // Fall back to the legacy access type names
                at = getAccessType(access);
            }
        }

        RegisterField rf = new RegisterField(canonicalName, guiName, descr, bitFields, at);
        rf.setEnumMapName(enumID);
        rf.setPreferredDisplayFormat(preferredDisplayFormat);
        return rf;

    }

    /**
     * Maps legacy short names through OldAccessType.lookup to four access types, and names
     * matching none of the listed cases raise a SAXException naming the value. The empty check
     * repeats the caller's, so an empty string here gives UNSPECIFIED.
     */
    private static AccessType getAccessType(String s) throws SAXException
    {
        if (s != null && !s.isEmpty())
        {
            switch (OldAccessType.lookup(s))
            {
                case RW:
                    return AccessType.READ_WRITE;
                case RO:
                    return AccessType.READ_ONLY;
                case RMW:
                    return AccessType.READ_MODIFY_WRITE;
                case WO:
                    return AccessType.WRITE_ONLY;
                default:
                    throw new SAXException("Unknown access type - " + s);
            }
        }
        else
        {
            return AccessType.UNSPECIFIED;
        }
    }

    public void setDisplayFormat(DisplayFormat displayFormat)
    {
        this.preferredDisplayFormat = displayFormat;

    }

}
