/*
 * Records an exception number and whether it was entered, exited or returned to, and renders both
 * with a name looked up for the number; isExceptionTrace() marks it as this kind of source packet.
 */
package com.belbelio.debug.trace.events.itm.packets.raw;

/**
 * Exception trace packet: entry to, exit from or return to an exception
 */
public class ITMRawPacketExceptionTrace implements ITMRawSourcePacket {

    /**
     * Entered, exited, or returned to an exception 
     */
    public enum Function {

        /**
         * Entering exception handler
         */
        Entered,

        /**
         * Exiting exception handler
         */
        Exited,

        /**
         * Returning to an exception or thread mode
         */
        ReturnedTo;
    }

    public final short m_exception_number;
    public final Function m_fn;

    public ITMRawPacketExceptionTrace(short exception_number, Function fn) {
        m_exception_number = exception_number;
        m_fn = fn;
    }

    @Override
    public String pretty() {
        // The enum constant's name leads the text, so Entered with number 3 gives "Entered
        // exception 3 (HardFault)".
        return String.format("%s exception %d (%s)", m_fn.name(), m_exception_number, description(m_exception_number));
    }

    /**
     * Numbers 0 to 15 each map to a fixed name, with 8, 9, 10 and 13 all named "Reserved".
     */
    private static String description(short ex) {
        switch (ex) {
        case 0: return "Thread mode";
        case 1: return "Reset";
        case 2: return "NMI";
        case 3: return "HardFault";
        case 4: return "MemManage";
        case 5: return "BusFault";
        case 6: return "UsageFault";
        case 7: return "SecureFault";
        case 8: return "Reserved";
        case 9: return "Reserved";
        case 10: return "Reserved";
        case 11: return "SVCall";
        case 12: return "DebugMonitor";
        case 13: return "Reserved";
        case 14: return "PendSV";
        case 15: return "SysTick";
        // Numbers from 16 up are numbered as external interrupts offset by 16, so 20 gives
        // "External interrupt 4".
        default: return String.format("External interrupt %d", ex - 16);
        }
    }

    @Override
    public boolean isExceptionTrace() {
        return true;
    }
}
