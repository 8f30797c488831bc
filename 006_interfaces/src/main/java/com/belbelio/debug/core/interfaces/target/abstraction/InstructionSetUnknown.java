package com.belbelio.debug.core.interfaces.target.abstraction;

import java.util.Collections;
import java.util.List;

/**
 * InstructionSetUnknown class
 *
 * Overrides IInstructionSet and provides the concrete implementation of the interface for an unknown instruction set
 */
public class InstructionSetUnknown implements IInstructionSet {

    /**
     * The aliases are built from NAME at class load into an immutable one-element list.
     * Reassigning NAME afterwards would not change them.
     */
    private static String NAME = "Unknown"; //$NON-NLS-1$
    private static List<String> aliases = Collections.singletonList(NAME);

    /**
     * Constructor that creates the static UNKNOWN instruction set
     */
    /* package */ InstructionSetUnknown() {
    }

    @Override
    public String toString() {
        return NAME;
    }

    @Override
    public int getMaximumInstructionSize() {
        // One-byte minimum and maximum sizes give the smallest step while the real instruction set
        // is unknown.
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
