/*
 * Holds the wildcard matching style in a field on this object, starting as GLOB. User text is
 * parsed into a WildcardStyle through a small set of accepted spellings. The style is displayed by
 * its canonical name. Unlike the connection-backed settings, no target access is involved, so
 * reads and writes cannot fail on a DebugException.
 */
package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.settings.AbstractSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.WildcardStyle;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;

public class WildCardStyleSetting extends AbstractSetting
{
	public static final SettingKey<WildCardStyleSetting> KEY = new SettingKey("DS_wildCardStyleSetting");
	public static final String NAME = "wildcard-style";

	private WildcardStyle style;

	public WildCardStyleSetting()
	{
		super(KEY, NAME);
		style = WildcardStyle.GLOB;
	}

	@Override
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException
	{
		return Messages.WILDCARD_STYLE.format(getStringValue(execContext));
	}
	
	public String getStringValue(IExecutionContext execContext) throws SettingsException
	{
		
		// The displayed value is the current style's canonical name, not the text the user typed.
		return getValue().getCanonicalName();
	}
	
	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String arg) throws SettingsException
	{
		// arg must not be null. An empty string is reported as too few parameters.
		if (arg.length() == 0)
		{
			throw new SettingsException(Messages.TOO_FEW_PARAMETERS);
		}
		if (arg.endsWith("s")) //strip off a final 's' so plural forms such as "globs" or "regexs" are accepted
		{
			// Only one trailing 's' is removed, so "regexs" becomes "regex". A lone "s" becomes
			// empty and is then rejected as an invalid style.
			arg = arg.substring(0, arg.length()-1);
		}
		if (arg.equals("glob"))
		{
			setValue(WildcardStyle.GLOB);
		}
		else if (arg.equals("regex") || 
				arg.equals("regular-expression") ||
				arg.equals("regexp") || 
				arg.equals("regularexpression")) //all of these short forms of reg[ular]-ex[pression] work
		{
			setValue(WildcardStyle.REGEX);
		}
		else
		{
			// The message shows the argument after stripping, so "foos" is reported as "foo".
			throw new SettingsException(Messages.INVALID_WILDCARD_STYLE.format(arg));
		}
		return Collections.emptyList();
	}
	
	
	public void setValue(WildcardStyle style)
	{
		this.style = style;
	}

	public WildcardStyle getValue()
	{
		return this.style;
	}

}
