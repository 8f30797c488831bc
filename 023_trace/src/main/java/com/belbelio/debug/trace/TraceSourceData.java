/*
 * Pairs one trace source with the observer of its capture device and exposes both as one object.
 * Device status queries and listener registration go straight to the TraceDeviceObserver, so they
 * return its cached values. Source queries tolerate a null source by returning null or false.
 * Instances print and sort by their description, which is the device name optionally followed by
 * the source name.
 */
package com.belbelio.debug.trace;

import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.debug.trace.events.ITraceDataUpdateListener;

/**
 *  Bundle together a TraceCaptureDevice and its associated TraceSource
 */
public class TraceSourceData implements Comparable<TraceSourceData> {
    
    /**
     * May be null; each source accessor here checks for that.
     */
    private ITraceSource mSource;
    private TraceDeviceObserver mTraceCaptureObserver;

    public TraceSourceData(ITraceSource source, TraceDeviceObserver traceCaptureObserver) {
        mSource = source;
        mTraceCaptureObserver = traceCaptureObserver;
    }

    public void addEventUpdateListener(ITraceDataUpdateListener listener) {
        mTraceCaptureObserver.addEventUpdateListener(listener);
    }

    public void removeEventUpdateListener(ITraceDataUpdateListener listener) {
        mTraceCaptureObserver.removeEventUpdateListener(listener);
    }

    public String getDescription() {
        // Gives the device name alone when there is no source, otherwise a string such as "dev:
        // src" for device dev and source src.
        StringBuilder s = new StringBuilder();
        s.append(mTraceCaptureObserver.getDeviceName());
        if (mSource != null) {
            s.append(": ");
            s.append(mSource.getName());
        }

        return s.toString();
    }

    @Override
    public String toString() {
        return getDescription();
    }

    public ITraceSource getSource() {
        return mSource;
    }

    @Override
    public int compareTo(TraceSourceData other) {
        // Ordering uses descriptions only, so two objects with the same device and source names
        // compare as 0.
        return this.getDescription().compareTo(other.getDescription());
    }

    public boolean isActive() {
        return mTraceCaptureObserver.isActive();
    }

    public boolean canReadTrace() {
        return mTraceCaptureObserver.canReadTrace();
    }

    public long getCaptureSize() {
        return mTraceCaptureObserver.getCaptureSize();
    }

    public long getMaxCaptureSize() {
        return mTraceCaptureObserver.getMaxCaptureSize();
    }

    public String getDeviceName() {
        return mTraceCaptureObserver.getDeviceName();
    }

    public boolean hasWrapped() {
        return mTraceCaptureObserver.hasWrapped();
    }

    public String getSourceName() {
        if (mSource != null) {
        	return mSource.getName();
        } else {
        	return null;
        }
    }
    
    public boolean isSourceEnabled() {
        if (mSource != null) {
        	return mSource.isEnabled();
        } else {
        	return false;
        }
    }

    public ITraceSource.TraceSourceEncodingType getEncodingName() {
        if (mSource != null) {
        	return mSource.getEncodingName();
        } else { 
        	return null;
        }
    }

    /**
     * Returns true if this source supports event capture (ITM/STM).
     */
    public boolean isEventCaptureType() {
    	// ITM and STM encodings count as event capture; any other encoding, or a null source,
    	// gives false.
    	ITraceSource.TraceSourceEncodingType encoding = getEncodingName();
    	if(encoding != null) {
    		switch(encoding) {
			case ITM:
			case STM:
				return true;
			default:
				return false;
    		}
    	}
		return false;
	}

	public ITraceCapture getTraceCapture() {
        return mTraceCaptureObserver.getTraceCapture();
    }
    
	public long getTriggerPosition() {
		return mTraceCaptureObserver.getTriggerPosition();
	}

	public boolean hasPersistentTrace() {
		return mTraceCaptureObserver.hasPersistentTrace();
	}
	
	public int getPostTriggerCaptureSize() {
		return mTraceCaptureObserver.getPostTriggerCaptureSize();
	}
}
