package com.belbelio.debug.trace.events;

import com.belbelio.debug.dtsl.decoders.stm.STMObjectGenerator;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.ISTMSourceMatcher;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STPNibbleQueue;
import com.belbelio.debug.events.itm.parser.TraceDataSource;
import com.belbelio.debug.events.trace.TraceDecodeBufferException;
import com.belbelio.debug.events.trace.TraceDecodeCanceledByUserException;
import com.belbelio.debug.events.trace.TraceDecodeEndOfBufferException;
import com.belbelio.debug.trace.events.itm.IEventRowReceiver;
import com.belbelio.debug.trace.events.stm.STMRowFactory;
import com.belbelio.util.ILongProgressTracker;

import java.util.Arrays;

public abstract class STMDecodeFacade {
	
	private static final int CHUNK_SIZE = 1024;
	
	/**
	 * Reads up to len bytes. On end of buffer it returns only the bytes read so far, possibly an
	 * empty array, so callers detect the end by a short result.
	 */
	private static byte[] readBytes(TraceDataSource source, int len) 
		throws
		TraceDecodeCanceledByUserException,
		TraceDecodeBufferException {
		byte[] data = new byte[len];
		for(int i = 0; i < len; i++) {
			try {
				data[i] = (byte)source.read();
			} catch(TraceDecodeEndOfBufferException e) {
				return Arrays.copyOf(data, i);
			}
		}
		return data;
	}
	
	/**
	 * decode an STM data stream of up to {@code length} bytes from {@code source},
	 * passing the resulting rows to {@code sink}
	 * @throws TraceDecodeBufferException
	 */
	public static void decode(
		final int stpChannelCharWidth,
		final PortEncodingTableSTM mPortEncodings,
		TraceDataSource source, 
		IEventRowReceiver sink, 
		ISTMSourceMatcher matcher, 
		long length, 
		ILongProgressTracker bufferTracker) 
		throws TraceDecodeBufferException {
		
		final STPNibbleQueue queue = new STPNibbleQueue();
		final STMRowFactory rowFactory = new STMRowFactory(stpChannelCharWidth, mPortEncodings);
		// The generator reads from the same queue that each chunk is appended to, so rows are
		// produced as the data arrives.
		final STMObjectGenerator generator = new STMObjectGenerator(queue, matcher);
		
		// send the rows to the sink
		rowFactory.setEventRowReceiver(sink);
		
		// run over the buffer, until we reach the end
		long remaining = length;
		// The loop ends at zero or on a short read. For example, length 2500 gives chunks of 1024,
		// 1024 and 452.
		while(remaining != 0) {
			
			// check for user abort
			if(bufferTracker.isCanceled()) {
				// Cancelling returns here without the final rowFactory.write(null).
				return;
			}
			
			// record the buffer position of the data about to be read
			queue.setBufferLocation(source.getApproximateBufferPosition());

			// update remaining
			int chunk_len = (int)Math.min(CHUNK_SIZE, remaining);
			remaining -= chunk_len;
			
			// read a chunks worth of data from the buffer
			byte[] data;
			try {
				data = readBytes(source, chunk_len);
			} catch(TraceDecodeCanceledByUserException e) {
				// user canceled
				return;
			}
			
			// append the chunk to the queue
			queue.appendData(data);

			// generate rows for this chunk
			generator.generate(rowFactory);
			
			// A short read means the source ran out, so stop even though remaining may still be
			// above zero.
			if(data.length < chunk_len) {
				// thats all we could grab from the source
				break;
			}
		}
		
		// flush the row factory
		rowFactory.write(null);
	}
}
