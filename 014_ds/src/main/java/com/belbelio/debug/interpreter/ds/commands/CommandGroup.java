/*
 * Lists the command groups that can be searched, each carrying the lowercase name shown to users.
 * toString returns that name, so OPERATINGSYSTEM prints as "os" and not as its constant name, and
 * the same short name appears wherever a constant is concatenated into text.
 */
package com.belbelio.debug.interpreter.ds.commands;

/**
 * Command groups that are searchable
 * 
 */
public enum CommandGroup
{
    ALL("all"),
    ALIASES("aliases"),
    BREAKPOINTS("breakpoints"),
    DATA("data"),
    FILES("files"),
    DIAGNOSTIC("diagnostic"),
    INTERNALS("internals"),
    OBSCURE("obscure"),
    RUNNING("running"),
    STACK("stack"),
    STATUS("status"),
    SUPPORT("support"),
    TRACEPOINTS("tracepoints"),
    OPERATINGSYSTEM("os"),
    DISPLAY("display"),
    REGISTERS("registers"),
    MEMORY("memory"),
    SCRIPTS("scripts"),
    USERDEFINED("userdefined"),
    INFO("info"),
    SET("set"),
    SHOW("show"),
    LOG("log"),
    FLASH("flash") ;

    private final String name;

    private CommandGroup(final String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
