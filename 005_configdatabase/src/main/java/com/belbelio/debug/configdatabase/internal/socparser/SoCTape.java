/*
 * Holds the mutable parse state that the SoCState handlers read and write: the current SAX
 * element's type, name, attributes and recorded text, the active state, and results such as the
 * shallow SoCProxy or the deep SoC. Every state reads the element fields, so they must be set
 * before the current state's process is called.
 */
package com.belbelio.debug.configdatabase.internal.socparser;

import java.io.File;
import java.net.URL;
import java.util.Map;

import org.xml.sax.Attributes;

class SoCTape {
	private SoCProxy socProxy;
	private SoC realSoc;
	/**
	 * Core being built between a core START and END; tcf START adds extension info to it without a
	 * null check.
	 */
	private SoC.SocCore tempCore;
	private File inputFile;
	enum ElementType {
		START, END
	}
	private SoCState currentState = null;
	private ElementType elementType;
	private String elementName;
	private Attributes elementAttributes;
	/**
	 * Null unless recording; description END reads it, then clears it.
	 */
	private StringBuilder elementTextContents;
	private String taxonomyId;
	private URL image;
	/**
	 * Replaced by a fresh map at each descriptions START, keyed by the language attribute, which
	 * may be null.
	 */
	private Map<String, String> descriptions;
	SoCProxy getSocProxy() {
		return socProxy;
	}
	void setSocProxy(SoCProxy socProxy) {
		this.socProxy = socProxy;
	}
	SoC getRealSoc() {
		return realSoc;
	}
	void setRealSoc(SoC realSoc) {
		this.realSoc = realSoc;
	}
	SoC.SocCore getTempCore() {
		return tempCore;
	}
	void setTempCore(SoC.SocCore tempCore) {
		this.tempCore = tempCore;
	}
	void setTaxonomyId(String taxonomyId) {
		this.taxonomyId = taxonomyId;
	}
	String getTaxonomyId() {
		return this.taxonomyId;
	}
	public void setImage(URL image) {
		this.image = image;
	}
	public URL getImage() {
		return image;
	}
	public void setDescriptions(Map<String, String> descriptions) {
		this.descriptions = descriptions;
	}
	public Map<String, String> getDescriptions() {
		return descriptions;
	}
	File getInputFile() {
		return inputFile;
	}
	void setInputFile(File inputFile) {
		this.inputFile = inputFile;
	}
	SoCState getCurrentState() {
		return currentState;
	}
	void setCurrentState(SoCState currentState) {
		this.currentState = currentState;
	}
	ElementType getElementType() {
		return elementType;
	}
	void setElementType(ElementType elementType) {
		this.elementType = elementType;
	}
	String getElementName() {
		return elementName;
	}
	void setElementName(String elementName) {
		this.elementName = elementName;
	}
	Attributes getElementAttributes() {
		return elementAttributes;
	}
	void setElementAttributes(Attributes elementAttributes) {
		this.elementAttributes = elementAttributes;
	}
	void setElementTextContents(StringBuilder elementTextContents) {
		this.elementTextContents = elementTextContents;
	}
	StringBuilder getElementTextContents() {
		return elementTextContents;
	}
	/**
	 * Each call discards any text recorded before.
	 */
	void startRecordingElementTextContents() {
		elementTextContents = new StringBuilder();
	}
	void stopRecordingElementTextContents() {
		elementTextContents = null;
	}
}
