package com.belbelio.debug.dtsl.impl;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages all the sources of trace data.
 */
public class TraceSourceManager
{
    /**
     * Every successful addition is also pushed to this configuration, so it must be non-null
     * before sources are added or devices are looked up by ID.
     */
    private final IConfiguration        m_Configuration;
    /**
     * Kept in insertion order; the find methods return the earliest match.
     */
    private List<ITraceSource>          m_TraceSources = new ArrayList<ITraceSource>();
    /**
     * Keys are device names or decimal device IDs held as strings. A later association under the
     * same key replaces the earlier one.
     */
    private Map<Object, ITraceSource>    m_TraceAssociations = new HashMap<Object, ITraceSource>();
    /**
     * Duplicate names are always rejected; this flag only governs duplicate stream IDs.
     */
    private boolean                     m_requireUniqueStreamIDs = true;
    
    /**
     * Manages all the trace sources on the given configuration.
     * @param configuration The configuration which owns these sources.
     */
    public TraceSourceManager(final IConfiguration configuration)
    {
        // save the parent
        m_Configuration = configuration;
    }
    
    /**
     * Returns a list of all the sources of trace data.
     * @return The collection of trace sources.
     */
    public synchronized Collection<ITraceSource> getTraceSources()
    {
        // Copying first gives callers a snapshot: later additions or removals do not show through,
        // and the wrapper blocks changes.
        Collection<ITraceSource> traceSources = new ArrayList<ITraceSource>();
        traceSources.addAll(m_TraceSources);
        return Collections.unmodifiableCollection(traceSources);
    }
    
    /**
     * Get the trace source associated with the given device ID.  These are
     * typically CoreSight trace components for the associated trace devices or
     * other trace devices such as the DSTREAM.
     * @param deviceID The ID of the device attached to the trace source.
     * @return The trace source attached to the given device ID or null if a
     * trace source is not associated with the ID.
     */
    public synchronized ITraceSource getDeviceTraceSource(int deviceID)
    {
        ITraceSource    source = null;

        // see whether we have a device with the given ID
        IDevice dev = getDeviceByID(deviceID);

        // The name key is tried first, then the ID string (device 7 falls back to key "7"). This
        // matches how addTraceAssociation(int, ...) chooses its key.
        if (dev != null)
        {
            // try to get a trace source using the device name first as it is 
            // more useful to users
            source = m_TraceAssociations.get(dev.getName());
        }

        // was a named association found?
        if (source == null)
        {
            // try retrieving an association using the ID as the key instead
            source = m_TraceAssociations.get(Integer.toString(deviceID));
        }

        // return the result - null if there really was no association
        return source;
    }

    /**
     * Get the trace source associated with the given device ID.  These are
     * typically CoreSight trace components for the associated trace devices or
     * other trace devices such as the DSTREAM.
     * @param deviceID The name of the device attached to the trace source.
     * @return The trace source attached to the given device name or null if a 
     * trace source is not associated with the name.
     */
    public synchronized ITraceSource getDeviceTraceSource(String deviceID)
    {
        ITraceSource    source = null;

        // see whether we find a trace source for the given name
        source = m_TraceAssociations.get(deviceID);

        // if we found a source with the name, return it
        if (source == null)
        {
            // nope - see whether there is a device with the given name
            IDevice dev = getDeviceByName(deviceID);

            // This falls through to the int lookup, which tries the device's name again and then
            // its ID string. So a source registered under the ID is still found by name.
            if (dev != null)
            {
                // there as long as there was a device, try to return the 
                // trace source associated with the device
                source = getDeviceTraceSource(dev.getID());
            }
        }

        return source;
    }

    /**
     * Returns a device equivalent to the given device ID.
     * @param id The ID of the device to return.
     * @return A reference to a device with the given ID or null if there is no device.
     */
    private IDevice getDeviceByID(final int id)
    {
        // Linear scan; the first device with a matching ID wins.
        for( IDevice d : m_Configuration.getDevices() )
        {
            if ( d.getID() == id )
            {
                return d;
            }
        }

        return null;
    }

    /**
     * Finds a device interface by name and returns a reference if it was found.
     * If there is no interface with the specified name then null will be returned.
     * @param deviceName The name of the interface that is required.  This must be the unique name 
     * of the device.
     * @return A reference to the requested interface or null if the interface could not be found.
     */
    private IDevice getDeviceByName(final String deviceName)
    {
        // first assume the interface wasn't found
        IDevice dev = null;
        
        // ensure that there is a configuration object
        if ( null != m_Configuration )
        {
            // try and find the device directly
            dev = m_Configuration.getDeviceInterfaces().get(deviceName);
            
            // if we couldn't find the device, try iterating through the devices
            if ( null == dev )
            {
                // the interface wasn't found in the hash map, try iterating over
                // the devices list
                for( IDevice d : m_Configuration.getDevices() )
                {
                    // Exact, case-sensitive match, and the first device in list order wins. Every
                    // device is assumed to have a non-null name.
                    if ( d.getName().equals(deviceName) )
                    {
                        dev = d;
                        break;
                    }
                }
            }
        }
        
        return dev;
    }
    
    /**
     * Finds the first trace source that has the given device name.  If a
     * match is not found then null is returned.
     * @param name The name of the trace source which is required.
     * @return The trace source with the specified name or null if a trace source
     * with the specified name was not found.
     */
    public synchronized ITraceSource findTraceSourceByName(final String name)
    {
        // search the list of trace sources - the first one with the specified
        // name is the "chosen one"
        for( ITraceSource s : m_TraceSources )
        {
            // must check for null or the first null name will cause us to return
            // the first null <i>even when it is not specifically requested</i>
            if ( s.getName()!=null && s.getName().equals(name) )
            {
                // A null name argument never matches, so the method returns null for it.
                return s;
            }
        }

        // chosen one not found...
        return null;
    }

    /**
     * Finds the first trace source that has the given device ID.  If a
     * match is not found then null is returned.
     * @param id The ID of the trace source which is required.
     * @return The trace source with the specified ID or null if a trace source
     * with the specified ID was not found.
     */
    public synchronized ITraceSource findTraceSourceByID(final int id)
    {
        // search the list of trace sources - the first one with the specified
        // ID is the "chosen one"
        for( ITraceSource s : m_TraceSources )
        {
            // With unique IDs turned off, several sources may share an ID; the one added first is
            // returned.
            if ( s.getStreamID() == id )
            {
                return s;
            }
        }

        // chosen one not found...
        return null;
    }
    /**
     * Adds a trace source for the given trace devices to the list of supported sources.
     * @param source The source of the trace.
     * @throws DTSLException
     */
    public synchronized void addTraceSource(final ITraceSource source) 
    throws DTSLException
    {
        // check for any existing sources with the same ID or names as the one
        // being added
        for ( ITraceSource s : m_TraceSources )
        {
            // check for duplicate stream IDs if this causes an error
            if ( m_requireUniqueStreamIDs && source.getStreamID() == s.getStreamID() )
            {
                // Throwing before the add leaves both this list and the configuration unchanged.
                throw new DTSLException(Messages.DUPLICATE_TRACE_SOURCE_ID.format(source.getName(),
                                                                                  source.getStreamID(),
                                                                                  s.getName()));
            }

            // check for duplicate names
            if ( source.getName().equals(s.getName()) )
            {
                // The new source's name must be non-null, or equals throws NullPointerException.
                // Existing sources with null names are compared without error.
                throw new DTSLException(Messages.DUPLICATE_TRACE_SOURCE_NAME.format(source.getName(),
                                                                                    source.getStreamID(),
                                                                                    s.getStreamID()));
            }
        }
        
        // add the new trace source
        m_TraceSources.add(source);
        // The configuration is only told after every duplicate check has passed.
        m_Configuration.addTraceSource(source);
    }
    
    /**
     * Associates a trace source with the given device ID.
     * @param id The ID of the device to associate the trace source with.
     * @param source The trace source to associate with the given device ID.
     */
    protected synchronized void addTraceAssociation(final int id, final ITraceSource source)
    {
        // The key is the device's name when a device with this ID exists and has one. Otherwise it
        // is the decimal ID, so 12 becomes "12".
        String dev_name = null;
        
        // find the device with the given id
        IDevice dev = getDeviceByID(id);
        if ( dev != null )
        {
            // get the device's human readable name
            dev_name = dev.getName();
        }

        // if we got a device name, use it to associate the trace source with
        // the device ID - this makes the association more meaningful to humans
        if ( dev_name == null )
        {
            // we didn't get the name of the device we were passed in for some
            // reason - just associate it with the ID instead
            dev_name = Integer.toString(id);
        }
        
        // now we have a name for the association, add it to the trace manager
        addTraceAssociation(dev_name, source);
    }

    /**
     * Associates a trace source with the given device name.
     * @param id The name of the device to associate the trace source with.
     * @param source The trace source to associate with the given device name.
     */
    private void addTraceAssociation(final String id, final ITraceSource source)
    {
        // The same key replaces the earlier source here, and the configuration is told about every
        // association as well.
        m_TraceAssociations.put(id, source);
        m_Configuration.addTraceAssociation(id, source);
    }
    
    /**
     * Registers a trace source for the given device.
     * @param source
     * @param device
     * @throws DTSLException If the trace source has an ID or name that is
     * already associated with another trace source.
     */
    public synchronized void addTraceSource(final ITraceSource source, 
                                            final String device) 
    throws DTSLException
    {
        // add the source first
        addTraceSource(source);
        
        // add the association
        addTraceAssociation(device, source);
    }
    
    /**
     * Registers a trace source for the given device.
     * @param source
     * @param device
     * @throws DTSLException If the trace source has an ID or name that is
     * already associated with another trace source.
     */
    public synchronized void addTraceSource(final ITraceSource source, 
            final int device) 
    throws DTSLException
    {
        // add the source first
        addTraceSource(source);

        // add the association
        addTraceAssociation(device, source);
    }
    
    /**
     * Returns the status of the unique stream ID requirement.  If true 
     * attempts to add trace sources with duplicate trace stream IDs will cause
     * an exception to be thrown.
     * @return The status of the unique stream ID requirement
     */
    public boolean getRequireUniqueStreamIDs()
    {
        return m_requireUniqueStreamIDs;
    }
    
    /**
     * Sets the status of the unique stream ID requirement.  If true then 
     * attempts to add trace sources with duplicate trace stream IDs will cause
     * an exception to be thrown.  Otherwise duplicated stream IDs are accepted.
     * @param value The status to set the requirement. 
     */
    public void setRequireUniqueStreamIDs(final boolean value)
    {
        // This takes effect on the next addTraceSource; sources already held are not re-checked.
        m_requireUniqueStreamIDs = value;
    }
    
    /**
     * Remove the given trace source from the configuration.
     * @param source The trace source to remove.
     */
    public synchronized void removeTraceSource(final ITraceSource source)
    {
        // remove all references to the source
        while(m_TraceSources.remove(source))
            ;
        m_TraceAssociations.values().removeAll(Collections.singleton(source));
    }
}
