/*
 * Parses a core definition XML document as a state machine in which each enum constant handles one
 * element kind. Each SAX event goes to the current state: startElement pushes that state on
 * previousStates and returns the state for the child, and endElement pops back once the state's
 * own element closes. All states share static fields: text buffers for names, descriptions and bit
 * ranges, the fields and device names of the register being built, the enumerations seen in the
 * current register list, and currentRegisterList, which receives new registers and sub-lists.
 * setInternalCoreDefinition must run before the first event, because the root state reads the root
 * register list from that definition. Subtrees starting at boards or peripheral are handed to a
 * TCFHandler, and its results are merged back.
 */
package com.belbelio.debug.configdatabase.internal.coreparser;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.AccessType;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.ICoreDefinition;
import com.belbelio.debug.configdatabase.interfaces.IEnumerationValue;
import com.belbelio.debug.configdatabase.interfaces.IMemoryRegion;
import com.belbelio.debug.configdatabase.interfaces.IRegister;
import com.belbelio.debug.configdatabase.interfaces.IRegisterField;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;
import com.belbelio.debug.configdatabase.internal.OldAccessType;
import com.belbelio.debug.configdatabase.internal.RegisterField;
import com.belbelio.debug.configdatabase.internal.RegisterList;
import com.belbelio.debug.configdatabase.internal.parser.IFieldEnum;
import com.belbelio.debug.configdatabase.internal.parser.version_0.DBElements;
import com.belbelio.debug.configdatabase.internal.parser.version_1.DBAttributes;
import com.belbelio.debug.configdatabase.internal.tcfparser.StateContext;
import com.belbelio.debug.configdatabase.internal.tcfparser.TCFHandler;
import com.belbelio.debug.configdatabase.internal.tcfparser.TCFParserState;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.util.HexNumberHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.Attributes2Impl;

/**
 * Each constant's name is the XML element name it handles, because matching uses toString();
 * renaming a constant changes which tag it accepts or closes on.
 */
public enum CoreElements implements MinimalContentHandler
{
	/**
	 * Starting state; it accepts only core_definition as the root and rejects any other root
	 * element.
	 */
	unknown
	{
		public MinimalContentHandler startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			if (localName.equals(core_definition.toString()))
			{
				previousStates.push(this);
				// Seeds the register list tree from the core definition, so coreDefinition must
				// have been set beforehand or this dereference fails.
				currentRegisterList = coreDefinition.getRootRegisterList();
				return core_definition;
			}
			else
			{
				throw new SAXException(Messages.INVALID_ROOT_ELEMENT.getLocalisedValue(localName, core_definition.toString()));
			}
		}
	},
	/**
	 * Handles children of the root, either register_list elements or a boards subtree in TCF
	 * format; other children are ignored by the default handler.
	 */
	core_definition
	{
		public MinimalContentHandler startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
		{
			// A register_list needs a name attribute; its filter falls back to the parent list's
			// filter, and then to an empty string if the parent has none.
			if (localName.equals(register_list.toString()))
			{
				String listName = attributes.getValue(DBAttributes.name.toString());
				String filter = attributes.getValue(DBAttributes.filter.toString());
				if (listName == null)
				{
					throw new SAXException(Messages.MISSING_ATTRIBUTE.getLocalisedValue(localName, DBElements.name.toString()));
				}
				
				previousStates.push(this);
				if (filter == null || filter.isEmpty())
				{
					filter = currentRegisterList.getFilter();
				}
				RegisterList rl = new RegisterList(currentRegisterList, listName, null, (filter == null) ? "" : filter);
				currentRegisterList.addRegisterList(rl);
				currentRegisterList = rl;
				return register_list;
			}
			
			// A boards element switches to a fresh TCF context and handler for the whole subtree.
			if (localName.equals(TCFParserState.Elements.boards.toString()))
			{
				previousStates.push(this);
				tcfContext = new StateContext(null);
				tcfHandler = new TCFHandler(tcfContext);
				// The boards start event itself is forwarded, so the TCF handler sees the subtree
				// from its own root element.
				tcfHandler.startElement(uri, localName, qName, attributes);
				return tcf_parser;
			}
			return super.startElement(uri, localName, qName, attributes);
		}
	},
	internal_name,
	/**
	 * Text of a name element, and through gui_name also of gui_name elements, is appended to
	 * nameStr, so text split across several characters calls is joined.
	 */
	name
	{
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			nameStr += new String(ch, start, length);
		}
	},
	/**
	 * Holds registers, nested register groups, enumerations and peripherals; on close it resolves
	 * enumeration names on fields and returns to the parent list.
	 */
	register_list
	{
		// Per-constant field, so only one saved description exists however deeply register lists
		// nest.
		private String oldDescStr;
		
		public MinimalContentHandler startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
		{
			if (localName.equals(register_group.toString()))
			{
				String listName = attributes.getValue(DBAttributes.name.toString());
				String filter = attributes.getValue(DBAttributes.filter.toString());
				
				if (listName == null)
				{
					throw new SAXException(Messages.MISSING_ATTRIBUTE.getLocalisedValue(localName, DBAttributes.name.toString()));
				}
				
				if (filter == null || filter.isEmpty())
				{
					filter = currentRegisterList.getFilter();
				}
				RegisterList rl = new RegisterList(currentRegisterList, listName, null, (filter == null) ? "" : filter);
				previousStates.push(this);
				currentRegisterList.addRegisterList(rl);
				currentRegisterList = rl;
				return register_group;
			}
			else if (localName.equals(enumeration.toString()))
			{
				// The current description is saved and cleared so that the enumeration's own
				// description text does not mix with it.
				oldDescStr = descStr;
				descStr = "";
				// The factory is a shared singleton, so it is reset before each enumeration;
				// enumItem and enumeration then fill it until the enumeration closes.
				EnumerationFactory.getInstance().reset();
				EnumerationFactory.getInstance().setName(attributes.getValue(DBAttributes.name.toString()));
				String simpleValues = attributes.getValue(DBAttributes.values.toString());
				if (simpleValues != null)
				{
					EnumerationFactory.getInstance().setValues(simpleValues);
				}
				previousStates.push(this);
				return enumeration;
			}
			else if (localName.equals(register.toString()))
			{
				String canonicalName = attributes.getValue(DBAttributes.name.toString());
				String sizeStr = attributes.getValue(DBAttributes.size.toString());
				String accessStr = attributes.getValue(DBAttributes.access.toString());
				String displayFormat = attributes.getValue(DBAttributes.format.toString());
				
				if (canonicalName == null)
				{
					throw new SAXException(Messages.MISSING_ATTRIBUTE.getLocalisedValue(localName, DBAttributes.name.toString()));
				}
				if (sizeStr == null)
				{
					throw new SAXException(Messages.MISSING_ATTRIBUTE.getLocalisedValue(localName, DBAttributes.size.toString()));
				}
				// Register construction also goes through a shared singleton factory: reset here,
				// filled by the register's children, and consumed in register.endElement. A size
				// that is not 1, 2, 4, 8 or 16 bytes, or an unknown access string, aborts the
				// parse.
				RegisterFactory.reset();
				RegisterFactory.getInstance().setRegisterType(RegisterFactory.RegType.CORE);
				RegisterFactory.getInstance().setCanonicalName(canonicalName);
				RegisterFactory.getInstance().setRegisterSizeInBytes(getRegisterSize(sizeStr));
				RegisterFactory.getInstance().setAccessType(getAccessType(accessStr));
				RegisterFactory.getInstance().setDisplayFormat(DisplayFormatFactory.parseString(displayFormat));
				// Clears device names left over from the previous register, so a register with no
				// device_name child passes null.
				deviceNames = null;
				previousStates.push(this);
				return register;
			}
			else if (localName.equals(TCFParserState.Elements.peripheral.toString()))
			{
				// A peripheral outside a boards element is fed to a new TCF handler.
				previousStates.push(this);
				tcfContext = new StateContext(null);
				tcfHandler = new TCFHandler(tcfContext);
				// The TCF handler expects to be inside boards/board before a peripheral
				tcfHandler.startElement(null, TCFParserState.Elements.boards.toString(), TCFParserState.Elements.boards.toString(), new Attributes2Impl());
				tcfHandler.startElement(null, TCFParserState.Elements.board.toString(), TCFParserState.Elements.board.toString(), new Attributes2Impl());
				tcfHandler.startElement(uri, localName, qName, attributes);
				return peripheral_parser;
			}
			return super.startElement(uri, localName, qName, attributes);
		}
		
		// Only the closing register_list tag does any work; end tags of ignored children return
		// this state unchanged.
		public MinimalContentHandler endElement(String uri, String localName, String qName) throws SAXException
		{
			if (localName.equals(toString()))
			{
				try
				{
					// Each field names its enumeration by ID and receives the matching map from
					// enumerationMap; fields whose name has no match keep no map.
					for (IRegister reg : currentRegisterList.getRegisters())
					{
						for (IRegisterField field : reg.getRegisterFields())
						{
							if (field instanceof RegisterField)
							{
								String enumName = ((RegisterField) field).getEnumMapName();
								IFieldEnum enumThing = enumerationMap.get(enumName);
								if (enumThing != null)
								{
									((RegisterField) field).setEnumMap(enumThing.getEnumMap());
								}
							}
						}
					}
					
					// Registers one level down, in groups directly under this list, are resolved
					// the same way; deeper levels are not visited here.
					for (IRegisterList list : currentRegisterList.getRegisterLists())
					{
						for (IRegister reg : list.getRegisters())
						{
							for (IRegisterField field : reg.getRegisterFields())
							{
								if (field instanceof RegisterField)
								{
									String enumName = ((RegisterField) field).getEnumMapName();
									IFieldEnum enumThing = enumerationMap.get(enumName);
									if (enumThing != null)
									{
										((RegisterField) field).setEnumMap(enumThing.getEnumMap());
									}
								}
							}
						}
					}
				}
				catch (ConfigDatabaseException e)
				{
				}
				// If a TCF subtree ran inside this list, the enumerations defined here are also
				// passed to its context.
				if (tcfContext != null)
				{
					for (IFieldEnum fe : enumerationMap.values())
					{
						tcfContext.addEnum(fe);
					}
				}
				// Enumerations are scoped to one register list: the map is emptied before
				// returning to the parent, so a sibling list cannot see them.
				enumerationMap.clear();
				// Moves the insertion point back to the parent, undoing the change made when this
				// list opened.
				currentRegisterList = currentRegisterList.getParentRegisterList();
				descStr = oldDescStr;
				return previousStates.pop();
			}
			
			return this;
		}
	},
	/**
	 * Collects a register's display name, description, bit fields, device registers and device
	 * names; the register is built and added to currentRegisterList when it closes.
	 */
	register
	{
		// The saved flags record whether gui_name or description was seen, so that the outer
		// nameStr and descStr are restored only when they were actually replaced.
		private String oldName;
		private String oldDescr;
		private boolean nameSaved;
		private boolean descrSaved;
		
		public MinimalContentHandler startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
		{
			// nameStr is shared with the enclosing group, so it is saved and cleared before the
			// register's own name text is collected.
			if (localName.equals(gui_name.toString()))
			{
				oldName = nameStr;
				nameSaved = true;
				nameStr = "";
				previousStates.push(this);
				return gui_name;
			}
			
			if (localName.equals(description.toString()))
			{
				oldDescr = descStr;
				descrSaved = true;
				descStr = "";
				previousStates.push(this);
				return description;
			}
			
			// Both the field factory and the bit range buffer are reset per bitField; the name,
			// enumeration ID, access, bit limits and format come from attributes, and gui_name,
			// description and definition children add the rest.
			if (localName.equals(bitField.toString()))
			{
				RegisterFieldFactory.reset();
				bitFieldDef = "";
				RegisterFieldFactory.getInstance().setCanonicalName(attributes.getValue(DBAttributes.name.toString()));
				RegisterFieldFactory.getInstance().setEnumID(attributes.getValue(DBAttributes.enumerationId.toString()));
				RegisterFieldFactory.getInstance().setAccess(attributes.getValue(DBAttributes.access.toString()));
				RegisterFieldFactory.getInstance().setHighBit(attributes.getValue(DBAttributes.high_bit.toString()));
				RegisterFieldFactory.getInstance().setLowBit(attributes.getValue(DBAttributes.low_bit.toString()));
				String displayFormat = attributes.getValue(DBAttributes.format.toString());
				RegisterFieldFactory.getInstance().setDisplayFormat(DisplayFormatFactory.parseString(displayFormat));
				previousStates.push(this);
				return bitField;
			}
			
			else if (localName.equals(device_register.toString()))
			{
				// Any device_register child turns the register into a VIRT type; each one
				// contributes a named bit slice, for example high_bit 7, low_bit 0, shift 8 places
				// bits 7..0 with a shift of 8.
				RegisterFactory.getInstance().setRegisterType(RegisterFactory.RegType.VIRT);
				String name = attributes.getValue(DBAttributes.name.toString());
				String high = attributes.getValue(DBAttributes.high_bit.toString());
				String low = attributes.getValue(DBAttributes.low_bit.toString());
				String shift = attributes.getValue(DBAttributes.shift.toString());
				if (name == null)
				{
					throw new SAXException(Messages.MISSING_ATTRIBUTE.getLocalisedValue(localName, DBAttributes.name.toString()));
				}
				if (high == null)
				{
					throw new SAXException(Messages.MISSING_ATTRIBUTE.getLocalisedValue(localName, DBAttributes.high_bit.toString()));
				}
				if (low == null)
				{
					throw new SAXException(Messages.MISSING_ATTRIBUTE.getLocalisedValue(localName, DBAttributes.low_bit.toString()));
				}
				if (shift == null)
				{
					throw new SAXException(Messages.MISSING_ATTRIBUTE.getLocalisedValue(localName, DBAttributes.shift.toString()));
				}
				// All four attributes must be present and parse as decimal integers, otherwise the
				// parse stops with a message naming the device register.
				try
				{
					int highBit = Integer.parseInt(high);
					int lowBit = Integer.parseInt(low);
					int bitShift = Integer.parseInt(shift);
					RegisterFactory.getInstance().addDeviceRegister(name, highBit, lowBit, bitShift);
				}
				catch (NumberFormatException e)
				{
					throw new SAXException(Messages.BAD_DEVICE_REGISTER_ATTRIBUTES.getLocalisedValue(name));
				}
				previousStates.push(this);
				return device_register;
			}
			else if (localName.equals(device_name.toString()))
			{
				// The device type comes from the type attribute and may be null;
				// device_name.endElement replaces null with a default key.
				curDeviceType = attributes.getValue("type");
				previousStates.push(this);
				return device_name;
			}
			return super.startElement(uri, localName, qName, attributes);
		}
		
		// Builds the register from the accumulated state and appends it to currentRegisterList; an
		// address format error from the factory is rethrown as a SAXException.
		public MinimalContentHandler endElement(String uri, String localName, String qName) throws SAXException
		{
			if (localName.equals(toString()))
			{
				RegisterFactory.getInstance().setDisplayName(nameStr);
				RegisterFactory.getInstance().setDescription(descStr);
				// registerFields is shared and is only cleared after createRegister has run, so
				// this order must stay.
				RegisterFactory.getInstance().setFields(registerFields);
				RegisterFactory.getInstance().setDeviceNames(deviceNames);
				try
				{
					currentRegisterList.addRegister(RegisterFactory.getInstance().createRegister());
				}
				catch (AddressFormatException e)
				{
					throw new SAXException(e);
				}
				
				// Empties the field list so the next register starts without this register's
				// fields.
				registerFields.clear();
				if (nameSaved)
				{
					nameStr = oldName;
					nameSaved = false;
				}
				if (descrSaved)
				{
					descStr = oldDescr;
					descrSaved = false;
				}
				deviceNames = null;
				return previousStates.pop();
			}
			return this;
		}
	},
	/**
	 * Delegates to name, so gui_name text lands in the same nameStr buffer.
	 */
	gui_name
	{
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			name.characters(ch, start, length);
		}
	},
	/**
	 * Appends text to descStr, which the opening state cleared beforehand.
	 */
	description
	{
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			descStr += new String(ch, start, length);
		}
	},
	/**
	 * Builds one register field and appends it to registerFields when it closes; gui_name,
	 * description and definition children supply its texts.
	 */
	bitField
	{
		private String oldName;
		private String oldDesc;
		private boolean nameSaved;
		private boolean descSaved;
		
		public MinimalContentHandler startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
		{
			// bitFieldDef starts empty when the bitField opens. The definition state
			// appends the text of the bit range to it.
			if (localName.equals(gui_name.toString()))
			{
				oldName = nameStr;
				nameSaved = true;
				nameStr = "";
				previousStates.push(this);
				return gui_name;
			}
			
			else if (localName.equals(description.toString()))
			{
				oldDesc = descStr;
				descSaved = true;
				descStr = "";
				previousStates.push(this);
				return description;
			}
			
			else if (localName.equals(definition.toString()))
			{
				previousStates.push(this);
				return definition;
			}
			return super.startElement(uri, localName, qName, attributes);
		}
		
		// The field takes the current nameStr, descStr and bitFieldDef, and then the register's
		// name and description saved at its gui_name or description start are put back.
		public MinimalContentHandler endElement(String uri, String localName, String qName) throws SAXException
		{
			if (localName.equals(toString()))
			{
				RegisterFieldFactory.getInstance().setGuiName(nameStr);
				RegisterFieldFactory.getInstance().setDescr(descStr);
				RegisterFieldFactory.getInstance().setBitRangeString(bitFieldDef);
				registerFields.add(RegisterFieldFactory.getInstance().getRegisterField());
				
				if (descSaved)
				{
					descStr = oldDesc;
					descSaved = false;
				}
				if (nameSaved)
				{
					nameStr = oldName;
					nameSaved = false;
				}
				return previousStates.pop();
			}
			return this;
		}
	},
	/**
	 * Behaves like the default state: it pops when its own tag closes; its data was already stored
	 * when the element opened.
	 */
	device_register
	{
		public MinimalContentHandler endElement(String uri, String localName, String qName) throws SAXException
		{
			return super.endElement(uri, localName, qName);
		}
	},
	/**
	 * Nested list created by register_list; registers inside it are built the same way, and on
	 * close the group takes the collected gui_name and description as its display name and
	 * description.
	 */
	register_group
	{
		private String oldName;
		private String oldDescription;
		
		public MinimalContentHandler startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
		{
			if (localName.equals(gui_name.toString()))
			{
				oldName = nameStr;
				nameStr = "";
				previousStates.push(this);
				return gui_name;
			}
			else if (localName.equals(description.toString()))
			{
				oldDescription = descStr;
				descStr = "";
				previousStates.push(this);
				return description;
			}
			else if (localName.equals(register.toString()))
			{
				String regName = attributes.getValue(DBAttributes.name.toString());
				String sizeStr = attributes.getValue(DBAttributes.size.toString());
				String accessStr = attributes.getValue(DBAttributes.access.toString());
				String displayFormat = attributes.getValue(DBAttributes.format.toString());
				
				if (regName == null)
				{
					throw new SAXException(Messages.MISSING_ATTRIBUTE.getLocalisedValue(localName, DBAttributes.name.toString()));
				}
				if (sizeStr == null)
				{
					throw new SAXException(Messages.MISSING_ATTRIBUTE.getLocalisedValue(localName, DBAttributes.size.toString()));
				}
				// Unlike a register directly in register_list, this also resets the field factory
				// and empties registerFields before the register starts.
				RegisterFactory.reset();
				RegisterFieldFactory.reset();
				RegisterFactory.getInstance().setRegisterType(RegisterFactory.RegType.CORE);
				RegisterFactory.getInstance().setCanonicalName(regName);
				RegisterFactory.getInstance().setRegisterSizeInBytes(getRegisterSize(sizeStr));
				RegisterFactory.getInstance().setAccessType(getAccessType(accessStr));
				RegisterFactory.getInstance().setDisplayFormat(DisplayFormatFactory.parseString(displayFormat));
				registerFields.clear();
				deviceNames = null;
				previousStates.push(this);
				return register;
			}
			else
			{
				return super.startElement(uri, localName, qName, attributes);
			}
		}
		
		// Resolves enumeration names for the group's registers from enumerationMap, which still
		// holds the enclosing list's enumerations until that list closes.
		public MinimalContentHandler endElement(String uri, String localName, String qName) throws SAXException
		{
			if (localName.equals(toString()))
			{
				// Only a non-null map is assigned, so a field keeps no map if its enumeration ID
				// is unknown or the enumeration has no map.
				for (IRegister reg : currentRegisterList.getRegisters())
				{
					for (IRegisterField field : reg.getRegisterFields())
					{
						if (field instanceof RegisterField)
						{
							String enumName = ((RegisterField) field).getEnumMapName();
							IFieldEnum enumField = enumerationMap.get(enumName);
							if (enumField != null)
							{
								Map<String, IEnumerationValue> enumThing = enumField.getEnumMap();
								if (enumThing != null)
								{
									((RegisterField) field).setEnumMap(enumThing);
								}
							}
						}
					}
				}
				
				// The group's display name and description are whatever nameStr and descStr hold
				// when it closes, including values left by outer elements if the group had no
				// gui_name or description.
				currentRegisterList.setDisplayName(nameStr);
				currentRegisterList.setDescription(descStr);
				currentRegisterList = currentRegisterList.getParentRegisterList();
				// Restores the outer name and description saved when gui_name or description
				// opened.
				nameStr = oldName;
				descStr = oldDescription;
				return previousStates.pop();
			}
			return this;
		}
	},
	/**
	 * Text inside a definition element is appended to bitFieldDef, which bitField later passes as
	 * the field's bit range string.
	 */
	definition
	{
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			bitFieldDef += new String(ch, start, length);
		}
	},
	/**
	 * Gathers enumItem values and an optional description into EnumerationFactory, then registers
	 * the finished enumeration under its ID.
	 */
	enumeration
	{
		private String oldDescription;
		
		public MinimalContentHandler startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
		{
			if (localName.equals(enumItem.toString()))
			{
				// Each enumItem adds a value from its name and number attributes; its text, if
				// any, becomes that value's description when the item closes.
				EnumerationFactory.getInstance().addValue(attributes.getValue(DBAttributes.name.toString()),
						attributes.getValue(DBAttributes.number.toString()));
				previousStates.push(this);
				return enumItem;
			}
			else if (localName.equals(description.toString()))
			{
				oldDescription = descStr;
				descStr = "";
				previousStates.push(this);
				return description;
			}
			return super.startElement(uri, localName, qName, attributes);
		}
		
		// Builds the enumeration and restores the description saved when the enumeration opened in
		// register_list.
		public MinimalContentHandler endElement(String uri, String localName, String qName) throws SAXException
		{
			if (localName.equals(toString()))
			{
				EnumerationFactory.getInstance().setDescription(descStr);
				IFieldEnum enumField = EnumerationFactory.getInstance().getEnumeration();
				// Keyed by ID, so a later enumeration with the same ID in the same list replaces
				// the earlier one.
				enumerationMap.put(enumField.getID(), enumField);
				descStr = oldDescription;
				return previousStates.pop();
			}
			return this;
		}
	},
	/**
	 * The text of an enumItem is accumulated in guiName and attached to the most recently added
	 * value.
	 */
	enumItem
	{
		private String guiName = "";
		
		public MinimalContentHandler endElement(String uri, String localName, String qName) throws SAXException
		{
			if (localName.equals(toString()))
			{
				// An item with no text keeps no description; guiName is then emptied so text does
				// not carry over to the next item.
				if (!guiName.isEmpty())
				{
					EnumerationFactory.getInstance().setEnumerationValueDescription(guiName);
				}
				guiName = "";
				return previousStates.pop();
			}
			return super.endElement(uri, localName, qName);
		}
		
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			guiName += new String(ch, start, length);
		}
	},
	/**
	 * Collects the text of a device_name element and stores it in deviceNames under the type
	 * captured at start.
	 */
	device_name
	{
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			// The first text chunk starts the buffer and later chunks are appended, for text split
			// across several characters calls.
			if (curDeviceName == null)
			{
				curDeviceName = new String(ch, start, length);
			}
			else
			{
				curDeviceName += new String(ch, start, length);
			}
		}
		
		// Only an element with text adds an entry; it is keyed by type, or by the default key when
		// no type was given.
		public MinimalContentHandler endElement(String uri, String localName, String qName) throws SAXException
		{
			if (curDeviceName != null)
			{
				if (deviceNames == null)
				{
					deviceNames = new HashMap<String, String>();
				}
				if (curDeviceType == null)
				{
					curDeviceType = "<default_device>";
				}
				// A second device_name with the same type overwrites the first; both temporaries
				// are cleared for the next element.
				deviceNames.put(curDeviceType, curDeviceName);
				curDeviceType = null;
				curDeviceName = null;
			}
			return super.endElement(uri, localName, qName);
		}
	},
	/**
	 * Forwards every event in a boards subtree to the TCF handler until the TCF context reports it
	 * is back at the prelude state.
	 */
	tcf_parser
	{
		public MinimalContentHandler startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
		{
			tcfHandler.startElement(uri, localName, qName, attributes);
			return this;
		}
		
		public MinimalContentHandler endElement(String uri, String localName, String qName) throws SAXException
		{
			tcfHandler.endElement(uri, localName, qName);
			// Reaching prelude after an end event means the boards element has closed; its
			// register list is attached to the current list and its memory regions are added to
			// the core definition.
			if (tcfContext.getCurrentState().getXMLElementName().equals(TCFParserState.Elements.prelude.toString()))
			{
				currentRegisterList.addRegisterList(tcfContext.getRegisterList());
				for (IMemoryRegion region : tcfContext.getMemoryRegions())
				{
					coreDefinition.addMemoryRegion(region);
				}
				return previousStates.pop();
			}
			return this;
		}
		
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			tcfHandler.characters(ch, start, length);
		}
		
	},
	/**
	 * Forwards a peripheral subtree to the TCF handler that was primed with boards and board
	 * starts.
	 */
	peripheral_parser
	{
		public MinimalContentHandler startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
		{
			tcfHandler.startElement(uri, localName, qName, attributes);
			return this;
		}
		
		public MinimalContentHandler endElement(String uri, String localName, String qName) throws SAXException
		{
			tcfHandler.endElement(uri, localName, qName);
			// Being back at board after an end event means the peripheral closed; its register
			// lists are copied into the current list rather than the wrapping root list.
			if (tcfContext.getCurrentState().getXMLElementName().equals(TCFParserState.Elements.board.toString()))
			{
				IRegisterList rl = tcfContext.getRegisterList();
				try
				{
					// If the lists cannot be read, the failure is logged and the state still pops,
					// so parsing goes on without that peripheral.
					List<IRegisterList> peripheralList = rl.getRegisterLists();
					for (IRegisterList peripheral : peripheralList)
					{
						currentRegisterList.addRegisterList(peripheral);
					}
				}
				catch (ConfigDatabaseException e)
				{
					m_log.info(Messages.FAILED_TO_EXTRACT_REGISTER_LISTS, e);
				}
				return previousStates.pop();
			}
			return this;
		}
		
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			tcfHandler.characters(ch, start, length);
		}
		
	};
	
	/**
	 * Text buffer for the bit range of the current bitField, cleared when each bitField starts.
	 */
	private static String bitFieldDef;
	private static String descStr;
	private static String nameStr;
	private static String curDeviceType;
	private static String curDeviceName;
	private static Map<String, String> deviceNames;
	/**
	 * Fields of the register being built; bitField appends to it and register.endElement consumes
	 * and clears it.
	 */
	private static List<IRegisterField> registerFields = new ArrayList<IRegisterField>();
	/**
	 * Enumerations defined in the current register list, by ID; used to resolve fields'
	 * enumeration names and cleared when that list closes.
	 */
	private static Map<String, IFieldEnum> enumerationMap = new HashMap<String, IFieldEnum>();
	private ICoreDefinition coreDefintion = null;
	/**
	 * Insertion point for new registers and sub-lists; each list or group start moves it down one
	 * level and its end moves it back to the parent.
	 */
	static RegisterList currentRegisterList;
	/**
	 * Return states: each push in a startElement is matched by one pop when the child element
	 * closes.
	 */
	static Stack<CoreElements> previousStates = new Stack<CoreElements>();
	/**
	 * Target of the parse, set through setInternalCoreDefinition; memory regions from TCF subtrees
	 * are added to it.
	 */
	private static InternalCoreDefinition coreDefinition;
	private static Log m_log = LogFactory.getLog(CoreElements.class);
	/**
	 * Created anew for each boards or peripheral subtree; register_list also reads it to pass on
	 * its enumerations.
	 */
	private static StateContext tcfContext;
	private static TCFHandler tcfHandler;
	
	/**
	 * Parses the size attribute and accepts only byte widths 1, 2, 4, 8 or 16; for example a size
	 * parsing to 4 returns 4, while one parsing to 3 throws.
	 */
	protected int getRegisterSize(String sizeStr) throws SAXException
	{
		int width = HexNumberHelper.parseAddressToInt(sizeStr);
		switch (width)
		{
		case 1:
		case 2:
		case 4:
		case 8:
		case 16:
			return width;
		}
		throw new SAXException(Messages.INVALID_REGSITER_WIDTH.getLocalisedValue(sizeStr));
	}
	
	/**
	 * Missing or empty access maps to UNSPECIFIED; otherwise the legacy code from OldAccessType is
	 * translated, and any code outside RW, RO, RMW and WO aborts the parse.
	 */
	private static AccessType getAccessType(String accessStr) throws SAXException
	{
		if (accessStr == null || accessStr.isEmpty())
		{
			return AccessType.UNSPECIFIED;
		}
		
		switch (OldAccessType.lookup(accessStr))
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
			throw new SAXException("Unknown access type - " + accessStr);
		}
	}
	
	/**
	 * Default for states without their own handling: unrecognised child elements are ignored and
	 * the state stays current.
	 */
	public MinimalContentHandler startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException
	{
		return this;
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException
	{
	}
	
	/**
	 * Pops back to the parent state only when the closing tag matches this state's name; end tags
	 * of ignored children leave the state unchanged.
	 */
	public MinimalContentHandler endElement(String uri, String localName, String qName) throws SAXException
	{
		if (localName.equals(toString()))
		{
			return previousStates.pop();
		}
		return this;
	}
	
	/**
	 * Must be called before parsing starts, because the unknown state reads the root register list
	 * from this definition.
	 */
	public static void setInternalCoreDefinition(InternalCoreDefinition core)
	{
		coreDefinition = core;
		
	}
}
