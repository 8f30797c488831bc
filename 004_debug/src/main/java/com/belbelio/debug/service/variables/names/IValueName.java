package com.belbelio.debug.service.variables.names;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * Interface representing the name for a simple or compound IValue. Implementations of this interface
 * optimise and encode the possible types of names - simple, array and member
 */
public interface IValueName {

    /**
     * Get the full name for the value, relative to the root of the gridder. This is effectively the
     * evaluable name of the value.
     * @throws DebugException
     */
    public String getLongName() throws DebugException;

    /**
     * Get the short name for the value, relative to the parent value
     * @throws DebugException
     */
    public String getShortName() throws DebugException;

    /**
     * Get a name for the value that is suitable indicating the value in the display. May also look
     * like the unproxied name if later shown to the user.
     * @throws DebugException
     */
    public String getDisplayName() throws DebugException;

    /**
     * Return whether this is a pointer dereferencing name - used to determine if parentheses are
     * required around the parent name
     */
    public boolean isPointerDereference();

    /**
     * @return Whether this name has an unproxied name
     */
    public boolean hasName() throws DebugException;

    /**
     * @return the parent namer for this namer
     */
    public IValueName getParent();

    /**
     * @return the precedence of the operator representing this operation. Higher values bind more
     * tightly; a parent with a lower precedence is parenthesised in full names.
     */
    public int getPrecedence();

    /**
     * @return a description of the value appropriate for display in the advanced view
     */
    public String getDescription();

    /**
     *
     * @return a name suitable for use in internal workings, for example for comparing values or
     *         creating struct paths
     * @throws DebugException
     */
    public String getInternalId() throws DebugException;

    /**
     * @return whether an extra namespace should be added
     */
    public boolean inheritance();

    /**
     * @return any qualifiers that should be applied in a full name
     */
    public String getQualifiers(boolean isId);
}
