package com.belbelio.debug.llvm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LLVMManagerTest
{
	/**
	 * @return the size that the disassembler gives the A64 word at address, a space and its text
	 */
	private static String disassemble(int archVer, long address, int word)
	{
		byte[] bytes = { (byte) (word >>> 24), (byte) (word >>> 16), (byte) (word >>> 8), (byte) word };
		StringBuilder text = new StringBuilder();
		int size = LLVMManager.disassembler().disassembleA64(archVer, address, bytes, null, text);
		return size + " " + text;
	}

	/** ADD Xd, Xn, #imm12 */
	private static int addImmediate(int rd, int rn, int imm12)
	{
		return 0x91000000 | (imm12 << 10) | (rn << 5) | rd;
	}

	/** MOVZ Xd, #imm16, which disassembles as MOV */
	private static int movz(int rd, int imm16)
	{
		return 0xd2800000 | (imm16 << 5) | rd;
	}

	/** B to the instruction offset words on */
	private static int branch(int words)
	{
		return 0x14000000 | words;
	}

	@Test
	public void disassemblesA64Words()
	{
		assertEquals("4 NOP", disassemble(0, 0x1000, 0xd503201f));
		assertEquals("4 RET", disassemble(0, 0x1000, 0xd65f03c0));
		assertEquals("4 ADD      x0, x1, #0x10", disassemble(0, 0x1000, addImmediate(0, 1, 0x10)));
		assertEquals("4 MOV      x2, #0x2a", disassemble(0, 0x1000, movz(2, 42)));
		assertEquals("4 B        0x1010", disassemble(0, 0x1000, branch(4)));
	}

	@Test
	public void undecodableWordHasNoSizeOrText()
	{
		assertEquals("0 ", disassemble(0, 0x1000, 0xffffffff));
	}

	@Test
	public void archVersionSelectsTheFeatures()
	{
		// LDADD X0, X0, [X1] is an Armv8.1 atomic
		int ldadd = 0xf8200020;
		assertEquals("0 ", disassemble(0, 0, ldadd));
		assertEquals("4 LDADD    x0, x0, [x1]", disassemble(1, 0, ldadd));
		assertEquals("4 LDADD    x0, x0, [x1]", disassemble(2, 0, ldadd));
	}
}
