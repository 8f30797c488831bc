/*
 * Enumerates this package's user-facing messages, each pairing a resource-bundle key with a
 * numeric code. Text comes from two bundles with the same base name: one fixed to the root locale
 * for English output and one for the default locale, which refreshLocalized reloads. Both getters
 * strip parameter names from the pattern, render nested message arguments in the matching
 * language, and then apply MessageFormat. format instead wraps the arguments in a
 * FormattedMessage.
 */
package com.belbelio.debug.os.stopmode;

import com.belbelio.text.FormattedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.ILayer;
import com.belbelio.text.IMessage;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

public enum Messages implements IMessage
{
	DYNAMIC_LIBRARIES_NOT_SUPPORTED("001_dynamicLibrariesNotSupported",1),
	THREAD_LOCAL_STORAGE_NOT_SUPPORTED("002_threadLocalStorageNotSupported",2),
	
	UNABLE_TO_SETUP_OSABS("008_unableToSetupOSAbs",8),

	CAN_ONLY_STEP_SCHEDULED_THREAD("023_canOnlyStepScheduledThread",23),

	UNABLE_TO_OS_ENABLED("026_unableToOsEnabled", 26),

	UNABLE_TO_FIND_LIST_SYMBOL("027_unableToFindListSymbol", 27),

	ON("028_on",28),
	OFF("029_off",29),
	OS_HOOKS_ON("030_osHooksOn",30),
	OS_HOOKS_OFF("031_osHooksOff",31),
	OS_HOOKS_ENABLED("032_osHooksEnabled",32),
	OS_HOOKS_DISABLED("033_osHooksDisabled",33),
	
	PROCESS_THREAD_STRING("037_processThreadString",37),
	
	CANNOT_SET_STOP_MODE_RUN_MODE("043_cannotSetStopModeRunMode",43),

	UNABLE_TO_SET_SETTING("049_unableToSetSetting",49),
	UNABLE_TO_GET_SETTING("050_unableToGetSetting",50),
	
	UNABLE_TO_READ_TASK_LIST("056_unableToReadTaskList",56),
	UNABLE_TO_READ_UNSCHEDULED_THREAD_REGISTER("057_unableToReadUnscheduledThreadRegister",57),
	
	KERNEL_NOT_ACTIVE("059_kernelNotActive",59),
	OS_NOT_RUNNING("060_osNotRunning",60),
	NO_SYMBOLS_LOADED("061_noSymbolsLoaded",61),
	;

	/**
	 * Locale.ROOT selects the base properties file rather than any locale-specific variant.
	 */
	private final static ResourceBundle RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle(
			"com/belbelio/debug/os/stopmode/messages", Locale.ROOT);
	private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;

	private final String key;
	private final int code;

	/**
	 * Creates the layer singleton before any message is used, then loads the bundle for the
	 * default locale.
	 */
	static
	{
		RtosLayer.getInstance();
		refreshLocalized();
	}

	/**
	 * Call after the default locale changes; the English bundle is not reloaded.
	 */
	public static void refreshLocalized()
	{
		RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/os/stopmode/messages");
	}

	Messages(final String key, final int code)
	{
		this.key = key;
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	@Override
	public String getEnglishValue(final Object... args1)
	{
		String _englishMessage = Messages.RESOURCE_BUNDLE_ENGLISH.getString(this.key);
		_englishMessage = removeParameterNames(_englishMessage);
		// Nested message arguments are rendered in English here, so the whole text stays in one
		// language.
		Object[] _args = removeNesting(args1, false);
		// With no arguments the pattern is returned without MessageFormat, so quote escapes such
		// as '' stay as written.
		if (_args != null && _args.length > 0)
		{
			_englishMessage = new MessageFormat(_englishMessage, Locale.ENGLISH).format(_args);
		}
		return _englishMessage;
	}

	@Override
	public String getLocalisedValue(@Nullable final Object... args)
	{
		String _localisedMessage = Messages.RESOURCE_BUNDLE_LOCALISED.getString(this.key);
		_localisedMessage = removeParameterNames(_localisedMessage);
		Object[] _args = removeNesting(args, true);
		if (_args != null && _args.length > 0)
		{
			// MessageFormat.format uses the default locale for numbers and dates, unlike the
			// English path.
			_localisedMessage = MessageFormat.format(_localisedMessage, _args);
		}
		return _localisedMessage;
	}

	private static Object[] removeNesting(@Nullable Object[] args, final boolean localise)
	{
		if (args != null)
		{
			// Copy-on-write: the caller's array is copied once, at the first nested message, and
			// only the copy is changed.
			boolean _isCopy = false;
			for (int i = 0; i < args.length; i++)
			{
				Object _arg = args[i];
				if (_arg instanceof IFormattedMessage || _arg instanceof IMessage)
				{
					if (!_isCopy)
					{
						_isCopy = true;
						args = Arrays.copyOf(args, args.length);
					}
					// IFormattedMessage is tested first, so an argument implementing both
					// interfaces is rendered through it.
					if (_arg instanceof IFormattedMessage)
					{
						if (localise)
						{
							args[i] = ((IFormattedMessage)_arg).getLocalisedValue();
						}
						else
						{
							args[i] = ((IFormattedMessage)_arg).getEnglishValue();
						}
					}
					else
					{
						if (localise)
						{
							args[i] = ((IMessage)_arg).getLocalisedValue();
						}
						else
						{
							args[i] = ((IMessage)_arg).getEnglishValue();
						}
					}

				}
			}
		}
		return args;
	}

	/**
	 * Removes a parameter name written before a colon inside braces, so "Read {file:0} failed"
	 * becomes "Read {0} failed". On an unquoted '{' it looks for a ':' before the next '}', and if
	 * one is found, the characters up to and including that colon are dropped. A pattern with no
	 * '{' is returned unchanged.
	 */
	private static String removeParameterNames(final String message)
	{
		if (message.indexOf('{') < 0)
		{
			return message;
		}

		final StringBuilder _builder = new StringBuilder();

		boolean _strip = false;
		// _quoted is true only while the previous character was a single quote, because every
		// other character resets it; a '{' right after a quote is left with its name.
		boolean _quoted = false;

		for (int i = 0; i < message.length(); i++)
		{
			final char _current = message.charAt(i);
			switch (_current)
			{
				case '\'':
					_builder.append(_current);
					if (_quoted)
					{
						_quoted = false;
					}
					else
					{
						_quoted = true;
					}
					break;
				case '{':
					_builder.append(_current);

					if (!_quoted)
					{
						final int _end = message.indexOf('}', i);
						final int _colon = message.indexOf(':', i);
						// indexOf returns -1 when no '}' or ':' follows, and this test then fails,
						// so nothing is stripped.
						if (_colon > 0 && _colon < _end)
						{
							_strip = true;
						}
					}
					_quoted = false;
					break;
				case ':':
					if (!_strip)
					{
						_builder.append(_current);
					}
					_strip = false;
					_quoted = false;
					break;
				default:
					if (!_strip)
					{
						_builder.append(_current);
					}
					_quoted = false;
					break;
			}
		}

		return _builder.toString();
	}

	@Override
	public IFormattedMessage format(final Object... args)
	{
		// Wraps this message and its arguments in a FormattedMessage instead of producing text
		// now.
		return new FormattedMessage(this, args);
	}

	public ILayer getLayer()
	{
		return RtosLayer.getInstance();
	}

}
