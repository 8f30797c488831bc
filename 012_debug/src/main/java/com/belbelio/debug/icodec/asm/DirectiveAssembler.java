/*
 * Turns one line of assembler directive text either into a list of AsmInfo entries or into a
 * change of the TargetArch instruction state. The public assembleDirective passes the line through
 * simpleDirectiveLexer and simpleDirectiveParser to get an AssemblyDirective. A code directive is
 * then mapped to a FeatureStateSelection and selected on the TargetArch, while a data directive is
 * dispatched by kind to one assembleDC* method. Each of those walks the operands in order, parses
 * them with parseLong, parseFloat or parseDouble, and emits entries at consecutive addresses from
 * the given start. The TargetArch is shared state: a code directive changes its primary state, and
 * later DCI directives read that state to pick their width.
 */
package com.belbelio.debug.icodec.asm;

import com.belbelio.debug.icodec.asm.Assembler.AsmInfo;
import com.belbelio.debug.icodec.asm.AssemblyDirective.ARCH_DIRECTIVE;
import com.belbelio.debug.icodec.asm.AssemblyDirective.DATA_DIRECTIVE;
import com.belbelio.debug.disasslib.swig.Architecture;
import com.belbelio.debug.disasslib.swig.Architecture.CoreVersion;
import com.belbelio.debug.disasslib.swig.TargetArch;
import com.belbelio.debug.disasslib.swig.TargetArch.FeatureStateSelection;
import com.belbelio.text.FormattedException;
import com.belbelio.util.HexNumberHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Directive Assembler to assemble data and code directives  
 */
public class DirectiveAssembler 
{
	//RegExp for simple directives
	private static Pattern DIRECTIVE_NAME = Pattern.compile("\\s*(\\w+(\\.w|\\.W)?|\\w+)");
	/**
	 * An operand is a run of word characters, dots and signs, a double-quoted string with no inner
	 * quote, or a ';' comment running to the end of the line. Together with DIRECTIVE_NAME, whose
	 * optional .w/.W suffix keeps "DCI.W" as one name, this is all the lexer recognises.
	 */
	private static Pattern DIRECTIVE_OPERAND = Pattern.compile("\\s*([\\w\\.+-]+|\"[^\"]+\"|;.*$)\\s*");
	private static Pattern OPERATOR_STRING = Pattern.compile("\\s*\"([^\"]+)\"");
	/**
	 * Integers are signed decimal, 0x hex or 2_ binary, the same prefixes parseLong switches on.
	 * This pattern is tried before OPERATOR_FLOAT, so "12" becomes INT and only text with a dot or
	 * exponent, such as "1.5" or "2e3", becomes FLOAT.
	 */
	private static Pattern OPERATOR_INT = Pattern.compile("\\s*([+-]?\\d+|0x[\\da-fA-F]+|2_[10]+)\\s*");
	private static Pattern OPERATOR_FLOAT = Pattern.compile("\\s*([+-]?\\d+\\.?\\d*([eE][+-]?\\d*)?)\\s*");

	/**
	 * Simple Directive Lexer to split a string to list of tokens
	 * @param instrString
	 * @return list of tokens
	 */
	private List<String> simpleDirectiveLexer(String instrString) 
	{
		// find locates the name anywhere, so leading blanks are allowed; a line with no word
		// character gives an empty list.
		Matcher nameMatcher = DIRECTIVE_NAME.matcher(instrString);
		Matcher operandMatcher = DIRECTIVE_OPERAND.matcher(instrString);
		List<String> tokens = new ArrayList<String>();
		
		if (nameMatcher.find()) 
		{
			// Dots become underscores so the name can match a directive constant, e.g. "DCI.W"
			// becomes "DCI_W".
			tokens.add(nameMatcher.group(1).replace(".", "_"));			
			int last_idx_matched = nameMatcher.end();
			// find(int) resets the matcher and searches from that index, so characters no operand
			// can start with are skipped: "DCB 1, 2" gives the tokens DCB, 1 and 2, and the comma
			// never appears.
			while (operandMatcher.find(last_idx_matched)) 
			{
				tokens.add(operandMatcher.group(1));
				last_idx_matched = operandMatcher.end();
			}
		}
		return tokens;
	}
	
	/**
	 * Simple directive parsing
	 * @param instruction
	 * @return AssemblyDirective Object contains Assembly Directive parsed
	 * @throws FormattedException
	 */
	private AssemblyDirective simpleDirectiveParser(String instruction) throws FormattedException
	{
		List<String> tokens; 
		Matcher stringMatch; 
		Matcher intMatch; 
		Matcher floatMatch;
		
		tokens = simpleDirectiveLexer(instruction);
		// An unknown name gives null, which assembleDirective returns to its caller as null rather
		// than as an empty list.
		AssemblyDirective.IDirective directive = AssemblyDirective.stringToDirective(tokens.get(0));
		if(directive == null)
			return null;
		
		List<DirectiveOperand> operands = new ArrayList<DirectiveOperand>();
		for (String token : tokens.subList(1, tokens.size())) 
		{
			stringMatch = OPERATOR_STRING.matcher(token);
			intMatch = OPERATOR_INT.matcher(token);
			floatMatch = OPERATOR_FLOAT.matcher(token);
			DirectiveOperand op = null;
			// A comment token ends the operand list, so everything after ';' adds no data.
			if(token.startsWith(";"))
				break;
			else if(stringMatch.matches())
				op = new DirectiveOperand(DirectiveOperand.DIRECTIVE_OPERAND_TYPE.STRING, stringMatch.group(1));
			else if(intMatch.matches())
				op = new DirectiveOperand(DirectiveOperand.DIRECTIVE_OPERAND_TYPE.INT, intMatch.group(1));
			else if(floatMatch.matches())
				op = new DirectiveOperand(DirectiveOperand.DIRECTIVE_OPERAND_TYPE.FLOAT, floatMatch.group(1));
			
			// A token matching none of the three forms, such as an unquoted word like "abc", fails
			// the whole directive with a parse error.
			if (op == null)
				throw new FormattedException(Messages.ERRORS_DIRECTIVE_PARSE.format(instruction));
			operands.add(op);
		}
		return new AssemblyDirective(instruction, directive, operands);
	}
	
	/**
	 * Range check for immediate value
	 * @param value
	 * @param bytes
	 * @throws FormattedException
	 */
	private void rangeCheck(long value, int bytes) throws FormattedException
	{	
			// Accepted range is bottomLimit+1 to topLimit-1. For bytes=2 that is 1<<16 = 65536 and
			// (-1<<15)-1 = -32769, so -32768..65535 passes.
			long topLimit = 1l << (bytes*8);
			// For bytes=4 the same formula accepts -2147483648..4294967295, so both the signed and
			// the unsigned 32-bit reading of a value pass.
			long bottomLimit = (-1l << (bytes*8 - 1)) - 1;
		
			if(value > topLimit - 1 || value < bottomLimit + 1)	
			{
			throw new FormattedException(
				Messages.ERRORS_IMM_VAL_RANGE_A1170E.format(  HexNumberHelper.longToHexString(value),
											  				  HexNumberHelper.longToHexString(topLimit)));
		}
	}
	
	/**
	 * Picks the radix from the prefix that OPERATOR_INT allowed. Hex and binary go through
	 * parseUnsignedLong, so "0xFFFFFFFFFFFFFFFF" yields -1 instead of an error, while decimal
	 * keeps its sign.
	 */
	private long parseLong(String str) throws FormattedException
	{
		long value;
		try
		{
			if(str.startsWith("0x"))
				value = Long.parseUnsignedLong(str.substring(2), 16);
			else if(str.startsWith("2_"))
				value = Long.parseUnsignedLong(str.substring(2), 2);
			else 
				value = Long.parseLong(str);
		}
		catch (NumberFormatException e)
		{
			// Parsing fails on too many digits, such as a hex literal over 16 digits, a binary
			// one over 64 or a decimal one above Long.MAX_VALUE. This is reported as numeric
			// overflow.
			throw new FormattedException(Messages.ERRORS_NUM_OVER_A1183E.format());
		}
		return value;
	}
	
	/**
	 * Float.parseFloat returns infinity for a magnitude beyond float range instead of throwing, so
	 * assembleDCFS checks that case itself. This catch only handles text the Java parser rejects.
	 */
	private float parseFloat(String str) throws FormattedException
	{
		float value;
		try
		{
			value = Float.parseFloat(str);
		}
		catch (NumberFormatException e)
		{
			throw new FormattedException(Messages.ERRORS_NUM_OVER_A1183E.format());
		}
		return value;
	}
	
	/**
	 * Like parseFloat, an out-of-range magnitude comes back as infinity, not as an exception.
	 */
	private double parseDouble(String str) throws FormattedException
	{
		double value;
		try
		{
			value = Double.parseDouble(str);
		}
		catch (NumberFormatException e)
		{
			throw new FormattedException(Messages.ERRORS_NUM_OVER_A1183E.format());
		}
		return value;
	}
	
	/**
	 * Assemble DCB directive, one byte per value or string character
	 * @param address
	 * @param dinfo
	 * @return List<AsmInfo> Assembler Data Information
	 * @throws FormattedException
	 */
	private List<AsmInfo> assembleDCB(long address, AssemblyDirective dinfo) throws FormattedException
	{
		List<AsmInfo> assembled = new ArrayList<AsmInfo>();
		long value;
		int align = 1;
		
		for (DirectiveOperand op : dinfo.operands) 
		{
			switch (op.type) 
			{
				case INT:
					value = parseLong(op.text);
					// Values from -128 to 255 pass for one byte.
					rangeCheck(value,1);
					assembled.add(new AsmInfo("DCB " + value, 1, (int) value, address, align, true));
					address+=1;
					break;
				case STRING:
					// getBytes uses the platform default charset, so one non-ASCII character may
					// produce several entries. The (int) cast sign-extends, so a byte 0xC3 is
					// stored as -61.
					byte bytes[] = op.text.getBytes();
					for(byte b : bytes)
					{
						assembled.add(new AsmInfo("DCB \"" +(char)b+ "\"", 1, (int)b, address, align, true));
						address+=1;
					}
					break;
				default:
					throw new FormattedException(Messages.ERRORS_DIRECTIVE_DATA.format("DCB", "INT, STRING"));
			}
		}
		
		return assembled;
	}

	private List<AsmInfo> assembleDCW(long address, AssemblyDirective dinfo) throws FormattedException
	{
		List<AsmInfo> assembled = new ArrayList<AsmInfo>();
		long value;
		int align;
		
		// DCW requires 2-byte alignment and DCWU none. The default branch is reached only when
		// this method is called with another directive, and it yields an empty list.
		switch((DATA_DIRECTIVE)dinfo.directive)
		{
			case DCW:
				align = 2;
				break;
			case DCWU:
				align = 1;
				break;
			default:
				return assembled;
		}
		
		for (DirectiveOperand op : dinfo.operands) 
		{
			switch (op.type) 
			{
				case INT:
					value = parseLong(op.text);
					// Per rangeCheck, -32768..65535 pass, so both signed and unsigned halfword
					// values are accepted.
					rangeCheck(value, 2);
					assembled.add(new AsmInfo("DCW " + value ,2, (int) value, address, align, true));
					address+=2;
					break;
				default:
					throw new FormattedException(Messages.ERRORS_DIRECTIVE_DATA.format("DCW","INT"));
			}
		}
		return assembled;
	}
	private List<AsmInfo> assembleDCD(long address, AssemblyDirective dinfo) throws FormattedException
	{
		List<AsmInfo> assembled = new ArrayList<AsmInfo>();
		long value;
		int align;
		
		switch((DATA_DIRECTIVE)dinfo.directive)
		{
			case DCD:
				align = 4;
				break;
			case DCDU:
				align = 1;
				break;
			default:
				return assembled;
		}
		
		for (DirectiveOperand op : dinfo.operands) 
		{
			switch (op.type) 
			{
				case INT:
					value = parseLong(op.text);
					rangeCheck(value, 4);
					// 4294967295 passes the 4-byte check, and the int cast turns it into -1, which
					// is also the text shown.
					assembled.add(new AsmInfo("DCD " + (int)value, 4, (int)value, address, align, true));
					address+=4;
					break;
				default:
					throw new FormattedException(Messages.ERRORS_DIRECTIVE_DATA.format("DCD","INT"));
			}
		}
		
		return assembled;
	}
	
	 private List<AsmInfo> assembleDCI(long address, AssemblyDirective dinfo,TargetArch ta) throws FormattedException
	 {
		List<AsmInfo> assembled = new ArrayList<AsmInfo>();
		long value;
		int align;
		int wordsize;
		
		// In the three Thumb-family states, a plain DCI is a 2-byte unit and DCI.W is 4 bytes,
		// both 2-aligned. In any other state, DCI is a 4-byte, 4-aligned word and DCI.W is
		// refused. The state read here is whatever the last code directive selected.
		switch((DATA_DIRECTIVE)dinfo.directive)
		{
			case DCI:
				if(ta.primaryState() == FeatureStateSelection.feature_Thumb || ta.primaryState() == FeatureStateSelection.feature_T2EE || ta.primaryState() == FeatureStateSelection.feature_Thumb64 )
				{
					align = 2;
					wordsize = 2;
				}
				else
				{
					align = 4;
					wordsize = 4;
				}
				
				break;
			case DCI_W:
				if(ta.primaryState() == FeatureStateSelection.feature_Thumb || ta.primaryState() == FeatureStateSelection.feature_T2EE || ta.primaryState() == FeatureStateSelection.feature_Thumb64 )
				{
					align = 2;
					wordsize = 4;
				}
				else
					throw new FormattedException(Messages.ERRORS_WIDTH_NOT_SUPPORTED_ON_THIS_TARGET_A1617E.format());
				break;
			default:
				return assembled;
		}
		
		for (DirectiveOperand op : dinfo.operands) 
		{
			switch (op.type) 
			{
				case INT:
					value = parseLong(op.text);
					rangeCheck(value,wordsize);
					// These are the only entries in this class built with a false final flag;
					// every data-constant entry passes true.
					assembled.add(new AsmInfo("DCD " + (int)value, wordsize, (int)value, address, align, false));
					address+=wordsize;
					break;
				default:
					throw new FormattedException(Messages.ERRORS_DIRECTIVE_DATA.format("DCI","INT"));
			}
		}
		
		return assembled;
	}
	
	private List<AsmInfo> assembleDCQ(long address, AssemblyDirective dinfo) throws FormattedException
	{
		List<AsmInfo> assembled = new ArrayList<AsmInfo>();
		long value;
		long encoding;
		int align;
		
		switch((DATA_DIRECTIVE)dinfo.directive)
		{
			case DCQ:
				align = 4;
				break;
			case DCQU:
				align = 1;
				break;
			default:
				return assembled;
		}
		
		for (DirectiveOperand op : dinfo.operands) 
		{
			switch (op.type) 
			{
				case INT:
					// There is no rangeCheck here, since any value parseLong accepts already fits
					// 64 bits.
					value = parseLong(op.text);
					//Turn 64 bit to two 32 bit
					encoding = value & 0xFFFFFFFFL;
					// The low word goes first: 0x0000000100000002 emits DCD 2 at address and DCD 1
					// at address+4. A word with the top bit set prints negative, e.g. 0xFFFFFFFF
					// as -1.
					assembled.add(new AsmInfo("DCD " + (int)(encoding), 4, (int)encoding, address, align, true));
					address+=4;
					
					encoding = (value >> 32) & 0xFFFFFFFFL;
					assembled.add(new AsmInfo("DCD " + (int)(encoding), 4, (int)encoding, address, align, true));
					address+=4;
					break;
				default:
					throw new FormattedException(Messages.ERRORS_DIRECTIVE_DATA.format("DCQ","INT"));
			}
		}
		return assembled;
	}
	
	private List<AsmInfo> assembleDCFS(long address, AssemblyDirective dinfo) throws FormattedException
	{
		List<AsmInfo> assembled = new ArrayList<AsmInfo>();
		long value;
		int align;
		
		switch((DATA_DIRECTIVE)dinfo.directive)
		{
			case DCFS:
				align = 4;
				break;
			case DCFSU:
				align = 1;
				break;
			default:
				return assembled;
		}		
		
		// Each operand yields exactly one 4-byte entry holding the single-precision bit pattern,
		// with DCFS 4-aligned and DCFSU unaligned.
		for (DirectiveOperand op : dinfo.operands) 
		{
			switch (op.type) 
			{
				// INT tokens fall through to the float path, so "3" stores the bits of 3.0f.
				case INT:
				case FLOAT:
					float fpval = parseFloat(op.text);
					// For 1.0 the raw bits are 0x3F800000, so the entry reads "DCD 1065353216".
					value = Float.floatToRawIntBits(fpval);
					// A literal beyond float range, such as 1e39, parses to infinity, which this
					// comparison catches. NaN cannot arise because the operand patterns admit no
					// such text.
					if(fpval > Float.MAX_VALUE || fpval < -Float.MAX_VALUE)
						throw new FormattedException(Messages.ERRORS_FP_VERY_BIG_A1407E.format());
					assembled.add(new AsmInfo("DCD " + value, 4, (int)value, address, align, true));
					address+=4;
					break;
				default:
					throw new FormattedException(Messages.ERRORS_DIRECTIVE_DATA.format("DCFS","INT, FLOAT"));
			}
		}
		
		return assembled;
	}
	
	private List<AsmInfo> assembleDCFD(long address, AssemblyDirective dinfo) throws FormattedException
	{
		List<AsmInfo> assembled = new ArrayList<AsmInfo>();
		long value;
		int align;
		
		switch((DATA_DIRECTIVE)dinfo.directive)
		{
			case DCFD:
				align = 4;
				break;
			case DCFDU:
				align = 1;
				break;
			default:
				return assembled;
		}		
		
		for (DirectiveOperand op : dinfo.operands) 
		{
			switch (op.type) 
			{
				case INT:
				case FLOAT:
					double fpval = parseDouble(op.text);
					// 1.0 has bits 0x3FF0000000000000, so it emits DCD 0 and then DCD 1072693248,
					// low word first as in assembleDCQ.
					value = Double.doubleToRawLongBits(fpval);
					// As with floats, a literal like 1e309 parses to infinity and is rejected
					// here.
					if(fpval > Double.MAX_VALUE || fpval < -Double.MAX_VALUE)
						throw new FormattedException(Messages.ERRORS_FP_VERY_BIG_A1407E.format());
					
					long encoding = value & 0xFFFFFFFFL;
					assembled.add(new AsmInfo("DCD " + (int)(encoding), 4, (int)encoding, address, align, true));
					address+=4;
					
					encoding = (value >> 32) & 0xFFFFFFFFL;
					assembled.add(new AsmInfo("DCD " + (int)(encoding), 4, (int)encoding, address, align, true));
					address+=4;
					
					break;
				default:
					throw new FormattedException(Messages.ERRORS_DIRECTIVE_DATA.format("DCFD","INT, FLOAT"));
			}
		}
			
		return assembled;
	}
	
	private List<AsmInfo> assembleDataDirective(long address, AssemblyDirective dinfo,TargetArch ta) throws FormattedException
	{
		List<AsmInfo> assembled = new ArrayList<AsmInfo>();
		
		// Every helper numbers its addresses from the same start, since one directive line yields
		// one contiguous run. Data directive kinds without a case here are reported as
		// unsupported.
		switch((DATA_DIRECTIVE)dinfo.directive)
		{
			case DCB:
				assembled.addAll(assembleDCB(address, dinfo));
				break;
			case DCW:
			case DCWU:
				assembled.addAll(assembleDCW(address, dinfo));
				break;
			case DCD:
			case DCDU:
				assembled.addAll(assembleDCD(address, dinfo));
				break;
			case DCI:
			case DCI_W:
				assembled.addAll(assembleDCI(address, dinfo,ta));
				break;
			case DCQ:
			case DCQU:
				assembled.addAll(assembleDCQ(address, dinfo));
				break;
			case DCFS:
			case DCFSU:
				assembled.addAll(assembleDCFS(address, dinfo));
				break;
			case DCFD:
			case DCFDU:
				assembled.addAll(assembleDCFD(address, dinfo));
				break;
			default:
				throw new FormattedException(Messages.ERRORS_DIRECTIVE_NOT_SUPPORTED_A1994E.format("DS5 Inline Assembler"));
		}
		return assembled;
	}
	
	private FeatureStateSelection featureStateFromArchEnum(AssemblyDirective dir) 
	{
		// ARM and CODE32 both map to feature_ARM, and THUMB and CODE16 both map to feature_Thumb.
		// Any other architecture directive yields null.
		switch (((ARCH_DIRECTIVE)dir.directive)) 
		{
		case ARM:
		case CODE32:
			return FeatureStateSelection.feature_ARM;
			
		case THUMB:
		case CODE16:
			return FeatureStateSelection.feature_Thumb;
			
		case THUMBX:
			return FeatureStateSelection.feature_T2EE;
			
		case A64:
			return FeatureStateSelection.feature_A64;
			
		default:
			return null;
		}
	}
	
	private AssemblyDirective processDirective(String dirStr) throws FormattedException 
	{
		return simpleDirectiveParser(dirStr);
	}
	
	public List<AsmInfo> assembleDirective(long address, TargetArch ta, String mnemonic) throws FormattedException
	{
		FeatureStateSelection newmode;
		List<AsmInfo> assembled = new ArrayList<AsmInfo>();
		AssemblyDirective dinfo = processDirective(mnemonic);
		
		// null tells the caller the text is no directive at all. An empty list means a directive
		// was handled but produced no bytes, which is the result of every code directive.
		if(dinfo == null)
			return null;
		
		if(dinfo.isValidCodeDirective())
		{
			newmode = featureStateFromArchEnum(dinfo);
			// If the current architecture cannot enter the requested state, it is widened and
			// select is retried. A core with both archHasARM and archHasThumb but no A64 becomes
			// core_v8A_64, and a core lacking either becomes core_v7A.
			if(ta.select(newmode) == false)
			{
				if(ta.getArchitecture().archHasARM() && ta.getArchitecture().archHasThumb())
				{
					// When the architecture already has A64 as well, no retarget happens and the
					// retry repeats the same select on the same architecture.
					if(ta.getArchitecture().archHasA64() == false)
						ta.retarget(new Architecture(CoreVersion.core_v8A_64));
				}
				else
					ta.retarget(new Architecture(CoreVersion.core_v7A));
				
				ta.select(newmode);
			}
		}
		else if(dinfo.isValidDataDirective())
		{
			assembled.addAll(assembleDataDirective(address, dinfo, ta));			
		}
		return assembled;
	}
}
