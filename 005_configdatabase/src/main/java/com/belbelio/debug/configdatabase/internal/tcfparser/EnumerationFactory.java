/*
 * Builds one field enumeration at a time from values set by the parsing states, using a single
 * shared instance and the shared enum map builder. Callers reset it, then set the name and either
 * a comma-separated values string or individual values with their GUI names, then call
 * getEnumeration. A values string takes precedence: it is parsed into a freshly reset builder,
 * which discards any individually added values.
 */
package com.belbelio.debug.configdatabase.internal.tcfparser;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.IEnumerationValue;
import com.belbelio.debug.configdatabase.internal.FieldEnum;
import com.belbelio.debug.configdatabase.internal.parser.EnumMapBuilder;
import com.belbelio.debug.configdatabase.internal.parser.IFieldEnum;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.util.HexNumberHelper;

import java.util.Map;

/**
 * A class common to the classes that parse enumerations
 */
class EnumerationFactory
{

    private static Log m_log = LogFactory.getLog(EnumerationFactory.class);

    /**
     * Single shared instance whose fields carry over from one enumeration to the next until reset
     * is called.
     */
    private static EnumerationFactory instance = new EnumerationFactory();

    public static EnumerationFactory getInstance()
    {
        return instance;
    }

    public void reset()
    {
        id = null;
        description = null;
        simpleValues = null;
        // The builder is cleared too, because addValue writes into it directly.
        EnumMapBuilder.getInstance().reset();
    }

    public void setName(String value)
    {
        id = value;
    }

    public void setValues(String values)
    {
        simpleValues = values;
    }

    /**
     * @return the enumeration this factory has created or null if an enumeration
     *         has not been defined
     */
    public IFieldEnum getEnumeration()
    {
        Map<String, ? extends IEnumerationValue> theEnum = null;
        if (simpleValues != null)
        {
            theEnum = createEnum(simpleValues);
        }
        else
        {
            theEnum = EnumMapBuilder.getInstance().getEnumMap();
        }

        // A null map, for example when the values string failed to parse, yields no enumeration.
        if (theEnum != null)
        {
            FieldEnum fe = new FieldEnum(id, theEnum);
            fe.setDescription(description);
            return fe;
        }
        else
        {
            return null;
        }
    }

    private Map<String, ? extends IEnumerationValue> createEnum(String enumDef)
    {

        try
        {
            EnumMapBuilder enumMapBuilder = EnumMapBuilder.getInstance();
            enumMapBuilder.reset();
            // For "ON=1,OFF" the part "ON=1" adds ON with value 1, and "OFF" adds a value without
            // a number; a part with more than one '=' is skipped. A number Integer.decode rejects
            // drops the whole enumeration with a warning.
            String[] enumValues = enumDef.split(",");
            for (String enumValue : enumValues)
            {
                String[] tmp = enumValue.split("=");
                String fixedUpName = fixUpEnumName(tmp[0]);
                if (tmp.length == 1)
                {
                    enumMapBuilder.addEnumValue(fixedUpName);
                }
                else if (tmp.length == 2)
                {
                    enumMapBuilder.addEnumValue(fixedUpName, Integer.decode(tmp[1]));
                }
            }
            return enumMapBuilder.getEnumMap();
        }
        catch (NumberFormatException e)
        {
            m_log.warn(Messages.FAILED_TO_PARSE_ENUM.format(enumDef));
            return null;
        }
    }

    /**
     * @return A replacement name from the given badText
     *
     */
    private String fixUpEnumName(String badText)
    {
        // Spaces, dots, hyphens, slashes and ampersands become underscores, and a leading digit
        // gets an underscore prefix, so "Reset state (AIRCR)" becomes "Reset_state_(AIRCR)" and
        // "11010" becomes "_11010".
        String noBadChars = badText.replaceAll("[ \\.\\-/&]", "_");
        if (noBadChars.matches("[0-9].*"))
        {
            noBadChars = "_" + noBadChars;
        }
        return noBadChars;
    }

    void setDescription(String descStr)
    {
        this.description = descStr;
    }

    public void addValue(String name, String value)
    {
        assert (name != null);
        try
        {
            // A number that HexNumberHelper rejects with NumberFormatException is added without a
            // value.
            int val = HexNumberHelper.parseAddressToInt(value);
            EnumMapBuilder.getInstance().addEnumValue(name, val);
        }
        catch (NumberFormatException e)
        {
            EnumMapBuilder.getInstance().addEnumValue(name);
        }

        // Remembered so that a later GUI name attaches to this value.
        currentEnumValue = name;
    }

    public void setEnumerationValueDescription(String guiName)
    {
        // Requires addValue to have been called first.
        assert (currentEnumValue != null);
        EnumMapBuilder.getInstance().setGuiNameForValue(currentEnumValue, guiName);
    }

    private String id;
    private String description;
    private String simpleValues;
    private String currentEnumValue;
}
