/*
 * Builds an expression value that says where an ARM function's return value sits in core
 * registers. The function's declared type is stripped of typedefs and its size in bits is read.
 * Base or pointer types of up to 128 bits are mapped onto R0, onto R1 and R0, or onto R3 down to
 * R0. Any other type or size raises a DebugException, and non-function scopes or functions without
 * a type give null.
 */
package com.belbelio.debug.core.targetabstraction.arm;

import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationFactory;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.IFunctionReturnValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.expressions.ILocationFactory;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.symbols.IFunctionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * Identifies the location where the return value of a function call is stored
 */
public class ARMReturnValue implements IFunctionReturnValue
{

	/**
	 * Supplies the symbol and register contexts for the execution context on each lookup.
	 */
	private final IConnection connection;

	public ARMReturnValue(IConnection connection)
	{
		this.connection = connection;
	}

	@Override
	public IExpressionValue functionCallReturnValue(IExecutionContext executionContext,
			IScopeSymbol functionScopeSymbol) throws DebugException
	{

		if (functionScopeSymbol != null && functionScopeSymbol.getKind() == SymbolKinds.FUNCTION)
		{
			IFunctionSymbol function = functionScopeSymbol.asFunctionSymbol();
			if (!function.hasType())
				return null;

			// resolve typedefs (kind 32) to get the type.
			ITypeSymbol type = function.getType();
			// Follows a chain of typedefs down to a non-typedef type; a typedef with no underlying
			// type ends the lookup with null.
			while (type.getKind() == SymbolKinds.TYPEDEF)
			{
				if (!type.asTypedefSymbol().hasType())
					return null;

				type = type.asTypedefSymbol().getType();
			}

			// now see how large the function return type is
			ISymbolContext cxt = connection.getSymbolContext(executionContext);
			// The size is in bits, so the ranges below compare it against 32, 64 and 128.
			long size = type.getSizeInBits(cxt).readTypedAsLong(executionContext);

			// We want an "internal" register location so we can form a
			// register location piece on it.

			ILocation registerLocation = null;
			IRegisterContext registerAccess = connection.getRegisterContext(executionContext);
			ILocationFactory locFactory = new LocationFactory();
			// Use R0 always as register location.
			ISymbolContext context = connection.getSymbolContext(executionContext);
			// Built before the type check so that each size branch can reuse it; it is created
			// even when the type is rejected below.
			ILocation R0piece = locFactory.createRegisterLocation(32L, 32L, 0, true, true, registerAccess.findRegister(ARMRegisterNames.R0));

			// only type kinds 19 and 36 are returned in registers
			if (type.getKind() == SymbolKinds.BASE_TYPE || type.getKind() == SymbolKinds.POINTER_TYPE)
			{
				// A size of zero or below matches none of these ranges and reaches the exception
				// in the final branch.
				if (size > 0 && size <= 32)
				{
					registerLocation = R0piece;
				}
				else if (size > 32 && size <= 64)
				{
					// For a 64-bit type the list holds R1 first, then R0, and the piece location
					// spans all 64 bits.
					List<ILocation> pieces = new ArrayList<ILocation>();
					ILocation r1piece = locFactory.createRegisterLocation(32L, 32L, 0, true, true,
						registerAccess.findRegister(ARMRegisterNames.R1));
					pieces.add(r1piece);
					pieces.add(R0piece);

					registerLocation = locFactory.createPieceLocation(executionContext, context.getConnection(), size, pieces);
				}
				else if (size > 64 && size <= 128)
				{
					// From 65 to 128 bits the value spans four registers, listed from R3 down to
					// R0, with the highest register first as in the 64-bit case.
					List<ILocation> pieces = new ArrayList<ILocation>();
					ILocation r3piece = locFactory.createRegisterLocation(32L, 32L, 0, true, true,
						registerAccess.findRegister(ARMRegisterNames.R3));
					pieces.add(r3piece);

					ILocation r2piece = locFactory.createRegisterLocation(32L, 32L, 0, true, true,
						registerAccess.findRegister(ARMRegisterNames.R2));
					pieces.add(r2piece);

					ILocation r1piece = locFactory.createRegisterLocation(32L, 32L, 0, true, true,
						registerAccess.findRegister(ARMRegisterNames.R1));
					pieces.add(r1piece);
					pieces.add(R0piece);

					registerLocation = locFactory.createPieceLocation(executionContext, context.getConnection(), size, pieces);
				}
				else
				{
					throw new DebugException(Messages.INVALID_RETURN_ADDRESS.format(Messages.UNKNOWN_BASE_TYPE));
				}
			}
			else
			{
				// Any kind other than base or pointer ends here, and the message names the type.
				throw new DebugException(Messages.INVALID_RETURN_ADDRESS.format(Messages.UNKNOWN_TYPE_CONTENTS.format(type.getName())));
			}

			// Pairs the typedef-stripped type with the register location chosen above.
			return new ExpressionValue(context, type, registerLocation);
		}
		return null;
	}
}
