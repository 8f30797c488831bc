package com.belbelio.debug.trace.events.itm.decode.raw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbelio.debug.trace.events.Pipe;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacket;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketGlobalTimestamp1;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketSync;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Global timestamp packets of format 1 (header 0x94) in the raw ITM byte stream.
 */
public class ITMRawPacketPipeTest {

    private static List<ITMRawPacket> decode(int... bytes) {
        List<ITMRawPacket> packets = new ArrayList<>();
        ITMRawPacketPipe pipe = new ITMRawPacketPipe(new Pipe<ITMRawPacket>() {
            public void start() {}
            public void end() {}
            public void accept(ITMRawPacket p) { packets.add(p); }
        });
        pipe.start();
        for (int b : bytes) {
            pipe.accept((byte) b);
        }
        pipe.end();
        return packets;
    }

    /** In the fourth payload byte, bit 6 is Wrap and bit 5 is ClkCh. */
    @Test
    public void fullTimestampCarriesWrapAndClockChange() {
        List<ITMRawPacket> wrap = decode(0, 0, 0, 0, 0, 0x80, 0x94, 0x81, 0x80, 0x80, 0x40);
        ITMRawPacketGlobalTimestamp1 gts = (ITMRawPacketGlobalTimestamp1) wrap.get(1);
        assertEquals(1, gts.m_ts25_0);
        assertEquals(0x3FFFFFF, gts.m_mask);
        assertTrue(gts.m_wrap && !gts.m_clk_ch);

        gts = (ITMRawPacketGlobalTimestamp1) decode(0, 0, 0, 0, 0, 0x80, 0x94, 0x81, 0x80, 0x80, 0x20).get(1);
        assertTrue(!gts.m_wrap && gts.m_clk_ch);
    }

    /** Five payload bytes are corrupt: the decoder hunts for the next sync instead of failing. */
    @Test
    public void tooLongTimestampResyncs() {
        List<ITMRawPacket> packets = decode(0, 0, 0, 0, 0, 0x80, 0x94, 0x80, 0x80, 0x80, 0x80, 0x00,
                0, 0, 0, 0, 0, 0x80);
        assertTrue(packets.get(0) instanceof ITMRawPacketSync);
        assertTrue(packets.get(packets.size() - 1) instanceof ITMRawPacketSync);
    }
}
