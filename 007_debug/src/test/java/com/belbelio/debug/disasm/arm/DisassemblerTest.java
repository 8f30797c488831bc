/*
 * Checks that the shared Disassembler decodes one instruction in each of ARM, Thumb and A64 state,
 * returning its size in bytes and writing its text into a reused builder, and that a callback can
 * supply a branch target's text.
 */
package com.belbelio.debug.disasm.arm;

import static org.junit.Assert.assertEquals;

import com.belbelio.debug.disasslib.swig.Architecture.CoreVersion;
import com.belbelio.debug.disasslib.swig.Architecture.VFPNEONVersion;
import com.belbelio.debug.disasslib.swig.DisasslibCallbackBase;
import com.belbelio.debug.disasslib.swig.InstructionType;

import org.junit.Test;

public class DisassemblerTest
{
	@Test
	public void disassemblesArmThumbAndA64()
	{
		Disassembler disassembler = Disassembler.getInstance();
		StringBuilder text = new StringBuilder();
		// MOV r0, r1
		assertEquals(4, disassembler.disassembleARM(0x8000, 0xe1a00001, null, text, CoreVersion.core_v7A, VFPNEONVersion.vfpneon_none));
		assertEquals("mov r0, r1", text.toString());

		// Cleared before each decode so the next assertion sees only that instruction's text.
		text.setLength(0);
		// The second halfword is 0 here, and the result of 2 shows that only the first was
		// decoded.
		assertEquals(2, disassembler.disassembleThumb(0x8000, (short) 0x4608, (short) 0, false, null, text, CoreVersion.core_v7M,
				VFPNEONVersion.vfpneon_none));
		assertEquals("mov r0, r1", text.toString());

		// BL to 0x8008, which is 32-bit in Thumb
		text.setLength(0);
		assertEquals(4, disassembler.disassembleThumb(0x8000, (short) 0xf000, (short) 0xf802, false, null, text, CoreVersion.core_v7M,
				VFPNEONVersion.vfpneon_none));
		assertEquals("bl 0x8008", text.toString());

		// BL to 0x8010 in A64, whose target the callback names
		DisasslibCallbackBase callback = new DisasslibCallbackBase()
		{
			@Override
			public String callback(InstructionType type, int value, long address, int accessSize)
			{
				// Names only branch targets; the expected text shows it is called with the target
				// 0x8010 and that its string follows the mnemonic.
				return type == InstructionType.D_BORBL ? "main+16 ; 0x" + Long.toHexString(address) : null;
			}
		};
		text.setLength(0);
		assertEquals(4, disassembler.disassembleAArch64(0x8000, 0x94000004, callback, text, CoreVersion.core_v8A_64,
				VFPNEONVersion.vfpneon_v8A_fp_neon));
		assertEquals("bl main+16 ; 0x8010", text.toString());
	}
}
