/*
 * Base for the namers that build a value's names, holding the parent value whose namer each
 * subclass consults when composing long names and internal ids. It supplies defaults: not a
 * dereference, has a name, no qualifiers, no description and no inheritance step.
 */
package com.belbelio.debug.service.variables.names;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.service.variables.AbstractValue;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

@DefaultAnnotation(NonNull.class)
public abstract class AbstractValueName implements IValueName {
    /**
     * Null for root namers, in which case getParent returns null.
     */
    @Nullable
    protected AbstractValue parent;
    // Highest operator precedence used by the namers
    protected final int MAX_PRECEDENCE = 15;

    private static final String EMPTY = ""; // $NON-NLS

    protected AbstractValueName(@Nullable AbstractValue parent) {
        this.parent = parent;
    }

    @Override
    public boolean isPointerDereference() {
        return false;
    }

    @Override
    public boolean hasName() throws DebugException {
        return true;
    }

    @Override
    public IValueName getParent() {
        // The parent namer is found through the parent value, so it is never stored separately
        // from that value.
        return parent == null ? null : parent.getNamer();
    }

    @Override
    public String getQualifiers(boolean isId) {
        return EMPTY;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public boolean inheritance() {
        return false;
    }
}
