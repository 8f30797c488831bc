package com.belbelio.debug.os.linux;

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
 * Each constant pairs a resource bundle key with a numeric code that matches the key's number
 * prefix. Codes 30 and 59 are not used, so the codes are not contiguous.
 */
public enum Messages implements IMessage {
    NO_SUPPORT_FOR_THREADS("001_noSupportForThreads", 1),
    NO_SUPPORT_FOR_SHARED_LIBRARIES("002_noSupportForSharedLibraries", 2),
    FAILED_TO_LOCATE_DYNAMIC_LOADER("003_failedToLocateDynamicLoader", 3),
    FAILED_READING_ELFFILE("004_failedReadingELFFile", 4),
    CANNOT_FIND_DT_DEBUG("005_cannotFindDT_DEBUG", 5),
    UNABLE_TO_FIND_LIBRARY("006_unableToFindLibrary", 6),
    UNABLE_TO_LOAD_LIBRARY("007_unableToLoadLibrary", 7),
    DELETING_BREAKPOINT("008_deletingBreakpoint", 8),
    UNKNOWN_SIGNAL("009_unknownSignal", 9),
    KNOWN_SIGNAL("010_knownSignal", 10),
    SIGHUP_DESC("011_SIGHUP_DESC", 11),
    SIGINT_DESC("012_SIGINT_DESC", 12),
    SIGQUIT_DESC("013_SIGQUIT_DESC", 13),
    SIGILL_DESC("014_SIGILL_DESC", 14),
    SIGTRAP_DESC("015_SIGTRAP_DESC", 15),
    SIGIOT_DESC("016_SIGIOT_DESC", 16),
    SIGBUS_DESC("017_SIGBUS_DESC", 17),
    SIGFPE_DESC("018_SIGFPE_DESC", 18),
    SIGKILL_DESC("019_SIGKILL_DESC", 19),
    SIGUSR1_DESC("020_SIGUSR1_DESC", 20),
    SIGSEGV_DESC("021_SIGSEGV_DESC", 21),
    SIGUSR2_DESC("022_SIGUSR2_DESC", 22),
    SIGPIPE_DESC("023_SIGPIPE_DESC", 23),
    SIGALRM_DESC("024_SIGALRM_DESC", 24),
    SIGTERM_DESC("025_SIGTERM_DESC", 25),
    SIGSTKFLT_DESC("026_SIGSTKFLT_DESC", 26),
    SIGCHLD_DESC("027_SIGCHLD_DESC", 27),
    SIGCONT_DESC("028_SIGCONT_DESC", 28),
    SIGSTOP_DESC("029_SIGSTOP_DESC", 29),
    SIGTSTP_DESC("031_SIGTSTP_DESC", 31),
    SIGTTIN_DESC("032_SIGTTIN_DESC", 32),
    SIGTTOU_DESC("033_SIGTTOU_DESC", 33),
    SIGURG_DESC("034_SIGURG_DESC", 34),
    SIGXCPU_DESC("035_SIGXCPU_DESC", 35),
    SIGXFSZ_DESC("036_SIGXFSZ_DESC", 36),
    SIGVTALRM_DESC("037_SIGVTALRM_DESC", 37),
    SIGPROF_DESC("038_SIGPROF_DESC", 38),
    SIGWINCH_DESC("039_SIGWINCH_DESC", 39),
    SIGIO_DESC("040_SIGIO_DESC", 40),
    SIGPWR_DESC("041_SIGPWR_DESC", 41),
    STOPPED_SIGNAL_WITH_DISC("042_STOPPED_SIGNAL_WITH_DISC", 42),
    SYSROOT_NOT_DEFINED("043_sysrootNotDefined", 43),
    THREAD_ADD_REMOVE_UNSUPPORTED("044_threadAddRemoveUnsupported", 44),
    THREAD_SUPPORT_NOT_AVAILABLE("045_threadSupportNotAvailable", 45),
    SHARED_LIBRARY_BREAKPOINT("046_sharedLibraryBreakpoint", 46),
    IMAGES_DO_NOT_MATCH("047_imagesDoNotMatch", 47),
    FAILED_SETTING_UP_SO_LIB_SUPPORT("048_failedSettingUpSoLibSupport", 48),
    TARGET_RUNNING_CANT_VERIFY("049_TargetRunningCantVerify", 49),
    DELETING_BREAKPOINT_NUMBER("050_deletingBreakpointNumber", 50),
    LOADING_LIBRARY_SYMBOLS("051_loadingLibrarySymbols", 51),
    IMAGE_NOT_ARM("052_imageNotARM", 52),
    RUNTIME_DYNAMIC_LIBRARY_ERROR_LOAD("053_runtimeDynamicLibraryErrorLoad", 53),
    RUNTIME_DYNAMIC_LIBRARY_ERROR_UNLOAD("054_runtimeDynamicLibraryErrorUnload", 54),
    UNKNOWN_INTERNAL_SIGNAL("055_unknownInternalSignal", 55),
    LOADING_OS_MODULE_SYMBOLS("056_loadingOsModuleSymbols", 56),
    UNABLE_TO_LOAD_OS_MODULE("057_unableToLoadOsModule", 57),
    NO_SUPPORT_FOR_VERSION("058_noSupportForVersion", 58),
    UNLOAD_MODELS_SYMBOLS("060_unloadModelsSymbols", 60),
    NO_SUPPORT_FOR_LOGS("061_noSupportForLogs", 61),
    UNABLE_TO_REMOVE_MODULE_HOOKS("062_unableToRemoveModuleHooks", 62),
    APPLICATION_EXITED("063_applicationExited", 63),
    NO_SUPPORT_FOR_MODULES("064_noSupportForModules", 64),
    SHARED_LIBRARY_BREAKPOINT_DESCRIPTION("065_sharedLibraryBreakpointDescription", 65),
    MODULE_DELETE_BREAKPOINT_DESCRIPTION("066_moduleDeleteBreakpointDescription", 66),
    MODULE_LOAD_BREAKPOINT_DESCRIPTION("067_moduleLoadBreakpointDescription", 67),
    UNLOADING_LIBRARY_SYMBOLS("068_unloadingLibrarySymbols", 68);

    /**
     * English resource bundle containing the original error message.
     */
    private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle(
            "com/belbelio/debug/os/linux/messages",
            Locale.ROOT);

    /**
     * Localized resource bundle containing the translated error message.
     */
    private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;

    /**
     * Force layer initialisation before any messages are resolved.
     */
    static {
        // Enum constants are constructed before this static block and before the bundle fields
        // above are assigned, so the constructor must not read either bundle.
        LinuxLayer.getInstance();
        // Discover localization
        refreshLocalized();
    }

    /**
     * Trigger a refresh of the localized strings, e.g. when the VM locale changes.
     */
    public static void refreshLocalized() {
        // Resolved against the JVM default locale at the time of the call. The English bundle is
        // fixed to Locale.ROOT and is never refreshed.
        RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/os/linux/messages");
    }

    /**
     * The resource bundle key for the message.
     */
    private final String key;
    /**
     * The numeric code for the message.
     */
    private final int code;

    /**
     * Create a message for the enum.
     *
     * @param key The string ID of the message.
     * @param code The numeric code of the message.
     */
    Messages(final String key, final int code) {
        this.key = key;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Throws MissingResourceException if the key is absent from the root bundle.
     */
    @Override
    public String getEnglishValue(Object... args) {
        String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
        // Names must be stripped first, because MessageFormat only understands indexed
        // placeholders such as {0}.
        englishMessage = removeParameterNames(englishMessage);

        // Nested messages are rendered in English too, so the whole text stays in one language.
        args = removeNesting(args, false);

        // With no arguments the pattern is returned without going through MessageFormat. A doubled
        // quote (it''s) then stays doubled, whereas formatting with arguments would collapse it to
        // it's.
        if (args != null && args.length > 0) {
            return new MessageFormat(englishMessage, Locale.ENGLISH).format(args);
        } else {
            return englishMessage;
        }
    }

    @Override
    public String getLocalisedValue(@Nullable Object... args) {
        String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
        localMessage = removeParameterNames(localMessage);

        // Nested messages follow the localised form here.
        args = removeNesting(args, true);

        if (args != null && args.length > 0) {
            return MessageFormat.format(localMessage, args);
        } else {
            return localMessage;
        }
    }

    /**
     * Formats any nested messages.
     * <p>
     * This will also format any messages nested in the input arguments. If this results in any changes to the arguments,
     * a new array will be created so the input array is not touched.
     * </p>
     *
     * @param args An array of parameter arguments that may contain nested message objects.
     * @param localise If any nested messages should be localised.
     * @return A possible copied array of arguments where any nested messages are formatted.
     */
    private static Object[] removeNesting(@Nullable Object[] args, final boolean localise) {

        if (args != null) {

            // The array is shared and must not be modified, so if any change is required it is duplicated. If no changes
            // are required no copy is made as it is not worth the overhead.
            boolean isCopy = false;

            // Check all of the arguments for nesting that need formatting
            for (int i = 0; i < args.length; i++) {

                Object arg = args[i];
                // IFormattedMessage is checked first, so an object implementing both types is
                // rendered through its formatted form with its stored arguments. A plain nested
                // IMessage is rendered with no arguments, so its placeholders are left unfilled.
                if ((arg instanceof IFormattedMessage) || (arg instanceof IMessage)) {

                    if (!isCopy) {
                        // The first argument that requires modification will cause the whole array to be copied
                        isCopy = true;
                        // Copied at most once, on the first nested message. Later replacements go
                        // into the same copy.
                        args = Arrays.copyOf(args, args.length);
                    }
                    // Format the nested message a specified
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

            /*
             * Return the argument array to use, might be the original or a duplicated array containing no nesting.
             */
            return args;
        }
        return args;
    }

    /**
     * Convert a message using named parameters such as {name:0} into
     * a normal format using Java's own indexed parameters such as {0}.
     *
     * @param message The input message format.
     * @return The message with parameter names removed.
     */
    private static String removeParameterNames(final String message) {

        // Check if there are any parameters at all, so the common case can be optimized
        if (message.indexOf('{') < 0) {
            // A message with no '{' is returned as the same instance.
            return message;
        }

        // Need to drop parameter names, i.e '{testName:0}' to '{0}'.
        final StringBuilder builder = new StringBuilder();
        // If the content of current parameter should be dropped
        boolean strip = false;
        // If current character is inside single quotes
        boolean quoted = false;

        for (int i = 0; i < message.length(); i++) {

            // Read next character in the message
            final char current = message.charAt(i);

            switch (current) {
            // Stripping stops at the first colon after a named '{'. That colon is dropped, while
            // any other colon is kept.
            case ':':
                /*
                 * The end of a parameter name. If the content is to be stripped (i.e. it is named) then do nothing,
                 * otherwise write the colon character.
                 */
                if (!strip) {
                    builder.append(current);
                }

                // Quotes is no longer active inside parameter
                quoted = false;

                // Until a new parameter begins the content won't be stripped
                strip = false;
                break;

            case '{':
                /*
                 * This is a new parameter, if not in quotes and named then do not write characters until the colon
                 * is found. The opening brace ({) is always written.
                 */
                builder.append(current);
                // Only a quote immediately before '{' marks it as literal. Every other character
                // clears the quoted flag, so "'a{x:0}" is still stripped to "'a{0}".
                if (!quoted) {
                    // If there is a colon (:) before the next close parameter character (}) then the parameter is named
                    final int end = message.indexOf('}', i);
                    // The searches start at this '{'. If no '}' follows, end is -1 and nothing is
                    // stripped. If there is no colon, colon is -1 and nothing is stripped.
                    final int colon = message.indexOf(':', i);
                    if (colon > 0 && colon < end) {
                        strip = true;
                    }
                }

                // Quotes is no longer active when parameter begins
                quoted = false;
                break;

            default:
                /*
                 * Don't write any characters if the name of the parameter is to be stripped. Also, always
                 * disable quotes at this point.
                 */
                if (!strip) {
                    builder.append(current);
                }

                // Quotes is no longer active, even if the previous character was the apostrophe quote.
                quoted = false;
                break;

            case '\'':
                /*
                 * Always write quote characters as they can appear outside of parameters, or inside quoted areas.
                 */
                builder.append(current);

                // A doubled quote ('') toggles the flag on and then off, so it leaves the quoted
                // state unchanged.
                if (quoted) {
                    // This is a closing quote, so they are no longer in quotes
                    quoted = false;
                } else {
                    // This is an open quote
                    quoted = true;
                }
                break;
            }
        }

        // Return the converted message to the calling getValue method
        return builder.toString();
    }

    @Override
    public IFormattedMessage format(final Object... args) {
        // Formatting is deferred. The arguments are kept and rendered later in English or in the
        // localised form.
        return new FormattedMessage(this, args);
    }

    public ILayer getLayer() {
        return LinuxLayer.getInstance();
    }
}
