/*
 * Wraps another namer and prefixes "&&" to each of its name forms, so x becomes &&x.
 */
package com.belbelio.debug.service.variables.names;

import com.belbelio.debug.core.interfaces.engine.DebugException;

public class RValueReferenceName extends AbstractValueName {

    private AbstractValueName wrappedName;

    public RValueReferenceName(AbstractValueName name) {
        // It has no parent value of its own, so getParent returns null; the wrapped namer holds
        // the chain.
        super(null);
        wrappedName = name;
    }

    @Override
    public String getLongName() throws DebugException {
        return "&&" + wrappedName.getLongName(); //$NON-NLS-1
    }

    @Override
    public int getPrecedence() {
        // Takes the wrapped namer's precedence, so the prefix leaves parenthesising decisions
        // unchanged.
        return wrappedName.getPrecedence();
    }

    @Override
    public String getShortName() throws DebugException {
        return "&&" + wrappedName.getShortName(); //$NON-NLS-1
    }

    @Override
    public String getDisplayName() throws DebugException {
        return "&&" + wrappedName.getDisplayName(); //$NON-NLS-1
    }

    @Override
    public String getInternalId() throws DebugException {
        return "&&" + wrappedName.getInternalId(); //$NON-NLS-1
    }
}
