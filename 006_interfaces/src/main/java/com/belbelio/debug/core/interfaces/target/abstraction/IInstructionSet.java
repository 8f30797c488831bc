package com.belbelio.debug.core.interfaces.target.abstraction;

import java.util.List;

/**
 * This interface requires an alias list and a display name.
 */
public interface IInstructionSet {

    /**
     * Maximum size of instruction for this {@link IInstructionSet}
     * @return integer
     */
    int getMaximumInstructionSize();

    /**
     * Minimum size of instruction for this {@link IInstructionSet}
     * @return integer
     */
    int getMinimumInstructionSize();

    /**
     * Name of {@link IInstructionSet}
     * NOTE: this is not the name of a register associated with this {@link IInstructionSet}
     * @return name
     */
    String getName();

    /**
     * List of aliases for this Instruction Set
     * @return List of strings containing aliases
     */
    List<String> getAliases();

    /**
     * Unique notification display name for use in the notification area
     * @return unique display name
     */
    String getDisplayName();

    /**
     * @return The number of bytes that that PC register will point past the currently executing instruction. Negative
     *         values mean the PC will point before the current instruction.
     */
    int getPCRelativeOffset();
}
