/*
 * Creates one shared instance of each ARM architecture variant as a constant, and puts fifteen of
 * them, in a fixed order, into an unmodifiable list for callers that walk the standard set. The
 * constants must stay declared above the static block. Java runs static initializers in textual
 * order, so the list would otherwise receive nulls.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.target.abstraction.IARMArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Defines some standard ARM architectures.
 */
public class ARMArchitectures
{

    public final static IARMArchitecture ARM_V4 = new ArchitectureARMv4();

    public final static IARMArchitecture ARM_V4T = new ArchitectureARMv4T();

    public final static IARMArchitecture ARM_V5T = new ArchitectureARMv5T();

    public final static IARMArchitecture ARM_V5TE = new ArchitectureARMv5TE();

    public final static IARMArchitecture ARM_V5TEJ = new ArchitectureARMv5TEJ();

    public final static IARMArchitecture ARM_V6 = new ArchitectureARMv6();

    public final static IARMArchitecture ARM_V6K = new ArchitectureARMv6K();

    public final static IARMArchitecture ARM_V6KZ = new ArchitectureARMv6KZ();

    public final static IARMArchitecture ARM_V6M = new ArchitectureARMv6M();

    public final static IARMArchitecture ARM_V6T2 = new ArchitectureARMv6T2();

    public final static IARMArchitecture ARM_V7A = new ArchitectureARMv7A();

    public final static IARMArchitecture ARM_V7AV = new ArchitectureARMv7AV();

    public final static IARMArchitecture ARM_V7M = new ArchitectureARMv7M();

    public final static IARMArchitecture ARM_V7R = new ArchitectureARMv7R();

    /**
     * The two gdbserver variants and ARM_UNKNOWN below are public constants, but the static block
     * never adds them to standardArchitectures.
     */
    public final static IARMArchitecture ARM_GDBSERVER = new ArchitectureARMGdbServer();

    public final static IARMArchitecture ARM_GDBSERVER64 = new ArchitectureARM64GdbServer();

    public final static IARMArchitecture ARM_UNKNOWN = new ArchitectureARMUnknown();

    /**
     * ARM_V8 is typed as IArchitecture rather than IARMArchitecture, so using it where an
     * IARMArchitecture is expected needs a cast. The list's IArchitecture element type is what
     * lets it sit beside the others.
     */
    public final static IArchitecture ARM_V8 = new ArchitectureARMv8();

    /**
     * Assigned once in the static block. Callers get a read-only view, and add or remove on it
     * throws UnsupportedOperationException.
     */
    public static final List<IArchitecture> standardArchitectures;

    // Build the list of standard architectures.
    static
    {
        List<IArchitecture> l = new ArrayList<IArchitecture>();

        l.add(ARM_V4);
        l.add(ARM_V4T);
        l.add(ARM_V5T);
        l.add(ARM_V5TE);
        l.add(ARM_V5TEJ);
        l.add(ARM_V6);
        l.add(ARM_V6K);
        l.add(ARM_V6KZ);
        l.add(ARM_V6M);
        l.add(ARM_V6T2);
        l.add(ARM_V7A);
        l.add(ARM_V7AV);
        // List order follows these calls, not the field declarations, so ARM_V7R comes before
        // ARM_V7M here.
        l.add(ARM_V7R);
        l.add(ARM_V7M);
        l.add(ARM_V8);

        // Make unmodifiable.
        standardArchitectures = Collections.unmodifiableList(l);
    }
}
