/*
 * Names a value that has no symbol, such as an evaluated expression: every name form returns the
 * given name, or the localised anonymous placeholder when none was given.
 */
package com.belbelio.debug.service.variables.names;

import com.belbelio.debug.cli.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;

public class AnonymousValueName extends AbstractValueName {
    private final String name;

    public AnonymousValueName(String name) {
        super(null);
        this.name = name;
    }

    public AnonymousValueName() {
        // Leaves the name null, so each name form falls back to the placeholder and hasName
        // reports false.
        this(null);
    }

    @Override
    public String getLongName() throws DebugException {
        if (name != null) {
            return name;
        }
        return Messages.ANONYMOUS_EXPRESSION.getLocalisedValue();
    }

    @Override
    public String getShortName() throws DebugException {
        if (name != null) {
            return name;
        }
        return Messages.ANONYMOUS_EXPRESSION.getLocalisedValue();
    }

    @Override
    public String getDisplayName() throws DebugException {
        if (name != null) {
            return name;
        }
        return Messages.ANONYMOUS_EXPRESSION.getLocalisedValue();
    }

    /**
     * Only an explicitly given name counts as a name; otherwise the anonymous placeholder is used.
     */
    @Override
    public boolean hasName() {
        if (name != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getPrecedence() {
        // Lowest precedence, so a namer that compares precedences, such as ArrayElementName,
        // parenthesises it: expression a+b indexed at 2 gives (a+b)[2].
        return 1;
    }

    @Override
    public String getInternalId() throws DebugException {
        return getLongName();
    }
}
