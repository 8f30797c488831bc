/*
 * Resolves message keys, each paired with a numeric code, against two resource bundles: a
 * root-locale English one and a default-locale one that refreshLocalized reloads. Both getters
 * fetch the pattern by key and strip parameter names from the placeholders. They then replace
 * nested message arguments with their text in the same language, and run MessageFormat only when
 * arguments are present. format defers rendering by wrapping the constant and its arguments in a
 * FormattedMessage.
 */
package com.belbelio.debug.core.targetabstraction.oban;

import com.belbelio.text.FormattedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.ILayer;
import com.belbelio.text.IMessage;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

public enum Messages implements IMessage {
	V8SEMIHOSTING_SUPPORT_EXPERIMENTAL("002_V8SemihostingSupportExperimental", 2),
	UNALIGNED_AARCH64BREAKPOINT("003_unalignedAArch64Breakpoint", 3),
	UNKNOWN_CPUMODE("003_UnknownCPUMode", 3),
	CANNOT_SEMIHOST_FROM_MODE("004_cannotSemihostFromMode", 4),
	CANNOT_SET_TRANSLATION_REGIME("005_cannotSetTranslationRegime", 5);

	
	private final static ResourceBundle RESOURCE_BUNDLE_ENGLISH;
	static {
		// Locale.ROOT loads the base bundle, so the English text does not depend on the JVM
		// default locale.
		RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle("com/belbelio/debug/core/targetabstraction/oban/messages", Locale.ROOT);
	}

	private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;
	static {
		// force init
		ObanLayer.getInstance();
		refreshLocalized();
	}

	/**
	 * The bundle is resolved against the default locale at call time, so call this again after
	 * that locale changes.
	 */
	public static void refreshLocalized() {
		RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/core/targetabstraction/oban/messages");
	}

	private final String key;
	private final int code;


	private Messages(String key, int code) {
		this.key = key;
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String getEnglishValue(Object... args) {
		String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
		englishMessage = removeParameterNames(englishMessage);
		args = removeNesting(args, false);
		// With no arguments the raw pattern is returned without MessageFormat processing, so quote
		// escapes such as '' stay as written.
		return args != null && args.length > 0 ? new MessageFormat(englishMessage, Locale.ENGLISH).format(args): englishMessage;
	}

	@Override
	public String getLocalisedValue(@Nullable Object... args) {
		String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
		localMessage = removeParameterNames(localMessage);
		args = removeNesting(args, true);
		return args != null && args.length > 0 ? MessageFormat.format(localMessage, args): localMessage;
	}



	/**
	 * The array is copied on the first nested message so the caller's array is left unchanged.
	 * IFormattedMessage is tested before IMessage, and null or message-free input comes back as
	 * the same array.
	 */
	private static Object[] removeNesting(@Nullable Object[] args, boolean localise) {
		if(args != null) {
			boolean isCopy = false;
			for (int i=0; i<args.length; i++) {
				Object arg = args[i];
				if (arg  instanceof IFormattedMessage || arg instanceof IMessage) {
					if (!isCopy) {
						isCopy = true;
						args = Arrays.copyOf(args, args.length);
					}
					if (arg instanceof IFormattedMessage) {
						if (localise) {
							args[i] = ((IFormattedMessage) arg).getLocalisedValue();
						} else {
							args[i] = ((IFormattedMessage) arg).getEnglishValue();
						}
					} else {
						if (localise) {
							args[i] = ((IMessage) arg).getLocalisedValue();
						} else {
							args[i] = ((IMessage) arg).getEnglishValue();
						}
					}
				}
			}
		}

		return args;
	}

	/**
	 * Placeholders are written as name, colon, index. For example, "{path:0}" becomes "{0}",
	 * because everything after the brace is dropped up to and including the colon.
	 */
	private static String removeParameterNames(String message) {
		//quick check to return early if there is no parameter specification
		if (message.indexOf('{') < 0) {
			return message;
		}

		StringBuilder builder = new StringBuilder();
		boolean strip = false;
		boolean quoted = false;
		for (int i = 0; i < message.length(); i++) {
			char current = message.charAt(i);
			switch (current) {
			case ':':
				if(!strip) {
					builder.append(current);
				}
				strip = false;
				quoted = false;
				break;
			case '{':
				builder.append(current);
				if(!quoted) {
					int end = message.indexOf('}', i);
					int colon = message.indexOf(':', i);
					// indexOf returns -1 when no brace or colon follows, so either case leaves
					// strip off. A '{' right after a quote is literal and skips this check, since
					// any other character clears quoted.
					if (colon > 0 && colon < end) {
						strip = true;
					}
				}
				quoted = false;
				break;
			case '\'':
				builder.append(current);
				if (quoted) {
					quoted = false;
				} else {
					quoted = true;
				}
				break;
			default:
				if(!strip) {
					builder.append(current);
				}
				quoted = false;
			}
		}
		return builder.toString();
	}


	@Override
	public IFormattedMessage format(Object... args) {
		return new FormattedMessage(this, args);
	}

	public ILayer getLayer() {
		return ObanLayer.getInstance();
	}

}
