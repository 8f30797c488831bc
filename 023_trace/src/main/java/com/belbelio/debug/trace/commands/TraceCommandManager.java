/*
 * Builds the trace command set, registers it with a DS interpreter, and answers the commands'
 * questions about trace sources and capture devices on the DTSL connection. The constructor
 * resolves one fallback capture device, first from a named configuration option and then from an
 * explicit capture name. That fallback is used whenever the configuration gives no sources, or no
 * capture for a source. Lookups that order or key devices use TreeMaps keyed by name, so a later
 * device with the same name replaces an earlier one. Current-context lookups read the trace
 * identifier of the execution context supplied by the callbacks.
 */
package com.belbelio.debug.trace.commands;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IConnection;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInterpreter;
import com.belbelio.debug.interpreter.ds.commands.external.IExternalDSCommandCallback;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;
import com.belbelio.debug.trace.interfaces.ITraceCommand;
import com.belbelio.debug.trace.interfaces.ITraceCommandCallbacks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TraceCommandManager {

    private final IConnection mDTSLConnection;
    private final String mDTSLTraceCaptureOption;
    private final String mDTSLTraceCapture;
    private ArrayList<ITraceCommand> mTraceCommands;
    private ITraceCapture mTraceCapture;
    private final ITraceCommandCallbacks mCallbacks;

    /**
     * The connection must be non-null whenever either name argument is non-null, because the
     * fallback capture is resolved here by reading from the connection.
     */
    public TraceCommandManager(IConnection dtslConnection, String dtslTraceCaptureOption, String dtslTraceCapture, ITraceCommandCallbacks callbacks) {
        this.mDTSLConnection = dtslConnection;
        this.mDTSLTraceCaptureOption = dtslTraceCaptureOption;
        this.mDTSLTraceCapture = dtslTraceCapture;
        this.mCallbacks = callbacks;
        // The fallback is resolved once, so later changes to the option value do not affect it.
        mTraceCapture = getDTSLTraceCapture();
    }

    public List<ITraceCommand>  getTraceCommands()
    {
        // The list is built on the first call and the same instance is returned after that; its
        // order is the order addCommandsToInterpreter registers in.
        if(mTraceCommands == null)
        {
            mTraceCommands = new ArrayList<ITraceCommand>();
            mTraceCommands.add(new TraceGroup());
            mTraceCommands.add(new TraceList(this));
            mTraceCommands.add(new TraceInfo(this));
            mTraceCommands.add(new TraceCommandStop(this));
            mTraceCommands.add(new TraceCommandStart(this));
            mTraceCommands.add(new TraceClear(this));
            mTraceCommands.add(new TraceReport(this));
            mTraceCommands.add(new TraceDump(this));
        }
        return mTraceCommands;
    }

    /*
     * Get a list of DTSL trace sources which the commands operate on
     */
    public Collection<ITraceSource> getTraceSources()
    {
        // Starting from an empty set lets a null connection fall through to the fallback capture's
        // sources, or return empty.
        Collection<ITraceSource> sources = Collections.<ITraceSource>emptySet();
        if(getDTSLConnection() != null)
        {
            sources = getDTSLConnection().getConfiguration().getAllTraceSources();
        }
        // For example, a configuration that declares no sources while a fallback capture is set
        // yields that capture's own sources.
        if (sources.isEmpty() && mTraceCapture != null)
        {
            sources = mTraceCapture.getTraceSources();
        }
        return sources;
    }

    /**
     * This requires a non-null connection; sorting through a TreeMap orders the result by the
     * configuration's map keys.
     */
    public ArrayList<ITraceCapture> getAllTraceCaptureDevices()
    {
        Map<String,ITraceCapture> traceCaptureInterfaces = getDTSLConnection().getConfiguration().getTraceCaptureInterfaces();
        TreeMap<String, ITraceCapture> treeMap = new TreeMap<String, ITraceCapture>();
        treeMap.putAll(traceCaptureInterfaces);
        return new ArrayList<ITraceCapture>(treeMap.values());
}

    /*
     * Get a list of connected capture devices (keyed by name)
     */
    public TreeMap<String, ITraceCapture> getConnectedCaptureDevicesMapByName()
    {
        // Several sources that share one capture device give a single entry, because the map is
        // keyed by capture name.
        TreeMap<String,ITraceCapture> map = new TreeMap<String,ITraceCapture>();
        Collection<ITraceSource> traceSources = getTraceSources();

        for(ITraceSource source : traceSources)
        {
            ITraceCapture capture = getTraceCaptureForSource(source);
            if(capture != null)
            {
                map.put(capture.getName(), capture);
            }
        }
        return map;
    }

    public boolean isEnabled(ITraceCapture capture)
    {
        // The connected-device map is rebuilt on every call, and devices match by name, not by
        // identity.
        return getConnectedCaptureDevicesMapByName().containsKey(capture.getName());
    }

    private ITraceCapture getDTSLTraceCapture()
    {
        String traceCaptureName = null;
        // first check the given option name if set
        String traceCaptureOption = mDTSLTraceCaptureOption;
        if (traceCaptureOption != null)
        {
            final Map<String, String> optionValues = getDTSLConnection().getConfiguration().getOptionValues();
            traceCaptureName = optionValues.get(traceCaptureOption);
        }
        // check for a specific trace capture
        if (traceCaptureName == null)
        {
            traceCaptureName = mDTSLTraceCapture;
        }
        ITraceCapture traceCapture = null;
        if (traceCaptureName != null)
        {
            // This looks up the connection's own capture interfaces, not the configuration's, and
            // yields null for an unknown name.
            traceCapture = getDTSLConnection().getTraceCaptureInterfaces().get(traceCaptureName);
        }
        return traceCapture;
    }

    public ITraceCapture getTraceCaptureForSource(ITraceSource source)
    {
        ITraceCapture capture = null;
        if(getDTSLConnection() != null)
        {
            capture =  getDTSLConnection().getConfiguration().getTraceCaptureForSource(source);
        }
        // When the configuration has no capture for the source, the fallback is returned, which
        // may be null.
        if (capture == null)
        {
            capture = mTraceCapture;
        }
        return capture;
    }

    /*
     * Get a list of connected capture devices ordered by name
     */
    public List<ITraceCapture> getConnectedCaptureDevicesOrderedByName()
    {
        // Unlike getConnectedCaptureDevicesMapByName, this reads only the configuration's sources
        // and never the fallback capture's, so a null connection or an empty source list gives an
        // empty list.
        TreeMap<String,ITraceCapture> captureMap = new TreeMap<String,ITraceCapture>();
        IConnection connection = getDTSLConnection();
        if (connection != null) {
            IConfiguration configuration = connection.getConfiguration();
            Collection<ITraceSource> allTraceSources = configuration.getAllTraceSources();
            for (ITraceSource traceSource : allTraceSources) {
                ITraceCapture capture = getTraceCaptureForSource(traceSource);
                if(capture != null)
                {
                    captureMap.put(capture.getName(), capture);
                }
            }
        }
        TreeMap<String, ITraceCapture> map = captureMap;
        return new ArrayList<ITraceCapture>(map.values());
    }

    public void addCommandsToInterpreter(DSInterpreter dsInterpreter) throws DSException
    {
        for (ITraceCommand command : getTraceCommands())
        {
            IExternalDSCommandCallback callback = command.getCallback();
            List<String> fullySpecifiedCommand = command.getFullySpecifiedCommand();
            String helpText = command.getHelpText();
            // A command with no callback is registered as a group that carries only help text. A
            // DSException stops the loop, and commands registered before it stay registered.
            if(callback == null)
            {
                dsInterpreter.addExternalGroup(fullySpecifiedCommand, helpText);
            }
            else
            {
                dsInterpreter.addExternalCommand(callback, fullySpecifiedCommand, helpText);
            }
        }
    }

    public ITraceCapture getCaptureDevice(String captureDeviceName)
    {
        // The search covers every capture interface in the configuration, not only connected ones,
        // and returns null for an unknown name.
        TreeMap<String, ITraceCapture> allCaptureDevicesMapByName = getAllTraceCaptureDevicesMapByName();
        return allCaptureDevicesMapByName.get(captureDeviceName);
    }

    private TreeMap<String, ITraceCapture> getAllTraceCaptureDevicesMapByName() {
        ArrayList<ITraceCapture> allTraceCaptureDevices = getAllTraceCaptureDevices();
        TreeMap<String,ITraceCapture> allCaptureDevicesMapByName = new TreeMap<String, ITraceCapture>();
        for(ITraceCapture iTraceCapture : allTraceCaptureDevices)
        {
            // Entries are keyed by getName rather than by the configuration's map key.
            allCaptureDevicesMapByName.put(iTraceCapture.getName(), iTraceCapture);
        }
        return allCaptureDevicesMapByName;
    }

    public ITraceSource getTraceSource(String sourceName)
    {
        return getDTSLConnection().getConfiguration().getTraceSource(sourceName);
    }

    public ITraceSource getTraceSourceForCore(String core)
    {
        return getDTSLConnection().getConfiguration().getTraceSourceForDevice(core);
    }

    public ITraceCommandCallbacks getCallbacks()
    {
        return mCallbacks;
    }

    public ITraceSource getTraceSourceForCurrentContext()
	{
        // A null identifier from getTraceIdentifier is passed on unchanged to the configuration
        // lookup.
        String traceIdentifier = getTraceIdentifier();
		return getDTSLConnection().getConfiguration().getTraceSourceForDevice(traceIdentifier);
	}

    public String getTraceIdentifier() {
        try {
            IExecutionContext executionContext = mCallbacks.getExecutionContext();
            ExecutionContextProperties props = executionContext.getContextProperties();
            IExecutionContext threadTraceIdHolder = null;
            // A stop-mode thread that carries an underlying execution context takes its trace
            // identifier from that context; any other context supplies its own.
            if(props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT))
            {
                threadTraceIdHolder = props.getProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT);
            }
            else
            {
                threadTraceIdHolder = executionContext;
            }
            return threadTraceIdHolder.getContextProperties().getTraceIdentifier();
        } catch (PropertyException e) {
            // Ignored
        } catch (DebugException e) {
            // Ignored
        }
        // Reached only when reading the properties throws a PropertyException or DebugException,
        // so callers must handle null.
        return null;
    }

	public IConnection getDTSLConnection() {
		return mDTSLConnection;
	}
}
