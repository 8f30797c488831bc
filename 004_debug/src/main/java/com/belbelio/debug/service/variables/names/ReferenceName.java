/*
 * Wraps another namer and prefixes "&" to its long, short and display names and its internal id,
 * so x becomes &x.
 */
package com.belbelio.debug.service.variables.names;

import com.belbelio.debug.core.interfaces.engine.DebugException;

public class ReferenceName extends AbstractValueName {

    private AbstractValueName wrappedName;

    public ReferenceName(AbstractValueName name) {
        // With a null parent, getParent returns null, so callers walking up the chain stop here.
        super(null);
        wrappedName = name;
    }

    @Override
    public String getLongName() throws DebugException {
        return "&" + wrappedName.getLongName(); //$NON-NLS-1
    }

    @Override
    public int getPrecedence() {
        // Reuses the wrapped namer's precedence so the prefix does not alter parenthesising.
        return wrappedName.getPrecedence();
    }

    @Override
    public String getShortName() throws DebugException {
        return "&" + wrappedName.getShortName(); //$NON-NLS-1
    }

    @Override
    public String getDisplayName() throws DebugException {
        return "&" + wrappedName.getDisplayName(); //$NON-NLS-1
    }

    @Override
    public String getInternalId() throws DebugException {
        return "&" + wrappedName.getInternalId(); //$NON-NLS-1
    }
}
