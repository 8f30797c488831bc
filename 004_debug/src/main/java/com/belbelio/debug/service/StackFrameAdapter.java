package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.service.address.descriptions.AddressDescriptionAdapter;
import com.belbelio.debug.service.address.descriptions.IAddressInformation;

import java.util.Objects;

/**
 * A stack element read from an engine stack frame when it is made. Its stack address is the
 * frame's call frame address; the stack address range is set by the service once the next frame
 * is known. Two adapters are equal when they hold the same program and stack addresses, so an
 * element from an earlier walk matches the same frame in a later one.
 */
public class StackFrameAdapter implements IStackElement {
    private final IAddress programAddress;
    private final IAddress stackAddress;
    private final IAddressInformation executionAddressInformation;
    private IAddressRange stackAddressRange;

    public StackFrameAdapter(IStackFrame frame) throws DebugException {
        this.programAddress = frame.getProgramAddress();
        this.stackAddress = frame.getCallFrameAddress();
        this.executionAddressInformation = AddressDescriptionAdapter.adaptIAddressDescription(programAddress, frame.getSymbolContext());
    }

    @Override
    public IAddress getProgramAddress() {
        return programAddress;
    }

    @Override
    public IAddress getStackAddress() {
        return stackAddress;
    }

    @Override
    public IAddressInformation getExecutionAddressInformation() {
        return executionAddressInformation;
    }

    @Override
    public IAddressRange getStackAddressRange() {
        return stackAddressRange;
    }

    public void setStackAddressRange(IAddressRange stackAddressRange) {
        this.stackAddressRange = stackAddressRange;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StackFrameAdapter)) {
            return false;
        }
        StackFrameAdapter other = (StackFrameAdapter) obj;
        return Objects.equals(programAddress, other.programAddress) && Objects.equals(stackAddress, other.stackAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(programAddress, stackAddress);
    }
}
