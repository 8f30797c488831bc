package com.belbelio.debug.trace.events.itm;

/**
 * Interface describing the way that the ITMDecoder will call down to registered custom decoders.
 * Only methods for handling data packets are required.
 */
public interface ITMCustomDecoder {
	/**
	 * Called at the start of decoding a packet. Provides an opportunity
	 * to add any custom decoding state required
	 */
	void notifyStart();

	/**
	 * Called at the end of decoding a packet. Provides an opportunity
	 * to clean-up any custom decoding state
	 */
	void notifyEnd();

	/**
	 * Called to inform the custom decoder when a data byte is received.
	 * @param data the received byte
	 */
	void notifyByte(byte data);

	/**
	 * Called to inform the custom decoder when a data short is received.
	 * @param data the received short
	 */
	void notifyShort(short data);

	/**
	 * Called to inform the custom decoder when a data int is received.
	 * @param data the received int
	 */
	void notifyInt(int data);
}
