package com.belbelio.debug.events.itm.parser;

import com.belbelio.text.FormattedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.ILayer;
import com.belbelio.text.IMessage;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.annotation.Nullable;

/**
 * Static translatable strings for this plug-in
 */
public enum Messages implements IMessage
{
   /** Encoding error */
   ENCODING_ERROR("001_EncodingError", 1);

  /** English resource bundle */
  private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle
      ("com/belbelio/debug/events/itm/parser/messages", Locale.ROOT);

  /** Localised resource bundle */
  private static ResourceBundle RESOURCE_BUNDLE_LOCALISED = null;

  /**
   * Loads the localised bundle during class initialisation so that getLocalisedValue never sees a
   * null bundle on first use.
   */
  static
  {
    refreshLocalized();
  }

  /**
   * Force load strings for the default locale.
   */
  public final static void refreshLocalized()
  {
    // Binds to the default locale at the time of the call, so call this again after the default
    // locale changes.
    RESOURCE_BUNDLE_LOCALISED = ResourceBundle
      .getBundle("com/belbelio/debug/events/itm/parser/messages");
  }

  /**
   * Enumeration constructor.
   * @param locale the resource bundle key
   * @param code numeric code
   */
  private Messages(final String locale, final int code)
  {
    key = locale;
    this.code = code;
  }

  /*
   * (non-Javadoc)
   * @see com.belbelio.text.IMessage#getCode()
   */
  public int getCode()
  {
    return code;
  }

  /*
   * (non-Javadoc)
   * @see com.belbelio.text.IMessage#getEnglishValue(java.lang. Object[])
   */
  @Override
  public String getEnglishValue(Object... args)
  {
    String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
    englishMessage = removeParameterNames(englishMessage);

    // Nested messages are resolved in English too, so the whole result is in one language.
    args = removeNesting(args, false);

    // MessageFormat only runs when there are arguments. Without them the raw text comes back, so
    // quote escapes such as a doubled quote are left as written.
    if ((args != null) && (args.length > 0))
    {
      return new MessageFormat(englishMessage, Locale.ENGLISH).format(args);
    }

    return englishMessage;
  }

  /*
   * (non-Javadoc)
   * @see com.belbelio.text.IMessage#getLocalisedValue()
   */
  @Override
  public String getLocalisedValue(@Nullable final Object... args)
  {
    String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
    localMessage = removeParameterNames(localMessage);

    final Object[] nestedArgs = removeNesting(args, true);

    if ((nestedArgs != null) && (nestedArgs.length > 0))
    {
      return MessageFormat.format(localMessage, nestedArgs);
    }

    return localMessage;
  }

  /**
   * This method finds and notionally substitutes any nested messages in the
   * given argument list. Will only make a copy if needed.
   * @param args the arguments list
   * @param localise if true, call <code>getLocalisedValue</code> else call
   *          <code>getEnglishValue</code>. Passed through to any nested
   *          message to ensure correct language.
   * @return the substituted arguments list.
   */
  private static Object[] removeNesting(@Nullable Object[] args, final boolean localise)
  {
    if (args != null)
    {
      boolean copied = false;

      for (int i = 0; i < args.length; i++)
      {
        final Object arg = args[i];

        if ((arg instanceof IFormattedMessage) || (arg instanceof IMessage))
        {
          if (!copied)
          {
            /*
             * Found nested message. Need to copy on the first one.
             */
            copied = true;
            // Copy on the first nested message only, so the caller's array is never modified. With
            // no nested messages the original array is returned.
            args = Arrays.copyOf(args, args.length);
          }

          if (arg instanceof IFormattedMessage)
          {
            if (localise)
            {
              args[i] = ((IFormattedMessage)arg).getLocalisedValue();
            }
            else
            {
              args[i] = ((IFormattedMessage)arg).getEnglishValue();
            }
          }
          else
          {
            if (localise)
            {
              // A nested plain message is formatted with no arguments of its own.
              args[i] = ((IMessage)arg).getLocalisedValue(new Object[0]);
            }
            else
            {
              args[i] = ((IMessage)arg).getEnglishValue(new Object[0]);
            }
          }
        }
      }
    }

    return args;
  }

  /**
   * Removes parameter names from a message. Where a brace that is not
   * preceded by a single quote is followed by a colon before the closing
   * brace, the text between the brace and the colon, and the colon itself,
   * are dropped.
   * @param message the string that (usually) contains parameter names
   * @return the given message with the parameter names removed
   */
  private static String removeParameterNames(final String message)
  {
    // No brace means there can be no parameter names, so skip the scan.
    if (message.indexOf('{') < 0)
    {
      return message;
    }

    final StringBuilder builder = new StringBuilder();
    boolean strip = false;
    boolean quoted = false;

    for (int i = 0; i < message.length(); i++)
    {
      final char current = message.charAt(i);

      switch (current)
      {
        case '{':
          builder.append(current);

          if (!quoted)
          { // could be the start of a parameter definition - look
            // ahead
            final int end = message.indexOf('}', i);
            // A colon only counts if it comes before the next closing brace. With no closing
            // brace, end is -1 and nothing is stripped. For example, "{count:0}" becomes "{0}".
            final int colon = message.indexOf(':', i);

            if ((colon > 0) && (colon < end))
            {
              strip = true;
            }
          }
          // A quote only protects a brace that immediately follows it, so reset after any brace.
          quoted = false;
          break;
        case ':':
          if (!strip)
          {
            builder.append(current);
          }

          // The colon ends the name. Later characters are kept even if a second colon appears
          // before the brace.
          strip = false;
          quoted = false;
          break;
        case '\'':
          builder.append(current);

          // Two quotes in a row cancel out, so a brace after "''" is still treated as a parameter.
          if (quoted)
          { // we saw an even number of quotes
              quoted = false;
          }
          else
          {
            quoted = true;
          }
          break;
        default:
          if (!strip)
          {
            builder.append(current);
          }

          quoted = false;
          break;
      }
    }

    return builder.toString();
  }

  /** the string code this will be looked up by */
  private final String key;

  /** numeric code */
  private final int code;

  /*
   * (non-Javadoc)
   * @see com.belbelio.text.IMessage#format(java.lang.Object[])
   */
  public IFormattedMessage format(final Object... args)
  {
    return new FormattedMessage(this, args);
  }

  /*
   * (non-Javadoc)
   * @see com.belbelio.text.IMessage#getLayer()
   */
  public ILayer getLayer()
  {
    return null;
  }
}
