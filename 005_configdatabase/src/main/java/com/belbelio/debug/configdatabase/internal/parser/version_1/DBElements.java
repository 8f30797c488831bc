/*
 * Turns a parsed platform XML tree into configuration database objects. Each constant's
 * processTree handles one element after its children, reads the child nodes' userData (parameters,
 * activities, memory regions, registers and so on), hands them to the IPlatformElementFactory and
 * stores its own result in node.userData for its parent. The helpers child, children, text and
 * required find children by name through the processed node's own element type. attr reads
 * attributes, and address and number parse numeric text. failure wraps each problem in a
 * SAXParseException whose cause carries the formatted message.
 */
package com.belbelio.debug.configdatabase.internal.parser.version_1;

import com.belbelio.debug.configdatabase.interfaces.AccessType;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IActivity;
import com.belbelio.debug.configdatabase.interfaces.IBitRange;
import com.belbelio.debug.configdatabase.interfaces.IDeviceRegisterReference;
import com.belbelio.debug.configdatabase.interfaces.IExecutionEnvironment;
import com.belbelio.debug.configdatabase.interfaces.IMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IMemoryRegion;
import com.belbelio.debug.configdatabase.interfaces.IParameter;
import com.belbelio.debug.configdatabase.interfaces.IPlatform;
import com.belbelio.debug.configdatabase.interfaces.IProjectType;
import com.belbelio.debug.configdatabase.interfaces.IRegister;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;
import com.belbelio.debug.configdatabase.interfaces.IScript;
import com.belbelio.debug.configdatabase.internal.CoreExtensionInfo;
import com.belbelio.debug.configdatabase.internal.OldAccessType;
import com.belbelio.debug.configdatabase.internal.parser.ElementProcessor;
import com.belbelio.debug.configdatabase.internal.parser.EnumMapBuilder;
import com.belbelio.debug.configdatabase.internal.parser.IExtendedRegisterField;
import com.belbelio.debug.configdatabase.internal.parser.IFieldEnum;
import com.belbelio.debug.configdatabase.internal.parser.IPlatformElementFactory;
import com.belbelio.debug.configdatabase.internal.parser.ISymbolList;
import com.belbelio.debug.configdatabase.internal.parser.MemoryParameters;
import com.belbelio.debug.configdatabase.internal.parser.MemoryType;
import com.belbelio.debug.configdatabase.internal.parser.Messages;
import com.belbelio.debug.configdatabase.internal.parser.TrustZoneSupport;
import com.belbelio.debug.configdatabase.internal.parser.TrustZoneWorld;
import com.belbelio.debug.configdatabase.internal.parser.XMLNode;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.text.IFormattedMessage;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXParseException;

/**
 * Recognised DB View XML elements. Each element is processed when it ends, after its children, and
 * leaves what it built in its node's userData for its parent. A platform file reads:
 *
 * <pre>
 * platform_data [type]: toolkit, taxonomyId, image, description, flash_config (read first, by
 *     PlatformPhase1Parser), connection_type, project_type
 * project_type [type, os_abstraction]: name, description, memory_map, register_list, register,
 *     execution_environment
 * execution_environment [id]: name, description, config_file, symbols (symbol, param), param, activity
 * param [id, default, visible, rvc_tag]: name, description, choice [name, value], validator
 * activity [id, type]: name, description, param, rddi [name], toolkit, features, remote_debug_server,
 *     core [connection_id, core_definition | soc, core_ref] (tcf [board_id, address_prefix, replaceable]),
 *     and the scripts setup_script ... android_push_file_script [name] (text: the arguments)
 * memory_map [id, endianess, trustzone]: name, description, memory_region
 * memory_region [id, type, base_addr, size, access, tz_world]: name, description,
 *     memory_parameters [contexts] (parameter [name, value])
 * register_list [name]: description, register, register_list
 * register [name, size, access, offset]: gui_name, description, device_name, bitField, enumeration,
 *     device_register [name, high_bit, low_bit, shift]
 * bitField [name, access, high_bit, low_bit, enumerationId]: gui_name, description, definition
 * enumeration [name, values]: enumItem [name, number] (text: the gui name)
 * </pre>
 *
 * Children are looked up by name through the processed node's own element type, so the version 0
 * elements, which have the same names, are processed here too.
 */
public enum DBElements implements ElementProcessor {
	/**
	 * Constant names equal the XML element names so that valueOf resolves them. No constant has a
	 * body of its own: BinParser takes the constants from the class of a constant.
	 */
	project_type, platform_data, platform_extension, toolkit, taxonomyId, image, description, flash_config, name, connection_type, execution_environment, config_file, symbols, symbol, param, choice, validator, activity, rddi, features, remote_debug_server, setup_script, teardown_script, eclipse_launch_script, browse_script, browse_details_script, android_setup_script, android_connect_script, android_package_query_script, android_pull_file_script, android_push_file_script, core, tcf, memory_map, memory_region, memory_parameters, parameter, register_list, register, gui_name, device_name, access, bitField, definition, enumeration, enumItem, device_register, source_checksum, parser_version;

	/**
	 * $Revision$
	 */
	private static final String SVN_REVISION = "$Revision$";

	/**
	 * "$Revision$" has no number, so the pattern does not match and UID stays "$Revision$".
	 */
	static final public String UID = SVN_REVISION.replaceAll("\\$Revision: (\\d+) \\$", "$1");

	/**
	 * Unknown names throw IllegalArgumentException, and null throws NullPointerException.
	 */
	public ElementProcessor getValueOf(String element) {
		return valueOf(element);
	}

	/**
	 * Relies on bottom-up order: every child must already have set its userData, or its parent
	 * passes null on to the builder.
	 */
	public void processTree(XMLNode node, IPlatformElementFactory builder) throws SAXParseException {
		switch (this) {
		case platform_data:
			processPlatform(node, builder);
			break;
		case project_type:
			processProjectType(node, builder);
			break;
		case execution_environment:
			processExecutionEnvironment(node, builder);
			break;
		case symbols:
			ISymbolList symbolList = builder.createSymbolList();
			// Plain symbol names are added first, in document order, then the parameter symbols
			// that each param child built when it ended.
			for (XMLNode symbolNode : children(node, symbol)) {
				symbolList.addSymbol(symbolNode.getCharData().trim());
			}
			for (XMLNode paramNode : children(node, param)) {
				symbolList.addSymbol((IParameter<?>) paramNode.userData);
			}
			node.userData = symbolList;
			break;
		case param:
			processParameter(node, builder);
			break;
		case activity:
			processActivity(node, builder);
			break;
		case tcf:
			// board_id is required. replaceable is false unless it reads "true" in any case, since
			// Boolean.parseBoolean gives false for null and for any other text.
			node.userData = new CoreExtensionInfo(attr(node, DBAttributes.board_id, true),
					attr(node, DBAttributes.address_prefix, false),
					Boolean.parseBoolean(attr(node, DBAttributes.replaceable, false)));
			break;
		case memory_map:
			processMemoryMap(node, builder);
			break;
		case memory_region:
			processMemoryRegion(node, builder);
			break;
		case memory_parameters:
			// A LinkedHashMap keeps the parameters in document order; a repeated name keeps its
			// first position but takes the last value.
			Map<String, String> values = new LinkedHashMap<String, String>();
			for (XMLNode parameterNode : children(node, parameter)) {
				values.put(attr(parameterNode, DBAttributes.name, true), attr(parameterNode, DBAttributes.value, true));
			}
			node.userData = new MemoryParameters(attr(node, DBAttributes.contexts, false), values);
			break;
		case register_list:
			IRegisterList registerList = builder.createRegisterList(attr(node, DBAttributes.name, true), text(node, description));
			// Registers are added before nested register lists, whatever their order in the file.
			for (XMLNode registerNode : children(node, register)) {
				builder.addRegisterToRegisterList(registerList, (IRegister) registerNode.userData);
			}
			for (XMLNode listNode : children(node, register_list)) {
				builder.addRegisterListToRegisterList(registerList, (IRegisterList) listNode.userData);
			}
			node.userData = registerList;
			break;
		case register:
			processRegister(node, builder);
			break;
		case bitField:
			List<IBitRange> bitRanges;
			String high = attr(node, DBAttributes.high_bit, false);
			// A high_bit gives one range and makes low_bit required, so low_bit="4" high_bit="7"
			// gives createBitRanges(4, 7). Without high_bit, the required definition text goes to
			// the builder instead.
			if (high != null) {
				bitRanges = builder.createBitRanges(number(attr(node, DBAttributes.low_bit, true)), number(high));
			} else {
				bitRanges = builder.createBitRanges(required(node, definition));
			}
			node.userData = builder.createRegisterField(attr(node, DBAttributes.name, true), text(node, gui_name),
					text(node, description), bitRanges, accessType(attr(node, DBAttributes.access, false)),
					attr(node, DBAttributes.enumerationId, false));
			break;
		case enumeration:
			processEnumeration(node, builder);
			break;
		case device_register:
			// All four attributes are required, and each is parsed by number.
			node.userData = builder.createRegisterReference(attr(node, DBAttributes.name, true),
					number(attr(node, DBAttributes.low_bit, true)), number(attr(node, DBAttributes.high_bit, true)),
					number(attr(node, DBAttributes.shift, true)));
			break;
		// Elements without a case store no userData; their parents read their text or attributes
		// directly.
		default:
			// text and marker elements: their parents read them
			break;
		}
	}

	private static void processPlatform(XMLNode node, IPlatformElementFactory builder) throws SAXParseException {
		String type = attr(node, DBAttributes.type, false);
		String imageURL = text(node, image);
		String taxonomy = text(node, taxonomyId);
		String checksum = text(node, source_checksum);
		String parserHash = text(node, parser_version);
		try {
			// Only the type, the connection types and the image URL are inside the try; an unknown
			// enum name or a malformed URL becomes SAX_PARSE_ERROR_DETAIL_STRING with the
			// exception's message.
			if (type != null) {
				builder.setPlatformType(IPlatform.TypeID.valueOf(type));
			}
			for (XMLNode connectionNode : children(node, connection_type)) {
				builder.addConnectionType(IPlatform.ConnectionType.valueOf(connectionNode.getCharData().trim()));
			}
			if (imageURL != null) {
				builder.setImage(new URL(imageURL));
			}
		} catch (IllegalArgumentException | MalformedURLException e) {
			throw failure(Messages.SAX_PARSE_ERROR_DETAIL_STRING.format(e.getMessage()), e);
		}
		if (taxonomy != null) {
			builder.setTaxonomyId(taxonomy);
		}
		if (checksum != null) {
			// The checksum text is read as base 16, so "1f" gives 31; parser_version is read as a
			// decimal int.
			builder.setChecksum(new BigInteger(checksum, 16));
		}
		if (parserHash != null) {
			builder.setParserHash(Integer.parseInt(parserHash));
		}
	}

	private static void processProjectType(XMLNode node, IPlatformElementFactory builder) throws SAXParseException {
		// name is required. A builder ConfigDatabaseException or an unknown os_abstraction name
		// becomes FAILED_TO_FIND_OR_CREATE_PROJECT_TYPE for this project name.
		String projectName = required(node, name);
		String osAbstraction = attr(node, DBAttributes.os_abstraction, false);
		IProjectType projectType;
		try {
			projectType = builder.createProjectType(projectName, text(node, description), attr(node, DBAttributes.type, false),
					osAbstraction == null ? null : IProjectType.OSAbstractionID.valueOf(osAbstraction));
		} catch (ConfigDatabaseException | IllegalArgumentException e) {
			throw failure(Messages.FAILED_TO_FIND_OR_CREATE_PROJECT_TYPE.format(projectName), e);
		}
		// Children are attached in a fixed order: memory maps, register lists, registers, then
		// execution environments.
		for (XMLNode mapNode : children(node, memory_map)) {
			builder.addMemoryMapToProjectType(projectType, (IMemoryMap) mapNode.userData);
		}
		for (XMLNode listNode : children(node, register_list)) {
			builder.addRegisterListToProjectType(projectType, (IRegisterList) listNode.userData);
		}
		for (XMLNode registerNode : children(node, register)) {
			builder.addRegisterToProjectType(projectType, (IRegister) registerNode.userData);
		}
		for (XMLNode environmentNode : children(node, execution_environment)) {
			builder.addExecutionEnvironmentToProjectType(projectType, (IExecutionEnvironment) environmentNode.userData);
		}
		// The project type is registered under its name only after all its children are attached.
		builder.addProjectType(projectName, projectType);
		node.userData = projectType;
	}

	private static void processExecutionEnvironment(XMLNode node, IPlatformElementFactory builder) throws SAXParseException {
		String environmentName = required(node, name);
		String id = attr(node, DBAttributes.id, false);
		XMLNode symbolsNode = child(node, symbols);
		// Without an id attribute the name doubles as the id: id="BARE_METAL" gives BARE_METAL,
		// and no id with name Bare Metal Debug gives "Bare Metal Debug". A symbols child is
		// optional, and without one a null list is passed.
		IExecutionEnvironment environment = builder.createExecutionEnvironment(environmentName, text(node, description),
				text(node, config_file), id == null ? environmentName : id,
				symbolsNode == null ? null : (ISymbolList) symbolsNode.userData);
		for (XMLNode paramNode : children(node, param)) {
			builder.addParameterToExecutionEnvironment(environment, (IParameter<?>) paramNode.userData);
		}
		for (XMLNode activityNode : children(node, activity)) {
			builder.addActivityToExecutionEnvironment(environment, (IActivity) activityNode.userData);
		}
		node.userData = environment;
	}

	private static void processParameter(XMLNode node, IPlatformElementFactory builder) throws SAXParseException {
		String id = attr(node, DBAttributes.id, true);
		String defaultValue = attr(node, DBAttributes.def, false);
		String rvcTag = attr(node, DBAttributes.rvc_tag, false);
		String parameterName = text(node, name);
		IParameter<String> parameter;
		// The presence of any choice child decides between a choice parameter, which receives no
		// description, and a plain string parameter; rvc_tag, when present, picks the overload
		// that takes it.
		if (child(node, choice) != null) {
			Map<String, String> choices = new LinkedHashMap<String, String>();
			for (XMLNode choiceNode : children(node, choice)) {
				choices.put(attr(choiceNode, DBAttributes.name, true), attr(choiceNode, DBAttributes.value, true));
			}
			parameter = rvcTag == null ? builder.createStringChoiceParameter(parameterName, defaultValue, id, choices)
					: builder.createStringChoiceParameter(parameterName, defaultValue, id, rvcTag, choices);
		} else {
			parameter = rvcTag == null ? builder.createStringParameter(parameterName, defaultValue, text(node, description), id)
					: builder.createStringParameter(parameterName, defaultValue, text(node, description), id, rvcTag);
		}
		String visible = attr(node, DBAttributes.visible, false);
		// visible is applied only when present, and any text other than "true" in any case makes
		// the parameter hidden.
		if (visible != null) {
			builder.setVisibilityOfParameter(parameter, Boolean.parseBoolean(visible));
		}
		String validatorName = text(node, validator);
		// A validator child's trimmed text names the validator, which is set only when the child
		// exists.
		if (validatorName != null) {
			builder.setDS5ValidatorForParam(parameter, validatorName);
		}
		node.userData = parameter;
	}

	private static void processActivity(XMLNode node, IPlatformElementFactory builder) throws SAXParseException {
		String activityName = required(node, name);
		// Each script child is optional and gives null when absent; android_push_file_script is
		// passed before android_pull_file_script.
		IActivity newActivity = builder.createActivity(activityName, text(node, description), script(node, setup_script, builder),
				script(node, teardown_script, builder), script(node, eclipse_launch_script, builder),
				script(node, browse_script, builder), script(node, browse_details_script, builder),
				script(node, android_setup_script, builder), script(node, android_connect_script, builder),
				script(node, android_package_query_script, builder), script(node, android_push_file_script, builder),
				script(node, android_pull_file_script, builder), text(node, remote_debug_server), text(node, features));
		// Everything after creation shares one try, so an unknown type name or a builder
		// ConfigDatabaseException becomes FAILED_TO_LOAD_DEBUG_ACTIVITY naming this activity.
		try {
			String type = attr(node, DBAttributes.type, false);
			if (type != null) {
				builder.setActivityType(newActivity, IActivity.TypeID.valueOf(type));
			}
			for (XMLNode paramNode : children(node, param)) {
				builder.addParameterToActivity(newActivity, (IParameter<?>) paramNode.userData);
			}
			XMLNode rddiNode = child(node, rddi);
			if (rddiNode != null) {
				// rddi text is the path; an rddi element with only a name attribute passes null as
				// its path.
				String path = rddiNode.getCharData().trim();
				builder.addRddiInfoToActivity(newActivity,
						builder.createRDDIInfo(attr(rddiNode, DBAttributes.name, true), path.isEmpty() ? null : path));
			}
			for (XMLNode toolkitNode : children(node, toolkit)) {
				builder.addToolkitFilterToActivity(newActivity, toolkitNode.getCharData().trim());
			}
			XMLNode coreNode = child(node, core);
			if (coreNode != null) {
				// The tcf children, each already a CoreExtensionInfo, are collected in document
				// order for the core definition.
				List<CoreExtensionInfo> extensions = new ArrayList<CoreExtensionInfo>();
				for (XMLNode tcfNode : children(coreNode, tcf)) {
					extensions.add((CoreExtensionInfo) tcfNode.userData);
				}
				String deviceID = attr(coreNode, DBAttributes.connection_id, false);
				if (deviceID != null) {
					builder.setDeviceID(newActivity, deviceID);
				}
				String soc = attr(coreNode, DBAttributes.soc, false);
				// A soc attribute picks the soc form and makes core_ref required; without soc,
				// core_definition is required.
				if (soc != null) {
					builder.setCoreDefinition(newActivity, soc, attr(coreNode, DBAttributes.core_ref, true), extensions);
				} else {
					builder.setCoreDefinition(newActivity, attr(coreNode, DBAttributes.core_definition, true), extensions);
				}
			}
		} catch (ConfigDatabaseException | IllegalArgumentException e) {
			throw failure(Messages.FAILED_TO_LOAD_DEBUG_ACTIVITY.format(activityName), e);
		}
		node.userData = newActivity;
	}

	private static IScript script(XMLNode node, DBElements scriptElement, IPlatformElementFactory builder) throws SAXParseException {
		XMLNode scriptNode = child(node, scriptElement);
		if (scriptNode == null) {
			return null;
		}
		// name is required; text that is only whitespace counts as no arguments and gives null.
		String arguments = scriptNode.getCharData().trim();
		return builder.createScript(attr(scriptNode, DBAttributes.name, true), arguments.isEmpty() ? null : arguments);
	}

	private static void processMemoryMap(XMLNode node, IPlatformElementFactory builder) throws SAXParseException {
		List<IMemoryRegion> regions = new ArrayList<IMemoryRegion>();
		for (XMLNode regionNode : children(node, memory_region)) {
			regions.add((IMemoryRegion) regionNode.userData);
		}
		String endianess = attr(node, DBAttributes.endianess, false);
		// Without endianess the builder receives the name, description, id and region list in one
		// call. With endianess, a byte-ordered map is created without the id and the regions are
		// added one at a time.
		if (endianess == null) {
			node.userData = builder.createMemoryMap(text(node, name), text(node, description), attr(node, DBAttributes.id, false), regions);
			return;
		}
		String trustzone = attr(node, DBAttributes.trustzone, false);
		IMemoryMap map;
		try {
			// trustzone counts as supported only when it names TrustZoneSupport.Supported, and no
			// attribute means unsupported; an unknown name, like an unknown endianess, fails the
			// parse.
			map = builder.createMemoryMap(text(node, name), text(node, description), ByteOrder.valueOf(endianess),
					trustzone != null && TrustZoneSupport.valueOf(trustzone) == TrustZoneSupport.Supported);
		} catch (IllegalArgumentException e) {
			throw failure(Messages.SAX_PARSE_ERROR_DETAIL_STRING.format(e.getMessage()), e);
		}
		for (IMemoryRegion region : regions) {
			builder.addMemoryRegionToMap(map, region);
		}
		node.userData = map;
	}

	private static void processMemoryRegion(XMLNode node, IPlatformElementFactory builder) throws SAXParseException {
		String type = attr(node, DBAttributes.type, false);
		MemoryType memoryType;
		try {
			// A region with no type attribute is RAM; an unknown type fails with BAD_MEMORY_TYPE.
			memoryType = type == null ? MemoryType.RAM : MemoryType.lookup(type);
		} catch (IllegalArgumentException e) {
			throw failure(Messages.BAD_MEMORY_TYPE.format(type), e);
		}
		String world = attr(node, DBAttributes.tz_world, false);
		TrustZoneWorld trustZoneWorld;
		try {
			trustZoneWorld = world == null ? null : TrustZoneWorld.lookup(world);
		} catch (IllegalArgumentException e) {
			throw failure(Messages.BAD_TRUST_ZONE_WORLD.format(world), e);
		}
		String base = attr(node, DBAttributes.base_addr, true);
		long start = address(base);
		// base_addr and size are both required, and end is inclusive: base 0x20000000 with size
		// 0x1000 gives end 0x20000FFF.
		long end = start + address(attr(node, DBAttributes.size, true)) - 1;
		String regionName = text(node, name);
		String id = attr(node, DBAttributes.id, false);
		IMemoryRegion region;
		try {
			// FLASH comes first, so a flash region ignores tz_world; the access width, 0 when
			// absent, applies only to regions with neither FLASH nor a world.
			if (memoryType == MemoryType.FLASH) {
				region = builder.createFlashMemoryRegion(regionName, text(node, description), id, start, end);
			} else if (trustZoneWorld != null) {
				region = builder.createMemoryRegion(regionName, text(node, description), id, start, end, trustZoneWorld);
			} else {
				String width = attr(node, DBAttributes.access, false);
				region = builder.createRAMMemoryRegion(regionName, text(node, description), id, start, end,
						width == null ? 0 : number(width));
			}
		} catch (ConfigDatabaseException | AddressFormatException e) {
			// Builder failures here are reported against the base address text.
			throw failure(Messages.INVALID_ADDRESS.format(base), e);
		}
		for (XMLNode parametersNode : children(node, memory_parameters)) {
			builder.addParametersToMemoryRegion(region, (MemoryParameters) parametersNode.userData);
		}
		node.userData = region;
	}

	private static void processRegister(XMLNode node, IPlatformElementFactory builder) throws SAXParseException {
		String canonicalName = attr(node, DBAttributes.name, true);
		int size = number(attr(node, DBAttributes.size, true));
		String accessName = attr(node, DBAttributes.access, false);
		// access may be an attribute or a child element; the attribute wins when both exist.
		AccessType accessType = accessType(accessName != null ? accessName : text(node, access));
		String offset = attr(node, DBAttributes.offset, false);
		IRegister newRegister;
		// The form is chosen in order: an offset gives an SFR register at that address,
		// device_register children give a virtual register built from their references, and
		// otherwise a plain register whose device name defaults to its canonical name.
		if (offset != null) {
			try {
				newRegister = builder.createSFRRegister(canonicalName, text(node, gui_name), text(node, description), size,
						accessType, address(offset));
			} catch (AddressFormatException e) {
				throw failure(Messages.INVALID_ADDRESS.format(offset), e);
			}
		} else if (child(node, device_register) != null) {
			List<IDeviceRegisterReference> references = new ArrayList<IDeviceRegisterReference>();
			for (XMLNode referenceNode : children(node, device_register)) {
				references.add((IDeviceRegisterReference) referenceNode.userData);
			}
			newRegister = builder.createVirtualRegister(canonicalName, text(node, gui_name), text(node, description), size,
					accessType, references);
		} else {
			String deviceName = text(node, device_name);
			newRegister = builder.createRegister(canonicalName, deviceName == null ? canonicalName : deviceName,
					text(node, gui_name), text(node, description), size, accessType);
		}
		// Enumerations are attached before the fields, so getEnumMapFromRegister can find the map
		// that a field names by enumerationId.
		for (XMLNode enumerationNode : children(node, enumeration)) {
			builder.addFieldEnumToRegister(newRegister, (IFieldEnum) enumerationNode.userData);
		}
		for (XMLNode fieldNode : children(node, bitField)) {
			IExtendedRegisterField field = (IExtendedRegisterField) fieldNode.userData;
			builder.addFieldToRegister(newRegister, field);
			// A field whose named map is not on the register keeps no map.
			if (field != null && field.getEnumMapName() != null) {
				Map<String, com.belbelio.debug.configdatabase.interfaces.IEnumerationValue> enumMap = builder
						.getEnumMapFromRegister(newRegister, field.getEnumMapName());
				if (enumMap != null) {
					field.setEnumMap(enumMap);
				}
			}
		}
		node.userData = newRegister;
	}

	/**
	 * The values attribute, e.g. "A=0,B=0x2,C", or else the enumItem children give the values; a
	 * value without a number follows the one before it.
	 */
	private static void processEnumeration(XMLNode node, IPlatformElementFactory builder) throws SAXParseException {
		EnumMapBuilder enumMapBuilder = EnumMapBuilder.getInstance();
		// The builder is one shared instance, so it is reset first and values from an earlier
		// enumeration do not carry over.
		enumMapBuilder.reset();
		String values = attr(node, DBAttributes.values, false);
		try {
			if (values != null) {
				// Each entry and each number after = is trimmed; Long.decode accepts decimal, 0x
				// or # hex, and octal with a leading 0.
				for (String value : values.split(",")) {
					String[] parts = value.trim().split("=");
					if (parts.length == 1) {
						enumMapBuilder.addEnumValue(parts[0]);
					} else {
						// intValue keeps the low 32 bits, so 0x1FFFFFFFF becomes -1.
						enumMapBuilder.addEnumValue(parts[0], Long.decode(parts[1].trim()).intValue());
					}
				}
			} else {
				for (XMLNode itemNode : children(node, enumItem)) {
					String itemName = attr(itemNode, DBAttributes.name, true);
					String itemNumber = attr(itemNode, DBAttributes.number, false);
					if (itemNumber == null) {
						enumMapBuilder.addEnumValue(itemName);
					} else {
						enumMapBuilder.addEnumValue(itemName, Long.decode(itemNumber).intValue());
					}
					// An enumItem's non-blank text becomes the gui name of that value.
					if (!itemNode.getCharData().trim().isEmpty()) {
						enumMapBuilder.setGuiNameForValue(itemName, itemNode.getCharData().trim());
					}
				}
			}
		} catch (NumberFormatException e) {
			// The error names the values attribute text or, when enumItem children were used, the
			// enumeration's name.
			throw failure(Messages.ENUM_MAP_FORMAT_ERROR.format(values != null ? values : attr(node, DBAttributes.name, false)), e);
		}
		node.userData = builder.createFieldEnum(attr(node, DBAttributes.name, true), enumMapBuilder.getEnumMap());
	}

	/**
	 * A missing or empty access means UNSPECIFIED. The names of AccessType and the older forms of
	 * OldAccessType, e.g. "RW" or "Read Only", are accepted; others give UNSPECIFIED.
	 */
	private static AccessType accessType(String accessName) {
		if (accessName == null || accessName.isEmpty()) {
			return AccessType.UNSPECIFIED;
		}
		try {
			return AccessType.valueOf(accessName);
		} catch (IllegalArgumentException e) {
			// not a new-form name; try the old form
		}
		try {
			// The old forms map RO to READ_ONLY, RMW to READ_MODIFY_WRITE and WO to WRITE_ONLY;
			// every other old form gives READ_WRITE.
			switch (OldAccessType.lookup(accessName)) {
			case RO:
				return AccessType.READ_ONLY;
			case RMW:
				return AccessType.READ_MODIFY_WRITE;
			case WO:
				return AccessType.WRITE_ONLY;
			default:
				return AccessType.READ_WRITE;
			}
		} catch (IllegalArgumentException e) {
			return AccessType.UNSPECIFIED;
		}
	}

	private static long address(String value) throws SAXParseException {
		try {
			// Trimmed text goes through Long.decode: "0x100" gives 256, "010" gives 8 as octal and
			// "-5" gives -5. Any other text becomes an INVALID_ADDRESS parse failure.
			return Long.decode(value.trim());
		} catch (NumberFormatException e) {
			throw failure(Messages.INVALID_ADDRESS.format(value), e);
		}
	}

	private static int number(String value) throws SAXParseException {
		// The cast keeps the low 32 bits, so "0x100000000" gives 0.
		return (int) address(value);
	}

	/**
	 * The element of the same name in the node's own element type, or null when that type has none.
	 */
	private static ElementProcessor element(XMLNode node, DBElements element) {
		try {
			// Version 0 nodes resolve through their own enum, so a name that type lacks, such as
			// core or tcf, gives null, and child and children then find nothing.
			return node.getElement().getValueOf(element.name());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static XMLNode child(XMLNode node, DBElements element) {
		ElementProcessor processor = element(node, element);
		return processor == null ? null : node.findChild(processor);
	}

	private static Iterable<XMLNode> children(XMLNode node, DBElements element) {
		ElementProcessor processor = element(node, element);
		// An empty list lets callers loop without a null check.
		return processor == null ? Collections.<XMLNode> emptyList() : node.getChildren(processor);
	}

	/**
	 * The trimmed text of the child, or null when there is none. Of several children, such as names
	 * in several languages, the English one, or else one without a language, is taken, or else
	 * the first.
	 */
	private static String text(XMLNode node, DBElements element) throws SAXParseException {
		XMLNode found = null;
		for (XMLNode childNode : children(node, element)) {
			String language = attr(childNode, DBAttributes.language, false);
			// Example: languages de then en give en, which ends the loop; de then no language
			// gives the one without a language; de then fr gives de. Of two children without a
			// language, the later one is kept.
			if (found == null || language == null || language.equals("en")) {
				found = childNode;
				if (language != null && language.equals("en")) {
					break;
				}
			}
		}
		return found == null ? null : found.getCharData().trim();
	}

	private static String required(XMLNode node, DBElements element) throws SAXParseException {
		String value = text(node, element);
		if (value == null) {
			// An empty element still counts as present, since text returns "" for it; only a
			// missing child gives MISSING_ELEMENT naming the child and its parent's element.
			throw failure(Messages.MISSING_ELEMENT.format(element.name(), node.getElement().toString()), null);
		}
		return value;
	}

	/**
	 * The attribute of that name in whichever attribute type the node holds.
	 */
	private static String attr(XMLNode node, DBAttributes attribute, boolean required) throws SAXParseException {
		// node.attributes, when set, is searched by the name's string, so entries keyed by either
		// attribute type match; only when no entry matches is getValueOfAttribute asked, with the
		// required flag.
		if (node.attributes != null) {
			for (Map.Entry<? extends Object, String> entry : node.attributes.entrySet()) {
				if (entry.getKey().toString().equals(attribute.toString())) {
					return entry.getValue();
				}
			}
		}
		return node.getValueOfAttribute(attribute, required);
	}

	/**
	 * The message is kept in a ConfigDatabaseException cause, so that it reaches the caller of the
	 * parse.
	 */
	private static SAXParseException failure(IFormattedMessage message, Exception cause) {
		// No locator is passed, so the exception carries only the localised message and the
		// wrapped cause.
		return new SAXParseException(message.getLocalisedValue(), null, new ConfigDatabaseException(message, cause));
	}
}
