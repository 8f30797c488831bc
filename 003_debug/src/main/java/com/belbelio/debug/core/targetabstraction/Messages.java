/*
 * Defines the message catalogue for the target abstraction layer. Each constant pairs a
 * resource-bundle key with a numeric code and is turned into text through two static bundles: a
 * fixed root bundle for English, and a locale-dependent bundle that refreshLocalized reloads.
 * getEnglishValue and getLocalisedValue both look up the pattern, rewrite '{name:n}' placeholders
 * to plain MessageFormat '{n}' via removeParameterNames, and replace nested message arguments with
 * their text via removeNesting. They run MessageFormat only when arguments are present. format
 * wraps the constant and its arguments in a FormattedMessage, and getLayer ties every constant to
 * the TargetAbstractionLayer singleton.
 */
package com.belbelio.debug.core.targetabstraction;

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
 * Each constant's key starts with its code padded to three digits, as in
 * "002_unalignedARMBreakpoint" with code 2. The key selects the bundle entry, and the code is
 * exposed separately through getCode.
 */
public enum Messages implements IMessage {
    UNALIGNED_ARMBREAKPOINT("002_unalignedARMBreakpoint", 2),
    BREAKPOINT_SET_IN_DATA_REGION("003_breakpointSetInDataRegion", 3),
    CANT_READ_PC("004_cantReadPC", 4),
    CANT_SET_EXEC_ADDR("005_cantSetExecAddr", 5),
    CANT_READ_CPSR("006_cantReadCPSR", 6),
    TARGET_ERROR("008_targetError", 8),
    CONNECTION_FAILED("009_connectionFailed", 9),
    EXECUTION_STOPPED_AT_BREAKPOINT("010_ExecutionStoppedAtBreakpoint", 10),
    DEVICE_NOT_INITIALIZED("012_deviceNotInitialized", 12),
    UNABLE_TO_FIND_STOP_REASON("013_unableToFindStopReason", 13),
    EXCEPTION_DATA_ABORT("014_exceptionDataAbort", 14),
    EXCEPTION_UNDEF_INST("015_exceptionUndefInst", 15),
    EXCEPTION_RESET("016_exceptionReset", 16),
    EXCEPTION_PREFETCH_ABORT("017_exceptionPrefetchAbort", 17),
    EXCEPTION_PROCESSOR("018_exceptionProcessor", 18),
    INVALID_RETURN_ADDRESS("019_invalidReturnAddress", 19),
    UNKNOWN_BASE_TYPE("020_unknownBaseType", 20),
    UNKNOWN_TYPE_CONTENTS("021_unknownTypeContents", 21),
    CANT_READ_XPSR("022_cantReadXPSR", 22),
    CANT_READ_CONTROL("023_cantReadControl", 23),
    INVALID_ADDRESS_SPACE("024_invalidAddressSpace", 24),
    BREAKPOINT_NOT_AVAILABLE("025_breakpointNotAvailable", 25),
    SIGNAL_OCCURRED("026_signalOccurred", 26),
    EXCEPTION_SVC("027_exceptionSVC", 27),
    EXCEPTION_IRQ("028_exceptionIRQ", 28),
    EXCEPTION_FIQ("029_exceptionFIQ", 29),
    DEFAULT_TOP_OF_MEMORY("030_defaultTopOfMemory", 30),
    SEMIHOSTING_DISABLED("031_semihostingDisabled", 31),
    ERROR_DETECTING_BYTE_ORDER("032_errorDetectingByteOrder", 32),
    UNSUPPORTED_CONSTRUCTOR_CALLED("033_unsupportedConstructorCalled", 33),
    READ_SEMIHOSTING_INPUT_FAILED("034_readSemihostingInputFailed", 34),
    READ_SEMIHOSTING_INPUT_FAILED_DISCONNECT("035_readSemihostingInputFailedDisconnect", 35),
    INPUT_STREAM_NOT_SUPPORTING_MARKING("036_inputStreamNotSupportingMarking", 36),
    ERROR_ACCESSING_INPUT_STREAM("037_errorAccessingInputStream", 37),
    INPUT_STREAM_REACHED_EOF("038_inputStreamReachedEOF", 38),
    SEMIHOSTING_SERVER_SOCKET_CREATED("039_semihostingServerSocketCreated", 39),
    COULD_NOT_CREATE_SEMIHOSTING_SERVER_SOCKET("040_couldNotCreateSemihostingServerSocket", 40),
    ADDRESS_SPACE_NOT_SUPPORTED("041_addressSpaceNotSupported", 41),
    COULD_NOT_CLOSE_SEMIHOSTING_SERVER_SOCKET("041_couldNotCloseSemihostingServerSocket", 41),
    COULD_NOT_CLOSE_SEMIHOSTING_CLIENT_SOCKET("042_couldNotCloseSemihostingClientSocket", 42),
    OPENING_SEMIHOSTING_SERVER_SOCKET_FAILED("043_openingSemihostingServerSocketFailed", 43),
    ERROR_CONFIGURING_SEMIHOSTING_SERVER_SOCKET("044_errorConfiguringSemihostingServerSocket", 44),
    ERROR_CONFIGURING_SEMIHOSTING_CLIENT_SOCKET("045_errorConfiguringSemihostingClientSocket", 45),
    ERROR_CONNECTING_STREAM_TO_SOCKET("046_errorConnectingStreamToSocket", 46),
    CLOSED_SEMIHOSTING_CLIENT_SOCKET("047_closedSemihostingClientSocket", 47),
    ERROR_GETTING_STREAM_FROM_SOCKET("048_errorGettingStreamFromSocket", 48),
    SEMIHOSTING_SERVER_SOCKET_CLOSED_UNEXPECTED("049_semihostingServerSocketClosedUnexpected", 49),
    ERROR_ACCESSING_SOCKET("050_errorAccessingSocket", 50),
    ERROR_READING_PROPERTY("051_errorReadingProperty", 51),
    SEND_SEMHIHOSTING_STD_OUT_TO_DEBUGGER_CONSOLE("052_sendSemhihostingStdOutToDebuggerConsole", 52),
    SEND_SEMHIHOSTING_STD_ERR_TO_DEBUGGER_CONSOLE("053_sendSemhihostingStdErrToDebuggerConsole", 53),
    ERROR_CREATING_STD_IN_PIPE("054_errorCreatingStdInPipe", 54),
    NO_CONN_PROPS_NO_STD_IN_PIPE("055_NoConnPropsNoStdInPipe", 55),
    NO_STDIN_PROPERTY("056_noStdinProperty", 56),
    SEMIHOSTING_LOST_CONNECTION("057_semihostingLostConnection", 57),
    ERROR_CREATING_INTERNAL_CONNECTION("058_errorCreatingInternalConnection", 58),
    COULD_NOT_CLOSE_STREAM("059_couldNotCloseStream", 59),
    COULD_NOT_JOIN_THREAD("060_couldNotJoinThread", 60),
    DISASSEMBLY_ALIGNMENT_ERROR("061_disassemblyAlignmentError", 61),
    RESET_VECTOR("062_ResetVector", 62),
    UNDEFINED_INSTRUCTION("063_UndefinedInstruction", 63),
    SUPERVISOR_CALL("064_SupervisorCall", 64),
    PREFETCH_ABORT("065_prefetchAbort", 65),
    DATA_ABORT("066_dataAbort", 66),
    IRQ("067_irq", 67),
    FIQ("068_fiq", 68),
    SMC("069_smc", 69),
    SEMIHOSTING_NOT_SUPPORTED_WHEN_CONNECTING_TO_OS("070_semihostingNotSupportedWhenConnectingToOS", 70),
    SEMIHOSTING_NOT_SUPPORTED_ON_CONNECTION("071_semihostingNotSupportedOnConnection", 71),
    CURRENT_SEMIHOSTING_FILE_BASE("072_currentSemihostingFileBase", 72),
    SEMIHOSTING_FILE_BASE_MUST_BE_ADIRECTORY("073_semihostingFileBaseMustBeADirectory", 73),
    SEMIHOSTING_FILE_BASE_DOES_NOT_EXIST("074_semihostingFileBaseDoesNotExist", 74),
    CURRENT_SEMIHOSTING_STD_OUT("075_currentSemihostingStdOut", 75),
    SEMIHOSTING_OUTPUT_CANNOT_BE_SET("076_semihostingOutputCannotBeSet", 76),
    CURRENT_SEMIHOSTING_STD_ERR("077_currentSemihostingStdErr", 77),
    CURRENT_SEMIHOSTING_STD_IN("079_currentSemihostingStdIn", 79),
    SEMIHOSTING_STD_IN_CANNOT_BE_SET("080_semihostingStdInCannotBeSet", 80),
    SEMIHOSTING_ADDRESS_CANNOT_BE_SET("083_semihostingAddressCannotBeSet", 83),
    SEMIHOSTING_STACK_HEAP_ALREADY_CONFIGURED("084_semihostingStackHeapAlreadyConfigured", 84),
    CURRENT_SEMIHOSTING_VECTOR("085_currentSemihostingVector", 85),
    SEMIHOSTING_VECTOR_CANNOT_BE_SET("086_semihostingVectorCannotBeSet", 86),
    CURRENT_SEMIHOSTING_ENABLED("087_currentSemihostingEnabled", 87),
    CURRENT_SEMIHOSTING_DISABLED("088_currentSemihostingDisabled", 88),
    SEMIHOSTING_CONTROL_ERROR("089_semihostingControlError", 89),
    CURRENT_SEMIHOSTING_ARGS("090_currentSemihostingArgs", 90),
    SEMIHOSTING_ARGUMENTS_NOT_SET("091_semihostingArgumentsNotSet", 91),
    CURRENT_SEMIHOSTING_ADDRESS("092_currentSemihostingAddress", 92),
    CURRENT_SEMIHOSTING_ADDRESS_UNSET("093_currentSemihostingAddressUnset", 93),
    UNALIGNED_SEMIHOSTING_ADDRESS("095_unalignedSemihostingAddress", 95),
    SEMIHOSTING_ENABLED_CANNOT_BE_SET_WHILE_RUNNING("103_semihostingEnabledCannotBeSetWhileRunning", 103),
    SEMIHOSTING_SETTING_CANNOT_BE_SET_WHILE_ENABLED("104_semihostingSettingCannotBeSetWhileEnabled", 104),
    SEMIHOSTING_ARGS_CANNOT_BE_SET_WHILE_RUNNING("105_semihostingArgsCannotBeSetWhileRunning", 105),
    INVALID_MANUAL_STACK_HEAP_SETUP("106_invalidManualStackHeapSetup", 106),
    IMAGES_REQUIRES_SEMIHOSTING("107_imagesRequiresSemihosting", 107),
    NON_SECURE_UNDEFINED_INSTRUCTION("108_NonSecureUndefinedInstruction", 108),
    NON_SECURE_SUPERVISOR_CALL("109_NonSecureSupervisorCall", 109),
    NON_SECURE_PREFETCH_ABORT("110_NonSecurePrefetchAbort", 110),
    NON_SECURE_DATA_ABORT("111_NonSecureDataAbort", 111),
    NON_SECURE_IRQ("112_NonSecureIrq", 112),
    NON_SECURE_FIQ("113_NonSecureFiq", 113),
    MON_PREFETCH_ABORT("114_MonPrefetchAbort", 114),
    MON_DATA_ABORT("115_MonDataAbort", 115),
    MON_IRQ("116_MonIrq", 116),
    MON_FIQ("117_MonFiq", 117),
    SEMIHOSTING_HEAP_SETTINGS("118_semihostingHeapSettings", 118),
    ALIGNMENT_FAILT("119_alignmentFailt", 119),
    CACHE_MAINTENANCE("120_cacheMaintenance", 120),
    L1PARITY("121_L1Parity", 121),
    L2PARITY("122_L2Parity", 122),
    TRANSLATION_FAULT_SECTION("123_translationFaultSection", 123),
    TRANSLATION_FAULT_PAGE("124_translationFaultPage", 124),
    ACCESS_FLAG_SECTION("125_AccessFlagSection", 125),
    ACCESS_FLAG_PAGE("126_AccessFlagPage", 126),
    DOMAIN_FLAG_SECTION("127_DomainFlagSection", 127),
    DOMAIN_FLAG_PAGE("128_DomainFlagPage", 128),
    PERMISSION_FAULT_SECTION("129_PermissionFaultSection", 129),
    PERMISSION_FAULT_PAGE("130_PermissionFaultPage", 130),
    IMPRECISE_ERROR("131_ImpreciseError", 131),
    DEBUG_EVENT("132_DebugEvent", 132),
    ADDRESS_LOOKUP_FAILED("133_AddressLookupFailed", 133),
    ADDRESS_LOOKUP_FAILED_UNKNOWN("133_AddressLookupFailedUnknown", 133),
    CURRENT_SEMIHOSTING_AUTO_ENABLED("134_currentSemihostingAutoEnabled", 134),
    CURRENT_SEMIHOSTING_AUTO_DISABLED("135_currentSemihostingAutoDisabled", 135),
    UNKNOWN_SEMIHOSTING_ENABLED_STATE("136_unknownSemihostingEnabledState", 136),
    UNABLE_TO_SET_SEMIHOSTING_ENABLED_DEFAULT("137_unableToSetSemihostingEnabledDefault", 137),
    SEMIHOSTING_ALREADY_ENABLED("138_semihostingAlreadyEnabled", 138),
    SEMIHOSTING_MIGHT_REQUIRE_RESET("139_semihostingMightRequireReset", 139),
    MMU_SUPPORT_NOT_AVAILABLE("140_mmuSupportNotAvailable", 140),
    PHYSICAL_ADDRESS_NOT_ALLOWED("141_physicalAddressNotAllowed", 141),
    NO_SUPPORT_ARMV6DUMP_TRANSLATION_TABLE("142_noSupportARMv6DumpTranslationTable", 142),
    NO_SUPPORT_ARMV6DUMP_RESOLVE_VIRT_TO_PHYS("143_noSupportARMv6DumpResolveVirtToPhys", 143),
    SEMIHOSTING_ENABLED_AUTOMATICALLY("144_semihostingEnabledAutomatically", 144),
    EXCEPTION_HRD_ERR("152_exceptionHrdErr", 152),
    EXCEPTION_INT_ERR("153_exceptionIntErr", 153),
    EXCEPTION_BERR("154_exceptionBErr", 154),
    EXCEPTION_UF_STAT("155_exceptionUfStat", 155),
    EXCEPTION_UF_CHK("156_exceptionUfChk", 156),
    EXCEPTION_UF_CP("157_exceptionUfCp", 157),
    EXCEPTION_MM_ERR("158_exceptionMmErr", 158),
    SEMIHOSTING_VECTOR("159_semihostingVector", 159),
    SEMIHOSTING_USING_INSTRUCTION_BREAKPOINT("159_semihostingUsingInstructionBreakpoint", 159),
    SEMIHOSTING_HARDWARE("160_semihostingHardware", 160),
    SEMIHOSTING_SOFTWARE("161_semihostingSoftware", 161),
    SEMIHOSTING_IMPLEMENTED_USING_VECTOR_NON_SECURE("162_semihostingImplementedUsingVectorNonSecure", 162),
    SEMIHOSTING_IMPLEMENTED_USING_VECTOR("163_semihostingImplementedUsingVector", 163),

    HYP_UNDEFINED_INSTRUCTION("164_hypUndefinedInstruction", 164),
    HYP_PREFETCH_ABORT("165_hypPrefetchAbort", 165),
    HYP_DATA_ABORT("166_hypDataAbort", 166),
    HYP_IRQ("167_hypIrq", 167),
    HYP_FIQ("168_hypFiq", 168),
    HYP_CALL("169_hypCall", 169),
    HYP_TRAP("170_hypTrap", 170),
    EXCEPTION_HVC("171_exceptionHVC", 171),
    EXCEPTION_HTRAP("172_exceptionHTRAP", 172),
    SEMIHOSTING_BREAKPOINT_DESCRIPTION("173_semihostingBreakpointDescription", 173),
    CANNOT_READ_PAST_END_OF_MEMORY("174_cannotReadPastEndOfMemory", 174),
    UNKNOWN_INSTRUCTION_SET("175_unknownInstructionSet", 175),
    THUMB_DISASSEMBLY_FAILED("176_thumbDisassemblyFailed", 176),
    UNABLE_TO_DETERMINE_ENDIANNESS("177_unableToDetermineEndianness", 177),
    VECTOR_USED_BY_SEMIHOSTING("178_vectorUsedBySemihosting", 178),
    TARGET_CONNECTION_NOT_CONNECTED("179_targetConnectionNotConnected", 179),
    SEMIHOSTING_ADDRESS_NOT_SET("180_semihostingAddressNotSet", 180),
    FILE_HANDLE_CLOSED_BY_SEMIHOSTING("181_fileHandleClosedBySemihosting", 181),
    SEMIHOSTING_FILEBASE_NOT_SET("182_semihostingFilebaseNotSet", 182),
    UNDEFINED_REGISTER_VALUE("183_undefinedRegisterValue", 183),

    UNABLE_TO_DETERMINE_RETURN_ADDRESS("184_unableToDetermineReturnAddress", 184),
    NO_SUPPORT_ARMV6DUMP_RESOLVE_PHYS_TO_VIRT("185_noSupportARMv6DumpResolvePhysToVirt", 185),
    TT_TRANSLATION_TABLE("186_ttTranslationTable", 186),
    TT_PAGE_TABLE_DESCRIPTOR("187_ttPageTableDescriptor", 187),
    TT_PAGE_KB("188_ttPageKB", 188),
    TT_PAGE_MB("189_ttPageMB", 189),
    TT_INVALID("190_ttInvalid", 190),
    NO_MMUSUPPORT("191_noMMUSupport", 191),

    UNABLE_TO_DETERMIN_PARAMETER_LOCATION("185_unableToDeterminParameterLocation", 185),
    UNKNOWN_SEMIHOSTING_OPERATION("186_unknownSemihostingOperation", 186),
    NO_SUPPORT_ARMV8DUMP_TRANSLATION_TABLE("187_noSupportARMv8DumpTranslationTable", 187),
    NO_SUPPORT_ARMV8DUMP_RESOLVE_VIRT_TO_PHYS("188_noSupportARMv8DumpResolveVirtToPhys", 188),
    NO_SUPPORT_ARMV8DUMP_RESOLVE_PHYS_TO_VIRT("189_noSupportARMv8DumpResolvePhysToVirt", 189),
    CANNOT_SEMIHOST_FROM32BIT_WITHOUT_VECTOR_BREAKPOINT("190_cannotSemihostFrom32BitWithoutVectorBreakpoint", 190),
    A64_DISASSEMBLY_LIBRARY("192_a64DisassemblyLibrary", 192),
    ;
    /**
     * Bundle key used by both lookup methods; getString throws MissingResourceException if a
     * bundle lacks it.
     */
    private final String key;

    /**
     * Numeric code returned by getCode; it plays no part in producing the message text.
     */
    private final int code;

    /**
     * Loaded once with Locale.ROOT, so English text comes from the base bundle whatever the
     * default locale is.
     */
    private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH;
    /**
     * Not final, because refreshLocalized replaces it after the default locale changes; every
     * constant reads this one shared field.
     */
    private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;
    static {
        // Resource path with slashes, resolved against the same base name for both bundles.
        String bundleName = "com/belbelio/debug/core/targetabstraction/messages";
        RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle(bundleName, Locale.ROOT);
        // Make sure the layer instance exists
        TargetAbstractionLayer.getInstance();
        // The localised bundle is loaded last, after the English bundle and the layer singleton,
        // so both lookup methods have a bundle from the first use of any constant.
        refreshLocalized();
    }

    /**
     * Reloads the localised bundle for the current default locale. Call it after changing the
     * default so later getLocalisedValue calls pick up the new language; English lookups are
     * unaffected.
     */
    public static void refreshLocalized() {
        String bundleName = "com/belbelio/debug/core/targetabstraction/messages";
        RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle(bundleName);
    }

    /**
     * Returns the number given at construction, such as 4 for CANT_READ_PC.
     */
    public int getCode() {
        return code;
    }

    /**
     * Enum constructor; each constant above supplies its key and code.
     */
    private Messages(String key, int code) {
        this.key = key;
        this.code = code;
    }

    @Override
    public String getEnglishValue(Object... args) {
        // The English path reads the root bundle, runs the same placeholder rewrite as the
        // localised path, and resolves nested arguments in English so the result does not mix
        // languages.
        String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
        englishMessage = removeParameterNames(englishMessage);
        args = removeNesting(args, false);
        // Locale.ENGLISH fixes how numbers and dates in the arguments are formatted. With null or
        // empty args the pattern skips MessageFormat, so apostrophe quoting such as doubled quotes
        // stays in the text.
        return (args != null && args.length > 0) ? new MessageFormat(englishMessage, Locale.ENGLISH).format(args) : englishMessage;
    }

    @Override
    public String getLocalisedValue(@Nullable Object... args) {
        // Reads the bundle most recently loaded by refreshLocalized, so output follows the default
        // locale at that reload, not at the time of the call.
        String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
        localMessage = removeParameterNames(localMessage);
        args = removeNesting(args, true);
        // The static MessageFormat.format uses the default locale to format the arguments; with no
        // arguments the rewritten pattern is returned unformatted.
        return (args != null && args.length > 0) ? MessageFormat.format(localMessage, args) : localMessage;
    }

    /**
     * Remove any layers of nesting from the given argument array.
     *
     * @param args the argument array.
     * @param localise <code>true</code> to use localised forms, <code>false</code> to use English forms.
     * @return a new array (or the existing array) with nesting removed
     */
    private static Object[] removeNesting(@Nullable Object[] args, boolean localise) {
        // A null array is returned unchanged, which makes the callers skip formatting.
        if (args != null) {
            boolean isCopy = false;
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                // An argument that is itself a message is replaced by its text, obtained without
                // any arguments of its own; for example, CANT_READ_PC passed as an argument
                // becomes its plain bundle text.
                if ((arg instanceof IFormattedMessage) || (arg instanceof IMessage)) {
                    // The array is copied once, on the first message argument, so the caller's
                    // array is never modified; when no argument is a message, the original array
                    // is returned.
                    if (!isCopy) {
                        isCopy = true;
                        args = Arrays.copyOf(args, args.length);
                    }
                    // IFormattedMessage is tested first, so an object implementing both interfaces
                    // takes this branch.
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

    /*
     * Remove parameter names from strings, turning '{name:n}' into '{n}'
     */
    private static String removeParameterNames(String message) {
        // Without any brace there is no placeholder to rewrite, so the string is returned without
        // building a copy.
        if (message.indexOf('{') < 0) {
            return message;
        }
        // strip is true while characters belong to a parameter name being dropped; quoted marks
        // that the previous character was an apostrophe.
        StringBuilder builder = new StringBuilder();
        boolean strip = false;
        boolean quoted = false;
        for (int i = 0; i < message.length(); i++) {
            char current = message.charAt(i);
            switch (current) {
            // The apostrophe is always kept, and it toggles quoted. Every other character resets
            // quoted, so it only affects the character right after a quote; in "'{'" the brace is
            // therefore not treated as a placeholder start.
            case '\'':
                builder.append(current);
                if (quoted) {
                    quoted = false;
                } else {
                    quoted = true;
                }
                break;
            // The brace itself is always kept; only the name after it may be dropped.
            case '{':
                builder.append(current);
                if (!quoted) { // possible start of '{name:n}'
                    // Stripping starts only if a colon appears before the next closing brace. With
                    // no closing brace, end is -1 and nothing is stripped, and in "{0} at a:b" the
                    // colon lies past end, so the text is kept.
                    int end = message.indexOf('}', i);
                    int colon = message.indexOf(':', i);
                    if (colon > 0 && colon < end) {
                        strip = true;
                    }
                }
                // Clears quoted so that a quote before this brace does not carry over to later
                // characters.
                quoted = false;
                break;
            // Any colon ends stripping, so only the text between the brace and the first colon is
            // removed; tracing "{file:0}" gives '{', drops "file" and the colon, then keeps "0}"
            // to yield "{0}".
            case ':':
                if (!strip) { // keep the colon only if it doesn't end a parameter name
                    builder.append(current);
                }
                strip = false;
                quoted = false;
                break;
            // Characters outside a parameter name, including digits and the closing brace, are
            // copied unchanged.
            default:
                if (!strip) { // keep if it's not part of a parameter name
                    builder.append(current);
                }
                quoted = false;
            }
        }
        // For a pattern such as "Read {addr:0} failed: {1}", the result is "Read {0} failed: {1}",
        // because the colon after "failed" is outside any brace and is kept.
        return builder.toString();
    }

    @Override
    public IFormattedMessage format(Object... args) {
        // No bundle lookup happens here; the constant and its arguments are only packaged, so the
        // text can later be produced in either language.
        return new FormattedMessage(this, args);
    }

    /**
     * Every constant reports the same shared layer instance, the one the static initialiser
     * already created.
     */
    public ILayer getLayer() {
        return TargetAbstractionLayer.getInstance();
    }

}
