package com.belbelio.debug.icodec.asm;

import com.belbelio.debug.icodec.swig.AsmError;
import com.belbelio.debug.icodec.swig.AsmInstruction;
import com.belbelio.debug.icodec.swig.AsmOperandType;
import com.belbelio.debug.icodec.swig.AsmToken;
import com.belbelio.debug.icodec.swig.AsmTokenType;
import com.belbelio.debug.icodec.swig.ClientAsmOperand;
import com.belbelio.debug.icodec.swig.ClientInterface;
import com.belbelio.debug.icodec.swig.ExpectedAsmOperandType;
import com.belbelio.debug.icodec.swig.GenericRegisterModel;
import com.belbelio.debug.icodec.swig.GenericRegisterSpecial;
import com.belbelio.debug.icodec.swig.SWIGTYPE_p_unsigned_int;
import com.belbelio.debug.icodec.swig.SWIGTYPE_p_void;
import com.belbelio.debug.icodec.swig.SWIGicodec;
import com.belbelio.text.FormattedException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An instance of a client who communicates with asmLib to perform the assembly
 * of a single instruction.
 */
public class AsmLibClient extends ClientInterface {
  private final String line;

  /**
   * Represents the returned token info from an AsmLibClient.
   */
  private static final class TokenInfo {
    /**
     * Index in line where scanning for the following token resumes.
     */
    public int nextTokenIndex;

    public final AsmTokenType tokenType;

    /**
     * The token text; empty for punctuation and end of line tokens.
     */
    public String text;

    /**
     * Create a new TokenInfo from the given parameters
     *
     * @param index of the next token in the string to search for
     * @param tokenType type of the token
     * @param text text of the token
     */
    public TokenInfo(int index, AsmTokenType tokenType, String text) {
      this.nextTokenIndex = index;
      this.tokenType = tokenType;
      this.text = text;
    }
  }

  /**
   * The token asmLib currently sees, which nextToken replaces.
   */
  private TokenInfo currentToken;

  /**
   * Position in line where the error was generated from.
   */
  private TokenInfo failedToken;

  /**
   * track whether or not we've been told that an error occurred
   */
  private boolean error_caught;

  private AsmError err = null;

  /**
   * Native values from getOpaqueUintPointer, freed by deallocate.
   */
  private List<SWIGTYPE_p_unsigned_int> allocated;

  private static final Map<String, Long> ARMRegNumMap = new HashMap<>();
  private static final Map<String, Long> XRegNumMap;
  private static final Map<String, Long> WRegNumMap;
  private static final Map<String, Long> extRegSNumMap;
  private static final Map<String, Long> extRegDNumMap;
  private static final Map<String, Long> extRegBNumMap;
  private static final Map<String, Long> extRegHNumMap;
  private static final Map<String, Long> extRegQNumMap;
  private static final Map<String, Long> extRegVNumMap;

  static {
    // general purpose AArch32 regs, accept R/P/C register names
    initRegMap(16, "R", ARMRegNumMap);
    // R, P and C names share one map, so "P3" and "C3" resolve to 3 just like "R3".
    initRegMap(16, "P", ARMRegNumMap);
    initRegMap(16, "C", ARMRegNumMap);
    // AArch32 special registers
    addSpecialReg(GenericRegisterModel.grm_aarch32, GenericRegisterSpecial.grs_LR, "LR", ARMRegNumMap);
    addSpecialReg(GenericRegisterModel.grm_aarch32, GenericRegisterSpecial.grs_SP, "SP", ARMRegNumMap);
    addSpecialReg(GenericRegisterModel.grm_aarch32, GenericRegisterSpecial.grs_PC, "PC", ARMRegNumMap);

    // AARCH64 64-bit scalar registers
    XRegNumMap = new HashMap<>();
    initRegMap(31, "X", XRegNumMap);
    addSpecialReg(GenericRegisterModel.grm_aarch64, GenericRegisterSpecial.grs_LR, "LR", XRegNumMap);
    addSpecialReg(GenericRegisterModel.grm_aarch64, GenericRegisterSpecial.grs_SP, "SP", XRegNumMap);
    addSpecialReg(GenericRegisterModel.grm_aarch64, GenericRegisterSpecial.grs_PC, "PC", XRegNumMap);
    addSpecialReg(GenericRegisterModel.grm_aarch64, GenericRegisterSpecial.grs_ZERO, "XZR", XRegNumMap);

    // Extended FP and SIMD regs
    extRegSNumMap = new HashMap<>();
    initRegMap(31, "S", extRegSNumMap);

    extRegDNumMap = new HashMap<>();
    initRegMap(31, "D", extRegDNumMap);

    extRegBNumMap = new HashMap<>();
    initRegMap(16, "B", extRegBNumMap);

    extRegHNumMap = new HashMap<>();
    initRegMap(16, "H", extRegHNumMap);

    extRegQNumMap = new HashMap<>();
    initRegMap(16, "Q", extRegQNumMap);

    extRegVNumMap = new HashMap<>();
    initRegMap(16, "V", extRegVNumMap);

    // AArch64 32-bit scalar register
    WRegNumMap = new HashMap<>();
    initRegMap(31, "W", WRegNumMap);
    addSpecialReg(GenericRegisterModel.grm_aarch64, GenericRegisterSpecial.grs_LR, "WLR", WRegNumMap);
    addSpecialReg(GenericRegisterModel.grm_aarch64, GenericRegisterSpecial.grs_SP, "WSP", WRegNumMap);
    addSpecialReg(GenericRegisterModel.grm_aarch64, GenericRegisterSpecial.grs_PC, "WPC", WRegNumMap);
    addSpecialReg(GenericRegisterModel.grm_aarch64, GenericRegisterSpecial.grs_ZERO, "WZR", WRegNumMap);
  }

  public AsmLibClient(String line) {
    error_caught = false;
    this.line = line;
    allocated = new ArrayList<>();
    // Seeds the scan at index 0, and nextToken then loads the first real token. Because of this,
    // line must be assigned before the call.
    currentToken = new TokenInfo(0, AsmTokenType.at_unknown, null);
    nextToken();
  }

  @Override
  public void currentToken(AsmToken token) {
    // The type is set first so that a failed number parse below can overwrite it.
    token.setType(currentToken.tokenType);
    // Only word and integer tokens carry a value
    switch (currentToken.tokenType) {
      case at_word:
        token.setWord(currentToken.text);
        break;
      case at_integer:
        try {
          // Hex and binary spellings, and values outside long range, make this throw. The token is
          // then reported as at_unknown. The ao_imm path reads such text through parseImmediate
          // instead.
          final long value = Long.parseLong(currentToken.text, 10);
          token.setInteger64(value);
          token.setInteger((int) value);
        } catch (NumberFormatException e) {
          token.setType(AsmTokenType.at_unknown);
        }
        break;
      default:
        ;
    }
  }

  @Override
  public void nextToken() {
    currentToken = computeCurrentToken();
  }

  /**
   * Reads currentToken.nextTokenIndex and changes no field, so it also serves as a one-token
   * lookahead.
   */
  private TokenInfo computeCurrentToken() {
    int index = currentToken.nextTokenIndex;
    for (; index < line.length(); ++index) {
      if (!Character.isWhitespace(line.charAt(index))) {
        char currentChar = line.charAt(index);
        switch (currentChar) {
          case '+':
            return new TokenInfo(index + 1, AsmTokenType.at_plus, "");
          case ':':
            // ':' and '@' both yield at_align.
            return new TokenInfo(index + 1, AsmTokenType.at_align, "");
          case '@':
            return new TokenInfo(index + 1, AsmTokenType.at_align, "");
          case '-':
            return new TokenInfo(index + 1, AsmTokenType.at_minus, "");
          case ';':
            // A ';' is returned without advancing past it. Every later nextToken call yields
            // at_eol again, so the rest of the line is never tokenised.
            return new TokenInfo(index, AsmTokenType.at_eol, "");
          case '!':
            return new TokenInfo(index + 1, AsmTokenType.at_shriek, "");
          case '#':
            return new TokenInfo(index + 1, AsmTokenType.at_hash, "");
          case '^':
            return new TokenInfo(index + 1, AsmTokenType.at_hat, "");
          case '[':
            return new TokenInfo(index + 1, AsmTokenType.at_squarebra, "");
          case ']':
            return new TokenInfo(index + 1, AsmTokenType.at_squareket, "");
          case '{':
            return new TokenInfo(index + 1, AsmTokenType.at_curlybra, "");
          case '}':
            return new TokenInfo(index + 1, AsmTokenType.at_curlyket, "");
          case ',':
            return new TokenInfo(index + 1, AsmTokenType.at_comma, "");
          default:
            // '.' is a word character, so "V0.4S" comes out as one at_word token, which
            // setVectorRegister and parseSimdRegList then split on '.'.
            if (isWordStart(currentChar)) {
              StringBuilder b = new StringBuilder();
              b.append(currentChar);
              ++index;
              for (; index < line.length(); ++index) {
                final char candidate = line.charAt(index);
                if (isWordEnd(candidate)) {
                  b.append(candidate);
                } else {
                  break;
                }
              }
              return new TokenInfo(index, AsmTokenType.at_word, b.toString());
            } else if (isDecimalInt(currentChar)) {
              // Position of the character right after the first digit, the only place a base
              // marker is taken.
              final int imm_type_index = index + 1;
              StringBuilder b = new StringBuilder();
              b.append(currentChar);
              ++index;
              for (; index < line.length(); ++index) {
                final char candidate = line.charAt(index);
                // Only a lowercase 'x' or 'b' directly after the first digit is kept as a base
                // marker, so "0x1F" and "0b101" are each one token. Hex letters are accepted
                // anywhere after that, so "12ab" is also one at_integer token, and base 10 parsing
                // later rejects it.
                if (isBaseImmediateChar(candidate) && (index == imm_type_index)) {
                  b.append(candidate);
                } else if (isDecimalInt(candidate) || isHexInt(candidate)) {
                  b.append(candidate);
                } else {
                  break;
                }
              }
              return new TokenInfo(index, AsmTokenType.at_integer, b.toString());
            } else {
              // The unknown character is not consumed, so repeated nextToken calls return the same
              // at_unknown token.
              return new TokenInfo(index, AsmTokenType.at_unknown, "");
            }
        }
      }
    }

    // Every token built here has "" rather than null as text, so callers can read text.length()
    // without a null check.
    return new TokenInfo(index, AsmTokenType.at_eol, "");
  }

  /**
   * Check if the supplied string is a register in the given map and sets the
   * operand if found.
   *
   * @param tokentext string to be checked
   * @param map map from register names to register values
   * @param operand set to register value if found
   * @param type operand type to have
   * @return agos_found if the register is known, agos_notFound otherwise.
   */
  private GetOperandStatus setRegister(String tokentext, Map<String, Long> map, ClientAsmOperand operand,
          AsmOperandType type) {
    Long regnum = map.get(tokentext);
    if (regnum != null) {
      operand.setType(type);
      operand.setValue(this.getOpaqueUintPointer(regnum));
      return GetOperandStatus.agos_found;
    } else {
      return GetOperandStatus.agos_notFound;
    }
  }

  /**
   * Check if the supplied string is a register and sets the operand if found,
   * if successful, the current token is advanced.
   *
   * @param tokentext string to be checked
   * @param map map from register names to register values
   * @param operand set to register value if found
   * @param type operand type to have
   * @return agos_found if the register is known, agos_notFound otherwise.
   */
  private GetOperandStatus setRegisterContinueParse(String tokentext, Map<String, Long> map,
          ClientAsmOperand operand, AsmOperandType type) {
    GetOperandStatus status = setRegister(tokentext, map, operand, type);
    if (status == GetOperandStatus.agos_found) {
      nextToken();
    }
    return status;
  }

  /**
   * Check if the supplied token starts a register list and sets the
   * operand if found, if successful, the current token is advanced.
   *
   * @param token token to be checked
   * @param regmap register map to find registers.
   * @param operand set to register value if found
   * @param type operand type to have
   * @return agos_found if a register list was parsed, agos_notFound otherwise.
   */
  private GetOperandStatus setRegList(TokenInfo token, Map<String, Long> regmap, ClientAsmOperand operand, AsmOperandType type) {
    Long reglist = parseRegList(token, regmap);

    if (reglist == null) {
      return GetOperandStatus.agos_notFound;
    }

    operand.setType(type);

    /*
     * Encode range information in bits 16-20
     */
    if (operand.isExtRegList()) {
      long eatList = reglist;
      int firstReg = -1;
      int count = 0;

      // Only the first unbroken run of set bits is measured. The scan records where the run starts
      // and stops at the first clear bit after it.
      for (int i = 0; i < 31; i++) {
        if (firstReg == -1) {
          if ((eatList & 1) == 1) {
            firstReg = i;
            count = 1;
          }
        } else {
          if ((eatList & 1) == 1) {
            count += 1;
          } else {
            break;
          }
        }
        eatList >>>= 1;
      }

      // Bit 28 is always set here, marking a stride of 1. {S2-S4} sets reglist bits 2 to 4, so
      // first is 2, count is 3 and the encoded value is 0x10030002.
      final long encoded = 0x10000000 | ((count) << 16) | (firstReg << 0);
      operand.setValue(this.getOpaqueUintPointer(encoded));
    } else {
      operand.setValue(this.getOpaqueUintPointer(reglist));
    }

    nextToken();
    return GetOperandStatus.agos_found;
  }

  /**
   * Check if the supplied string is a SIMD vector register and sets the operand
   * if found, if successful, the current token is advanced.
   *
   * @param tokentext string to be checked
   * @param regmap register map to find registers.
   * @param operand set to register value if found
   * @param type operand type to have
   * @return agos_found if the register is known, agos_notFound otherwise.
   */
  private GetOperandStatus setVectorRegister(String tokentext, Map<String, Long> regmap, ClientAsmOperand operand, AsmOperandType type) {
    String[] d = tokentext.split("\\.");
    String[] valid_types = new String[]{"B", "H", "S", "D"};
    Long lanes = 0L;

    if (d.length != 2 || !regmap.containsKey(d[0])) {
      return GetOperandStatus.agos_notFound;
    }

    final String lanes_string = d[1].replaceAll("\\D+", "");
    final char arrangement_type = d[1].charAt(d[1].length() - 1);

    // For "V2.4S", d is {"V2", "4S"}, lanes is 4 and the arrangement is 'S'. Without a digit count
    // the suffix must be exactly "B", "H", "S" or "D", and lanes stays 0.
    if (lanes_string.length() != 0) {
      lanes = Long.parseLong(lanes_string);
      operand.setArrangementType(arrangement_type, lanes);
    } else {
      if (Arrays.asList(valid_types).contains(d[1])) {
        operand.setArrangementType(arrangement_type, lanes);
      } else {
        return GetOperandStatus.agos_notFound;
      }

    }

    nextToken();

    // A lane index such as "[2]" must follow as a decimal integer token. Anything else gives a
    // syntax error.
    if (currentToken.tokenType == AsmTokenType.at_squarebra) {
      /*
       * Got an index...
       */
      nextToken(); // [
      try {
        operand.setScalarIndex(Integer.parseInt(currentToken.text));
      } catch (NumberFormatException e) {
        return GetOperandStatus.agos_syntaxError;
      }
      nextToken(); // lane index
      nextToken(); // ]
    }

    operand.setType(type);

    // The register number comes from the part before '.', and the arrangement has already been set
    // on operand by this point.
    return setRegister(d[0], regmap, operand, type);
  }

  @Override
  public GetOperandStatus getOperand(ExpectedAsmOperandType expect, AsmInstruction asminstr, ClientAsmOperand operand) {
    if (expect.isSingleExpect()) {
      AsmOperandType expectedOpType = expect.getSingleExpect();
      return processAsmOperand(operand, currentToken, expectedOpType);
    } else {
      // Types are tried in the declaration order of AsmOperandType and the first match wins, so
      // reordering that enum changes which reading is taken.
      for (AsmOperandType type : AsmOperandType.values()) {
        if (expect.isSet(type)) {
          GetOperandStatus result = null;
          result = processAsmOperand(operand, currentToken, type);
          if (result == GetOperandStatus.agos_found) {
            return result;
          }
        }
      }
    }

    return GetOperandStatus.agos_notFound;
  }

  protected GetOperandStatus processAsmOperand(ClientAsmOperand operand, TokenInfo currentToken,
          AsmOperandType type) {
    switch (type) {
      case ao_armreg:
      case ao_coproname:
      case ao_coproreg:
        return setRegisterContinueParse(currentToken.text, ARMRegNumMap, operand, type);
      case ao_armreglist:
        return setRegList(currentToken, ARMRegNumMap, operand, type);
      case ao_extreg_B:
        return setRegisterContinueParse(currentToken.text, extRegBNumMap, operand, type);
      case ao_extreg_H:
        return setRegisterContinueParse(currentToken.text, extRegHNumMap, operand, type);
      case ao_extreg_vector:
        return setVectorRegister(currentToken.text, extRegVNumMap, operand, type);
      case ao_extreg_S:
        return setRegisterContinueParse(currentToken.text, extRegSNumMap, operand, type);
      case ao_extreg_D:
        return setRegisterContinueParse(currentToken.text, extRegDNumMap, operand, type);
      case ao_extreg_Q:
        return setRegisterContinueParse(currentToken.text, extRegQNumMap, operand, type);
      case ao_extreg_S_list:
        return setRegList(currentToken, extRegSNumMap, operand, type);
      case ao_extreg_D_list:
        return setRegList(currentToken, extRegDNumMap, operand, type);
      case ao_extreg_Q_list:
        return setRegList(currentToken, extRegQNumMap, operand, type);
      case ao_extreg_vector_list:
        return parseSimdRegList(operand);
      case ao_wreg:
        return setRegisterContinueParse(currentToken.text, WRegNumMap, operand, type);
      case ao_xreg:
        return setRegisterContinueParse(currentToken.text, XRegNumMap, operand, type);
      case ao_wreg_list:
        return setRegList(currentToken, WRegNumMap, operand, type);
      case ao_xreg_list:
        return setRegList(currentToken, XRegNumMap, operand, type);
      case ao_imm: {
        Long immediate = parseImmediate(currentToken);
        if (immediate != null) {
          operand.setType(AsmOperandType.ao_imm);
          operand.setValue(this.getOpaqueUintPointer(immediate));
          /*
           * Advance past the immediate.
           */
          this.currentToken = computeCurrentToken();
          return GetOperandStatus.agos_found;
        }
        break;
      }
      case ao_label:
        return parsePCRelLabel(currentToken, operand, type);
      default:
        break;
    }

    return GetOperandStatus.agos_notFound;
  }

  private GetOperandStatus parsePCRelLabel(TokenInfo currentToken, ClientAsmOperand operand,
          AsmOperandType type) {
    // Start index of the token in line. A word "foo" at index 5 has nextTokenIndex 8, so this
    // gives 8 - 3 = 5. For '{' the text is empty, so this is the index just past it.
    int currentIndex = currentToken.nextTokenIndex - currentToken.text.length();
    if (this.currentToken.tokenType == AsmTokenType.at_curlybra) {
      nextToken();
      if (this.currentToken.tokenType != AsmTokenType.at_word) {
        return GetOperandStatus.agos_notFound;
      }
      if (this.currentToken.text.equalsIgnoreCase("PC")) {
        nextToken();
        if (this.currentToken.tokenType != AsmTokenType.at_curlyket) {
          return GetOperandStatus.agos_notFound;
        }
        operand.setType(AsmOperandType.ao_label);
        operand.setValue(this.getOpaqueUintPointer(currentIndex - 1)); // offset for start token '{'
        return GetOperandStatus.agos_found;
      } else {
        return GetOperandStatus.agos_notFound;
      }
    } else if (this.currentToken.tokenType == AsmTokenType.at_word) {
      operand.setType(AsmOperandType.ao_label);
      // The stored value is one less than the start of the word, so "foo" at index 5 is stored as
      // 4. The current token is not advanced here.
      operand.setValue(this.getOpaqueUintPointer(currentIndex - 1));
      return GetOperandStatus.agos_found;
    }
    return GetOperandStatus.agos_notFound;
  }

  private GetOperandStatus parseSimdRegList(ClientAsmOperand operand) {
    boolean isFirstReg = true;
    boolean isInRange = false;
    Long increment = 0L;
    Long lastRegSeen = 0L;
    Long count = 0L;
    Long firstReg = 0L;
    Long rangeStart = 0L;
    char arrangement_type = 0;
    int lanes = 0;

    while (currentToken.tokenType != AsmTokenType.at_curlyket) {
      if (currentToken.tokenType == AsmTokenType.at_word) {
        final String firstChar = currentToken.text;
        // Words that are not vector registers are skipped
        if (firstChar.toLowerCase().charAt(0) == 'v') {
          String[] d = currentToken.text.split("\\.");
          if (d.length != 2) {
            return GetOperandStatus.agos_notFound;
          }

          lastRegSeen = extRegVNumMap.get(d[0]);
          if (lastRegSeen == null) {
            return GetOperandStatus.agos_notFound;
          }

          // Lanes and arrangement are overwritten by each register, so the suffix of the last
          // register applies to the whole list.
          String lanes_string = d[1].replaceAll("\\D+", "");
          arrangement_type = d[1].charAt(d[1].length() - 1);

          if (lanes_string.length() != 0) {
            lanes = Integer.parseInt(lanes_string);
          }

          if (isFirstReg) {
            // First reg
            operand.setType(AsmOperandType.ao_extreg_vector_list);
            firstReg = lastRegSeen;
            isFirstReg = false;
          } else {
            if (increment == 0) {
              /*
               * Calculate the increment. If we're in range then it's
               * sequential, otherwise depends if it's a wrap or not.
               */
              if (isInRange) {
                increment = 1L;
              } else {
                // Outside a range, the gap between the first two registers sets the stride, so V1
                // then V3 gives 2.
                if (firstReg < lastRegSeen) {
                  increment = lastRegSeen - firstReg;
                } else {
                  // Wrap-around to next group
                  increment = (32 + lastRegSeen - firstReg) % 32;
                }
              }
            }
          }

          if (isInRange) {
            // At the end of a range the span since its start is added to the 1 already counted for
            // the start register. V2-V5 adds 5 - 2 = 3, giving 4.
            count += (lastRegSeen - rangeStart);
          } else {
            count = count + 1;
          }
        }
        nextToken();
      } else if ((currentToken.tokenType == AsmTokenType.at_comma)
              || (currentToken.tokenType == AsmTokenType.at_curlybra)) {
        nextToken();
      } else if (currentToken.tokenType == AsmTokenType.at_minus) {
        // Have a reg range
        isInRange = true;
        // The span of a range is measured from the register seen before '-'.
        rangeStart = lastRegSeen;
        nextToken();
      } else {
        return GetOperandStatus.agos_notFound;
      }
    }

    if (count == 1) {
      // If we've only got one reg in the range then we'll always
      // have an increment of 1.
      increment = 1L;
    }

    nextToken();

    if (currentToken.tokenType == AsmTokenType.at_squarebra) {
      /*
       * Got an index...
       */
      nextToken(); // [
      operand.setScalarIndex(Integer.parseInt(currentToken.text));
      nextToken(); // lane index
      nextToken(); // ]
    }

    if (arrangement_type != 0) {
      // Packs the list as the increment from bit 28, the count from bit 16 and the first register
      // in the low bits. {V1.4S, V3.4S} gives increment 2, count 2 and first 1, so 0x20020001.
      // {V2.4S-V5.4S} gives increment 1, count 4 and first 2, so 0x10040002.
      Long value = (increment << 28) | (count << 16) | (firstReg << 0);
      operand.setValue(this.getOpaqueUintPointer(value));
      operand.setArrangementType(arrangement_type, lanes);
    } else {
      // no valid arrangement type found in the register list.
      return GetOperandStatus.agos_syntaxError;
    }
    return GetOperandStatus.agos_found;
  }

  /**
   * @param token starting token where the reg list starts
   * @param regmap register map to find registers.
   * @return a bit field representation of the reg list, null if there is no
   * register list
   */
  private Long parseRegList(TokenInfo token, Map<String, Long> regmap) {
    Long armRegNum;
    Long armRegPrevNum = 0L;
    Long reglist = 0L;
    boolean inRange = false;

    if (token.tokenType != AsmTokenType.at_curlybra) {
      return null;
    }

    /*
     * NB - token gets advanced during the loop that evaluates the list, but if
     * it is not a list the error for positioning of it will happen later
     */
    TokenInfo peek = computeCurrentToken();

    // computeCurrentToken only reads currentToken, so the peek above looks at the entry after '{'
    // without consuming it. A list is assumed only when that entry is a word naming a register in
    // regmap.
    if (!peek.tokenType.equals(AsmTokenType.at_word) || !regmap.containsKey(peek.text)) {
      return null;
    }

    /*
     * At this point, it is safe to assume that we have a register list,
     * without this check, we would build up the mask until we find a problem.
     * We also know there is at least one register in the list
     */
    AsmTokenType tokenType;
    // The loop starts on the '{' itself, which the at_curlybra case skips, and stops with '}'
    // still current for setRegList to consume. An at_eol before '}' reaches the default case and
    // gives null.
    while ((tokenType = currentToken.tokenType) != AsmTokenType.at_curlyket) {
      switch (tokenType) {
        case at_word:
          /*
           * If a range is specified, find the first and last
           */
          armRegNum = regmap.get(currentToken.text);
          if (armRegNum == null) {
            /*
             * Not a recognised register, but the list starts with one,
             * therefore we assume a syntax error - so fail
             */
            return null;
          }

          // If range, then generate the range of bits
          if (inRange) {
            // A range sets every bit from the previous register to this one inclusive, so
            // {R0-R3,R5} gives 0b101111 = 0x2F.
            for (long i = armRegPrevNum; i <= armRegNum; ++i) {
              reglist |= (1L << (int) i);
            }

            // Reset the range when the end is reached
            inRange = false;
          } else {
            reglist = reglist | (1L << (int) (long) armRegNum);
          }

          armRegPrevNum = armRegNum;
          break;
        case at_curlybra:
          // Just skip this
          break;
        case at_minus:
          inRange = true;
          break;
        case at_comma:
          inRange = false;
          break;
        default:
          /*
           * We have hit something that is not allowed in a list, so fail
           */
          return null;
      }
      nextToken();
    }

    return reglist;
  }

  private Long parseImmediate(TokenInfo token) {
    int base;
    String s = token.text;
    if (s.toLowerCase().startsWith("0b")) {
      // "0b" or "0x" with no digits after it gives null.
      if (s.length() < 3) {
        return null;
      }
      s = s.substring(2);
      base = 2;
    } else if (s.toLowerCase().startsWith("0x")) {
      if (s.length() < 3) {
        return null;
      }
      s = s.substring(2);
      base = 16;
    } else {
      if (s.isEmpty()) {
        return null;
      }
      base = 10;
    }

    try {
      // longValue keeps only the low 64 bits, so "0x10000000000000001" becomes 1. Digits that are
      // invalid for the base give null.
      return new BigInteger(s, base).longValue();
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static void addSpecialReg(GenericRegisterModel model,
          GenericRegisterSpecial special,
          String name,
          Map<String, Long> dest) {
    if (SWIGicodec.genericRegisterSpecialExists(model, special)) {
      final long genericNum = SWIGicodec.genericRegisterForSpecial(model, special);
      dest.put(name, genericNum);
      // all supported special registers are case insensitive
      dest.put(name.toLowerCase(), genericNum);
    }
  }

  /**
   * Each number maps to itself under both the given prefix and its lower-case form, so "X3" and
   * "x3" both give 3.
   */
  private static void initRegMap(int nregs, String name, Map<String, Long> regmap) {
    for (long i = 0; i < 32; i++) {
      regmap.put(name + i, i);
      regmap.put(name.toLowerCase() + i, i);
    }
  }

  /**
   * Each call allocates a native unsigned int and records it. The returned pointer stays valid
   * until deallocate frees every recorded allocation.
   */
  public SWIGTYPE_p_void getOpaqueUintPointer(long value) {
    SWIGTYPE_p_unsigned_int resgNum = SWIGicodec.new_uint_p();
    allocated.add(resgNum);
    SWIGicodec.uint_p_assign(resgNum, value);
    return SWIGicodec.uint_p_to_void_p(resgNum);
  }

  @Override
  public boolean diagnoseError(AsmError err) {
    // Only the first diagnosed error is kept. error_caught is never cleared, so every later call
    // returns false.
    if (error_caught) {
      // we've already seen an error so report as not matched
      return false;
    }

    /*
     * Adjust the failed token to point to the symbol before the newly
     * loaded token, this will be an actual symbol to point at.
     */
    failedToken = new TokenInfo(currentToken.nextTokenIndex - 1, currentToken.tokenType, currentToken.text);
    // Only the type and the expected token are copied into a new AsmError. This object owns that
    // copy, and raiseErrorException deletes it.
    this.err = new AsmError(err.getType(), err.getExpectedTokenType());
    error_caught = true;
    // we have caught this error
    return true;
  }

  public void raiseErrorExceptionExpectToken(AsmError err) throws FormattedException {
    AsmTokenType type = err.getExpectedTokenType();
    switch (type) {
      case at_shriek:
        throw new FormattedException(Messages.ERRORS_SHRIEK_MISSING_A1244E);
      case at_hash:
        throw new FormattedException(Messages.ERRORS_HASH_MISSING_A1189E);
      case at_comma:
        throw new FormattedException(Messages.ERRORS_COMMA_MISSING_A1106E);
      case at_squarebra:
        throw new FormattedException(Messages.ERRORS_MISS_BRA_A1211E);
      case at_squareket:
        throw new FormattedException(Messages.ERRORS_MISS_SQ_KET_A1169E);
      case at_curlybra:
        throw new FormattedException(Messages.ERRORS_BRA_MISS_A1156E);
      case at_curlyket:
        throw new FormattedException(Messages.ERRORS_KET_MISS_A1171E);
      case at_integer:
        throw new FormattedException(Messages.ERRORS_BAD_DEC_A1406E);
      default:
        throw new FormattedException(Messages.GENERIC_UNHANDLED_ERROR_NC.format(""));
    }
  }

  public void raiseErrorExceptionExpectOperand(AsmError err) throws FormattedException {
  }

  /**
   * Frees every native value handed out by getOpaqueUintPointer, so operands set from them must
   * not be read afterwards.
   */
  public void deallocate() {
    for (SWIGTYPE_p_unsigned_int p : allocated) {
      SWIGicodec.delete_uint_p(p);
    }
  }

  public void raiseErrorException() throws FormattedException {
    try {
      // Requires an earlier diagnoseError, because err is null otherwise. It is null again after
      // this method returns or throws.
      switch (err.getType()) {
        case ae_badInstr:
        case ae_instrNotValidInISA:
          throw new FormattedException(Messages.ERRORS_INSTR_NOT_SUPPORTED_ON_THIS_TARGET_A1618E);
        case ae_expectToken:
          raiseErrorExceptionExpectToken(err);
          break;
        case ae_expectOperand:
          throw new FormattedException(Messages.ERRORS_SPECIFIED_OPERAND_NOT_ALLOWED_A1913E);
        case ae_badShift:
          throw new FormattedException(Messages.ERRORS_BAD_SHIFT_A1147E);
        case ae_expectBEorLE:
          throw new FormattedException(Messages.ERRORS_EXPECT_WORDS_A1838E.format("BE", "LE"));
        case ae_expectROR:
          throw new FormattedException(Messages.P1LINE_EXPECT_WORD_A1500E.format("ROR"));
        case ae_expectLSL:
          throw new FormattedException(Messages.P1LINE_EXPECT_WORD_A1500E.format("LSL"));
        case ae_expectASR:
          throw new FormattedException(Messages.P1LINE_EXPECT_WORD_A1500E.format("ASR"));
        case ae_noShiftAllowed:
          throw new FormattedException(Messages.ERRORS_SHIFT_NOT_ALLOWED_A1856E);
        case ae_shiftTypeNotAllowed:
          throw new FormattedException(Messages.ERRORS_SHIFT_TYPE_NOT_ALLOWED_A1857E);
        case ae_expectFlagsAIF:
          throw new FormattedException(Messages.ERRORS_EXPECTED_FLAGS_A1574E.format("AIF"));
        case ae_expectSpecReg: // NOTE: Fall-through
        case ae_badSpecReg:
          // Reports the text of the token that was current when the error was diagnosed.
          throw new FormattedException(Messages.ERRORS_BADPSR_A1715E.format(failedToken.text));
        case ae_expectPsrFlags:
          throw new FormattedException(Messages.ERRORS_BAD_CSPSR_FIELDS_A1846E);
        case ae_expectApsrBits:
          throw new FormattedException(Messages.EXPR_APSR_BADFIELD_A1713E);
        case ae_deprecatedSpecRegNoFields: // NOTE: Fall-through
        case ae_deprecatedSpecRegFieldAll:
          throw new FormattedException(Messages.EXPR_PSR_DEPRECATED_CF_A1450E);
        case ae_deprecatedSpecRegFieldFlg:
          throw new FormattedException(Messages.EXPR_PSR_DEPRECATED_F_A1448E);
        case ae_deprecatedSpecRegFieldCtl:
          throw new FormattedException(Messages.EXPR_PSR_DEPRECATED_C_A1449E);
        case ae_badSpecRegFlags:
          throw new FormattedException(Messages.EXPR_MRS_DOES_NOT_SELECT_FIELDS_A1261E);
        case ae_expectBarrierOption:
          throw new FormattedException(Messages.ERRORS_UNKNOWN_MEM_BARRIER_OPTION_A1753E);
        case ae_expectCondition:
          throw new FormattedException(Messages.ERRORS_BAD_CONDITION_CODE_A1541E.format());
        case ae_expectExtSysReg:
          throw new FormattedException(Messages.ERRORS_BAD_VFPOP_NEON_SYSTEM_REGISTER_A1769E);
        case ae_noVcvtFixed:
          throw new FormattedException(Messages.ERRORS_CONVERT_FIXED_POINT_A1774E);
        case ae_noVcvtTypes:
          throw new FormattedException(Messages.ERRORS_CONVERT_NOT_POSSIBLE_A1775E);
        case ae_badDestOperand: // NOTE: Fall-through
        case ae_badSource1Operand: // NOTE: Fall-through
        case ae_badSource2Operand:
          throw new FormattedException(Messages.ERRORS_UN_EXP_OP_A1152E);
        case ae_badType:
          throw new FormattedException(Messages.ERRORS_TYPE_NOT_MATCHED_A1683E);
        case ae_incompleteType:
          throw new FormattedException(Messages.ERRORS_MISSING_DATA_TYPES_A1835E);
        case ae_tooManyTypes:
          throw new FormattedException(Messages.ERRORS_TOO_MANY_DATA_TYPES_A1668E);
        case ae_badVldstAlign:
          throw new FormattedException(Messages.ERRORS_BAD_VLDST_ALIGN_A1841E);
        case ae_noVstAllLanes:
          throw new FormattedException(Messages.ERRORS_VST_NOT_ALLOWED_A1615E);
        // These three cases return without throwing, so the caller sees no exception.
        case ae_badScalarReg: // NOTE: Fall-through
        case ae_expectTypeDestDowngradable: // NOTE: Fall-through
        case ae_expectTypeSource1Downgradable:
          // not reported as an error
          break;
        case ae_expectScalarDest:
          throw new FormattedException(Messages.ERRORS_EXPECT_SCALAR_DEST_A1839E);
        case ae_expectScalarSource1:
          throw new FormattedException(Messages.ERRORS_EXPECT_SCALAR_SOURCE1_A1840E);
        case ae_expectScalarSource2:
          throw new FormattedException(Messages.ERRORS_DM_MUST_BE_SCALAR_A1706E);
        case ae_scalarIndexOutOfRange:
          throw new FormattedException(Messages.ERRORS_SCALAR_INDEX_OUT_OF_RANGE_A1849E);
        case ae_expectTypeDest:
          throw new FormattedException(Messages.ERRORS_EXPECT_DATA_TYPE_DEST_A1836E.format());
        case ae_expectTypeSource1:
          throw new FormattedException(Messages.ERRORS_EXPECT_DATA_TYPE_SOURCE1_A1837E.format());
        case ae_noDpImmMode:
          throw new FormattedException(Messages.ERRORS_BAD_SYNTAX_FOR_PSEUDO_A1842E);
        case ae_writebackNoOffset:
          throw new FormattedException(Messages.ERRORS_WRITEBACK_AMBIGUOUS_A1810E);
        case ae_disallowType:
          throw new FormattedException(Messages.ERRORS_DATA_TYPE_NOT_ALLOWED_A1669E);
        case ae_nonUalInstrQuals:
          throw new FormattedException(Messages.ERRORS_NON_UAL_QUALIFIERS_A1850E);
        case ae_noHashImmediate:
          throw new FormattedException(Messages.ERRORS_HASHLESS_CONSTANT_A1865W);
        case ae_unsupportedSpecReg:
          throw new FormattedException(Messages.ERRORS_UNSUPPORTED_SPEC_REG_A1902E);
        case ae_readOnlySpecReg:
          throw new FormattedException(Messages.ERRORS_REGISTER_READ_ONLY_A1805E);
        case ae_writeOnlySpecReg:
          throw new FormattedException(Messages.ERRORS_REGISTER_WRITE_ONLY_A1806E);
        case ae_expectArrangementDest:
          throw new FormattedException(Messages.ERRORS_EXPECT_ARRANGEMENT_DEST_A1918E);
        case ae_expectArrangementSource1:
          throw new FormattedException(Messages.ERRORS_EXPECT_ARRANGEMENT_SOURCE1_A1919E);
        case ae_expectArrangementSource2:
          throw new FormattedException(Messages.ERRORS_EXPECT_ARRANGEMENT_SOURCE2_A1920E);
        case ae_expectNumLanes:
          throw new FormattedException(Messages.ERRORS_EXPECTED_NUMBER_OF_LANES_A1924E);
        default:
          throw new FormattedException(Messages.GENERIC_UNHANDLED_ERROR_NC.format("DS5 Inline Assembler"));
      }
    } finally {
      // Make sure we delete what we've allocated from asmLib
      err.delete();
      err = null;
    }
  }

  private boolean isDecimalInt(final char candidate) {
    if (candidate >= '0' && candidate <= '9') {
      return true;
    } else {
      return false;
    }
  }

  private boolean isHexInt(final char candidate) {
    if ((candidate >= '0' && candidate <= '9')
            || (candidate >= 'a' && candidate <= 'f')
            || (candidate >= 'A' && candidate <= 'F')) {
      return true;
    } else {
      return false;
    }
  }

  private boolean isBaseImmediateChar(final char candidate) {
    if (candidate == 'x' || candidate == 'b') {
      return true;
    } else {
      return false;
    }
  }

  private boolean isWordStart(final char candidate) {
    if ((candidate >= 'A' && candidate <= 'Z')
            || (candidate >= 'a' && candidate <= 'z')
            || (candidate == '_')
            || (candidate == '.')
            || (candidate == '$')) {
      return true;
    } else {
      return false;
    }
  }

  private boolean isWordEnd(final char candidate) {
    if ((candidate >= 'A' && candidate <= 'Z')
            || (candidate >= 'a' && candidate <= 'z')
            || (candidate >= '0' && candidate <= '9')
            || (candidate == '_')
            || (candidate == '.')
            || (candidate == '$')) {
      return true;
    } else {
      return false;
    }
  }
}
