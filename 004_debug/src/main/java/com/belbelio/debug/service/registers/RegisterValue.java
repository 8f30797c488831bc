/*
 * Presents a register or one of its fields as a Variable that reports itself as a register.
 * Top-level values get a register-style name from VariableNameFactory. When the base class creates
 * children, createChild takes the access rights and display format from the register field whose
 * name matches the child symbol.
 */
package com.belbelio.debug.service.registers;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.DisplayFormat;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterField;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.variables.AbstractValue;
import com.belbelio.debug.service.variables.Value;
import com.belbelio.debug.service.variables.Variable;
import com.belbelio.debug.service.variables.VariableNameFactory;

public class RegisterValue extends Variable {

    /**
     * Used for values nested under a parent value, passing parent and member straight to Variable.
     */
    public RegisterValue(final DebugServiceProxy proxy, final IExecutionContext execContext, final AbstractValue parent,
            final ISymbol member, final boolean readAccess, final boolean writeAccess, final DisplayFormat displayFormat)
            throws DebugException {
        super(proxy, execContext, parent, member, readAccess, writeAccess, displayFormat);
    }

    /**
     * Used by RegisterGroup.listRegisters for each canonical register symbol.
     */
    public RegisterValue(final DebugServiceProxy proxy, final IExecutionContext execContext, final ISymbol symbol,
            final boolean readAccess, final boolean writeAccess, final DisplayFormat displayFormat) throws DebugException {
        super(proxy,
                execContext,
                symbol,
                VariableNameFactory.createRegisterName(symbol),
                readAccess,
                writeAccess,
                displayFormat);
    }

    @Override
    public boolean isRegister() {
        return true;
    }

    @Override
    protected Value createChild(final DebugServiceProxy proxy, final IExecutionContext execContext, final AbstractValue parent,
            final ISymbol child, boolean readAccess,
            boolean writeAccess, DisplayFormat displayFormat)
            throws DebugException {
        // This value's own location supplies the register whose fields describe its children.
        IRegister register = getExpressionValue().getLocation().getRegister();
        // Only the first field with a matching name is applied; if none matches, the caller's
        // readAccess, writeAccess and displayFormat pass through unchanged.
        for (IRegisterField field : register.getFields()) {
            if (field.getName().equals(child.getName())) {
                readAccess = field.isReadable();
                writeAccess = field.isWritable();
                displayFormat = field.getPreferredDisplayFormat();
                break;
            }
        }

        return super.createChild(proxy, execContext, parent, child,
                readAccess, writeAccess, displayFormat);
    }
}
