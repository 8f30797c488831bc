/*
 * Records a run of unrecognised bytes by count only; the text reports that count, and no global
 * timestamp is ever attached.
 */
package com.belbelio.debug.trace.events.itm.packets.cooked;

import java.util.Optional;

/**
 * represents as yet unrecognized packets
 */
public class ITMCookedPacketUnknown implements ITMCookedPacket {

        /**
        * The number of unknown bytes
        */
        public final long m_num_bytes;

        /**
        * Create an unknown packet
        */
        public ITMCookedPacketUnknown(long num_bytes) {
            m_num_bytes = num_bytes;
        }

        @Override
        public String toString() {
            return getText();
        }

        @Override
        public String getText() {
            // With a count of 3 the text reads "UNKNOWN (3 bytes)".
            return String.format("UNKNOWN (%d bytes)", m_num_bytes);
        }

        @Override
        public Optional<Long> globalTimestamp() {
            return Optional.empty();
        }
    }
