/*
 * Names the element at a fixed index of an array value, appending "[index]" to the parent's long
 * name or internal id and parenthesising the parent when the parent binds more loosely.
 */
package com.belbelio.debug.service.variables.names;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.service.variables.AbstractValue;

public class ArrayElementName extends AbstractValueName {

    private int index;

    public ArrayElementName(AbstractValue parent, int index) {
        super(parent);
        this.index = index;
    }

    @Override
    public String getLongName() throws DebugException {
        String pn = parent.getLongName();
        // Example: a parent named *p has precedence 13, which is below 14, giving (*p)[2]; a
        // parent arr at precedence 15 gives arr[2].
        if (parent.getNamer().getPrecedence() < getPrecedence()) {
            pn = "(" + pn + ")"; // $NON-NLS-1$ $NON-NLS-2$
        }
        return pn + getShortName();
    }

    @Override
    public String getShortName() {
        return "[" + index + "]"; // $NON-NLS-1$ $NON-NLS-2$
    }

    @Override
    public String getDisplayName() {
        return "[" + index + "]"; // $NON-NLS-1$ $NON-NLS-2$
    }

    @Override
    public boolean isPointerDereference() {
        // Element 0 counts as a dereference, so MemberName names a member of p[0] as p->member.
        if (index == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getPrecedence() {
        return 14;
    }

    @Override
    public String getInternalId() throws DebugException {
        String pn = parent.getNamer().getInternalId();
        if (parent.getNamer().getPrecedence() < getPrecedence()) {
            pn = "(" + pn + ")"; // $NON-NLS-1$ $NON-NLS-2$
        }
        return pn + getShortName();
    }

}
