/*
 * Lets a plain Consumer act as a Pipe: each item goes straight to the sink, and start and end do
 * nothing.
 */
package com.belbelio.debug.trace.events;

import java.util.function.Consumer;

public class SinkToPipeAdapter<Product> implements Pipe<Product> {

	public SinkToPipeAdapter(final Consumer<? super Product> sink) {
		this.sink = sink;
	}

	@Override
	public void start() {
		// nothing to do
	}

	@Override
	public void accept(final Product t) {
		sink.accept(t);
	}

	@Override
	public void end() { 
		// nothing to do
	}

	private final Consumer<? super Product> sink;
}
