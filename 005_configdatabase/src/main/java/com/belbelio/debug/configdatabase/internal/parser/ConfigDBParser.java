/*
 * Holds one element constant and one attribute constant for a database version. Name lookups call
 * getValueOf on them, and their enum classes decode stored ordinals.
 */
package com.belbelio.debug.configdatabase.internal.parser;

public class ConfigDBParser<E extends Enum<?> & ElementProcessor, A extends Enum<?> & AttributeProcessor> {

	private E elements;
	private A attributes;

	public ConfigDBParser(E elemProc, A attrProc){
		elements = elemProc;
		attributes = attrProc;
	}

	public A getAttributes() {
		return attributes;
	}

	public E getElements() {
		return elements;
	}

	public A getValueOfAttribute(String name) {
		return (A) ((AttributeProcessor) attributes).getValueOf(name);
	}

	public E getValueOfElement(String name) {
		return (E) ((ElementProcessor) elements).getValueOf(name);
	}
}
