/*
 * Names a reference's referred-to element by dropping the first stripLeading characters from each
 * of the parent's names; for example, parent &x with a count of 1 gives x.
 */
package com.belbelio.debug.service.variables.names;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.service.variables.AbstractValue;

/**
 * Namer for elements of references.
 */
public class ReferenceChildName extends AbstractValueName {

    private final int stripLeading;

    public ReferenceChildName(AbstractValue parent, int stripLeading) {
        super(parent);
        this.stripLeading = stripLeading;
    }

    @Override
    public String getLongName() throws DebugException {
        // substring throws StringIndexOutOfBoundsException if stripLeading exceeds the length of
        // the name.
        return parent.getLongName().substring(stripLeading);
    }

    @Override
    public String getShortName() throws DebugException {
        return parent.getShortName().substring(stripLeading);
    }

    @Override
    public String getDisplayName() throws DebugException {
        return parent.getDisplayName().substring(stripLeading);
    }

    @Override
    public int getPrecedence() {
        // Highest precedence, so a child namer never parenthesises this name.
        return 15;
    }

    @Override
    public String getInternalId() throws DebugException {
        return parent.getNamer().getInternalId().substring(stripLeading);
    }
}
