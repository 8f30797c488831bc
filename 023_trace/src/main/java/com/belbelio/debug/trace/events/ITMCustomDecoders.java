/*
 * Routes software instrumentation (SWIT) packets to per-port custom decoders. At construction each
 * port-to-name entry becomes a decoder wrapped in ErrorTrapDecorator, whose text output is trimmed
 * and sent to the sink tagged with its port. start and end go to every decoder. Each packet goes
 * only to the decoder of its own port, and packets for unmapped ports are dropped.
 */
package com.belbelio.debug.trace.events;

import com.belbelio.debug.trace.events.itm.ITMCustomDecoder;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketSWIT;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public class ITMCustomDecoders implements Pipe<ITMRawPacketSWIT<? extends Number>>{

	public ITMCustomDecoders(Map<Integer, String> portEncodingsITM,
			final Consumer<OptionallySourcedText> sink,
			IDecoderFactory decoderFactory,
			IErrorSink errSink) {
		m_sink = sink;
		m_err_sink = errSink;
		portEncodingsITM.forEach((k,v) -> setupDecoder(k, v, decoderFactory, errSink));
	}

	private void setupDecoder(Integer k, String v,IDecoderFactory decoderFactory, IErrorSink errSink) {
		try {
			m_decoders.put(k.byteValue(),
					encodingToDecoder(decoderFactory,v,s -> m_sink.accept(new OptionallySourcedText(Optional.of(k.byteValue()),Optional.empty(), s.trim()))));
		} catch (IllegalArgumentException e) {
			// An unknown decoder name is reported and only that port is skipped; the other ports
			// still get their decoders. The port is masked to 0-255 for the message, e.g. 260
			// prints as 4.
			errSink.report("Can't decode ITM stimulus port "+((int)k&0xFF),e);
		}
	}

	@Override
	public void start() {
		m_decoders.forEach((k,v) -> v.notifyStart());
	}

	@Override
	public void end() {
		m_decoders.forEach((k,v) -> v.notifyEnd());
	}

	@Override
	public void accept(ITMRawPacketSWIT<? extends Number> swit) {
		ITMCustomDecoder decoder = m_decoders.get(swit.m_port);
		if (decoder != null) {
			dispatch(decoder, swit.m_payload);
		}
	}

	/**
	 * Picks the callback by the width of the boxed payload: Byte, Short or Integer. Any other
	 * Number type throws, and this throw is not caught here.
	 */
	private static void dispatch(ITMCustomDecoder decoder,
			Number n) {
		if(n instanceof Byte) {
			decoder.notifyByte(((Byte)n).byteValue());
		}
		else if(n instanceof Short) {
			decoder.notifyShort(((Short)n).shortValue());
		}
		else if(n instanceof Integer) {
			decoder.notifyInt(((Integer)n).intValue());
		}
		else
		{
			throw new RuntimeException("Unknown SWIT type");
		}

	}

	private ITMCustomDecoder encodingToDecoder(IDecoderFactory decoderFactory,
			String e, Consumer<String> sink) {
		if(decoderFactory.decoderNames().contains(e)) {
			return new ErrorTrapDecorator(decoderFactory.create(e, sink), m_err_sink);
		}
		else
		{
			throw new IllegalArgumentException("Could not find a decoder named "+e);
		}
	}

	private final Map<Byte, ITMCustomDecoder> m_decoders = new HashMap<>();
	private final Consumer<OptionallySourcedText> m_sink;

	private final IErrorSink m_err_sink;
}
