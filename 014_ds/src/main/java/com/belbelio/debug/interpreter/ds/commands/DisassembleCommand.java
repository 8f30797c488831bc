/*
 * Disassembles code memory for the debugger command line and reports the listing as info messages.
 * validate stores up to two address expressions, which execute then reads, so validate must run
 * first. execute resolves the start from the first expression or, when none was given, from the
 * stopped context's execution address. The end comes from the second expression, from the ranges
 * of the enclosing function, or from a fixed window. disassembleRange walks each resulting range
 * one instruction at a time, adding symbol labels, and turns each range into one message.
 */
package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.engine.symbols.CodeObjectSymbolResolver;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.instructions.IDisassemblyDetails;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDisassembler;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.memory.ICodeMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.InstructionSets;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.util.Platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Disassembles a range of code memory
 */

public class DisassembleCommand extends AbstractDSCommand
{
	/**
	 * Fallback window in bytes when no end is given and no usable function ranges are found; a
	 * start of 0x8000 gives an inclusive end of 0x8027.
	 */
	private static final long DEFAULT_SIZE = 39L;

	/**
	 * Address expression from the first parameter; null means start at the current execution
	 * address.
	 */
	private String startExp;
	/**
	 * End expression from the second parameter; null means the end is taken from the enclosing
	 * function or from DEFAULT_SIZE.
	 */
	private String endExp;

	public DisassembleCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DSException, DebugException
	{
		ICommandResult result = getCommandResult();
		IAddress start = null;
		List<IAddressRange> ranges;

		if (startExp == null)
		{
			// No address given, so disassemble the address at the current code location.

			checkContextIsStopped(context, execContext);
			start = context.getExecutionState().getExecutionAddress(execContext);
		}
		else
		{
			start = parseAddress(state.getSymbolContext(execContext), startExp);
		}

		if (endExp == null)
		{
			// No end address given, so attempt to disassemble the enclosing function

			ranges = getRangeFromCurrentFunction(context, start);

			if (ranges == null || ranges.isEmpty())
			{
				IAddress end = start.addOffset(DEFAULT_SIZE);
				ranges = new ArrayList<IAddressRange>();

				// If adding DEFAULT_SIZE leaves the end below the start, no valid range can be
				// built, so the command fails instead of disassembling.
				if (start.compareTo(end) > 0)
				{
					throw new DSException(Messages.UNABLE_GET_ADDRESS_RANGE.format(start, end));
				}

				ranges.add(AddressRangeFactory.getAddressRange(start, end));
			}
		}
		else
		{
			// An address range has been given so evaluate and disassemble it.
			IAddress end = parseEndAddress(state.getSymbolContext(execContext), endExp, start, false);

			ranges = new ArrayList<IAddressRange>();
			ranges.add(AddressRangeFactory.getAddressRange(start, end));
		}

		// Each range is disassembled separately and adds its own info message to the shared
		// command result.
		for (IAddressRange range : ranges)
		{
			disassembleRange(context, state, execContext, range);
		}

		return result;
	}

	private List<IAddressRange> getRangeFromCurrentFunction(IConnection context, final IAddress start) throws DebugException
	{
		List<IAddressRange> ranges = null;

		ISymbolTable symtab = context.getSymbolController().getSymbolTable();

		// Function and inlined function symbols are tried first; the wider code object filter is
		// used only if none of those is found near the start.
		List<IAddressRangeSymbol> symbols = symtab.findNearestSymbolsByAddress(start, SymbolFilterFactory.getFilter(new int[]{SymbolKinds.INLINED_FUNCTION, SymbolKinds.FUNCTION}));

		if (symbols.size() == 0)
		{
			symbols = symtab.findNearestSymbolsByAddress(start, SymbolFilterFactory.CODE_OBJECT_FILTER);
		}

		if (symbols.size() == 0)
		{
			return null;
		}

		// Sorting works on a copy, so the list returned by the symbol table is not reordered.
		symbols = new ArrayList<IAddressRangeSymbol>(symbols);
		// Comparator.compare cannot throw the checked DebugException, so the first one raised
		// during sorting is kept here and that comparison returns 0. The exception is rethrown
		// once the sort has finished.
		final DebugException[] thrown = new DebugException[1];

		Collections.sort(symbols, new Comparator<IAddressRangeSymbol>()
		{
			public int compare(IAddressRangeSymbol s1, IAddressRangeSymbol s2)
			{
				try
				{
					return Double.compare(getScore(s1), getScore(s2));
				}
				catch (DebugException de)
				{
					if (thrown[0] == null)
					{
						thrown[0] = de;
					}

					return 0;
				}
			}

			// Scores 1 minus the fraction of ranges with a known end. Three ranges with two known
			// ends give 1 - 2/3 ≈ 0.33, and all ends known gives 0. A symbol without ranges also
			// scores 0.
			private double getScore(IAddressRangeSymbol s) throws DebugException
			{
				// This is used to produce a relative score for the symbols.
				// In summary, a symbol that has more ranges with known end addresses will score lower.

				if (!s.hasRanges())
				{
					return 0;
				}

				int n = 0;

				for (IAddressRange r : s.getRanges())
				{
					if (r.getEnd() != null)
					{
						n++;
					}
				}

				return 1 - ((double) n / s.getRanges().size());
			}
		});

		if (thrown[0] != null)
		{
			throw thrown[0];
		}

		// The sort is ascending, so the lowest score comes first and a symbol whose ranges all
		// have known ends is chosen over one with open-ended ranges.
		IAddressRangeSymbol func = symbols.get(0);

		if (func.hasRanges())
		{
			ranges = func.getRanges();

			if (ranges != null)
			{
				// Here we clip the ranges that occur before the anchor address

				List<IAddressRange> trimmedRanges = new ArrayList<IAddressRange>();
				// A range that starts before the anchor is kept only if it has a known end at or
				// after the anchor, and it then starts at the anchor; for example [0x100,0x180]
				// with anchor 0x140 becomes [0x140,0x180]. Ranges starting at or after the anchor
				// are kept whole, open-ended ones included.
				for (IAddressRange r : ranges)
				{
					if (r.getStart().compareTo(start) < 0)
					{
						if (r.getEnd() != null && r.getEnd().compareTo(start) >= 0)
						{
							r = AddressRangeFactory.getAddressRange(start, r.getEnd());
							trimmedRanges.add(r);
						}
					}
					else
					{
						trimmedRanges.add(r);
					}
				}
				ranges = trimmedRanges;
			}
		}

		// A null or empty result makes execute fall back to the DEFAULT_SIZE window.
		return ranges;
	}

	private void disassembleRange(IConnection context, DSInternalState state, 
			IExecutionContext execContext, IAddressRange range) throws DebugException
	{
		StringBuilder b = new StringBuilder();
		String separator = "";
		IInstructionDisassembler disassembler = context.getDisassembler(); 
		CodeObjectSymbolResolver resolver = new CodeObjectSymbolResolver(context);
		IAddress end = range.getEnd();

		// An open-ended range is disassembled from its start through start plus one, because the
		// loop bound is inclusive.
		if (end == null)
		{
			end = range.getStart().addOffset(1);
		}

		ICodeMemoryAccess codeMemoryAccess = context.getCodeMemoryAccess();

		for (IAddress address = range.getStart(); address.compareTo(end) <= 0;)
		{
			IDisassemblyDetails disasDetails;
			// The instruction set is looked up for each address, so one range can mix encodings.
			IInstructionSet instSet = state.getArmMode(address);

			// When no instruction set is known, or it is marked as data, the address-based
			// disassemble overload is used with no instruction set or byte order.
			if (instSet == null || instSet.equals(InstructionSets.DATA))
			{
				disasDetails = disassembler.disassemble(execContext, resolver, null, null, 0, address, false, false);
			}
			else
			{
				// Reads the largest possible instruction for this set, so the disassembler has
				// enough bytes whatever the real length turns out to be.
				byte[] buffer = ((IMemoryAccess) codeMemoryAccess).readMemory(execContext, address, instSet.getMaximumInstructionSize());
				ByteOrder byteOrder = context.getMemoryContext().getMemoryByteOrder(execContext, address);
				disasDetails = disassembler.disassemble(execContext, resolver, instSet, byteOrder, address, buffer, false);
			}

			b.append(separator);
			addLabel(b, resolver, address);
			b.append(address.toString());
			b.append(" : ");
			b.append(disasDetails.getDisassembly());

			// Advances by the size just decoded, so the next iteration starts at the following
			// instruction.
			address = address.addOffset(disasDetails.getInstructionSize());
			// The separator is empty before the first instruction and a line separator after it,
			// so the listing does not start with an empty line.
			separator = Platform.LS;
		}

		// trim drops leading and trailing whitespace before the whole listing is reported as one
		// info message.
		getCommandResult().addInfo(new UnlocalisedMessage(b.toString().trim()));
	}

	private void addLabel(StringBuilder b, CodeObjectSymbolResolver resolver, IAddress address) throws FeatureNotSupportedException, DebugException
	{
		// When a symbol resolves at this address, its name is written as a label line above the
		// instruction.
		ISymbol symbol = resolver.resolveSymbol(address, true);

		if (symbol != null)
		{
			b.append(symbol.getName());
			b.append(":");
			b.append(Platform.LS);
		}
	}

	@Override
	public void validate(IConnection context) throws DSException
	{
		List<Parameter> params = getParameters();

		// More than two parameters are rejected. With none the defaults apply, one sets the start,
		// and two set both start and end.
		if (params.size() > 2)
		{
			throw new DSException(Messages.BAD_NUMBER_OF_ARGS.format(getCommandText(), 2));
		}

		if (params.size() == 0)
		{
			return;
		}

		if (params.size() > 0)
		{
			String param = params.get(0).getValue();
			startExp = param;
		}
		if (params.size() > 1)
		{
			String param = params.get(1).getValue();
			endExp = param;
		}
	}
}
