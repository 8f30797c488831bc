package com.belbelio.debug.core.interfaces.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Set;

/**
 * Property container that supports a <i>type-safe</i> property get/set semantics.
 * <p>before reading a property it needs to be already set.
 * <p>make sure the key type used here is sensible
 */
public interface IProperties {

    /**
     * Add a property to the properties container
     * <p>as opposed to Java Map this method requires non-null value.
     * <p>if property key is already present, then it's value is overriden by the provided value
     *
     * @param key property key
     * @param value property value
     */
    <T> void setProperty(PropertyKey<T> key, @NonNull T value) throws DebugException, PropertyException;

    /**
     * Retrieve property value by its key
     *
     * @param key key to be retrieved & its value returned
     * @return property value
     * @throws PropertyException in case the property hasn't been set
     */
    <T> T getProperty(PropertyKey<T> key) throws DebugException, PropertyException;

    /**
     * Remove property
     *
     * @param key key to remove
     * @return property value before removal
     * @throws PropertyException in case the property hasn't been set
     */
    <T> T removeProperty(PropertyKey<T> key) throws DebugException, PropertyException;

    /**
     * Determine whether a property is present or not
     *
     * @param key key to check
     * @return true - in case property exists otherwise false
     */
    <T> boolean contains(PropertyKey<T> key) throws DebugException, PropertyException;

    /**
     * @return set of keys related to the properties
     */
    Set<PropertyKey<?>> getPropertyKeys() throws DebugException, PropertyException;

    /**
     * @return get number of properties set
     */
    int size() throws DebugException, PropertyException;
}
