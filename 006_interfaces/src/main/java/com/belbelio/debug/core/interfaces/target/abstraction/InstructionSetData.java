package com.belbelio.debug.core.interfaces.target.abstraction;

import java.util.Collections;
import java.util.List;

/**
 * InstructionSetData class
 *
 * Overrides IInstructionSet and provides the concrete implementation of the interface for the DATA instruction set
 */
public class InstructionSetData implements IInstructionSet {

    /**
     * The alias list is built once from NAME when the class loads. It is an immutable singleton
     * list, so callers of getAliases cannot add to it.
     */
    private static String NAME = "Data"; //$NON-NLS-1$
    private static List<String> aliases = Collections.singletonList(NAME);

    /**
     * Constructor that creates the static DATA instruction set
     */
    /* package */ InstructionSetData() {
    }

    @Override
    public String toString() {
        return NAME;
    }

    @Override
    public int getMaximumInstructionSize() {
        // One-byte minimum and maximum sizes, together with a zero PC offset, mean no instruction
        // width applies.
        return 1;
    }

    @Override
    public int getMinimumInstructionSize() {
        return 1;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getPCRelativeOffset() {
        return 0;
    }

    @Override
    public List<String> getAliases() {
        return aliases;
    }

    @Override
    public String getDisplayName() {
        return NAME;
    }
}
