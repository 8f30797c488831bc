/*
 * Holds the engine's user-facing messages as enum constants, each pairing a key in the engine
 * message bundle with a numeric code. Text is read from two bundles: one loaded once for the root
 * locale, used as English, and one for the current default locale, which refreshLocalized can
 * reload. Before formatting, both getters strip names from argument placeholders and turn any
 * message arguments into text in the same language. MessageFormat is applied only when arguments
 * are present. The static block touches the engine layer and loads the localised bundle before any
 * getter can run.
 */
package com.belbelio.debug.core.engine;

import com.belbelio.text.FormattedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.ILayer;
import com.belbelio.text.IMessage;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

/** The messages of the engine, each a resource key in the engine's message bundle and a message code. */
public enum Messages implements IMessage {

  /**
   * The number before the underscore in each key equals the code passed with it. Codes are not
   * unique, though: 116, 222, 224 and 320 each belong to two constants, so a code alone cannot
   * pick out one constant.
   */
  CONNECTION_TYPE_UNKNOWN("001_connectionTypeUnknown", 1),
  TARGET_NOT_CONNECTED("002_targetNotConnected", 2),
  CANT_LOAD("010_cantLoad", 10),
  CANT_READ_SYMBOLS("011_cantReadSymbols", 11),
  UNSUPPORTED_IMAGE_FORMAT("012_unsupportedImageFormat", 12),
  CANT_SET_EXEC_ADDR("016_cantSetExecAddr", 16),
  CANT_READ_PC("022_cantReadPC", 22),
  SYMBOL_DELETED("023_symbolDeleted", 23),
  BREAKPOINT_NOT_AVAILABLE("026_breakpointNotAvailable", 26),
  MEMORY_ACCESS_NOT_AVAILABLE("027_memoryAccessNotAvailable", 27),
  TARGET_DOES_NOT_SUPPORT_GO("028_targetDoesNotSupportGo", 28),
  EXECUTION_CANCELED("030_executionCanceled", 30),
  TIMEDOUT("031_timedout", 31),
  RUN_FAILED("036_runFailed", 36),
  TARGET_HARDWARE_EXCEPTION("038_targetHardwareException", 38),
  IO_SEMIHOSTING_PROBLEM("040_ioSemihostingProblem", 40),
  VALUE_OPTIMISED_AWAY_BY_COMPILER("047_valueOptimisedAwayByCompiler", 47),
  TYPE_DEF_SELF_REFERENCE("048_typeDefSelfReference", 48),
  PRINT_UNSPORTED_BASE_TYPE("049_printUnsportedBaseType", 49),
  CANNOT_DECODE_TYPE("050_cannotDecodeType", 50),
  COULD_NOT_READ_MEMORY("053_couldNotReadMemory", 53),
  CANNOT_GET_SOURCE_LOCATION("055_cannotGetSourceLocation", 55),
  FAILED_TO_GENERATE_CONFIGURATION_FILE("056_failedToGenerateConfigurationFile", 56),
  TARGET_DOES_NOT_SUPPORT_LOADING_IMAGE("057_targetDoesNotSupportLoadingImage", 57),
  GENERATING_CONFIGURATION_FILE("060_generatingConfigurationFile", 60),
  CANNOT_STEP_OUT("061_cannotStepOut", 61),
  CONNECT_ERROR("063_connectError", 63),
  TARGET_RUNNING("089_targetRunning", 89),
  CANT_RESTART_WITHOUT_FILE("090_cantRestartWithoutFile", 90),
  OVERLAPPING_RANGE("097_overlappingRange", 97),
  UNEXPECTED_RETURN_ADDRESS("099_unexpectedReturnAddress", 99),
  BREAK_POINT_TYPE_NOT_SUPPORTED("102_breakPointTypeNotSupported", 102),
  INVALID_ACCESS_WIDTH("103_invalidAccessWidth", 103),
  INVALID_MEMORY_REGION("104_invalidMemoryRegion", 104),
  RANGE_NON_CONTINUOUS("105_rangeNonContinuous", 105),
  UNABLE_TO_DETECT_IMAGE_TYPE("107_unableToDetectImageType", 107),
  UNABLE_TO_WRITE_FILE("108_unableToWriteFile", 108),
  UNSUPPORT_IMAGE_WRITE_FORMAT("109_unsupportImageWriteFormat", 109),
  ADDRESS_NOT_ALIGNED_TO_ACCESS_WIDTH("110_addressNotAlignedToAccessWidth", 110),
  UNABLE_TO_APPEND("111_unableToAppend", 111),
  UNABLE_TO_STOP("113_unableToStop", 113),
  CANNOT_WRITE_TO("114_cannotWriteTo", 114),
  CANNOT_READ_FROM("115_cannotReadFrom", 115),
  MEMORY_READ_DENIED("116_memoryReadDenied", 116),
  MEMORY_WRITE_DENIED("116_memoryWriteDenied", 116),
  MEMORY_ACCESS_NOT_THE_SAME("117_memoryAccessNotTheSame", 117),
  SEMI_HOSTING_INFO_ERROR("118_semiHostingInfoError", 118),
  UNKNOWN_TYPE("122_unknownType", 122),
  NO_SUPPORT_FOR_DYNAMIC_LIBRARIES("124_noSupportForDynamicLibraries", 124),
  NO_SUPPORT_FOR_THREAD_LOCAL_STROAGE("126_noSupportForThreadLocalStroage", 126),
  NO_SUPPORT_FOR_INSTRUCTION_DISASSEMBLER("127_noSupportForInstructionDisassembler", 127),
  NO_SUPPORT_FOR_FUNCTION_CALLS("128_noSupportForFunctionCalls", 128),
  NO_SUPPORT_FOR_FUNCTION_RETURN_VALUES("129_noSupportForFunctionReturnValues", 129),
  NO_SUPPORT_FOR_RUNTIME_PARAMETERS("130_noSupportForRuntimeParameters", 130),
  NO_SUPPORT_FOR_FLASH_PROGRAMMING("131_noSupportForFlashProgramming", 131),
  NO_SUPPORT_FOR_SIGNALS("132_noSupportForSignals", 132),
  ARCHITECTURE_NOT_KNOWN("135_architectureNotKnown", 135),
  NO_SUPPORT_FOR_RUN_CONTROL("137_noSupportForRunControl", 137),
  UNABLE_TO_READ_SAVED_REGISTER("139_unableToReadSavedRegister", 139),
  NO_SUCH_REGISTER("140_noSuchRegister", 140),
  UNABLE_TO_SET_HW_BREAK_MAP_VOLIATE("141_unableToSetHwBreakMapVoliate", 141),
  UNABLE_TO_SET_SW_BREAK_MAP_VOLIATE("142_unableToSetSwBreakMapVoliate", 142),
  CANNOT_WRITE_TO_SAVED_REGISTER("144_cannotWriteToSavedRegister", 144),
  DWARF_REGISTER_NOT_SUPPORTED("145_dwarfRegisterNotSupported", 145),
  UNDEFINED_CFA("146_undefinedCFA", 146),
  UNSUPPORTED_CFA("147_unsupportedCFA", 147),
  INTERPRETER_NOT_REGISTERED("148_interpreterNotRegistered", 148),
  ERROR_INITIALISING_INTERPRETER("150_errorInitialisingInterpreter", 150),
  ARRAY_INDEX_OUT_OF_BOUNDS("151_arrayIndexOutOfBounds", 151),
  HELP_PARSE_ERROR("154_helpParseError", 154),
  UNABLE_TO_GET_IMAGE_SIZE("159_UnableToGetImageSize", 159),
  OPERATION_ON_CLOSED_CONNECTION("160_operationOnClosedConnection", 160),
  TIMEOUT_OCCURED_EXE_FUNC("161_timeoutOccuredExeFunc", 161),
  FOUND_NO_CORRESPONDING_SOURCE_LOCATION("162_foundNoCorrespondingSourceLocation", 162),
  NO_SUCH_COMPILATION_UNIT("163_noSuchCompilationUnit", 163),
  AMBIGUOUS_COMP_UNIT("164_ambiguousCompUnit", 164),
  AMBIGUOUS_FUNCTION("165_ambiguousFunction", 165),
  NO_MATCHING_COMP_UNIT("167_noMatchingCompUnit", 167),
  NO_FUNCTION("168_noFunction", 168),
  INVALID_CONNECTION_PARAMETERS("176_invalidConnectionParameters", 176),
  CANNOT_STEP_OVER("181_cannotStepOver", 181),
  FAILED_TO_STEP("182_failedToStep", 182),
  FAILED_TO_STEP_OVER("183_failedToStepOver", 183),
  COULD_NOT_READ_BITFIELD("184_couldNotReadBitfield", 184),
  UNABLE_TO_READ_IMAGE_INFO("185_unableToReadImageInfo", 185),
  TRANSFERED_DATA_BYTES("187_transferedDataBytes", 187),
  TRANSFERED_DATA_KB("189_transferedDataKB", 189),
  TRANSFERED_DATA_MB("190_transferedDataMB", 190),
  DISCONNET_WITH_ERRORS("191_disconnetWithErrors", 191),
  FAILED_TO_RESOLVE_BREAKPOINT_EXPRESSION("192_failedToResolveBreakpointExpression", 192),
  BREAKPOINT_CONDITION_EVALUATION_FAILED("193_breakpointConditionEvaluationFailed", 193),
  CONNECTION_LOST("194_connectionLost", 194),
  NO_RESET_CAPABILITIES("196_noResetCapabilities", 196),
  VALUE_DOESNT_FIT("197_valueDoesntFit", 197),
  CANNOT_FIND_SETTING("198_cannotFindSetting", 198),
  VERSION_UNKNOWN("202_versionUnknown", 202),
  COULD_NOT_SET_SETTING("204_couldNotSetSetting", 204),
  ATTEMPT_TO_REGISTER_DUPLICATE_SETTING("206_attemptToRegisterDuplicateSetting", 206),
  INVALID_ADDRESS_LOCATION("209_invalidAddressLocation", 209),
  UNABLE_TO_CLOSE_IMAGE("210_unableToCloseImage", 210),
  UNABLE_TO_READ_SCRIPT("211_unableToReadScript", 211),
  NO_VALID_ENCODING("212_noValidEncoding", 212),
  MEMORY_READ_FAILED("215_memoryReadFailed", 215),
  MEMORY_WRITE_FAILED("216_memoryWriteFailed", 216),
  DUPLICATE_REGISTER_TABLE_ADDED("219_duplicateRegisterTableAdded", 219),
  DUPLICATE_REGISTER_ADDED("220_duplicateRegisterAdded", 220),
  MALFORMED_REGISTER_FIELD("222_malformedRegisterField", 222),
  MALFORMED_ENUMERATOR_NAME("222_malformedEnumeratorName", 222),
  NO_OS_MODULE_SUPPORT("223_noOsModuleSupport", 223),
  SHORT_CIRCUIT_ENABLED("224_shortCircuitEnabled", 224),
  SHORT_CIRCUIT_DISABLED("224_shortCircuitDisabled", 224),
  IMAGE_MODIFIED("225_imageModified", 225),
  NO_ADDRESS_FOR_SCOPE("226_NoAddressForScope", 226),
  NO_OS_VERSION_SUPPORT("227_noOsVersionSupport", 227),
  THREAD_FILTER_ALL_NAME("228_threadFilterAllName", 228),
  THREAD_FILTER_ALL_DESCRIPTION("229_threadFilterAllDescription", 229),
  UNABLE_TO_SET_BP_FALLING_BACK("230_unableToSetBpFallingBack", 230),
  EXPRESSION_NOT_VALID("231_expressionNotValid", 231),
  CANNOT_CREATE_ADDRESS("232_cannotCreateAddress", 232),
  BECAUSE("234_because", 234),
  UNABLE_TO_READ_REL_IMAGE("236_unableToReadRelImage", 236),
  UNKNOWN_HARDWARE_EXCEPTION("237_unknownHardwareException", 237),
  MEMORY_INFORMATION_NOT_AVAILABLE("238_memoryInformationNotAvailable", 238),
  EVENT_PROCESSING_NOT_READY("239_eventProcessingNotReady", 239),
  AUTO_BREAK_REMOVAL_ENABLED("240_autoBreakRemovalEnabled", 240),
  AUTO_BREAK_REMOVAL_DISABLED("241_autoBreakRemovalDisabled", 241),
  NO_OS_LOG_SUPPORT("243_noOsLogSupport", 243),
  VALUE_CURRENTLY_HAS_NO_LOCATION("244_valueCurrentlyHasNoLocation", 244),
  STRING_ESCAPE_ON("245_stringEscapeOn", 245),
  STRING_ESCAPE_OFF("246_stringEscapeOff", 246),
  ZERO_LENGTH_REGION("258_zeroLengthRegion", 258),
  INVALID_FLOAT_FORMAT("259_invalidFloatFormat", 259),
  FLOAT_FORMAT("260_floatFormat", 260),
  INVALID_DOUBLE_FORMAT("261_invalidDoubleFormat", 261),
  DOUBLE_FORMAT("262_doubleFormat", 262),
  UNSUPPORTED_ARCHITECTURE("263_unsupportedArchitecture", 263),
  VMID_BREAKPOINTS_NOT_SUPPORTED("264_vmidBreakpointsNotSupported", 264),
  VMID_ONLY_HWAND_WATCHPOINT("265_vmidOnlyHWAndWatchpoint", 265),
  UNKNOWN_IMAGE_TYPE("266_unknownImageType", 266),
  OPERATION_ON_BREAKPOINT_NOT_SUPPORTED("267_operationOnBreakpointNotSupported", 267),
  ACCESS_WATCHPOINT_NOT_AVAILABLE("268_accessWatchpointNotAvailable", 268),
  READ_WATCHPOINT_NOT_AVAILABLE("269_readWatchpointNotAvailable", 269),
  WRITE_WATCHPOINT_NOT_AVAILABLE("270_writeWatchpointNotAvailable", 270),
  SOFWARE_BREAKPOINT_NOT_AVAILABLE("271_sofwareBreakpointNotAvailable", 271),
  HARDWARE_BREAKPOINT_NOT_AVAILABLE("272_hardwareBreakpointNotAvailable", 272),
  BREAKPOINT_CONDITION_NOT_AVAILABLE("273_breakpointConditionNotAvailable", 273),
  INVALID_ADDRESS_SPACE("274_invalidAddressSpace", 274),
  FOUND_NO_CORRESPONDING_SOURCE_LOCATION2("275_foundNoCorrespondingSourceLocation2", 275),
  APPLICATION_TERMINATED("276_applicationTerminated", 276),
  TARGET_POWERED_DOWN("277_targetPoweredDown", 277),
  SYMBOLS_NOT_ALREADY_LOADED("278_symbolsNotAlreadyLoaded", 278),
  DELETED_OR_UNKNOWN_BREAKPOINT_BP("281_deletedOrUnknownBreakpointBp", 281),
  FAILED_TO_RESOLVE_BREAKPOINT("282_failedToResolveBreakpoint", 282),
  THREAD_FILTER_PROCESS_DESCRIPTION("283_threadFilterProcessDescription", 283),
  THREAD_FILTER_CORE_DESCRIPTION("284_threadFilterCoreDescription", 284),
  THREAD_FILTER_THREAD_DESCRIPTION("285_threadFilterThreadDescription", 285),
  FILL_SIZE_NOT_SUPPORTED("286_fillSizeNotSupported", 286),
  FILL_NOT_ALIGNED("287_fillNotAligned", 287),
  NO_DEVICE_ENTRY_FOUND("288_NoDeviceEntryFound", 288),
  INVALID_ADDRESS_SPACE_QUALIFIER("289_invalidAddressSpaceQualifier", 289),
  FILL_NOT_SUPPORTED("290_fillNotSupported", 290),
  MEMORY_FILL_FAILED("291_memoryFillFailed", 291),
  END_ADDRESS_NOT_MULTIPLE_OF_ACCESS_WIDTH("292_endAddressNotMultipleOfAccessWidth", 292),
  VALUE_NOT_AVAILABLE("293_valueNotAvailable", 293),
  UNABLE_TO_STOP_DEVICE("294_unableToStopDevice", 294),
  STOP_TARGET_ON_CONNECT("295_stopTargetOnConnect", 295),
  UNABLE_TO_INSTRUCTION_STEP_OFF_BREAKPOINT("296_unableToInstructionStepOffBreakpoint", 296),
  UNABLE_TO_RUN_DEVICE("297_unableToRunDevice", 297),
  INVALID_REGISTER_TABLE_NAME("298_invalidRegisterTableName", 298),
  SEMIHOSTING_HEAP_SETTINGS("299_semihostingHeapSettings", 299),
  NO_SUCH_REGISTER_SET("300_noSuchRegisterSet", 300),
  REGISTER_SET_ALREADY_EXISTS("301_registerSetAlreadyExists", 301),
  NO_SUCH_REGISTER_GROUP("302_noSuchRegisterGroup", 302),
  CANNOT_DETERMINE_ADDRESS_SPACE("303_cannotDetermineAddressSpace", 303),
  SYMBOL_NOT_ATYPE("304_symbolNotAType", 304),
  SYMBOL_NOT_ABASE_TYPE("305_symbolNotABaseType", 305),
  NO_TRANSLATION_TABLE_SUPPORT("306_noTranslationTableSupport", 306),
  UNEXPECTED_SYMBOL("307_unexpectedSymbol", 307),
  NO_SUPPORT_FOR_INSTRUCTION_DECODER("308_noSupportForInstructionDecoder", 308),
  CAPABILITY_NAME_RESET_OPTIONS("309_capabilityNameResetOptions", 309),
  CAPABILITY_NAME_RESET_CORE("310_capabilityNameResetCore", 310),
  CAPABILITY_DESC_RESET_CORE("311_capabilityDescResetCore", 311),
  TARGET_DOES_NOT_SUPPORT_VIRTUALIZATION("312_targetDoesNotSupportVirtualization", 312),
  TARGET_DOES_NOT_SUPPORT_TRUST_ZONE("313_targetDoesNotSupportTrustZone", 313),
  BREAKPOINT_OPTION_NOT_AVAILABLE("314_breakpointOptionNotAvailable", 314),
  VMID_WATCHPOINTS_NOT_SUPPORTED("315_vmidWatchpointsNotSupported", 315),
  CANNOT_INSTANTIATE_IMAGE_SYMBOL_BY_KIND("316_cannotInstantiateImageSymbolByKind", 316),
  UNABLE_TO_READ_PROGRAM_ADDRESS("317_unableToReadProgramAddress", 317),
  TRUST_RO_SECTIONS_ENABLED_PRETTY("318_trustRoSectionsEnabledPretty", 318),
  TRUST_RO_SECTIONS_DISABLED_PRETTY("319_trustRoSectionsDisabledPretty", 319),
  CASE_INSENSITIVE_MATCHING_ENABLED_PRETTY("320_caseInsensitiveMatchingEnabledPretty", 320),
  CASE_INSENSITIVE_MATCHING_DISABLED_PRETTY("320_caseInsensitiveMatchingDisabledPretty", 320),
  REGISTER_ADDED_TO_SYMBOL_TABLE_TWICE("321_registerAddedToSymbolTableTwice", 321),
  CANNOT_INSTANTIATE_INTERPRETER_FRAME_BY_KIND("322_cannotInstantiateInterpreterFrameByKind", 322),

  /**
   * The lone semicolon ends the constant list, and new constants go above it.
   */
  ;

  /**
   * Locale.ROOT makes getBundle use the base properties file whatever the default locale is. It is
   * loaded once, during class initialisation, and a missing bundle makes getBundle throw
   * MissingResourceException there.
   */
  private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle(
      "com/belbelio/debug/core/engine/messages", Locale.ROOT);
  /**
   * Not final because refreshLocalized replaces it; getLocalisedValue reads whichever bundle was
   * assigned last.
   */
  private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;

  private final String key;
  private final int code;

  static {
    // Calls EngineLayer.getInstance() and discards the result, so that class is initialised
    // whenever this enum is first used; getLayer returns the same call.
    EngineLayer.getInstance();
    // Without this, RESOURCE_BUNDLE_LOCALISED would stay null and the first getLocalisedValue call
    // would throw NullPointerException.
    refreshLocalized();
  }

  /**
   * getBundle without a locale uses Locale.getDefault() at the time of the call, so code that
   * changes the default locale must call this to get text in the new language; the English bundle
   * is not reloaded.
   */
  public static void refreshLocalized() {
    RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/core/engine/messages");
  }

  Messages(final String key, final int code) {
    this.key = key;
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /**
   * Looks up the key in the root bundle, strips placeholder names, turns nested messages into
   * English text and formats with Locale.ENGLISH. With no arguments the stripped pattern comes
   * back unformatted, so MessageFormat quoting such as a doubled apostrophe stays as written.
   */
  @Override
  public String getEnglishValue(Object... args) {
    String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
    englishMessage = removeParameterNames(englishMessage);
    // Reassigning the varargs array is harmless because removeNesting copies before replacing
    // anything, which leaves the caller's array untouched.
    args = removeNesting(args, false);
    return (args != null && args.length > 0) ? new MessageFormat(englishMessage, Locale.ENGLISH).format(args) : englishMessage;
  }

  /**
   * Same steps as getEnglishValue, but it uses the bundle last loaded by refreshLocalized and
   * localised nested text. The static MessageFormat.format formats numbers and dates in the
   * default locale rather than English.
   */
  @Override
  public String getLocalisedValue(final @Nullable Object... args) {
    String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
    localMessage = removeParameterNames(localMessage);
    Object[] theArgs = removeNesting(args, true);
    return (theArgs != null && theArgs.length > 0) ? MessageFormat.format(localMessage, theArgs) : localMessage;
  }

  /**
   * Replaces every IFormattedMessage or IMessage argument with its rendered text in the requested
   * language and leaves other arguments as they are. The array is copied only when the first
   * replacement happens. If nothing matches, the same array is returned, and null is returned as
   * null. Example: {CANT_LOAD, 3} becomes a new array {text of CANT_LOAD, 3}.
   */
  private static Object[] removeNesting(final @Nullable Object[] args, final boolean localise) {
    Object[] theArgs = args;
    if (theArgs != null) {
      boolean isCopy = false;
      for (int i = 0; i < theArgs.length; i++) {
        final Object arg = theArgs[i];
        // An object that implements both interfaces goes through the IFormattedMessage branch,
        // because that check comes first.
        if (arg instanceof IFormattedMessage || arg instanceof IMessage) {
          // Copy-on-write: the copy is made once, at the first message argument found, and later
          // replacements write into that same copy.
          if (!isCopy) {
            isCopy = true;
            theArgs = Arrays.copyOf(theArgs, theArgs.length);
          }
          if (arg instanceof IFormattedMessage) {
            if (localise) {
              theArgs[i] = ((IFormattedMessage) arg).getLocalisedValue();
            } else {
              theArgs[i] = ((IFormattedMessage) arg).getEnglishValue();
            }
          } else {
            if (localise) {
              theArgs[i] = ((IMessage) arg).getLocalisedValue();
            } else {
              theArgs[i] = ((IMessage) arg).getEnglishValue();
            }
          }
        }
      }
    }
    return theArgs;
  }

  /**
   * Rewrites named placeholders into plain MessageFormat ones. When an unquoted '{' has a ':'
   * before its next '}', the text from after the brace up to and including the colon is dropped,
   * so "load {file:0}" becomes "load {0}". Braces without such a colon, and colons outside braces,
   * are copied unchanged.
   */
  private static String removeParameterNames(String message) {
    // With no '{' there are no placeholders, so the same string is returned without building a
    // copy.
    if (message.indexOf('{') < 0) {
      return message;
    }
    final StringBuilder builder = new StringBuilder();
    boolean strip = false;
    boolean quoted = false;
    char current;
    for (int i = 0; i < message.length(); i++) {
      current = message.charAt(i);
      switch (current) {
        // The quoted flag is true only for the character right after an odd apostrophe, because
        // every other branch clears it. As a result only a brace directly after an apostrophe is
        // left untouched, and a doubled apostrophe returns the flag to false.
        case '\'':
          // quote character or escaped escape
          builder.append(current);
          if (quoted) {
            quoted = false;
          } else {
            quoted = true;
          }
          break;
        case '{':
          builder.append(current);
          if (!quoted) {
            // unquoted argument with a name before a colon: drop the name up to the colon
            int end = message.indexOf('}', i);
            int colon = message.indexOf(':', i);
            if (colon > 0 && colon < end) {
              strip = true;
            }
          }
          // A brace also ends any quoting, matching the other non-apostrophe branches.
          quoted = false;
          break;
        // The colon that ends a name is swallowed along with the name. Any colon met while not
        // stripping is kept. Either way, stripping stops here.
        case ':':
          if (!strip) {
            builder.append(current);
          }
          strip = false;
          quoted = false;
          break;
        default:
          if (!strip) {
            builder.append(current);
          }
          quoted = false;
          break;
      }
    }
    return builder.toString();
  }

  /**
   * Only captures this constant and the arguments in a FormattedMessage; no bundle lookup or
   * formatting happens at this point.
   */
  @Override
  public IFormattedMessage format(final Object... args) {
    return new FormattedMessage(this, args);
  }

  /**
   * Returns the same engine layer instance that the static block touched.
   */
  public ILayer getLayer() {
    return EngineLayer.getInstance();
  }

}
