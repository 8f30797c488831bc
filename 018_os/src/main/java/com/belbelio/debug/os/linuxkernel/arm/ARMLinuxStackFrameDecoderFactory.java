/*
 * Chooses a decoder for the frame above a given one. If the previous frame's program address has a
 * nearest object symbol named ret_fast_syscall or ret_slow_syscall, it returns a new system call
 * frame decoder; otherwise it returns null.
 */
package com.belbelio.debug.os.linuxkernel.arm;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameDecoder;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.os.linuxkernel.LinuxKernelStackFrameDecoderFactory;
import com.belbelio.math.Sets;

import java.util.List;
import java.util.Set;

/**
 * A factory which produces the ARM Linux kernel frame decoder objects. 
 */

public class ARMLinuxStackFrameDecoderFactory extends LinuxKernelStackFrameDecoderFactory {

    
    /**
     * System call return functions whose frames use the system call frame decoder
     */
    static Set<String> syscallReturnFunctions = Sets.asSet("ret_fast_syscall", "ret_slow_syscall" );
    
    @Override
    public IStackFrameDecoder createStackFrameDecoder(IStackFrame previousStackFrame) {                
        try {
            ISymbolTable symbolTable = previousStackFrame.getSymbolContext().getSymbolTable();
            final IAddress address = previousStackFrame.getProgramAddress();
            // The lookup is filtered with OBJECT_FILTER and may yield more than one symbol. The
            // first one whose name is in syscallReturnFunctions decides the result.
            List<IAddressRangeSymbol> symbols = symbolTable.findNearestSymbolsByAddress(address,
                    SymbolFilterFactory.OBJECT_FILTER);
        
            for (ISymbol symbol : symbols) {
                if (syscallReturnFunctions.contains(symbol.getName())) {
                    return new ARMLinuxKernelSystemCallStackFrameDecoder();
                }

            }
        } catch (DebugException e) {
            // Do nothing, no decoder is provided
        }
        // Null is returned both when no symbol name matches and when any lookup throws
        // DebugException, so callers cannot tell the two apart.
        return null;
        
    }

   
        
}
