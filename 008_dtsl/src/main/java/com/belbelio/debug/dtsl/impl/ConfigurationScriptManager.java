package com.belbelio.debug.dtsl.impl;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.configurations.ConfigurationBase;
import com.belbelio.debug.dtsl.configurations.options.IOption;
import com.belbelio.debug.dtsl.configurations.options.Options;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IConfigurationScriptManager;
import com.belbelio.jython.Jython;
import com.belbelio.jython.JythonInterpreterFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.python.core.Py;
import org.python.core.PyBaseException;
import org.python.core.PyException;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PySyntaxError;
import org.python.core.PySystemState;
import org.python.core.PyTraceback;
import org.python.core.PyTuple;
import org.python.util.PythonInterpreter;

/**
 * Loads configuration classes from Jython scripts, caches them per script path and class name, and
 * turns Python errors into DTSLException.
 */
public class ConfigurationScriptManager implements IConfigurationScriptManager
{
	/**
	 * The configurationScriptManager instance. Creates it as an immediate static
	 * initialization as it does not need any runtime objects to instantiate.
	 */
	private static ConfigurationScriptManager						configurationScriptManager	= new ConfigurationScriptManager();

	/**
	 * Container for the shared information we use to cache loaded DTSL script
	 * information to speed up repeated access.
	 *
	 */
	private static class CachedConfig
	{
		/**
		 * The configuration class to be loaded when instantiating.
		 */
		private final PyObject		configClass;

		/**
		 * The system state containing the loaded class.
		 */
		private final PySystemState	systemState;

		/**
		 * Timestamp of the file when cached.
		 */
		private long				timestamp;

		/**
		 * Constructor
		 */
		private CachedConfig(PyObject configClass, PySystemState systemState)
		{
			this.configClass = configClass;
			this.systemState = systemState;
		}
	};

	/**
	 * Cache of loaded configuration classes, keyed by script path and class
	 * name, to allow rapid reloading.
	 */
	private Map<String, CachedConfig>								configClassCache			= new HashMap<>();

	/**
	 * Defines the global ConfigurationScriptManager interface that will be used
	 * if no specific interface is requested.
	 *
	 * @return The configurationScriptManager.
	 */
	public static synchronized ConfigurationScriptManager getStaticGlobalManager()
	{
		// The single shared instance is created when the class loads. Its cache is guarded by the
		// instance's own lock, not by this method.
		return configurationScriptManager;
	}

	/**
	 * Constructor
	 */
	public ConfigurationScriptManager()
	{
	}

	/**
	 * Returns the configuration options for a specific configuration.
	 * 
	 * @param scriptPath Path to the script containing the configuration.
	 * @param configClassName The configuration class name.
	 * @return The available options.
	 */
	public Options getConfigurationOptions(String scriptPath, String configClassName) throws DTSLException
	{
		// Every failure path drops the cache entry, so the next request reloads the script from
		// disk.
		try
		{
			// Load script and get the configuration class
			PyObject configurationClass = getConfigClass(scriptPath, configClassName);

			// Get the options
			return getConfigurationClassOptions(configurationClass, scriptPath, configClassName);
		}
		catch (PyException e)
		{
			// On error, drop any cached copy of the script
			configClosed(scriptPath, configClassName);
			throw getScriptException(e, scriptPath);
		}
		catch (DTSLException e)
		{
			// On error, drop any cached copy of the script
			configClosed(scriptPath, configClassName);
			throw e;
		}
		catch (Exception e)
		{
			configClosed(scriptPath, configClassName);
			// Anything else, such as a failed cast, is wrapped with the generic script failure
			// message.
			throw new DTSLException(Messages.SCRIPT_FAILED, e);
		}
	}

	/**
	 * Creates a new configuration from the passed parameters. The configuration
	 * is not connected in any way at this point.
	 * 
	 * @param scriptPath Path to the script containing the configuration.
	 * @param connType The configuration class name.
	 * @param connAddr The root connection passed to the configuration.
	 * @param args Additional arguments for the configuration, or null.
	 * @param optionValues Option values overriding the defaults, or null.
	 * @return The instantiated configuration.
	 */
	public IConfiguration createConfiguration(String scriptPath, String connType, IRootConnection connAddr, String[] args, Map<String, String> optionValues)
			throws DTSLException
	{
		try
		{
			// Load script and get the configuration class
			PyObject configurationClass = getConfigClass(scriptPath, connType);

			// Create the configuration instance using the root connection
			PyObject configurationInstance = createInstance(configurationClass, connAddr, args);

			// Cast the instance to a configuration base
			ConfigurationBase config = (ConfigurationBase) configurationInstance.__tojava__(ConfigurationBase.class);

			// Configure the configuration with the name and the path
			config.setConfigurationInformation(scriptPath, connType, args);

			// Set the available options for the configuration
			Options options = getConfigurationClassOptions(configurationClass, scriptPath, connType);
			config.setOptions(options);

			// Set the configured values of the options with the defaults by
			// default
			Map<String, String> optVals = new HashMap<>();
			// Defaults go in first so that user values for the same key replace them. User keys
			// with no matching option are still passed on.
			optVals.putAll(options.getDefaultValues());

			// Override the default value list with the specific user values
			if (optionValues != null)
			{
				optVals.putAll(optionValues);
			}

			// Set the option values for the options
			config.setOptionValues(optVals);

			return config;
		}
		catch (PyException e)
		{
			// On error, drop any cached copy of the script
			configClosed(scriptPath, connType);
			throw getScriptException(e, scriptPath);
		}
		catch (DTSLException e)
		{
			// On error, drop any cached copy of the script
			configClosed(scriptPath, connType);
			throw e;
		}
		catch (Exception e)
		{
			// On error, drop any cached copy of the script
			configClosed(scriptPath, connType);
			throw new DTSLException(Messages.SCRIPT_FAILED, e);
		}
	}

	/**
	 * Creates a new configuration from the passed parameters. The configuration
	 * is not connected in any way at this point.
	 * 
	 * @param scriptPath Path to the script containing the configuration.
	 * @param connType The configuration class name.
	 * @param connAddr The root connection passed to the configuration.
	 * @return The instantiated configuration.
	 */
	public IConfiguration createConfiguration(String scriptPath, String connType, IRootConnection connAddr) throws DTSLException
	{
		// Null args means the constructor receives only the root connection. Null option values
		// means every option keeps its default.
		return createConfiguration(scriptPath, connType, connAddr, null, null);
	}

	/**
	 * Loads a configuration class from the script files. Does some validation to
	 * the path.
	 * <p>
	 * The script is cached to allow rapid reloading.
	 * 
	 * @param scriptPath The configuration script path.
	 * @param configClassName Class name for the configuration.
	 * @return The configuration class Python object.
	 * @throws DTSLException
	 */
	private synchronized PyObject getConfigClass(String scriptPath, String configClassName) throws DTSLException
	{
		// Update the cache based on timestamp
		long timestamp = new File(scriptPath).lastModified();
		// The key is "path:class" taken verbatim, so a relative and an absolute path to the same
		// script are cached separately.
		String cacheKey = scriptPath + ":" + configClassName;
		CachedConfig scriptCache = configClassCache.get(cacheKey);
		if (scriptCache != null)
		{
			// Any change of modification time, earlier or later, forces a reload.
			if (timestamp != scriptCache.timestamp)
			{
				// Got an old entry so re-load script
				configClassCache.remove(cacheKey);
			}
			else
			{
				// If an object exists in this configuration then we are good to
				// break out
				PyObject obj = scriptCache.configClass;
				// An entry with no class falls through and reloads the script.
				if (obj != null)
				{
					// Swap in the correct system state
					Py.setSystemState(scriptCache.systemState);
					return obj;
				}
			}
		}

		// We have no cached copy or a stale cache, so load script and get the
		// configuration class
		CachedConfig objState = loadConfigurationScript(scriptPath, configClassName);
		// The timestamp is the one read before loading, so a file edited during the load is
		// reloaded on the next request.
		objState.timestamp = timestamp;

		// Limit the size of the cache
		while (configClassCache.size() > 4)
		{
			// HashMap iteration order is not insertion order, so the evicted entry is arbitrary,
			// not the oldest. After the put below the cache can hold five entries.
			Object key = configClassCache.keySet().iterator().next();
			configClassCache.remove(key);
		}

		configClassCache.put(cacheKey, objState);
		return objState.configClass;
	}

	/**
	 * Called when a DTSL configuration is closed to indicate the cached data can
	 * be cleared.
	 *
	 * @param scriptFile The script file being closed.
	 * @param configName The configuration being closed.
	 */
	public synchronized void configClosed(String scriptFile, String configName)
	{
		// This must build the key the same way getConfigClass() does, or the entry is not removed.
		String cacheKey = scriptFile + ":" + configName;
		configClassCache.remove(cacheKey);
	}

	/**
	 * Loads a configuration class from the script files. Does some validation to
	 * the path.
	 * 
	 * @param scriptPath The configuration script path.
	 * @param configClassName Class name for the configuration.
	 * @return The configuration class Python object.
	 */
	private CachedConfig loadConfigurationScript(String scriptPath, String configClassName) throws DTSLException
	{
		// Do some pre-validation of the path
		File script = new File(scriptPath);
		// Not being a file is reported before not being readable.
		if (!script.isFile())
		{
			throw new DTSLException(Messages.SCRIPT_NOT_FILE.format(script.getAbsolutePath()));
		}
		else if (!script.canRead())
		{
			throw new DTSLException(Messages.SCRIPT_NOT_READABLE.format(script.getAbsolutePath()));
		}
		else if (!script.isAbsolute())
		{
			// scriptPath is made absolute so that later error messages show the full path.
			script = script.getAbsoluteFile();
			scriptPath = script.getAbsolutePath();
		}

		try
		{
			// Get a Jython interpreter
			PythonInterpreter interpreter = getInterpreter();

			// Load script
			Jython.runScript(interpreter, script.getAbsoluteFile());

			// Get the configuration class for this configuration.
			PyObject configurationClass = interpreter.get(configClassName);
			if (configurationClass == null)
			{
				throw new DTSLException(Messages.NO_SUCH_CONFIGURATION.format(scriptPath, configClassName));
			}

			// The interpreter's system state is kept so that later cache hits can restore it.
			return new CachedConfig(configurationClass, interpreter.getSystemState());
		}
		catch (PySyntaxError e)
		{
			// Only syntax errors are converted here. Other Python errors propagate to the public
			// callers, which wrap them and clear the cache.
			throw wrapPythonSyntaxError(e, scriptPath);
		}
		catch (IOException e)
		{
			throw new DTSLException(Messages.SCRIPT_FAILED, e);
		}
	}

	/**
	 * Defines the Jython interpreter to be used for loading scripts in this
	 * implementation.
	 */
	protected PythonInterpreter getInterpreter()
	{
		// Subclasses override this to control which Python system state the interpreters use.
		return JythonInterpreterFactory.getInterpreter();
	}

	/**
	 * Get the options available for this class.
	 * 
	 * @param configurationClass PyObject for class
	 * @param scriptPath Script path for error message
	 * @param configClassName Class name for error message
	 * @return The options, empty if the class defines none
	 * @throws DTSLException
	 */
	private Options getConfigurationClassOptions(PyObject configurationClass, String scriptPath, String configClassName) throws DTSLException
	{
		// Create the Options object which will collect the list of option
		// objects.
		Options options = Options.emptyOptions();

		// Get the method to return the options from
		PyObject pyOptionFunc = configurationClass.__findattr__("getOptionList");
		// A class without getOptionList has no options; this is not an error.
		if (pyOptionFunc == null)
		{
			return options;
		}

		// Get the options from the script
		PyObject pyOptions = pyOptionFunc.__call__();
		// The result must be a Python list. Any other type, a tuple included, is rejected.
		if ((pyOptions == null) || !Py.isInstance(pyOptions, PyList.TYPE))
		{
			throw new DTSLException(Messages.INVALID_CONFIGURATION_OPTIONS_LIST.format(scriptPath, configClassName));
		}

		// Process the option list
		PyList pyOptionList = (PyList) pyOptions;
		// An empty list keeps the empty Options object.
		if (pyOptionList.size() > 0)
		{
			List<IOption> opts = new ArrayList<>();
			for (Object val : pyOptionList)
			{
				// Every element must be a Java IOption. One bad element rejects the whole list.
				if (!(val instanceof IOption))
				{
					throw new DTSLException(Messages.INVALID_CONFIGURATION_OPTIONS_ELEMENT.format(scriptPath, configClassName, val.toString()));
				}

				opts.add((IOption) val);
			}

			// Build the options object from the list
			options = new Options(opts);
		}

		// Return the option
		return options;
	}

	/**
	 * Instantiates an instance of a configuration given the root connection
	 * and any other Configuration specific arguments.
	 * 
	 * @param configurationClass The configuration class to be instantiated
	 * @param connAddr The root connection
	 * @param args The argument list
	 * @return The instantiated configuration.
	 */
	private PyObject createInstance(PyObject configurationClass, IRootConnection connAddr, String[] args)
	{
		PyObject configurationInstance;
		// The root connection is always the first constructor argument and the script arguments
		// follow. For example, args {"a","b"} gives class(conn, "a", "b").
		if (args != null)
		{
			PyObject[] pyArgs = new PyObject[1 + args.length];
			pyArgs[0] = Py.java2py(connAddr);
			for (int i = 0; i < args.length; i++)
			{
				pyArgs[i + 1] = Py.java2py(args[i]);
			}
			// Instantiate instance of the class.
			configurationInstance = configurationClass.__call__(pyArgs);
		}
		else
		{
			// Instantiate instance of the class.
			configurationInstance = configurationClass.__call__(Py.java2py(connAddr));
		}
		return configurationInstance;
	}

	/**
	 * Wrap and format a PySyntaxError with the file, line and message of the
	 * syntax problem. This is translated into a DTSL error
	 */
	private DTSLException wrapPythonSyntaxError(PySyntaxError e, String scriptPath)
	{
		String msg = "";
		String file = scriptPath;
		int line = 0;
		// The value is expected as (msg, (file, line, ...)). Any part in another shape keeps its
		// default: empty message, scriptPath, and line 0.
		if (e.value instanceof PyTuple)
		{
			PyTuple val = (PyTuple) e.value;
			if (val.get(0) instanceof String)
			{
				msg = (String) val.get(0);
			}
			if (val.get(1) instanceof PyTuple)
			{
				PyTuple info = (PyTuple) val.get(1);
				if (info.get(0) instanceof String)
				{
					file = (String) info.get(0);
				}
				if (info.get(1) instanceof Integer)
				{
					line = (int) info.get(1);
				}
			}
		}
		return new DTSLException(Messages.SCRIPT_SYNTAX_ERROR.format(file, line, msg), e);
	}

	/**
	 * When errors come out of the DTSL script, determine what to do with them.
	 * If it is wrapping a DTSL exception, then reformat the exception to be in
	 * the form given by the DTSL exception. If it is a real Python script error,
	 * then repackage it into the public error format for the failing script.
	 * 
	 * @param e The Python script exception.
	 * @param scriptPath The load script path for error messages.
	 * @return The DTSL exception to throw.
	 */
	private DTSLException getScriptException(PyException e, String scriptPath)
	{
		// Check it is a DTSL exception wrapped into Python
		Object dtslException = e.value.__tojava__(DTSLException.class);
		// A DTSLException raised inside the script is rethrown with its own message, with the
		// Python exception kept as the cause.
		if (dtslException instanceof DTSLException)
		{
			DTSLException cause = (DTSLException) dtslException;
			return new DTSLException(cause.getFormattedMessage(), e);
		}
		else
		{
			// Some other Python exception where we want to preserve the text
			// emitted by the script program to help users track down the error.
			return wrapPythonException(e, scriptPath);
		}
	}

	/**
	 * Wrap a PyException. This makes the exception format reasonable and factors
	 * in the script path etc. This is translated into a DTSL error
	 */
	private DTSLException wrapPythonException(PyException e, String scriptPath)
	{
		StringBuilder message = new StringBuilder();

		// Avoid using the built-in to string method of the exception as this
		// gives the stack trace and hence a massive message text. But for the
		// important case of a raised exception with the message set, the full
		// message content is what we really need to display in the error
		// message.
		if (PyException.isExceptionClass(e.type))
		{
			// A non-empty exception message is preferred to the exception's full string form.
			if (e.value instanceof PyBaseException)
			{
				if (!((PyBaseException) e.value).getMessage().toString().isEmpty())
				{
					PyBaseException exceptionVal = (PyBaseException) e.value;
					message.append(exceptionVal.getMessage().toString());
				}
				else
				{
					message.append(e.value.toString());
				}
			}
			else
			{
				message.append(e.value.toString());
			}
		}
		else
		{
			message.append(e.type.toString());
		}

		// Get the script name and line number if possible
		Object lineNo = "<Unknown>";
		PyTraceback tb = e.traceback;
		// Walking to the last traceback entry reports the innermost frame, which may be in a
		// different file than scriptPath. With no traceback, the line shows as "<Unknown>".
		while (tb != null)
		{
			scriptPath = tb.tb_frame.f_code.co_filename;
			lineNo = tb.tb_lineno;
			tb = (PyTraceback) tb.tb_next;
		}

		// Drop the path part of the name
		Path p = Paths.get(scriptPath);
		// getFileName() returns null for a root path, which is reported as an empty name.
		Path scriptName = p.getFileName();

		return new DTSLException(Messages.SCRIPT_RUNTIME_ERROR.format(message.toString(), scriptName == null ? "" : scriptName.toString(), lineNo), e);
	}
}
