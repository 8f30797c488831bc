package com.belbelio.debug.configdatabase.internal.parser.version_0;

import com.belbelio.debug.configdatabase.internal.parser.ElementProcessor;
import com.belbelio.debug.configdatabase.internal.parser.IPlatformElementFactory;
import com.belbelio.debug.configdatabase.internal.parser.XMLNode;

import org.xml.sax.SAXParseException;

/**
 * Recognised DB View XML elements of the first data format: those of version 1 without the core
 * elements (core, tcf). The elements are processed as in version 1, which looks the children up
 * through these constants.
 */
public enum DBElements implements ElementProcessor {
	/**
	 * Constant names equal the XML element names so that valueOf resolves them. No constant has a
	 * body of its own: BinParser takes the constants from the class of a constant.
	 */
	access, platform_data, platform_extension, toolkit, taxonomyId, image, description, flash_config, name, connection_type, project_type, execution_environment, config_file, symbols, symbol, param, choice, validator, activity, rddi, features, remote_debug_server, setup_script, teardown_script, eclipse_launch_script, browse_script, browse_details_script, android_setup_script, android_connect_script, android_package_query_script, android_pull_file_script, android_push_file_script, memory_map, memory_region, memory_parameters, parameter, register_list, register, gui_name, device_name, bitField, definition, enumeration, enumItem, device_register, source_checksum, parser_version;

	/**
	 * $Revision: 7460 $
	 */
	private static final String SVN_REVISION = "$Revision: 7460 $";

	/**
	 * Keeps only the digits: "$Revision: 7460 $" gives "7460".
	 */
	static final public String UID = SVN_REVISION.replaceAll("\\$Revision: (\\d+) \\$", "$1");

	/**
	 * Unknown names throw IllegalArgumentException, and null throws NullPointerException.
	 */
	public ElementProcessor getValueOf(String element) {
		return valueOf(element);
	}

	public void processTree(XMLNode node, IPlatformElementFactory builder) throws SAXParseException {
		com.belbelio.debug.configdatabase.internal.parser.version_1.DBElements.valueOf(name()).processTree(node, builder);
	}
}
