/*
 * Maps each message constant to a resource key and a numeric code, and turns it into text by
 * looking the key up in one of two bundles: a fixed root-locale bundle for English, and a
 * default-locale bundle that refreshLocalized can reload. Both lookup paths strip parameter names
 * from the pattern and replace any nested message arguments with their text in the same language.
 * They then run MessageFormat only when arguments remain. The static initialiser gets the layer
 * instance before loading the localised bundle, so that bundle exists before any constant resolves
 * text.
 */
package com.belbelio.debug.os.linuxkernel;

import com.belbelio.text.FormattedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.ILayer;
import com.belbelio.text.IMessage;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Defines the message strings used by this package.
 */
public enum Messages implements IMessage {

  //@formatter:off

  DYNAMIC_LIBRARIES_NOT_SUPPORTED("001_dynamicLibrariesNotSupported", 0x1),
  THREAD_LOCAL_STORAGE_NOT_SUPPORTED("002_threadLocalStorageNotSupported", 0x2),
  BREAKPOINTS_NOT_SUPPORTED("003_breakpointsNotSupported", 0x3),
  THREAD_ADDITION_NOT_SUPPORTED("004_threadAdditionNotSupported", 0x4),
  THREAD_DELETION_NOT_SUPPORTED("005_threadDeletionNotSupported", 0x5),

  UNABLE_TO_READ_THREADS_NO_SYMBOLS("006_unableToReadThreadsNoSymbols", 0x6),
  UNABLE_TO_PARSE_MOUDULE_NAME("007_unableToParseMouduleName", 0x7),
  UNABLE_TO_SETUP_OSABS("008_unableToSetupOSAbs", 0x8),
  ENABLE_LINUX_SUPPORT("009_enableLinuxSupport", 0x9),
  DISABLED_LINUX_SUPPORT("010_disabledLinuxSupport", 0xa),
  LINUX_SUPPORT_NOT_ACTIVE("011_linuxSupportNotActive", 0xb),
  CAPTURE_LOG_ON("012_captureLogOn", 0xc),
  CAPTURE_LOG_OFF("013_captureLogOff", 0xd),
  CAPTURE_LOG_PENDING("014_captureLogPending", 0xe),
  UNABLE_TO_SET_LOG_CAPTURE_MODE("015_unableToSetLogCaptureMode", 0xf),
  THREAD_FILTER_THREADS_NAME("016_threadFilterThreadsName", 0x10),
  THREAD_FILTER_THREADS_DESCRIPTION("017_threadFilterThreadsDescription", 0x11),
  THREAD_FILTER_PROCESSES_NAME("018_threadFilterProcessesName", 0x12),
  THREAD_FILTER_PROCESSES_DESCRIPTION("019_threadFilterProcessesDescription", 0x13),

  REGISTERS_NOT_ON_MAIN_THREAD_UNSUPPORTED("020_registersNotOnMainThreadUnsupported", 0x14),
  SIGNALS_HANDLED_BY_OS("021_signalsHandledByOS", 0x15),
  OPERATING_SUPPORT_DEFERED_TILL_TARGET_STOPPED("022_operatingSupportDeferedTillTargetStopped", 0x16),
  CORE_REGISTER_HAS_NO_VALUE("025_coreRegisterHasNoValue", 0x19),
  /**
   * ON and OFF are the words OSLogCaptureSetting shows for the log-capture value.
   */
  ON("028_on", 0x1c),
  OFF("029_off", 0x1d),
  OS_HOOKS_ON("030_osHooksOn", 0x1e),
  OS_HOOKS_OFF("031_osHooksOff", 0x1f),
  OS_HOOKS_AUTO_ENABLED("032_osHooksAutoEnabled", 0x20),
  OS_HOOKS_AUTO_DISABLED("033_osHooksAutoDisabled", 0x21),
  DISABLED_OS_SUPPORT("034_disabledOsSupport", 0x22),
  UNABLE_TO_READ_TARGET_KERNEL_VERSION("035_unableToReadTargetKernelVersion", 0x23),
  OS_SUPPORT_NOT_ACTIVE("038_osSupportNotActive", 0x26),

  UNABLE_FIND_SOURCE_LOC_AFTER_FUNC("039_unableFindSourceLocAfterFunc", 0x27),
  UNABLE_FIND_FUNC_RETURN("040_unableFindFuncReturn", 0x28),
  UNABLE_FIND_LOADED_MOD_DETAILS("041_unableFindLoadedModDetails", 0x29),
  UNABLE_FIND_UNLOADED_MOD_DETAILS("041_unableFindUnloadedModDetails", 0x29),
  UNABLE_TO_READ_ALREADY_LOADED_MODULES("042_unableToReadAlreadyLoadedModules", 0x2a),
  MP_MODE_NOT_SUPPORTED("044_mpModeNotSupported", 0x2c),
  COULD_NOT_FIND_MEMBER("045_couldNotFindMember", 0x2d),
  UNABLE_TO_GET_LOG_CAPTURE_MODE("046_unableToGetLogCaptureMode", 0x2e),
  STATE_SOFTWARE_BP("047_stateSoftwareBP", 0x2f),
  STATE_SOFTWARE_BP_ON_MODULE("048_stateSoftwareBpOnModule", 0x30),
  LOGGING_BREAKPOINT_DESCRIPTION("051_loggingBreakpointDescription", 0x33),
  ENABLE_OS_HOOKS_TO_SET_LOG_CAPTURE_MODE("052_enableOsHooksToSetLogCaptureMode", 0x34),
  THREAD_FILTER_CORES_NAME("053_threadFilterCoresName", 0x35),
  THREAD_FILTER_CORES_DESCRIPTION("054_threadFilterCoresDescription", 0x36),
  USER_SPACE_DESCRIPTION("055_userSpaceDescription", 0x37),
  REGISTER_SUPPORT_NOT_AVAILABLE("058_registerSupportNotAvailable", 0x3a),
  EXPRESSION_EVALUATION_FAILED("060_expressionEvaluationFailed", 0x3c),
  UNEXPECTED_VERSION_NUMBER("061_unexpectedVersionNumber", 0x3d)
  ;
  //@formatter:on

  private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH =
      ResourceBundle.getBundle("com/belbelio/debug/os/linuxkernel/messages", Locale.ROOT);

  /**
   * Not final because refreshLocalized replaces it; getLocalisedValue reads whichever bundle was
   * loaded last.
   */
  private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;

  /**
   * Looked up in both bundles; ResourceBundle.getString throws MissingResourceException if a
   * bundle lacks the key.
   */
  private final String key;

  private final int    code;

  static
  {
    // Make sure the layer is initialised before the localised bundle is loaded
    LinuxKernelLayer.getInstance();

    refreshLocalized();
  }

  /**
   * Reload the localised resource bundle.
   */
  public static void refreshLocalized(){
    // Without a locale argument getBundle uses the default locale at the time of the call, so
    // calling this after that locale changes picks up the matching bundle.
    RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/os/linuxkernel/messages");
  }

  Messages(String key, int code){
    this.key = key;
    this.code = code;
  }

  public int getCode(){
    return code;
  }

  @Override
  public String getEnglishValue(Object... args){
    // The root-locale bundle gives the same text whatever the JVM default locale is.
    String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
    englishMessage = removeParameterNames(englishMessage);

    // Passing false makes nested messages render in English too, so the whole sentence stays in
    // one language.
    args = removeNesting(args, false);

    // With no arguments the pattern is returned without a MessageFormat pass, so quote escapes in
    // it stay as written.
    if(args != null && args.length > 0){
      // Locale.ENGLISH fixes how numbers and dates in the arguments are formatted, for example
      // 1234 as 1,234.
      englishMessage = new MessageFormat(englishMessage, Locale.ENGLISH).format(args);
    }
    return englishMessage;
  }

  @Override
  public String getLocalisedValue(@Nullable Object... args){
    String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
    localMessage = removeParameterNames(localMessage);

    args = removeNesting(args, true);

    if(args != null && args.length > 0){
      // The static MessageFormat.format uses the default locale for numbers and dates.
      localMessage = MessageFormat.format(localMessage, args);
    }

    return localMessage;
  }

  /**
   * Swap out any nested messages.
   *
   * @param args The arguments from the client code
   * @param localise Whether nested messages are replaced by their localised text
   * @return The updated array.
   */
  private static Object[] removeNesting(@Nullable Object[] args, boolean localise){
    // Returns the same array when no argument is a message, and null for null. Otherwise it takes
    // a single copy at the first nested message, so the caller's array is never written. An
    // argument implementing both interfaces is treated as an IFormattedMessage.
    if(args != null){
      boolean isCopy = false;
      for(int i = 0; i < args.length; i++){
        Object arg = args[i];
        if(arg instanceof IFormattedMessage || arg instanceof IMessage){
          if(!isCopy){
            isCopy = true;
            args = Arrays.copyOf(args, args.length);
          }
          if(arg instanceof IFormattedMessage){
            if(localise){
              args[i] = ((IFormattedMessage)arg).getLocalisedValue();
            }
            else{
              args[i] = ((IFormattedMessage)arg).getEnglishValue();
            }
          }
          else if(localise){
            args[i] = ((IMessage)arg).getLocalisedValue();
          }
          else{
            args[i] = ((IMessage)arg).getEnglishValue();
          }
        }
      }
    }
    return args;
  }

  /**
   * Remove any named parameter names from the expected format
   * @param message The message pattern
   * @return The pattern without parameter names
   */
  private static String removeParameterNames(String message){
    // Patterns without braces are returned unchanged, skipping the scan.
    if(message.indexOf('{') >= 0){
      StringBuilder builder = new StringBuilder();
      // strip stays true from a brace that opens a named parameter until its colon, so every
      // character in between is dropped. quoted is true only for the character right after a
      // single quote, so a quoted brace is kept literal and never starts stripping.
      boolean strip = false;
      boolean quoted = false;

      for(int i = 0; i < message.length(); i++){
        char current = message.charAt(i);
        switch(current){
        case '{':
        {
          builder.append(current);
          if(!quoted){
            int end = message.indexOf('}', i);
            int nameEnd = message.indexOf(':', i);
            // Stripping starts only when a colon comes before the next closing brace. For example,
            // "Read {addr:0} bytes" traces to "Read {0} bytes": the brace is kept, "addr" and the
            // colon are dropped, and "0}" is copied.
            if(nameEnd > 0 && (nameEnd < end)){
              strip = true;
            }
          }
          quoted = false;
          break;
        }
        case ':':
        {
          // A colon outside a named parameter, as in "Error: {0}", is copied because strip is
          // false there.
          if(!strip){
            builder.append(current);
          }
          strip = false;
          quoted = false;
          break;
        }
        case '\'':
        {
          builder.append(current);
          // Two quotes in a row reset quoted, so an escaped quote pair does not shield the
          // following brace.
          if(quoted){
            quoted = false;
          }
          else{
            quoted = true;
          }
          break;
        }
        default:
        {
          if(!strip){
            builder.append(current);
          }
          quoted = false;
          break;
        }
        }
      }
      message = builder.toString();
    }
    return message;
  }

  @Override
  public IFormattedMessage format(Object... args){
    // Builds a FormattedMessage from this constant and the arguments; no bundle is read here.
    return new FormattedMessage(this, args);
  }

  /**
   * @return the layer
   */
  public ILayer getLayer(){
    // This is the same instance the static initialiser requests before loading the localised
    // bundle.
    return LinuxKernelLayer.getInstance();
  }
}
