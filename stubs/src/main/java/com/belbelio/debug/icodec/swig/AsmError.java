/*
 * Keeps an error's kind and expected token as given at construction and returns them unchanged;
 * AsmLib's assembleInstruction reports one with ae_badInstr and at_unknown.
 */
package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native assembler library's error: its kind and, for a missing token, the token
 * that was expected.
 */
public class AsmError {
  private final Type type;
  private final AsmTokenType expectedTokenType;

  public AsmError(Type type, AsmTokenType expectedTokenType) {
    this.type = type;
    this.expectedTokenType = expectedTokenType;
  }

  public Type getType() {
    return type;
  }

  public AsmTokenType getExpectedTokenType() {
    return expectedTokenType;
  }

  /** The stand-in holds no native memory, so there is nothing to free. */
  public void delete() {
  }

  public enum Type {
    ae_badInstr,
    ae_instrNotValidInISA,
    ae_expectToken,
    ae_expectOperand,
    ae_badShift,
    ae_expectBEorLE,
    ae_expectROR,
    ae_expectLSL,
    ae_expectASR,
    ae_noShiftAllowed,
    ae_shiftTypeNotAllowed,
    ae_expectFlagsAIF,
    ae_expectSpecReg,
    ae_badSpecReg,
    ae_expectPsrFlags,
    ae_expectApsrBits,
    ae_deprecatedSpecRegNoFields,
    ae_deprecatedSpecRegFieldAll,
    ae_deprecatedSpecRegFieldFlg,
    ae_deprecatedSpecRegFieldCtl,
    ae_badSpecRegFlags,
    ae_expectBarrierOption,
    ae_expectCondition,
    ae_expectExtSysReg,
    ae_noVcvtFixed,
    ae_noVcvtTypes,
    ae_badDestOperand,
    ae_badSource1Operand,
    ae_badSource2Operand,
    ae_badType,
    ae_incompleteType,
    ae_tooManyTypes,
    ae_badVldstAlign,
    ae_noVstAllLanes,
    ae_badScalarReg,
    ae_expectTypeDestDowngradable,
    ae_expectTypeSource1Downgradable,
    ae_expectScalarDest,
    ae_expectScalarSource1,
    ae_expectScalarSource2,
    ae_scalarIndexOutOfRange,
    ae_expectTypeDest,
    ae_expectTypeSource1,
    ae_noDpImmMode,
    ae_writebackNoOffset,
    ae_disallowType,
    ae_nonUalInstrQuals,
    ae_noHashImmediate,
    ae_unsupportedSpecReg,
    ae_readOnlySpecReg,
    ae_writeOnlySpecReg,
    ae_expectArrangementDest,
    ae_expectArrangementSource1,
    ae_expectArrangementSource2,
    ae_expectNumLanes
  }
}
