package com.belbelio.debug.service.registers;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.service.DebugServiceProxy;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A synthetic (non-symbol derived) register group for non-standard registers.
 */
@Nonnull
public class OtherRegisterGroup extends RegisterGroup {

    private final List<RegisterValue> values;

    /**
     *
     * @param name The name of the register group
     * @param desc The description of the register group
     * @param values The register values
     */
    OtherRegisterGroup(final String name, final String desc, final List<RegisterValue> values) {
        // No backing symbol, so both symbol-based listing methods are overridden below.
        super(name, desc, null);
        this.values = values;
    }

    @Override
    List<RegisterGroup> listRegisterGroups() throws DebugException {
        // A flat group: it never has sub-groups.
        return Collections.emptyList();
    }

    @Override
    List<RegisterValue> listRegisters(final DebugServiceProxy proxy, final IExecutionContext execContext) {
        // Read-only view of the list given at construction; the proxy and context are ignored.
        return Collections.unmodifiableList(values);
    }

}
