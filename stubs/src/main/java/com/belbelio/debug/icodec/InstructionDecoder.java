package com.belbelio.debug.icodec;

import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.disasslib.swig.Architecture;
import com.belbelio.debug.icodec.Capstone.Decoded;
import com.belbelio.debug.icodec.Capstone.Operand;
import com.belbelio.debug.icodec.swig.GenericBarrierOperation;
import com.belbelio.debug.icodec.swig.GenericBranchImmOperation;
import com.belbelio.debug.icodec.swig.GenericBranchRegOperation;
import com.belbelio.debug.icodec.swig.GenericConditionalExecution;
import com.belbelio.debug.icodec.swig.GenericDpImmOperation;
import com.belbelio.debug.icodec.swig.GenericDpRegOperation;
import com.belbelio.debug.icodec.swig.GenericHintOperation;
import com.belbelio.debug.icodec.swig.GenericInstruction;
import com.belbelio.debug.icodec.swig.GenericInstructionMajorOpcode;
import com.belbelio.debug.icodec.swig.GenericLoadStoreMode;
import com.belbelio.debug.icodec.swig.GenericLoadStoreRegOperation;
import com.belbelio.debug.icodec.swig.GenericProcStateOperation;
import com.belbelio.debug.icodec.swig.GenericTransferSize;
import com.belbelio.debug.icodec.swig.GenericWidth;
import com.belbelio.text.FormattedException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the instruction decoder of the native codec library. It hands on to Debian's
 * Capstone 4 (see {@link Capstone}), which decodes A32 (with the ARMv8 encodings), T32 and A64, and
 * makes of its instruction groups, condition codes and operands the instruction that the callers
 * ask about. The architecture does not narrow the decoding. A Thumb word holds the first halfword
 * in its upper half; a 16-bit instruction leaves the lower half unused. A word that Capstone
 * cannot decode is an undefined instruction of the size that its instruction set gives it.
 */
public class InstructionDecoder {
  private static final InstructionDecoder INSTANCE = new InstructionDecoder();

  /** ThumbEE's ENTERX and LEAVEX, which Capstone does not decode. */
  private static final long ENTERX = 0xF3BF8F1FL, LEAVEX = 0xF3BF8F0FL;

  /** Capstone's decoders, opened when first used. */
  private static final class Decoders {
    static final Capstone ARM = new Capstone(Capstone.ARCH_ARM, Capstone.MODE_ARM | Capstone.MODE_V8);
    static final Capstone THUMB = new Capstone(Capstone.ARCH_ARM, Capstone.MODE_THUMB | Capstone.MODE_V8);
    static final Capstone A64 = new Capstone(Capstone.ARCH_ARM64, Capstone.MODE_ARM);
  }

  public static InstructionDecoder getInstance() {
    return INSTANCE;
  }

  public Instruction decode(long encoded, IArchitecture architecture, IInstructionSet instructionSet) {
    if (instructionSet == ARMInstructionSets.A64) {
      return decodeA64(encoded);
    }
    boolean thumb = instructionSet == ARMInstructionSets.THUMB || instructionSet == ARMInstructionSets.THUMB2EE;
    return thumb ? decodeThumb(encoded) : decodeA32(encoded);
  }

  public Instruction decodeA32(long encoded, Architecture architecture) throws FormattedException {
    return decodeA32(encoded);
  }

  public Instruction decodeThumb(long encoded, Architecture architecture) throws FormattedException {
    return decodeThumb(encoded);
  }

  public Instruction decodeT2EE(long encoded, Architecture architecture) throws FormattedException {
    return decodeThumb(encoded);
  }

  public Instruction decodeA64(long encoded, Architecture architecture) throws FormattedException {
    return decodeA64(encoded);
  }

  private static Instruction decodeA32(long encoded) {
    Decoded decoded = Decoders.ARM.decode(littleEndian(encoded));
    return decoded == null ? undefined(4) : build(decoded, false, false);
  }

  private static Instruction decodeA64(long encoded) {
    Decoded decoded = Decoders.A64.decode(littleEndian(encoded));
    return decoded == null ? undefined(4) : build(decoded, true, false);
  }

  private static Instruction decodeThumb(long encoded) {
    byte[] code = { (byte) (encoded >>> 16), (byte) (encoded >>> 24), (byte) encoded, (byte) (encoded >>> 8) };
    Decoded decoded = Decoders.THUMB.decode(code);
    if (decoded != null) {
      return build(decoded, false, true);
    }
    long word = encoded & 0xFFFFFFFFL;
    if (word == ENTERX || word == LEAVEX) {
      GenericProcStateOperation operation = word == ENTERX ? GenericProcStateOperation.giop_enterx
              : GenericProcStateOperation.giop_leavex;
      return new Instruction(4, new GenericInstruction(GenericInstructionMajorOpcode.gimop_proc_state,
              operation.ordinal(), GenericWidth.giw_W, GenericConditionalExecution.gice_al, false, 0, 0, -1, -1, -1, -1,
              0, null, null), Instruction.MIGHT_CHANGE_INSTRUCTION_SET, false, 0, 0, null, -1);
    }
    // The first halfword of a 32-bit instruction starts with 0b11101, 0b11110 or 0b11111.
    return undefined(((encoded >>> 27) & 0x1F) >= 0x1D ? 4 : 2);
  }

  private static byte[] littleEndian(long encoded) {
    return new byte[] { (byte) encoded, (byte) (encoded >>> 8), (byte) (encoded >>> 16), (byte) (encoded >>> 24) };
  }

  private static Instruction undefined(int size) {
    return new Instruction(size, new GenericInstruction(size == 2 ? GenericWidth.giw_N : GenericWidth.giw_W),
            Instruction.UNDEFINED, false, 0, 0, null, -1);
  }

  private static Instruction build(Decoded decoded, boolean a64, boolean thumb) {
    String name = decoded.name;
    List<Operand> operands = decoded.operands;
    Operand first = operands.isEmpty() ? null : operands.get(0);
    Operand last = operands.isEmpty() ? null : operands.get(operands.size() - 1);

    // The registers that the instruction reads or writes.
    List<String> registers = new ArrayList<>(decoded.regsRead);
    registers.addAll(decoded.regsWritten);
    boolean writesPc = decoded.regsWritten.contains("pc");
    for (Operand operand : operands) {
      registers.add(operand.reg);
      registers.add(operand.base);
      registers.add(operand.index);
      writesPc |= "pc".equals(operand.reg) && (operand.access & Capstone.ACCESS_WRITE) != 0;
    }
    long core = 0, special = 0;
    for (String register : registers) {
      int number = register(register, a64);
      if (number >= 0 && (!a64 || number <= 30)) {
        core |= 1L << number;
      } else if (number == 31 || number == 32) {
        special |= number == 31 ? 1 : 8;
      }
    }

    // What the instruction is.
    writesPc |= decoded.inGroup(Capstone.GROUP_JUMP) || decoded.inGroup(Capstone.GROUP_CALL)
            || decoded.inGroup(Capstone.GROUP_RET) || name.equals("eret") || name.equals("drps");
    boolean call = name.equals("bl") || name.equals(a64 ? "blr" : "blx");
    boolean compareOrTest = name.matches("cbn?z|tbn?z");
    boolean immediateTarget = last != null && last.type == Capstone.OP_IMM && writesPc
            && (name.matches("bl?x?") || compareOrTest);
    // An A64 condition code makes only a branch conditional: CSEL and the like always execute.
    boolean conditionCode = decoded.cc >= 1 && decoded.cc <= 14 && (!a64 || writesPc);
    int kind = 0;
    kind |= writesPc && !call ? Instruction.BRANCH : 0;
    kind |= call ? Instruction.CALL : 0;
    kind |= name.equals("bx") ? Instruction.BX : 0;
    kind |= name.equals("bx") && "lr".equals(first.reg) ? Instruction.BX_USING_LR : 0;
    kind |= !a64 && name.equals("mov") && operands.size() == 2 && "pc".equals(last.reg) && !"pc".equals(first.reg)
            ? Instruction.MOV_FROM_PC_TO_R : 0;
    kind |= compareOrTest || conditionCode ? Instruction.CONDITIONAL : 0;
    kind |= a64 ? (name.equals("eret") ? Instruction.MIGHT_CHANGE_INSTRUCTION_SET : 0)
            : (writesPc && !name.matches("bl?|cbn?z|tb[bh]") ? Instruction.MIGHT_CHANGE_INSTRUCTION_SET : 0);
    kind |= thumb && name.equals("blx") && immediateTarget ? Instruction.WORD_ALIGNED_TARGET : 0;
    kind |= name.equals("udf") ? Instruction.UNDEFINED : 0;

    // Where it goes: an immediate is counted from address 0, at which Capstone decoded it.
    Long targetOffset = immediateTarget ? last.imm : null;
    int targetRegister = -1;
    if (name.matches("bx|bxj|br") || call && !immediateTarget) {
      targetRegister = register(first.reg, a64);
    } else if (name.equals("ret")) {
      targetRegister = first == null ? 30 : register(first.reg, a64);
    }

    // The generic view.
    GenericInstructionMajorOpcode major = GenericInstructionMajorOpcode.gimop_other;
    Enum<?> minor = null;
    long rd = -1, rn = -1, rm = -1, rt = -1, immediate = 0;
    GenericTransferSize transferSize = null;
    GenericLoadStoreMode loadStoreMode = null;
    if (immediateTarget) {
      major = compareOrTest ? (name.startsWith("c") ? GenericInstructionMajorOpcode.gimop_compare_branch
              : GenericInstructionMajorOpcode.gimop_test_and_branch) : GenericInstructionMajorOpcode.gimop_branch_imm;
      minor = compareOrTest ? null : name.equals("b") ? GenericBranchImmOperation.giop_b
              : name.equals("bl") ? GenericBranchImmOperation.giop_bl : GenericBranchImmOperation.giop_blx_imm;
      rn = compareOrTest ? register(first.reg, a64) : -1;
      immediate = last.imm - (a64 ? 0 : thumb ? 4 : 8);
    } else if (targetRegister >= 0) {
      major = GenericInstructionMajorOpcode.gimop_branch_reg;
      minor = GenericBranchRegOperation.valueOf("giop_" + (name.equals("blx") ? "blx_reg" : name));
      rm = targetRegister;
    } else if (name.matches("tb[bh]")) {
      major = GenericInstructionMajorOpcode.gimop_branch_table;
      rn = register(first.base, a64);
      rm = register(first.index, a64);
    } else if (name.matches("isb|dmb|dsb")) {
      major = GenericInstructionMajorOpcode.gimop_barrier;
      minor = GenericBarrierOperation.valueOf("giop_" + name);
    } else if (name.matches("wf[ei]")) {
      major = GenericInstructionMajorOpcode.gimop_hint;
      minor = GenericHintOperation.valueOf("giop_" + name);
    } else if (name.matches("adrp?")) {
      major = GenericInstructionMajorOpcode.gimop_adr;
      rd = register(first.reg, a64);
      immediate = last.imm;
    } else if (name.matches("add|sub") && register(first.reg, a64) >= 0
            && operands.stream().allMatch(o -> o.type == Capstone.OP_REG || o == last)) {
      rd = register(first.reg, a64);
      rn = register(operands.get(operands.size() - 2).reg, a64);
      transferSize = a64 && first.reg.matches("x.*|sp") ? GenericTransferSize.gits_X : GenericTransferSize.gits_W;
      if (last.type == Capstone.OP_IMM) {
        major = GenericInstructionMajorOpcode.gimop_dp_imm;
        minor = name.equals("add") ? GenericDpImmOperation.giop_add_imm : GenericDpImmOperation.giop_sub_imm;
        immediate = a64 && last.shiftType == Capstone.A64_SHIFT_LSL ? last.imm << last.shiftValue : last.imm;
      } else if (last.type == Capstone.OP_REG && name.equals("add")) {
        major = GenericInstructionMajorOpcode.gimop_dp_reg;
        minor = GenericDpRegOperation.giop_add_reg;
        rm = register(last.reg, a64);
      }
    } else if (name.matches("ldu?r|stu?r") && register(first.reg, a64) >= 0 && operands.size() >= 2) {
      Operand address = operands.get(1);
      boolean literal = a64 && address.type == Capstone.OP_IMM;
      boolean immediateOffset = address.type == Capstone.OP_MEM && address.index == null
              && (operands.size() == 2 || last.type == Capstone.OP_IMM);
      if (literal || immediateOffset) {
        major = GenericInstructionMajorOpcode.gimop_ldrstr_imm;
        minor = name.startsWith("ld") ? GenericLoadStoreRegOperation.giop_ldr_reg : GenericLoadStoreRegOperation.giop_str_reg;
        rt = register(first.reg, a64);
        rn = literal ? (a64 ? 33 : 15) : register(address.base, a64);
        boolean postIndexed = operands.size() > 2;
        immediate = literal ? address.imm : postIndexed ? (last.subtracted ? -last.imm : last.imm) : address.disp;
        loadStoreMode = !decoded.writeback ? GenericLoadStoreMode.gils_aoff
                : postIndexed ? GenericLoadStoreMode.gils_post_w : GenericLoadStoreMode.gils_pre_w;
        transferSize = first.reg.startsWith("x") ? GenericTransferSize.gits_X : GenericTransferSize.gits_W;
      }
    } else if (name.equals("udf")) {
      major = GenericInstructionMajorOpcode.gimop_undefined;
    }

    GenericConditionalExecution condex = conditionCode ? GenericConditionalExecution.values()[decoded.cc - 1]
            : GenericConditionalExecution.gice_al;
    long[] memory = memorySizes(decoded, a64);
    GenericInstruction generic = new GenericInstruction(major, minor == null ? 0 : minor.ordinal(),
            decoded.size == 2 ? GenericWidth.giw_N : GenericWidth.giw_W, condex, writesPc, memory[0], memory[1],
            rd, rn, rm, rt, immediate, transferSize, loadStoreMode);
    return new Instruction(decoded.size, generic, kind, a64, core, special, targetOffset, targetRegister);
  }

  /**
   * @return the sizes of the memory that a load or store reads and writes: those of the registers
   *         that it transfers, or of the bytes or halfwords that its name says
   */
  private static long[] memorySizes(Decoded decoded, boolean a64) {
    String name = decoded.name;
    boolean load = name.matches("v?ld.*|v?pop|tb[bh]|rfe.*");
    boolean store = name.matches("v?st.*|v?push|srs.*");
    boolean swap = name.startsWith("swp");
    if (!load && !store && !swap) {
      return new long[] { 0, 0 };
    }
    boolean multiple = name.matches("v?(ldm|stm|push|pop).*");
    String stem = name.matches("(ld|st)r.*t") ? name.substring(0, name.length() - 1) : name;
    int unit = multiple ? 0 : stem.endsWith("sw") ? 4 : stem.endsWith("b") ? 1 : stem.endsWith("h") ? 2 : 0;
    // Left out: the base of a load or store multiple, the status of a store exclusive, and the
    // offset of a post-indexed access, which follows the memory operand.
    boolean skipFirst = name.matches("v?(ldm|stm).*") || store && name.matches("st(l?x|.*ex).*");
    long size = 0;
    for (int i = skipFirst ? 1 : 0; i < decoded.operands.size(); i++) {
      Operand operand = decoded.operands.get(i);
      if (operand.type == Capstone.OP_MEM || swap && size != 0) {
        break;
      }
      if (operand.type == Capstone.OP_REG) {
        size += unit != 0 ? unit : registerSize(operand.reg, a64);
      }
    }
    if (size == 0) {
      size = unit != 0 ? unit : name.matches("rfe.*|srs.*") ? 8 : 4;
    }
    return new long[] { load || swap ? size : 0, store || swap ? size : 0 };
  }

  /**
   * @return the number of a core register in the register model (AArch32: SP 13, LR 14, PC 15;
   *         AArch64: SP 31, the zero register 32), or -1 for another register
   */
  private static int register(String name, boolean a64) {
    if (name == null) {
      return -1;
    }
    switch (name) {
    case "sp":
      return a64 ? 31 : 13;
    case "lr":
      return a64 ? 30 : 14;
    case "fp":
      return a64 ? 29 : 11;
    case "wsp":
      return 31;
    case "xzr":
    case "wzr":
      return 32;
    case "pc":
      return a64 ? -1 : 15;
    case "sb":
      return a64 ? -1 : 9;
    case "sl":
      return a64 ? -1 : 10;
    case "ip":
      return a64 ? -1 : 12;
    default:
      return name.matches(a64 ? "[xw]\\d+" : "r\\d+") ? Integer.parseInt(name.substring(1)) : -1;
    }
  }

  private static int registerSize(String name, boolean a64) {
    if (register(name, a64) >= 0) {
      return a64 && !name.startsWith("w") ? 8 : 4;
    }
    switch (name.charAt(0)) {
    case 'b':
      return 1;
    case 'h':
      return 2;
    case 'd':
      return 8;
    case 'q':
    case 'v':
      return 16;
    default:
      return 4;
    }
  }
}
