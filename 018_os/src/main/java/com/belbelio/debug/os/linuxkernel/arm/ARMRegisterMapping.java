/*
 * Maps the canonical names of seventeen ARM core registers (R0 to R12, LR, SP, PC, CPSR) to member
 * names, using one fixed, read-only map built once at class load. A key's presence marks a core
 * register. Its value, which may be null, gives the member name to read the register's value from.
 */
package com.belbelio.debug.os.linuxkernel.arm;

import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.os.linuxkernel.registers.IRegisterMapping;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Linux on ARM register mapping
 *
 */
public class ARMRegisterMapping implements IRegisterMapping {

    private static final Map<String, String> RegisterNameToMember;
    static {
        // A HashMap is used because it accepts null values, which the null entries below rely on.
        Map<String, String> intermediate = new HashMap<String, String>();
        // Registers mapped to null are core registers which 
        // have no member name to recover their values from 
        
        intermediate.put(ARMRegisterNames.R0.getCanonicalName(),  null);
        intermediate.put(ARMRegisterNames.R1.getCanonicalName(),  null);
        intermediate.put(ARMRegisterNames.R2.getCanonicalName(),  null);
        intermediate.put(ARMRegisterNames.R3.getCanonicalName(),  null);
        intermediate.put(ARMRegisterNames.R4.getCanonicalName(),  "r4");
        intermediate.put(ARMRegisterNames.R5.getCanonicalName(),  "r5");
        intermediate.put(ARMRegisterNames.R6.getCanonicalName(),  "r6");
        intermediate.put(ARMRegisterNames.R7.getCanonicalName(),  "r7");
        intermediate.put(ARMRegisterNames.R8.getCanonicalName(),  "r8");
        intermediate.put(ARMRegisterNames.R9.getCanonicalName(),  "r9");
        // R10 and R11 map to the member names sl and fp, not r10 and r11.
        intermediate.put(ARMRegisterNames.R10.getCanonicalName(),  "sl");
        intermediate.put(ARMRegisterNames.R11.getCanonicalName(),  "fp");
        intermediate.put(ARMRegisterNames.R12.getCanonicalName(),  null);
        intermediate.put(ARMRegisterNames.LR.getCanonicalName(),  null);
        intermediate.put(ARMRegisterNames.SP.getCanonicalName(),  "sp");
        intermediate.put(ARMRegisterNames.PC.getCanonicalName(),  "pc");
        intermediate.put(ARMRegisterNames.CPSR.getCanonicalName(),  null);
        
        // The map is wrapped read-only after filling, so any later put through
        // RegisterNameToMember throws UnsupportedOperationException.
        RegisterNameToMember = Collections.unmodifiableMap(intermediate);
   
    }

    /**
     * The constructor.
     */
    public ARMRegisterMapping() {
        // Do nothing
    }

    @Override
    public String getRegisterMemberName(IRegisterName name) {
        // Returns null both for a core register with no member, such as R0, and for a name that is
        // not in the map. Use isCoreRegister to tell the two apart.
        return RegisterNameToMember.get(name.getCanonicalName());
    }

    @Override
    public boolean isCoreRegister(IRegisterName name) {        
        // This uses containsKey rather than a null check on get, so R0 to R3, R12, LR and CPSR
        // still count as core registers even though their values are null.
        return RegisterNameToMember.containsKey(name.getCanonicalName());
    }

   

}
