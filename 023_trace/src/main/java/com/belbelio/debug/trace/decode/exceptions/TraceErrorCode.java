/*
 * Lists the fixed set of codes a trace decode error can carry; TraceCorruptedException stores one
 * and returns it from getErrorCode. Codes are grouped by prefix and numbered from 1 upward within
 * each group. Ordinal values follow declaration order, so inserting a constant mid-list shifts the
 * ordinals of every constant after it.
 */
package com.belbelio.debug.trace.decode.exceptions;

/**
 * The list of trace decode error codes.
 */
public enum TraceErrorCode
{
    TR_0,
    TR_1,

    TR_A_1,

    TR_B_1,
    TR_B_2,

    TR_E3_1,
    TR_E3_2,
    TR_E3_3,
    TR_E3_4,
    TR_E3_5,
    TR_E3_6,
    TR_E3_7,
    TR_E3_8,
    TR_E3_9,
    TR_E3_10,
    TR_E3_11,

    TR_E4_1,
    TR_E4_2,
    TR_E4_3,
    TR_E4_4,
    TR_E4_5,
    TR_E4_6,
    TR_E4_7,
    TR_E4_8,
    TR_E4_9,
    TR_E4_10,
    TR_E4_11,
    TR_E4_12,
    TR_E4_13,
    TR_E4_14,
    TR_E4_15,
    TR_E4_16,
    TR_E4_17,
    TR_E4_18,
    TR_E4_19,
    TR_E4_20,
    TR_E4_21,
    TR_E4_22,
    TR_E4_23,
    TR_E4_24,
    TR_E4_25,

    TR_E4D_1,
    TR_E4D_2,
    TR_E4D_3,
    TR_E4D_4,

    TR_P_1,
    TR_P_2,
    TR_P_3,
    TR_P_4,
    TR_P_5,
    TR_P_6,
    TR_P_7,
    TR_P_8,
    TR_P_9,
    TR_P_10,

    TR_T_1,
    TR_T_2,
    TR_T_3,
    TR_T_4,
    TR_T_5,
    TR_T_6,
    TR_T_7,
    TR_T_8,
    TR_T_9,
    TR_T_10,

    TR_FMTV1_1_1,
    TR_FMTV1_1_2,
    TR_FMTV1_1_3,
    TR_FMTV1_1_4,
}
