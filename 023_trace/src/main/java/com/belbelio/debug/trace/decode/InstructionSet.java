/*
 * Instruction sets distinguished by trace decoding, each mapped to the core's IInstructionSet
 * through getCoreInstructionSet. UNKNOWN and JAZELLE map to null, so callers must handle a null
 * result. isThumb is true only for THUMB and THUMBEE. InstructionRecord.couldBeConditional relies
 * on it to treat every instruction in those sets as possibly conditional.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;

/**
 * Defines the instruction set that the opcode belongs to.
 */
public enum InstructionSet {
    UNKNOWN{
        public IInstructionSet getCoreInstructionSet() {
            return null;
        }            
    },
    ARM{
        public IInstructionSet getCoreInstructionSet() {
            return ARMInstructionSets.ARM;
        }
    },
    A64{
        public IInstructionSet getCoreInstructionSet() {
            return ARMInstructionSets.A64;
        }
    },
    THUMB{
        public IInstructionSet getCoreInstructionSet() {
            return ARMInstructionSets.THUMB;
        }
        @Override
        public boolean isThumb() {
            return true;
            
        }
    },
    /**
     * THUMBEE maps to the core's THUMB2EE set.
     */
    THUMBEE {
        public IInstructionSet getCoreInstructionSet() {
            return ARMInstructionSets.THUMB2EE;
        }
        @Override
        public boolean isThumb() {
            return true;            
        }
    },
    JAZELLE {
        public IInstructionSet getCoreInstructionSet() {
            return null;
        }
    };
    
    public abstract IInstructionSet getCoreInstructionSet();
    
    public boolean isThumb() {
        return false;
    }
}
