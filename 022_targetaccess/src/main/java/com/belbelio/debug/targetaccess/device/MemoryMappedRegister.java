package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * This class provides access to RPS registers where they appear to the user
 * to be memory mapped.
 */
public class MemoryMappedRegister extends RegisterBase
{
    private final IAddress m_Address;
    private final ITargetRegisterServices m_RegAccess; // The register access
    
    /**
     *  Construct a memory mapped register
     * 
     * @param regAccess The delegate class used to provide register access behavior
     * @param name The name of the register
     * @param address Address of the register
     * @param size Size of the register in bits
     * @param properties The register properties
     * @param index An index used to sort the registers
     * @throws RegisterException if the size is not 8, 16 or 32 bits
     */
    public MemoryMappedRegister(ITargetRegisterServices regAccess, String name, IAddress address, int size,
                                RegisterProperties properties, int index) throws RegisterException {
        // trustIndex is always true here, so the name is always built with the given index, even
        // for known ARM names.
        super(name, size, properties, index, true);

        // m_size has already been set by the superclass constructor. Only 8, 16 and 32 bit widths
        // are accepted; any other width, 64 included, throws before the address is stored.
        switch (m_size)
        {   
            case 8:
            case 16:
            case 32:
                break;
            default:
                throw new RegisterException(Messages.REGISTER_SIZE_NOT_SUPPORTED.format(m_size));
        }

        m_Address = address;
        m_RegAccess = regAccess;
    }

    @Override
    public byte[] getValue(IExecutionContext execContext) throws DebugException, RegisterException
    {
        return m_RegAccess.readMemRegister(execContext, this);
    }

    @Override
    public void setValue(IExecutionContext execContext, byte[] value) throws DebugException, RegisterException
    {
        // Now do the write
        m_RegAccess.writeMemRegister(execContext, registerAddress(), m_size, value);

        // Observers are notified only after the write returns; if the write throws, nobody is
        // told.
        notifyObservers(execContext);
    }

    @Override
    public void clearCachedValue(IExecutionContext context)
    {
        // Memory mapped registers cannot cache values
    }

    @Override
    public String registerLocation()
    {
        String addr;
        // If the address lookup fails, the location reads "<unknown>" instead of throwing.
        try {
            addr = registerAddress().toString();
        } catch (DebugException e) {
            addr = "<unknown>";
        }
        return addr;
    }
    
    @Override
    public IAddress registerAddress() throws DebugException {
        return m_Address;
    }
}
