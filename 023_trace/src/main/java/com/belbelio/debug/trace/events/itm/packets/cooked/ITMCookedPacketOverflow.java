/*
 * Stands for lost ITM packets; its text is always "OVERFLOW" and it never carries a global
 * timestamp.
 */
package com.belbelio.debug.trace.events.itm.packets.cooked;

import java.util.Optional;

/**
 * Represents packet loss in the ITM stream
 */
public class ITMCookedPacketOverflow implements ITMCookedPacket {

    @Override
    public String toString() {
        return getText();
    }

    @Override
    public String getText() {
        return "OVERFLOW";
    }

    @Override
    public Optional<Long> globalTimestamp() {
        return Optional.empty();
    }
}
