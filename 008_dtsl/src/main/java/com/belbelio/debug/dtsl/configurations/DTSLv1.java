package com.belbelio.debug.dtsl.configurations;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.configurations.options.BooleanOption;
import com.belbelio.debug.dtsl.configurations.options.DisplayElement;
import com.belbelio.debug.dtsl.configurations.options.EnumOption;
import com.belbelio.debug.dtsl.configurations.options.IBooleanOption;
import com.belbelio.debug.dtsl.configurations.options.IEnumOption;
import com.belbelio.debug.dtsl.configurations.options.IIntegerOption;
import com.belbelio.debug.dtsl.configurations.options.IOption;
import com.belbelio.debug.dtsl.configurations.options.IStringOption;
import com.belbelio.debug.dtsl.configurations.options.IntegerOption;
import com.belbelio.debug.dtsl.configurations.options.RadioEnumOption;
import com.belbelio.debug.dtsl.configurations.options.StringOption;
import com.belbelio.debug.dtsl.configurations.options.TabSet;
import com.belbelio.debug.dtsl.impl.IRootConnection;
import com.belbelio.debug.dtsl.impl.Messages;

import org.python.core.Py;
import org.python.core.PyBoolean;
import org.python.core.PyLong;
import org.python.core.PyObject;
import org.python.core.PyString;

/** 
 * Provides shortcuts to create configuration options and read their value.
 * 
 * Uses shortcut methods to simplify creating configuration option trees 
 * and provides overrides of methods to retrieve the option value that
 * can convert values into Jython Python types. 
 */
public abstract class DTSLv1 extends ConfigurationBase {

	public DTSLv1(IRootConnection root) {
		super(root);
	}

	/**
	 * Factories called from Jython with positional arguments and keyword names. infoElement,
	 * optionGroup and tabPage all build a DisplayElement.
	 */
	public static IOption booleanOption( PyObject[] args, String[] keywords ) throws DTSLException
	{
		return new BooleanOption( args, keywords );
	}
	
	public static IOption enumOption( PyObject[] args, String[] keywords ) throws DTSLException
	{
		return new EnumOption( args, keywords );
	}
	
	public static IOption radioEnumOption( PyObject[] args, String[] keywords ) throws DTSLException
	{
		return new RadioEnumOption( args, keywords );
	}
	
	public static IOption integerOption( PyObject[] args, String[] keywords ) throws DTSLException
	{
		return new IntegerOption( args, keywords );
	}

	public static IOption stringOption( PyObject[] args, String[] keywords ) throws DTSLException
	{
		return new StringOption( args, keywords );
	}
	
	public static IOption infoElement( PyObject[] args, String[] keywords ) throws DTSLException
	{
		return new DisplayElement( args, keywords );
	}

	public static IOption optionGroup( PyObject[] args, String[] keywords ) throws DTSLException
	{
		return new DisplayElement( args, keywords );
	}

	public static IOption tabSet( PyObject[] args, String[] keywords ) throws DTSLException
	{
		return new TabSet( args, keywords );
	}

	public static IOption tabPage( PyObject[] args, String[] keywords ) throws DTSLException
	{
		return new DisplayElement( args, keywords );
	}
	
	/**
	 * Retrieve the value of an option for use as an argument for methods called from the Configuration class.
	 * The value will be converted to one of the Jython scripting types.
	 * @param key is the name of the Option to get the value of.
	 * @return the option value returned as one of the Jython PyObject types.
	 * @throws DTSLException
	 */
	public PyObject getOptionValue(String key) throws DTSLException
	{
		IOption opt = getOptions().getOption(key);
		// Unknown keys raise an error rather than returning None.
		if (opt==null) throw new DTSLException(Messages.UNKNOWN_CONFIGURATION_OPTION.format(key));

		// A stored value wins; otherwise the option's default string is converted.
		String strVal = getOptionValues().get(key);
		if (strVal == null)
		{
			strVal = opt.getDefaultValue();
		}

		// ENUM yields the name of the parsed enum value. RADIO yields the name of the selected
		// sub-option.
		switch(opt.getType()) {
			case BOOLEAN:
				return new PyBoolean(((IBooleanOption)opt).valueOf(strVal));
			case INTEGER:
				return new PyLong(((IIntegerOption)opt).valueOf(strVal));
			case ENUM:
				return new PyString(((IEnumOption)opt).valueOf(strVal).getName());
			case STRING:
				return new PyString(((IStringOption)opt).valueOf(strVal));
			case RADIO:
				return new PyString(((IEnumOption)opt).subOption(strVal).getName());		
		}

		// Reached only for option types not handled in the switch.
		return Py.None;
	}

}
