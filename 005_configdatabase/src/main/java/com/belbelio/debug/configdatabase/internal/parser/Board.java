package com.belbelio.debug.configdatabase.internal.parser;

import com.belbelio.debug.configdatabase.interfaces.IMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;

/**
 * The container for the elements enclosed within the platform element.
 */
public final class Board {
    /**
     * Fields are set only in the constructor, so a Board is not reassigned after construction. The
     * map and list it refers to may still change.
     */
    private IMemoryMap memoryMap;

    private IRegisterList specialFunctionRegisters;

    private String name;
    private String description;

    /**
     * References are stored as given. Null values are kept and returned by the getters.
     */
    public Board(String boardName, String boardDescription, IMemoryMap memmap, IRegisterList sfrs) {
    	memoryMap = memmap;
        specialFunctionRegisters = sfrs;
        name = boardName;
        description = boardDescription;
    }

    /**
     * @return The name of the board.
     */
    public String getName() {
        return name;
    }

    /**
     * @return The description of the board.
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return The memory map of the board.
     */
    public IMemoryMap getMemoryMap() {
        return memoryMap;
    }

    /**
     *
     * @return The special function registers of the board.
     */
    public IRegisterList getSpecialFunctionRegisters() {
        return specialFunctionRegisters;
    }
}
