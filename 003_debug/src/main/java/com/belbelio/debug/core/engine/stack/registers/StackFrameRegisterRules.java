/*
 * Holds the unwinding rules for one stack frame. A map from each register's canonical name to an
 * IStackRegister describes how to recover that register's value. Alongside it sit the call frame
 * address, given as a register plus offset or as an expression, and a return address expression.
 * Each set*Register helper wraps the base register in one kind of IStackRegister and stores it
 * through setRegister, so a later rule for a register replaces the earlier one. setRegisterRules
 * copies a whole rule set from another object, and the second constructor uses it to seed default
 * rules.
 */
package com.belbelio.debug.core.engine.stack.registers;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.stack.IStackExpression;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameRegisterRules;
import com.belbelio.debug.core.interfaces.stack.IStackRegister;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * An implementation of the IStackFrameRegisterRules interface.
 * 
 */
public class StackFrameRegisterRules implements IStackFrameRegisterRules
{
    private final IStackFrame previousFrame;
    /**
     * Keyed by canonical register name, so two IRegisterName objects with the same canonical name
     * share one rule; being a HashMap, iteration order in listStackRegisters is undefined.
     */
    private final Map<String, IStackRegister> registerMap;
    /**
     * The register-plus-offset form and the expression form are stored independently; setting one
     * does not clear the other, so both can be set at once.
     */
    private IRegister cfaRegister;
    /**
     * Stays 0 until an offset is set.
     */
    private long cfaOffset;
    private IStackExpression cfaExpression;
    private IStackExpression returnAddressExpression;
    
    /**
     * Create a StackFrameRegisterRule which references a previous stack frame.
     * 
     * @param previousFrame
     */
    public StackFrameRegisterRules(IStackFrame previousFrame)
    {
        this.previousFrame = previousFrame;
        this.registerMap = new HashMap<String, IStackRegister>();
    }
    
    /**
     * Create a StackFrameRegisterRule which references a previous stack frame and uses a default
     * stack frame register rule map to configure the initial rules.
     * 
     * @param previousFrame
     * @param defaultRegisterMap
     */
    public StackFrameRegisterRules(IStackFrame previousFrame, IStackFrameRegisterRules defaultRegisterMap)
    {
        this.previousFrame = previousFrame;
        this.registerMap = new HashMap<String, IStackRegister>();
        
        // With a null default every rule is absent, the CFA register and expressions are null and
        // the offset is 0.
        if (defaultRegisterMap != null)
        {
            // Copies the CFA settings, the return address expression and every register rule from
            // the defaults.
            setRegisterRules(defaultRegisterMap);
        }
    }
    
    public IStackRegister findRegister(IRegisterName registerName)
    {
        // Returns null when no rule has been set for this register; a null registerName throws
        // because its canonical name is read.
        return this.registerMap.get(registerName.getCanonicalName());
    }

    public Collection<IStackRegister> listStackRegisters()
    {
        // Returns the map's live values view, so later setRegister or setRegisterRules calls show
        // through it and removing an element removes that rule.
        return this.registerMap.values();
    }

    public void setCallFrameAddress(IRegister register, long offset)
    {
        this.cfaRegister = register;
        this.cfaOffset = offset;
    }
    
    public void setCallFrameAddress(IRegister register)
    {
        // Changes only the register and keeps the earlier offset, e.g. setCallFrameAddress(16)
        // followed by setCallFrameAddress(sp) yields sp with offset 16.
        this.cfaRegister = register;
    }

    public void setCallFrameAddress(long offset)
    {
        this.cfaOffset = offset;
    }

    public void setCallFrameAddress(IStackExpression expression)
    {
        this.cfaExpression = expression;
    }
    
    public IRegister getCFARegister()
    {
        return this.cfaRegister;
    }

    public long getCFAOffset()
    {
        return this.cfaOffset;
    }

    public IStackExpression getCFAExpression()
    {
        return this.cfaExpression;
    }
    
    protected IStackFrame getPreviousStackFrame()
    {
        return this.previousFrame;
    }

    public void setRegister(IRegister baseRegister, IStackRegister stackRegister)
    {
        // Any existing rule under the same canonical name is replaced.
        this.registerMap.put(baseRegister.getName().getCanonicalName(), stackRegister);
    }

    public void setSameValueRegister(IRegister baseRegister, IStackFrame previousStackFrame) throws DebugException
    {
        // The declared DebugException can only come from building the SameValueStackRegister.
        this.setRegister(baseRegister, new SameValueStackRegister(baseRegister, previousStackFrame));
    }

    public void setCFAOffsetRegister(IRegister baseRegister, IStackFrame stackFrame, long offset)
    {
        this.setRegister(baseRegister, new CFAOffsetStackRegister(baseRegister, stackFrame, offset));
    }

    public void setCFAOffsetValueRegister(IRegister baseRegister, IStackFrame stackFrame, long offset)
    {
        this.setRegister(baseRegister, new CFAOffsetValueStackRegister(baseRegister, stackFrame, offset));
    }

    public void setRegisterRegister(IRegister baseRegister, IRegister register)
    {
        this.setRegister(baseRegister, new RegisterStackRegister(baseRegister, register));
    }

    public void setExpressionRegister(IRegister baseRegister, IStackFrame stackFrame, IStackExpression expression)
    {
        this.setRegister(baseRegister, new ExpressionStackRegister(baseRegister, stackFrame, expression));
    }

    public void setExpressionValueRegister(IRegister baseRegister, IStackFrame stackFrame, IStackExpression expression)
    {
        this.setRegister(baseRegister, new ExpressionValueStackRegister(baseRegister, stackFrame, expression));
    }

    public void setUndefinedRegister(IRegister baseRegister)
    {
        this.setRegister(baseRegister, new UndefinedStackRegister(baseRegister));
    }
    
    public void setExecutionAddressRegister(IRegister baseRegister, IStackFrame stackFrame)
    {
        this.setRegister(baseRegister, new ExecutionAddressRegister(baseRegister, stackFrame));
    }
    
    public void setMemoryRegister(IRegister baseRegister, IStackFrame stackFrame, IAddress address)
    {
        this.setRegister(baseRegister, new MemoryStackRegister(baseRegister, stackFrame, address));
    }

    public void setRegisterRules(IStackFrameRegisterRules newRegisterMap)
    {
        // Copies the source values unconditionally, so a null CFA register or expression in the
        // source overwrites what is held here.
        this.setCallFrameAddress(newRegisterMap.getCFARegister(), newRegisterMap.getCFAOffset());
        this.setCallFrameAddress(newRegisterMap.getCFAExpression());
        this.setReturnAddressExpression(newRegisterMap.getReturnAddressExpression());
        
        // Clearing first ensures rules absent from the source do not survive; the IStackRegister
        // objects themselves are stored by reference, so both rule sets share them.
        this.registerMap.clear();
        
        for (IStackRegister stackRegister : newRegisterMap.listStackRegisters())
        {
            // Re-keys each rule by the stack register's own name rather than by the key the source
            // used.
            this.registerMap.put(stackRegister.getName().getCanonicalName(), stackRegister);
        }
    }
    
    public void setReturnAddressExpression(IStackExpression expression)
    {
        this.returnAddressExpression = expression;
    }
    
    public IStackExpression getReturnAddressExpression()
    {
        return this.returnAddressExpression;
    }
}
