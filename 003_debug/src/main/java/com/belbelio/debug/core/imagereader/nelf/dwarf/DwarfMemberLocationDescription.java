package com.belbelio.debug.core.imagereader.nelf.dwarf;

import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationAddress;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationFactory;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationList;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.expressions.ILocationFactory;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.IFieldSymbol;
import com.belbelio.debug.core.interfaces.symbols.IMemberLocationDescription;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of IMemberLocationDescription for DWARF.
 */
public class DwarfMemberLocationDescription implements IMemberLocationDescription
{
	private IFieldSymbol symbol;
	private long offsetInBits;
	private boolean useOffset = false;
	private DwarfBuffer buffer;
	private List<DwarfLocationListEntry> locationList;
	
	/**
	 * Constructor.
	 * 
	 * @param symbol The symbol for which location is described.
	 * @param offset An offset in bits used to locate the member.
	 */
	public DwarfMemberLocationDescription(IFieldSymbol symbol, long offset)
	{
		this.symbol = symbol;
		this.offsetInBits = offset;
		this.useOffset = true;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param symbol The symbol for which location is described.
	 * @param buffer Buffer containing the DWARF expression.
	 */
	public DwarfMemberLocationDescription(IFieldSymbol symbol, DwarfBuffer buffer)
	{
		if (buffer == null)
		{
			throw new IllegalArgumentException("Buffer must not be null");
		}
		
		this.symbol = symbol;
		this.buffer = buffer;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param symbol The symbol for which location is described.
	 * @param locationList Location list entries, each holding a DWARF expression and the range it applies to.
	 */
	public DwarfMemberLocationDescription(IFieldSymbol symbol, List<DwarfLocationListEntry> locationList)
	{
		this.symbol = symbol;
		this.locationList = locationList;
	}
	
	@Override
	public IExpressionValue evaluate(ISymbolContext context, IExpressionValue baseValue) throws DebugException, TargetException
	{
		try
		{
			ILocation baseLocation = baseValue.getLocation();
			ILocation loc = null;

			// The constructor used picks the mode: only the bit-offset constructor sets useOffset,
			// and a null buffer without it means the location-list constructor was used.
			if (useOffset)
			{
				loc = offsetToExpressionValue(offsetInBits, context, baseLocation);
			}
			else if (buffer == null)
			{
				/* Use the first entry of the list whose range contains the current PC. */
				for (DwarfLocationListEntry entry : locationList)
				{
					// The first entry whose range holds the current program address wins; if none
					// matches, loc stays null and null is returned.
					if (entry.getRange().contains(context.getProgramAddress()))
					{
						loc = bufferToOffset(context, baseLocation, entry.getBuffer());
						break;
					}
				}
			}
			else
			{
				loc = bufferToOffset(context, baseLocation, buffer);
			}

			if (loc == null)
			{
				return null;
			}

			return new ExpressionValue(context, symbol.getType(), loc);
		}
		catch (IOException e)
		{
			// Reads of the DWARF expression buffer can fail with IOException; these surface as an
			// image read failure.
			throw new ImageReaderException(Messages.FAILED_READING_FROM_FILE, e);
		}
	}
	
	private ILocation bufferToOffset(ISymbolContext context,
									 ILocation baseLocation,
									 DwarfBuffer exprBuffer) throws DebugException, TargetException, PropertyException, IOException
	{
		// The same buffer may be evaluated many times, including recursively for each
		// location-list element, so every evaluation starts from the first opcode.
		exprBuffer.position(0);
		
		IConnection connection = context.getConnection();
    	IExecutionContext execContext = context.getExecutionContext();
    	IAddress zeroAddress = connection.getAddressFactory().getZeroAddress(context.getProgramAddress().getAddressSpace());
    	    	    	
		// isOffset consumes the first opcode, so the buffer is rewound again before full
		// evaluation.
		if (isOffset(exprBuffer))
		{
			// The last argument is 0 here, so the result is a plain byte offset rather than an
			// address.
			DwarfExpressions dwarfExpression = new DwarfExpressions(zeroAddress, // section
										   connection,
										   dummyCallbacks(),
										   context.getStackFrame(),
										   0);
			
			exprBuffer.position(0);
			dwarfExpression.evaluate(exprBuffer);
			
			long offsetInBytes = dwarfExpression.getResult().longValue();
			
			// The evaluator yields bytes and offsetToExpressionValue works in bits, e.g.
			// DW_OP_plus_uconst 4 gives 4 bytes, which is 32 bits.
			return offsetToExpressionValue(offsetInBytes * 8, context, baseLocation);
		}
		else
		{
			ILocationFactory exprLocfactory = new LocationFactory();
			
			ILocation.LocationKind baseLocationKind = baseLocation.getKind();
			
			ITypeSymbol type = symbol.getType();
			
			switch (baseLocationKind)
			{
				
				case LOCATION_ADDRESS:
	    			IAddress baseAddress = ((LocationAddress)baseLocation).getAddress();
	    			// The base address is passed as the last argument, so the result is the
	    			// member's absolute address in the base's address space.
	    			DwarfExpressions dwarfExpression = new DwarfExpressions(zeroAddress, // section
	    										   connection,
	    										   dummyCallbacks(),
	    										   context.getStackFrame(),
	    										   baseAddress.getAddress());
	    			
	    			exprBuffer.position(0);
	    			dwarfExpression.evaluate(exprBuffer);
	    			long addr = dwarfExpression.getResult().longValue();
	    			baseAddress = connection.getAddressFactory().createAddress(baseAddress.getAddressSpace(), addr);
	    			
	    			long sizeInBits = SymbolUtil.getSymbolSize(type, context);
	    			long containerSizeInBits = baseLocation.getContainerSize();
	    			
	    			// Bit offset is 0 because the evaluated address already points at the member.
	    			return exprLocfactory.createAddressLocation(execContext,
	    					connection,
	    					containerSizeInBits,
	    					sizeInBits,
	    					0,
	    					baseAddress);
	    		case LOCATION_LIST:
	    			LocationList locList = (LocationList)baseLocation;
	    			ArrayList<ILocation> result = new ArrayList<ILocation>();

	    			sizeInBits = SymbolUtil.getSymbolSize(type, context);
	    			containerSizeInBits = baseLocation.getContainerSize();

	    			for (ILocation le : locList.listLocations())
	    			{
	    				// Each element of the base list is resolved on its own with the same
	    				// expression, which is rewound on every call.
	    				result.add(bufferToOffset(context, le, exprBuffer));
	    			}

	    			return exprLocfactory.createLocationList(containerSizeInBits,
	    					sizeInBits,
	    					0,
	    					result);

	    		// Other location kinds are reported as not present.
	    		default:
	    			// Any base kind other than an address or a list gives a not-present location
	    			// sized from the member type.
	    			return exprLocfactory.createNotPresentLocation(SymbolUtil.getSymbolSize(type, context));
			}
		}
	}

	/**
	 * True only when the first opcode is a constant push or DW_OP_plus_uconst, meaning the
	 * expression describes an offset rather than an address; an empty or unreadable buffer gives
	 * false.
	 */
	private boolean isOffset(DwarfBuffer exprBuffer) throws ImageReaderException
	{
		try
		{
			short op = exprBuffer.readUnsignedByte();

			switch (op)
			{
				// DW_OP_const1u .. DW_OP_consts
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				// DW_OP_plus_uconst
				case 35:
				// DW_OP_lit0 .. DW_OP_lit31
				case 48:
				case 49:
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57:
				case 58:
				case 59:
				case 60:
				case 61:
				case 62:
				case 63:
				case 64:
				case 65:
				case 66:
				case 67:
				case 68:
				case 69:
				case 70:
				case 71:
				case 72:
				case 73:
				case 74:
				case 75:
				case 76:
				case 77:
				case 78:
				case 79:
					return true;

				default:
					return false;
			}
		}
		catch (IOException e)
		{
			return false;
		}
	}
    
	private ILocation offsetToExpressionValue(long offsetInBits, ISymbolContext context, ILocation baseLocation) throws DebugException, TargetException, PropertyException
    {
    	ILocationFactory locFactory = new LocationFactory();
    	
    	IExecutionContext execContext = context.getExecutionContext();
    	ITypeSymbol symbolType = symbol.getType();
    	    	    	
    	long sizeInBits = SymbolUtil.getSymbolSize(symbolType, context); // Use type's size for default. We can honour DW_AT_byte_size et al below.
    	long containerSizeInBits = baseLocation.getContainerSize();
    	IConnection connection = context.getConnection();

    	// Bitfield members carry a container size: the member is located as an anonymous object of
    	// that size, and the bitfield is then taken from inside it.
    	if (symbol.getProperties().hasContainerSizeInBits())
    	{
    		// There is a container size specified on this member. It will be in bits.
    		// If it is specified, then this anon object stuff (first parameter to createXXXLocation below)
    		// varies from the normal (container size and size in bits are the same).
    		long anonSize = symbol.getProperties().getContainerSizeInBits(context).readTypedAsLong(execContext);

    		ILocation anonObject =
    			locFactory.createElementLocation(execContext,
    					connection,
    					containerSizeInBits, // container
    					anonSize, // anon object
    					offsetInBits, // offset
    					baseLocation,
    					0);

    		// We can now query the size of the bitfield member.
    		// This overrides the previously fetched size. The size might be different from the normal definition obtained above, e.g. a "long v : 4;"
    		// is of long size but in this case we would want the size of 4 bits.
    		sizeInBits = symbol.getProperties().getSizeInBits(context).readTypedAsLong(execContext);

    		// If this is a bitfield then we need to query the offset too.
    		long subOffset = symbol.getProperties().getOffsetInBits(context).readTypedAsLong(execContext);

    		// Qualifiers are stripped so that a const or volatile integer still shows its base
    		// encoding.
    		symbolType = symbolType.getUnqualifiedType();

    		boolean signed = false;

    		// Only signed base types mark the bitfield signed; any other type, including non-base
    		// types, is treated as unsigned.
    		if (symbolType.isBaseTypeSymbol())
    		{
    			switch (symbolType.asBaseTypeSymbol().getEncoding())
    			{
    				case SIGNED:
    				case SIGNED_CHAR:
    					signed = true;
    					break;

    				default:
    					signed = false;
    					break;
    			}
    		}

    		return locFactory.createBitfieldLocation(anonObject,
												subOffset, // offset
												sizeInBits, // sizeInBits
												signed); // signed
    	}
    	else
    	{
    		// No container size specified. Container is the same as size in bits.
        	return locFactory.createElementLocation(execContext,
    													 connection,
    													 containerSizeInBits, // container
    													 sizeInBits, // anon object
    													 offsetInBits, // offset
    													 baseLocation,
    													 0);
    	}
    }

	/**
	 * Member location expressions are evaluated without call, object address, frame base or
	 * register support; any such operation throws UnsupportedOperationException.
	 */
	private IDwarfExpressionCallback dummyCallbacks()
	{
		return new IDwarfExpressionCallback()
		{

			@Override
			public DwarfBuffer getCallInstructions(long section_offset)
			{
				throw new UnsupportedOperationException("DW_OP_callx not implemented");
			}
			
			@Override
			public IAddress getObjectAddress()
			{
				throw new UnsupportedOperationException("DW_OP_push_object_address not implemented");
			}

			@Override
			public IAddress getFrameBase(ISymbolContext symbolContext) throws DebugException
			{
				throw new UnsupportedOperationException("DW_OP_frame_base not implemented");
			}

			@Override
			public IArchtitecturalDwarfRegisterNameProvider getArchRegisterNameProvider()
			{
				throw new UnsupportedOperationException("Register lookup not implemented");
			}
			
		};
	}
	
	@Override
	public String toString()
	{
		// Falls back to "?" when the name lookup fails, so toString itself never throws.
		String symbolName = "?";
		
		try
		{
			symbolName = symbol.getName();
		}
		catch (DebugException e)
		{
			// Ignore.
		}
		
		return new StringBuilder("DwarfMemberLocationDescription(")
			.append("symbol = ").append(symbolName)
			.append(", offset = ").append(offsetInBits)
			.append(", useOffset = ").append(useOffset)
			.append(", buffer = ").append(buffer)
			.append(", location list = ").append(locationList)
			.append(")")
			.toString();
	}
}
