/*
 * Names the ARM CPSR mode-field encodings as int constants between 0x10 and 0x1F. Values in that
 * range with no name here, such as 0x14, have no constant.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm;

public interface ARMCPSRModes
{
    public static final int USR = 0x10;

    public static final int FIQ = 0x11;

    public static final int IRQ = 0x12;

    public static final int SVC = 0x13;

    public static final int MON = 0x16;

    public static final int ABT = 0x17;

    public static final int HYP = 0x1A;

    public static final int UND = 0x1B;

    public static final int SYS = 0x1F;

}
