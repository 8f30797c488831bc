/*
 * Supplies the numbered messages of this debug/trace layer: each constant pairs a resource-bundle
 * key with an integer code and resolves to text from one of two bundles. The static initializer
 * loads an English bundle pinned to the root locale and a second bundle for the JVM default
 * locale, which refreshLocalized can reload later. getEnglishValue and getLocalisedValue follow
 * one path: fetch the pattern by key, strip "{name:index}" labels down to "{index}", replace any
 * nested message arguments with their text, then run MessageFormat only when arguments remain.
 * format wraps a constant and its arguments in a FormattedMessage, and getLayer reports the layer
 * singleton that owns these messages.
 */
package com.belbelio.debug.dtsl.impl;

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
 * Each constant is an IMessage whose text lives in the "messages" bundle family under its key, so
 * adding a constant also needs a matching entry in the base properties bundle, or getString throws
 * MissingResourceException at lookup time rather than at class load.
 */
public enum Messages implements IMessage
{
    /**
     * Keys follow the pattern three-digit number, underscore, name, and the code argument repeats
     * that number as an int, so CONNECTION_FAILED is looked up as "001_connectionFailed" and
     * reports code 1.
     */
    CONNECTION_FAILED("001_connectionFailed", 1),
    TRACE_CAPTURE_ACTIVE("002_traceCaptureActive", 2),
    CAPTURE_START_FAILED("003_captureStartFailed", 3),
    GET_DATA_FAILED("004_getDataFailed", 4),
    INVALID_PORT_WIDTH("005_invalidPortWidth", 5),
    UNSUPPORTED_PORT_WIDTH("006_unsupportedPortWidth", 6),
    TRACE_SOURCE_START_FAIL("007_traceSourceStartFail", 7),
    TRACE_SOURCE_STOP_FAIL("008_traceSourceStopFail", 8),
    CANNOT_FIND_DEVICE("009_cannotFindDevice", 9),
    NO_CONNECTION("010_noConnection", 10),
    CONFIGURATION_NOT_SPECFIED("011_configurationNotSpecfied", 11),
    UNKNOWN_CONFIGURATION("012_unknownConfiguration", 12),
    ALREADY_CONNECTED("013_alreadyConnected", 13),
    CAPTURE_ALREADY_STARTED("014_captureAlreadyStarted", 14),
    TRIGGER_SET_FAILED("015_triggerSetFailed", 15),
    TRIGGER_CLEAR_FAILED("016_triggerClearFailed", 16),
    RDDI_CONNECTION_RETARGET_FAILED("017_rddiConnectionRetargetFailed", 17),
    TPIU_DISABLE_FAILED("018_tpiuDisableFailed", 18),
    INVALID_TRACE_STREAM_ID("019_invalidTraceStreamId", 19),
    FUNNEL_CONFIGURATION_FAILED("020_funnelConfigurationFailed", 20),
    INVALID_TRACE_FUNNEL_PORT("021_invalidTraceFunnelPort", 21),
    CONFIGURATION_SCRIPT_NOT_SPECFIED("022_configurationScriptNotSpecfied", 22),
    SCRIPT_FAILED("023_scriptFailed", 23),
    CONFIGURATION_FAILED("024_configurationFailed", 24),
    SCRIPT_NOT_FILE("025_scriptNotFile", 25),
    NO_SUCH_CONFIGURATION("026_noSuchConfiguration", 26),
    SCRIPT_SYNTAX_ERROR("027_scriptSyntaxError", 27),
    TPIU_NOT_SUPPORTED("028_tpiuNotSupported", 28),
    INVALID_CAPTURE_SIZE("029_invalidCaptureSize", 29),
    TRACE_CAPTURE_ALREADY_CONNECTED("030_traceCaptureAlreadyConnected", 30),
    DATA_READ_TIMEOUT("031_dataReadTimeout", 31),
    STATUS_EVENT_TIMEOUT("032_statusEventTimeout", 32),
    REGISTER_READ_FAILED("033_registerReadFailed", 33),
    REGISTER_WRITE_FAILED("034_registerWriteFailed", 34),
    TRACE_MODE_NOT_SET("035_traceModeNotSet", 35),
    PORT_WIDTH_NOT_SET("036_portWidthNotSet", 36),
    ETB_FORMATTER_MODE_NOT_SET("037_etbFormatterModeNotSet", 37),
    DSTREAM_CONFIG_CHANGE_OPEN_CONNECTION("038_dstreamConfigChangeOpenConnection", 38),
    ETB_CONFIG_CHANGE_OPEN_CONNECTION("039_etbConfigChangeOpenConnection", 39),
    DSTREAM_DATA_FAILURE("040_dstreamDataFailure", 40),
    /**
     * Codes are sparse (40 is followed by 50 here), so the ordinal of a constant and its code
     * differ and neither can be derived from the other.
     */
    FAILED_TO_STOP_FORMATTER("050_failedToStopFormatter", 50),
    FAILED_TO_COMPLETE_MANUAL_FLUSH("051_failedToCompleteManualFlush", 51),
    UNSUPPORTED_PORT_SIZE("052_unsupportedPortSize", 52),
    CANT_GET_SUPPORTED_PORT_SIZES("053_cantGetSupportedPortSizes", 53),
    CANT_SET_PORT_SIZE("054_cantSetPortSize", 54),
    NO_PORT_SIZE("055_noPortSize", 55),
    NO_MODE("056_noMode", 56),
    FAILED_TO_START_FORMATTER("057_failedToStartFormatter", 57),
    START_BEFORE_CONNECT("058_startBeforeConnect", 58),
    STOP_BEFORE_CONNECT("059_stopBeforeConnect", 59),
    RANGE_SET_FAILED("060_rangeSetFailed", 60),
    RANGE_CLEAR_FAILED("061_rangeClearFailed", 61),
    RANGE_INDEX_FAILED("062_rangeIndexFailed", 62),
    FIRMWARE_VERSION_PARSE_FAILED("063_firmwareVersionParseFailed", 63),
    OBSOLETE_FIRMWARE("064_obsoleteFirmware", 64),
    DUPLICATE_TRACE_SOURCE_ID("065_duplicateTraceSourceID", 65),
    DUPLICATE_TRACE_SOURCE_NAME("066_duplicateTraceSourceName", 66),
    CONFIGURATION_ALREADY_CONNECTED("067_configurationAlreadyConnected", 67),
    CONNECTION_KEY_NOT_SPECIFIED("068_connectionKeyNotSpecified", 68),
    RDDI_CONNECTION_CONFIG_FAILED("069_rddiConnectionConfigFailed", 69),
    RDDI_LOAD_FAILED("070_rddiLoadFailed", 70),
    ENABLE_LOGGING_FAILED("071_enableLoggingFailed", 71),
    UNKNOWN_DEVICE_BAD_FIRMWARE("072_unknownDeviceBadFirmware", 72),
    LICENSE_WARNING("073_licenseWarning", 73),
    DEBUG_CALLBACK_FAILED("074_debugCallbackFailed", 74),
    FAILED_TO_STOP_EVENT_THREAD("075_failedToStopEventThread", 75),
    DISCONNECTION_ERROR("076_disconnectionError", 76),
    ROOT_CONNECTION_FAILED("077_rootConnectionFailed", 77),
    CONFIGURATION_CONNECTION_FAILED("078_configurationConnectionFailed", 78),
    ADDRESS_NOT_SPECIFIED("079_addressNotSpecified", 79),
    EXISTING_CONFIGURATION_DIFFERS("080_existingConfigurationDiffers", 80),
    PROPERTIES_NOT_SPECIFIED("081_propertiesNotSpecified", 81),
    READ_STILL_ACTIVE("082_readStillActive", 82),
    RVC_NOT_FOUND("083_rvcNotFound", 83),
    PRE_DISCONNECT_FAILED("084_preDisconnectFailed", 84),
    DUPLICATE_TRACE_CAPTURE_NAME("085_duplicateTraceCaptureName", 85),
    DUPLICATE_DEVICE_NAME("086_duplicateDeviceName", 86),
    TRIGGER_NOT_SET("087_triggerNotSet", 87),
    CAPTURE_STOP_FAILED("088_captureStopFailed", 88),
    SCRIPT_NOT_READABLE("089_scriptNotReadable", 89),
    SCRIPT_RUNTIME_ERROR("090_scriptRuntimeError", 90),
    FAILED_TO_ENABLE_SMPMODE("091_failedToEnableSMPMode", 91),
    PLEASE_WAIT_FOR_DISCONNECT("092_pleaseWaitForDisconnect", 92),
    INVALID_CTITRIGGER("093_invalidCTITrigger", 93),
    INVALID_CTICHANNEL("094_invalidCTIChannel", 94),
    CTI_CONFIGURATION_FAILED("095_ctiConfigurationFailed", 95),
    /**
     * Another gap in the numbering, from 95 to 99; getCode returns the stored number, never the
     * position in the enum.
     */
    CAPABILITIES_FAILED("099_capabilitiesFailed", 99),
    CONTEXT_IDS_NOT_SUPPORTED("100_contextIDsNotSupported", 100),
    FAILED_TO_CONFIGURE_CTISYNCH_START("101_failedToConfigureCTISynchStart", 101),
    FAILED_TO_CONFIGURE_DEVICE_SYNCH_START("102_failedToConfigureDeviceSynchStart", 102),
    FAILED_TO_GET_CTICAPABILITIES("103_failedToGetCTICapabilities", 103),
    CTI_NOT_CONNECTED("104_ctiNotConnected", 104),
    VIRTUALIZATION_EXTENSIONS_NOT_SUPPORTED("110_virtualizationExtensionsNotSupported", 110),
    TIMESTAMPING_NOT_SUPPORTED("111_timestampingNotSupported", 111),
    TMC_IS_NOT_ETB("112_tmcIsNotETB", 112),
    TMC_WRONG_CONFIGURATION("113_tmcWrongConfiguration", 113),
    TMC_MODE_NOT_SET("114_tmcModeNotSet", 114),
    TMC_INVALID_MODE("115_tmcInvalidMode", 115),
    TMC_HWFIFO_START_FAILED_NOT_READY("116_tmcHWFifoStartFailedNotReady", 116),
    TMC_HWFIFO_STOP_FAILED_NOT_READY("117_tmcHWFifoStopFailedNotReady", 117),
    CONFIGURATION_KEY_NOT_FOUND("118_configurationKeyNotFound", 118),
    TMC_INVALID_BUFFER_SIZE("119_tmcInvalidBufferSize", 119),
    TMC_INVALID_MEMORY_WIDTH("120_tmcInvalidMemoryWidth", 120),
    TMC_ETR_UNCONFIGURED("121_tmcEtrUnconfigured", 121),
    DEVICE_CONFIGURATION_FAILED("122_deviceConfigurationFailed", 122),
    CYCLE_ACCURATE_NOT_SUPPORTED("123_cycleAccurateNotSupported", 123),
    INSUFFICIENT_FREE_COMPARATORS("124_insufficientFreeComparators", 124),
    ADDING_TRACE_SOURCES_NOT_ALLOWED("125_addingTraceSourcesNotAllowed", 125),
    BBB_SRAMWIDTH_NOT_SET("126_bbbSRAMWidthNotSet", 126),
    BBB_INVALID_SRAMWIDTH("127_bbbInvalidSRAMWidth", 127),
    TRIGGERS_NOT_SUPPORTED("128_triggersNotSupported", 128),
    STARTS_NOT_SUPPORTED("129_startsNotSupported", 129),
    STOPS_NOT_SUPPORTED("130_stopsNotSupported", 130),
    RANGES_NOT_SUPPORTED("131_rangesNotSupported", 131),
    PFT_DISPLAY_NAME("132_pftDisplayName", 132),
    ETM_DISPLAY_NAME("133_etmDisplayName", 133),
    ITM_DISPLAY_NAME("134_itmDisplayName", 134),
    STM_DISPLAY_NAME("135_stmDisplayName", 135),
    BBB_DISPLAY_NAME("136_bbbDisplayName", 136),
    FAILED_OPERATION_ON_TARGET("137_failedOperationOnTarget", 137),
    INVALID_AP("138_invalidAP", 138),
    DAP_POWER_UP_FAILED("139_dapPowerUpFailed", 139),
    DAP_MEM_READ_FAILED("140_dapMemReadFailed", 140),
    DAP_MEM_WRITE_FAILED("141_dapMemWriteFailed", 141),
    DAP_MEM_READ_LIST_FAILED("142_dapMemReadListFailed", 142),
    DAP_MEM_DOWNLOAD_FAILED("143_dapMemDownloadFailed", 143),
    DAP_MEM_DOWNLOAD_END_FAILED("144_dapMemDownloadEndFailed", 144),
    DAP_MEM_FILL_FAILED("145_dapMemFillFailed", 145),
    DAP_MEM_COPY_FAILED("146_dapMemCopyFailed", 146),
    MULTI_DOWNLOAD_ERROR("147_multiDownloadError", 147),
    OBSOLETE_VSTREAM("148_obsoleteVstream", 148),
    TMC_SCATTER_GATHER_MAX_CAPTURE_SIZE_ERROR("149_tmcScatterGatherMaxCaptureSizeError", 149),
    INVALID_SCATTER_GATHER_TABLE_ENTRY("150_invalidScatterGatherTableEntry", 150),
    MISSING_END_OF_SCATTER_GATHER_TABLE("151_missingEndOfScatterGatherTable", 151),
    FAILED_TO_CLEAR_OS_LOCK("152_failedToClearOsLock", 152),
    FAILED_TO_DISABLE_SMPMODE("153_failedToDisableSMPMode", 153),
    BAD_CLUSTER_SPECIFICATION("154_badClusterSpecification", 154),
    INVALID_CONFIGURATION_OPTION_VALUE("155_invalidConfigurationOptionValue", 155),
    INCOMPATIBLE_CONFIGURATION_OPTION("156_incompatibleConfigurationOption", 156),
    UNKNOWN_CONFIGURATION_OPTION("157_unknownConfigurationOption", 157),
    FAILED_TO_SET_CONFIGURATION_OPTION("158_failedToSetConfigurationOption", 158),
    CONTEXT_IDS_NOT32BIT("160_contextIdsNot32Bit", 160),
    INVALID_CONFIGURATION_OPTIONS_LIST("161_invalidConfigurationOptionsList", 161),
    INVALID_CONFIGURATION_OPTIONS_ELEMENT("162_invalidConfigurationOptionsElement", 162),
    CYCLE_ACCURATE_NAME("163_cycleAccurateName", 163),
    CYCLE_ACCURATE_DESC("164_cycleAccurateDesc", 164),
    TIMESTAMPING_NAME("165_timestampingName", 165),
    TIMESTAMPING_DESC("166_timestampingDesc", 166),
    CONFIGURATION_PROPERTIES_ERROR("167_configurationPropertiesError", 167),
    CONFIGURATION_OPTIONS_FILE_ERROR("168_configurationOptionsFileError", 168),
    EXISTING_CONFIGURATION_OPTIONS_DIFFER("170_existingConfigurationOptionsDiffer", 170),
    DATA_TRACE_NOT_SUPPORTED("171_dataTraceNotSupported", 171),
    DATA_ADDR_TRACE_NOT_SUPPORTED("172_dataAddrTraceNotSupported", 172),
    DATA_VALUE_TRACE_NOT_SUPPORTED("173_dataValueTraceNotSupported", 173),
    DATA_TRACE_OPTION_NAME("174_dataTraceOptionName", 174),
    DATA_TRACE_OPTION_DESC("175_dataTraceOptionDesc", 175),
    DATA_TRACE_ADDRESS_OPTION_NAME("176_dataTraceAddressOptionName", 176),
    DATA_TRACE_ADDRESS_OPTION_DESC("177_dataTraceAddressOptionDesc", 177),
    DATA_TRACE_VALUE_OPTION_NAME("178_dataTraceValueOptionName", 178),
    DATA_TRACE_VALUE_OPTION_DESC("179_dataTraceValueOptionDesc", 179),
    CTI_SYNCH_NOT_SUPPORTED("180_ctiSynchNotSupported", 180),
    CTI_NOT_FOUND("181_ctiNotFound", 181),
    PASS_COUNT_NOT_SUPPORTED("182_passCountNotSupported", 182),
    UNKNOWN_BREAKPOINT_ID("183_unknownBreakpointID", 183),
    UNKNOWN_BREAKPOINT_LINK_TARGET("184_unknownBreakpointLinkTarget", 184),
    DATA_ONLY_MODE_NOT_SUPPORTED("185_dataOnlyModeNotSupported", 185),
    DATA_ONLY_TRACE_OPTION_NAME("186_dataOnlyTraceOptionName", 186),
    DATA_ONLY_TRACE_OPTION_DESC("187_dataOnlyTraceOptionDesc", 187),
    OUT_OF_ETMRESOURCE("188_outOfETMResource", 188),
    UNKNOWN_REGISTER("189_unknownRegister", 189),
    INVALID_STREAM_ID_FOR_DATA("190_invalidStreamIdForData", 190),
    DSTREAM_CONFIGURATION_FAILED("191_dstreamConfigurationFailed", 191),
    INVALID_PROT_BITS("192_invalidProtBits", 192),
    DISCONNECT_FAILED("193_disconnectFailed", 193),
    INVALID_OPTION_TYPE_FOR_TRACE_CAPTURE("194_invalidOptionTypeForTraceCapture", 194),
    WARN_DUPLICATE_TRACE_SOURCE_NAME("195_warnDuplicateTraceSourceName", 195),
    WARN_DUPLICATE_DEVICE_TRACE_SOURCE("196_warnDuplicateDeviceTraceSource", 196),
    INVALID_BUS_WIDTH("197_invalidBusWidth", 197),
    MISMATCH_ITMSTREAM_ID("198_mismatchITMStreamID", 198),
    FAILED_TO_LOCK_ITM("199_failedToLockITM", 199),
    TRACE_DEVICE_DOES_NOT_SUPPORT_START_STOP("200_traceDeviceDoesNotSupportStartStop", 200),
    PROC_BREAK_NOT_SET_ON_CORE("201_procBreakNotSetOnCore", 201),
    HARDWARE_BREAK_NOT_SET_ON_CORE("202_hardwareBreakNotSetOnCore", 202),
    PROC_BREAK_NOT_CLEARED_ON_CORE("203_procBreakNotClearedOnCore", 203),
    HARDWARE_BREAK_NOT_CLEARED_ON_CORE("204_hardwareBreakNotClearedOnCore", 204),
    AXI_BAD_PARAMETER("206_axi_bad_parameter", 206),
    AXI_BAD_VALUE_RANGE("207_axi_bad_value_range", 207),
    BAD_FILTER("208_bad_filter", 208),
    HPROT_PARAMETER_USAGE("209_hprot_parameter_usage", 209),
    MEMAP_MEM_READ_FAILED("210_memapMemReadFailed", 210),
    MEMAP_MEM_WRITE_FAILED("211_memapMemWriteFailed", 211),
    MEMAP_MEM_READ_LIST_FAILED("212_memapMemReadListFailed", 212),
    MEMAP_MEM_DOWNLOAD_FAILED("213_memapMemDownloadFailed", 213),
    MEMAP_MEM_DOWNLOAD_END_FAILED("214_memapMemDownloadEndFailed", 214),
    MEMAP_MEM_FILL_FAILED("215_memapMemFillFailed", 215),
    ONLY_ONE_SOURCE("216_only_one_source", 216),
    NO_SOURCES("217_no_sources", 217),
    UNSUPPORTED_TRACE_FORMAT("218_unsupportedTraceFormat", 218),
    PIPELINE_NO_DATA_SINKS("219_pipelineNoDataSinks", 219),
    PIPELINE_NO_START("220_pipelineNoStart", 220),
    NOT_SUPPORTED("221_notSupported", 221),
    INCORRECT_VALUE("222_incorrectValue", 222),
    FILE_NOT_FOUND("223_fileNotFound", 223),
    FILE_CANNOT_BE_READ("224_fileCannotBeRead", 224),
    FAILED_TO_WRITE_METADATA("225_failedToWriteMetadata", 225),
    FAILED_TO_WRITE_METADATA_NOT_DIR("226_failedToWriteMetadataNotDir", 226),  // the directory we were about to write to isn't a directory
    FAILED_TO_WRITE_METADATA_NOT_WRITABLE("227_failedToWriteMetadataNotWritable", 227),  // the file we were about to write to isn't writable
    FAILED_TO_READ_METADATA_NOT_EXIST("228_failedToReadMetadataNotExist", 228),
    FAILED_TO_READ_METADATA_CONTENTS("229_failedToReadMetadataContents", 229),
    FAILED_TO_READ_METADATA_TRACE("230_failedToReadMetadataTrace", 230),
    OPEN_PASSIVE_CONN_FAILED("231_openPassiveConnFailed", 231),
    START_CHAN_FAILED("232_StartChanFailed", 232),
    STOP_CHAN_FAILED("233_StopChanFailed", 233),
    STREAM_ID_MUST_BE_AN_INTEGER("234_streamIdMustBeAnInteger", 234),
    TRACE_DUMP_READ_ME("235_traceDumpReadMe", 235),
    PARAMETERS_NOT_SUPPORTED("236_parameters_not_supported", 236),
    STANDARD_PARAM_USAGE("237_standard_param_usage", 237),
    STANDARD_PARAM_USAGE_DETAIL("238_standard_param_usage_detail", 238),
    INVALID_CACHE_CONFIG("239_invalid_cache_config", 239),
    DUPLICATE_RAM("240_duplicateRAM", 240),
    MEMORY_OUT_OF_BOUNDS("241_memoryOutOfBounds", 241),
    RAM_SPACE_DISABLED("242_RAM_space_disabled", 242),
    CANNOT_SEE_TRACE_SOURCE("250_cannotSeeTraceSource", 250),
    NO_MAP_TO_TRACE_SINK_FROM_SOURCE("251_noMapToTraceSinkFromSource", 251),
    TRACE_SOURCE_INACCESSIBLE_FOR_DEVICE("252_traceSourceInaccessibleForDevice", 252),
    DIFFERENT_TRACE_SOURCE_ACCESSED_BY_ID_VS_NAME("253_differentTraceSourceAccessedByIdVsName", 253),
    TRACE_SOURCE_ACCESSIBLE_BY_ID_NOT_NAME("254_traceSourceAccessibleByIdNotName", 254),
    DAP_POWER_DOWN_FAILED("255_dapPowerDownFailed", 255),
    COMPONENT_POWERED_DOWN("256_componentPoweredDown", 256),
    CACHE_READ_FAILED("257_cacheReadFailed", 257),
    CACHE_DEBUG_MODE_READ_FAILED("258_cacheDebugModeReadFailed", 258),
    FAST_MODELS_TRACE_RECORD_PARSE_FAILURE("259_fastModelsTraceRecordParseFailure", 259),
    AXI_PROT_DESC("260_AXI_ProtDesc", 260),
    AXI_CACHE_DESC("261_AXI_CacheDesc", 261),
    AXI_DOMAIN_DESC("262_AXI_DomainDesc", 262),
    AXI_ACE_DESC("263_AXI_ACE_Desc", 263),
    AXI_MODE_DESC("264_AXI_ModeDesc", 264),
    REPLICATOR_CONFIGURATION_FAILED("265_ReplicatorConfigurationFailed", 265),
    INVALID_REPLICATOR_PORT("266_InvalidReplicatorPort", 266),
    /* Trace cache error codes */
    UNABLE_TO_CREATE_TRACE_CACHE_FILE("267_unableToCreateTraceCacheFile", 267),
    UNABLE_TO_CREATE_TRACE_CACHE_DIRECTORY("268_unableToCreateTraceCacheDirectory", 268),
    TRACE_CACHE_BAD_SIZES("269_traceCacheBadSizes", 269),
    UNABLE_TO_READ_FROM_TRACE_CACHE_FILE("270_unableToReadFromTraceCacheFile", 270),
    UNABLE_TO_WRITE_TO_TRACE_CACHE_FILE("271_unableToWriteToTraceCacheFile", 271),
    TRACE_CACHE_READS_OUT_OF_RANGE("272_traceCacheReadsOutOfRange", 272),
    UNABLE_TO_READ_ALL_DATA_REQUESTED("273_unableToReadAllDataRequested", 273),
    TRACE_CACHE_READ_LARGER_THAN_BUFFER("274_traceCacheReadLargerThanBuffer", 274),
    UNABLE_TO_GET_TRACE_FILE("275_unableToGetTraceFile", 275),
    DSTREAM_IDMAP_NOT_SUPPORTED("276_dstreamIDMapNotSupported",276),
    DSTREAM_IDMAP_CREATE_FAILED("277_dstreamIDMapCreateFailed",277),
    DSTREAM_IDMAP_READ_FAILED("278_dstreamIDMapReadFailed",278),
    DSTREAM_IDMAP_STORE_FAILED("279_dstreamIDMapStoreFailed",279),
    DSTREAM_IDMAP_SEARCH_FAILED("280_dstreamIDMapSearchFailed",280),
    DSTREAM_IDMAP_SEARCH_INVALID_ID("281_dstreamIDMapSearchInvalidID",281),
    OPTIONS_PARAMETER_MISSING("282_optionsParameterMissing",282),
    ELA_NOT_CONNECTED("283_elaNotConnected", 283),
    ELA_INCORRECT_SIGNAL_GROUP_SIZE("284_elaIncorrectSignalGroupSize",284),
    ELA_INVALID_READ("285_elaInvalidRead",285),
    FAILED_TO_GET_TMC_READY("286_failedToGetTmcReady",286),
    CTI_PREPARE_FAILED("287_ctiPrepareFailed",287),
    CTI_SYNCH_CONFIG_FAILED("288_ctiSynchConfigFailed",288),
    CTI_SYNCH_DECONFIG_FAILED("289_ctiSynchDeconfigFailed",289),
    NOT_CONNECTED("290_notConnected",290),
    CTI_SYNCH_EXEC_NOT_SUPPORTED("291_ctiSynchExecNotSupported",291),
    NO_CTI_FOUND("292_noCtiFound",292),
    INCOMPATIBLE_TARGET_OPTIONS("293_incompatibleTargetOptions",293),
    UNKNOWN_STREAMING_TRACE_SINK("294_unknownStreamingTraceSink",294),
    STREAMING_TRACE_CAPTURE_FAILED("295_streamingTraceCaptureFailed",295),
    STREAMING_TRACE_ATTACH_FAILED("295_streamingTraceAttachFailed",295),
    STREAMING_TRACE_START_FAILED("296_streamingTraceStartFailed",296),
    STREAMING_TRACE_STOP_FAILED("297_streamingTraceStopFailed",297),
    ERROR_STOPPING_THREAD("298_errorStoppingThread",298),
    STORED_TRACE_NOT_SUPPORTED("299_storedTraceNotSupported",299),
    STREAMING_TRACE_NOTIFY_FAILED("300_streamingTraceNotifyFailed",300),
    COULD_NOT_CREATE_STREAMING_TRACE_DIRECTORY("301_couldNotCreateStreamingTraceDirectory",301),
    COULD_NOT_CREATE_STREAMING_TRACE_FILE("302_couldNotCreateStreamingTraceFile",302),
    STREAM_ID_DOESNT_EXIST("303_streamIdDoesntExist",303),
    UNABLE_TO_GET_TRACE_FILE_FOR_ID("304_unableToGetTraceFileForID",304),
    READING_TRACE_FAILED("305_readingTraceFailed",305),
    WRITING_TRACE_FAILED("306_writingTraceFailed",306),
    TRACE_READ_OUT_OF_RANGE("307_traceReadOutOfRange",307),
    STREAM_ID_ALREADY_EXISTS("308_streamIdAlreadyExists",308),
    NO_TARGET_CONNECTION("309_noTargetConnection",309),
    TARGET_CONFIGURATION_DIFFERS("310_targetConfigurationDiffers",310),
    PREPOSITION_PLUS("311_prepositionPlus",311),
    UNABLE_TO_CONNECT_TO_DEVICE_FOR_CTI_SYNC("312_unableToConnectToDeviceForCtiSync",312),
    FALLING_BACK_TO_SIMPLE_SYNC("313_fallingBackToSimpleSync",313),
    UNABLE_TO_OPEN_SDF_FILE_AT("314_unableToOpenSdfFileAt",314),
    MEMAP_DESCRIPTION("315_memapDescription",315),
    ERROR_ENABLING_NONE_EXISTANT_TRACE_SOURCE("316_errorEnablingNoneExistantTraceSource",316),
    ERROR_ENABLING_NONE_EXISTANT_TRACE_CAPTURE("317_errorEnablingNoneExistantTraceCapture",317),
    ERROR_INVALID_BUFFER_SIZE("318_errorInvalidBufferSize",318),
    ERROR_NULL_TRACE_SOURCE("319_errorNullTraceSource",319),
    ERROR_INVALID_CONTEXT_ID_SIZE("320_errorInvalidContextIdSize",320),
    ERROR_CORE_UNREGISTERED_FOR_CROSS_SYNC("321_errorCoreUnregisteredForCrossSync",321),
    ERROR_CREATIN_BL_DEV("322_errorCreatinBlDev",322),
    ERROR_CREATING_SMP_DEVICE_NO_CORE("323_errorCreatingSmpDeviceNoCore",323),
    ERROR_CREATING_SMP_DEVICE_NO_CTI("324_errorCreatingSmpDeviceNoCti",324),
    ERROR_CREATING_SMP_DEVICE_INSUFFICIENT_CORES("325_errorCreatingSmpDeviceInsufficientCores",325),
    RDDI_STREAMING_TRACE_MESSAGE_HOLDER("326_rddiStreamingTraceMessageHolder",326),
    INVALID_TRIGGER_STATE("327_invalidTriggerState",327),
    ELA_TRACE_FAILED_TO_STOP("328_elaTraceFailedToStop",328),
    ELA_REGISTER_NOT_SUPPORTED("329_elaRegisterNotSupported",329),
    ELA_TRIGGER_STATE_NOT_AVAILABLE("330_elaTriggerStateNotAvailable",330),
    SECURE_DEBUG_MONITOR_NAME("331_SecureDebugMonitorName",331),
    SECURE_DEBUG_MANAGER_LIBRARY_LOAD_FAILE("332_SecureDebugManagerLibraryLoadFaile",332),
    SDMINIT_FAILED("333_SDMInitFailed",333),
    SDMRESUME_BOOT_FAILED("334_SDMResumeBootFailed",334),
    SDMEND_FAILED("335_SDMEndFailed",335),
    INCOMPATIBLE_FIRMWARE("336_incompatibleFirmware",336),
    UNRECOGNISED_STREAMING_TRACE_EVENT("337_unrecognisedStreamingTraceEvent",337),
    STREAM_TRACE_FROM_SINK_BUFFER_FAILED("338_streamTraceFromSinkBufferFailed",338),
    REQUESTED_DATA_WAS_NOT_RECEIVED("339_requestedDataWasNotReceived",339),
    INVALID_BUFFER_UPDATE_RECEIVED("340_invalidBufferUpdateReceived",340),
    DSTREAM_ST_AUX_PROBE_ID_MAP_NOT_SUPPORTED("341_dstreamStAuxProbeIdMapNotSupported", 341),
    DSTREAM_ST_AUX_PROBE_ID_MAP_SEARCH_FAILED("342_dstreamStAuxProbeIdMapSearchFailed", 342),
    DSTREAM_ST_AUX_PROBE_ID_MAP_SEARCH_INVALID_ID("342_dstreamStAuxProbeIdMapSearchInvalidId", 342),
    DSTREAM_ST_AUX_PROBE_ID_MAP_BAD_SIZE("343_dstreamStAuxProbeIdMapBadSize", 343),
    DSTREAM_ST_AUX_PROBE_ID_STORAGE_ERROR("344_dstreamStAuxProbeIdStorageError", 344),
    NOTIFYING_FAILED_WHEN_TRIGGER_RUN_LENGTH_DONE("345_notifyingFailedWhenTriggerRunLengthDone", 345),
    STOP_FAILED_WHEN_TRIGGER_RUN_LENGTH_DONE("346_stopFailedWhenTriggerRunLengthDone", 346),
    FAILED_TO_LOAD_STREAMING_TRACE_LIB("347_failedToLoadStreamingTraceLib", 347),
    STREAMING_TRACE_INIT_PORT_FAILED("348_streamingTraceInitPortFailed", 348),
    STREAMING_TRACE_GET_DSTREAM_STATUS_FAILED("349_streamingTraceGetDstreamStatusFailed", 349),
    STREAMING_TRACE_BAD_DSTREAM_STATUS("350_streamingTraceBadDstreamStatus", 350),
    OBSOLETE_FIRMWARE_WITH_EARLY_IP_SUPPORT("351_obsoleteFirmwareWithEarlyIpSupport", 351),
    DSTREAM_ST_AUX_PROBE_ID_FOOTER_NOT_FOUND("352_dstreamStAuxProbeIdFooterNotFound", 352),
    DSTREAM_ST_AUX_PROBE_TRACE_SEARCH_FAILED("353_dstreamStAuxProbeTraceSearchFailed", 353),
    INCOMPATIBLE_AUX_PROBE_VERSION("354_incompatibleAuxProbeVersion", 354),
    STREAMING_ERROR_EVENT_RECEIVED("355_streamingErrorEventReceived",355),
    ERRORS_OCCURRED_WHILST_SETTING_TRACE_MODE("356_errorsOccurredWhilstSettingTraceMode", 356),
    ALL_TRACE_START_POINTS_ARE_IN_USE("357_allTraceStartPointsAreInUse", 357),
    ALL_TRACE_STOP_POINTS_ARE_IN_USE("358_allTraceStopPointsAreInUse", 358),
    NO_TRACE_START_POINT_EXISTS_FOR_ID("359_noTraceStartPointExistsForId", 359),
    NO_TRACE_STOP_POINT_EXISTS_FOR_ID("360_noTraceStopPointExistsForId", 360),
    ALL_TRACE_RANGES_ARE_IN_USE("361_allTraceRangesAreInUse", 361),
    NO_TRACE_RANGE_EXISTS_FOR_ID("362_noTraceRangeExistsForId", 362),
    ALL_TRACE_TRIGGERS_ARE_IN_USE("363_allTraceTriggersAreInUse", 363),
    NO_TRACE_TRIGGER_EXISTS_FOR_ID("364_noTraceTriggerExistsForId", 364),
    DSTREAM_ST_POST_TRIGGER_CAPTURE_SIZE_LIM("365_dstreamStPostTriggerCaptureSizeLim", 365),
    FAILED_TO_GET_CATU_READY("366_failedToGetCatuReady", 366),
    CATU_CANNOT_CHANGE_MODE_WHEN_ENABLED("367_catuCannotChangeModeWhenEnabled", 367),
    FAILED_TO_DISABLE_CATU("368_failedToDisableCatu", 368),
    NO_SUITABLE_MEMORY_READER("369_noSuitableMemoryReader", 369),
    FAILED_TO_READ_FFSR("371_failedToReadFfsr",371),
    MEMAP_FAILED_TO_GET_DEFAULT_PROT("372_memapFailedToGetDefaultProt", 372),
    AXI_FAILED_TO_GET_DEFAULT_PROT("373_axiFailedToGetDefaultProt", 373),
    PROT_PARAMETER_USAGE("374_prot_parameter_usage",374),
    ELA_NOT_SCRAMBLED("375_ela_not_scrambled",375),
    TMC_INVALID_BUFFER_ADDRESS("376_tmcInvalidBufferAddress", 376),
    PROXY_DEVICE_IS_NULL("377_proxyDeviceIsNull", 377),
    DUPLICATE_OPTION("378_duplicateOption", 378),
    /**
     * The semicolon ends the constant list; every constant must be declared above it, before the
     * static fields, because Java builds enum constants first.
     */
    GENERIC_EXCEPTION("379_genericException", 379);

    /**
     * Pinned to the base bundle so English text does not change with the JVM default locale; it is
     * assigned once in the static initializer.
     */
    private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH;
    /**
     * Not final because refreshLocalized replaces it; getLocalisedValue reads whatever bundle it
     * holds at call time.
     */
    private static  ResourceBundle RESOURCE_BUNDLE_LOCALISED;

    /**
     * Bundle key used by both lookups; the same key must exist in the base bundle and, optionally,
     * in each localized bundle.
     */
    private final String key;
    /**
     * Numeric identifier returned by getCode; it is stored as given and not checked against the
     * key prefix.
     */
    private final int code;

    /**
     * Runs after all enum constants have been constructed; the constructor touches no bundle, so
     * building the constants before these fields are set is harmless.
     */
    static
    {
        // base bundle explicitly set to English to ensure local messages are generated from this
        // base bundle even if JRE default locale is none English, for example French.
        RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle("com/belbelio/debug/dtsl/impl/messages", Locale.ROOT);
        // Called once during class initialization, before the localized bundle is loaded; getLayer
        // later returns the same singleton.
        DTSLLayer.getInstance(); // ensure cross layer prefix loaded at start up
        // Sets the localized bundle for the first time, so both bundle fields are non-null before
        // any value method can run.
        refreshLocalized();
    }

    /**
     * Public so a caller that changes the default locale can reload the localized bundle; it reads
     * Locale.getDefault() at call time, and ResourceBundle fills keys missing from a locale file
     * through the parent chain down to the base bundle.
     */
    public static void refreshLocalized() {
        // note for none English locale the localised bundle is either:
        // messages_fr_FR if French locale variant supported, or messages_fr if just French language.
        RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/dtsl/impl/messages");
    }

    /**
     * Stores the key and code only; it cannot use the bundles because they are assigned after
     * every constant exists.
     */
    private Messages(String key, int code)
    {
        this.key = key;
        this.code = code;
    }

    /**
     * Returns the number given in the constant declaration, for callers that need a numeric
     * message id instead of text.
     */
    public int getCode()
    {
        return code;
    }

    /**
     * Get the English value for this key, substituting the specified parameters.
     */
    @Override
    public String getEnglishValue(Object... args)
    {
        // Uses the root-locale bundle, so the result is the base text whatever the JVM locale; a
        // missing key throws MissingResourceException here.
        String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
        // Labels must go before formatting because MessageFormat accepts only "{index}" forms;
        // "{port:0}" would make it throw IllegalArgumentException.
        englishMessage = removeParameterNames(englishMessage);
        // Passing false makes nested messages resolve to their English text as well, so an English
        // message never embeds localized fragments.
        args = Messages.removeNesting(args, false);
        // With no arguments the pattern is returned unparsed, so "Can''t open {0}" stays exactly
        // that, while with argument "x" MessageFormat yields "Can't open x"; Locale.ENGLISH fixes
        // number and date formatting to English.
        return args != null && args.length > 0 ? new MessageFormat(englishMessage, Locale.ENGLISH).format(args) : englishMessage;
    }

    /**
     * Get the localised version of the value corresponding to this key, for the current default locale, substituting the
     * specified parameters.
     */
    @Override
    public String getLocalisedValue(@Nullable Object... args)
    {
        // Reads the bundle chosen by the last refreshLocalized call, falling back through parents
        // to the base text when the locale file lacks the key.
        String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
        // Same label stripping as the English path, so translators can use "{name:index}" items in
        // any locale file.
        localMessage = removeParameterNames(localMessage);
        // Passing true makes nested messages contribute their localized text, keeping the whole
        // sentence in one language.
        args = Messages.removeNesting(args, true);
        // The static MessageFormat.format uses the default format locale, so numbers in arguments
        // follow local conventions; with null or empty arguments the raw pattern is returned,
        // quotes and braces included.
        return args != null && args.length > 0 ? MessageFormat.format(localMessage, args) : localMessage;
    }

    /**
     * Returns the same array when nothing needs replacing, null for null input, and otherwise a
     * copy in which every IFormattedMessage or IMessage argument has become a String; other
     * argument types pass through untouched.
     */
    private static Object[] removeNesting(@Nullable Object[] args, boolean localise)
    {
        // A null array is returned as is, and both callers then return the pattern unformatted.
        if (args != null)
        {
            // Tracks whether args still refers to the caller's array; the copy is made once, on
            // the first nested message, so later replacements reuse it.
            boolean isCopy = false;
            for (int i = 0; i < args.length; i++)
            {
                Object arg = args[i];
                // An object implementing both interfaces matches here and is handled by the
                // IFormattedMessage branch below, since that test comes first.
                if (arg instanceof IFormattedMessage || arg instanceof IMessage)
                {
                    if (!isCopy)
                    {
                        isCopy = true;
                        // Copying before the first write keeps the caller's varargs array
                        // unchanged, so the same array can be formatted again, once in English and
                        // once localized, with its original message objects.
                        args = Arrays.copyOf(args, args.length);
                    }
                    // An IFormattedMessage is asked for its value with no arguments, so whatever
                    // arguments it holds are its own concern; a bare IMessage falls to the else
                    // branch.
                    if (arg instanceof IFormattedMessage)
                    {
                        if (localise)
                            args[i] = ((IFormattedMessage)arg).getLocalisedValue();
                        else
                            args[i] = ((IFormattedMessage)arg).getEnglishValue();
                    }
                    else
                    {
                        // Nested IMessage instances are resolved without parameters
                        if (localise)
                            args[i] = ((IMessage)arg).getLocalisedValue();
                        else
                            args[i] = ((IMessage)arg).getEnglishValue();
                    }
                }
            }
        }
        // May be the caller's own array when no argument was a message, which is fine because
        // nothing was written to it.
        return args;
    }

    /**
     * Where parameters are specified using {named:index} just replace the {named:index} with {index}.
     *
     * @param message Message text.
     * @return Message text with the named parameters replaced with curly indexed items.
     */
    private static String removeParameterNames(String message) {
        // Fast path: a pattern with no opening brace has no replacement items, so it is returned
        // without building a new string.
        if (message.indexOf('{') < 0)
            return message;
        // Examine each character in the message and strip out the named part of the {named:n} replacement item
        StringBuilder builder = new StringBuilder();
        // True while inside the label of a named item, from just after '{' up to its colon;
        // characters seen in this state are dropped.
        boolean strip = false;
        boolean quoted = false; // true if the current character by itself is quoted
        for (int i = 0; i < message.length(); i++) {
            char current = message.charAt(i);
            switch (current) {
            // MessageFormat uses single quotes for literal text, so quotes are copied through
            // unchanged and only toggle the one-character quoted flag.
            case '\'':
                // A quote is escaped if it has been preceded by another quote
                // So don't process or strip it when it is an escaped quote
                builder.append(current);
                // Two quotes in a row cancel: "''{a:0}" leaves quoted false at the brace, so the
                // item is still stripped to "{0}", matching MessageFormat where '' is a literal
                // quote.
                if (quoted)
                    quoted = false;
                else
                    quoted = true;
                break;
            // The colon marks the end of a label: inside one it is dropped and stripping stops, so
            // "{width:1}" keeps "{" and "1}" and becomes "{1}".
            case ':':
                // A colon outside any label, as in "Error: {0}", is kept.
                if (!strip)
                    builder.append(current);
                // Reset the mode for the next replacement item
                strip = false;
                // Resetting here means a quote before a colon does not carry over to the next
                // character.
                quoted = false;
                break;
            case '{':
                builder.append(current);
                // A brace right after a quote begins quoted literal text in MessageFormat, as in
                // "'{'", so it is not examined as a replacement item.
                if (!quoted) {
                    // Find the end item mark and  colon separator to check
                    // if we're processing a named replacement item
                    int end = message.indexOf('}', i);
                    int colon = message.indexOf(':', i);
                    // Strips only when a colon lies inside this item: for "{a:0,number}" colon <
                    // end and the result is "{0,number}", while for "{0} at: x" the colon comes
                    // after the closing brace and nothing is stripped; colon > 0 rejects the -1
                    // returned when no colon exists, and a missing '}' makes end -1 so nothing is
                    // stripped.
                    if (colon > 0 && colon < end)
                        strip = true;
                }
                // Cleared after every brace, so quoting only ever applies to the single character
                // after a quote.
                quoted = false;
                break;
            // Ordinary characters, including '}' and the index digits, are copied unless they
            // belong to a label being removed.
            default:
                if (!strip)
                    builder.append(current);
                quoted = false;
            }
        }
        // For "Port {width:1} invalid" the loop yields "Port {1} invalid"; text with no named
        // items comes back unchanged.
        return builder.toString();
    }

    /**
     * Builds no text itself: the constant and the arguments are handed to FormattedMessage, whose
     * own methods produce the strings.
     */
    @Override
    public IFormattedMessage format(Object... args)
    {
        return new FormattedMessage(this, args);
    }

    /**
     * Returns the same DTSLLayer singleton that the static initializer obtained, for every
     * constant.
     */
    @Override
    public ILayer getLayer()
    {
        return DTSLLayer.getInstance();
    }

}
