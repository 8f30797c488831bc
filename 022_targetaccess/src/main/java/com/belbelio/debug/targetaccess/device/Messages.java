/*
 * Maps each device-level message constant to a resource-bundle key and a numeric code, and renders
 * that key's text either in English or in the current default locale. Two bundles are held
 * statically: an English one fixed at class load and a localised one that refreshLocalized
 * replaces, so a caller that changes the default locale must call refreshLocalized before
 * localised text follows it. getEnglishValue and getLocalisedValue share one path: look up the
 * key, strip parameter names out of placeholders with removeParameterNames, turn nested message
 * arguments into strings with removeNesting, then run MessageFormat only when arguments remain.
 * format defers all of this by wrapping the constant and its arguments in a FormattedMessage.
 */
package com.belbelio.debug.targetaccess.device;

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
 * <b>Device Messages.</b>
 */
public enum Messages implements IMessage
{
	/**
	 * 001_registerReadFailed
	 */
	REGISTER_READ_FAILED("001_registerReadFailed", 1),

	/**
	 * 002_registerWriteFailed
	 */
	REGISTER_WRITE_FAILED("002_registerWriteFailed", 2),

	/**
	 * 003_connectionFailed
	 */
	CONNECTION_FAILED("003_connectionFailed", 3),

	/**
	 * 005_connectionNotConnected
	 */
	CONNECTION_NOT_CONNECTED("005_connectionNotConnected", 5),

	/**
	 * 006_connectionDiscoveryFailed
	 */
	CONNECTION_DISCOVERY_FAILED("006_connectionDiscoveryFailed", 6),

	/**
	 * 008_runFailed
	 */
	RUN_FAILED("008_runFailed", 8),

	/**
	 * 009_stopFailed
	 */
	STOP_FAILED("009_stopFailed", 9),

	/**
	 * 010_memoryReadFailed
	 */
	MEMORY_READ_FAILED("010_memoryReadFailed", 10),

	/**
	 * 011_memoryWriteFailed
	 */
	MEMORY_WRITE_FAILED("011_memoryWriteFailed", 11),

	/**
	 * 012_breakpointCreateFailed
	 */
	BREAKPOINT_CREATE_FAILED("012_breakpointCreateFailed", 12),

	/**
	 * 013_breakpointDeleteFailed
	 */
	BREAKPOINT_DELETE_FAILED("013_breakpointDeleteFailed", 13),

	/**
	 * 014_executionStoppedAtBreakpoint
	 */
	EXECUTION_STOPPED_AT_BREAKPOINT("014_executionStoppedAtBreakpoint", 14),

	/**
	 * 015_memoryAddressTypeUnknown
	 */
	MEMORY_ADDRESS_TYPE_UNKNOWN("015_memoryAddressTypeUnknown", 15),

	/**
	 * 016_disconnectionFailed
	 */
	DISCONNECTION_FAILED("016_disconnectionFailed", 16),

	/**
	 * 017_registerSizeNotSupported
	 */
	REGISTER_SIZE_NOT_SUPPORTED("017_registerSizeNotSupported", 17),

	/**
	 * 018_connectionNotDisconnected
	 */
	CONNECTION_NOT_DISCONNECTED("018_connectionNotDisconnected", 18),

	/**
	 * 019_interfaceNotImplemented
	 */
	INTERFACE_NOT_IMPLEMENTED("019_interfaceNotImplemented", 19),

	/**
	 * 020_successfullyConnected
	 */
	SUCCESSFULLY_CONNECTED("020_successfullyConnected", 20),

	/**
	 * 021_failedToGetDetailsForDevice
	 */
	FAILED_TO_GET_DETAILS_FOR_DEVICE("021_failedToGetDetailsForDevice", 21),

	/**
	 * 022_failedToGetCapabilitiesForDevice
	 */
	FAILED_TO_GET_CAPABILITIES_FOR_DEVICE("022_failedToGetCapabilitiesForDevice", 22),

	/**
	 * 023_stepFailed
	 */
	STEP_FAILED("023_stepFailed", 23),

	/**
	 * 024_alreadyConnected
	 */
	ALREADY_CONNECTED("024_alreadyConnected", 24),

	/**
	 * 025_failedToGetRegisterInformation
	 */
	FAILED_TO_GET_REGISTER_INFORMATION("025_failedToGetRegisterInformation", 25),

	/**
	 * 026_asyncMessage
	 */
	ASYNC_MESSAGE("026_asyncMessage", 26),

	/**
	 * 027_unknownBreakpointType
	 */
	UNKNOWN_BREAKPOINT_TYPE("027_unknownBreakpointType", 27),

	/**
	 * 028_breakpointDeleteFailedNotSet
	 */
	BREAKPOINT_DELETE_FAILED_NOT_SET("028_breakpointDeleteFailedNotSet", 28),

	/**
	 * 029_breakpointAddressInvalid
	 */
	BREAKPOINT_ADDRESS_INVALID("029_breakpointAddressInvalid", 29),

	/**
	 * 031_processorBreakQueryFailed
	 */
	PROCESSOR_BREAK_QUERY_FAILED("031_processorBreakQueryFailed", 31),

	/**
	 * 032_registerWriteNotSupported
	 */
	REGISTER_WRITE_NOT_SUPPORTED("032_registerWriteNotSupported", 32),

	/**
	 * 033_memoryWriteNotSupported
	 */
	MEMORY_WRITE_NOT_SUPPORTED("033_memoryWriteNotSupported", 33),

	/**
	 * 034_debugCallbackFailed
	 */
	DEBUG_CALLBACK_FAILED("034_debugCallbackFailed", 34),

	/**
	 * 035_invalidConnectionParameters
	 */
	INVALID_CONNECTION_PARAMETERS("035_invalidConnectionParameters", 35),

	/**
	 * 036_failedToGetBreakpointCapabilities
	 */
	FAILED_TO_GET_BREAKPOINT_CAPABILITIES("036_failedToGetBreakpointCapabilities", 36),

	/**
	 * 037_invalidBreakpointCapabilities
	 */
	INVALID_BREAKPOINT_CAPABILITIES("037_invalidBreakpointCapabilities", 37),

	/**
	 * 039_rddiConnectionFailed
	 */
	RDDI_CONNECTION_FAILED("039_rddiConnectionFailed", 39),

	/**
	 * 040_registerTableFailed
	 */
	REGISTER_TABLE_FAILED("040_registerTableFailed", 40),

	/**
	 * 041_failedToStopEventThread
	 */
	FAILED_TO_STOP_EVENT_THREAD("041_failedToStopEventThread", 41),

	/**
	 * 042_invalidBreakpoint
	 */
	INVALID_BREAKPOINT("042_invalidBreakpoint", 42),

	/**
	 * 043_resetFailed
	 */
	RESET_FAILED("043_resetFailed", 43),

	/**
	 * 044_systemResetFailed
	 */
	SYSTEM_RESET_FAILED("044_systemResetFailed", 44),

	/**
	 * 045_memoryAccessSizeInvalid
	 */
	MEMORY_ACCESS_SIZE_INVALID("045_memoryAccessSizeInvalid", 45),

	/**
	 * 046_registerNotSupported
	 */
	REGISTER_NOT_SUPPORTED("046_registerNotSupported", 46),

	/**
	 * 048_failedToGetThreadList
	 */
	FAILED_TO_GET_THREAD_LIST("048_failedToGetThreadList", 48),

	/**
	 * 049_failedToGetCurrentThread
	 */
	FAILED_TO_GET_CURRENT_THREAD("049_failedToGetCurrentThread", 49),

	/**
	 * 050_failedToSetCurrentThread
	 */
	FAILED_TO_SET_CURRENT_THREAD("050_failedToSetCurrentThread", 50),

	/**
	 * 051_failedToSetRunMode
	 */
	FAILED_TO_SET_RUN_MODE("051_failedToSetRunMode", 51),

	/**
	 * 052_targetInUnknownState
	 */
	TARGET_IN_UNKNOWN_STATE("052_targetInUnknownState", 52),

	/**
	 * 053_architectureNotKnown
	 */
	ARCHITECTURE_NOT_KNOWN("053_architectureNotKnown", 53),

	/**
	 * 054_unknownDevice
	 */
	UNKNOWN_DEVICE("054_unknownDevice", 54),

	/**
	 * 055_noSuchRegister
	 */
	NO_SUCH_REGISTER("055_noSuchRegister", 55),

	/**
	 * 056_obsoleteFirmware
	 */
	OBSOLETE_FIRMWARE("056_obsoleteFirmware", 56),

	/**
	 * 057_cancellingDownload
	 */
	CANCELLING_DOWNLOAD("057_cancellingDownload", 57),

	/**
	 * 058_startingDownload
	 */
	STARTING_DOWNLOAD("058_startingDownload", 58),

	/**
	 * 059_failedDownloadChunk
	 */
	FAILED_DOWNLOAD_CHUNK("059_failedDownloadChunk", 59),

	/**
	 * 060_failedDownloadEnd
	 */
	FAILED_DOWNLOAD_END("060_failedDownloadEnd", 60),

	/**
	 * 061_cancelledDownload
	 */
	CANCELLED_DOWNLOAD("061_cancelledDownload", 61),

	/**
	 * 062_succesfulDownload
	 */
	SUCCESFUL_DOWNLOAD("062_succesfulDownload", 62),

	/**
	 * 063_failedDownload
	 */
	FAILED_DOWNLOAD("063_failedDownload", 63),

	/**
	 * 064_registerSetupFailed
	 */
	REGISTER_SETUP_FAILED("064_registerSetupFailed", 64),

	/**
	 * 065_licenseWarning
	 */
	LICENSE_WARNING("065_licenseWarning", 65),

	/**
	 * 066_configDBNotFound
	 */
	CONFIG_DBNOT_FOUND("066_configDBNotFound", 66),

	/**
	 * 067_failedToFindPlatform
	 */
	FAILED_TO_FIND_PLATFORM("067_failedToFindPlatform", 67),

	/**
	 * 068_failedToFindProjectType
	 */
	FAILED_TO_FIND_PROJECT_TYPE("068_failedToFindProjectType", 68),

	/**
	 * 069_allowsRestartCapabilityName
	 */
	ALLOWS_RESTART_CAPABILITY_NAME("069_allowsRestartCapabilityName", 69),

	/**
	 * 070_allowsRestartCapabilityDesc
	 */
	ALLOWS_RESTART_CAPABILITY_DESC("070_allowsRestartCapabilityDesc", 70),

	/**
	 * 071_allowsLoadCapabilityName
	 */
	ALLOWS_LOAD_CAPABILITY_NAME("071_allowsLoadCapabilityName", 71),

	/**
	 * 072_allowsLoadCapabilityDesc
	 */
	ALLOWS_LOAD_CAPABILITY_DESC("072_allowsLoadCapabilityDesc", 72),

	/**
	 * 073_allowsSemihostingName
	 */
	ALLOWS_SEMIHOSTING_NAME("073_allowsSemihostingName", 73),

	/**
	 * 074_allowsSemihostingDesc
	 */
	ALLOWS_SEMIHOSTING_DESC("074_allowsSemihostingDesc", 74),

	/**
	 * 075_allowsArgsCapabilityName
	 */
	ALLOWS_ARGS_CAPABILITY_NAME("075_allowsArgsCapabilityName", 75),

	/**
	 * 076_allowsArgsCapabilityDesc
	 */
	ALLOWS_ARGS_CAPABILITY_DESC("076_allowsArgsCapabilityDesc", 76),

	/**
	 * 077_firmwareVersionParseFailed
	 */
	FIRMWARE_VERSION_PARSE_FAILED("077_firmwareVersionParseFailed", 77),

	/**
	 * 078_unknownDeviceBadFirmware
	 */
	UNKNOWN_DEVICE_BAD_FIRMWARE("078_unknownDeviceBadFirmware", 78),

	/**
	 * 079_watchDataLengthNotSet
	 */
	WATCH_DATA_LENGTH_NOT_SET("079_watchDataLengthNotSet", 79),

	/**
	 * 080_watchDataLengthNotSupported
	 */
	WATCH_DATA_LENGTH_NOT_SUPPORTED("080_watchDataLengthNotSupported", 80),

	/**
	 * 081_memoryReadListFailed
	 */
	MEMORY_READ_LIST_FAILED("081_memoryReadListFailed", 81),

	/**
	 * 082_breakpointUnsupportedRule
	 */
	BREAKPOINT_UNSUPPORTED_RULE("082_breakpointUnsupportedRule", 82),

	/**
	 * 083_failedGetConfig
	 */
	FAILED_GET_CONFIG("083_failedGetConfig", 83),

	/**
	 * 084_failedSetConfig
	 */
	FAILED_SET_CONFIG("084_failedSetConfig", 84),

	/**
	 * 085_enableLoggingFailed
	 */
	ENABLE_LOGGING_FAILED("085_enableLoggingFailed", 85),

	/**
	 * 086_contextBreakpointCreateFailed
	 */
	CONTEXT_BREAKPOINT_CREATE_FAILED("086_contextBreakpointCreateFailed", 86),

	/**
	 * 087_gdbserverSentinelName
	 */
	GDBSERVER_SENTINEL_NAME("087_gdbserverSentinelName", 87),

	/**
	 * 088_failedToSetTraceIdentifier
	 */
	FAILED_TO_SET_TRACE_IDENTIFIER("088_failedToSetTraceIdentifier", 88),

	/**
	 * 089_coreDumpName
	 */
	CORE_DUMP_NAME("089_coreDumpName", 89),

	/**
	 * 090_failedToGetCoreState
	 */
	FAILED_TO_GET_CORE_STATE("090_failedToGetCoreState", 90),

	/**
	 * 091_capabilityNameResetOptions
	 */
	CAPABILITY_NAME_RESET_OPTIONS("091_capabilityNameResetOptions", 91),

	/**
	 * 092_capabilityNameHardwareReset
	 */
	CAPABILITY_NAME_HARDWARE_RESET("092_capabilityNameHardwareReset", 92),

	/**
	 * 093_capabilityNameAllowResetRunning
	 */
	CAPABILITY_NAME_ALLOW_RESET_RUNNING("093_capabilityNameAllowResetRunning", 93),

	/**
	 * 094_capabilityNameAppReset
	 */
	CAPABILITY_NAME_APP_RESET("094_capabilityNameAppReset", 94),

	/**
	 * 095_capabilityDescResetOptions
	 */
	CAPABILITY_DESC_RESET_OPTIONS("095_capabilityDescResetOptions", 95),

	/**
	 * 096_capabilityDescHardwareReset
	 */
	CAPABILITY_DESC_HARDWARE_RESET("096_capabilityDescHardwareReset", 96),

	/**
	 * 097_capabilityDescAllowResetRunning
	 */
	CAPABILITY_DESC_ALLOW_RESET_RUNNING("097_capabilityDescAllowResetRunning", 97),

	/**
	 * 098_capabilityDescAppReset
	 */
	CAPABILITY_DESC_APP_RESET("098_capabilityDescAppReset", 98),

	/**
	 * 099_memoryFillNotSupported
	 */
	MEMORY_FILL_NOT_SUPPORTED("099_memoryFillNotSupported", 99),

	/**
	 * 100_memoryFillFailed
	 */
	MEMORY_FILL_FAILED("100_memoryFillFailed", 100),

	/**
	 * 101_stopTimeout
	 */
	STOP_TIMEOUT("101_stopTimeout", 101),

	/**
	 * 102_exceptionDataAbort
	 */
	EXCEPTION_DATA_ABORT("102_exceptionDataAbort", 102),

	/**
	 * 103_exceptionUndefInst
	 */
	EXCEPTION_UNDEF_INST("103_exceptionUndefInst", 103),

	/**
	 * 104_exceptionReset
	 */
	EXCEPTION_RESET("104_exceptionReset", 104),

	/**
	 * 105_exceptionPrefetchAbort
	 */
	EXCEPTION_PREFETCH_ABORT("105_exceptionPrefetchAbort", 105),

	/**
	 * 106_exceptionProcessor
	 */
	EXCEPTION_PROCESSOR("106_exceptionProcessor", 106),

	/**
	 * 107_exceptionSVC
	 */
	EXCEPTION_SVC("107_exceptionSVC", 107),

	/**
	 * 108_exceptionIRQ
	 */
	EXCEPTION_IRQ("108_exceptionIRQ", 108),

	/**
	 * 109_exceptionFIQ
	 */
	EXCEPTION_FIQ("109_exceptionFIQ", 109),

	/**
	 * 110_exceptionHrdErr
	 */
	EXCEPTION_HRD_ERR("110_exceptionHrdErr", 110),

	/**
	 * 111_exceptionIntErr
	 */
	EXCEPTION_INT_ERR("111_exceptionIntErr", 111),

	/**
	 * 112_exceptionBErr
	 */
	EXCEPTION_BERR("112_exceptionBErr", 112),

	/**
	 * 113_exceptionUfStat
	 */
	EXCEPTION_UF_STAT("113_exceptionUfStat", 113),

	/**
	 * 114_exceptionUfChk
	 */
	EXCEPTION_UF_CHK("114_exceptionUfChk", 114),

	/**
	 * 115_exceptionUfCp
	 */
	EXCEPTION_UF_CP("115_exceptionUfCp", 115),

	/**
	 * 116_exceptionMmErr
	 */
	EXCEPTION_MM_ERR("116_exceptionMmErr", 116),

	/**
	 * 117_exceptionHVC
	 */
	EXCEPTION_HVC("117_exceptionHVC", 117),

	/**
	 * 118_exceptionHTRAP
	 */
	EXCEPTION_HTRAP("118_exceptionHTRAP", 118),

	/**
	 * 119_ResetVector
	 */
	RESET_VECTOR("119_ResetVector", 119),

	/**
	 * 120_UndefinedInstruction
	 */
	UNDEFINED_INSTRUCTION("120_UndefinedInstruction", 120),

	/**
	 * 121_SupervisorCall
	 */
	SUPERVISOR_CALL("121_SupervisorCall", 121),

	/**
	 * 122_prefetchAbort
	 */
	PREFETCH_ABORT("122_prefetchAbort", 122),

	/**
	 * 123_dataAbort
	 */
	DATA_ABORT("123_dataAbort", 123),

	/**
	 * 124_irq
	 */
	IRQ("124_irq", 124),

	/**
	 * 125_fiq
	 */
	FIQ("125_fiq", 125),

	/**
	 * 126_smc
	 */
	SMC("126_smc", 126),

	/**
	 * 127_NonSecureUndefinedInstruction
	 */
	NON_SECURE_UNDEFINED_INSTRUCTION("127_NonSecureUndefinedInstruction", 127),

	/**
	 * 128_NonSecureSupervisorCall
	 */
	NON_SECURE_SUPERVISOR_CALL("128_NonSecureSupervisorCall", 128),

	/**
	 * 129_NonSecurePrefetchAbort
	 */
	NON_SECURE_PREFETCH_ABORT("129_NonSecurePrefetchAbort", 129),

	/**
	 * 130_NonSecureDataAbort
	 */
	NON_SECURE_DATA_ABORT("130_NonSecureDataAbort", 130),

	/**
	 * 131_NonSecureIrq
	 */
	NON_SECURE_IRQ("131_NonSecureIrq", 131),

	/**
	 * 132_NonSecureFiq
	 */
	NON_SECURE_FIQ("132_NonSecureFiq", 132),

	/**
	 * 133_MonPrefetchAbort
	 */
	MON_PREFETCH_ABORT("133_MonPrefetchAbort", 133),

	/**
	 * 134_MonDataAbort
	 */
	MON_DATA_ABORT("134_MonDataAbort", 134),

	/**
	 * 135_MonIrq
	 */
	MON_IRQ("135_MonIrq", 135),

	/**
	 * 136_MonFiq
	 */
	MON_FIQ("136_MonFiq", 136),

	/**
	 * 137_hypPrefetchAbort
	 */
	HYP_PREFETCH_ABORT("137_hypPrefetchAbort", 137),

	/**
	 * 138_hypDataAbort
	 */
	HYP_DATA_ABORT("138_hypDataAbort", 138),

	/**
	 * 139_hypIrq
	 */
	HYP_IRQ("139_hypIrq", 139),

	/**
	 * 140_hypFiq
	 */
	HYP_FIQ("140_hypFiq", 140),

	/**
	 * 141_hypCall
	 */
	HYP_CALL("141_hypCall", 141),

	/**
	 * 142_hypTrap
	 */
	HYP_TRAP("142_hypTrap", 142),

	/**
	 * 143_hypUndefinedInstruction
	 */
	HYP_UNDEFINED_INSTRUCTION("143_hypUndefinedInstruction", 143),

	/**
	 * 144_NonSecureEL1
	 */
	NON_SECURE_EL1("144_NonSecureEL1", 144),

	/**
	 * 144_NonSecureEL2
	 */
	NON_SECURE_EL2("144_NonSecureEL2", 144),

	/**
	 * 144_SecureEL1
	 */
	SECURE_EL1("144_SecureEL1", 144),

	/**
	 * 144_SecureEL3
	 */
	SECURE_EL3("144_SecureEL3", 144),

	/**
	 * 145_exceptionEL1NS
	 */
	EXCEPTION_EL1NS("145_exceptionEL1NS", 145),

	/**
	 * 146_exceptionEL2NS
	 */
	EXCEPTION_EL2NS("146_exceptionEL2NS", 146),

	/**
	 * 147_exceptionEL1S
	 */
	EXCEPTION_EL1S("147_exceptionEL1S", 147),

	/**
	 * 148_exceptionEL3S
	 */
	EXCEPTION_EL3S("148_exceptionEL3S", 148),

	/**
	 * 149_El1_Lower_64_SyncS
	 */
	EL1_LOWER_64_SYNC_S("149_El1_Lower_64_SyncS", 149),

	/**
	 * 150_El1_Lower_64_IrqS
	 */
	EL1_LOWER_64_IRQ_S("150_El1_Lower_64_IrqS", 150),

	/**
	 * 151_El1_Lower_64_FiqS
	 */
	EL1_LOWER_64_FIQ_S("151_El1_Lower_64_FiqS", 151),

	/**
	 * 152_El1_Lower_64_AbortS
	 */
	EL1_LOWER_64_ABORT_S("152_El1_Lower_64_AbortS", 152),

	/**
	 * 153_El1_Lower_32_SyncS
	 */
	EL1_LOWER_32_SYNC_S("153_El1_Lower_32_SyncS", 153),

	/**
	 * 154_El1_Lower_32_IrqS
	 */
	EL1_LOWER_32_IRQ_S("154_El1_Lower_32_IrqS", 154),

	/**
	 * 155_El1_Lower_32_FiqS
	 */
	EL1_LOWER_32_FIQ_S("155_El1_Lower_32_FiqS", 155),

	/**
	 * 156_El1_Lower_32_AbortS
	 */
	EL1_LOWER_32_ABORT_S("156_El1_Lower_32_AbortS", 156),

	/**
	 * 157_El1_CurrentSp0_SyncS
	 */
	EL1_CURRENT_SP0_SYNC_S("157_El1_CurrentSp0_SyncS", 157),

	/**
	 * 158_El1_CurrentSp0_IrqS
	 */
	EL1_CURRENT_SP0_IRQ_S("158_El1_CurrentSp0_IrqS", 158),

	/**
	 * 159_El1_CurrentSp0_FiqS
	 */
	EL1_CURRENT_SP0_FIQ_S("159_El1_CurrentSp0_FiqS", 159),

	/**
	 * 160_El1_CurrentSp0_AbortS
	 */
	EL1_CURRENT_SP0_ABORT_S("160_El1_CurrentSp0_AbortS", 160),

	/**
	 * 161_El1_CurrentSpx_SyncS
	 */
	EL1_CURRENT_SPX_SYNC_S("161_El1_CurrentSpx_SyncS", 161),

	/**
	 * 162_El1_CurrentSpx_IrqS
	 */
	EL1_CURRENT_SPX_IRQ_S("162_El1_CurrentSpx_IrqS", 162),

	/**
	 * 163_El1_CurrentSpx_FiqS
	 */
	EL1_CURRENT_SPX_FIQ_S("163_El1_CurrentSpx_FiqS", 163),

	/**
	 * 164_El1_CurrentSpx_AbortS
	 */
	EL1_CURRENT_SPX_ABORT_S("164_El1_CurrentSpx_AbortS", 164),

	/**
	 * 165_El1_Lower_64_SyncNs
	 */
	EL1_LOWER_64_SYNC_NS("165_El1_Lower_64_SyncNs", 165),

	/**
	 * 166_El1_Lower_64_IrqNs
	 */
	EL1_LOWER_64_IRQ_NS("166_El1_Lower_64_IrqNs", 166),

	/**
	 * 167_El1_Lower_64_FiqNs
	 */
	EL1_LOWER_64_FIQ_NS("167_El1_Lower_64_FiqNs", 167),

	/**
	 * 168_El1_Lower_64_AbortNs
	 */
	EL1_LOWER_64_ABORT_NS("168_El1_Lower_64_AbortNs", 168),

	/**
	 * 169_El1_Lower_32_SyncNs
	 */
	EL1_LOWER_32_SYNC_NS("169_El1_Lower_32_SyncNs", 169),

	/**
	 * 170_El1_Lower_32_IrqNs
	 */
	EL1_LOWER_32_IRQ_NS("170_El1_Lower_32_IrqNs", 170),

	/**
	 * 171_El1_Lower_32_FiqNs
	 */
	EL1_LOWER_32_FIQ_NS("171_El1_Lower_32_FiqNs", 171),

	/**
	 * 172_El1_Lower_32_AbortNs
	 */
	EL1_LOWER_32_ABORT_NS("172_El1_Lower_32_AbortNs", 172),

	/**
	 * 173_El1_CurrentSp0_SyncNs
	 */
	EL1_CURRENT_SP0_SYNC_NS("173_El1_CurrentSp0_SyncNs", 173),

	/**
	 * 174_El1_CurrentSp0_IrqNs
	 */
	EL1_CURRENT_SP0_IRQ_NS("174_El1_CurrentSp0_IrqNs", 174),

	/**
	 * 175_El1_CurrentSp0_FiqNs
	 */
	EL1_CURRENT_SP0_FIQ_NS("175_El1_CurrentSp0_FiqNs", 175),

	/**
	 * 176_El1_CurrentSp0_AbortNs
	 */
	EL1_CURRENT_SP0_ABORT_NS("176_El1_CurrentSp0_AbortNs", 176),

	/**
	 * 177_El1_CurrentSpx_SyncNs
	 */
	EL1_CURRENT_SPX_SYNC_NS("177_El1_CurrentSpx_SyncNs", 177),

	/**
	 * 178_El1_CurrentSpx_IrqNs
	 */
	EL1_CURRENT_SPX_IRQ_NS("178_El1_CurrentSpx_IrqNs", 178),

	/**
	 * 179_El1_CurrentSpx_FiqNs
	 */
	EL1_CURRENT_SPX_FIQ_NS("179_El1_CurrentSpx_FiqNs", 179),

	/**
	 * 180_El1_CurrentSpx_AbortNs
	 */
	EL1_CURRENT_SPX_ABORT_NS("180_El1_CurrentSpx_AbortNs", 180),

	/**
	 * 191_El2_CurrentSp0_Sync
	 */
	EL2_CURRENT_SP0_SYNC("191_El2_CurrentSp0_Sync", 191),

	/**
	 * 192_El2_CurrentSp0_Irq
	 */
	EL2_CURRENT_SP0_IRQ("192_El2_CurrentSp0_Irq", 192),

	/**
	 * 193_El2_CurrentSp0_Fiq
	 */
	EL2_CURRENT_SP0_FIQ("193_El2_CurrentSp0_Fiq", 193),

	/**
	 * 194_El2_CurrentSp0_Abort
	 */
	EL2_CURRENT_SP0_ABORT("194_El2_CurrentSp0_Abort", 194),

	/**
	 * 195_El2_CurrentSpx_Sync
	 */
	EL2_CURRENT_SPX_SYNC("195_El2_CurrentSpx_Sync", 195),

	/**
	 * 196_El2_CurrentSpx_Irq
	 */
	EL2_CURRENT_SPX_IRQ("196_El2_CurrentSpx_Irq", 196),

	/**
	 * 197_El2_CurrentSpx_Fiq
	 */
	EL2_CURRENT_SPX_FIQ("197_El2_CurrentSpx_Fiq", 197),

	/**
	 * 198_El2_CurrentSpx_Abort
	 */
	EL2_CURRENT_SPX_ABORT("198_El2_CurrentSpx_Abort", 198),

	/**
	 * 199_El2_Lower_64_Sync
	 */
	EL2_LOWER_64_SYNC("199_El2_Lower_64_Sync", 199),

	/**
	 * 200_El2_Lower_64_Irq
	 */
	EL2_LOWER_64_IRQ("200_El2_Lower_64_Irq", 200),

	/**
	 * 201_El2_Lower_64_Fiq
	 */
	EL2_LOWER_64_FIQ("201_El2_Lower_64_Fiq", 201),

	/**
	 * 202_El2_Lower_64_Abort
	 */
	EL2_LOWER_64_ABORT("202_El2_Lower_64_Abort", 202),

	/**
	 * 203_El2_Lower_32_Sync
	 */
	EL2_LOWER_32_SYNC("203_El2_Lower_32_Sync", 203),

	/**
	 * 204_El2_Lower_32_Irq
	 */
	EL2_LOWER_32_IRQ("204_El2_Lower_32_Irq", 204),

	/**
	 * 205_El2_Lower_32_Fiq
	 */
	EL2_LOWER_32_FIQ("205_El2_Lower_32_Fiq", 205),

	/**
	 * 206_El2_Lower_32_Abort
	 */
	EL2_LOWER_32_ABORT("206_El2_Lower_32_Abort", 206),

	/**
	 * 207_El3_CurrentSp0_Sync
	 */
	EL3_CURRENT_SP0_SYNC("207_El3_CurrentSp0_Sync", 207),

	/**
	 * 208_El3_CurrentSp0_Irq
	 */
	EL3_CURRENT_SP0_IRQ("208_El3_CurrentSp0_Irq", 208),

	/**
	 * 209_El3_CurrentSp0_Fiq
	 */
	EL3_CURRENT_SP0_FIQ("209_El3_CurrentSp0_Fiq", 209),

	/**
	 * 210_El3_CurrentSp0_Abort
	 */
	EL3_CURRENT_SP0_ABORT("210_El3_CurrentSp0_Abort", 210),

	/**
	 * 211_El3_CurrentSpx_Sync
	 */
	EL3_CURRENT_SPX_SYNC("211_El3_CurrentSpx_Sync", 211),

	/**
	 * 212_El3_CurrentSpx_Irq
	 */
	EL3_CURRENT_SPX_IRQ("212_El3_CurrentSpx_Irq", 212),

	/**
	 * 213_El3_CurrentSpx_Fiq
	 */
	EL3_CURRENT_SPX_FIQ("213_El3_CurrentSpx_Fiq", 213),

	/**
	 * 214_El3_CurrentSpx_Abort
	 */
	EL3_CURRENT_SPX_ABORT("214_El3_CurrentSpx_Abort", 214),

	/**
	 * 215_El3_Lower_64_Sync
	 */
	EL3_LOWER_64_SYNC("215_El3_Lower_64_Sync", 215),

	/**
	 * 216_El3_Lower_64_Irq
	 */
	EL3_LOWER_64_IRQ("216_El3_Lower_64_Irq", 216),

	/**
	 * 217_El3_Lower_64_Fiq
	 */
	EL3_LOWER_64_FIQ("217_El3_Lower_64_Fiq", 217),

	/**
	 * 218_El3_Lower_64_Abort
	 */
	EL3_LOWER_64_ABORT("218_El3_Lower_64_Abort", 218),

	/**
	 * 219_El3_Lower_32_Sync
	 */
	EL3_LOWER_32_SYNC("219_El3_Lower_32_Sync", 219),

	/**
	 * 220_El3_Lower_32_Irq
	 */
	EL3_LOWER_32_IRQ("220_El3_Lower_32_Irq", 220),

	/**
	 * 221_El3_Lower_32_Fiq
	 */
	EL3_LOWER_32_FIQ("221_El3_Lower_32_Fiq", 221),

	/**
	 * 222_El3_Lower_32_Abort
	 */
	EL3_LOWER_32_ABORT("222_El3_Lower_32_Abort", 222),

	/**
	 * 223_exceptionLevelNotHandled
	 */
	EXCEPTION_LEVEL_NOT_HANDLED("223_exceptionLevelNotHandled", 223),

	/**
	 * 224_exceptionSMC
	 */
	EXCEPTION_SMC("224_exceptionSMC", 224),

	/**
	 * 225_atEntrySetting
	 */
	AT_ENTRY_SETTING("225_atEntrySetting", 225),

	/**
	 * 226_noAtEntrySetting
	 */
	NO_AT_ENTRY_SETTING("226_noAtEntrySetting", 226),

	/**
	 * 227_configValueNotSet
	 */
	CONFIG_VALUE_NOT_SET("227_configValueNotSet", 227),

	/**
	 * 228_configValue
	 */
	CONFIG_VALUE("228_configValue", 228),

	/**
	 * 229_configValueSetFailed
	 */
	CONFIG_VALUE_SET_FAILED("229_configValueSetFailed", 229),

	/**
	 * 230_configValueGetFailed
	 */
	CONFIG_VALUE_GET_FAILED("230_configValueGetFailed", 230),

	/**
	 * 231_replacingDuplicatePeripheral
	 */
	REPLACING_DUPLICATE_PERIPHERAL("231_replacingDuplicatePeripheral", 231),

	/**
	 * 232_convertingSVDFile
	 */
	CONVERTING_SVDFILE("232_convertingSVDFile", 232),

	/**
	 * 233_reconvertingSvdFile
	 */
	RECONVERTING_SVD_FILE("233_reconvertingSvdFile", 233),

	/**
	 * 234_unexpectedErrorWhileConvertingSVD
	 */
	UNEXPECTED_ERROR_WHILE_CONVERTING_SVD("234_unexpectedErrorWhileConvertingSVD", 234),

	/**
	 * 235_CMSISToTCFConversionError
	 */
	CMSISTO_TCFCONVERSION_ERROR("235_CMSISToTCFConversionError", 235),

	/**
	 * 236_TREError
	 */
	TREERROR("236_TREError", 236),

	/**
	 * 237_licenseError
	 */
	LICENSE_ERROR("237_licenseError", 237),

	/**
	 * 238_CapabilityNameAllowSettingOfEntryPoint
	 */
	CAPABILITY_NAME_ALLOW_SETTING_OF_ENTRY_POINT("238_CapabilityNameAllowSettingOfEntryPoint", 238),

	/**
	 * 239_CapabilityDescAllowSettingOfEntryPoint
	 */
	CAPABILITY_DESC_ALLOW_SETTING_OF_ENTRY_POINT("239_CapabilityDescAllowSettingOfEntryPoint", 239),

	/**
	 * 240_CapabilityNameHasSharedObjects
	 */
	CAPABILITY_NAME_HAS_SHARED_OBJECTS("240_CapabilityNameHasSharedObjects", 240),

	/**
	 * 241_CapabilityDescHasSharedObjects
	 */
	CAPABILITY_DESC_HAS_SHARED_OBJECTS("241_CapabilityDescHasSharedObjects", 241),

	/**
	 * 242_CapabilityNameHasOsControlledMemorySpace
	 */
	CAPABILITY_NAME_HAS_OS_CONTROLLED_MEMORY_SPACE("242_CapabilityNameHasOsControlledMemorySpace", 242),

	/**
	 * 243_CapabilityDescHasOsControlledMemorySpace
	 */
	CAPABILITY_DESC_HAS_OS_CONTROLLED_MEMORY_SPACE("243_CapabilityDescHasOsControlledMemorySpace", 243),

	/**
	 * 244_CapabilityNameHasTrustzone
	 */
	CAPABILITY_NAME_HAS_TRUSTZONE("244_CapabilityNameHasTrustzone", 244),

	/**
	 * 245_CapabilityDescHasTrustzone
	 */
	CAPABILITY_DESC_HAS_TRUSTZONE("245_CapabilityDescHasTrustzone", 245),

	/**
	 * 246_CapabilityNameHasTrustzoneSecureDebug
	 */
	CAPABILITY_NAME_HAS_TRUSTZONE_SECURE_DEBUG("246_CapabilityNameHasTrustzoneSecureDebug", 246),

	/**
	 * 247_CapabilityDescHasTrustzoneSecureDebug
	 */
	CAPABILITY_DESC_HAS_TRUSTZONE_SECURE_DEBUG("247_CapabilityDescHasTrustzoneSecureDebug", 247),

	/**
	 * 248_CapabilityNameHasVirtualization
	 */
	CAPABILITY_NAME_HAS_VIRTUALIZATION("248_CapabilityNameHasVirtualization", 248),

	/**
	 * 249_CapabilityDescHasVirtualization
	 */
	CAPABILITY_DESC_HAS_VIRTUALIZATION("249_CapabilityDescHasVirtualization", 249),

	/**
	 * 250_CapabilityNameBreakpointCapabilities
	 */
	CAPABILITY_NAME_BREAKPOINT_CAPABILITIES("250_CapabilityNameBreakpointCapabilities", 250),

	/**
	 * 251_CapabilityDescBreakpointCapabilities
	 */
	CAPABILITY_DESC_BREAKPOINT_CAPABILITIES("251_CapabilityDescBreakpointCapabilities", 251),

	/**
	 * 252_CapabilityNameSwBreak
	 */
	CAPABILITY_NAME_SW_BREAK("252_CapabilityNameSwBreak", 252),

	/**
	 * 253_CapabilityDescSwBreak
	 */
	CAPABILITY_DESC_SW_BREAK("253_CapabilityDescSwBreak", 253),

	/**
	 * 254_CapabilityNameHwBreak
	 */
	CAPABILITY_NAME_HW_BREAK("254_CapabilityNameHwBreak", 254),

	/**
	 * 255_CapabilityDescHwBreak
	 */
	CAPABILITY_DESC_HW_BREAK("255_CapabilityDescHwBreak", 255),

	/**
	 * 256_CapabilityNameHwBreakExec
	 */
	CAPABILITY_NAME_HW_BREAK_EXEC("256_CapabilityNameHwBreakExec", 256),

	/**
	 * 257_CapabilityDescHwBreakExec
	 */
	CAPABILITY_DESC_HW_BREAK_EXEC("257_CapabilityDescHwBreakExec", 257),

	/**
	 * 258_CapabilityNameHwBreakCaps
	 */
	CAPABILITY_NAME_HW_BREAK_CAPS("258_CapabilityNameHwBreakCaps", 258),

	/**
	 * 259_CapabilityDescHwBreakCaps
	 */
	CAPABILITY_DESC_HW_BREAK_CAPS("259_CapabilityDescHwBreakCaps", 259),

	/**
	 * 260_CapabilityNameHwBreakDataAddr
	 */
	CAPABILITY_NAME_HW_BREAK_DATA_ADDR("260_CapabilityNameHwBreakDataAddr", 260),

	/**
	 * 261_CapabilityDescHwBreakDataAddr
	 */
	CAPABILITY_DESC_HW_BREAK_DATA_ADDR("261_CapabilityDescHwBreakDataAddr", 261),

	/**
	 * 262_CapabilityNameHwBreakExecAddr
	 */
	CAPABILITY_NAME_HW_BREAK_EXEC_ADDR("262_CapabilityNameHwBreakExecAddr", 262),

	/**
	 * 263_CapabilityDescHwBreakExecAddr
	 */
	CAPABILITY_DESC_HW_BREAK_EXEC_ADDR("263_CapabilityDescHwBreakExecAddr", 263),

	/**
	 * 264_CapabilityNameProcBreak
	 */
	CAPABILITY_NAME_PROC_BREAK("264_CapabilityNameProcBreak", 264),

	/**
	 * 265_CapabilityDescProcBreak
	 */
	CAPABILITY_DESC_PROC_BREAK("265_CapabilityDescProcBreak", 265),

	/**
	 * 266_CapabilityNameProcBreakExec
	 */
	CAPABILITY_NAME_PROC_BREAK_EXEC("266_CapabilityNameProcBreakExec", 266),

	/**
	 * 267_CapabilityDescProcBreakExec
	 */
	CAPABILITY_DESC_PROC_BREAK_EXEC("267_CapabilityDescProcBreakExec", 267),

	/**
	 * 268_flashProgrammingNotSupported
	 */
	FLASH_PROGRAMMING_NOT_SUPPORTED("268_flashProgrammingNotSupported", 268),

	/**
	 * 269_unableToParseExpression
	 */
	UNABLE_TO_PARSE_EXPRESSION("269_unableToParseExpression", 269),

	/**
	 * 270_onlyForVirtualMachine
	 */
	ONLY_FOR_VIRTUAL_MACHINE("270_onlyForVirtualMachine", 270),

	/**
	 * 271_onlyForContext
	 */
	ONLY_FOR_CONTEXT("271_onlyForContext", 271),

	/**
	 * 272_onlyHwBreakpointAllowedForContext
	 */
	ONLY_HW_BREAKPOINT_ALLOWED_FOR_CONTEXT("272_onlyHwBreakpointAllowedForContext", 272),

	/**
	 * 273_memoryReadChunkFailed
	 */
	MEMORY_READ_CHUNK_FAILED("273_memoryReadChunkFailed", 273),

	/**
	 * 274_memoryWriteChunkFailed
	 */
	MEMORY_WRITE_CHUNK_FAILED("274_memoryWriteChunkFailed", 274),

	/**
	 * 275_bpCapContextIdDescription
	 */
	BP_CAP_CONTEXT_ID_DESCRIPTION("275_bpCapContextIdDescription", 275),

	/**
	 * 276_contextIdBpOnlyHW
	 */
	CONTEXT_ID_BP_ONLY_HW("276_contextIdBpOnlyHW", 276),

	/**
	 * 277_verifyFailed
	 */
	VERIFY_FAILED("277_verifyFailed", 277),

	/**
	 * 278_noFeatures
	 */
	NO_FEATURES("278_noFeatures", 278),

	/**
	 * 279_el3HarwareBreakpointNotSupported
	 */
	EL3HARWARE_BREAKPOINT_NOT_SUPPORTED("279_el3HarwareBreakpointNotSupported", 279),

	/**
	 * 280_memWriteStarting
	 */
	MEM_WRITE_STARTING("280_memWriteStarting", 280),

	/**
	 * 281_memWriteSuccesful
	 */
	MEM_WRITE_SUCCESFUL("281_memWriteSuccesful", 281),

	/**
	 * 282_failedToReadFlashConfig
	 */
	FAILED_TO_READ_FLASH_CONFIG("282_failedToReadFlashConfig", 282),

	/**
	 * 283_configValuePretty
	 */
	CONFIG_VALUE_PRETTY("283_configValuePretty", 283),

	/**
	 * 284_configValueSetFail
	 */
	CONFIG_VALUE_SET_FAIL("284_configValueSetFail", 284),

	/**
	 * 285_configValueSetNotAllowed
	 */
	CONFIG_VALUE_SET_NOT_ALLOWED("285_configValueSetNotAllowed", 285),

	/**
	 * 286_configValuePrettyRo
	 */
	CONFIG_VALUE_PRETTY_RO("286_configValuePrettyRo", 286),

	/**
	 * 287_registerGroupCreationFailed
	 */
	REGISTER_GROUP_CREATION_FAILED("287_registerGroupCreationFailed", 287),

	/**
	 * 288_dtslOptionValueChanged
	 */
	DTSL_OPTION_VALUE_CHANGED("288_dtslOptionValueChanged", 288),

	/**
	 * 289_failedToGetFlashProgrammer
	 */
	FAILED_TO_GET_FLASH_PROGRAMMER("289_failedToGetFlashProgrammer", 289),

	/**
	 * 290_platformConnectionFailed
	 */
	PLATFORM_CONNECTION_FAILED("290_platformConnectionFailed", 290),

	/**
	 * 291_verifyError
	 */
	VERIFY_ERROR("291_verifyError", 291),

	/**
	 * 292_trapOnCompiledSwBreak
	 */
	TRAP_ON_COMPILED_SW_BREAK("292_trapOnCompiledSwBreak", 292),

	/**
	 * 293_trapOnCompiledSwBreakDesc
	 */
	TRAP_ON_COMPILED_SW_BREAK_DESC("293_trapOnCompiledSwBreakDesc", 293),

	/**
	 * 294_registerWriteOnly
	 */
	REGISTER_WRITE_ONLY("294_registerWriteOnly", 294),

	/**
	 * 295_registerReadOnly
	 */
	REGISTER_READ_ONLY("295_registerReadOnly", 295),

	/**
	 * The semicolon closes the constant list. A new constant goes above it and needs a matching
	 * key in the messages bundle. A missing key is only noticed when getString throws
	 * MissingResourceException at the first lookup, not when the class loads.
	 */
	;

	/**
	 * Asking for Locale.ROOT makes getBundle settle on the base messages file with no locale
	 * suffix, whatever the default locale, so English text is the same on every machine. It is
	 * loaded once during class initialisation. If the bundle cannot be found, the
	 * MissingResourceException aborts initialisation of the whole enum.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH = ResourceBundle
		.getBundle("com/belbelio/debug/targetaccess/device/messages", Locale.ROOT);

	/**
	 * Not final because refreshLocalized swaps in a new bundle. getLocalisedValue reads the field
	 * on every call, so it uses whichever bundle was assigned last. The field is null only until
	 * the static block below has run.
	 */
	private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;

	/**
	 * Static initialisers run in source order, so this block runs after every constant has been
	 * constructed and after the English bundle field above has been set.
	 */
	static
	{
		// ensure the layer is initialised
		RDDILayer.getInstance();

		// Fills the localised bundle for the first time. Without this call
		// RESOURCE_BUNDLE_LOCALISED would be null and the first getLocalisedValue would throw a
		// NullPointerException.
		refreshLocalized();
	}

	/**
	 * Refresh localized resources.
	 */
	public static void refreshLocalized()
	{
		// With no locale argument, getBundle uses Locale.getDefault(), so calling this again after
		// the default locale changes selects the matching messages file. Keys that file lacks are
		// still found through its parent chain, down to the base file. getBundle caches bundles,
		// so repeating the call for an unchanged locale returns the cached instance.
		RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/targetaccess/device/messages");
	}

	/**
	 * Bundle key for this constant, identical to the text in its Javadoc. Both getEnglishValue and
	 * getLocalisedValue look it up.
	 */
	private final String key;
	/**
	 * Numeric code as given in the constant list. Codes leave gaps: there is no 4, 7 or 30.
	 * NON_SECURE_EL1, NON_SECURE_EL2, SECURE_EL1 and SECURE_EL3 all carry 144, so a code alone
	 * does not identify one constant; the constant itself or its key does.
	 */
	private final int code;

	/**
	 * Enum constructors are implicitly private. Each constant's key and code are fixed here and
	 * never change afterwards.
	 */
	private Messages(String key, int code)
	{
		this.key = key;
		this.code = code;
	}

	/**
	 * Returns the code unchanged; see the note on the code field about shared and missing values.
	 */
	public int getCode()
	{
		return code;
	}

	/**
	 * Renders the English text in four steps: key lookup in the root-locale bundle, parameter
	 * names stripped, nested message arguments rendered in English, then MessageFormat only if at
	 * least one argument remains.
	 */
	@Override
	public String getEnglishValue(Object... args)
	{
		// getString throws MissingResourceException when the key is absent from the base messages
		// file. Nothing here catches it, so it reaches the caller.
		String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
		englishMessage = removeParameterNames(englishMessage); // message format in Java prohibits parameter names
		// Passing false makes nested message arguments render in English too, so an English
		// message never embeds localised fragments. The returned array may be a copy of args; the
		// caller's array is not written to.
		args = removeNesting(args, false);
		// args is null when a caller passes a null array explicitly, and empty when the method is
		// called with no arguments. Both take the else branch.
		if (args != null && args.length > 0)
		{
			// Numbers and dates are formatted the English way, whatever the default locale.
			return new MessageFormat(englishMessage, Locale.ENGLISH).format(args);
		}
		else
		{
			// Without arguments the pattern bypasses MessageFormat, so placeholders such as {0}
			// stay as literal text and a doubled apostrophe is not collapsed to one. A message
			// written for arguments therefore reads as intended only when arguments are supplied.
			return englishMessage;
		}
	}

	/**
	 * Same path as getEnglishValue but against the localised bundle. Nested messages are rendered
	 * localised, and numbers and dates are formatted for the default format locale.
	 */
	@Override
	public String getLocalisedValue(@Nullable Object... args) // Intentionally allows null annotated args to be null
	{
		// Reads the field at call time, so text follows the last refreshLocalized from the next
		// call on. A key missing from the locale-specific file is looked up in its parent bundle
		// before getString gives up with MissingResourceException.
		String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
		localMessage = removeParameterNames(localMessage); // message format in Java prohibits parameter names
		// Passing true makes nested IMessage and IFormattedMessage arguments render through their
		// own localised values before formatting.
		args = removeNesting(args, true);
		if (args != null && args.length > 0)
		{
			// The static MessageFormat.format builds a MessageFormat with the default format
			// locale, unlike the English branch, which pins Locale.ENGLISH. For example, a Double
			// 1234.5 prints as 1,234.5 under an English default and as 1.234,5 under a German one.
			return MessageFormat.format(localMessage, args);
		}
		else
		{
			// As in the English branch, the pattern comes back with names stripped but with
			// placeholders and quote escapes unprocessed.
			return localMessage;
		}
	}

	/**
	 * Replaces every IFormattedMessage or IMessage element with its rendered string so
	 * MessageFormat sees plain text; other elements, including nulls, pass through untouched. When
	 * no element needs replacing, the very same array comes back, and a null array returns null.
	 */
	private static Object[] removeNesting(@Nullable Object[] args, boolean localise)
	{
		if (args != null)
		{
			// Tracks whether args already points at a private copy, so the copy is made at most
			// once and only when some element needs replacing.
			boolean isCopy = false;
			// The scan continues after the first replacement because several arguments can be
			// messages, and all of them go into the same copy.
			for (int i = 0; i < args.length; i++)
			{
				final Object arg = args[i];
				// An IMessage here can be another Messages constant. instanceof is false for null
				// elements, so they skip this branch and reach MessageFormat as null, which prints
				// them as the word null.
				if (arg instanceof IFormattedMessage || arg instanceof IMessage)
				{
					if (!isCopy)
					{
						isCopy = true;
						// Copying before the first write keeps the caller's array intact, since a
						// varargs caller may have passed an existing Object[] that it keeps using.
						// The copy has the same length, and elements already scanned are carried
						// over unchanged.
						args = Arrays.copyOf(args, args.length);
					}

					// An object implementing both interfaces is tested as IFormattedMessage first,
					// so its IFormattedMessage getters are the ones called.
					if (arg instanceof IFormattedMessage)
					{
						if (localise)
						{
							// IFormattedMessage values are asked for their text with no arguments
							// passed from here; this method supplies nothing of its own to them.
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
							// Nested IMessage values are rendered with no arguments. For a
							// Messages constant that means getLocalisedValue takes its no-argument
							// branch and returns the pattern with names stripped but its
							// placeholders, such as {0}, still unfilled.
							args[i] = ((IMessage)arg).getLocalisedValue();
						}
						else
						{
							// The same rule applies in English: a nested Messages constant comes
							// back through getEnglishValue's no-argument branch, unformatted.
							args[i] = ((IMessage)arg).getEnglishValue();
						}
					}
				}
			}
		}
		// The result is the original array, the copy with replacements, or null when null was
		// passed in.
		return args;
	}

	/**
	 * Converts named placeholders into the plain indexed form that MessageFormat accepts. It drops
	 * everything between an opening brace and the next colon, provided that colon comes before the
	 * closing brace. For example, "Read {reg:0} at {addr:1}" becomes "Read {0} at {1}", while
	 * "{0}" is copied as it is.
	 */
	private static String removeParameterNames(String message)
	{
		// A message with no brace cannot hold a placeholder, so it skips the scan and comes back
		// as the same string; "ratio 1:2" is one such case.
		if (message.indexOf('{') < 0)
		{
			return message;
		}

		final StringBuilder builder = new StringBuilder();
		// strip is set from a brace that opens a named placeholder until the colon that ends the
		// name. While it is set, characters are dropped instead of copied.
		boolean strip = false;
		// quoted only records whether the character just before was an unpaired apostrophe. Every
		// other branch clears it, so it covers just the next character, not a whole quoted run.
		boolean quoted = false;
		for (int i = 0; i < message.length(); i++)
		{
			final char current = message.charAt(i);
			switch (current) // NOSONAR - modification required to the format messages
			{
				// Apostrophes are always copied, since MessageFormat still needs them as quote
				// characters. Two in a row toggle quoted on and off again, so after '' the next
				// brace is treated normally.
				case '\'':
					builder.append(current);
					if (quoted)
					{
						quoted = false;
					}
					else
					{
						quoted = true;
					}
					break;
				// A colon that ends a name is dropped along with the name and clears strip. Any
				// other colon, such as one in plain text after a placeholder, is copied.
				case ':':
					if (!strip)
					{
						builder.append(current);
					}
					strip = false;
					quoted = false;
					break;
				// The brace itself is always kept; only the name after it is removed.
				case '{':
					builder.append(current);
					// An apostrophe directly before the brace, as in '{x:1}', leaves the name in
					// place, so MessageFormat later prints the whole brace group literally.
					if (!quoted) // drop a parameter name up to its ':' unless within a quoted sequence
					{
						// Both searches start at this brace. With no closing brace, end is -1;
						// with no colon, colon is -1; either way the test below fails and nothing
						// is stripped. A colon found only after the closing brace, as in "{0} at
						// 1:2" (end 2, colon 8), also leaves the placeholder alone.
						final int end = message.indexOf('}', i);
						final int colon = message.indexOf(':', i);
						if (colon > 0 && colon < end)
						{
							// Set only after the brace was appended, so dropping begins with the
							// first character of the name, e.g. the r of {reg:0}.
							strip = true;
						}
					}
					// Resetting quoted here means only the brace right after an apostrophe is
					// protected; the characters after it are handled normally.
					quoted = false;
					break;
				// Ordinary characters, including the digits of the index and the closing brace,
				// are copied unless they belong to a name being stripped.
				default:
					if (!strip)
					{
						builder.append(current);
					}
					quoted = false;
			}
		}
		// For "{reg:0}" the builder ends up holding "{0}": the brace, then the digit and closing
		// brace after the dropped name and colon.
		return builder.toString();
	}

	/**
	 * No bundle lookup or formatting happens in this method; this constant and the arguments are
	 * handed to the FormattedMessage constructor as given.
	 */
	@Override
	public IFormattedMessage format(Object... args)
	{
		return new FormattedMessage(this, args);
	}

	/**
	 * Returns whatever RDDILayer.getInstance() gives, the same call the static initialiser makes
	 * before loading the localised bundle.
	 */
	public ILayer getLayer()
	{
		return RDDILayer.getInstance();
	}

}
