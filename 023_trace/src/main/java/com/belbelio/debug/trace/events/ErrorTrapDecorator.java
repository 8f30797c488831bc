/*
 * Wraps a custom ITM decoder so that a Throwable thrown from any of its start, end or data
 * callbacks is reported to the error sink with one fixed message and then swallowed, so a failing
 * decoder does not abort the decode.
 */
package com.belbelio.debug.trace.events;

import com.belbelio.debug.trace.events.itm.ITMCustomDecoder;

class ErrorTrapDecorator implements ITMCustomDecoder {
	public ErrorTrapDecorator(ITMCustomDecoder delegate, IErrorSink errSink) {
		this.delegate = delegate;
		m_err_sink = errSink;
	}

	@Override
	public void notifyStart() {
		try {
			delegate.notifyStart();
		} catch (Throwable e) {
			// Each callback catches on its own, so after a failed byte the next byte still reaches
			// the delegate.
			m_err_sink.report(LOG_MSG, e);
		}
	}

	@Override
	public void notifyEnd() {
		try {
			delegate.notifyEnd();
		} catch (Throwable e) {
			m_err_sink.report(LOG_MSG, e);
		}
	}

	@Override
	public void notifyByte(byte b) {
		try {
			delegate.notifyByte(b);
		} catch (Throwable e) {
			m_err_sink.report(LOG_MSG, e);
		}
	}

	@Override
	public void notifyShort(short s) {
		try {
			delegate.notifyShort(s);
		} catch (Throwable e) {
			m_err_sink.report(LOG_MSG, e);
		}
	}

	@Override
	public void notifyInt(int i) {
		try {
			delegate.notifyInt(i);
		} catch (Throwable e) {
			m_err_sink.report(LOG_MSG, e);
		}
	}

	private final ITMCustomDecoder delegate;
	private static final String LOG_MSG = "Problem decoding custom instrumentation trace";

	private final IErrorSink m_err_sink;

}
