package com.belbelio.debug.icodec.asm;

/**
 * An operand of a directive: its type and its text.
 */
public class DirectiveOperand
{
	public enum DIRECTIVE_OPERAND_TYPE
	{
		STRING, INT, FLOAT
	}

	public final DIRECTIVE_OPERAND_TYPE type;
	public final String text;

	public DirectiveOperand(DIRECTIVE_OPERAND_TYPE type, String text)
	{
		this.type = type;
		this.text = text;
	}
}
