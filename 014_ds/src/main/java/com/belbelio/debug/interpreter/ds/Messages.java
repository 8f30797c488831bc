/*
 * Maps each debugger interpreter message to a resource-bundle key and a numeric code, and turns it
 * into English or localised text on demand. When the enum class is first used, its static block
 * loads a root-locale bundle once and a default-locale bundle that refreshLocalized can later
 * reload. Both getEnglishValue and getLocalisedValue look up the key's pattern, strip "name:"
 * prefixes from its placeholders, and replace any nested message arguments with text in the same
 * language. They pass the pattern through MessageFormat only when arguments are present. format
 * defers all of this by wrapping the constant and its arguments in a FormattedMessage, and
 * getLayer returns the interpreter layer singleton.
 */
package com.belbelio.debug.interpreter.ds;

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
 * Each constant carries only a key and a number, never the text itself, so wording lives entirely
 * in the bundles and is read again on every getEnglishValue or getLocalisedValue call; changing a
 * message's text never requires touching this enum, but renaming a key does.
 */
public enum Messages implements IMessage {

	/**
	 * The key starts with the code written as three digits followed by an underscore and a name,
	 * for example "001_commandNotFound" with code 1; new entries follow the same pattern so the
	 * key and the value returned by getCode stay in step.
	 */
	COMMAND_NOT_FOUND("001_commandNotFound", 1), //
	COMMAND_IS_NULL("002_commandIsNull", 2), //
	/**
	 * Codes are not contiguous: 3, 4 and 6 have no constant here. Nothing in this enum depends on
	 * contiguity, because text lookups go by key and getCode just returns the stored number.
	 */
	INTERNAL_ERROR("005_internalError", 5), //
	FAILED_TO_PARSE_LINE("007_failedToParseLine", 7), //
	UNABLE_TO_CREATE_COMMAND("008_unableToCreateCommand", 8), //
	FAILED_CONNECTION("009_failedConnection", 9), //
	FAILED_DISCONNECT("010_failedDisconnect", 10), //
	UNSUPPORTED_FLAG("011_unsupportedFlag", 11), //
	MULTIPLE_UNSUPPORTED_FLAGS("012_multipleUnsupportedFlags", 12), //
	DATA_LOAD_MISSING_FILENAME("013_dataLoadMissingFilename", 13), //
	INVALID_ADDRESS("014_invalidAddress", 14), //
	MULTIPLE_UNSUPPORTED_PARAMETERS("015_multipleUnsupportedParameters", 15), //
	FAILED_LOAD("016_failedLoad", 16), //
	FAILED_UNLOAD("017_failedUnload", 17), //
	UNABLE_TO_FIND_IMAGE("019_unableToFindImage", 19), //
	MISMATCHED_QUOTES("020_mismatchedQuotes", 20), //
	MISMATCHED_BRACKETS("021_mismatchedBrackets", 21), //
	UNKNOWN_ARGUMENT("022_unknownArgument", 22), //
	UNKNOWN_FLAG("023_unknownFlag", 23), //
	BAD_NUMBER_OF_ARGS("024_badNumberOfArgs", 24), //
	COMMAND_TAKES_NO_FLAGS("025_commandTakesNoFlags", 25), //
	INVALID_INT_PARAMETER("026_invalidIntParameter", 26), //
	FAILED_SET_BREAK_POINT("027_failedSetBreakPoint", 27), //
	CONNECTION_DOESNT_SUPPORT_SOFTWARE_BREAKPOINTS("028_connectionDoesntSupportSoftwareBreakpoints", 28), //
	NO_FUNCTION("029_noFunction", 29), //
	TOO_MANY_FUNCTIONS("030_tooManyFunctions", 30), //
	COULDNT_DETERMINE_IMAGE_BP("031_couldntDetermineImageBp", 31), //
	FAILED_TO_PARSE_BREAK_POINT_SET_COMMAND("032_failedToParseBreakPointSetCommand", 32), //
	NO_SUCH_COMPILATION_UNIT("034_noSuchCompilationUnit", 34), //
	AMBIGUOUS_COMP_UNIT("035_ambiguousCompUnit", 35), //
	FAILED_TO_LIST_BREAK_POINTS("036_failedToListBreakPoints", 36), //
	SINGLE_COMMAND_FOR_BREAKPOINT("037_singleCommandForBreakpoint", 37), //
	NOT_POS_INT("038_notPosInt", 38), //
	NO_SUCH_BREAKPOINT("039_noSuchBreakpoint", 39), //
	FAILED_ENABLE("040_failedEnable", 40), //
	FAILED_DISABLE("041_failedDisable", 41), //
	FAILED_DELETE("042_failedDelete", 42), //
	BREAK_POINT_AT("043_breakPointAt", 43), //
	COULD_NOT_PARSE("044_couldNotParse", 44), //
	AMBIGUOUS_COMMAND("045_ambiguousCommand", 45), //
	CMD_SUMMARY_FILE("047_cmdSummaryFile", 47), //
	CMD_SUMMARY_PRINT("048_cmdSummaryPrint", 48), //
	CMD_SUMMARY_RUN("049_cmdSummaryRun", 49), //
	CMD_SUMMARY_STEPI("050_cmdSummaryStepi", 50), //
	CMD_SUMMARY_INFO("051_cmdSummaryInfo", 51), //
	BREAK_SUMMARY("052_breakSummary", 52), //
	DELETE_SUMMARY("053_deleteSummary", 53), //
	ENABLE_SUMMARY("054_enableSummary", 54), //
	DISABLE_SUMMARY("055_disableSummary", 55), //
	/**
	 * Shares code 55 with DISABLE_SUMMARY. Their keys differ, so the two texts stay separate, but
	 * getCode alone cannot tell these constants apart.
	 */
	INFO_BREAK_SUMMARY("055_infoBreakSummary", 55), //
	INFO_PRINT_SUMMARY("056_infoPrintSummary", 56), //
	NOT_IN_SCOPE("057_notInScope", 57), //
	VALUE_OPTIMISED_AWAY_BY_COMPILER("058_valueOptimisedAwayByCompiler", 58), //
	CMD_SUMMARY_BACKTRACE("059_cmdSummaryBacktrace", 59), //
	INFO_SUMMARY("060_infoSummary", 60), //
	INFO_VARS_SUMMARY("061_infoVarsSummary", 61), //
	COMMAND_TAKES_NO_ARGS("062_commandTakesNoArgs", 62), //
	FAILED_TO_FIND_VARS("063_failedToFindVars", 63), //
	DEFINED_VARS("064_definedVars", 64), //
	COMP_UNIT_VARS("065_compUnitVars", 65), //
	INVALID_REGEXP("066_invalidRegexp", 66), //
	INFO_SYM_SUMMARY("067_infoSymSummary", 67), //
	NEED_ADDRESS_ARG("068_needAddressArg", 68), //
	FAILED_SYMBOL_LOOKUP("069_failedSymbolLookup", 69), //
	NO_SYMBOL_IN_CONTEXT("070_noSymbolInContext", 70), //
	MORE_STACK_FRAMES("071_moreStackFrames", 71), //
	NO_KNOWN_REG("072_noKnownReg", 72), //
	FAILED_TO_READ_REGISTERS("073_failedToReadRegisters", 73), //
	INFO_REG_SUMMARY("074_infoRegSummary", 74), //
	MUST_SPECIFY_INFO_SYMBOL_ARG("075_mustSpecifyInfoSymbolArg", 75), //
	SYMBOL_DESC("076_symbolDesc", 76), //
	FAILED_FIND_SYMBOLS("077_failedFindSymbols", 77), //
	NO_MATCHING_FUNCTIONS_FOUND("079_noMatchingFunctionsFound", 79), //
	NO_MATCHING_VARIABLES_FOUND("080_noMatchingVariablesFound", 80), //
	NO_VARIABLES_FOUND("081_noVariablesFound", 81), //
	NO_FUNCTIONS_FOUND("082_noFunctionsFound", 82), //
	INFO_FUNC_SUMMARY("083_infoFuncSummary", 83), //
	CMD_SUMMARY_X("084_cmdSummaryX", 84), //
	UNABLE_TO_READ_FROM_MEMORY("085_unableToReadFromMemory", 85), //
	UNDEFINED_OUTPUT_FORMAT("086_undefinedOutputFormat", 86), //
	FUNCTIONS_IN("087_functionsIn", 87), //
	NO_BREAKPOINTS("088_noBreakpoints", 88), //
	HELP_PARSE_ERROR("109_helpParseError", 109), //
	BREAK_POINT_DESC("110_breakPointDesc", 110), //
	BREAK_POINT_NO_FUNC("111_breakPointNoFunc", 111), //
	CONTINUE_DESC("113_continueDesc", 113), //
	HISTORY_IS_EMPTY("114_historyIsEmpty", 114), //
	MUST_SPECIFY_BREAKPOINT("115_mustSpecifyBreakpoint", 115), //
	MUST_SPECIFY_FILE_PARAMETER("116_mustSpecifyFileParameter", 116), //
	ARGUMENT_XNOT_SPECIFIED("117_argumentXNotSpecified", 117), //
	END_AT_TOP_LEVEL("118_endAtTopLevel", 118), //
	CANNOT_DEFINE_WITHIN_DEFINE("119_cannotDefineWithinDefine", 119), //
	CANNOT_END_ADEFINE_OUTSIDE_ADEFINE("120_cannotEndADefineOutsideADefine", 120), //
	NEGATIVE_STEP_ARG("121_negativeStepArg", 121), //
	CMD_SUMMARY_STEP("122_cmdSummaryStep", 122), //
	NO_DEBUG_INFO("124_noDebugInfo", 124), //
	/**
	 * The key is passed to the bundle exactly as written, underscores included, so the bundle
	 * entry must use this same spelling rather than the camel-case style of its neighbours.
	 */
	UNABLE_LOOKUPINGUP_SOURCE_DIRS("125_unable_lookupingup_source_dirs", 125), //
	UNABLE_ADD_SOURCE_DIR("126_unable_add_source_dir", 126), //
	NO_FILE_OR_DIR("127_no_file_or_dir", 127), //
	SOURCE_DIRS_SEARCHED("128_source_dirs_searched", 128), //
	CMD_SUMMARY_DIR("129_cmdSummaryDir", 129), //
	NO_ARGS_SPECIFIED("131_noArgsSpecified", 131), //
	GROUP_SUMMARY_SET("132_groupSummarySet", 132), //
	NO_MATCHING_COMP_UNIT("133_noMatchingCompUnit", 133), //
	LOADED_IMAGE_SECTION("134_loadedImageSection", 134), //
	IMAGE_START_ADDRESS("135_imageStartAddress", 135), //
	TRANSFER_RATE("136_transferRate", 136), //
	NO_SYMBOL_MATCHES("137_noSymbolMatches", 137), //
	CMD_SUMMARY_FINISH("138_cmdSummaryFinish", 138), //
	RETURN_VALUE("139_returnValue", 139), //
	FUNCTION_NOT_DEFINED("140_functionNotDefined", 140), //
	NO_SOURCE_FILE_FOR_ADDRESS("141_noSourceFileForAddress", 141), //
	MULTIPLE_UNSUPPORTED_FLAGS_OR_PARAMS("142_multipleUnsupportedFlagsOrParams", 142), //
	NO_HELP("143_noHelp", 143), //
	UNABLE_TO_FIND_SOURCE("144_unableToFindSource", 144), //
	UNABLE_TO_READ_SOURCE_FILE("145_unableToReadSourceFile", 145), //
	CMD_SUMMARY_LIST("146_cmdSummaryList", 146), //
	DEFAULT_SOURCE_LINES("147_defaultSourceLines", 147), //
	ARGUMENT_REQUIRED("148_argumentRequired", 148), //
	TOO_FEW_PARAMETERS("149_tooFewParameters", 149), //
	UNABLE_TO_ADD_DIR_MAPPING("150_unableToAddDirMapping", 150), //
	LIST_DIR_MAPPING("151_listDirMapping", 151), //
	UNSET_MISSING_VAR_NAME("152_unsetMissingVarName", 152), //
	FILE_HAD_NO_LINE("153_fileHadNoLine", 153), //
	WORKING_DIRECTORY("155_workingDirectory", 155), //
	UNABLE_TO_FIND_DIR_MAPPING("156_unableToFindDirMapping", 156), //
	IN_UNKNOWN_PLACE_NO_DEBUG("157_inUnknownPlaceNoDebug", 157), //
	IN_KNOWN_PLACE("158_inKnownPlace", 158), //
	IN_KNOWN_PLACE_NO_DEBUG("159_inKnownPlaceNoDebug", 159), //
	LINE_OUT_OF_RANGE("160_lineOutOfRange", 160), //
	NOT_ADIRECTORY("161_notADirectory", 161), //
	STOPPED_AT_UNKNOWN_ADDRESS("162_stoppedAtUnknownAddress", 162), //
	INVALID_ARGUMENT("163_invalidArgument", 163), //
	ALREADY_RUNNING_SO_RESTART("164_alreadyRunningSoRestart", 164), //
	RUNNING_PROGRAM("165_runningProgram", 165), //
	ARGS_USED("166_argsUsed", 166), //
	AUTO_ARCH("167_autoArch", 167), //
	INVALID_RANGE("168_invalidRange", 168), //
	NO_LINE_TABLE("171_noLineTable", 171), //
	PARAMETER_MUST_BE_NUMERIC("172_parameterMustBeNumeric", 172), //
	MEMORY_INFORMATION_NOT_AVAILABLE("173_memoryInformationNotAvailable", 173), //
	MEMORY_ENTRY_CREATED("174_memoryEntryCreated", 174), //
	MEMORY_ENTRY_DELETED("175_memoryEntryDeleted", 175), //
	MEMORY_ENTRY_ENABLED("176_memoryEntryEnabled", 176), //
	MEMORY_ENTRY_DISABLED("177_memoryEntryDisabled", 177), //
	MEMORY_REGION_UNKNOWN("178_memoryRegionUnknown", 178), //
	TYPE_OF_VARIABLE_IS("179_typeOfVariableIs", 179), //
	CANNOT_DETERMINE_TYPE("180_cannotDetermineType", 180), //
	MEMORY_MAP_SET_TO("181_memoryMapSetTo", 181), //
	DELETED_BREAKPOINT_AT("182_deletedBreakpointAt", 182), //
	INVALID_ACCESS_WIDTH("183_invalidAccessWidth", 183), //
	INVALID_MEMORY_RANGE("184_invalidMemoryRange", 184), //
	UNABLE_TO_CLEAR_BREAKPOINT("185_unableToClearBreakpoint", 185), //
	DELETED_TEMP_BREAKPOINT("186_deletedTempBreakpoint", 186), //
	AT_TOP_OF_STACK("187_atTopOfStack", 187), //
	AT_BOTTOM_OF_STACK("188_atBottomOfStack", 188), //
	BAD_NUMBER_OR_MORE("189_badNumberOrMore", 189), //
	BREAKPOINT_UNCONDITIONAL("190_breakpointUnconditional", 190), //
	BREAKPOINT_CONDITION_EVALUATION_FAILED("191_breakpointConditionEvaluationFailed", 191), //
	RESET_NOT_SUPPORT("192_resetNotSupport", 192), //
	ON_OR_OFF_EXPECTED("193_onOrOffExpected", 193), //
	STEP_MODE("194_stepMode", 194), //
	HIT_COUNT("195_hitCount", 195), //
	WILL_BE_IGNORED("196_willBeIgnored", 196), //
	STOP_ONLY_IF("197_stopOnlyIf", 197), //
	SYMBOLS_FROM("198_symbolsFrom", 198), //
	LOCAL_EXEC_FILE("199_localExecFile", 199), //
	FILE_TYPE("200_fileType", 200), //
	ENTRY_POINT("201_entryPoint", 201), //
	SECTION_RANGE("202_sectionRange", 202), //
	MISSING_PARAMETERS("203_missingParameters", 203), //
	/**
	 * Bundle keys are case-sensitive, so the capital letter after the prefix must match the bundle
	 * entry exactly, or getString fails for this constant.
	 */
	AUTO_BREAK_ENABLED("208_AutoBreakEnabled", 208), //
	AUTO_BREAK_DISABLED("209_AutoBreakDisabled", 209), //
	FAILED_UNLOAD_ALL("210_failedUnloadAll", 210), //
	INFO_FRAME_STACK_FRAME("211_infoFrameStackFrame", 211), //
	INFO_FRAME_LOCATION("212_infoFrameLocation", 212), //
	INFO_FRAME_LANGUAGE("213_infoFrameLanguage", 213), //
	INFO_FRAME_ARGUMENTS("214_infoFrameArguments", 214), //
	INFO_FRAME_SAVED_REGISTERS("215_infoFrameSavedRegisters", 215), //
	INFO_FRAME_PREVIOUS_FRAME("216_infoFramePreviousFrame", 216), //
	INFO_FRAME_NEXT_FRAME("217_infoFrameNextFrame", 217), //
	INFO_FRAME_LOCALS("218_infoFrameLocals", 218), //
	NO_SUCH_FILE_OR_DIR("219_noSuchFileOrDir", 219), //
	LS_DIRECTORY("220_lsDirectory", 220), //
	RETURN_FUNCTION_FILE("221_returnFunctionFile", 221), //
	APPEND_FILE_NOT_EXIST("222_appendFileNotExist", 222), //
	FILE_ALREADY_EXIST("223_fileAlreadyExist", 223), //
	HARDWARE_WATCHPOINTS_NOT_SUPPORTED("224_HardwareWatchpointsNotSupported", 224), //
	WATCHPOINT_NOT_SET("225_WatchpointNotSet", 225), //
	FAILED_TO_PARSE_WATCH_POINT_SET_COMMAND("226_failedToParseWatchPointSetCommand", 226), //
	WATCH_POINT_AT("227_watchPointAt", 227), //
	NO_VARIABLE("228_noVariable", 228), //
	EXECUTION_STOPPED_AT_BREAKPOINT("229_executionStoppedAtBreakpoint", 229), //
	/**
	 * Shares code 229 with EXECUTION_STOPPED_AT_BREAKPOINT; only the key distinguishes the two.
	 */
	EXECUTION_STOPPED_AT_BREAKPOINT_NUM("229_executionStoppedAtBreakpointNum", 229), //
	EXECUTION_STOPPED_AT_WATCHPOINT("230_executionStoppedAtWatchpoint", 230), //
	EXECUTION_STOPPED_AT_BREAKPOINT_OR_WATCHPOINT("231_executionStoppedAtBreakpointOrWatchpoint", 231), //
	LOG_FILE_ERROR("232_logFileError", 232), //
	LOG_TWO_PARAMS("233_logTwoParams", 233), //
	LOG_FILE_ONE_PARAM("234_logFileOneParam", 234), //
	NO_STACK_FRAME("235_noStackFrame", 235), //
	UNKNOWN_SIGNAL("237_UnknownSignal", 237), //
	SIGNAL_DOESNT_SUPPORT_PRINTING("238_SignalDoesntSupportPrinting", 238), //
	SIGNALS_UNSUPPORTED("239_SignalsUnsupported", 239), //
	SIGNAL("240_Signal", 240), //
	STOP("241_Stop", 241), //
	PRINT("242_Print", 242), //
	DESCRIPTION("243_Description", 243), //
	YES("244_Yes", 244), //
	NO("245_No", 245), //
	INFO_FRAME_LOCATION_TOP_FRAME("246_infoFrameLocationTopFrame", 246), //
	FLASH_DEVICE_HEADER_ID("247_flashDeviceHeaderId", 247), //
	FLASH_DEVICE_HEADER_NAME("248_flashDeviceHeaderName", 248), //
	FLASH_DEVICE_HEADER_ENDIAN("249_flashDeviceHeaderEndian", 249), //
	NO_SYMBOLS_LOADED("250_noSymbolsLoaded", 250), //
	INSTRUCTION_SETS("251_InstructionSets", 251), //
	UNKNOWN_INST_SET("252_UnknownInstSet", 252), //
	CURRENT_DISASS_FLAVOUR("253_CurrentDisassFlavour", 253), //
	REGISTER_GROUP("254_registerGroup", 254), //
	OTHER_REGISTERS("255_otherRegisters", 255), //
	UNABLE_TO_PRINT_LOCATION("256_unableToPrintLocation", 256), //
	NOT_WITHIN_FUNCTION("257_NotWithinFunction", 257), //
	RECURSIVE_SCRIPT("258_recursiveScript", 258), //
	TARGET_RESET("259_targetReset", 259), //
	WATCH_POINT_DESCRIPTION("260_watchPointDescription", 260), //
	ASSUMED_ENDIAN("261_assumedEndian", 261), //
	AUTOMATIC_ENDIAN("262_automaticEndian", 262), //
	LITTLE_ENDIAN("263_littleEndian", 263), //
	BIG_ENDIAN("264_bigEndian", 264), //
	BE8ENDIAN("265_be8Endian", 265), //
	UNKNOWN_ENDIAN("266_unknownEndian", 266), //
	UNABLE_TO_GET_ENDIAN("267_unableToGetEndian", 267), //
	PATH_NOT_DIR("268_pathNotDir", 268), //
	ADDED_FLASH_DEVICES("269_addedFlashDevices", 269), //
	UNABLE_TO_FIND_FLASH_ALGO("270_unableToFindFlashAlgo", 270), //
	BUFFER_NOT_SET("271_BufferNotSet", 271), //
	MEM_INFO_FLASH("272_MemInfoFlash", 272), //
	UNKNOWN_LOG_SUBCOMMAND("274_unknownLogSubcommand", 274), //
	LOG_CONFIG_ONE_PARAM("275_logConfigOneParam", 275), //
	DIVERTING_LOGGING("276_divertingLogging", 276), //
	SOURCE_NEEDS_FILE("277_sourceNeedsFile", 277), //
	ARGUMENT_TOO_SHORT("278_argumentTooShort", 278), //
	SCRIPT_VERBOSE_MESSAGE("279_scriptVerboseMessage", 279), //
	PROCESS_INTERRUPTED("280_ProcessInterrupted", 280), //
	UNABLE_EXECUTE_SHELL_CMD("281_UnableExecuteShellCmd", 281), //
	SHELL_COMMAND_REQUIRED("282_ShellCommandRequired", 282), //
	UNABLE_TO_READ_STREAM("283_UnableToReadStream", 283), //
	VALUE_DOESNT_FIT("284_valueDoesntFit", 284), //
	MISSING_PAUSE("285_missingPause", 285), //
	INVALID_PAUSE("286_invalidPause", 286), //
	NO_SCOPE_FOR_FRAME("287_noScopeForFrame", 287), //
	NO_LOCAL_VARIABLES_FOUND("288_noLocalVariablesFound", 288), //
	NO_SUPPORT_FOR_BREAKPOINTS("289_noSupportForBreakpoints", 289), //
	HARDWARE_BREAK_POINT_AT("290_hardwareBreakPointAt", 290), //
	COMMAND_DESCRIPTION("291_commandDescription", 291), //
	JOB_INFO("292_jobInfo", 292), //
	NO_SUCH_TASK("293_noSuchTask", 293), //
	BREAKPOINT_IGNORED("295_breakpointIgnored", 295), //
	NOT_STOPPED_AT_BP_CONTINUING("296_notStoppedAtBpContinuing", 296), //
	AMBIGUOUS_FUNCTION("297_ambiguousFunction", 297), //
	NOT_ALLOWED_BREAK_HARDWARE("298_notAllowedBreakHardware", 298), //
	NOT_ALLOWED_BREAK_SOFTWARE("299_notAllowedBreakSoftware", 299), //
	NON_ZERO_EXIT_STATUS("300_nonZeroExitStatus", 300), //
	LIBRARY_PATH("301_libraryPath", 301), //
	SYSTEM_ROOT("302_systemRoot", 302), //
	SYSTEM_ROOT_MUST_BE_ABSOLUTE("303_systemRootMustBeAbsolute", 303), //
	UNABLE_TO_LOAD_LIBRARY("304_unableToLoadLibrary", 304), //
	EXPECTED_ON_OR_OFF("305_expectedOnOrOff", 305), //
	AUTO_LIB_LOAD_ON("306_autoLibLoadOn", 306), //
	AUTO_LIB_LOAD_OFF("307_autoLibLoadOff", 307), //
	NO_SHARED_LIBS_LOADED("308_noSharedLibsLoaded", 308), //
	INFO_SHARED_HEADER("309_infoSharedHeader", 309), //
	ARG_ON_OR_OFF_REQUIRED("311_argOnOrOffRequired", 311), //
	STOPPING_FOR_SHARED_LIB_EVENT_ON("312_stoppingForSharedLibEventOn", 312), //
	STOPPING_FOR_SHARED_LIB_EVENT_OFF("313_stoppingForSharedLibEventOff", 313), //
	SOURCES_WITH_SYM_MSG("314_sourcesWithSymMsg", 314), //
	TARGET_IS_NOT_RUNNING("315_targetIsNotRunning", 315), //
	ESCAPES_IN_FILENAMES_ON("316_escapesInFilenamesOn", 316), //
	ESCAPES_IN_FILENAMES_OFF("317_escapesInFilenamesOff", 317), //
	SHOW_ALL_FORMAT("318_showAllFormat", 318), //
	UNABLE_TO_CALCULATE_WATCH_ADDRESS("319_unableToCalculateWatchAddress", 319), //
	LIST_DIR_MAPPING_MATCH("320_listDirMappingMatch", 320), //
	BREAKPOINT_DELETED("321_breakpointDeleted", 321), //
	BREAKPOINT_DELETED_ALL("322_breakpointDeletedAll", 322), //
	BREAKPOINT_SOURCE_LOCATION("323_breakpointSourceLocation", 323), //
	MULTI_LINE_COMMAND("324_multiLineCommand", 324), //
	FAILED_EXECUTE_COMMAND("325_failedExecuteCommand", 325), //
	NOT_INT("326_notInt", 326), //
	IMAGE_NOT_SUITABLE_FOR_ARCH("327_imageNotSuitableForArch", 327), //
	UNKNOWN_ARCH("328_unknownArch", 328), //
	UNABLE_FIND_FLASH_XML("329_unableFindFlashXML", 329), //
	ADDED_NO_FLASH_DEVICES("330_addedNoFlashDevices", 330), //
	ADDED_FLASH_DEVICE("331_addedFlashDevice", 331), //
	NO_CONNECTION_CREATED("332_noConnectionCreated", 332), //
	SYMBOL_DESC_REGISTER("333_symbolDescRegister", 333), //
	SYMBOL_DESC_UNKNOWN("334_symbolDescUnknown", 334), //
	NO_SHARED_LIBRARY_FOUND_EXPR("335_noSharedLibraryFoundExpr", 335), //
	NO_SHARED_LIBRARY_FOUND("336_noSharedLibraryFound", 336), //
	LIBRARY_RESOLVED_AS("337_libraryResolvedAs", 337), //
	BREAKPOINT_ENABLED("338_breakpointEnabled", 338), //
	ALL_BREAKPOINTS_ENABLED("339_AllBreakpointsEnabled", 339), //
	BREAKPOINT_DISABLED("340_breakpointDisabled", 340), //
	ALL_BREAKPOINTS_DISABLED("341_AllBreakpointsDisabled", 341), //
	NO_THREAD_SUPPORT("344_noThreadSupport", 344), //
	NO_THREADS_BECAUSE_FINISHED("346_noThreadsBecauseFinished", 346), //
	SET_PRINT_THREAD_EVENTS("347_setPrintThreadEvents", 347), //
	ON("348_on", 348), //
	OFF("349_off", 349), //
	COMMAND_NOT_POSSIBLE_WHEN_RUNNING("350_commandNotPossibleWhenRunning", 350), //
	THREAD_NOT_SUPPORTED("351_threadNotSupported", 351), //
	CURRENT_THREAD("352_currentThread", 352), //
	CANNOT_STEP_OUT("354_cannotStepOut", 354), //
	THREAD_CREATED("355_threadCreated", 355), //
	THREAD_DESTROYED("356_threadDestroyed", 356), //
	BAD_THREAD_ID("357_badThreadId", 357), //
	TOO_MANY_FLAGS_OF_TYPE("358_tooManyFlagsOfType", 358), //
	FAILED_TO_SORT("359_failedToSort", 359), //
	WAIT_FOR_STOPPED_TIMED_OUT("360_waitForStoppedTimedOut", 360), //
	WAIT_FOR_STOPPED_INTERRUPTED("361_waitForStoppedInterrupted", 361), //
	NEGATIVE_TIMEOUT_VALUE("362_negativeTimeoutValue", 362), //
	ILLEGAL_TIMEOUT_VALUE("363_illegalTimeoutValue", 363), //
	NO_CONTEXT_GIVEN("364_noContextGiven", 364), //
	INTERNAL_ERROR_COMPUTING("366_internalErrorComputing", 366), //
	DEBUG_ERROR_COMPUTING("367_debugErrorComputing", 367), //
	ONLY_FOR_THREAD("368_onlyForThread", 368), //
	ONLY_FOR_THREADS("369_onlyForThreads", 369), //
	FAILED_TO_MODIFY_BREAKPOINT("370_failedToModifyBreakpoint", 370), //
	NO_KNOWN_INTERPRETER_FOR_LANGUAGE("371_noKnownInterpreterForLanguage", 371), //
	STDIN_NOT_AVAILABLE("372_stdinNotAvailable", 372), //
	STDIN_ERROR("373_stdinError", 373), //
	THREAD_CHANGED("374_threadChanged", 374), //
	NO_ENTRY_POINT("375_noEntryPoint", 375), //
	POSSIBLY_IN_NO_DEBUG("376_PossiblyInNoDebug", 376), //
	MULTIPLY_MAPPED_SOURCE("377_MultiplyMappedSource", 377), //
	FILE_READ_PERMISSIONS("378_fileReadPermissions", 378), //
	READ_OFF_END_OF_MEMORY("379_ReadOffEndOfMemory", 379), //
	IN_THREAD("380_inThread", 380), //
	NUMBER_OF_STACK_FRAMES_DISPLAYED("381_numberOfStackFramesDisplayed", 381), //
	UNLIMITED_STACK_FRAMES_DISPLAYED("382_unlimitedStackFramesDisplayed", 382), //
	STACK_FRAME_LIMIT_REACHED("383_stackFrameLimitReached", 383), //
	SHOW_PRINT_LIBRARY_NOT_FOUND_WARNINGS("384_showPrintLibraryNotFoundWarnings", 384), //
	ARGUMENTS_NOT_SET("385_argumentsNotSet", 385), //
	INVALID_FLASH_PARAM("386_InvalidFlashParam", 386), //
	FLASH_PARAM_NOT_SET("387_flashParamNotSet", 387), //
	INVALID_BASE_TYPE("388_invalidBaseType", 388), //
	/**
	 * Shares code 388 with INVALID_BASE_TYPE; the keys keep their texts separate.
	 */
	INVALID_POINTER_TYPE("388_invalidPointerType", 388), //
	INAPPROPRIATE_SYMBOL_WRITE("389_inappropriateSymbolWrite", 389), //
	NO_THIS_POINTER("390_NoThisPointer", 390), //
	NOT_POINTER_OR_CLASS("391_NotPointerOrClass", 391), //
	NO_IMAGE_LOADED("392_noImageLoaded", 392), //
	SHOW_DEBUG_ENTRY_POINT("393_showDebugEntryPoint", 393), //
	SHOW_START_NOT_SET("394_showStartNotSet", 394), //
	SET_ON("395_setOn", 395), //
	INVALID_DEBUG_FROM("396_invalidDebugFrom", 396), //
	CACHE_SET_TO("397_cacheSetTo", 397), //
	CACHE_INVALIDATED("398_cacheInvalidated", 398), //
	START_FAILED("399_startFailed", 399), //
	CLASSES_IN("400_classesIn", 400), //
	NO_CLASSES_FOUND("401_noClassesFound", 401), //
	NO_MATCHING_CLASSES_FOUND("402_noMatchingClassesFound", 402), //
	NEW_FLASH_DEVICE("403_newFlashDevice", 403), //
	IMAGE_NOT_SUITABLE_FOR_ARCH_MIN_ARCH("404_imageNotSuitableForArchMinArch", 404), //
	SKIPMODE_ENABLED("405_skipmodeEnabled", 405), //
	SKIPMODE_DISABLED("406_skipmodeDisabled", 406), //
	TRYING_AT_ENTRYPOINT("407_tryingAtEntrypoint", 407), //
	VERSION_UNKNOWN("408_versionUnknown", 408), //
	UNKNOWN_SEMIHOSTING_CLIENT_TYPE("409_unknownSemihostingClientType", 409), //
	SEMIHOSTING_SERVER_LISTENING("410_semihostingServerListening", 410), //
	SEMIHOSTING_STDIN_CONNECTED("411_semihostingStdinConnected", 411), //
	SEMIHOSTING_STDOUT_CONNECTED("412_semihostingStdoutConnected", 412), //
	SEMIHOSTING_STDERR_CONNECTED("413_semihostingStderrConnected", 413), //
	SEMIHOSTING_CONNECTED_TO_FILE("414_semihostingConnectedToFile", 414), //
	SEMIHOSTING_CONNECTED_TO_SOCKET("415_semihostingConnectedToSocket", 415), //
	SEMIHOSTING_CONNECTED_TO_CONSOLE("416_semihostingConnectedToConsole", 416), //
	SEMIHOSTING_STDIN_NOT_CONNECTED("417_semihostingStdinNotConnected", 417), //
	SEMIHOSTING_STDOUT_NOT_CONNECTED("418_semihostingStdoutNotConnected", 418), //
	SEMIHOSTING_STDERR_NOT_CONNECTED("419_semihostingStderrNotConnected", 419), //
	SEMIHOSTING_NOT_SUPPORTED("420_semihostingNotSupported", 420), //
	ERROR_SEMIHOSTING_INFO("421_errorSemihostingInfo", 421), //
	UNKNOWN_PARAMETER("422_unknownParameter", 422), //
	CONNECTION_DOESNT_SUPPORT_HARDWARE_BREAKPOINTS("423_connectionDoesntSupportHardwareBreakpoints", 423), //
	LOAD_COMMAND_NOT_SUPPORTED("424_loadCommandNotSupported", 424), //
	UNABLE_TO_READ_TARGET_CAPABILITIES("425_unableToReadTargetCapabilities", 425), //
	CANNOT_FIND_SYMBOL_TO_START("426_cannotFindSymbolToStart", 426), //
	FULL_PATHNAME_ON("427_FullPathnameOn", 427), //
	FULL_PATHNAME_OFF("428_FullPathnameOff", 428), //
	SOURCE_AT("429_SourceAt", 429), //
	EXECUTION_STOPPED_AT("430_executionStoppedAt", 430), //
	CURRENT_FORCE_MODE("431_currentForceMode", 431), //
	CURRENT_FALLBACK_MODE("432_currentFallbackMode", 432), //
	// 433 not implemented
	LOADING_IMAGE("434_loadingImage", 434), //
	LOADING_SYMBOLS("435_loadingSymbols", 435), //
	LOADING_IMAGE_DATA_AND_SYMBOLS("436_loadingImageDataAndSymbols", 436), //
	BREAKPOINT_AT_FUNC_ADDR_IN_IMAGE("437_breakpointAtFuncAddrInImage", 437), //
	BREAKPOINT_IN("438_breakpointIn", 438), //
	NON_NEGATIVE_INT_EXPECTED("439_nonNegativeIntExpected", 439), //
	STEPPING_FAILED("440_steppingFailed", 440), //
	CONTINUING_FAILED("441_continuingFailed", 441), //
	UNABLE_FIND_SOURCE_FALLBACK_MAIN("442_unableFindSourceFallbackMain", 442), //
	UNABLE_TO_RESOLVE_BREAKPOINT("443_unableToResolveBreakpoint", 443), //
	RESOLVED_BP("444_resolvedBp", 444), //
	RESOLVED_ALL_PENDING_BREAKPOINTS("445_resolvedAllPendingBreakpoints", 445), //
	INVALID_WILDCARD_STYLE("446_invalidWildcardStyle", 446), //
	WILDCARD_STYLE("447_wildcardStyle", 447), //
	RESOLVE_NO_BREAKPOINTS("448_resolveNoBreakpoints", 448), //
	FAILED_TO_RESOLVE("449_failedToResolve", 449), //
	// 450 not implemented
	NO_SUCH_GROUP("451_noSuchGroup", 451), //
	BREAKPOINT_PENDED("452_breakpointPended", 452), //
	BREAKPOINT_CAN_BE_PENDED("453_breakpointCanBePended", 453), //
	SHARED_LIBRARY_PENDED("454_sharedLibraryPended", 454), //
	/**
	 * Shares code 454 with SHARED_LIBRARY_PENDED; lookup by key still yields distinct texts.
	 */
	PENDING_SHARED_LIBRARIES("454_pendingSharedLibraries", 454), //
	// 455 not implemented
	EXECUTE_BREAK_SCRIPT_INFO("456_executeBreakScriptInfo", 456), //
	EXECUTE_BREAK_SCRIPT("457_executeBreakScript", 457), //
	ERROR_EXECUTING_BREAK_SCRIPT("458_errorExecutingBreakScript", 458), //
	BREAK_SCRIPT_FAILED_IO("459_breakScriptFailedIo", 459), //
	MISSING_SECTION_PARAMETERS("460_missingSectionParameters", 460), //
	IMAGE_SYMBOLS_DISCARDED("461_imageSymbolsDiscarded", 461), //
	NO_RESET_CAPABILITIES_AVAILABLE("462_noResetCapabilitiesAvailable", 462), //
	RESET_CAPABILITY_NOT_AVAILABLE("463_resetCapabilityNotAvailable", 463), //
	UNABLE_TO_GET_LOAD_OFFSET("464_unableToGetLoadOffset", 464), //
	TRUST_READONLY_SECTIONS_ENABLED("465_trustReadonlySectionsEnabled", 465), //
	TRUST_READONLY_SECTIONS_DISABLED("466_trustReadonlySectionsDisabled", 466), //
	COULD_NOT_RETRIEVE_SETTING("467_couldNotRetrieveSetting", 467), //
	COULD_NOT_SET_SETTING("468_couldNotSetSetting", 468), //
	UNAVAILABLE_SETTING("469_unavailableSetting", 469), //
	NO_SUCH_SETTING("470_noSuchSetting", 470), //
	AMBIGUOUS_SETTING("471_AmbiguousSetting", 471), //
	AMBIGUOUS_SETTING_GROUP("472_AmbiguousSettingGroup", 472), //
	BLOCKING_RUN_CONTROL_MODE("473_BlockingRunControlMode", 473), //
	NO_SUCH_BLOCKING_RUN_CONTROL_MODE("474_NoSuchBlockingRunControlMode", 474), //
	HEAP_INITIAL("475_HeapInitial", 475), //
	HEAP_USED("476_HeapUsed", 476), //
	HEAP_COMMITTED("477_HeapCommitted", 477), //
	HEAP_MAXIMUM("478_HeapMaximum", 478), //
	SYMBOL_TYPE_COUNTS("479_SymbolTypeCounts", 479), //
	SYMBOL_COUNT("480_SymbolCount", 480), //
	PROPERTIES_COUNT("481_PropertiesCount", 481), //
	AVERAGE_PROPERTIES_PER_SYMBOL("482_AveragePropertiesPerSymbol", 482), //
	AVERAGE_CHILDREN_PER_SYMBOL("483_AverageChildrenPerSymbol", 483), //
	UNABLE_TO_GET_COMMAND_LIST("484_unableToGetCommandList", 484), //
	// 485 not implemented
	INVALID_ADDRESS_WIDTH("486_invalidAddressWidth", 486), //
	INVALID_MEMORY_VALUE("497_invalidMemoryValue", 497), //
	INVALID_MEMORY_VALUE1("498_invalidMemoryValue1", 498), //
	WATCHPOINT_PENDED("499_watchpointPended", 499), //
	UNABLE_TO_CLEAR_WATCHPOINT("500_unableToClearWatchpoint", 500), //
	WATCH_POINT_DELETED("501_watchPointDeleted", 501), //
	// 502 not implemented
	INFO_OS_MODULES_NO_MODULES("503_infoOsModulesNoModules", 503), //
	INFO_OS_MODULES_ROW("504_infoOsModulesRow", 504), //
	INFO_OS_MODULES_SECTION_ROW("505_infoOsModulesSectionRow", 505), //
	OS_MODULE_PENDED("506_osModulePended", 506), //
	INFO_OS_MODULES_HEADER_LOAD_ADDRESS("507_infoOsModulesHeaderLoadAddress", 507), //
	INFO_OS_MODULES_HEADER_SYMS_READ("508_infoOsModulesHeaderSymsRead", 508), //
	INFO_OS_MODULES_HEADER_NAME("509_infoOsModulesHeaderName", 509), //
	INFO_OS_MODULES_HEADER_FILE("510_infoOsModulesHeaderFile", 510), //
	NO_PARAM_TO_IF("511_NoParamToIf", 511), //
	EXECUTING_IF_EXPRESSION_FAILED("512_executingIfExpressionFailed", 512), //
	/**
	 * Reuses code 511 from NO_PARAM_TO_IF, and the next constant reuses 512 from
	 * EXECUTING_IF_EXPRESSION_FAILED, so the numbers here do not increase monotonically.
	 */
	NO_PARAM_TO_WHILE("511_NoParamToWhile", 511), //
	EXECUTING_WHILE_EXPRESSION_FAILED("512_executingWhileExpressionFailed", 512), //
	ARGS_NOT_ALLOWED("513_argsNotAllowed", 513), //
	FLOW_CONTROL_AT_TOP_LEVEL("514_flowControlAtTopLevel", 514), //
	MISPLACED_ELSE("515_misplacedElse", 515), //
	ELSE_NOT_INIF("516_elseNotInif", 516), //
	INFO_OS_VERSION("517_infoOsVersion", 517), //
	INFO_OS_VERSION_UNKNOWN("518_infoOsVersionUnknown", 518), //
	UNABLE_TO_GET_THREADS("519_unableToGetThreads", 519), //
	PARAM_ALREADY_SET("520_paramAlreadySet", 520), //
	MISSING_PARAM_VALUE("521_missingParamValue", 521), //
	// 522 not implemented
	// 523 not implemented
	NAME("524_name", 524), //
	THREAD_NUMBER("525_threadNumber", 525), //
	THREAD_ID("526_threadId", 526), //
	THREAD_KIND("527_threadKind", 527), //
	THREAD_STATE("528_threadState", 528), //
	WHERE("529_where", 529), //
	THREAD_PARENT_ID("530_threadParentId", 530), //
	// 531 not implemented
	// 532 not implemented
	THREAD_OS_STATE("533_threadOsState", 533), //
	MODULES_LOADED_MSG("534_modulesLoadedMsg", 534), //
	PHYSICAL_ADDRESS_OF("535_PhysicalAddressOf", 535), //
	LOOP_CANCELLED("536_LoopCancelled", 536), //
	EXECUTING_WHILE_LOOP("537_ExecutingWhileLoop", 537), //
	FETCHING_REGISTERS("538_FetchingRegisters", 538), //
	FETCHING_REGISTERS_CANCELLED("539_FetchingRegistersCancelled", 539), //
	SEMIHOSTING_IS_NOT_ACTIVE("540_semihostingIsNotActive", 540), //
	PRINT_STOP_INFO("541_printStopInfo", 541), //
	/**
	 * Shares code 541 with PRINT_STOP_INFO.
	 */
	COMMAND_DOES_NOT_SUPPORT_CHILD_BREAKPOINTS("541_commandDoesNotSupportChildBreakpoints", 541), //
	ALL_BREAKPOINTS_SILENCED("542_allBreakpointsSilenced", 542), //
	BREAKPOINT_SILENCED("543_breakpointSilenced", 543), //
	/**
	 * Shares code 543 with BREAKPOINT_SILENCED.
	 */
	ALL_BREAKPOINTS_UNSILENCED("543_allBreakpointsUnsilenced", 543), //
	BREAKPOINT_UNSILENCED("544_breakpointUnsilenced", 544), //
	LOW_LEVEL_SYMBOLS("545_lowLevelSymbols", 545), //
	TYPE_DOESNT_MATCH("546_typeDoesntMatch", 546), //
	TYPE_NOT_ALIGNED("547_typeNotAligned", 547), //
	BAD_TYPE("548_badType", 548), //
	BAD_ALIGNMENT("549_badAlignment", 549), //
	REGISTER_TOO_LARGE_TO_PRINT_VALUE("550_registerTooLargeToPrintValue", 550), //
	START_OPERATION_CANCELLED("551_startOperationCancelled", 551), //
	CONFIG_DATABASE_MSG("552_configDatabaseMsg", 552), //
	CONFIG_DATABASE_PATH("553_configDatabasePath", 553), //
	CONFIG_DATABASE_COMPILED_DIR("554_configDatabaseCompiledDir", 554), //
	CONFIG_DATABASE_PLATFORM("555_configDatabasePlatform", 555), //
	CONFIG_DATABASE_PROJECT_TYPE("556_configDatabaseProjectType", 556), //
	CONFIG_DATABASE_NOT_SET("557_configDatabaseNotSet", 557), //
	SEMIHOSTING_HEAP_INFO("558_semihostingHeapInfo", 558), //
	SEMIHOSTING_INFO_UNKNOWN("561_semihostingInfoUnknown", 561), //
	CURRENT_CORE("566_currentCore", 566), //
	// 567 not implemented
	CORE_NOT_SUPPORTED("568_coreNotSupported", 568), //
	ON_CORE("569_onCore", 569), //
	INCONSISTENT_EXECUTION_STATE("570_inconsistentExecutionState", 570), //
	RUNNING_STATE("571_runningState", 571), //
	RUNNING_FROM_ENTRY_POINT("572_runningFromEntryPoint", 572), //
	ONLY_FOR_CORE("573_onlyForCore", 573), //
	ONLY_FOR_CORES("574_onlyForCores", 574), //
	IMAGE_ALREADY_LOADED("575_imageAlreadyLoaded", 575), //
    // 576 not implemented
    // 577 not implemented
	SEMIHOSTING_STACK_INFO("578_semihostingStackInfo", 578), //
	TARGET_ALREADY_RUNNING("579_targetAlreadyRunning", 579), //
	TT_PAGE1("580_ttPage1", 580), //
	TT_PAGE2("581_ttPage2", 581), //
	TT_DESCRIPTOR("582_ttDescriptor", 582), //
	TT_SECTION("583_ttSection", 583), //
	TT_PAGE("584_ttPage", 584), //
	NO_MMUSUPPORT("585_noMMUSupport", 585), //
	WATCHPOINT_ENABLED("586_watchpointEnabled", 586), //
	WATCHPOINT_DISABLED("587_watchpointDisabled", 587), //
	WATCHPOINT_DELETED("588_watchpointDeleted", 588), //
	WATCHPOINT_SILENCED("589_watchpointSilenced", 589), //
	WATCHPOINT_UNSILENCED("590_watchpointUnsilenced", 590), //
	WATCHPOINT_RESOLVED("591_watchpointResolved", 591), //
	RESET_CANCELLED("592_resetCancelled", 592), //
	CANNOT_REDEFINE_BUILTIN_COMMAND("593_cannotRedefineBuiltinCommand", 593), //
	INVALID_DEBUGGER_VARIABLE("594_invalidDebuggerVariable", 594), //
	DEBUGGER_VARIABLE_EXISTS("595_DebuggerVariableExists", 595), //
	AMBIG_HELP("596_ambigHelp", 596), //
	NO_SIGNALS("597_noSignals", 597), //
	NO_SIGNALS_MATCHING_FILTER("598_noSignalsMatchingFilter", 598), //
	BREAKPOINT("599_breakpoint", 599), //
	HW_BREAKPOINT("600_hwBreakpoint", 600), //
	ACCESS_WATCHPOINT("601_accessWatchpoint", 601), //
	READ_WATCHPOINT("602_readWatchpoint", 602), //
	WRITE_WATCHPOINT("603_writeWatchpoint", 603), //
	AUTO("604_auto", 604), //
	PENDING("605_pending", 605), //
	YES_ABBREV("606_yesAbbrev", 606), //
	NO_ABBREV("607_noAbbrev", 607), //
	NUMBER_HEADER("608_numberHeader", 608), //
	TYPE_HEADER("609_typeHeader", 609), //
	LIFESPAN_HEADER("610_lifespanHeader", 610), //
	ENABLED_HEADER("611_enabledHeader", 611), //
	ADDRESS_HEADER("612_addressHeader", 612), //
	WHERE_HEADER("613_whereHeader", 613), //
	PERMANENT_LIFESPAN("614_permanentLifespan", 614), //
	TEMPORARY_LIFESPAN("615_temporaryLifespan", 615), //
	INFO_VARIABLE_FILTER("616_infoVariableFilter", 616), //
	INFO_FUNCTION_FILTER("617_infoFunctionFilter", 617), //
	INFO_CLASSES_FILTER("618_infoClassesFilter", 618), //
	UNABLE_TO_READ_PROGRAM_ADDRESS("619_unableToReadProgramAddress", 619),
	INVALID_ADDRESS_PARAMETER("620_invalidAddressParameter", 620),
	MEM_NUMBER_HEADER("621_memNumberHeader", 621),
	MEM_ENABLED_HEADER("622_memEnabledHeader", 622),
	MEM_LOW_ADDRESS_HEADER("623_memLowAddressHeader", 623),
	MEM_HIGH_ADDRESS_HEADER("624_memHighAddressHeader", 624),
	MEM_ATTRIBUTES_HEADER("625_memAttributesHeader", 625),
	MEM_DESCRIPTION_HEADER("626_memDescriptionHeader", 626),
	INVALID_FLAG("627_invalidFlag", 627),
	ONLY_FOR_VIRTUAL_MACHINE("628_onlyForVirtualMachine", 628),
	VMID_MUST_BE_GIVEN("629_vmidMustBeGiven", 629),
	SCRIPT_EXECUTION_FAILED("630_scriptExecutionFailed", 630),
	BREAKPOINT_DESCRIPTION("631_breakpointDescription", 631),
	IMAGE_NOT_LOADED("632_imageNotLoaded", 632),
	UNABLE_FIND_SOURCE("633_unableFindSource", 633),
	UNABLE_FIND_SOURCE_FALLBACK_LAST_ADDRESS("634_unableFindSourceFallbackLastAddress", 634),
	INSUFFICIENT_ARGUMENTS("635_insufficientArguments", 635),
	NO_COMMAND_GIVEN_FOR_APPLY_ALL("636_noCommandGivenForApplyAll", 636),
	UNABLE_TO_DELETE_FILE("637_unableToDeleteFile", 637),
	ON_VITRTUAL_MACHINE("638_onVitrtualMachine", 638),
	UNKNOWN("639_unknown", 639),
	TERMINATED("640_terminated", 640),
	POWERED_DOWN("641_poweredDown", 641),
	STOPPED("642_stopped", 642),
	RUNNING("643_running", 643),
	POWERED_DOWN_STATE("644_poweredDownState", 644),
	SET_PRINT_VMIDS("645_setPrintVMIDs", 645),
	HELD_IN_RESET("646_heldInReset", 646),
	HELD_IN_RESET_STATE("647_heldInResetState", 647),
	CORE_APPLY_NEEDS("648_coreApplyNeeds", 648),
	MUST_SPECIFY_FILE("649_mustSpecifyFile", 649),
	ONLY_ONE_PARAMETER_EXPECTED("650_onlyOneParameterExpected", 650),
	REGISTER_NOT_READABLE("651_registerNotReadable", 651),
	FAILED_TO_PARSE_AWATCH_POINT_SET_COMMAND("652_failedToParseAWatchPointSetCommand", 652),
	FAILED_TO_PARSE_RWATCH_POINT_SET_COMMAND("653_failedToParseRWatchPointSetCommand", 653),
	FAILED_TO_PARSE_CLEAR_COMMAND("654_failedToParseClearCommand", 654),
	CANNOT_MODIFY_INTERNAL_BREAKPOINT("655_cannotModifyInternalBreakpoint", 655),
	SOURCED_SCRIPT_FAILED("656_sourcedScriptFailed", 656),
	NO_SUCH_CONTEXT("657_noSuchContext", 657),
	UNLOADING_SYMBOLS("658_unloadingSymbols", 658),	
	FILLING_MEMORY("659_fillingMemory", 659),
	OS_PROCESS("660_osProcess", 660),
	THREAD_BREAKPOINTS_UNSUPPORTED("661_threadBreakpointsUnsupported", 661),
	CORE_BREAKPOINTS_UNSUPPORTED("662_coreBreakpointsUnsupported", 662),
	CORE("663_core", 663),
	// reverse
	REVERSE_CONTINUING_FAILED("664_reverseContinuingFailed", 664),
	CONTEXT_STATE("665_contextState", 665),
	UNABLE_GET_ADDRESS_RANGE("666_unableGetAddressRange", 666),
	VALUE_NOT_AVAILABLE("667_valueNotAvailable", 667),
	CANNOT_HANDLE_SIGNAL("668_cannotHandleSignal", 668),
	SKIPPED("669_skipped", 669),
	CANNOT_CHANGE_SKIP_MODE("670_cannotChangeSkipMode", 670),
	BREAKPOINT_WILL_BE_SKIPPED("671_breakpointWillBeSkipped", 671),
	WATCHPOINT_WILL_BE_SKIPPED("672_watchpointWillBeSkipped", 672),
	CANNOT_FILL_TYPE("673_cannotFillType", 673),
	CLUSTER_NAME("674_clusterName", 674),
	THREAD_GROUP_ID("675_threadGroupID", 675),
	FILL_SIZE_DOES_NOT_MATCH_AGGREGATE_ELEMENT_SIZE("676_fillSizeDoesNotMatchAggregateElementSize", 676),
	AGGREGATE_TYPES_DO_NOT_MATCH("677_aggregateTypesDoNotMatch", 677),
	AGGREGATES_MUST_CONTAIN_FUNDAMENTAL_TYPES("678_aggregatesMustContainFundamentalTypes", 678),
	CANNOT_FILL_ZERO_LENGTH_VALUE("679_cannotFillZeroLengthValue", 679),
	EXECUTION_STOPPED_AT_BREAKPOINT_DUE_TO_BREAKPOINT_AT_ADDRESS("680_executionStoppedAtBreakpointDueToBreakpointAtAddress", 680),
	EXECUTION_STOPPED_AT_BREAKPOINT_NUM_DUE_TO_BREAKPOINT_AT_ADDRESS("681_executionStoppedAtBreakpointNumDueToBreakpointAtAddress", 681),
	NO_ENTRY_POINT_ASSUMING_ZERO("682_noEntryPointAssumingZero", 682), //
	PAUSED_STATE("683_pausedState", 683), //
	PAUSED("684_paused", 684), //
	FAILED_SYMBOL_LOAD("685_failedSymbolLoad", 685), //
	FAILED_TO_PARSE_OVERRIDE_PARAMETER("686_failedToParseOverrideParameter", 686), //
	REGIONS_LABEL("687_regionsLabel", 687), //
	PARAMETERS_LABEL("688_parametersLabel", 688), //
	NO_FLASH_DEVICES("689_noFlashDevices", 689), //
	LOADING_CODE_SUB_TASK("690_loadingCodeSubTask", 690), //
	LOADING_SYMBOLS_SUB_TASK("691_loadingSymbolsSubTask", 691), //
	FLASH_TARGET_STATE_LOST("692_flashTargetStateLost", 692), //
	FLASH_TARGET_STATE_RETAINED("693_flashTargetStateRetained", 693), //
	FLASH_TARGET_STATE_RESET("694_flashTargetStateReset", 694), //
	FLASH_TARGET_STATE_NEEDS_RESTART("695_flashTargetStateNeedsRestart", 695), //
	FLASH_LOAD_COMPLETE("696_flashLoadComplete", 696), //
	BREAK_OPTION_PARAMETER_REQUIRED("697_breakOptionParameterRequired", 697), //
	DUMMY_OPTION_VALUE("698_dummyOptionValue", 698), //
	FLASH_COMPLETE("699_flashComplete", 699), //
	FLASH_CANCELLED("700_flashCancelled", 700), //
	FLASH_FAILED("701_flashFailed", 701), //
	INFO_FRAME_LOCALS_NO_FRAME("702_infoFrameLocalsNoFrame", 702), //
	NO_HELP_PARAMETERS_SPECIFIED("703_noHelpParametersSpecified", 703), //
	INTERPRETER_NOT_INITIALISED("704_interpreterNotInitialised", 704), //
	/**
	 * Shares code 704 with INTERPRETER_NOT_INITIALISED.
	 */
	CANNOT_DOCUMENT_BUILTIN("704_cannotDocumentBuiltin", 704), //
	ERROR_IN_EXTERNAL_COMMAND("705_errorInExternalCommand", 705), //
	NO_COMMAND_NAME_SPECIFIED("706_noCommandNameSpecified", 706), //
	CANNOT_ADD_SUB_COMMAND_TO_LEAF_COMMAND("707_cannotAddSubCommandToLeafCommand", 707), //
	REDEFINING_COMMAND_GROUP("708_redefiningCommandGroup", 708), //
	INVALID_COMMAND_COMPONENT("709_invalidCommandComponent", 709), //
	BP_CAPABILITIES("710_bpCapabilities", 710), //
	BP_THREAD_CAP_DESCRIPTION("711_bpThreadCapDescription", 711), //
	BP_CONDITION_CAP_DESCRIPTION("712_bpConditionCapDescription", 712), //
	BP_CORE_CAP_DESCRIPTION("713_bpCoreCapDescription", 713), //
	BP_VMID_CAP_DESCRIPTION("714_bpVmidCapDescription", 714), //
	WATCHPOINT_CAPABILITIES("715_watchpointCapabilities", 715), //
	CANNOT_READ_DATA_TABLE("716_cannotReadDataTable", 716), //
	DATA_MODEL_HELP("717_dataModelHelp", 717), //
	DATA_TABLE_HELP("718_dataTableHelp", 718), //
	LOG_CONFIG_FAILED("719_logConfigFailed", 719), //
	FLASH_PROGRAM_FAILED("720_flashProgramFailed", 720), //
	CAN_ONLY_INITIALISE_DEBUGGER_VAR_WITH_AN_ASSIGN("721_canOnlyInitialiseDebuggerVarWithAnAssign", 721), //
	/**
	 * The semicolon here closes the constant list, so a new constant added after this one needs
	 * the semicolon moved, with this line ending in a comma instead.
	 */
	ENTRY_POINT_NOT_SET("722_entryPointNotSet", 722); //

	/**
	 * Loaded once for Locale.ROOT, so it resolves to the base bundle whatever the default locale
	 * is; it is final, and getEnglishValue always reads it.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH;

	/**
	 * Non-final so that refreshLocalized can replace it; getLocalisedValue reads whichever bundle
	 * was assigned most recently.
	 */
	private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;

	/**
	 * Java constructs all enum constants before this block runs, and the constructor only stores a
	 * key and a code, so no constant needs the bundles to exist while it is being built.
	 */
	static
	{
		// If the base bundle cannot be found, getBundle throws MissingResourceException, class
		// initialisation fails with ExceptionInInitializerError, and later uses of any constant
		// fail with NoClassDefFoundError.
		RESOURCE_BUNDLE_ENGLISH = ResourceBundle
				.getBundle("com/belbelio/debug/interpreter/ds/messages", Locale.ROOT); //$NON-NLS-1$

		// Touches the layer singleton during class initialisation, after the English bundle is
		// loaded and before the localised one is first fetched; its return value is discarded.
		DSInterpreterLayer.getInstance();

		// Gives RESOURCE_BUNDLE_LOCALISED its first value, so getLocalisedValue never sees an
		// unassigned field once the class has initialised.
		refreshLocalized();
	}

	/**
	 * Re-fetches the bundle for the current default locale. Calling it after Locale.setDefault
	 * switches later getLocalisedValue results to the new language, while English output is
	 * unaffected. ResourceBundle caches bundles, so a repeated call with an unchanged locale
	 * returns the same bundle.
	 */
	public static void refreshLocalized()
	{
		RESOURCE_BUNDLE_LOCALISED = ResourceBundle
				.getBundle("com/belbelio/debug/interpreter/ds/messages"); //$NON-NLS-1$
	}

	/**
	 * Resource-bundle key used verbatim by both bundles; it is the only link between a constant
	 * and its text.
	 */
	private final String key;
	/**
	 * Numeric identifier exposed through getCode; some values are shared by two constants, so it
	 * is not a unique lookup key.
	 */
	private final int code;

	/**
	 * Stores the pair and nothing else; it does no lookup, so a key missing from a bundle only
	 * shows up when that constant's text is requested.
	 */
	private Messages(String key, int code)
	{
		this.key = key;
		this.code = code;
	}

	/**
	 * Returns the number given at construction; it does not parse the key's prefix, although the
	 * two agree for the entries here.
	 */
	public int getCode()
	{
		return code;
	}

	/**
	 * Renders the message in English using the root bundle and the English locale for number and
	 * date formats, whatever the default locale is.
	 */
	@Override
	public String getEnglishValue(Object... args)
	{
		// getString throws MissingResourceException if the root bundle has no entry for this key.
		String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
		// Runs before formatting so that a translated placeholder such as "{file:0}" reaches
		// MessageFormat as "{0}" rather than being rejected as an invalid argument index.
		englishMessage = removeParameterNames(englishMessage);
		// Nested messages in the arguments become English strings here, so the whole output stays
		// in one language; the false flag selects the English branch.
		args = removeNesting(args, false);
		// With no arguments (a null array or an empty one), the pattern is returned without going
		// through MessageFormat, so doubled apostrophes and "{0}" stay literal. For example,
		// "Can''t" comes back unchanged, whereas with any argument MessageFormat would render it
		// as "Can't".
		return (args != null && args.length > 0) ? new MessageFormat(
				englishMessage, Locale.ENGLISH).format(args) : englishMessage;
	}

	/**
	 * Same pipeline as getEnglishValue, but it reads the default-locale bundle and resolves nested
	 * messages to their localised text.
	 */
	@Override
	public String getLocalisedValue(@Nullable Object... args)
	{
		// Reads the field at call time, so the result reflects the latest refreshLocalized; an
		// absent key throws MissingResourceException.
		String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
		localMessage = removeParameterNames(localMessage);
		// The true flag makes nested messages render through their own getLocalisedValue, matching
		// the language of this message.
		args = removeNesting(args, true);
		// The static MessageFormat.format uses the default format locale, so numbers and dates
		// follow the user's locale. Here too, no arguments means the raw pattern is returned
		// unformatted.
		return (args != null && args.length > 0) ? MessageFormat
				.format(localMessage, args) : localMessage;
	}

	/**
	 * Replaces each argument that is itself a message with its rendered text, in English or
	 * localised form according to localise. Plain arguments are left as they are. A null array is
	 * returned as null, and an array with no message arguments is returned as the same instance.
	 * Example: {"x", Messages.ON} becomes a new array {"x", ON's text}, and the caller's array
	 * still holds Messages.ON.
	 */
	private static Object[] removeNesting(@Nullable Object[] args,
			boolean localise)
	{
		// Varargs callers can pass an explicit null array; the callers test for null afterwards,
		// so returning it unchanged is enough.
		if (args != null)
		{
			// Copy-on-write flag: the array is copied at most once, on the first nested message
			// found, so later replacements go into that same copy.
			boolean isCopy = false;
			for (int i = 0; i < args.length; i++)
			{
				Object element = args[i];
				// Only these two interfaces are expanded; any other object is left for
				// MessageFormat to convert with its own formatting rules.
				if (element instanceof IFormattedMessage
						|| element instanceof IMessage)
				{
					if (!isCopy)
					{
						isCopy = true;
						// Copying before the first write keeps the caller's array unmodified,
						// which matters when the same args array is rendered both in English and
						// localised.
						args = Arrays.copyOf(args, args.length);
					}
					// Tested first, so an object implementing both interfaces is rendered through
					// IFormattedMessage, which uses the arguments it already carries.
					if (element instanceof IFormattedMessage)
					{
						if (localise)
						{
							args[i] = ((IFormattedMessage) element)
									.getLocalisedValue();
						}
						else
						{
							args[i] = ((IFormattedMessage) element)
									.getEnglishValue();
						}
					}
					else
					{
						if (localise)
						{
							// Called with no arguments, so a nested plain message is rendered from
							// its bare pattern; for a constant of this enum that means no
							// MessageFormat pass.
							args[i] = ((IMessage) element)
									.getLocalisedValue();
						}
						else
						{
							args[i] = ((IMessage) element).getEnglishValue();
						}
					}
				}
			}
			// Returns either the original array or the single copy holding the expanded texts.
			return args;
		}
		return args;
	}

	/**
	 * Turns named placeholders of the form "{name:index}" into "{index}" by dropping everything
	 * from just after the brace up to and including the first colon. Trace "Open {file:0} now":
	 * the '{' is kept, a ':' is found before the next '}', so "file" and ':' are dropped, then
	 * "0}" is kept, giving "Open {0} now". Placeholders without a colon, such as "{0,number}",
	 * pass through unchanged.
	 */
	private static String removeParameterNames(String message)
	{
		// A message with no opening brace cannot hold a placeholder, so it is returned as the same
		// string without building a copy.
		if (message.indexOf('{') < 0)
		{
			return message;
		}
		StringBuilder builder = new StringBuilder();

		// sometimes the translations contain parameter names. But
		// MessageFormat treats these as arguments to formatting.
		boolean strip = false;
        // True only for the character right after an odd apostrophe: every character except an
        // apostrophe resets it, so it guards just a '{' that immediately follows a quote, which
        // MessageFormat treats as literal text.
        boolean quoted = false;
		for (int i = 0; i < message.length(); i++)
		{
			char current = message.charAt(i);

			switch(current)
			{
				// The brace itself is always kept; only the text between it and the colon may be
				// dropped.
				case '{':
					builder.append(current);
					if(!quoted)
					{
						// If there is no later '}', end is -1 and the colon test below fails, so
						// an unclosed brace never starts stripping.
						int end = message.indexOf('}', i);
						// The colon search starts at this brace, so a found colon lies after it
						// and the greater-than-zero test only rules out the not-found case; a
						// colon beyond the closing brace is excluded by the second comparison.
						int colon = message.indexOf(':', i);
						if (colon > 0 && colon < end)
						{
							// this is a named parameter, skip up to and including the colon
							strip = true;
						}
					}
					// Resets the quote state so that only the brace directly after an apostrophe
					// is treated as quoted.
					quoted = false;
					break;
				// The first colon after a named placeholder ends stripping and is dropped itself;
				// a colon met while not stripping, such as one in ordinary text, is copied.
				case ':':
					if (!strip)
					{
						builder.append(current);
					}
					strip = false;
					quoted = false;
					break;
				// Apostrophes are always copied so MessageFormat still sees its quoting. Two in a
				// row toggle the flag back off, so "''{a:0}" still has its name stripped, while
				// "'{a:0}" does not.
				case '\'':
					builder.append(current);
					if(quoted)
					{
						quoted = false;
					}
					else
					{
						quoted = true;
					}
					break;
				// Name characters are dropped while stripping is on; everything else is copied,
				// and any such character clears the quote state.
				default:
				{
					if (!strip)
					{
						builder.append(current);
					}
					quoted = false;
					break;
				}
			}
		}
		// The result has the same text as the input apart from the dropped name prefixes, ready to
		// be used as a MessageFormat pattern.
		return builder.toString();
	}

	/**
	 * Defers rendering: returns a FormattedMessage holding this constant and the given arguments,
	 * so the choice between English and localised text can be made later by whoever holds the
	 * result.
	 */
	@Override
	public IFormattedMessage format(Object... args)
	{
		return new FormattedMessage(this, args);
	}

	/**
	 * Fetches the interpreter layer singleton on each call rather than caching it in a field.
	 */
	public ILayer getLayer()
	{
		return DSInterpreterLayer.getInstance();
	}


}
