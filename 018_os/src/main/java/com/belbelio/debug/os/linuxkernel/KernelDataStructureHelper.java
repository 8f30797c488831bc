/*
 * Static helpers for reading struct members out of target memory through the debug symbols.
 * Members are found by name on the unqualified struct type. A pointer is followed by building a
 * struct value over the memory it points to. A member's offset is measured by laying the struct
 * type over a zero-filled local buffer, so no target memory is read. Sizes and offsets come back
 * in bits, which callers convert to bytes by dividing by 8.
 */
package com.belbelio.debug.os.linuxkernel;

import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationAddress;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationValue;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.NameFilter;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.IMemberSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPointerTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

public class KernelDataStructureHelper {
	
	public static final IExpressionValue getMember(final IExpressionValue structValue, final String memberName, final ISymbolContext context) 
		throws DebugException {
		final ITypeSymbol structType = structValue.getTypeSymbol();
		final IMemberSymbol member = findMember(structType, memberName);
		// The member's location is worked out relative to structValue's own location, so the
		// result addresses the member inside that particular struct.
		return member.getMemberLocation(context, structValue);
	}

	public static IMemberSymbol findMember(ITypeSymbol structType, final String memberName) throws PropertyException, DebugException {
		// Qualifiers are stripped first so a const- or volatile-qualified struct type is searched
		// like the plain type.
		structType = structType.getUnqualifiedType();
		
		final List<ISymbol> memberTypes = structType.findChildSymbols(new NameFilter(memberName, SymbolFilterFactory.MEMBER_FILTER));
		if(memberTypes.size() <= 0) {
			throw new DebugException(Messages.COULD_NOT_FIND_MEMBER.format(memberName, structType.getName()));
		}
		// If several members share the name, the first one found is used.
		return memberTypes.get(0).asMemberSymbol();
	}
	
	public static final IExpressionValue dereferenceAndGetMember(final IExpressionValue pointerToStructValue, final String memberName, final ISymbolContext context) 
		throws DebugException {
		final IExecutionContext execContext = context.getExecutionContext();
		
		// The pointer's value is read in the execution context and becomes the base address of the
		// struct.
		final IAddress address = pointerToStructValue.readTypedAsAddress(execContext);
		
		final IPointerTypeSymbol pointerType = pointerToStructValue.getTypeSymbol().getUnqualifiedType().asPointerTypeSymbol();
		final ITypeSymbol structType = pointerType.getType();
				
		final long size = SymbolUtil.getSymbolSize(structType, context);
		final IMemoryAccess memoryAccess = context.getConnection().getDataMemoryAccess();
		// The struct size is passed for both size arguments with offset 0, and byte order is
		// hard-coded to little-endian.
		final LocationAddress structLoc = new LocationAddress(size, size, 0, address, memoryAccess, ByteOrder.LE);
		final IExpressionValue structValue = new ExpressionValue(context, structType, structLoc);
		return getMember(structValue, memberName, context);
	}	

	public static final int computeMemberOffset(final ITypeSymbol structType, final IMemberSymbol memberType, final ISymbolContext context) throws DebugException {
		// The size is in bits, so the buffer below has size/8 bytes.
		final int size = (int)SymbolUtil.getSymbolSize(structType, context);
		final ILocation zeroLoc = new LocationValue(size, new byte[size/8], ByteOrder.LE);
		final IExpressionValue zeroVal = new ExpressionValue(context, structType, zeroLoc);
		// Because the base value lives in a local zeroed buffer, the member location's offset
		// equals the member's position within the struct.
		final IExpressionValue member = memberType.getMemberLocation(context, zeroVal);
		// Returned in bits; for example, a member at byte 16 gives 128, which KernelList divides
		// by 8.
		return (int) member.getLocation().getOffset();
	}
	
	
}
