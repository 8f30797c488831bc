/*
 * Names the base-class part of a structure value: its short and display names are the base name
 * plus "::". Its long name and internal id pass straight through to the parent, so the base step
 * adds no text there.
 */
package com.belbelio.debug.service.variables.names;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.service.variables.AbstractValue;

public class InheritanceName extends AbstractValueName {

    private String shortName;
    private String NAMESPACE_OPERATOR = "::"; // $NON-NLS-1$

    public InheritanceName(AbstractValue parent, String shortName) {
        super(parent);
        this.shortName = shortName + NAMESPACE_OPERATOR;
    }

    @Override
    public String getLongName() throws DebugException {
        return parent.getLongName();
    }

    @Override
    public int getPrecedence() {
        return 14;
    }

    @Override
    public String getShortName() throws DebugException {
        return shortName;
    }

    @Override
    public String getDisplayName() throws DebugException {
        return shortName;
    }

    @Override
    public String getQualifiers(boolean id) {
        // Qualifiers build up down a chain of bases, so A:: then B:: gives A::B::, which
        // MemberName inserts before the member name.
        return parent.getNamer().getQualifiers(id) + shortName;
    }

    @Override
    public boolean isPointerDereference() {
        return parent.getNamer().isPointerDereference();
    }

    @Override
    public String getInternalId() throws DebugException {
        return parent.getNamer().getInternalId();
    }

    @Override
    public boolean inheritance() {
        return true;
    }
}
