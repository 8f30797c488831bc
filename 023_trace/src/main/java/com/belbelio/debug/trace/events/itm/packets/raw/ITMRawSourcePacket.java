package com.belbelio.debug.trace.events.itm.packets.raw;

import java.util.Optional;

/**
 * Source packets derive from program activity on the core and can be
 * rendered as text.
 */
public interface ITMRawSourcePacket extends ITMRawPacket {

    /**
     * Produce a suitable data type designation
     * @param n the number wrapped to determine the type
     * @return its data type designator
     */
    static <T extends Number> String typeName(T n) {
        // Only Byte, Short and Integer are accepted; any other Number, such as Long, throws
        // RuntimeException.
        if (n instanceof Byte) return "Byte";
        if (n instanceof Short) return "Halfword";
        if (n instanceof Integer) return "Word";
        throw new RuntimeException("Unknown payload type");
    }

    /**
     * Produce a suitable data-sized hex representation
     * @param n the number wrapped to determine the type
     * @return its hex rendering
     */
    static <T extends Number> String prettyHex(T n) {
        // The width follows the boxed type, and negatives print unsigned: Byte -1 gives 0xff and
        // Short -1 gives 0xffff.
        if (n instanceof Byte) return String.format("0x%02x", n);
        if (n instanceof Short) return String.format("0x%04x", n);
        if (n instanceof Integer) return String.format("0x%08x", n);
        throw new RuntimeException("Unknown payload type");
    }

    /**
     * Delegates further to the extended type's renderings
     * @return a pretty representation of the packet
     */
    String pretty();

    /**
     * These kind tests default to false; each packet kind overrides only its own test to return
     * true.
     */
    default boolean isEventCounterWrap() {
        return false;
    }

    default boolean isExceptionTrace() {
        return false;
    }

    default boolean isPCSample() {
        return false;
    }

    default boolean isDataTrace() {
        return false;
    }

    /** @return the comparator by which the event was established */
    default Optional<Integer> getComparator() {
        // Empty unless the packet came from a watchpoint comparator.
        return Optional.empty();
    }
}
