package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.registers.AbstractRegister;
import com.belbelio.debug.core.interfaces.registers.BaseRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterField;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterProperties;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ObanRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This abstract class provides the basic support for register access.
 */
public abstract class RegisterBase extends AbstractRegister
{
    private final IRegisterName m_name;
    protected final int m_size;
    /**
     * Stays null until the first addField, so getFields returns null for a register without
     * fields.
     */
    private List<IRegisterField> m_fields;
    protected final RegisterProperties m_properties;
    /**
     * Created on the first addObserver; null means no observers. Being a set, an observer added
     * twice is notified once.
     */
    Set<IRegisterObserver> m_observers;
    
    static final PropertyKey<Boolean> INTERNAL_ONLY = new PropertyKey<Boolean>("internal-only");
    
    static final PropertyKey<RegisterFactory.RegisterGroup> PARENT_GROUP = new PropertyKey<RegisterFactory.RegisterGroup>("parentGroup");

    /**
     * The constructor for this class.
     * 
     * @param name The name of the register
     * @param size Size of the register in bits
     * @param properties The register properties
     * @param index An index used to sort the registers
     * @param trustIndex Whether to always build the register name with the given index
     */
    public RegisterBase(String name, int size, RegisterProperties properties, int index, boolean trustIndex) {
        // ARM names are tried before Oban names, so an ARM match wins.
        IRegisterName regName = ARMRegisterNames.fromString(name);

        if (regName == null) {
            regName = ObanRegisterNames.fromString(name);
        }
        
        // An unrecognised name keeps the given text as its canonical name.
        String canonicalName = name;
        if( regName != null )
        {
            canonicalName = regName.getCanonicalName();
        }
        
        // If the known register names don't include the register, or trustIndex is 
        // set, we have to create our own name object.
        if( trustIndex || regName == null )
        {
            regName = new BaseRegisterName(name, canonicalName, index);
        }
        
        m_name = regName;
        m_size = size;
        // Null properties are replaced by an empty set, so m_properties is never null.
        m_properties = properties == null ? new RegisterProperties() : properties;
    }

    /**
     * Get the name of this register.
     */
    @Override
    public IRegisterName getName() 
    {
        return m_name;
    }

    /**
     * Get the size of this register.
     */
    @Override
    public int getSize() 
    {
        return m_size;
    }

    /**
     * Return the list of fields of this register.
     */
    public List<IRegisterField> getFields() 
    {
        return m_fields;
    }
    
    /**
     * Add a field to this register.
     */
    public void addField(RegisterField field) 
    {
        if (m_fields == null) 
        {
            m_fields = new ArrayList<IRegisterField>();
        }
        m_fields.add(field);
    }
    
    /**
     * Get the register properties
     */
    @Override
    public RegisterProperties getProperties() throws DebugException, RegisterException
    {
        return m_properties;
    }
    
    /**
     * Return the register value as a long. 
     */
    @Override
    public long getValueAsLong(IExecutionContext execContext) throws DebugException, RegisterException 
    {
        byte[] value = getValue(execContext);
        
        // Bytes are read most significant first. For example, {0x12, 0x34} gives 0x1234, and an
        // empty array gives 0. Beyond 8 bytes, the leading bytes are shifted out.
        long result  = 0 ;
        for ( int byteIndex = 0 ; byteIndex < value.length ; ++byteIndex )
        {
            result <<= 8 ;
            result  |= ( value[ byteIndex ] & 0xFF ) ;
        }
        
        return result;
    }

    /**
     * Set the register value.
     */
    public void setValueAsLong(IExecutionContext execContext, long value) throws DebugException, RegisterException 
    {
        byte[] data;
        // Sizes of 64 bits or more get 8 bytes, most significant first. Every smaller size gets 4
        // bytes holding only the low 32 bits. For example, 0x1000000FF becomes {0x00, 0x00, 0x00,
        // 0xFF}.
        if (m_size >= 64)
        {
            data = new byte[] { (byte)(value >>> 56), (byte)(value >>> 48),
                                (byte)(value >>> 40), (byte)(value >>> 32),
                                (byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8), (byte)value };
            
        }
        else
        {
            data = new byte[] { (byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8), (byte)value };
        }
        
        setValue(execContext, data);
    }

    /**
     * By default the location is the canonical name; MemoryMappedRegister returns its address
     * instead.
     */
    public String registerLocation()
        throws DebugException
    {
        return m_name.getCanonicalName();
    }

    public IAddress registerAddress()
        throws DebugException
    {
        // Null means the register has no memory address.
        return null;
    }

    public void addObserver(IRegisterObserver obs)
    {
        if (m_observers == null)
        {
            m_observers = new HashSet<IRegisterObserver>();
        }

        m_observers.add(obs);
    }

    public void removeObserver(IRegisterObserver obs)
    {
        if (m_observers != null)
        {
            m_observers.remove(obs);
        }
    }

    void notifyObservers(IExecutionContext context)
    {
        if (m_observers != null)
        {
            for (IRegisterObserver obs : m_observers)
            {
                // Each observer receives this register and the context the write was made in.
                obs.registerWritten(this, context);
            }
        }
    }

    @Override
    public String toString()
    {
        // This uses the register's name, not its canonical name.
        return getName().getName();
    }
}
