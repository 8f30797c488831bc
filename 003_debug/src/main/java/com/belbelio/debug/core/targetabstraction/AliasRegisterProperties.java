/*
 * Presents one register's property set under an alias. Nearly every query and update is forwarded
 * to the wrapped RegisterProperties, so reading or changing cachability, access, format, type,
 * group or reset data through the alias reads or changes the source register's own properties. The
 * symbol is the one exception: it is held in this object alone, so an alias can carry a symbol of
 * its own without touching the source.
 */
package com.belbelio.debug.core.targetabstraction;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.DisplayFormat;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterFormatter;
import com.belbelio.debug.core.interfaces.registers.IRegisterGroup;
import com.belbelio.debug.core.interfaces.registers.RegisterProperties;
import com.belbelio.debug.core.interfaces.symbols.IRegisterSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

import java.util.Collection;

public class AliasRegisterProperties extends RegisterProperties {

    /**
     * Properties of the source register; every forwarded call lands here, and the reference is
     * fixed at construction.
     */
    private final RegisterProperties wrapped;
    /**
     * Local to this alias and null until setSymbol is called; the wrapped properties' symbol is
     * never read or written from here.
     */
    private IRegisterSymbol          symbol;

    /**
     * Keeps the given object itself rather than a copy, so later changes made directly on the
     * source register are seen through the alias too.
     */
    public AliasRegisterProperties(RegisterProperties wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public boolean hasSymbol() throws PropertyException, DebugException {
        // True only after a non-null symbol was set here; a symbol on the source register does not
        // count, so an alias starts with no symbol even when its source has one.
        return symbol != null ? true : false;
    }

    @Override
    public IRegisterSymbol getSymbol() throws PropertyException, DebugException {
        return symbol;
    }

    @Override
    public void setSymbol(IRegisterSymbol symbol) throws PropertyException, DebugException {
        // Stores the symbol only locally; the source register's symbol is left as it was.
        this.symbol = symbol;
    }

    @Override
    public boolean hasCachable() throws PropertyException, DebugException {
        return wrapped.hasCachable();
    }

    @Override
    public boolean getCachable() throws PropertyException, DebugException {
        return wrapped.getCachable();
    }

    @Override
    public void setCachable(boolean cachable) throws PropertyException, DebugException {
        // Marks the source register as cachable, so enabling caching through an alias and through
        // the source register has the same effect.
        wrapped.setCachable(cachable);
    }

    @Override
    public boolean hasCacheDependants() throws PropertyException, DebugException {
        return wrapped.hasCacheDependants();
    }

    @Override
    public Collection<IRegister> getCacheDependants() throws PropertyException, DebugException {
        return wrapped.getCacheDependants();
    }

    @Override
    public void setCacheDepednants(Collection<IRegister> dependants) throws PropertyException, DebugException {
        // Replaces the source register's dependants with the collection passed in.
        wrapped.setCacheDepednants(dependants);
    }

    @Override
    public boolean hasCachePrefetch() throws PropertyException, DebugException {
        return wrapped.hasCachePrefetch();
    }

    @Override
    public Collection<IRegister> getCachePrefetch() throws PropertyException, DebugException {
        return wrapped.getCachePrefetch();
    }

    @Override
    public void setCachePrefetch(Collection<IRegister> registers) throws PropertyException, DebugException {
        // The prefetch group is set on the source register, so a group assigned through an alias
        // is recorded on the register it wraps.
        wrapped.setCachePrefetch(registers);
    }

    @Override
    public boolean hasDescription() throws PropertyException, DebugException {
        return wrapped.hasDescription();
    }

    @Override
    public String getDescription() throws PropertyException, DebugException {
        return wrapped.getDescription();
    }

    @Override
    public void setDescription(String description) throws PropertyException, DebugException {
        wrapped.setDescription(description);
    }

    @Override
    public boolean hasDisplayName() throws PropertyException, DebugException {
        return wrapped.hasDisplayName();
    }

    @Override
    public String getDisplayName() throws PropertyException, DebugException {
        return wrapped.getDisplayName();
    }

    @Override
    public void setDisplayName(String displayName) throws PropertyException, DebugException {
        wrapped.setDisplayName(displayName);
    }

    @Override
    public boolean hasRegisterFormatter() throws PropertyException, DebugException {
        return wrapped.hasRegisterFormatter();
    }

    @Override
    public IRegisterFormatter getRegisterFormatter() throws PropertyException, DebugException {
        return wrapped.getRegisterFormatter();
    }

    @Override
    public void setRegisterFormatter(IRegisterFormatter formatter) throws PropertyException, DebugException {
        wrapped.setRegisterFormatter(formatter);
    }

    @Override
    public boolean hasGroups() throws PropertyException, DebugException {
        return wrapped.hasGroups();
    }

    @Override
    public Collection<String> getGroups() throws PropertyException, DebugException {
        return wrapped.getGroups();
    }

    @Override
    public void setGroups(Collection<String> groups) throws PropertyException, DebugException {
        wrapped.setGroups(groups);
    }

    @Override
    public void removeSymbol() throws PropertyException, DebugException {
        // Clears only the local symbol, the counterpart of setSymbol.
        this.symbol = null;
    }

    @Override
    public boolean hasReadAccess() throws PropertyException, DebugException {
        return wrapped.hasReadAccess();
    }

    @Override
    public boolean getReadAccess() throws PropertyException, DebugException {
        return wrapped.getReadAccess();
    }

    @Override
    public void setReadAccess(boolean readAccess) throws PropertyException, DebugException {
        // Access flags live on the source register; for example, when defineAccess finds an alias
        // with neither flag set, setting read and write on the alias grants both to the source
        // register.
        wrapped.setReadAccess(readAccess);
    }

    @Override
    public boolean hasRegisterGroup() throws PropertyException, DebugException {
        return wrapped.hasRegisterGroup();
    }

    @Override
    public IRegisterGroup getRegisterGroup() throws PropertyException, DebugException {
        // Reports the source register's group, so an alias placed by defineAliases into its
        // source's group reports that same group.
        return wrapped.getRegisterGroup();
    }

    @Override
    public void setRegisterGroup(IRegisterGroup group) throws PropertyException, DebugException {
        // Changes the source register's group property, since nothing about the group is stored
        // here.
        wrapped.setRegisterGroup(group);
    }

    @Override
    public boolean hasType() throws PropertyException, DebugException {
        return wrapped.hasType();
    }

    @Override
    public ITypeSymbol getType() throws PropertyException, DebugException {
        return wrapped.getType();
    }

    @Override
    public void setType(ITypeSymbol type) throws PropertyException, DebugException {
        wrapped.setType(type);
    }

    @Override
    public boolean hasVolatile() throws PropertyException, DebugException {
        return wrapped.hasVolatile();
    }

    @Override
    public boolean getVolatile() throws PropertyException, DebugException {
        return wrapped.getVolatile();
    }

    @Override
    public void setVolatile(boolean isVolatile) throws PropertyException, DebugException {
        wrapped.setVolatile(isVolatile);
    }

    @Override
    public boolean hasWriteAccess() throws PropertyException, DebugException {
        return wrapped.hasWriteAccess();
    }

    @Override
    public boolean getWriteAccess() throws PropertyException, DebugException {
        return wrapped.getWriteAccess();
    }

    @Override
    public void setWriteAccess(boolean writeAccess) throws PropertyException, DebugException {
        wrapped.setWriteAccess(writeAccess);
    }

    @Override
    public boolean hasPreferredDisplayFormat() {
        // Declares no checked exceptions; the answer comes from the source register, so
        // setPreferedDisplayFormat called on an alias leaves the format alone when the source
        // already has one.
        return wrapped.hasPreferredDisplayFormat();
    }

    @Override
    public DisplayFormat getPreferredDisplayFormat() throws DebugException {
        return wrapped.getPreferredDisplayFormat();
    }

    @Override
    public void setPreferredDisplayFormat(DisplayFormat preferredDisplayFormat) throws PropertyException {
        wrapped.setPreferredDisplayFormat(preferredDisplayFormat);
    }

    @Override
    public boolean hasResetValue() throws PropertyException, DebugException {
        return wrapped.hasResetValue();
    }

    @Override
    public Long getResetValue() throws PropertyException, DebugException {
        return wrapped.getResetValue();
    }

    @Override
    public void setResetValue(Long resetValue) throws PropertyException, DebugException {
        // Reset value and mask are both stored on the source register, as boxed Longs passed
        // through unchanged.
        wrapped.setResetValue(resetValue);
    }

    @Override
    public boolean hasResetMask() throws PropertyException, DebugException {
        return wrapped.hasResetMask();
    }

    @Override
    public Long getResetMask() throws PropertyException, DebugException {
        return wrapped.getResetMask();
    }

    @Override
    public void setResetMask(Long resetMask) throws PropertyException, DebugException {
        wrapped.setResetMask(resetMask);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash code come from RegisterProperties rather than from the wrapped object,
        // so two wrappers around the same source properties are compared by the base class's
        // rules, not by the source's.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
