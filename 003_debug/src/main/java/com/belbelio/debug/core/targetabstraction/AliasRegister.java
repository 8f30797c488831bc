package com.belbelio.debug.core.targetabstraction;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.AbstractRegister;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterField;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.registers.RegisterProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

/**
 * Register that is an alias of another register but has a different name.
 * 
 */
public class AliasRegister extends AbstractRegister {

    /**
     * Register, value from which is given for this alias.
     */
    private final IRegister           register;
    /**
     * The name is held apart from the aliased register, so the alias can be shown and looked up
     * under a name of its own.
     */
    private final IRegisterName       name;
    private final AliasRegisterProperties props;

    /**
     * Creates an alias register which uses the provided register to identify the value, but uses
     * the provided name under which to display the register.
     * 
     * @param register To provide the value for the alias.
     * @param aliasName of the alias to be presented to the user.
     * @throws DebugException if register properties cannot be set.
     */
    public AliasRegister(IRegister register, IRegisterName aliasName) throws DebugException {
        this.register = register;
        name = aliasName;
        // The alias properties wrap the aliased register's properties. Only the symbol is kept for
        // the alias alone.
        props = new AliasRegisterProperties(this.register.getProperties());
    }

    /**
     * Creates an alias register which uses the given register as it's value provider, and the name
     * of which is the same as the given register which appears in the register group as an 'extra'
     * register.
     * 
     * @param register To provide the value for the alias.
     * @throws DebugException if register properties cannot be set.
     */
    public AliasRegister(IRegister register) throws DebugException {
        // This alias has the same name as its register, so it shows up as a second entry for that
        // register.
        this(register, register.getName());
    }

    @Override
    public IRegisterName getName() {
        return name;
    }

    @Override
    public List<IRegisterField> getFields() throws RegisterNotFoundException {
        // Fields, size and value reads and writes all go to the aliased register, so the alias and
        // its register always show the same value.
        return register.getFields();
    }

    @Override
    public RegisterProperties getProperties() throws DebugException, RegisterException {
        return props;
    }

    @Override
    public int getSize() throws RegisterNotFoundException {
        return register.getSize();
    }

    @Override
    public byte[] getValue(IExecutionContext execContext) throws DebugException, RegisterException {
        return register.getValue(execContext);
    }

    @Override
    public long getValueAsLong(IExecutionContext execContext) throws DebugException, RegisterException {
        return register.getValueAsLong(execContext);
    }

    @Override
    public void setValue(IExecutionContext execContext, byte[] value) throws DebugException, RegisterException {
        register.setValue(execContext, value);
    }

    @Override
    public void setValueAsLong(IExecutionContext execContext, long value) throws DebugException, RegisterException {
        register.setValueAsLong(execContext, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Register ").append(getName());
        sb.append(" aliased to ").append(register.toString()).append("]");
        return sb.toString();
    }

    @Override
    public void clearCachedValue(IExecutionContext execContext) {
        // Clearing the alias clears the aliased register's cached value, because the two share one
        // value.
        register.clearCachedValue(execContext);
    }

    @Override
    public String registerLocation() throws DebugException {
        // The location comes from the alias's own canonical name, while the address comes from the
        // aliased register.
        return (name).getCanonicalName();
    }

    @Override
    public IAddress registerAddress() throws DebugException {
        return register.registerAddress();
    }
}
