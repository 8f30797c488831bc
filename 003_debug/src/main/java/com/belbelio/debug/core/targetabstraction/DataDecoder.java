/*
 * Decodes any address, for the DATA instruction set, as a four-byte item that does not branch, is
 * not conditional and has no destination address or destination instruction set.
 */
package com.belbelio.debug.core.targetabstraction;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDetails;
import com.belbelio.debug.core.interfaces.instructions.IInstructionSetDecoder;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Default ARM decoder representing data. This supports the decoding of data (when current instruction set is unknown)
 */
public class DataDecoder implements IInstructionSetDecoder {
    /**
     * Has no state; decode creates a new instance on every call.
     */
    private static final class DataDetails implements IInstructionDetails {
        @Override
        public BranchType getBranchType() {
            return BranchType.NONE;
        }

        @Override
        public IAddress getDestinationAddress() {
            return null;
        }

        @Override
        public boolean isConditional() {
            return false;
        }

        @Override
        public int getSize() {
            // Always four bytes whatever the alignment, unlike DataDissassembler, which can pick
            // one or two bytes.
            return 4;
        }

        @Override
        public IInstructionSet getDestinationInstructionSet() {
            return null;
        }
    }

    @Override
    public IInstructionDetails decode(IExecutionContext execContext, IAddress address) throws DebugException {
        // Neither the context nor the address is read, so decoding never touches target memory.
        return new DataDetails();
    }

    public IInstructionSet getInstrutionSet() {
        return ARMInstructionSets.DATA;
    }
}
