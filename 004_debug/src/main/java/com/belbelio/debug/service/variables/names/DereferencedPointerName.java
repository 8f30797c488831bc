/*
 * Names the value a pointer points at, at an element offset, wrapping the parent's long, short or
 * display name, or its internal id, in the same dereference syntax through makeName.
 */
package com.belbelio.debug.service.variables.names;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.service.variables.AbstractValue;

public class DereferencedPointerName extends AbstractValueName {

    private int index;

    public DereferencedPointerName(AbstractValue parent, int index) {
        super(parent);
        this.index = index;
    }

    @Override
    public String getLongName() throws DebugException {
        return makeName(parent.getLongName());
    }

    @Override
    public String getShortName() throws DebugException {
        return makeName(parent.getShortName());
    }

    @Override
    public String getDisplayName() throws DebugException {
        return makeName(parent.getDisplayName());
    }

    private String makeName(String pn) {
        // Index 0 is a plain dereference, and isPointerDereference reports it, so a member below
        // this value is named with ->.
        if (index == 0) {
            if (getParent().getParent() != null) {
                // If pointer is a member then we need brackets to indicate that and not to apply
                // to surrounding members
                return "*(" + pn + ")"; // $NON-NLS-1$ $NON-NLS-2$
            } else {
                return "*" + pn; // $NON-NLS-1$
            }
        } else {
            // Example: pointer p at offset 3 gives *(p + 3).
            return "*(" + pn + " + " + index + ")"; // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$$NON-NLS-4$
        }
    }

    @Override
    public boolean isPointerDereference() {
        return index == 0;
    }

    @Override
    public int getPrecedence() {
        // Below ArrayElementName's 14, so indexing this value parenthesises it, as in (*p)[1].
        return 13;
    }

    @Override
    public String getInternalId() throws DebugException {
        return makeName(parent.getNamer().getInternalId());
    }

}
