package com.belbelio.debug.configdatabase.internal.parser.version_0;

import com.belbelio.debug.configdatabase.internal.parser.AttributeProcessor;

import java.util.HashMap;
import java.util.Map;

/**
 * Recognised DB View XML element attributes.
 */
public enum DBAttributes implements AttributeProcessor {
	/**
	 * Constant names must equal the XML attribute names so that valueOf resolves them; names that
	 * cannot be Java identifiers go through nameMap instead.
	 */
	language, id, type, def, rvc_tag, visible, os, base, name, int_value, enumerationId, schemaLocation, size, access, conditional, high_bit, low_bit, shift, values, offset, address_type, base_addr, tz_world, trustzone, endianess, power_domain_support, value, contexts, os_abstraction, number;

	/**
	 * $Revision: 7460 $
	 */
	private static final String SVN_REVISION = "$Revision: 7460 $";

	static Map<String, DBAttributes> nameMap = new HashMap<String, DBAttributes>();

	static {
		// "default" is a Java keyword and "xml:base" and "xsi:schemaLocation" contain a colon, so
		// these three cannot be constant names.
		nameMap.put("default", def);
		nameMap.put("xml:base", base);
		nameMap.put("xsi:schemaLocation", schemaLocation);
	}

	/**
	 * Alternative way to obtain equivalent enumeration for a given String. Utilises private map to return some enumerations.
	 * 
	 * @see java.lang.Enum#valueOf(java.lang.Class, java.lang.String)
	 */
	public AttributeProcessor getValueOf(String name) {

		if (nameMap.containsKey(name)) {
			return nameMap.get(name);
		}

		// Unknown names throw IllegalArgumentException, and null throws NullPointerException.
		return valueOf(name);
	}

	/**
	 * Keeps only the digits: "$Revision: 7460 $" gives "7460".
	 */
	static final public String UID = SVN_REVISION.replaceAll("\\$Revision: (\\d+) \\$", "$1");

}
