package com.belbelio.debug.icodec.asm;

import static org.junit.Assert.assertEquals;

import com.belbelio.debug.disasslib.swig.Architecture;
import com.belbelio.debug.disasslib.swig.Architecture.CoreVersion;
import com.belbelio.debug.disasslib.swig.Architecture.VFPNEONVersion;
import com.belbelio.debug.disasslib.swig.TargetArch;
import com.belbelio.debug.icodec.asm.Assembler.AsmInfo;
import com.belbelio.text.FormattedException;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AssemblerTest
{
	private static List<AsmInfo> assemble(String... lines) throws FormattedException
	{
		TargetArch v7a = new TargetArch(new Architecture(CoreVersion.core_v7A, VFPNEONVersion.vfpneon_none));
		return new Assembler().assembleSource(0x8000, Arrays.asList(lines), v7a, null);
	}

	@Test
	public void assemblesDataDirectives() throws FormattedException
	{
		List<AsmInfo> assembled = assemble("DCD 0x12345678", "dcw 1, 2 ; two halfwords");
		assertEquals(3, assembled.size());
		assertEquals(0x12345678, assembled.get(0).opcode);
		assertEquals(4, assembled.get(0).size);
		assertEquals(0x8000, assembled.get(0).address);
		assertEquals(2, assembled.get(2).opcode);
		assertEquals(2, assembled.get(2).size);
		assertEquals(0x8006, assembled.get(2).address);
	}

	@Test
	public void dciTakesTheUnitOfTheSelectedState() throws FormattedException
	{
		// A64 on a v7-A target retargets it to v8-A
		List<AsmInfo> assembled = assemble("THUMB", "DCI 0xbf00", "A64", "DCI 0xd503201f");
		assertEquals(2, assembled.get(0).size);
		assertEquals(4, assembled.get(1).size);
		assertEquals(0x8002, assembled.get(1).address);
	}

	@Test
	public void acceptsValuesThatFitTheirWidth() throws FormattedException
	{
		// Signed values down to the width's minimum, and a 64-bit hex value with the top bit set
		List<AsmInfo> assembled = assemble("DCB -128", "DCW -32768", "DCQ 0x8000000000000000");
		assertEquals(-128, assembled.get(0).opcode);
		assertEquals(-32768, assembled.get(1).opcode);
		assertEquals(0x80000000, assembled.get(3).opcode);
	}

	/**
	 * @return the code of the innermost error that assembling the line gives
	 */
	private static int errorCode(String line)
	{
		try
		{
			assemble(line);
		}
		catch (FormattedException e)
		{
			Throwable error = e;
			while (error.getCause() instanceof FormattedException)
				error = error.getCause();
			return ((FormattedException) error).getFormattedMessage().getCode();
		}
		throw new AssertionError(line + " assembled");
	}

	@Test
	public void rejectsWhatItCannotAssemble()
	{
		// A byte out of range, and a wide DCI in the ARM state
		assertEquals(1170, errorCode("DCB 256"));
		assertEquals(1617, errorCode("DCI.W 0"));
	}
}
