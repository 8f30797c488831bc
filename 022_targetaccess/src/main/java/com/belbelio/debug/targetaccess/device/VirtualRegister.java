/*
 * Presents several device registers as one wider register whose bytes are put together from
 * whole-byte slices of each. Each sub-register is stored with the config reference that gives its
 * bit range inside that sub-register and its shift inside the virtual register. The inner layout
 * class turns these into byte indices for both buffers. Reads copy each slice into a zeroed
 * buffer. Writes split the input back into slices, write each sub-register, and then notify
 * observers.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IBitRange;
import com.belbelio.debug.configdatabase.interfaces.IDeviceRegisterReference;
import com.belbelio.debug.configdatabase.interfaces.IVirtualRegister;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.registers.RegisterProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

public class VirtualRegister extends RegisterBase
{
    /***********************************************************************************************
     * Fields
     **********************************************************************************************/
    private static Log m_log = LogFactory.getLog(VirtualRegister.class);

    /**
     * Kept in insertion order, which every loop follows, so the name and shift arrays line up
     * index for index.
     */
    private Collection<RegisterLayoutInfo> subRegisters = new LinkedList<RegisterLayoutInfo>();
    
    /**
     * Bytes claimed by sub-registers added through add(); only validate reads it.
     */
    private int bytesUsed = 0;
    
    /***********************************************************************************************
     * Constructors
     **********************************************************************************************/
    public VirtualRegister(IVirtualRegister cfgDbReg, Map<String, IRegister> registers, RegisterProperties regProps, int index) throws DebugException
    {
        // The config database gives the size in bytes, but the base class size is in bits.
        super(cfgDbReg.getName(), cfgDbReg.getSizeInBytes()*8, regProps, index, false);
        
        Iterable<IDeviceRegisterReference> refs = cfgDbReg.getRegisterReferences();
        for(IDeviceRegisterReference ref: refs)
        {
            IRegister reg = registers.get(ref.getRegisterName());
            
            //since the refs come from the config db there should be no way that this precondition fails
            assert reg != null;
            
            subRegisters.add(new RegisterLayoutInfo(reg, ref));   
        }
    }

    /**
     * size is in bits, since other methods divide m_size by 8; sub-registers come only from later
     * add calls.
     */
    public VirtualRegister(String name, RegisterProperties regProps, int index, int size)
    {
        super(name, size, regProps, index, false);
    }

    /***********************************************************************************************
     * Implementation
     **********************************************************************************************/
    public void add(IDeviceRegisterReference ref, IRegister register) throws ConfigDatabaseException, RegisterNotFoundException
    {
        RegisterLayoutInfo rli = new RegisterLayoutInfo(register, ref);
        // Validation runs before the list changes, so a rejected reference leaves subRegisters and
        // bytesUsed untouched.
        validate(rli);
        subRegisters.add(rli);
        bytesUsed += rli.byteSize();
    }
    
    @Override
    public void clearCachedValue(IExecutionContext context)
    {
        for(RegisterLayoutInfo reg : subRegisters)
        {
            reg.getRegister().clearCachedValue(context);    
        }        
    }
    
    @Override
    public byte[] getValue(IExecutionContext execContext) throws DebugException, RegisterException
    {
        // Bytes no sub-register covers stay zero. Example: in an 8-byte register, a 4-byte slice
        // with shift 32 lands at position 8-4-4=0, and one with shift 0 lands at position 4.
        byte[] result = new byte[m_size/8];
        for (RegisterLayoutInfo it : subRegisters)
        {
            int pos = it.bytePosition();
            int offset = it.byteSrcOffset();
            int byteSize = it.byteSize();

            // Where slices overlap, later entries overwrite earlier ones.
            System.arraycopy(it.getRegister().getValue(execContext), offset, result, pos, byteSize);
        }
        return result;
    }
    
    @Override
    public void setValue(IExecutionContext execContext,  byte[] inData) throws DebugException, RegisterException
    {
        for(RegisterLayoutInfo it : subRegisters)
        {
            int pos = it.bytePosition();
            int byteSize = it.byteSize();
            int byteSrcSize = it.byteSrcSize();
            int offset = it.byteSrcOffset();
            
            byte[] slice = new byte[byteSrcSize];
            
            assert pos < m_size;
        
            // When the slice fills the whole sub-register, every byte of the slice comes from
            // inData and no read is needed.
            if(byteSize < byteSrcSize)
            {
                // keep the bytes of the sub-register that lie outside the slice
                System.arraycopy(it.getRegister().getValue(execContext),0,slice,0,byteSrcSize);
            }
            // inData must hold at least pos+byteSize bytes, or arraycopy throws
            // IndexOutOfBoundsException.
            System.arraycopy(inData,pos,slice,offset,byteSize);
            
            it.getRegister().setValue(execContext,slice);
        }
        
        notifyObservers(execContext);
    }
    
    private void validate(RegisterLayoutInfo rli) throws ConfigDatabaseException, RegisterNotFoundException
    {
        // Capacity check: with an 8-byte register already holding 6 bytes, adding a 4-byte slice
        // gives 10 > 8 and fails.
        if(bytesUsed + rli.byteSize() > m_size/8)
        {
            m_log.debug("Register " + rli.getRegister().getName() + " is too big add to virtual register "+ getName());
            throw new ConfigDatabaseException(Messages.REGISTER_SETUP_FAILED);
        }
        
        // Placement check: a 2-byte slice with shift 0 sits at position 8-0-2=6, and 6+2=8 does
        // not exceed 8, so it passes.
        if(rli.bytePosition() + rli.byteSize() > m_size/8)
        {
            m_log.debug("Register " + rli.getRegister().getName() + " overflows virtual register "+ getName() + " at specified postition");
            throw new ConfigDatabaseException(Messages.REGISTER_SETUP_FAILED);
        }
        
        // byteSize divides the width by 8 and would drop leftover bits, so a 12-bit range is
        // rejected here.
        if(((rli.getLayout().getBitRange().getLast() - rli.getLayout().getBitRange().getFirst() + 1) % 8) != 0)
        {
            m_log.debug("Register " + rli.getRegister().getName()+ 
                    " is not byte aligned so cannot add to virtual register "+ getName());
            throw new ConfigDatabaseException(Messages.REGISTER_SETUP_FAILED);
        }
    }
    
    /**
     * Pairs a sub-register with its config reference and converts bit range and shift into byte
     * counts and indices.
     */
    class RegisterLayoutInfo
    {
        private IRegister register;
        private IDeviceRegisterReference layout;
        
        RegisterLayoutInfo(IRegister reg, IDeviceRegisterReference ref)
        {
            register = reg;
            layout = ref;
        }
        
        IRegister getRegister()
        {
            return register;
        }
        
        IDeviceRegisterReference getLayout()
        {
            return layout;
        }
        
        public int byteSize()
        {
            IBitRange br = layout.getBitRange();
            int width = br.getLast() - br.getFirst() + 1;
            
            //All the calculations should result in the offset etc being a whole byte address
            return width/8;
        }
        
        public int bytePosition()
        {
            // Indices count back from the end of the buffer, so shift 0 takes the last bytes and
            // higher shifts move toward index 0.
            return VirtualRegister.this.m_size/8 - layout.getShift()/8 - byteSize();
        }
        
        public int byteSrcOffset()
        {
            IBitRange br = layout.getBitRange();
            // The same end-relative scheme applies inside the sub-register: a 4-byte sub-register
            // with bit range 8..15 gives offset 4-1-1=2.
            return byteSrcSize() - br.getFirst()/8 - byteSize();
        }
        
        public int byteSrcSize()
        {
            int size = 0;
            try
            {
                // getSize is in bits; if it throws, size stays 0 and the method returns 0.
                size = register.getSize();
            }
            catch (RegisterNotFoundException e)
            {
                //there is no way that this catch should be triggered because the register has already been found in the earlier bits of code.            
            }   
           
            return size/8;
        }
    }
    
    public Iterable<String> getSubRegisterNames()
    {
        ArrayList<String> names = new ArrayList<String>();
        
        for(RegisterLayoutInfo regInfo : subRegisters)
        {
            names.add(regInfo.getRegister().getName().getName());
        }
        
        return names;
    }
    
    public int [] getSubRegisterShifts()
    {
        int i=0;
        int shifts[] = new int[subRegisters.size()];
        
        for(RegisterLayoutInfo regInfo : subRegisters)
        {
            // One shift per sub-register, in the same order as getSubRegisterNames.
            shifts[i++] = regInfo.getLayout().getShift();
        }
        
        return shifts;
    }
}
