/*
 * Classifies one instruction for trace decoding, turning the icodec library's generic view plus
 * the raw encoding into an InstructionDecode. doDecodeInstruction first records memory access,
 * width and conditionality, then picks one branch kind from the major opcode. Only when no listed
 * opcode matches does it test the raw encoding against the A64 pointer-authentication matchers and
 * the Thumb branch-future, WLS and LE matchers. Those matchers and the offset helpers share
 * field(), which pulls bit ranges out of the encoding. A last check marks as an indirect branch
 * anything the library calls a branch that the earlier steps left unclassified.
 */
package com.belbelio.debug.trace;

import com.belbelio.debug.icodec.Instruction;
import com.belbelio.debug.icodec.swig.GenericBarrierOperation;
import com.belbelio.debug.icodec.swig.GenericBranchImmOperation;
import com.belbelio.debug.icodec.swig.GenericBranchRegOperation;
import com.belbelio.debug.icodec.swig.GenericConditionalExecution;
import com.belbelio.debug.icodec.swig.GenericHandlerBranchOperation;
import com.belbelio.debug.icodec.swig.GenericHintOperation;
import com.belbelio.debug.icodec.swig.GenericInstruction;
import com.belbelio.debug.icodec.swig.GenericInstructionMajorOpcode;
import com.belbelio.debug.icodec.swig.GenericProcStateOperation;
import com.belbelio.debug.icodec.swig.GenericRegisterModel;
import com.belbelio.debug.icodec.swig.GenericWidth;
import com.belbelio.debug.trace.decode.InstructionDecode;
import com.belbelio.debug.trace.decode.InstructionSet;

/**
 * Uses the icodec library to decode instructions for basic information required by trace 
 */
public class InstructionDecodeCommon {

	/**
	 * Sets flags on a fresh InstructionDecode. instrSet decides which raw-encoding matchers can
	 * hit and which register model the final branch check uses, while newTracedec only affects WFI
	 * and WFE hints.
	 */
	public static InstructionDecode doDecodeInstruction(Instruction instruction, InstructionSet instrSet, int encoding, boolean newTracedec) {
		InstructionDecode decode = new InstructionDecode();

		GenericInstruction genericInstruction = instruction.getInstruction();
		// Either a read or a write of non-zero size counts as a memory access.
		boolean memoryAccess = (genericInstruction.memoryReadSize() != 0 || genericInstruction.memoryWriteSize() != 0);
		decode.setMemoryAccess(memoryAccess);
		decode.set32Bit(genericInstruction.width() == GenericWidth.giw_W);
		GenericConditionalExecution condex = genericInstruction.condex();
		// Anything other than the always condition is marked conditional; some branch kinds below
		// also mark it regardless of condex.
		if (condex != GenericConditionalExecution.gice_al) {
			decode.setConditional();
		}

		GenericInstructionMajorOpcode majorOpcode = genericInstruction.majorOpcode();
		// Barriers split two ways: ISB sets its own flag, and every other barrier minor opcode is
		// treated as a data barrier.
		if (majorOpcode == GenericInstructionMajorOpcode.gimop_barrier) {
			
			GenericBarrierOperation minorOpcode = GenericBarrierOperation.swigToEnum(genericInstruction.minorOpcode());
			if (minorOpcode == GenericBarrierOperation.giop_isb) {
				
				decode.setISB(true);
				
			} else {
				
				decode.setDataBarrier(true);
			}

		} else if (majorOpcode == GenericInstructionMajorOpcode.gimop_proc_state) {

			GenericProcStateOperation minorOpcode = 
				GenericProcStateOperation.swigToEnum(genericInstruction.minorOpcode());
			if (minorOpcode == GenericProcStateOperation.giop_leavex 
			 || minorOpcode == GenericProcStateOperation.giop_enterx) {
				decode.setSpecialWaypoint(true);
			}

		} else if (majorOpcode == GenericInstructionMajorOpcode.gimop_branch_imm) {

			// The library's immediate is narrowed to int and stored as the direct-branch offset.
			long immediate = genericInstruction.signedImmediate();
			decode.setBranchDirect((int)immediate);

			GenericBranchImmOperation minorOpcode = 
				GenericBranchImmOperation.swigToEnum(genericInstruction.minorOpcode());
			// Every immediate branch except plain B is treated as linking, and only the two BLX
			// immediate forms set exchange.
			boolean link = minorOpcode != GenericBranchImmOperation.giop_b;
			decode.setLink(link);
			boolean exchange = (minorOpcode == GenericBranchImmOperation.giop_blx_imm)
	                 || (minorOpcode == GenericBranchImmOperation.giop_blx_imm_h2);
			decode.setExchange(exchange);

		} else if (majorOpcode == GenericInstructionMajorOpcode.gimop_compare_branch) {

			long immediate = genericInstruction.signedImmediate();
			decode.setBranchDirect((int)immediate);
			// Compare-and-branch and test-and-branch are always marked conditional, whatever
			// condex reported.
			decode.setConditional();

		} else if (majorOpcode == GenericInstructionMajorOpcode.gimop_test_and_branch) {

			long immediate = genericInstruction.signedImmediate();
			decode.setBranchDirect((int)immediate);
			decode.setConditional();

		} else if (majorOpcode == GenericInstructionMajorOpcode.gimop_branch_table) {

			// The encoding gives no target offset here, so the branch is recorded as indirect.
			decode.setBranchIndirect();

		} else if (majorOpcode == GenericInstructionMajorOpcode.gimop_handler_branch) {

			decode.setBranchIndirect();
			GenericHandlerBranchOperation minorOpcode = 
				GenericHandlerBranchOperation.swigToEnum(genericInstruction.minorOpcode());
			// Only HBL and HBLP link; every other handler branch stays a plain indirect branch.
			if (minorOpcode == GenericHandlerBranchOperation.giop_hbl) {
				decode.setLink(true);
			} else if (minorOpcode == GenericHandlerBranchOperation.giop_hblp) {
				decode.setLink(true);
			}

		} else if (majorOpcode == GenericInstructionMajorOpcode.gimop_branch_reg) {

			decode.setBranchIndirect();
			GenericBranchRegOperation minorOpcode = 
				GenericBranchRegOperation.swigToEnum(genericInstruction.minorOpcode());
			// All register branches are indirect, and the minor opcode only adds flags: BX and BXJ
			// exchange, BLX links and exchanges, BLR links, and BR and RET add nothing.
			if (minorOpcode == GenericBranchRegOperation.giop_bx) {
				decode.setExchange(true);
			} else if (minorOpcode == GenericBranchRegOperation.giop_blx_reg) {
				decode.setLink(true); decode.setExchange(true);
			} else if (minorOpcode == GenericBranchRegOperation.giop_bxj) {
				decode.setExchange(true);
			} else if (minorOpcode == GenericBranchRegOperation.giop_br) {
				// nothing extra
			} else if (minorOpcode == GenericBranchRegOperation.giop_blr) {
				decode.setLink(true);
			} else if (minorOpcode == GenericBranchRegOperation.giop_ret) {
				// nothing extra
			}

		} else if (majorOpcode == GenericInstructionMajorOpcode.gimop_hint) {

			// wfi/wfe are only treated as direct branches when requested
			GenericHintOperation minorOpcode = GenericHintOperation.swigToEnum(genericInstruction.minorOpcode());
			// With newTracedec set, WFE and WFI are recorded as direct branches with offset 0;
			// otherwise a hint sets nothing here.
			if (newTracedec && (minorOpcode == GenericHintOperation.giop_wfe || minorOpcode == GenericHintOperation.giop_wfi)) {
				decode.setBranchDirect(0);
			}

		} else if (is_br_with_pa(instrSet, encoding)) {
			decode.setBranchIndirect();
		} else if (is_blr_with_pa(instrSet, encoding)) {
			decode.setLink(true);
			decode.setBranchIndirect();
		} else if (is_ret_with_pa(instrSet, encoding)) {
			decode.setBranchIndirect();
		} else if (is_eret_with_pa(instrSet, encoding)) {
			decode.setBranchIndirect();
		} else if (is_bf(instrSet, encoding)) {
			// Branch-future forms become direct branches with offset 0, and their decoded offsets
			// go to set_bf in the order end offset, offset, then the two flags.
			decode.setBranchDirect(0);
			int offset = bf_get_offset(encoding);
			int end_offset = bf_get_end_offset(encoding);
			decode.set_bf(end_offset, offset, false, false);
		} else if (is_bfl(instrSet, encoding)) {
			decode.setBranchDirect(0);
			int offset = bfl_get_offset(encoding);
			int end_offset = bf_get_end_offset(encoding);
			decode.set_bf(end_offset, offset, true, false);
		} else if (is_bfx(instrSet, encoding)) {
			decode.setBranchDirect(0);
			int end_offset = bf_get_end_offset(encoding);
			// BFX and BFLX carry no offset field, so 0 is passed and only the end offset and flags
			// differ.
			decode.set_bf(end_offset, 0, false, true);
		} else if (is_bflx(instrSet, encoding)) {
			decode.setBranchDirect(0);
			int end_offset = bf_get_end_offset(encoding);
			decode.set_bf(end_offset, 0, true, true);
		} else if (is_bfcsel(instrSet, encoding)) {
			decode.setBranchDirect(0);
			int offset = bfcsel_get_offset(encoding);
			int end_offset = bf_get_end_offset(encoding);
			decode.set_bf(end_offset, offset, false, false);
		} else if (is_wls(instrSet, encoding)) {
			// WLS branches forward by the unsigned even immediate, for example 14 for the fields
			// traced at wls_get_imm32.
			decode.setBranchDirect(wls_get_imm32(encoding));
		} else if (is_le(instrSet, encoding)) {
			// LE is recorded as a backward branch, so the same unsigned immediate is negated: 14
			// becomes -14.
			decode.setBranchDirect(-le_get_imm32(encoding));
		}

		GenericRegisterModel rm;
		// Only A64 uses the AArch64 register model; THUMB and any other set fall back to AArch32.
		if (instrSet.equals(InstructionSet.A64)) {
			rm = GenericRegisterModel.grm_aarch64;
		} else {
			rm = GenericRegisterModel.grm_aarch32;
		}
		// Fallback for instructions the library reports as branches that no case above classified.
		// The isBranch check keeps a direct branch that was already set from being overwritten.
		if (genericInstruction.isBranch(rm) && !decode.isBranch()) {
			decode.setBranchIndirect();
		}

		return decode;
	}

	private static boolean is_eret_with_pa(InstructionSet instrSet, int encoding) {
		// The mask clears only bit 10, so exactly two encodings match; the RET matcher below uses
		// the same scheme.
		if (InstructionSet.A64.equals(instrSet) && (encoding & ~0x00000400) == 0xd69f0bff) {
			return true;
		} 
		return false;
	}

	private static boolean is_ret_with_pa(InstructionSet instrSet, int encoding) {
		if (InstructionSet.A64.equals(instrSet) && (encoding & ~0x00000400) == 0xd65f0bff) {
			return true;
		}
		return false;
	}

	private static boolean is_br_with_pa(InstructionSet instrSet, int encoding) {
		// The mask leaves bit 24 and bits 0 to 10 free, so many encodings share one pattern; the
		// BLR matcher differs only in its fixed bits.
		if (InstructionSet.A64.equals(instrSet) && (encoding & 0xfefff800) == 0xd61f0800) {
			return true;
		}
		return false;
	}

	private static boolean is_blr_with_pa(InstructionSet instrSet, int encoding) {
		if (InstructionSet.A64.equals(instrSet) && (encoding & 0xfefff800) == 0xd63f0800) {
			return true;
		}
		return false;
	}

	private static boolean is_bf(InstructionSet instrSet, int encoding) {
		// A zero boff field never matches, so a branch-future end offset is at least 2; the other
		// four branch-future matchers apply the same rule.
		if (InstructionSet.THUMB.equals(instrSet) && (encoding & 0xf860f001) == 0xf040e001 && (boff(encoding) != 0)) {
			return true;
		}
		return false;
	}

	private static boolean is_bfcsel(InstructionSet instrSet, int encoding) {
		if (InstructionSet.THUMB.equals(instrSet) && (encoding & 0xf840f001) == 0xf000e001 && (boff(encoding) != 0)) {
			return true;
		}
		return false;
	}

	private static boolean is_bfx(InstructionSet instrSet, int encoding) {
		if (InstructionSet.THUMB.equals(instrSet) && (encoding & 0xf870f001) == 0xf060e001 && (boff(encoding) != 0)) {
			return true;
		}
		return false;
	}

	private static boolean is_bfl(InstructionSet instrSet, int encoding) {
		if (InstructionSet.THUMB.equals(instrSet) && (encoding & 0xf800f001) == 0xf000c001 && (boff(encoding) != 0)) {
			return true;
		}
		return false;
	}

	private static boolean is_bflx(InstructionSet instrSet, int encoding) {
		if (InstructionSet.THUMB.equals(instrSet) && (encoding & 0xf870f001) == 0xf070e001 && (boff(encoding) != 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Assembles a signed, even offset. For width 5 with bits 16..20 = 1, bits 1..10 = 0 and bit
	 * 11 = 1, the value is (1 << 12) | (1 << 1) = 4098. The top immediate bit is sign-extended.
	 */
	private static int bf_extract_imm_offset(int encoding, int imm_a_width) {
		// The three fields land at bit 12 upward, bits 2 to 11 and bit 1, giving 12 + imm_a_width
		// significant bits with bit 0 left clear.
		int value = ((field(encoding, 16, imm_a_width) << 12) |     // imm[11+imm_a_width:12]
		             (field(encoding, 1, 10) << 2) |                // imm[11:2]
		             (field(encoding, 11, 1) << 1));                // imm[1:1]
		               // imm[0:0] implicitly 0
		int shift = 32 - (12 + imm_a_width);
		// Shifting the top bit up to bit 31 and back arithmetically sign-extends it: for width 1
		// with only bit 16 set, value is 4096, shift is 19 and the result is -4096.
		value = (value << shift) >> shift;
		return value;
	}

	private static int bf_get_offset(int encoding) {
		// BF uses a 5-bit upper field, so offsets span 17 bits, from -65536 to 65534.
		return bf_extract_imm_offset(encoding, 5);
	}

	private static int bfl_get_offset(int encoding) {
		// BFL uses a 7-bit upper field, giving 19-bit offsets from -262144 to 262142.
		return bf_extract_imm_offset(encoding, 7);
	}

	private final static int field(int src, int offset, int width) {
	  // Unsigned extraction, for example field(0x00F00000, 20, 4) is 15. Width must stay below 32,
	  // because 1 << 32 wraps to 1 in Java and would make the mask 0.
	  int mask = ((1 << (width)) - 1);
	  return (src >>> offset) & mask;
	}

	private static int bf_get_end_offset(int encoding) {
		// boff counts halfwords, so boff 3 gives an end offset of 6; since the matchers reject 0,
		// the range is 2 to 30.
		return boff(encoding) << 1;    // imm[0:0] implicitly 0
	}

	private static int boff(int encoding) {
		// Four bits starting at bit 23, so the value is 0 to 15.
		return field(encoding, 23, 4);
	}

	private static boolean is_wls(InstructionSet instrSet, int encoding) {
		if (is_wls_T1(instrSet, encoding) || is_wls_T3(instrSet, encoding)) {
			return true;
		}
		return false;
	}

	private static boolean is_wls_T1(InstructionSet instrSet, int encoding) {
		// Bits 1 to 11 and 16 to 19 are free, and every other bit must match the T1 pattern.
		if (InstructionSet.THUMB.equals(instrSet) && (encoding & ~0x000f0ffe) == 0xf040c001) {
			return true;
		}
		return false;
	}
	
	private static boolean is_wls_T3(InstructionSet instrSet, int encoding) {
		// Rn is bits 16 to 19, and the value 15 is excluded from T3.
		int Rn = field(encoding, 16, 4);
		if (InstructionSet.THUMB.equals(instrSet) && (encoding & ~0x003f0ffe) == 0xf000c001 && Rn != 15) {
			return true;
		}
		return false;
	}

	private static int wls_get_imm32(int encoding) {
		int imml = field(encoding, 11, 1);
		int immh = field(encoding, 1, 10);
		// Bit 11 becomes bit 1 and bits 1 to 10 become bits 2 to 11, giving an unsigned even value
		// from 0 to 4094. For example, bit 11 = 1 and bits 1..10 = 3 give 2 | 12 = 14.
		return ((imml << 1) | (immh << 2));
	}

	private static boolean is_le(InstructionSet instrSet, int encoding) {
		if (is_le_T1(instrSet, encoding) || is_le_T2(instrSet, encoding) || is_le_T3(instrSet, encoding)) {
			return true;
		}
		return false;
	}

	private static boolean is_le_T1(InstructionSet instrSet, int encoding) {
		// The three LE forms differ only in fixed bits 20 and 21, and bits 1 to 11 are the only
		// free bits.
		if (InstructionSet.THUMB.equals(instrSet) && (encoding & ~0x00000ffe) == 0xf00fc001) {
			return true;
		}
		return false;
	}
	
	private static boolean is_le_T2(InstructionSet instrSet, int encoding) {
		if (InstructionSet.THUMB.equals(instrSet) && (encoding & ~0x00000ffe) == 0xf02fc001) {
			return true;
		}
		return false;
	}
	
	private static boolean is_le_T3(InstructionSet instrSet, int encoding) {
		if (InstructionSet.THUMB.equals(instrSet) && (encoding & ~0x00000ffe) == 0xf01fc001) {
			return true;
		}
		return false;
	}

	private static int le_get_imm32(int encoding) {
		int imml = field(encoding, 11, 1);
		int immh = field(encoding, 1, 10);
		// Same bit layout as wls_get_imm32; the result is never negative, and doDecodeInstruction
		// negates it.
		return ((imml << 1) | (immh << 2));
	}

	private static int bfcsel_get_offset(int encoding) {
		// BFCSEL has a 1-bit upper field, so offsets span 13 bits, from -4096 to 4094.
		return bf_extract_imm_offset(encoding, 1);
	}
}
