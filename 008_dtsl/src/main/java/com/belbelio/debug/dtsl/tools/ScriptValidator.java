/*
 * Builds a configuration connection on a ConnectionlessRDDI root and cross-checks its trace
 * topology. Each constructor first creates the root from a config file, then builds a
 * configuration, either from a script through a script manager or the default one. It then creates
 * that configuration's connection and throws DTSLException if none results. checkTraceSources
 * reports its checks through Tester, so any test framework can run them. main runs testConfig from
 * the command line and exits with status 1 on bad usage or any exception.
 */
package com.belbelio.debug.dtsl.tools;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.configurations.DefaultConfiguration;
import com.belbelio.debug.dtsl.impl.ConfigurationScriptManager;
import com.belbelio.debug.dtsl.impl.IRootConnection;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IConfigurationScriptManager;
import com.belbelio.debug.dtsl.interfaces.IConnection;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Validation helper for scripts
 */
public class ScriptValidator
{
	/**
	 * Class to abstract basic test framework assertion calls
	 */
	public static interface Tester
	{
		/**
		 * Of these methods, checkTraceSources calls only assertTrue, assertNotNull, assertEquals,
		 * assertSame and assertNull.
		 */
		void fail(String message);
		
		void assertTrue(String message, boolean condition);
		void assertFalse(String message, boolean condition);
		
		void assertNull(Object object);
		void assertNull(String message, Object object);
		
		void assertNotNull(Object object);
		void assertNotNull(String message, Object object);

		void assertEquals(Object expected, Object actual);
		void assertEquals(String message, Object expected, Object actual);

		void assertSame(Object expected, Object actual);
		void assertSame(String message, Object expected, Object actual);
	}
	
	private final IConnection conn;
	private final IRootConnection root;
	
	public ScriptValidator(@Nonnull IConfigurationScriptManager configurationScriptManager, String configFile, String dtslScriptFile, String configName, String[] args,
			Map<String, String> configuredOptionValues) throws DTSLException {
		// The root must exist before the configuration, because the configuration is created
		// against it.
		root = new ConnectionlessRDDI(configFile);
		// A null connection is reported as an unknown configuration, with configName in the
		// message.
		conn = configurationScriptManager.createConfiguration(dtslScriptFile, configName, root, args, configuredOptionValues).createConnection();
		if (conn == null)
			throw new DTSLException (com.belbelio.debug.dtsl.impl.Messages.UNKNOWN_CONFIGURATION.format(configName));
	}

	// Use DefaultConfiguration
	public ScriptValidator(String configFile) throws DTSLException {
		root = new ConnectionlessRDDI(configFile);
		conn = new DefaultConfiguration(root).createConnection();
		if (conn == null)
			throw new DTSLException (com.belbelio.debug.dtsl.impl.Messages.UNKNOWN_CONFIGURATION.format("Default"));

	}
	
	public IConnection getConnection() {
		return conn;
	}
	
	public static void testConfig(String configFile, String dtslScriptFile, String configName, String[] args) throws DTSLException {
		// The validator is built and then discarded, so success just means construction did not
		// throw; no option values are passed.
		new ScriptValidator(ConfigurationScriptManager.getStaticGlobalManager(), configFile, dtslScriptFile, configName, args, Collections.emptyMap());
	}
	
	/**
	 * Checks a configuration's trace sources. Each source a capture reports must appear in
	 * getAllTraceSources, and each name must map to exactly one source object. Lookups of a
	 * device's trace source by name, by ID and through the configuration must also agree.
	 */
	public void checkTraceSources(Tester tester, IConfiguration config) {
		Collection<ITraceSource> allSources = config.getAllTraceSources();

		// Maps each source name to the distinct source objects found under that name across all
		// ordinary and streaming captures.
		Map<String,Set<ITraceSource>> tcSourcesMap = new HashMap<String, Set<ITraceSource>>();
		
		for (ITraceCapture tc : config.getTraceCaptureInterfaces().values()) {
			for (ITraceSource s : tc.getTraceSources()) {
				tester.assertTrue(com.belbelio.debug.dtsl.impl.Messages.CANNOT_SEE_TRACE_SOURCE.format(s.getName()).toString(), allSources.contains(s));
				Set<ITraceSource> sourceInstances = tcSourcesMap.get(s.getName());
				if (sourceInstances == null) {
					sourceInstances = new HashSet<ITraceSource>();
					tcSourcesMap.put(s.getName(), sourceInstances);
				}
				sourceInstances.add(s);
			}
		}
		for (IStreamingTraceCapture tc : config.getStreamTraceCaptureInterfaces().values()) {
			for (ITraceSource s : tc.getTraceSources()) {
				tester.assertTrue(com.belbelio.debug.dtsl.impl.Messages.CANNOT_SEE_TRACE_SOURCE.format(s.getName()).toString(), allSources.contains(s));
				Set<ITraceSource> sourceInstances = tcSourcesMap.get(s.getName());
				if (sourceInstances == null) {
					sourceInstances = new HashSet<ITraceSource>();
					tcSourcesMap.put(s.getName(), sourceInstances);
				}
				sourceInstances.add(s);
			}
		}
		// Every known source must be reached by some capture, and under its name there must be
		// exactly one object, namely itself. For example, two distinct objects both named "ETM0"
		// give a set of size 2 and fail.
		for (ITraceSource s : allSources) {
			Set<ITraceSource> sourceInstance = tcSourcesMap.get(s.getName());
			tester.assertNotNull(com.belbelio.debug.dtsl.impl.Messages.NO_MAP_TO_TRACE_SINK_FROM_SOURCE.format(s.getName()).toString(), sourceInstance);
			tester.assertEquals(1, sourceInstance.size());
			tester.assertSame(s, sourceInstance.iterator().next());
		}
		
		// Collects top-level devices plus their direct sub-devices; the set drops any device
		// listed twice.
		Collection<IDevice> checkDevices = new HashSet<IDevice>();
		for (Map.Entry<String, IDevice> d : config.getDeviceInterfaces().entrySet()) {
			// check the interface key matches the device name
			tester.assertEquals(d.getKey(), d.getValue().getName());

		    IDevice dev = d.getValue();
		    checkDevices.add(dev);
		    checkDevices.addAll(dev.getSubDevices());
		}
		
		// Check devices are accessible from ITraceCapture
		for (ITraceCapture tc : config.getTraceCaptureInterfaces().values()) {
		    // If a capture finds a source by device name, the configuration's lookup by name must
		    // return the same object, and a non-null lookup by ID must match it too. If the name
		    // lookup finds nothing, the ID lookup must also return null.
		    for (IDevice dev : checkDevices) {
		        ITraceSource tcAssoc = tc.getDeviceTraceSource(dev.getName());
		        if (tcAssoc != null) {
		            ITraceSource allAssoc = config.getTraceSourceForDevice(dev.getName());
		            tester.assertSame(com.belbelio.debug.dtsl.impl.Messages.TRACE_SOURCE_INACCESSIBLE_FOR_DEVICE.format(dev.getName()).toString(), tcAssoc, allAssoc);

		            ITraceSource tcDevAssoc = tc.getDeviceTraceSource(dev.getID());
		            if (tcDevAssoc != null)
		                tester.assertSame(com.belbelio.debug.dtsl.impl.Messages.DIFFERENT_TRACE_SOURCE_ACCESSED_BY_ID_VS_NAME.toString(), tcDevAssoc, tcAssoc);
		        }
		        else {
		            tcAssoc = tc.getDeviceTraceSource(dev.getID());
		            tester.assertNull(com.belbelio.debug.dtsl.impl.Messages.TRACE_SOURCE_ACCESSIBLE_BY_ID_NOT_NAME.toString(), tcAssoc);
		        }
		    }
		}
	}
	
	public static void main(String[]  args) {
		// Needs at least three arguments. Any extra ones become configuration arguments: "a b c x
		// y" gives configArgs ["x","y"], and exactly three gives an empty array.
		if (args.length<3) {
			System.err.println("usage: scriptvalidator <configFile> <dtslScript> <configName>");
			System.exit(1);
		}
		String configFile = args[0];
		String dtslScriptFile = args[1];
		String configName = args[2];
		String[] configArgs = Arrays.copyOfRange(args, 3, args.length);

		try {
			testConfig(configFile, dtslScriptFile, configName, configArgs);
		}
		catch (Exception e) {
			// Any failure during validation prints its stack trace and ends the process with
			// status 1.
			e.printStackTrace();
			System.exit(1);
		}
	}

}
