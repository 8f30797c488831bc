package com.belbelio.debug.trace.events.itm.packets.cooked;

import com.belbelio.debug.trace.events.IGloballyTimestampable;

/**
 * Intermediate representation of an ITM packet with its timestamp
 * information applied.
 */
public interface ITMCookedPacket extends IGloballyTimestampable {

    /** The packet rendered as text */
    String getText();
}
