package com.belbelio.debug.core.interfaces.registers;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.properties.SimpleProperties;
import com.belbelio.debug.core.interfaces.symbols.IRegisterSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

import java.util.Collection;

/**
 * This class specifies extra properties related to a register.
 */
public class RegisterProperties extends SimpleProperties
{
    /**
     * IRegisterFormatter for this register. The formatter is responsible for converting the register's raw byte value to and from a textual
     * representation.
     */
    public final static PropertyKey<IRegisterFormatter> FORMATTER = new PropertyKey<IRegisterFormatter>("formatter");

    /**
     * ITypeSymbol for this register
     */
    public final static PropertyKey<ITypeSymbol> TYPE = new PropertyKey<ITypeSymbol>("type");

    /**
     * Boolean - true if this register is readable
     */
    public final static PropertyKey<Boolean> READ_ACCESS = new PropertyKey<Boolean>("readAccess");

    /**
     * Boolean - true if this register is writeable
     */
    public final static PropertyKey<Boolean> WRITE_ACCESS = new PropertyKey<Boolean>("writeAccess");

    /**
     * Boolean - true if this register is volatile.
     */
    public final static PropertyKey<Boolean> VOLATILE = new PropertyKey<Boolean>("volatile");

    /**
     * name of register group names this register is added to
     */
    public final static PropertyKey<Collection<String>> GROUPS = new PropertyKey<Collection<String>>("group");

    /**
     * Boolean - true if this register is to be cached.
     */
    public final static PropertyKey<Boolean> CACHEABLE = new PropertyKey<Boolean>("cacheable");

    /**
     * Collection<IRegister> - additional registers to clear from cache after any access to this register.
     */
    public final static PropertyKey<Collection<IRegister>> CACHE_DEPENDANTS = new PropertyKey<Collection<IRegister>>("cacheDependants");

    /**
     * Collection<IRegister> - registers that should be prefetched at the same time (in the same batch) as this register.
     */
    public final static PropertyKey<Collection<IRegister>> CACHE_PREFETCH = new PropertyKey<Collection<IRegister>>("cachePrefetch");

    /**
     * ISymbol that represents this register - not available on all platforms
     */
    private static final PropertyKey<IRegisterSymbol> SYMBOL = new PropertyKey<IRegisterSymbol>("symbol");

    /**
     * String - primarily a sub-description of what this register is within grouped registers, like "middle9"...
     *
     * Is not dependant on a connection or execution context.
     */
    public final static PropertyKey<String> DESC = new PropertyKey<String>("description");

    /**
     * String - display register name - this is only required if it is different than the IRegisterName.
     *
     * Is not dependant on a connection or execution context.
     */
    public final static PropertyKey<String> DISPLAY_NAME = new PropertyKey<String>("displayName");

    /**
     * IRegisterGroup - register group this register belongs to.
     *
     * Is not dependant on a connection or execution context.
     */
    public final static PropertyKey<IRegisterGroup> REGISTER_GROUP = new PropertyKey<IRegisterGroup>("registerGroup");

    /**
     * Long - reset value of register
     *
     * Is not dependant on a connection or execution context.
     */
    public final static PropertyKey<Long> RESET_VALUE = new PropertyKey<Long>("resetValue");

    /**
     * Long - reset mask of register
     *
     * Is not dependant on a connection or execution context.
     */
    public final static PropertyKey<Long> RESET_MASK = new PropertyKey<Long>("resetMask");

    /**
     * DisplayFormat - preferred display format for this register. One of HEX, FLOAT, INT, UINT, BIN, BOOL
     */
    public final static PropertyKey<DisplayFormat> PREFERRED_DISPLAY_FORMAT = new PropertyKey<DisplayFormat>("preferredDisplayFormat");

    /**
     * @return true if this register has the cacheable property set
     */
    public boolean hasCachable() throws PropertyException, DebugException
    {
        // Tests presence only, so an unset property can be told apart from one set to false.
        // getCachable cannot make that distinction.
        return contains(CACHEABLE);
    }

    public boolean getCachable() throws PropertyException, DebugException
    {
        // The Boolean from getProperty is unboxed into the boolean return type. If it is null,
        // this throws NullPointerException, so call hasCachable first when the property may be
        // unset.
        return getProperty(CACHEABLE);
    }

    public void setCachable(boolean cachable) throws PropertyException, DebugException
    {
        // The boolean is autoboxed to match the Boolean key type.
        setProperty(CACHEABLE, cachable);
    }

    /**
     * @return true if this register has the cache dependants property set
     */
    public boolean hasCacheDependants() throws PropertyException, DebugException
    {
        return contains(CACHE_DEPENDANTS);
    }

    public Collection<IRegister> getCacheDependants() throws PropertyException, DebugException
    {
        return getProperty(CACHE_DEPENDANTS);
    }

    /**
     * Registers given here are to be cleared from cache after any access to this register. This
     * list is separate from the prefetch list.
     */
    public void setCacheDepednants(Collection<IRegister> dependants) throws PropertyException, DebugException
    {
        setProperty(CACHE_DEPENDANTS, dependants);
    }

    /**
     * @return true if this register has the cache prefetch property set
     */
    public boolean hasCachePrefetch() throws PropertyException, DebugException
    {
        return contains(CACHE_PREFETCH);
    }

    public Collection<IRegister> getCachePrefetch() throws PropertyException, DebugException
    {
        return getProperty(CACHE_PREFETCH);
    }

    public void setCachePrefetch(Collection<IRegister> registers) throws PropertyException, DebugException
    {
        // Registers given here are to be fetched in the same batch as this register. Listing a
        // register here does not add it to the cache dependants.
        setProperty(CACHE_PREFETCH, registers);
    }

    /**
     *
     * @return true if a custom description is set for this register
     */
    public boolean hasDescription() throws PropertyException, DebugException
    {
        return contains(DESC);
    }

    public String getDescription() throws PropertyException, DebugException
    {
        return getProperty(DESC);
    }

    public void setDescription(String description) throws PropertyException, DebugException
    {
        setProperty(DESC, description);
    }

    /**
     *
     * @return true if a custom display name is set for this register
     */
    public boolean hasDisplayName() throws PropertyException, DebugException
    {
        return contains(DISPLAY_NAME);
    }

    public String getDisplayName() throws PropertyException, DebugException
    {
        return getProperty(DISPLAY_NAME);
    }

    public void setDisplayName(String displayName) throws PropertyException, DebugException
    {
        setProperty(DISPLAY_NAME, displayName);
    }

    /**
     * @return true if we have a register formatter
     */
    public boolean hasRegisterFormatter() throws PropertyException, DebugException
    {
        return contains(FORMATTER);
    }

    /**
     * get the register formatter used for this register
     *
     * @return register formatter this register should be represented with
     */
    public IRegisterFormatter getRegisterFormatter() throws PropertyException, DebugException
    {
        // A formatter built on AbstractRegisterFormatter throws UnsupportedOperationException from
        // evaluateString unless it overrides it. A present formatter may still be unable to turn
        // text back into a value.
        return getProperty(FORMATTER);
    }

    /**
     * @param formatter
     *            the internal register formatter for this register
     */
    public void setRegisterFormatter(IRegisterFormatter formatter) throws PropertyException, DebugException
    {
        setProperty(FORMATTER, formatter);
    }

    /**
     * @return true if we have register groups for this register
     */
    public boolean hasGroups() throws PropertyException, DebugException
    {
        return contains(GROUPS);
    }

    /**
     * get the group names for this register
     *
     * @return names of the register groups this register is added to
     */
    public Collection<String> getGroups() throws PropertyException, DebugException
    {
        return getProperty(GROUPS);
    }

    /**
     * @param groups
     *            the names of the register groups this register is added to
     */
    public void setGroups(Collection<String> groups) throws PropertyException, DebugException
    {
        // Holds group names only. REGISTER_GROUP separately holds one group object, and this class
        // does not keep the two consistent.
        setProperty(GROUPS, groups);
    }

    /**
     * @return true if symbol field is valid for this register
     */
    public boolean hasSymbol() throws PropertyException, DebugException
    {
        // SYMBOL is private, so these four methods are the only way to reach it from outside this
        // class.
        return contains(SYMBOL);
    }

    /**
     * get the symbol used for this register, if available.
     *
     * @return symbol for this register
     */
    public IRegisterSymbol getSymbol() throws PropertyException, DebugException
    {
        return getProperty(SYMBOL);
    }

    public void setSymbol(IRegisterSymbol symbol) throws PropertyException, DebugException
    {
        setProperty(SYMBOL, symbol);
    }

    public void removeSymbol() throws PropertyException, DebugException
    {
        // This is the only removal this class offers. Every other property here has only has, get
        // and set accessors.
        removeProperty(SYMBOL);
    }

    /**
     * @return true if this register has the read access property set.
     */
    public boolean hasReadAccess() throws PropertyException, DebugException
    {
        return contains(READ_ACCESS);
    }

    public boolean getReadAccess() throws PropertyException, DebugException
    {
        // Unboxed like getCachable, so a null READ_ACCESS value throws NullPointerException. Check
        // hasReadAccess first.
        return getProperty(READ_ACCESS);
    }

    /**
     * @param readAccess
     *            the readAccess of this register; if true register is readable.
     */
    public void setReadAccess(boolean readAccess) throws PropertyException, DebugException
    {
        setProperty(READ_ACCESS, readAccess);
    }

    /**
     * @return true if has group
     */
    public boolean hasRegisterGroup() throws PropertyException, DebugException
    {
        return contains(REGISTER_GROUP);
    }

    /**
     * @return the register group that this register belongs to otherwise null
     */
    public IRegisterGroup getRegisterGroup() throws PropertyException, DebugException
    {
        return getProperty(REGISTER_GROUP);
    }

    /**
     * @param group
     *            the register group this register belongs to
     */
    public void setRegisterGroup(IRegisterGroup group) throws PropertyException, DebugException
    {
        setProperty(REGISTER_GROUP, group);
    }

    /**
     * @return true if type field is set on this register
     */
    public boolean hasType() throws PropertyException, DebugException
    {
        return contains(TYPE);
    }

    /**
     * get the type of this register, if available.
     *
     * @return type of this symbol(e.g. "signed char").
     */
    public ITypeSymbol getType() throws PropertyException, DebugException
    {
        return getProperty(TYPE);
    }

    /**
     * @param type
     *            the type of this register, e.g. "signed char".
     */
    public void setType(ITypeSymbol type) throws PropertyException, DebugException
    {
        setProperty(TYPE, type);
    }

    /**
     * @return true if this register has the volatile property set.
     */
    public boolean hasVolatile() throws PropertyException, DebugException
    {
        return contains(VOLATILE);
    }

    public boolean getVolatile() throws PropertyException, DebugException
    {
        // Unboxed like getCachable, so a null VOLATILE value throws NullPointerException. Check
        // hasVolatile first.
        return getProperty(VOLATILE);
    }

    /**
     * @param isVolatile
     *            the isVolatile of this register; if true register is volatile.
     */
    public void setVolatile(boolean isVolatile) throws PropertyException, DebugException
    {
        setProperty(VOLATILE, isVolatile);
    }

    /**
     * @return true if this register has the write access property set.
     */
    public boolean hasWriteAccess() throws PropertyException, DebugException
    {
        return contains(WRITE_ACCESS);
    }

    public boolean getWriteAccess() throws PropertyException, DebugException
    {
        // Unboxed like getCachable, so a null WRITE_ACCESS value throws NullPointerException.
        // Check hasWriteAccess first.
        return getProperty(WRITE_ACCESS);
    }

    /**
     * @param writeAccess
     *            the writeAccess of this register; if true register is writeable.
     */
    public void setWriteAccess(boolean writeAccess) throws PropertyException, DebugException
    {
        setProperty(WRITE_ACCESS, writeAccess);
    }

    /**
     * @return true if this register has a preferred display format.
     */
    public boolean hasPreferredDisplayFormat()
    {
        // Unlike the other has-methods, this declares no checked exceptions, and the matching
        // setter declares only PropertyException.
        return contains(PREFERRED_DISPLAY_FORMAT);
    }

    public DisplayFormat getPreferredDisplayFormat() throws DebugException
    {
        // No HEX fallback is applied here, unlike the one documented for IRegisterField. An unset
        // property yields whatever getProperty returns for a missing key.
        return getProperty(PREFERRED_DISPLAY_FORMAT);
    }

    public void setPreferredDisplayFormat(DisplayFormat preferredDisplayFormat) throws PropertyException
    {
        setProperty(PREFERRED_DISPLAY_FORMAT, preferredDisplayFormat);
    }

    /**
     * @return true if this register has the reset value property set.
     */
    public boolean hasResetValue() throws PropertyException, DebugException
    {
        return contains(RESET_VALUE);
    }

    public Long getResetValue() throws PropertyException, DebugException
    {
        // Returned boxed, so no unboxing happens here and a null from getProperty reaches the
        // caller unchanged. The same holds for getResetMask.
        return getProperty(RESET_VALUE);
    }

    /**
     * @param resetValue
     *            the resetValue of this register
     */
    public void setResetValue(Long resetValue) throws PropertyException, DebugException
    {
        setProperty(RESET_VALUE, resetValue);
    }

    /**
     * @return true if this register has the reset mask property set.
     */
    public boolean hasResetMask() throws PropertyException, DebugException
    {
        return contains(RESET_MASK);
    }

    public Long getResetMask() throws PropertyException, DebugException
    {
        return getProperty(RESET_MASK);
    }

    /**
     * @param resetMask
     *            the resetMask of this register
     *
     */
    public void setResetMask(Long resetMask) throws PropertyException, DebugException
    {
        setProperty(RESET_MASK, resetMask);
    }
}
