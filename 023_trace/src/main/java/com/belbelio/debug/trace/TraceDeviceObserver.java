/*
 * Caches the status of one trace capture device and relays its events to registered update
 * listeners. The constructor registers as a listener on the device and primes the cache. Start,
 * stop and clear callbacks re-query the device through update() and then fire traceDataUpdated,
 * while status events only refresh size and wrap state and fire statusChanged. Cached fields are
 * written under the write lock and read under the read lock, so the getters never call the device,
 * and the listener set is guarded separately by its own monitor.
 */
package com.belbelio.debug.trace;

import com.belbelio.debug.dtsl.components.BaseTraceListener;
import com.belbelio.debug.dtsl.interfaces.ITraceBufferStatusEvent;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceListener;
import com.belbelio.debug.trace.events.ITraceDataUpdateListener;

import java.util.HashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Observe trace events from a trace capture device
 */
public class TraceDeviceObserver extends BaseTraceListener {

    /**
     * MessageFormat-style pattern with slots for device, level and message text.
     */
    public static String M_TRACE_MESSAGE = "Trace Message: device {0}, level {1}; {2}";
    private ITraceCapture mTraceCaptureDevice;
	/**
	 * Guarded by synchronizing on the set itself, not by mLock.
	 */
	private HashSet<ITraceDataUpdateListener> mListeners = new HashSet<ITraceDataUpdateListener>();
	private final String mDeviceName;
	/**
	 * Guards every cached status field below; mDeviceName is final and is read without it.
	 */
	private ReentrantReadWriteLock mLock = new java.util.concurrent.locks.ReentrantReadWriteLock();
	private boolean mIsActive = false;
	private long mCaptureSize = 0L;
	private long mMaxCaptureSize = 0L;
	private boolean mHasWrapped = false;
	private long mTriggerPosition = 0;
	private boolean mPersistentTrace;
    private int mPostTriggerCaptureSize;

    /**
     * Listener registration, the report interval and the name are all set before update() primes
     * the cache, so the getters return device values from construction on.
     */
    public TraceDeviceObserver(ITraceCapture device) {
		mTraceCaptureDevice = device;
		mTraceCaptureDevice.addTraceListener(this);
		mTraceCaptureDevice.setStatusReportInterval(350);
		mDeviceName = mTraceCaptureDevice.getName();
		update();
	}

    /**
     * Only detaches from the device; registered update listeners are kept.
     */
    public void dispose() {
		mTraceCaptureDevice.removeTraceListener(this);
	}

	public void addEventUpdateListener(ITraceDataUpdateListener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	public void removeEventUpdateListener(ITraceDataUpdateListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	/**
	 * Callbacks run while the set's monitor is held, so add and remove calls from other threads
	 * wait until every listener returns.
	 */
	public void fireEventUpdateEvent() {
		synchronized (mListeners) {
			for (ITraceDataUpdateListener listener : mListeners) {
				listener.traceDataUpdated();
			}
		}
	}

	public void fireStatusChangedEvent() {
		synchronized (mListeners) {
			for (ITraceDataUpdateListener listener : mListeners) {
				listener.statusChanged();
			}
		}
	}

	
	//=================
	// Trace listener
	//=================

	public void traceStarted(ITraceCapture traceCaptureDevice) {
		// The cache is refreshed before notifying, so listeners that call the getters see the new
		// state; the stop and clear callbacks follow the same order.
		update();
		fireEventUpdateEvent();
	}

	public void traceStopped(ITraceCapture traceCaptureDevice,
			ITraceListener.StopReason stopReason, long stopTriggerPosition) {
		update();
		fireEventUpdateEvent();
	}

	public void traceBufferCleared(ITraceCapture source) {
		update();
		fireEventUpdateEvent();
	}

	public void message(ITraceCapture traceCaptureDevice,
			ITraceListener.MessageLevel messageLevel, String message) {
	}

	public void statusChange(ITraceBufferStatusEvent statusEvent) {
		try {
			// Only the two values the event carries are updated; the other cached fields wait for
			// the next update().
			mLock.writeLock().lock();
			mCaptureSize = statusEvent.currentBytesStored();
			mHasWrapped = statusEvent.isWrapped();
		} finally {
			mLock.writeLock().unlock();
		}
		// Fired after the write lock is released, so listeners do not run while it is held.
		fireStatusChangedEvent();
	}

	//=================
	// Custom API
	//=================

	public boolean isActive() {
		try {
			mLock.readLock().lock();
			return mIsActive;
		} finally {
			mLock.readLock().unlock();
		}
	}
	public boolean canReadTrace() {
		// Based on the cached active flag, so it can lag the device until the next event refreshes
		// the cache.
		return !isActive();
	}
	public long getCaptureSize() {
		try {
			mLock.readLock().lock();
			return mCaptureSize;
		} finally {
			mLock.readLock().unlock();
		}
	}
	public long getMaxCaptureSize() {
		try {
			mLock.readLock().lock();
			return mMaxCaptureSize;
		} finally {
			mLock.readLock().unlock();
		}
	}
	public String getDeviceName() {
		return mDeviceName;
	}
	public boolean hasWrapped() {
		try {
			mLock.readLock().lock();
			return mHasWrapped;
		} finally {
			mLock.readLock().unlock();
		}
	}
	public long getTriggerPosition() {
		try {
			mLock.readLock().lock();
			return mTriggerPosition;
		} finally {
			mLock.readLock().unlock();
		}
	}
	public boolean hasPersistentTrace() {
		try {
			mLock.readLock().lock();
			return mPersistentTrace;
		} finally {
			mLock.readLock().unlock();
		}
	}
	public int getPostTriggerCaptureSize() {
		try {
			mLock.readLock().lock();
			return mPostTriggerCaptureSize;
		} finally {
			mLock.readLock().unlock();
		}
	}
	public ITraceCapture getTraceCapture() {
		return mTraceCaptureDevice;
	}

	//================================
	// Cache DTSL status for later use
	//================================

	private void update() {
		// Device queries run outside the lock and their results are committed together below. -1
		// and null mean a value was not queried, so its cached value is kept. Only the queries
		// inside the try are caught; exceptions from the calls before it propagate to the caller.
		boolean isActive = mTraceCaptureDevice.isActive();
		long current = -1;
		long max = mTraceCaptureDevice.getMaxCaptureSize();
		Boolean hasWrapped = null;
		Long triggerPosition = null;
		boolean hasPersistentTrace = mTraceCaptureDevice.hasPersistentTrace();
		int postTriggerCaptureSize = mTraceCaptureDevice.getPostTriggerCaptureSize();
		
		try {
			// The trigger position is only read while capture is stopped.
			if(!isActive)
				triggerPosition = mTraceCaptureDevice.getTriggerPosition();
				
			// Size and wrap state are read when stopped, or while running only if the device
			// reports that it can supply them.
			if(!isActive || mTraceCaptureDevice.canQueryCaptureSizeWhenRunning()) {
				current = mTraceCaptureDevice.getCaptureSize();
				hasWrapped = mTraceCaptureDevice.hasWrapped();
			}
		} catch (Exception e) {
			// A failure here discards every value gathered in this call, including isActive and
			// the maximum size.
			return; // keep the previously cached status
		}

		try {
			mLock.writeLock().lock();
			mIsActive = isActive;
			if (current != -1)
				mCaptureSize = current;
			mMaxCaptureSize = max;
			if (hasWrapped != null)
				mHasWrapped = hasWrapped;
			if (triggerPosition != null)
				mTriggerPosition = triggerPosition;
			mPersistentTrace = hasPersistentTrace;
			mPostTriggerCaptureSize = postTriggerCaptureSize;
		} finally {
			mLock.writeLock().unlock();
		}
	}
}
