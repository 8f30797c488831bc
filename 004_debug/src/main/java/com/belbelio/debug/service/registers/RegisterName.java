package com.belbelio.debug.service.registers;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.service.variables.names.AbstractValueName;

/**
 * A register name.
 */
public class RegisterName extends AbstractValueName {

    private final String registerName;
    private final String displayName;
    private final String fullyQualifiedName;

    /**
     * Constructs an object with the chosen naming details.
     *
     * @param fullyQualifiedName The fully qualified name (e.g.: ARCPACK.K0)
     * @param registerName The register name (e.g.: K0)
     * @param displayName The display name (e.g.: K0)
     */
    public RegisterName(final String fullyQualifiedName, final String registerName, final String displayName) {
        super(null);
        this.registerName = registerName;
        this.fullyQualifiedName = fullyQualifiedName;
        this.displayName = displayName;
    }

    @Override
    public String getLongName() throws DebugException {
        return this.fullyQualifiedName;
    }

    @Override
    public int getPrecedence() {
        return 15;
    }

    @Override
    public String getShortName() throws DebugException {
        // Strips one leading "$", e.g. "$K0" gives "K0"; other names are returned as given.
        if (this.registerName.startsWith("$")) {
            return this.registerName.substring(1);
        }
        return this.registerName;
    }

    @Override
    public String getDisplayName() throws DebugException {
        return this.displayName;
    }

    @Override
    public String getInternalId() throws DebugException {
        // The fully qualified name is the id, e.g. "ARCPACK.K0", so two registers share an id only
        // if their qualified names match.
        return getLongName();
    }
}
