/*
 * Supplies register groups as enum constants, each holding the fixed name that getName returns;
 * CORE is the only group.
 */
package com.belbelio.debug.core.interfaces.target.abstraction;

public enum RegisterGroups implements IRegisterGroups {
    CORE("Core");

    private final String name;

    RegisterGroups(final String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
