package com.belbelio.debug.icodec;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the native codec library: the binding to Debian's Capstone 4 decoder
 * (package libcapstone4, libcapstone.so.4) through JNA, with which {@link InstructionDecoder}
 * decodes. One instruction is decoded at address 0 with details on, and copied out of native
 * memory into a {@link Decoded} before it is freed. The offsets are those of the C structs
 * cs_insn, cs_detail, cs_arm and cs_arm64 of Capstone 4 on a 64-bit machine.
 */
final class Capstone {

  /** The functions of Capstone's C API that the decoder uses; csh is a size_t. */
  public interface CApi extends Library {
    int cs_open(int arch, int mode, LongByReference handle);
    int cs_option(long handle, int type, long value);
    long cs_disasm(long handle, byte[] code, long codeSize, long address, long count, PointerByReference insn);
    void cs_free(Pointer insn, long count);
    String cs_insn_name(long handle, int insnId);
    String cs_reg_name(long handle, int regId);
  }

  static final CApi C = Native.load("libcapstone.so.4", CApi.class);

  static final int ARCH_ARM = 0;
  static final int ARCH_ARM64 = 1;
  static final int MODE_ARM = 0;
  static final int MODE_THUMB = 1 << 4;
  static final int MODE_V8 = 1 << 6;
  private static final int OPT_DETAIL = 2;
  private static final int OPT_ON = 3;

  /** Instruction groups (cs_group_type). */
  static final int GROUP_JUMP = 1;
  static final int GROUP_CALL = 2;
  static final int GROUP_RET = 3;

  /** Operand types (cs_op_type) and accesses (cs_ac_type). */
  static final int OP_REG = 1;
  static final int OP_IMM = 2;
  static final int OP_MEM = 3;
  static final int ACCESS_WRITE = 2;

  /** The shift of an A64 immediate (arm64_shifter): LSL. */
  static final int A64_SHIFT_LSL = 1;

  /** An operand of a decoded instruction; registers are Capstone's names, null when there is none. */
  static final class Operand {
    int type;
    String reg;
    long imm;
    String base;
    String index;
    long disp;
    int shiftType;
    int shiftValue;
    boolean subtracted;
    int access;
  }

  /** A decoded instruction, copied from native memory. */
  static final class Decoded {
    int size;
    /** The instruction's name, without condition or width suffixes: "b" for beq.w. */
    String name;
    /** Capstone's condition code: arm_cc or arm64_cc, 0 when the instruction has none. */
    int cc;
    boolean writeback;
    final List<Integer> groups = new ArrayList<>();
    final List<String> regsRead = new ArrayList<>();
    final List<String> regsWritten = new ArrayList<>();
    final List<Operand> operands = new ArrayList<>();

    boolean inGroup(int group) {
      return groups.contains(group);
    }
  }

  private final boolean a64;
  private final long handle;

  Capstone(int arch, int mode) {
    LongByReference opened = new LongByReference();
    int error = C.cs_open(arch, mode, opened);
    if (error != 0) {
      throw new IllegalStateException("Capstone cannot open architecture " + arch + " mode " + mode + ": error " + error);
    }
    handle = opened.getValue();
    C.cs_option(handle, OPT_DETAIL, OPT_ON);
    a64 = arch == ARCH_ARM64;
  }

  /** @return the first instruction in code, or null if the bytes there do not decode */
  synchronized Decoded decode(byte[] code) {
    PointerByReference result = new PointerByReference();
    long count = C.cs_disasm(handle, code, code.length, 0, 1, result);
    if (count == 0) {
      return null;
    }
    Pointer insn = result.getValue();
    try {
      Decoded decoded = new Decoded();
      decoded.size = insn.getShort(16) & 0xFFFF;
      decoded.name = C.cs_insn_name(handle, insn.getInt(0));
      Pointer detail = insn.getPointer(232);
      regs(detail, 0, detail.getByte(24), decoded.regsRead);
      regs(detail, 26, detail.getByte(66), decoded.regsWritten);
      for (int i = 0; i < detail.getByte(75); i++) {
        decoded.groups.add(detail.getByte(67 + i) & 0xFF);
      }
      Pointer arch = detail.share(80);
      if (a64) {
        decoded.cc = arch.getInt(0);
        decoded.writeback = arch.getByte(5) != 0;
        for (int i = 0; i < arch.getByte(6); i++) {
          decoded.operands.add(operandA64(arch.share(8 + 56L * i)));
        }
      } else {
        decoded.cc = arch.getInt(20);
        decoded.writeback = arch.getByte(25) != 0;
        for (int i = 0; i < arch.getByte(32); i++) {
          decoded.operands.add(operandA32(arch.share(40 + 48L * i)));
        }
      }
      return decoded;
    } finally {
      C.cs_free(insn, count);
    }
  }

  private void regs(Pointer detail, int offset, int count, List<String> names) {
    for (int i = 0; i < count; i++) {
      names.add(reg(detail.getShort(offset + 2L * i) & 0xFFFF));
    }
  }

  private String reg(int id) {
    return id == 0 ? null : C.cs_reg_name(handle, id);
  }

  private Operand operandA32(Pointer op) {
    Operand operand = new Operand();
    operand.shiftType = op.getInt(4);
    operand.shiftValue = op.getInt(8);
    operand.type = op.getInt(12);
    if (operand.type == OP_REG) {
      operand.reg = reg(op.getInt(16));
    } else if (operand.type == OP_IMM) {
      operand.imm = op.getInt(16);
    } else if (operand.type == OP_MEM) {
      operand.base = reg(op.getInt(16));
      operand.index = reg(op.getInt(20));
      operand.disp = op.getInt(28);
    }
    operand.subtracted = op.getByte(40) != 0;
    operand.access = op.getByte(41);
    return operand;
  }

  private Operand operandA64(Pointer op) {
    Operand operand = new Operand();
    operand.shiftType = op.getInt(12);
    operand.shiftValue = op.getInt(16);
    operand.type = op.getInt(24);
    if (operand.type == OP_REG) {
      operand.reg = reg(op.getInt(32));
    } else if (operand.type == OP_IMM) {
      operand.imm = op.getLong(32);
    } else if (operand.type == OP_MEM) {
      operand.base = reg(op.getInt(32));
      operand.index = reg(op.getInt(36));
      operand.disp = op.getInt(40);
    }
    operand.access = op.getByte(48);
    return operand;
  }
}
