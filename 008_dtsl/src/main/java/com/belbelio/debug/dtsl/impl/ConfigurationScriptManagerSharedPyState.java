/*
 * Loads configuration scripts the same way as its parent class, but every interpreter it requests
 * shares one Python system state, held for the lifetime of this manager instance.
 */
package com.belbelio.debug.dtsl.impl;

import com.belbelio.debug.dtsl.interfaces.IConfigurationScriptManager;
import com.belbelio.jython.JythonInterpreterFactory;

import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

public class ConfigurationScriptManagerSharedPyState extends ConfigurationScriptManager implements IConfigurationScriptManager
{
	/**
	 * Created once per manager and reused by every interpreter it requests.
	 */
	private PySystemState			sharedPySystemState	= new PySystemState();

	public ConfigurationScriptManagerSharedPyState()
	{

	}

	@Override
	protected PythonInterpreter getInterpreter()
	{
		return JythonInterpreterFactory.getInterpreter(sharedPySystemState);
	}

}
