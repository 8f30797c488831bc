package com.belbelio.debug.interpreter.cmm.commands;

/**
 * Command groups for the CMM interpreter.
 * 
 *  These groups are used to classify the commands.
 *
 */
public enum CommandGroup {
    
    /** 
     * All groups. It's not a command group, it is used to specify all groups.
     */
     ALL("all"),
     
    /**
     * Show and configure the command aliases.
     */
    ALIASES("aliases"),
    
    /**
     * Show and configure the breakpoints.
     */
    BREAKPOINTS("breakpoints"),

    /**
     * Dump, load and display variables.
     */
    DATA("data"), 
    
    /**
     * Configure target information like elf file and source code location.
     */
    FILES("files"),
    
    /**
     * Commands for internal uses.
     */
    INTERNALS("internals"),
    
    /**
     * Internal commands of CMM that a slightly obscure
     */
    OBSCURE("obscure"),
    
    /**
     * Display running core: step, continue...
     */
    RUNNING("running"),
    
    /**
     * Dissassemble and dump memory.
     */
    MEMORY("memory"),

    /**
     * Analyze program stack: local variables, current line number...
     */    
    STACK("stack"),
    
    
    /**
     * Print state of the core: dissassemble instruction, formatted output.
     */
    STATUS("status"),
    
    /**
     * Obtain help and configure the behavior of the interpreter: history, comments
     */
    SUPPORT("support"),
    
    /**
     * Configure and use tracepoints.
     */
    TRACEPOINTS("tracepoints"),
     /**
      * Group for user-defined commands.
      */
    USERDEFINED("userdefined")
;

    /** 
     * Name of the group used to classify commands and to filter command display (help). 
     */
    private final String name;
    
    /**
     * Constructor.
     * 
     * @param name command group name.
     */
    CommandGroup(String name)
    {
        // The lowercase group name is used both to classify commands and to filter the help
        // display.
        this.name = name;
    }
    
    /**
     * Getter of the group name.
     * 
     * @return the command group value.
     */
    public String getName()
    {
        return name;
    }
    
    /**
     * Returns the string value of the group. Wrapper of {@link #getName()}.
     * 
     * @see Object#toString()
     * @return the command group value.
     */
    @Override
    public String toString()
    {
        // toString gives the lowercase name, for example "breakpoints", rather than the constant
        // name BREAKPOINTS. Any code that compares the string form must use the lowercase
        // spelling.
        return getName();
    }

}
