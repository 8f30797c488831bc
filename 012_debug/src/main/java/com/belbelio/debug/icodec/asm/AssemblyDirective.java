package com.belbelio.debug.icodec.asm;

import java.util.List;
import java.util.Locale;

/**
 * A directive on a line of assembly: a code directive, which selects the instruction set, or a
 * data directive, which places data; with its operands.
 */
public class AssemblyDirective
{
	public interface IDirective
	{
	}

	public enum ARCH_DIRECTIVE implements IDirective
	{
		ARM, CODE32, THUMB, CODE16, THUMBX, A64
	}

	public enum DATA_DIRECTIVE implements IDirective
	{
		DCB, DCW, DCWU, DCD, DCDU, DCI, DCI_W, DCQ, DCQU, DCFS, DCFSU, DCFD, DCFDU
	}

	public final String instruction;
	public final IDirective directive;
	public final List<DirectiveOperand> operands;

	public AssemblyDirective(String instruction, IDirective directive, List<DirectiveOperand> operands)
	{
		this.instruction = instruction;
		this.directive = directive;
		this.operands = operands;
	}

	/**
	 * @param name the name of a directive, in any case, with "_W" for a ".W" suffix
	 * @return the directive, or null if there is none of that name
	 */
	public static IDirective stringToDirective(String name)
	{
		String upper = name.toUpperCase(Locale.ROOT);
		for (ARCH_DIRECTIVE directive : ARCH_DIRECTIVE.values())
		{
			if (directive.name().equals(upper))
				return directive;
		}
		for (DATA_DIRECTIVE directive : DATA_DIRECTIVE.values())
		{
			if (directive.name().equals(upper))
				return directive;
		}
		return null;
	}

	public boolean isValidCodeDirective()
	{
		return directive instanceof ARCH_DIRECTIVE;
	}

	public boolean isValidDataDirective()
	{
		return directive instanceof DATA_DIRECTIVE;
	}
}
