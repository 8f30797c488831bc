/*
 * Builds the enumeration for a register field from core definition data, sharing one static
 * instance and the EnumMapBuilder singleton as its working state. A caller resets, sets the name
 * and description, then either gives a whole values string or adds values one at a time (each
 * optionally followed by a GUI name), and finally calls getEnumeration.
 */
package com.belbelio.debug.configdatabase.internal.coreparser;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.IEnumerationValue;
import com.belbelio.debug.configdatabase.internal.FieldEnum;
import com.belbelio.debug.configdatabase.internal.parser.EnumMapBuilder;
import com.belbelio.debug.configdatabase.internal.parser.IFieldEnum;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.util.HexNumberHelper;

import java.util.Map;

class EnumerationFactory
{
   /**
    * Single shared instance whose fields hold the enumeration being built, so only one enumeration
    * can be in progress at a time.
    */
   private static EnumerationFactory m_instance = new EnumerationFactory();
   private static Log m_log = LogFactory.getLog(EnumerationFactory.class);
   private String m_id;
   private String m_description;
   private String m_simpleValues;
   private String m_currentEnumValue;
   
   public static EnumerationFactory getInstance()
   {
      return m_instance;
   }
   
   public void reset()
   {
      m_id = null;
      m_description = null;
      m_simpleValues = null;
      // The builder is cleared too, so values added for an earlier enumeration do not leak into
      // the next one.
      EnumMapBuilder.getInstance().reset();
   }

   public void setName(String str)
   {
      m_id = str;
   }
   
   public void setValues(String str)
   {
      m_simpleValues = str;
   }
   
   public IFieldEnum getEnumeration()
   {
      Map<String, ? extends IEnumerationValue> theEnum = null;
      // A values string takes priority; createEnum then resets the builder, so any values added
      // through addValue are discarded.
      if (m_simpleValues != null)
         theEnum = createEnum(m_simpleValues);
      else
         theEnum = EnumMapBuilder.getInstance().getEnumMap();
      
      // Null only when createEnum hit a number it could not decode.
      if (theEnum != null)
      {
         FieldEnum fe = new FieldEnum(m_id,theEnum);
         fe.setDescription(m_description);
         
         return fe;
      }
      else
         return null;
   }

   private Map<String, ? extends IEnumerationValue> createEnum(String enumDef)
   {
      try
      {
         EnumMapBuilder enumMapBuilder = EnumMapBuilder.getInstance();
         enumMapBuilder.reset();
         
         // Example: "On, Off=0x2" splits into "On" and " Off=0x2"; the second becomes name "_Off"
         // with Integer.decode("0x2") = 2. An entry with more than one '=' is skipped.
         String enumValues[] = enumDef.split(",");
         
         for (String enumValue : enumValues)
         {
            String parts[] = enumValue.split("=");
            
            // fix up the enum name
            String fixedUpName = fixUpEnumName(parts[0]);
            
            // add the enum value to the builder
            if (parts.length == 1)
               enumMapBuilder.addEnumValue(fixedUpName);
            else if (parts.length == 2)
               enumMapBuilder.addEnumValue(fixedUpName,Integer.decode(parts[1]).intValue());
         }
         return enumMapBuilder.getEnumMap();
      }
      catch ( NumberFormatException e )
      {
         m_log.warn(Messages.FAILED_TO_PARSE_ENUM.format(enumDef));
         return null;
      }
   }

   private String fixUpEnumName(String badText)
   {
      // Spaces, dots, hyphens, slashes and ampersands become underscores, and a leading digit gets
      // an underscore prefix, e.g. "2-way" gives "_2_way".
      String noBadChars = badText.replaceAll("[ \\.\\-/&]","_");
      if (noBadChars.matches("[0-9].*"))
      {
         // if the first char is a number add an underscore 
         noBadChars = new StringBuilder("_").append(noBadChars).toString();
      }
      return noBadChars;
   }

   void setDescription(String descStr)
   {
      m_description = descStr;
   }

   public void addValue(String name, String value)
   {
      assert(name != null);
      try
      {
         // If the value cannot be parsed as a number, the name is still added, just without a
         // value.
         int val = HexNumberHelper.parseAddressToInt(value);
         EnumMapBuilder.getInstance().addEnumValue(name,val);
     }
      catch (NumberFormatException e)
      {
         // we may not have a value defined for this enum, just pass its name through
         EnumMapBuilder.getInstance().addEnumValue(name);
      }
      // Remembered so that setEnumerationValueDescription applies its GUI name to the value added
      // last; it must therefore follow an addValue call.
      m_currentEnumValue = name;
   }

   public void setEnumerationValueDescription(String guiName)
   {
      assert(m_currentEnumValue != null);
      EnumMapBuilder.getInstance().setGuiNameForValue(m_currentEnumValue,guiName);
   }
}
