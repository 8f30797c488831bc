/*
 * Gives the generic DWARF parser an Oban register name provider and builds the starting register
 * rules for unwinding a stack frame. getInitialRegisterRules resolves each register through the
 * connection's register context for the previous frame's execution context. It marks X0–X18, V0–V7
 * and V16–V31 as undefined. X19–X30, V8–V15 and LR keep the previous frame's value. SP is set to
 * the CFA plus 0, PC to the frame's execution address, and the CFA itself to SP plus 0. The
 * return-address expression is built from the register named by the CIE. A register the target
 * lacks becomes a named placeholder instead of an error.
 */
package com.belbelio.debug.core.targetabstraction.oban.elf.dwarf;

import com.belbelio.debug.core.engine.stack.registers.StackFrameRegisterRules;
import com.belbelio.debug.core.imagereader.nelf.ELFFile;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfParser;
import com.belbelio.debug.core.imagereader.nelf.dwarf.IArchtitecturalDwarfRegisterNameProvider;
import com.belbelio.debug.core.imagereader.nelf.dwarf.stack.DwarfCommonInformationEntry;
import com.belbelio.debug.core.imagereader.nelf.dwarf.stack.DwarfUnfoundRegister;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.stack.IStackExpression;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameRegisterRules;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ObanRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.io.IOException;

/**
 * DWARF parser for Oban targets, supplying the initial register rules
 * used when unwinding the stack.
 * 
 */

public class ObanDwarfParser extends DwarfParser
{
	public ObanDwarfParser(ELFFile inFile, IAddress baseAddress) throws IOException, DebugException
	{
		// Each parser instance gets its own register name provider, which the generic parser uses
		// to map DWARF register numbers to names.
		super(inFile, baseAddress, new ObanDwarfRegisterProvider());
	}

	/**
	 * The rules belong to the frame returned by parentStackFrame.getPreviousStackFrame().
	 * parentStackFrame itself is used only for the SP CFA rule and the PC execution-address rule.
	 */
	@Override
	public IStackFrameRegisterRules getInitialRegisterRules(IStackFrame parentStackFrame, DwarfCommonInformationEntry cie, IArchtitecturalDwarfRegisterNameProvider registerProvider)
	throws DebugException
	{
		// previousFrame must not be null, or the next line throws a NullPointerException.
		IStackFrame previousFrame = parentStackFrame.getPreviousStackFrame();
		// This connection is used for every register lookup below, including the return-address
		// register.
		IConnection conn = previousFrame.getSymbolContext().getConnection();
		// The execution context selects which register context each lookup searches.
		IExecutionContext ec = previousFrame.getExecutionContext();
		// After this, the rules follow a fixed grouping. Undefined registers are set with no
		// source frame, and same-value registers point at previousFrame. SP gets a CFA-offset rule
		// of 0 against parentStackFrame, and the CFA is then defined as SP plus 0. With the
		// frame's SP at 0x7ff0, the CFA is 0x7ff0 and SP's rule also yields 0x7ff0. Every register
		// goes through getBaseRegister, so a missing register still gets a rule, on a placeholder.
		IStackFrameRegisterRules registerRules = new StackFrameRegisterRules(previousFrame);

		//X0
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.X0));
		//X1
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.X1));
		//X2
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.X2));
		//X3
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.X3));
		//X4
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.X4));
		//X5
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.X5));
		//X6
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.X6));
		//X7
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.X7));
		//X8
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.X8));
		//X9
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.X9));
		//X10
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.X10));
		//X11
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.X11));
		//X12
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.X12));
		//X13
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.X13));
		//X14
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.X14));
		//X15
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.X15));
		//X16
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.X16));
		//X17
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.X17));
		//X18
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.X18));
		//X19
		registerRules.setSameValueRegister(getBaseRegister(conn, ec, ObanRegisterNames.X19), previousFrame);
		//X20
		registerRules.setSameValueRegister(getBaseRegister(conn, ec, ObanRegisterNames.X20), previousFrame);
		//X21
		registerRules.setSameValueRegister(getBaseRegister(conn, ec, ObanRegisterNames.X21), previousFrame);
		//X22
		registerRules.setSameValueRegister(getBaseRegister(conn, ec, ObanRegisterNames.X22), previousFrame);
		//X23
		registerRules.setSameValueRegister(getBaseRegister(conn, ec, ObanRegisterNames.X23), previousFrame);
		//X24
		registerRules.setSameValueRegister(getBaseRegister(conn, ec, ObanRegisterNames.X24), previousFrame);
		//X25
		registerRules.setSameValueRegister(getBaseRegister(conn, ec, ObanRegisterNames.X25), previousFrame);
		//X26
		registerRules.setSameValueRegister(getBaseRegister(conn, ec, ObanRegisterNames.X26), previousFrame);
		//X27
		registerRules.setSameValueRegister(getBaseRegister(conn, ec, ObanRegisterNames.X27), previousFrame);
		//X28
		registerRules.setSameValueRegister(getBaseRegister(conn, ec, ObanRegisterNames.X28), previousFrame);
		//X29
		registerRules.setSameValueRegister(getBaseRegister(conn, ec, ObanRegisterNames.X29), previousFrame);
		//X30
		registerRules.setSameValueRegister(getBaseRegister(conn, ec, ObanRegisterNames.X30), previousFrame);
		//V0
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V0));
		//V1
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V1));
		//V2
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V2));
		//V3 
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V3));
		//V4
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V4));
		//V5
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V5));
		//V6
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V6));
		//V7
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V7));
		//V8
		registerRules.setSameValueRegister(getBaseRegister(conn, ec, ObanRegisterNames.V8), previousFrame);
		//V9
		registerRules.setSameValueRegister(getBaseRegister(conn, ec, ObanRegisterNames.V9), previousFrame);
		//V10
		registerRules.setSameValueRegister(getBaseRegister(conn, ec, ObanRegisterNames.V10), previousFrame);
		//V11
		registerRules.setSameValueRegister(getBaseRegister(conn, ec, ObanRegisterNames.V11), previousFrame);
		//V12
		registerRules.setSameValueRegister(getBaseRegister(conn, ec, ObanRegisterNames.V12), previousFrame);
		//V13
		registerRules.setSameValueRegister(getBaseRegister(conn, ec, ObanRegisterNames.V13), previousFrame);
		//V14
		registerRules.setSameValueRegister(getBaseRegister(conn, ec, ObanRegisterNames.V14), previousFrame);
		//V15
		registerRules.setSameValueRegister(getBaseRegister(conn, ec, ObanRegisterNames.V15), previousFrame);
		//V16
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V16));
		//V17
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V17));
		//V18
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V18));
		//V19
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V19));
		//V20
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V20));
		//V21
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V21));
		//V22
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V22));
		//V23
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V23));
		//V24
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V24));
		//V25
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V25));
		//V26
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V26));
		//V27
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V27));
		//V28
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V28));
		//V29
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V29));
		//V30
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V30));
		//V31
		registerRules.setUndefinedRegister(getBaseRegister(conn, ec, ObanRegisterNames.V31));
		//SP
		registerRules.setCFAOffsetValueRegister(getBaseRegister(conn, ec, ObanRegisterNames.SP), parentStackFrame, 0);
		//LR
		registerRules.setSameValueRegister(getBaseRegister(conn, ec, ObanRegisterNames.LR), previousFrame);
		//PC
		registerRules.setExecutionAddressRegister(getBaseRegister(conn, ec, ObanRegisterNames.PC), parentStackFrame);
		//SP
		registerRules.setCallFrameAddress(getBaseRegister(conn, ec, ObanRegisterNames.SP), 0);
		
		// The CIE gives the return-address register only as a DWARF number. The overload below
		// turns that number into a name with registerProvider, then resolves the name the same way
		// as the fixed registers.
		IStackExpression return_address_expr = new ObanDwarfReturnAddressExpression(previousFrame, registerRules, getBaseRegister(conn, ec, registerProvider, cie.getReturnAddressRegister()));

		// The expression is attached to the same rules object that receives all the register rules
		// above.
		registerRules.setReturnAddressExpression(return_address_expr);
		
		// The caller receives a rule set that already has a return-address expression.
		return registerRules;
	}

	/**
	 * Translates a DWARF register number into a register. The parameter name suggests the return
	 * address, but any number the provider knows is handled the same way.
	 */
	private IRegister getBaseRegister(IConnection conn, IExecutionContext ec,
			IArchtitecturalDwarfRegisterNameProvider registerProvider,
			long returnAddressRegister)
	throws RegisterNotFoundException, FeatureNotSupportedException, DebugException
	{
		IRegisterName registerName = registerProvider.lookupName(returnAddressRegister);

		// Resolution and the placeholder fallback are shared with the named-register path.
		return getBaseRegister(conn, ec, registerName);
	}

	private IRegister getBaseRegister(IConnection conn, IExecutionContext ec, IRegisterName registerName)
	throws RegisterNotFoundException, FeatureNotSupportedException, DebugException
	{
		// Only RegisterNotFoundException is caught. FeatureNotSupportedException and other
		// DebugExceptions escape getInitialRegisterRules, so one such failure aborts the whole
		// rule set, while a missing register is replaced by a placeholder.
		try
		{
			// The register context is fetched again for every lookup rather than held between
			// calls.
			return conn.getRegisterContext(ec).findRegister(registerName);
		}
		catch (RegisterNotFoundException rne)
		{
			// Fall back to a placeholder for a register the target does not provide
			return new DwarfUnfoundRegister(registerName.getName());
		}
	}
}
