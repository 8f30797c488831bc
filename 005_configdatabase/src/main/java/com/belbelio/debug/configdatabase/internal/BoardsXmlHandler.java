/*
 * Handles SAX events with a stack of tags that restores the enclosing tag when each element ends,
 * so text is credited to the right element. Text inside display_name and default_key may arrive in
 * chunks and is accumulated. A manufacturer is added to the list when its element closes, holding
 * the platforms closed inside it. Results are read with getManufacturers and getDefaultProjectKey
 * after parsing.
 */
package com.belbelio.debug.configdatabase.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is responsible for creating the Manufacturer objects from the boards XML file parsed
 * by the underlying SAX parser. It creates an object graph of manufacturers and their platforms, and a string that
 * represents the default project key to load.
 *
 */
class BoardsXmlHandler extends DefaultHandler {

	private List<Manufacturer> manufacturers;
	private Manufacturer currentMan;
	private XmlHandlerPlatform currentPlat;
	private Tag currentTag;
	private String displayName;
	private String defaultProjectKey;
	private Stack<Tag> previousTags;

	/**
	 * Constant names equal the XML element names because tags are resolved with Enum.valueOf on
	 * the qualified name.
	 */
	private static enum Tag {
		manufacturer, platform, display_name, config_db, default_key
	}

	static class Manufacturer {

		public Manufacturer(String name) {
			this.name = name;
			this.platforms = new ArrayList<XmlHandlerPlatform>();
		}

		void setDisplayName(String displayName) {
			// Appends rather than replaces, so two display names for one manufacturer concatenate;
			// e.g. "Foo" then "Bar" gives "FooBar".
			this.displayName = (this.displayName == null) ? displayName : this.displayName.concat(displayName);
		}

		void addPlatform(XmlHandlerPlatform platform) {
			this.platforms.add(platform);
		}

		String getDisplayName() {
			// Falls back to the name attribute when no display name was given.
			if (this.displayName == null || this.displayName.isEmpty() == true)
				return this.name;
			else
				return this.displayName;
		}

		String getName() { return this.name;	}

		List<XmlHandlerPlatform> getPlatforms() { return this.platforms; }

		private List<XmlHandlerPlatform> platforms;
		private String name;
		private String displayName;
	}

	static class XmlHandlerPlatform {

		XmlHandlerPlatform(String name) {
			this.name = name;
		}

		void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		String getDisplayName() {
			if (this.displayName == null || this.displayName.isEmpty() == true)
				return this.name;
			else
				return this.displayName;
		}

		String getName() { return this.name; }

		private String name;
		private String displayName;
	}


	public BoardsXmlHandler() {
	    manufacturers = new ArrayList<Manufacturer>();
		currentMan = null;
		currentPlat = null;
		previousTags = new Stack<Tag>();
	}

	@Override
	public void characters(char[] characters, int start, int length) throws SAXException {

		// Text under other tags, such as whitespace between elements, is ignored.
		switch (currentTag) {
		case display_name: {
			// SAX may split one text node across several calls, so the pieces are appended until
			// the element ends.
			if (displayName == null)
				displayName = new String(characters, start, length);
			else
				displayName = displayName + new String(characters, start, length);
			break;
		}
		case default_key: {
			if (defaultProjectKey == null)
				defaultProjectKey = new String(characters, start, length);
			else
				defaultProjectKey = defaultProjectKey + new String(characters, start, length);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qname) throws SAXException {
		// An element name not listed in Tag makes Enum.valueOf throw IllegalArgumentException.
		currentTag = Enum.valueOf(Tag.class, qname);

		switch (currentTag) {
		case manufacturer:
			//If it's the end of a <manufacturer> element, then add currentMan to the manufacturers list
			manufacturers.add(currentMan);
			break;
		case platform:
			currentMan.addPlatform(currentPlat);
			// Cleared so a later display_name outside a platform goes to the manufacturer.
			currentPlat = null;
			break;
		case display_name: {
			// A display name inside a platform goes to that platform, otherwise to the current
			// manufacturer; outside any manufacturer it is dropped.
			if(currentMan != null) {
				if (currentPlat != null)
					currentPlat.setDisplayName(displayName);
				else
					currentMan.setDisplayName(displayName);
			}
			// Reset so the next display_name starts empty instead of appending.
			displayName = null;
			break;
		}
		default:
			break;
		}
		// Restores the enclosing element's tag so text after a closed child is credited to the
		// parent.
		currentTag = previousTags.pop();
	}

	@Override
	public void startElement(String uri, String localName, String qname, Attributes atts) throws SAXException {
		// Saves the enclosing tag for endElement to restore; for the root element it pushes null.
		previousTags.push(currentTag);
		currentTag = Enum.valueOf(Tag.class, qname);
		switch (currentTag) {
		case manufacturer:
			currentMan = new Manufacturer(atts.getValue("name"));
			break;
		case platform:
			currentPlat = new XmlHandlerPlatform(atts.getValue("name"));
			break;
		case config_db:
			// Each config_db start clears the current manufacturer, platform and default key.
			currentMan = null;
			currentPlat = null;
			defaultProjectKey = null;
			break;
		default:
			break;
		}
	}

	List<Manufacturer> getManufacturers() {
	    return this.manufacturers;
	}

	String getDefaultProjectKey() {
		return defaultProjectKey;
	}
}
