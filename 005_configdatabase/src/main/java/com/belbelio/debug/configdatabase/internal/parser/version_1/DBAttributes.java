package com.belbelio.debug.configdatabase.internal.parser.version_1;

import com.belbelio.debug.configdatabase.internal.parser.AttributeProcessor;

import java.util.HashMap;
import java.util.Map;

/**
 * Recognised DB View XML element attributes.
 */
public enum DBAttributes implements AttributeProcessor {
	/**
	 * Constant names must equal the XML attribute names so that valueOf resolves them; the three
	 * names that are not valid Java identifiers are mapped below.
	 */
	language, id, type, def, rvc_tag, visible, os, base, name, filter, int_value, enumerationId, schemaLocation, size, access, conditional, high_bit, low_bit, shift, values, offset, address_type, base_addr, tz_world, trustzone, endianess, power_domain_support, value, contexts, os_abstraction, number, core_definition, connection_id, format, board_id, address_prefix, replaceable, core_ref, soc, taxonomyId, image;
	/**
	 * $Revision$
	 */
	private static final String SVN_REVISION = "$Revision$";

	static Map<String, DBAttributes> nameMap = new HashMap<String, DBAttributes>();
	static {
		// "default" is a Java keyword and the prefixed names contain a colon, so none can be a
		// constant name.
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
	 * "$Revision$" has no number, so the pattern does not match and UID stays "$Revision$".
	 */
	static final public String UID = SVN_REVISION.replaceAll("\\$Revision: (\\d+) \\$", "$1");

}
