/*
 * Wires the ITM decode chain, built from the row end back to the byte end. Bytes enter a
 * BufferPositionRecorder, then raw packet decoding, then cooked packet decoding. Cooked packets
 * that are not source packets become plain text rows. Source packets pass a TimestampDetacher and
 * are split again: SWIT packets go to the custom decoders and the rest to the DWT filter. Both
 * branches feed a TimestampReattacher, which writes to the RowBuilder.
 */
package com.belbelio.debug.trace.events;

import com.belbelio.debug.trace.events.bytes.LocatedByte;
import com.belbelio.debug.trace.events.itm.decode.cooked.ITMCookedPacketPipe;
import com.belbelio.debug.trace.events.itm.decode.raw.ITMRawPacketPipe;
import com.belbelio.debug.trace.events.itm.packets.cooked.ITMCookedPacket;
import com.belbelio.debug.trace.events.itm.packets.cooked.ITMCookedSourcePacket;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacket;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketSWIT;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawSourcePacket;

import java.util.Map;
import java.util.function.Consumer;

public abstract class ITMPipeline {
	public static Pipe<LocatedByte> build(
			final Map<Integer, String> portEncodingsITM,
			IDecoderFactory decoderFactory,
			boolean showLTS,
			boolean showGTS,
			boolean showEventCounterWrap,
			boolean showExceptionTrace,
			boolean showPCSamples,
			boolean showDataTrace,
			Consumer<IEventViewable> sink,
			IErrorSink errSink
			) {
		// This one RowBuilder is given to the reattacher, the text-row consumer and the position
		// recorder, so all three feed the same sink.
		final RowBuilder rb = new RowBuilder(sink);
		TimestampReattacher tsr = new TimestampReattacher(rb);
		Pipe<ITMRawPacketSWIT<? extends Number>> ces =
				new ITMCustomDecoders(portEncodingsITM, tsr, decoderFactory, errSink);
		Consumer<ITMRawSourcePacket> dwt = new DWTFilter(
				tsr,
				showEventCounterWrap,
				showExceptionTrace,
				showPCSamples,
				showDataTrace);
		Pipe<ITMRawSourcePacket> splitSwits = new PipeSplitter<ITMRawSourcePacket, ITMRawPacketSWIT<? extends Number>>(
				new SinkToPipeAdapter<ITMRawSourcePacket>(dwt), ces, ITMRawPacketSWIT.class);
		Pipe<ITMCookedSourcePacket> tsd = new TimestampDetacher(splitSwits, tsr);
		Pipe<ITMCookedPacket> post =
				new PipeSplitter<ITMCookedPacket, ITMCookedSourcePacket>(
				new SinkToPipeAdapter<ITMCookedPacket>(
						new Consumer<ITMCookedPacket>(){
							@Override
							public void accept(ITMCookedPacket t) {
								rb.tellRow(t.getText());
							}}),
				tsd, ITMCookedSourcePacket.class);
		// showLTS and showGTS are used only by the cooked packet stage.
		Pipe<ITMRawPacket> cpp = new ITMCookedPacketPipe(showLTS, showGTS, post);
		Pipe<Byte> rpp = new ITMRawPacketPipe(cpp);
		return new BufferPositionRecorder(rpp, rb);
	}

}
