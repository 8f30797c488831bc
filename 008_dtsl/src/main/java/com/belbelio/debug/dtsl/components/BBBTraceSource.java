package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.impl.NullTimestampMapper;
import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.ITimestampMapper;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Trace source for the BBB. Most trace features are not supported.
 */
public class BBBTraceSource extends ConnectableTraceSource implements IARMCoreTraceSource
{
    /**
     * Starts as a null mapper, since timestamping cannot be enabled; setTimestampMapper replaces
     * it.
     */
    private ITimestampMapper m_mapper = new NullTimestampMapper();

    public BBBTraceSource(IConfiguration configuration, int deviceNumber, int streamID, String component) throws DTSLException {
        // Device and stream numbers come from BBBTraceCapture; the encoding type is BBB and the
        // display name is localised.
        super(configuration, deviceNumber, streamID, component, ITraceSource.TraceSourceEncodingType.BBB, Messages.BBB_DISPLAY_NAME.getLocalisedValue());
    }

    @Override
    public int getMajorVersion() {
        // not supported, return arbitrary version
        return 1;
    }

    @Override
    public int getMinorVersion() {
        // not supported, return arbitrary version
        return 0;
    }

    /**
     * Disabling is a no-op and never throws; only enabling is rejected. The other unsupported
     * setters below follow the same rule.
     */
    @Override
    public void setContextIDs(boolean enable) throws DTSLException {
        // not supported, throw exception if an attempt is made to enable
        if (enable) {
            throw new DTSLException(Messages.CONTEXT_IDS_NOT_SUPPORTED.format(getName()));
        }
    }

    @Override
    public void setContextIDs(boolean enable, ContextIDSize size) throws DTSLException {
        // not supported, throw exception if an attempt is made to enable
        if (enable) {
            throw new DTSLException(Messages.CONTEXT_IDS_NOT_SUPPORTED.format(getName()));
        }
    }

    public boolean hasContextIDs() {
        return false;
    }

    public boolean contextIDsEnabled() {
        return false;
    }

    public ContextIDSize getContextIDSize() {
        return ContextIDSize.NONE;
    }

    public boolean hasCycleAccurate() {
        return false;
    }

    public void setCycleAccurate(boolean enable) throws DTSLException {
        // not supported, return exception if NOT disabled (i.e. user attempted to enable)
        if (enable) {
            throw new DTSLException(Messages.CYCLE_ACCURATE_NOT_SUPPORTED.format(getName()));
        }
    }

    public boolean isCycleAccurate() {
        return false;
    }

    /**
     * Reported as supported, unlike the other features of this source.
     */
    public boolean has32bitThumb() {
        return true;
    }

    public boolean hasSecurityExtensions() {
        return false;
    }

    public boolean hasVirtualization() {
        return false;
    }

    public void setVirtualizationEnabled(boolean enable) throws DTSLException {
        // not supported, return exception if NOT disabled (i.e. user attempted to enable)
        if (enable) {
            throw new DTSLException(Messages.VIRTUALIZATION_EXTENSIONS_NOT_SUPPORTED.format(getName()));
        }
    }

    public boolean virtualizationEnabled() {
        return false;
    }

	public boolean hasTimestamping() {
		return false;
	}

	public TimestampEncoding getTimestampEncoding() {
		// Reported although hasTimestamping returns false and timestamping cannot be enabled.
		return TimestampEncoding.BINARY;
	}
	
	public TimestampSize getTimestampSize() {
		return TimestampSize.BITS_48;
	}

    public void setTimestampMapper(ITimestampMapper mapper) {
		// The mapper is stored as given, null included, and getTimestampMapper returns it
		// unchanged.
		m_mapper = mapper;
	}
	
	public ITimestampMapper getTimestampMapper() {
		return m_mapper;
	}
	
	/**
	 * Unsupported and return exception if NOT disabled (i.e. user attempted to enable). No need to interact with the device here
     * @throws DTSLException 
	 */
	public void setTimestampingEnabled(boolean enable) throws DTSLException  {
         if (enable) throw new DTSLException(Messages.TIMESTAMPING_NOT_SUPPORTED.format(getName()));
	}

    public boolean timestampingEnabled() {
        return false;
    }

    public int addTriggerAddress(long address) throws DTSLException {
        // Every add and get method for triggers, start points, stop points and ranges throws,
        // while the clear methods succeed.
        throw new DTSLException(Messages.TRIGGERS_NOT_SUPPORTED.format());
    }

    public long getTriggerAddress(int id) throws DTSLException {
        throw new DTSLException(Messages.TRIGGERS_NOT_SUPPORTED.format());
    }

    public void clearTrigger(int index) throws DTSLException {
        throw new DTSLException(Messages.TRIGGERS_NOT_SUPPORTED.format());
    }

    public void clearAllTriggers() throws DTSLException {
        // Nothing to clear; always succeeds
    }

    public Collection<Integer> getTriggerIDs() {
        // A new empty list on each call, so a caller may change it without effect here.
        return new ArrayList<>();
    }

    public int addTraceStartPoint(long address) throws DTSLException {
        throw new DTSLException(Messages.STARTS_NOT_SUPPORTED);
    }

    public long getTraceStartPoint(int id) throws DTSLException {
        throw new DTSLException(Messages.STARTS_NOT_SUPPORTED);
    }

    public void clearTraceStartPoint(int index) throws DTSLException {
        throw new DTSLException(Messages.STARTS_NOT_SUPPORTED);
    }

    public void clearAllTraceStartPoints() throws DTSLException {
        // Nothing to clear; always succeeds
    }

    public Collection<Integer> getTraceStartPointIDs() {
        return new ArrayList<>();
    }

    public int addTraceStopPoint(long address) throws DTSLException {
        throw new DTSLException(Messages.STOPS_NOT_SUPPORTED);
    }

    public long getTraceStopPoint(int id) throws DTSLException {
        throw new DTSLException(Messages.STOPS_NOT_SUPPORTED);
    }

    public void clearTraceStopPoint(int index) throws DTSLException {
        throw new DTSLException(Messages.STOPS_NOT_SUPPORTED);
    }

    public void clearAllTraceStopPoints() throws DTSLException {
        // Nothing to clear; always succeeds
    }

    public Collection<Integer> getTraceStopPointIDs() {
        return new ArrayList<>();
    }

    /**
     * Unsupported because trace triggers are not supported, we throw an exception if called
     */
    public long getTriggerAddress() throws DTSLException {
        throw new DTSLException(Messages.TRIGGERS_NOT_SUPPORTED.format());
    }

    /**
     * Unsupported because trace triggers are not supported, we throw an exception if called
     */
    public void setTriggerAddress(long address) throws DTSLException {
        throw new DTSLException(Messages.TRIGGERS_NOT_SUPPORTED.format());
    }

    /**
     * There is no harm in calling this so we just ignore the method so that this interface's clients do not fail if they choose to
     * unset all the trace triggers prior to setting one anyway.
     */
    public void clearTriggerAddress() throws DTSLException {
        // Nothing to clear; always succeeds
    }

    public int addTraceRange(long start, long end) throws DTSLException {
        throw new DTSLException(Messages.RANGES_NOT_SUPPORTED);
    }

    public long getTraceRangeStart(int index) throws DTSLException {
        throw new DTSLException(Messages.RANGES_NOT_SUPPORTED);
    }

    public long getTraceRangeEnd(int index) throws DTSLException {
        throw new DTSLException(Messages.RANGES_NOT_SUPPORTED);
    }

    public void clearTraceRange(int index) throws DTSLException {
        throw new DTSLException(Messages.RANGES_NOT_SUPPORTED);
    }

    public void clearAllTraceRanges() throws DTSLException {
        // Nothing to clear; always succeeds
    }

    public void clearTraceRanges() throws DTSLException {
        // Nothing to clear; always succeeds
    }

    public Collection<Integer> getTraceRangeIDs() {
        return new ArrayList<>();
    }

    /**
     * All false, so callers can test these before calling the add methods, which always throw.
     */
    public boolean hasTriggers() {
        return false;
    }

    public boolean hasTraceStartPoints() {
        return false;
    }

    public boolean hasTraceStopPoints() {
        return false;
    }

    public boolean hasTraceRanges() {
        return false;
    }
}
