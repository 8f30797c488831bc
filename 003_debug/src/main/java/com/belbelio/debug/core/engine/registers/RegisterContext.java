/*
 * Scopes register lookups to one execution context. Each call asks the shared state controller
 * which register set keys that context currently uses, and falls back to the table's default set
 * for the context when none are stored. Lookups then go to the register table with that key list.
 * Keys are read on every call, so changes made through the controller take effect without
 * rebuilding this object.
 */
package com.belbelio.debug.core.engine.registers;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.registers.IRegisterGroup;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterSet;
import com.belbelio.debug.core.interfaces.registers.IRegisterTable;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RegisterContext implements IRegisterContext
{
    private final IRegisterTable registerTable;
    /**
     * Shared state controller, which holds the current register set keys per execution context; it
     * may be shared by many contexts.
     */
    private final RegisterSetStateController stateController;
    private final IExecutionContext execContext;

    public RegisterContext(IRegisterTable registerTable, RegisterSetStateController stateController,
        IExecutionContext execContext)
    {
        this.registerTable = registerTable;
        this.stateController = stateController;
        this.execContext = execContext;
    }

    @Override
    public List<RegisterSetKey> getRegisterSetKeys()
    {
        List<RegisterSetKey> keys = stateController.getContextRegisterSetKeys(execContext);
        // Only a null result, meaning nothing stored for this context, triggers the default. An
        // empty list stored in the controller is returned as is, leaving lookups no sets to
        // search.
        return keys == null ? Collections.singletonList(registerTable.getDefaultRegisterSetKey(execContext)) : keys;
    }

    public List<IRegisterSet> listRegisterSets() throws RegisterException
    {
        List<IRegisterSet> sets = new ArrayList<IRegisterSet>();
        // Sets are added in key order, so the result matches getRegisterSetKeys index for index. A
        // failing key throws and discards the partial list.
        for(RegisterSetKey key : getRegisterSetKeys())
        {
            sets.add(registerTable.getRegisterSet(key));
        }
        return sets;
    }

    @Override
    public IRegister findRegister(IRegisterName name) throws DebugException, RegisterNotFoundException
    {
        return registerTable.findRegister(getRegisterSetKeys(), name);
    }

    public IRegister findRegisterOrNull(IRegisterName name)
    {
        return registerTable.findRegisterOrNull(getRegisterSetKeys(), name);
    }

    public IRegisterGroup findRegisterGroup(String name) throws RegisterException
    {
        return registerTable.findRegisterGroup(getRegisterSetKeys(), name);
    }
}
