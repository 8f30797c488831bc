/*
 * Attribute identifier exposing an ordinal and a lookup of another instance by name.
 */
package com.belbelio.debug.configdatabase.internal.parser;

public interface AttributeProcessor
{

    public int ordinal();

    public AttributeProcessor getValueOf(String name);

}
