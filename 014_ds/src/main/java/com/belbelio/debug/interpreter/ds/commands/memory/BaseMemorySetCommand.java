/*
 * Provides shared helpers for commands that write typed values into target memory. getAlignment
 * works out the per-element byte size of a value type and rejects types or addresses it cannot
 * handle. byteSwapIfNecessary reorders a value's bytes for the target byte order before the value
 * is written. A caller gets the size first, then swaps and writes each value, stepping the address
 * by that size.
 */
package com.belbelio.debug.interpreter.ds.commands.memory;

import com.belbelio.debug.core.engine.expreval.CTypeFormatter;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.ITypeFormatter;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.util.ByteManipulator;

import java.util.List;

public abstract class BaseMemorySetCommand extends AbstractDSCommand
{

	public BaseMemorySetCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	/**
	 * Only a little-endian target alters the buffer, through ByteManipulator.reverseEndian over
	 * size bytes; big-endian and any other order leave it unchanged, and the address is not used.
	 */
	protected void byteSwapIfNecessary(ByteOrder targetByteOrder, byte bytes[], int size, IAddress address)
	{
		switch (targetByteOrder)
		{
		case LE:
			ByteManipulator.reverseEndian(size, bytes);
			break;
		case BE:
			break;
		default:
			break;
		}

	}

	/**
	 * Returns the element size in bytes or throws DebugException with BAD_TYPE or
	 * TYPE_NOT_ALIGNED; structures yield their common member size, while scalars and arrays of
	 * scalars yield their own size after the address check.
	 */
	protected int getAlignment(ITypeSymbol type, final IAddress addr, ISymbolContext context) throws DebugException
	{
		int size = -1;

		ITypeFormatter typeFormatter = new CTypeFormatter();

		type = type.getUnqualifiedType();
		switch (type.getKind())
		{
		// aggregate kinds, checked member by member
		case SymbolKinds.AGGREGATE_TYPE:
		case SymbolKinds.CLASS_TYPE:
		case SymbolKinds.STRUCTURE_TYPE:
			/*
			 * To be structure alignable all members must be of the same size.
			 * This does not indicate that all members are of the same type.
			 */
			List<ISymbol> members = type.findChildSymbols(SymbolFilterFactory.MEMBER_FILTER);
			if (members.size() == 0)
				throw new DebugException(Messages.BAD_TYPE.format(typeFormatter.formatType(type, context, true)));

			for (ISymbol member : members)
			{
				ITypeSymbol mtype = member.asMemberSymbol().getType();
				mtype = mtype.getUnqualifiedType();
				switch (mtype.getKind())
				{
				case SymbolKinds.BASE_TYPE:
				case SymbolKinds.POINTER_TO_MEMBER_TYPE:
				case SymbolKinds.POINTER_TYPE:
					// Symbol sizes are in bits, hence the division: two 32-bit int members give 4,
					// while an int beside a 16-bit short gives 4 then 2 and throws.
					int mbytes = (int) SymbolUtil.getSymbolSize(mtype, context) / 8;
					if (size < 1)
						size = mbytes;
					else if (mbytes != size)
						throw new DebugException(Messages.BAD_TYPE.format(typeFormatter.formatType(type, context, true)));
					break;
				default:
					throw new DebugException(Messages.BAD_TYPE.format(typeFormatter.formatType(type, context, true)));
				}
			}

			// The shared member size must be 1, 2, 4, 8 or 16 bytes; this path returns it without
			// testing the address.
			switch (size)
			{
			case 1:
			case 2:
			case 4:
			case 8:
			case 16:
				break;
			default:
				throw new DebugException(Messages.BAD_TYPE.format(typeFormatter.formatType(type, context, true)));
			}

			break;
		// scalar kinds
		case SymbolKinds.BASE_TYPE:
		case SymbolKinds.POINTER_TO_MEMBER_TYPE:
		case SymbolKinds.POINTER_TYPE:
			size = getFundamentalTypeAlignment(context, addr, type);
			break;
		// array kind, aligned by its element type
		case SymbolKinds.ARRAY_TYPE:
			// An array with no element type, or whose element is not scalar, falls through to the
			// default case and is rejected.
			if (type.asArrayTypeSymbol().hasType())
			{
				type = type.asArrayTypeSymbol().getType();
				ITypeSymbol etype = type.getUnqualifiedType();
				switch (etype.getKind())
				{
				case SymbolKinds.BASE_TYPE:
				case SymbolKinds.POINTER_TO_MEMBER_TYPE:
				case SymbolKinds.POINTER_TYPE:
					return getFundamentalTypeAlignment(context, addr, etype);
				}
			}
		default:
			throw new DebugException(Messages.BAD_TYPE.format(typeFormatter.formatType(type, context, true)));
		}

		return size;
	}

	private int getFundamentalTypeAlignment(ISymbolContext symbolContext, final IAddress addr, ITypeSymbol type)
			throws DebugException
	{
		int size;
		// The size in bits is read as a long and divided by 8, so a 64-bit type gives 8.
		size = (int) type.getSizeInBits(symbolContext).readTypedAsLong(symbolContext.getExecutionContext()) / 8;
		// Sizes 8, 4 and 2 need the address to be a multiple of that size, tested on its low bits:
		// 0x1004 passes for 4 but fails for 8. Any other size, such as 1, is returned unchecked.
		switch (size)
		{
		case 8:
			if ((addr.getAddress() & 0x07) != 0)
				throw new DebugException(Messages.TYPE_NOT_ALIGNED.format(type.getName(), 8));
			break;

		case 4:
			if ((addr.getAddress() & 0x03) != 0)
				throw new DebugException(Messages.TYPE_NOT_ALIGNED.format(type.getName(), 4));
			break;

		case 2:
			if ((addr.getAddress() & 0x01) != 0)
				throw new DebugException(Messages.TYPE_NOT_ALIGNED.format(type.getName(), size));
			break;

		default:
			break;
		}
		return size;
	}

}
