/*
 * Builds a Fast Model pipeline that starts 4 bytes into an 8-byte record and routes instruction ID
 * 0x90 to its own sink, then checks the read size and the bytes the sink holds after a flush.
 */
package com.belbelio.debug.dtsl.impl;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.Collections;

import org.junit.Test;

public class PipelineFactoryTest {

	@Test
	public void fastModelPipelineReadsThePartialBlockAndRoutesHighInstructionIDs() throws Exception {
		ByteBuffer sink = ByteBuffer.allocate(16);
		// 4 bytes of the first 8-byte record, whose instruction ID 0x90 is above 0x7F
		DataPipeline pipeline = PipelineFactory.makeFastModelPipeline(16, Collections.singletonMap(0x90, sink), 0, 4, 8);
		assertEquals(8, pipeline.getReadSize());

		pipeline.push(new byte[] { (byte) 0x90, 8, 0x02, 0x11, 0x22, 0x33, 0x44, 0x55 });
		pipeline.flush();
		// Four bytes reach the sink, and the fourth is 0x11 from the pushed record.
		assertEquals(4, sink.position());
		assertEquals(0x11, sink.get(3));
	}
}
