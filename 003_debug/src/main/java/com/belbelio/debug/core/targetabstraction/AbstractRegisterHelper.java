package com.belbelio.debug.core.targetabstraction;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.BaseRegisterName;
import com.belbelio.debug.core.interfaces.registers.DisplayFormat;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterGroup;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterSet;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.target.abstraction.IRegisterGroups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Provide access to commonly used register features that may best be accessed though a common base
 * class rather than a more general auxiliary provider. These services are written in terms of the
 * API classes managed by the debug engine itself.
 * 
 */
public abstract class AbstractRegisterHelper {

    /**
     * Adds the provided aliases. The key to the map is the name of the new register, and the value
     * is the name of the register from which the value will be taken.
     * 
     * @param registerSet to modify.
     * @param aliases added to the register set.
     * @throws DebugException if the operation failed for any reason.
     */
    protected void defineAliases(IRegisterSet registerSet, Map<IRegisterName, IRegisterName> aliases)
        throws DebugException {
        // An alias is added only when its new name is not already in the set and the register it
        // points at exists; any other entry is skipped without error.
        IRegister aliasRegister, register;
        Set<Map.Entry<IRegisterName, IRegisterName>> aliasList = aliases.entrySet();
        for (Map.Entry<IRegisterName, IRegisterName> aliasEntry : aliasList) {
            IRegisterName newName = aliasEntry.getKey();
            aliasRegister = registerSet.findRegisterOrNull(newName);
            register = registerSet.findRegisterOrNull(aliasEntry.getValue());

            if (aliasRegister == null && register != null) {
                // The alias keeps its own name and canonical name but takes the index of the
                // register it aliases.
                newName =
                    new BaseRegisterName(newName.getName(), newName.getCanonicalName(), register.getName().getIndex());
                // The alias goes into the same group as the register it aliases, not into the root
                // group.
                IRegisterGroup parentGroup = register.getProperties().getRegisterGroup();
                aliasRegister = new AliasRegister(register, newName);
                parentGroup.addRegister(aliasRegister);
            }
        }
    }

    /**
     * Gives read and write access to all registers within the given group and its sub groups that
     * have neither access property defined.
     * 
     * @param group The group of registers to set the properties.
     * @throws RegisterException if the operation failed for a register related reason.
     * @throws PropertyException if the operation failed to set the given property.
     * @throws DebugException root exception of All reason for a operation failure not related to
     *             registers directly.
     */
    protected void defineAccess(IRegisterGroup group) throws RegisterException, PropertyException, DebugException {
        // Only registers with neither access flag set are given both. A register that already has
        // just one flag keeps the other unset.
        for (IRegister register : group.listRegisters()) {
            if (!register.getProperties().hasReadAccess() && !register.getProperties().hasWriteAccess()) {
                register.getProperties().setReadAccess(true);
                register.getProperties().setWriteAccess(true);
            }
        }
        // Now recursively iterate in a depth-first traversal.
        for (IRegisterGroup subGroup : group.listRegisterGroups()) {
            // This recurses once per level of group nesting, so every group below the given one is
            // covered.
            defineAccess(subGroup);
        }
    }

    /**
     * Moves registers whose names ends with registerSuffix into a new register group with an group
     * name as given in the parameters.
     * 
     * @param registerSet provides collection from which registers can be taken.
     * @param registerSuffix specifies the string that the last characters of a register must match.
     * @param groupName specifies the name of the group to create and move the registers to.
     * @throws RegisterException if the operation failed for a register related reason.
     * @throws PropertyException if the operation failed to set the given property.
     * @throws DebugException root exception of All reason for a operation failure not related to
     *             registers directly.
     */
    protected void defineRegisterGroupEndsWith(IRegisterSet registerSet, String registerSuffix, String groupName)
        throws RegisterException, PropertyException, DebugException {
        IRegisterGroup rootGroup = registerSet.getRootRegisterGroup();
        IRegisterGroup group = null;
        // The loop runs over a copy of the root list, so deleting registers from the root during
        // the loop does not change what is being iterated.
        Collection<IRegister> rootRegisters = new ArrayList<IRegister>(rootGroup.listRegisters());
        for (IRegister register : rootRegisters) {
            // The name is upper-cased before the compare, so the suffix must be given in upper
            // case. For example "r0_fiq" matches "_FIQ" but never "_fiq". Only registers directly
            // in the root group are considered.
            if (register.getName().getName().toUpperCase().endsWith(registerSuffix)) {
                // The group is looked up or created only when the first match is found, so no
                // empty group is added when nothing matches.
                if (group == null) {
                    group = getGroup(rootGroup, groupName);
                }
                // The register is removed from the root before being added, so it belongs to only
                // one of the two groups.
                rootGroup.deleteRegister(register);
                group.addRegister(register);
            }
        }
    }

    /**
     * Enables caching on the provided registers using the aliases if necessary.
     * 
     * @param registerSet The register set to which caching should be enabled.
     * @param cachableRegisters Array of registers to define as cachableRegisters.
     * @param dependantRegisters Array of registers which are dependantRegisters of the caching
     *            registers' values.
     * @param aliases Register names and their associated alias.
     * @throws DebugException for a operation failure not related to registers directly.
     */
    protected void enableRegisterCaching(IRegisterSet registerSet, Collection<? extends IRegisterName> cachableRegisters,
        Collection<? extends IRegisterName> dependantRegisters, Map<IRegisterName, IRegisterName> aliases)
        throws DebugException {

        // Names that cannot be found, either directly or through their alias, are skipped.
        for (IRegisterName regName : cachableRegisters) {
            final IRegister r = lookupRegister(registerSet, regName, aliases);
            if (r == null)
                continue;
            r.getProperties().setCachable(true);
            // Each cachable register gets its own list of every dependant that was found.
            final Collection<IRegister> dependents = new ArrayList<IRegister>();
            for (IRegisterName depName : dependantRegisters) {
                final IRegister d = lookupRegister(registerSet, depName, aliases);
                if (d != null)
                    dependents.add(d);
            }
            // An empty list is never set, so a register whose dependants were all missing keeps
            // whatever dependants it had.
            if (!dependents.isEmpty())
                r.getProperties().setCacheDepednants(dependents);
        }
    }

    /**
     * Define a group of registers. When a member register is caches, all members are cached.
     * 
     * @param registerSet provides collection of registers to be used.
     * @param registers Array of registers to include in the group.
     * @param aliases Register names and their associated alias.
     * @throws DebugException for a operation failure not related to registers directly.
     */
    protected void defineRegisterPrefetchGroup(IRegisterSet registerSet, Collection<? extends IRegisterName> registers,
        Map<IRegisterName, IRegisterName> aliases) throws DebugException {

        // Every register that is found shares this one collection as its prefetch group. If no
        // names resolve, nothing is changed.
        final Collection<IRegister> coreRegs = new ArrayList<IRegister>();
        for (IRegisterName n : registers) {
            final IRegister register = lookupRegister(registerSet, n, aliases);
            if (register == null)
                continue;
            coreRegs.add(register);
        }
        for (IRegister r : coreRegs) {
            // All members get the same collection instance, which includes the register itself.
            r.getProperties().setCachePrefetch(coreRegs);
        }
    }

    /**
     * Retrieve the named group from the parent, creating it if it is not already available.
     * 
     * @param parent to look in for named group, or to add a new group to.
     * @param name of the register group to find or create.
     * @return The found or created register group.
     * @throws DebugException for an operation failure not related to registers directly.
     */
    protected IRegisterGroup getGroup(IRegisterGroup parent, String name) throws DebugException {

        // Names are compared with equals, so the match is exact and case-sensitive. The first
        // group with that name is returned.
        for (IRegisterGroup childGroup : parent.listRegisterGroups()) {
            if (childGroup.getName().equals(name))
                return childGroup;
        }
        // create a new one within the parent group if no previous group was found
        return parent.createRegisterGroup(name, null);
    }

    /**
     * Lookup a register by name, looking at alias names if the register name is unknown.
     * 
     * @param registerSet to search within.
     * @param regName to search for.
     * @param aliases Register names and their associated alias.
     * @return A IRegister object or <code>null</code> if the register was not found.
     */
    protected IRegister lookupRegister(IRegisterSet registerSet, IRegisterName regName,
        Map<IRegisterName, IRegisterName> aliases) {
        IRegister register = registerSet.findRegisterOrNull(regName);
        // Only one alias step is followed. If the aliased name is also missing, the result is
        // null.
        if (register == null && aliases.containsKey(regName))
            register = registerSet.findRegisterOrNull(aliases.get(regName));
        return register;
    }

    /**
     * Defines the a named group with the provided registers. Retrieve the named group from the
     * parent, creating it if it is not already available.
     * 
     * @throws DebugException for an operation failure not related to registers directly.
     * @param registerSet to define a named group for.
     * @param regNames registers to be included in the group.
     * @param group definition containing the name of the group to create and/or add the registers
     *            to.
     */
    protected void defNamedGroup(IRegisterSet registerSet, HashSet<IRegisterName> regNames, IRegisterGroups group)
        throws DebugException, RegisterException {
        IRegisterGroup rootGroup = registerSet.getRootRegisterGroup();
        IRegisterGroup newGroup = null;
        Collection<IRegister> rootRegisters = new ArrayList<IRegister>(rootGroup.listRegisters());

        for (IRegister register : rootRegisters) {
            // Membership relies on the equals and hashCode of the register's name object. Only
            // registers directly in the root group are moved.
            if (regNames.contains(register.getName())) {
                if (newGroup == null) {
                    // The group is created only when the first matching register is found, so no
                    // empty group is added.
                    newGroup = getGroup(rootGroup, group.getName());
                }
                rootGroup.deleteRegister(register);
                newGroup.addRegister(register);
            }
        }
    }

    /**
     * Moves registers whose names start with registerPrefix into a new register group with an group
     * name as given in the parameters.
     * 
     * @param registerSet provides collection from which registers can be taken.
     * @param registerPrefix specifies the string that the first characters of a register must
     *            match.
     * @param groupName specifies the name of the group to create and move the registers to.
     * @throws RegisterException if the operation failed for a register related reason.
     * @throws PropertyException if the operation failed to set the given property.
     * @throws DebugException root exception of All reason for a operation failure not related to
     *             registers directly.
     */
    protected void defineRegisterGroupStartsWith(IRegisterSet registerSet, String registerPrefix, String groupName)
        throws RegisterException, PropertyException, DebugException {
        IRegisterGroup rootGroup = registerSet.getRootRegisterGroup();
        IRegisterGroup group = null;
        Collection<IRegister> rootRegisters = new ArrayList<IRegister>(rootGroup.listRegisters());
        for (IRegister register : rootRegisters) {
            // The name is upper-cased before the compare, so the prefix must be given in upper
            // case to ever match.
            if (register.getName().getName().toUpperCase().startsWith(registerPrefix)) {
                if (group == null) {
                    group = getGroup(rootGroup, groupName);
                }
                rootGroup.deleteRegister(register);
                group.addRegister(register);
            }
        }
    }

    /**
     * set the prefered format for the given register.
     * 
     * @param register to set prefered format.
     * @param displayFormat prefered display format to set.
     * @throws RegisterException when a property exception occurs when setting the display format.
     * @throws DebugException when an internal state prevents setting the display format.
     */
    protected void setPreferedDisplayFormat(IRegister register, DisplayFormat displayFormat)
        throws RegisterException, DebugException {
        // A format that is already present is never overwritten, so this only supplies a default.
        if (!register.getProperties().hasPreferredDisplayFormat()) {
            register.getProperties().setPreferredDisplayFormat(displayFormat);
        }
    }

}
