package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.configdatabase.TCFParser;
import com.belbelio.debug.configdatabase.interfaces.AccessType;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IBitRange;
import com.belbelio.debug.configdatabase.interfaces.ICoreDefinition;
import com.belbelio.debug.configdatabase.interfaces.IDeviceRegisterReference;
import com.belbelio.debug.configdatabase.interfaces.IEnumerationValue;
import com.belbelio.debug.configdatabase.interfaces.IMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IRegisterField;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;
import com.belbelio.debug.configdatabase.interfaces.ISpecialFunctionRegister;
import com.belbelio.debug.configdatabase.interfaces.IVirtualRegister;
import com.belbelio.debug.core.interfaces.connection.ConnectionException;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.ConnectionType;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.DisplayFormat;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterProperties;
import com.belbelio.debug.dtsl.rddi.DeviceRegisterInfo;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * This class is responsible for creating the registers on a device.
 * Activity is typically started from the register module. This is an
 * intermediate object created during this process.
 */
public class RegisterFactory
{

    ICoreDefinition                  m_coreDefinition;
    DeviceRegisterInfo               m_targetRegs;
    RegisterGroup                    m_registers;

    ITargetRegisterServices          m_registerAccess;
    List<File>                       m_userSFRDirectories;
    ConnectionType                   m_connectionType;

    private static Log m_log = LogFactory.getLog(RegisterFactory.class);
    /**
     * Accepts regular files ending in .svd or .xml in any letter case; directories with such names
     * are rejected.
     */
    private static FilenameFilter    CMSISFilter          = new FilenameFilter()
                                                          {
                                                              @Override
                                                              public boolean accept(File dir,
                                                                                    String name)
                                                              {
                                                                  if (new File(dir, name).isFile() == false)
                                                                  {
                                                                      return false;
                                                                  }

                                                                  String lcName = name.toLowerCase();
                                                                  if ((lcName.endsWith(".svd") || lcName.endsWith(".xml")) == false)
                                                                  {
                                                                      return false;
                                                                  }

                                                                  return true;
                                                              }
                                                          };

    /**
     * SFR search directories are read from the connection once, at construction.
     */
    RegisterFactory(ITargetRegisterServices registerAccess,
                    ICoreDefinition coreDef,
                    ConnectionType connectionType,
                    DeviceRegisterInfo info,
                    IConnection conn)
    {
        m_registerAccess = registerAccess;
        m_coreDefinition = coreDef;
        m_connectionType = connectionType;
        m_targetRegs = info;
        m_userSFRDirectories = getUserSFRDirectories(conn);
    }

    /**
     * Create the registers on a device.
     * Called from the register module.
     *
     * @return Root of the register tree.
     */
    RegisterGroup createRegisters() throws DebugException
    {
        // Create the group.
        m_registers = new RegisterGroup();

        // With no target register info the result is an empty root. With no core definition, the
        // target's registers are listed flat under the root.
        if (m_targetRegs != null)
        {
            if (m_coreDefinition != null)
            {
                createRegistersFromDB();
            }
            else
            {
                createRegistersFromTarget();
            }
        }
        // On the target-only path the root has no subgroups, so nothing is removed.
        pruneEmptyRegisterGroups();
        return m_registers;
    }

    private void pruneEmptyRegisterGroups()
    {
        // It's possible that the configDB might create RegisterGroups if it parses several svd files,
        // but no registers will appear within those files.
        // In this case, these groups should be removed from the tree.
        removeEmptyGroups(m_registers);
    }

    private static void removeEmptyGroups(RegisterGroup rg)
    {
        List<RegisterGroup> emptyGroups = new ArrayList<RegisterGroup>();
        if(rg.subGroups == null)
        {
            return;
        }

        // Children are pruned first, so a group whose subgroups were all empty becomes empty
        // itself and is removed in the same pass.
        for(RegisterGroup group : rg.subGroups)
        {
            removeEmptyGroups(group);
            // A group is kept if it has registers or subgroups left after its own pruning; a null
            // list counts as empty.
            if( ! (group.registers == null || group.registers.isEmpty()) ||
                ! (group.subGroups == null || group.subGroups.isEmpty() ))
            {
                continue;
            }
            emptyGroups.add(group);
        }

        // Removals happen after the loop, because removing while iterating subGroups with for-each
        // would throw ConcurrentModificationException. The root group itself is never removed.
        for(RegisterGroup registerGroup : emptyGroups)
        {
            rg.subGroups.remove(registerGroup);
        }
    }

    /**
     * Create group containing list of registers from the configuration database.
     * <p>
     * Registers reported by the target but not found in the configuration database
     * are added to a hidden <b>__internal__</b> group.
     *
     * @see RegisterBase
     * @see RegisterGroup
     * @see VirtualRegister
     * @see RegisterField
     */
    private void createRegistersFromDB() throws DebugException
    {
        // A ConfigDatabaseException ends processing silently; createRegisters still prunes and
        // returns the tree built so far.
        try
        {
            AbstractList<VRegPair> virtualRegisters = new ArrayList<VRegPair>();

            // m_targetRegs is consumed as DB registers are matched, so lookups go against this
            // copy. Two DB registers naming the same device register both find it here, and
            // whatever is left in m_targetRegs afterwards is exactly the set of target registers
            // the database does not describe.
            DeviceRegisterInfo originalTargetRegs =  (DeviceRegisterInfo) m_targetRegs.clone();

            AbstractMap <String, AbstractList<RegisterBase>> flatMap = new HashMap <String, AbstractList<RegisterBase>>();

            // Go through the register list processing them
            m_registers = processDBRegisterList(m_coreDefinition, virtualRegisters, originalTargetRegs, flatMap);

            // User SFRs are added before virtual registers are resolved, and both steps run after
            // the whole DB tree is in m_registers. processVirtualRegisterList looks references up
            // with m_registers.search, so it can only reach registers already in the tree,
            // peripherals included.
            addUserSuppliedSFRs(m_registers, m_coreDefinition.getMemoryMap());

            // Handle the virtual registers
            processVirtualRegisterList(virtualRegisters);

            // Generate groups of internal registers (not in the DB) that we can create values for - so the variables will work
            if (!m_targetRegs.isEmpty())
            {
                if (m_log.isDebugEnabled())
                {
                    m_log.debug("Target reports " + m_targetRegs.size() + " registers that are not in the database");
                    for (String r : m_targetRegs.keySet())
                    {
                        m_log.debug("  " + r);
                    }
                }

                RegisterGroup internalRegs = processInternalRegs();

                // A DB with no register lists leaves the root's subGroups null.
                if (m_registers.subGroups == null)
                {
                    m_registers.subGroups = new ArrayList<RegisterGroup>();
                }

                m_registers.subGroups.add(internalRegs);
            }

            // Disable caching of Core registers
            if (m_registers.subGroups != null)
            {
                // Runs after virtual and internal registers are in place, so virtual registers
                // inside the Core tree are tagged as core registers too. The __internal__ group is
                // not named Core and keeps its settings.
                disableCacheForCoreRegs();
            }
        }
        catch (ConfigDatabaseException e)
        {
            // Data error should be reported by the config db.
        }
    }

    void addUserSuppliedSFRs(RegisterGroup          allRegGroups,
                             IMemoryMap                   memoryMap)
        throws ConfigDatabaseException, DebugException
    {
        String peripheralsName = "Peripherals";
        String peripheralsDescription = com.belbelio.debug.configdatabase.Messages.PERIPHERALS_GROUP_DESCRIPTION.getLocalisedValue();

        // may be better to use TreeMap here if needed to preserve the order of directories/files processing
        HashMap<String, RegisterGroup> allPeripherals = new HashMap<String, RegisterGroup>();

        // Only a direct child of the root named exactly "Peripherals" is reused.
        RegisterGroup existingPeripherals = findRegisterGroup(allRegGroups,  peripheralsName);

        // If we didn't already get a blob of peripherals from the config database then make one here.
        RegisterGroup resultingPeripherals = (existingPeripherals == null)
                                                ? new RegisterGroup(peripheralsName, peripheralsDescription)
                                                : existingPeripherals;

        // Ensure the group has a subgroup collection to which we can add sfr groups.
        addSubGroupIfMissing(resultingPeripherals);

        // Store a reference to the existing peripherals in the hashtable
        for(RegisterGroup existingPeripheral : resultingPeripherals.subGroups)
        {
            allPeripherals.put(existingPeripheral.getName(), existingPeripheral);
        }

        // The SFR search path may have been removed by the user
        if (m_userSFRDirectories == null)
        {
            // A newly made Peripherals group is dropped here unattached; one from the DB stays as
            // it was.
            return;
        }

        for(File sfrDirectory : m_userSFRDirectories)
        {
            SVDConverter svdConverter = SVDConversionManager.getInstance(sfrDirectory);

            List<String> processedSFRs = new ArrayList<String>();

            String[] sfrEntries = sfrDirectory.list(CMSISFilter);
            if (sfrEntries == null)
            {
                continue;
            }

            for(String dirEntry : sfrEntries)
            {
                File file = new File(sfrDirectory, dirEntry);
                IRegisterList userSuppliedSVDPeripherals = svdConverter.getPeripherals(file, memoryMap);
                // CMSISFilter guarantees an extension, so lastIndexOf finds a period. The base
                // name is recorded even when the file yields no peripherals, so uart.svd
                // suppresses uart.tcf in this directory.
                processedSFRs.add(dirEntry.substring(0, dirEntry.lastIndexOf('.')));

                addPeripherals(userSuppliedSVDPeripherals, file, resultingPeripherals, allPeripherals);
            }

            // TCF files are read after the SVD/XML files of the same directory. A TCF peripheral
            // therefore replaces an SVD peripheral of the same name that comes from a differently
            // named file. Directories are processed in list order, so a later directory wins on
            // name clashes. The order of files within one directory comes from File.list, which
            // guarantees none.
            for(String fileName : sfrDirectory.list(new TCFFilter(processedSFRs)))
            {
                File sfrFile = new File(sfrDirectory, fileName);
                TCFParser tcfParser = new TCFParser(sfrFile, memoryMap, Collections.emptySet());
                tcfParser.parse();
                IRegisterList userSuppliedTCFPeripherals = tcfParser.getRegisterList();
                addPeripherals(userSuppliedTCFPeripherals, sfrFile, resultingPeripherals, allPeripherals);
            }
        }

        // If we've not added anything to the peripherals collection
        // then don't add the peripherals collection to the register list.
        if(resultingPeripherals.subGroups.size() == 0)
        {
            return;
        }

        // We have some peripherals to add under Peripherals group
        // If there is no group for peripherals then create one...
        // If this collection isn't the one supplied by the config database then add it - if it is then it is already added via the addSubGroupIfMissing call above.
        // This assumes that there isn't a group called "Peripherals" in the config database - otherwise that would get replaced maybe developers should be notified of this?
        addSubGroupIfMissing(allRegGroups);

        // A group taken from the DB is already in the tree; adding it again would list it twice.
        if(existingPeripherals == null)
        {
            allRegGroups.subGroups.add(resultingPeripherals);
        }

    }

    private void addPeripherals(IRegisterList dbPeripheralsToAdd,
                                File sfrFile,
                                RegisterGroup destination,
                                HashMap<String, RegisterGroup> allPeripherals)
            throws ConfigDatabaseException, DebugException
    {
        if(dbPeripheralsToAdd == null)
        {
            return;
        }

        // Parsed with an empty target register map, a throwaway virtual list and a fresh flat map.
        // Only memory-mapped registers survive, because any other register finds no target info
        // and is dropped. Virtual registers are never built, and no cache links are made to
        // registers outside this file. Only the top-level subgroups of the result become
        // peripherals; registers at the root of the file are discarded.
        RegisterGroup processedTCF = processDBRegisterList(dbPeripheralsToAdd,
                                                           new ArrayList<VRegPair>(),
                                                           new DeviceRegisterInfo(),
                                                           new HashMap<String, AbstractList<RegisterBase>>());

        if(processedTCF == null || processedTCF.subGroups == null)
        {
            return;
        }

        // we now have a new set of peripherals to add
        // first check if anything with same name already present
        addOrReplacePeripherals(destination.subGroups, processedTCF.subGroups, sfrFile, allPeripherals);
    }

    private void addOrReplacePeripherals(List<RegisterGroup> peripheralsList, List<RegisterGroup> peripheralsToAdd, File sfrFile, HashMap<String, RegisterGroup> allPeripherals)
    {
        for (RegisterGroup newPeripheral : peripheralsToAdd)
        {
            // by default - append to the end
            int index = peripheralsList.size();

            // check if we already have a peripheral with the same name, store old index
            RegisterGroup existingGroup = allPeripherals.get(newPeripheral.getName());
            // allPeripherals is kept in step with peripheralsList, so a second peripheral of the
            // same name in this same batch replaces the first.
            if (existingGroup != null)
            {
                if (!existingGroup.isReplaceable())
                {
                    m_log.warn(Messages.REPLACING_DUPLICATE_PERIPHERAL, newPeripheral.getName(), sfrFile.getAbsolutePath());
                }
                // A peripheral whose name is already known takes the old one's place in the list
                // rather than being appended. Display order therefore follows the first definition
                // while the content follows the last. Replaceable groups are replaced silently;
                // others log a warning first.
                index = peripheralsList.indexOf(existingGroup);
                peripheralsList.remove(index);

            }

            // if older group found then index != size (was set above)
            peripheralsList.add(index, newPeripheral);

            // keep track of it via the allPeripherals hashtable
            allPeripherals.put(newPeripheral.getName(), newPeripheral);
        }
    }

    private void addSubGroupIfMissing(RegisterGroup rg)
    {
        if(rg.subGroups == null)
        {
            rg.subGroups = new ArrayList<RegisterGroup>();
        }
    }

    private RegisterGroup findRegisterGroup(RegisterGroup parentRegisterGroup,
                                            String desiredRegisterGroupName)
    {
        RegisterGroup result = null;

        if (parentRegisterGroup != null && parentRegisterGroup.subGroups != null)
        {
            for(RegisterGroup registerGroup : parentRegisterGroup.subGroups)
            {
                if(registerGroup.getName().equals(desiredRegisterGroupName))
                {
                    result = registerGroup;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Process virtual registers.
     *
     * @param virtualRegisters List of virtual registers and their assigned groups.
     */
    private void processVirtualRegisterList(AbstractList<VRegPair> virtualRegisters) throws RegisterException, PropertyException, DebugException
    {
        for (VRegPair reg : virtualRegisters)
        {
            boolean containsRealRegisters = false;
            // Need to create the virtual register.
            IVirtualRegister register = reg.getRegister();
            // Size in bits comes from the DB size in bytes, e.g. 4 bytes gives 32.
            VirtualRegister vregister = new VirtualRegister(register.getName(),
                                                            new RegisterProperties(),
                                                            reg.getIndex(),
                                                            register.getSizeInBytes() * 8);

            // Assign bit fields.
            for (IDeviceRegisterReference reference : register.getRegisterReferences())
            {
                // Retrieve the register reference it references.
                IRegister realRegister = m_registers.search(reference.getRegisterName());

                if (realRegister == null)
                {
                    if (m_log.isDebugEnabled())
                    {
                        m_log.debug("Failed to create virtual register " + register.getName() + " as the referenced register \"" + reference.getRegisterName() + "\" was not found");
                    }
                }
                else
                {
                    vregister.add(reference, realRegister);

                    containsRealRegisters = true;
                }
            }

            // A virtual register is kept if at least one reference resolves. Unresolved references
            // are logged and left out, so it may cover only part of its definition. It is appended
            // after the group's real registers, while its index still records its DB position.
            if(containsRealRegisters)
            {
                reg.getGroup().registers.add(vregister);

                // Assign group/register properties.
                assignRegisterProperties(reg.getRegister(), vregister, reg.getGroup());
            }
        }
    }

    /**
     * Process a user accessible register list.
     *
     * @param dbList Configuration database register list.
     * @param virtualRegisters Updated with any virtual registers that are found.
     * @return Group of registers
     */
    private RegisterGroup processDBRegisterList(IRegisterList dbList,
                                                AbstractList<VRegPair> virtualRegisters,
                                                DeviceRegisterInfo originalTargetRegs,
                                                AbstractMap<String, AbstractList<RegisterBase>> flatMap) throws DebugException, ConfigDatabaseException
    {
        RegisterGroup destGroup = new RegisterGroup(dbList.getCanonicalName(),
                                                    dbList.getDescription(), dbList.getFilter());

        // Create all the registers and pass on to subviews.
        Iterable<com.belbelio.debug.configdatabase.interfaces.IRegister> registers = dbList.getRegisters();
        if (registers != null)
        {
            destGroup.registers = new ArrayList<RegisterBase>();

            // index counts every DB entry, including virtual registers and registers dropped for
            // lack of target info, so indices can have gaps. For entries A, V (virtual), B (not on
            // target) and C, the indices are 0, 1, 3.
            int index = 0;
            for (com.belbelio.debug.configdatabase.interfaces.IRegister reg : registers)
            {
                processDBRegister(destGroup, reg, index++, virtualRegisters, originalTargetRegs, flatMap);
            }
        }

        // Process subgroups
        Iterable<IRegisterList> regLists = dbList.getRegisterLists();
        if (regLists != null)
        {
            destGroup.subGroups = new ArrayList<RegisterGroup>();

            for (IRegisterList regList : regLists)
            {
                destGroup.subGroups.add(processDBRegisterList(regList,
                                                              virtualRegisters,
                                                              originalTargetRegs,
                                                              flatMap));
            }
        }

        // DB groups are cacheable; disableCacheForCoreRegs later turns this off for the Core
        // subtree.
        destGroup.setCacheable(true);
        destGroup.setReplaceable(dbList.isReplaceable());

        return destGroup;
    }

    /**
     * Links registers that map to the same device register name so that
     * each is a cache dependant of the others.
     *
     * @param devName  Device register name
     * @param r        Newly created register
     * @param flatMap  Registers created so far, keyed by device register name
     */
    private void processDBRegisterDependencies(
                                                String devName,
                                                RegisterBase r,
                                                AbstractMap<String, AbstractList<RegisterBase>> flatMap)
                                                    throws DebugException
    {
        AbstractList<RegisterBase> matches = flatMap.get(devName);
        // Worked example for three DB registers A, B and C on device register R0. When B arrives,
        // A gets {B} and B gets {A}. When C arrives, A gets {B, C}, B gets {A, C} and C gets {A,
        // B}. Every register ends up depending on all the others that share the name.
        if (matches != null)
        {
            // This register was found to be used in multiple register definitions.
            // This register is only represented by this debug devName. So if this registers changes
            // then the other registers that map to this debug devName can also change.

            // Combine all dependents across each element in the list
            // and store that to each element.
            Collection<IRegister> regDependents = null;

            // Dependants r already carries are kept and extended rather than replaced.
            if (r.getProperties().hasCacheDependants())
            {
                regDependents = r.getProperties().getCacheDependants();
            }
            else
            {
                regDependents = new ArrayList<IRegister>();
            }

            for (RegisterBase duplicateReg : matches)
            {
                Collection<IRegister> duplicateDependents = null;

                if (duplicateReg.getProperties().hasCacheDependants())
                {
                    duplicateDependents = duplicateReg.getProperties().getCacheDependants();
                }
                else
                {
                    duplicateDependents = new ArrayList<IRegister>();
                }

                duplicateDependents.add(r);
                duplicateReg.getProperties().setCacheDepednants(duplicateDependents);

                regDependents.add(duplicateReg);
            }

            // Store to the newly created register below
            r.getProperties().setCacheDepednants(regDependents);

            // Add the to the list of registers that map to this
            // debug name.
            matches.add(r);
        }
        else
        {
            // This register isn't used in multiple register definitions.
            // So add as a list of one.
            matches = new ArrayList<RegisterBase> ();
            // The first register for a device name starts the list; links are only made when a
            // later one arrives.
            matches.add(r);

            flatMap.put(devName, matches);
        }
    }

    /**
     * Process a single database register (this expands to an entire group)
     *
     * @param destGroup  Group to add the register to
     * @param reg        Register to process
     * @param index      Index of the register within its group (result of Iterator.next())
     * @param virtualRegisters Updated with any virtual registers that are found
     *
     * @see VirtualRegister
     */
    private void processDBRegister(RegisterGroup destGroup,
                                   com.belbelio.debug.configdatabase.interfaces.IRegister reg,
                                   int index,
                                   AbstractList<VRegPair> virtualRegisters,
                                   DeviceRegisterInfo originalTargetRegs,
                                   AbstractMap<String, AbstractList<RegisterBase>> flatMap) throws DebugException, ConfigDatabaseException
    {
        // Actual register object to add (if required)
        RegisterBase r = null;
        // Check for virtual register (processed elsewhere since DB doesn't list contained registers)
        if (reg instanceof IVirtualRegister)
        {
            virtualRegisters.add(new VRegPair((IVirtualRegister)reg, destGroup, index));
        }
        else
        {
            // Create the register properties
            RegisterProperties registerProperties = new RegisterProperties();

            // The two display-format enums are matched by constant name. A name with no
            // counterpart in DisplayFormat makes valueOf throw IllegalArgumentException.
            registerProperties.setPreferredDisplayFormat(DisplayFormat.valueOf(reg.getPreferredDisplayFormat().toString()));

            // If this is a memory mapped register, create it.
            if (reg instanceof ISpecialFunctionRegister)
            {
                ISpecialFunctionRegister sfr = (ISpecialFunctionRegister) reg;
                r = new MemoryMappedRegister(m_registerAccess,
                                             sfr.getCanonicalName(),
                                             sfr.getAddress(),
                                             sfr.getSizeInBytes() * 8,
                                             registerProperties,
                                             index);

                if (m_log.isDebugEnabled())
                    m_log.debug("Created memory mapped register " + reg.getCanonicalName());
            }
            else
            {
                // ...otherwise we need to work out the device name for this connection.
                String devName = reg.getDeviceNames().get(m_connectionType.toString().toLowerCase());
                // Device name precedence is the entry for this connection type (lower-cased key),
                // then "<default_device>", then the canonical name. The result is upper-cased
                // before the lookup in the target map.
                if (devName == null)
                {
                    // Default to the generic device name (that can be overridden for a specific connection type)
                    devName = reg.getDeviceNames().get("<default_device>");
                }
                if (devName == null)
                {
                    // Default to the canonical device name if not specified
                    devName = reg.getCanonicalName();
                }
                // Device registers are case sensitive we need an upper case spelling here
                devName = devName.toUpperCase();

                // Need to look up the target register information.
                DeviceRegisterInfo.RegInfo tgtInfo = originalTargetRegs.get(devName);

                if (tgtInfo != null)
                {
                    // Got the target information, create the register.
                    r = new Register(m_registerAccess,
                                     reg.getCanonicalName(),
                                     devName,
                                     tgtInfo.getSize(),
                                     registerProperties,
                                     index,
                                     true);

                    // The entry is removed from m_targetRegs only. originalTargetRegs keeps it, so
                    // later DB registers with the same device name still match and are linked here
                    // as cache dependants.
                    processDBRegisterDependencies(devName, r, flatMap);

                    // Remove this register from the target list so that only unmatched registers remain for internal registers.
                    if (m_targetRegs.get(devName) != null)
                        m_targetRegs.remove(devName);
                    if (m_log.isDebugEnabled())
                        m_log.debug("Created register " + reg.getCanonicalName() + " for device register " + devName);
                }
                else
                {
                    if (m_log.isDebugEnabled())
                        m_log.debug("Register " + devName + " is not reported by the target");
                }
            }
        }

        if (r != null)
        {
            destGroup.registers.add(r);

            assignRegisterProperties(reg, r, destGroup);
        }
    }

    /**
     * Assigns the information from the cfg db onto a register
     * @param reg Database version of the register
     * @param r Register object to assign information to
     * @param group Group the register belongs to
     * @throws ConfigDatabaseException
     * @throws RegisterException
     * @throws PropertyException
     * @throws DebugException
     */
    private void assignRegisterProperties (com.belbelio.debug.configdatabase.interfaces.IRegister reg,
                                           RegisterBase r,
                                           RegisterGroup group)
        throws ConfigDatabaseException
             , RegisterException
             , PropertyException
             , DebugException
    {
        Iterable<IRegisterField> fields = reg.getRegisterFields();

        if (fields != null)
        {
            for (IRegisterField fieldInfo : fields)
            {
                if (m_log.isDebugEnabled())
                    m_log.debug("Creating field " + fieldInfo.getCanonicalName());

                RegisterField field = new RegisterField(fieldInfo.getCanonicalName(),
                                                        fieldInfo.getName(),
                                                        fieldInfo.getDescription(),
                                                        isReadable(reg, fieldInfo),
                                                        isWritable(reg, fieldInfo));

                // Assign bit mask information.
                for (IBitRange b : fieldInfo.getFieldDefinition())
                {
                    // Ranges are inclusive: first 4, last 7 adds 4 bits starting at bit 4.
                    // Reversed ranges are logged and skipped, and if none remain the field is not
                    // added.
                    if (b.getLast() < b.getFirst())
                    {
                        if (m_log.isDebugEnabled())
                            m_log.debug("Invalid bit specification for " + reg.getName() + "." + fieldInfo.getCanonicalName());
                    }
                    else
                        field.addBits(b.getFirst(), b.getLast() - b.getFirst() + 1);
                }

                // A field with no bits is not allowed.
                if (!field.getFieldBits().isEmpty())
                {
                    field.setPreferredDisplayFormat(DisplayFormat.valueOf(fieldInfo.getPreferredDisplayFormat().toString()));

                    // Add any enumeration values.
                    Map<String, IEnumerationValue> enumValues = fieldInfo.getEnumMap();
                    if (enumValues != null && !enumValues.isEmpty())
                        field.addEnumValues(enumValues);

                    // Add the field to the register
                    r.addField(field);
                }
            }
        }

        // Add group information to the properties
        RegisterProperties props = r.getProperties();
        props.setProperty(RegisterBase.PARENT_GROUP, group);

        // Description
        String desc = reg.getDescription();
        if (desc != null)
        {
            props.setDescription(desc);
        }

        // Display name
        String dispName = reg.getName();
        if (dispName != null)
        {
            props.setDisplayName(dispName.trim());
        }

        // Registers default to read-write. Only READ_ONLY and WRITE_ONLY narrow this; any other
        // access type leaves both set.
        props.setWriteAccess(true);
        props.setReadAccess(true);
        // Access permissions
        AccessType acc = reg.getAccessType();
        if (acc != null)
        {
            switch (acc)
            {
            case READ_ONLY:
                props.setWriteAccess(false);
                break;
            case WRITE_ONLY:
                props.setReadAccess(false);
                break;
            }
        }

        // Reset value
        Long resetValue = reg.getResetValue();
        if (resetValue != null)
        {
            props.setResetValue(resetValue.longValue());
        }

        // Set the reset mask
        Long resetMask = reg.getResetMask();
        if (resetMask != null)
        {
            props.setResetMask(resetMask.longValue());
        }
    }

    /**
     * Create a group of internal registers that can be read and populated with values.
     *
     * @see Register
     */
    private RegisterGroup processInternalRegs() throws DebugException
    {
        // Leftover target registers are listed in a hidden group. Each register is cacheable and
        // tagged INTERNAL_ONLY, while the group itself is not cacheable.
        RegisterGroup internalRegs = new RegisterGroup("__internal__", "__internal__");

        internalRegs.registers = new ArrayList<RegisterBase>();

        int index = 0;
        for (Map.Entry<String, DeviceRegisterInfo.RegInfo> r : m_targetRegs.entrySet())
        {
            // Make a register of the given name.
            // The expression engine works in upper case
            String regName = r.getKey().toUpperCase();
            Register reg = new Register(m_registerAccess,
                                        regName,
                                        regName,
                                        r.getValue().getSize(),
                                        new RegisterProperties(),
                                        index++,
                                        true);

            reg.getProperties().setProperty(RegisterBase.INTERNAL_ONLY, true);
            reg.getProperties().setProperty(RegisterBase.PARENT_GROUP, internalRegs);
            reg.getProperties().setCachable(true);

            internalRegs.registers.add(reg);
        }

        // Disable group caching, as this group should not be "read".
        //  (It can still be viewed in Variable view)
        internalRegs.setCacheable(false);

        // __Internal__ Registers should be hidden from display, they are used
        // primarily as "Variable View" targets in situations when Cfg DB lacks
        // details for a specific Register
        internalRegs.setVisible(false);

        return internalRegs;
    }

    /**
     * Disables caching for all core registers.
     */
    private void disableCacheForCoreRegs() throws DebugException
    {
        RegisterGroup coreRegs = null;
        // Only a top-level group named exactly "Core" is affected; its whole subtree is then
        // walked breadth-first.
        for (RegisterGroup g : m_registers.subGroups)
        {
            if (g.getName().equals("Core"))
            {
                coreRegs = g;
                break;
            }
        }

        if (coreRegs == null)
        {
            return;
        }

        // Turn off caching for all core registers.
        Queue<RegisterGroup> groups = new LinkedList<RegisterGroup>();
        groups.add(coreRegs);

        RegisterGroup g;
        while (!groups.isEmpty())
        {
            g = groups.poll();

            if (m_log.isDebugEnabled())
                m_log.debug("Disabling caching for: " + g.getName());

            g.setCacheable(false);

            if (g.subGroups != null)
                groups.addAll(g.subGroups);

            if (g.registers != null)
            {
                for (IRegister r : g.registers)
                {
                    r.getProperties().setProperty(Register.InternalProperties.CORE_REGISTER, true);
                }
            }
        }
    }

    /**
     * Create the registers based on the information from the target.
     * This is only the case if the target doesn't have a configuration
     * database defined for it.
     */
    private void createRegistersFromTarget() throws DebugException
    {
        // Registers are indexed in the map's iteration order.
        if (!m_targetRegs.isEmpty())
        {
            // Not db, load up with registers straight from target.
            if (m_registers.registers == null)
            {
                m_registers.registers = new ArrayList<RegisterBase>();
            }

            int index = 0;
            for (Map.Entry<String, DeviceRegisterInfo.RegInfo> r : m_targetRegs.entrySet())
            {
                // Make a register of the given name.
                // The expression engine works in upper case
                String regName = r.getKey().toUpperCase();
                Register reg = new Register(m_registerAccess,
                                            regName,
                                            regName,
                                            r.getValue().getSize(),
                                            new RegisterProperties(),
                                            index++,
                                            false);

                // Add it to the list.
                m_registers.registers.add(reg);
            }
        }
    }

    /**
     * Returns if a field is readable ... this is the logical combination of the
     * register and field definitions
     *
     * @param register Register definition
     * @param field Register Field definition
     * @return boolean
     */
    private boolean isReadable(com.belbelio.debug.configdatabase.interfaces.IRegister register, IRegisterField field) throws ConfigDatabaseException
    {
        AccessType access = field.getAccessType();
        // A field with UNSPECIFIED access inherits the register's access. Anything but WRITE_ONLY
        // counts as readable.
        if (access == AccessType.UNSPECIFIED)
            access = register.getAccessType();

        switch (access)
        {
        case WRITE_ONLY:
            return false;
        default:
            return true;
        }
    }

    /**
     * Returns if a field is writable ... this is the logical combination of the
     * register and field definitions
     *
     * @param register Register definition
     * @param field Register Field definition
     * @return boolean
     */
    private boolean isWritable(com.belbelio.debug.configdatabase.interfaces.IRegister register, IRegisterField field) throws ConfigDatabaseException
    {
        // Same fallback to the register's access; anything but READ_ONLY counts as writable.
        AccessType access = field.getAccessType();
        if (access == AccessType.UNSPECIFIED)
            access = register.getAccessType();

        switch (access)
        {
        case READ_ONLY:
            return false;
        default:
            return true;
        }
    }

    /**
     * @return the sub-folder list for SFR files
     */
    private List<File> getUserSFRDirectories(IConnection conn)
    {

        try
        {
            if( (conn != null) &&
                (conn.getProperties() != null) &&
                (conn.getProperties().contains(ConnectionProperties.SFR_SEARCH_DIRS)) )
            {
                // The cast checks only for List; the element type is not checked here.
                return (List<File>) (conn.getProperties().getProperty(ConnectionProperties.SFR_SEARCH_DIRS));
            }
        }
        catch (ConnectionException e)
        {
            m_log.error(e);
        }
        catch (DebugException e)
        {
            m_log.error(e);
        }
        // A missing property or a failure reading it gives an empty list, so no user SFRs are
        // loaded; failures are logged.
        return new ArrayList<File>();
    }

    /**
     * Replaces the target register information used by this factory.
     *
     * @param targetRegs
     *            the current list of available target-specific DeviceRegisters
     */
    public void resetTargetRegisters(DeviceRegisterInfo targetRegs)
    {
        // Replaces the map that createRegistersFromDB consumes; the register tree is not rebuilt
        // until createRegisters is called again.
        m_targetRegs = targetRegs;
    }

    /**
     * Storage class for groups of registers.
     * Contains a list of sub-groups or a list of registers.
     * Sub-group list may be null.
     */
    static class RegisterGroup
    {

        /** List of registers. */
        List<RegisterBase>  registers;
        /** Sub groups */
        List<RegisterGroup> subGroups;
        /** Name of the group. */
        private String      name;
        /** Description of the group. */
        private String      description;
        /** If the group is visible in the view */
        private boolean     visible;
        /** If the group can be cached. */
        private boolean     cacheable;
        /** Registers within this group have this prefix */
        private String      filter;
        /** Allow multiple instance of the same register group */
        private boolean     replaceable;

        public RegisterGroup()
        {
            this(null, null, "");
        }

        /**
         * New groups start visible, not cacheable and not replaceable; processDBRegisterList marks
         * its groups cacheable.
         */
        public RegisterGroup(String name, String description, String filter)
        {
            this.name = name;
            this.description = description;
            this.visible = true;
            this.cacheable = false;
            this.filter = filter;
        }

        public RegisterGroup(String name, String description)
        {
            this(name, description, "");
        }

        public String getName()
        {
            return name;
        }

        public String getDescription()
        {
            return description;
        }

        public void setVisible(boolean visible)
        {
            this.visible = visible;
        }

        public boolean isVisible()
        {
            return visible;
        }

        public void setCacheable(boolean cacheable)
        {
            this.cacheable = cacheable;
        }

        public boolean isCacheable()
        {
            return cacheable;
        }

        public boolean isReplaceable()
        {
            return this.replaceable;
        }

        public void setReplaceable (boolean replaceable)
        {
            this.replaceable = replaceable;
        }

        /**
         * Search for a register within this group.
         *
         * @param regName
         * @return IRegister (If found) or null
         */
        RegisterBase search(String regName)
        {
            // Breadth-First Search ... saves a lot of resources for the stack
            //  when my registers are nested in a huge way
            RegisterBase reg = null;
            Queue<RegisterGroup> searchQueue = new ArrayDeque<RegisterGroup>();
            searchQueue.add(this);

            // Names are upper-cased on both sides, so the search is case-insensitive. The
            // shallowest match wins, and within a group the first in list order wins.
            regName = regName.toUpperCase();

            while (!searchQueue.isEmpty())
            {
                RegisterGroup curGroup = searchQueue.poll();

                // Check the registers in this group
                if (curGroup.registers != null)
                {
                    for (RegisterBase r : curGroup.registers)
                    {
                        if (r.getName().getName().toUpperCase().equals(regName))
                        {
                            reg = r;
                            break;
                        }
                    }
                }

                // Now explore breadth
                if (reg != null)
                    break;
                else
                {
                    if (curGroup.subGroups != null)
                        searchQueue.addAll(curGroup.subGroups);
                }
            }

            return reg;
        }

        public String getFilter()
        {
            return filter;
        }

        @Override
        public String toString()
        {
            return getName();
        }

    }

    private static class TCFFilter implements FilenameFilter
    {
        private List<String> ignores;

        public TCFFilter(List<String> processedSFRs)
        {
            ignores = processedSFRs;
        }

        @Override
        public boolean accept(File dir, String name)
        {
            if (new File(dir, name).isFile() == false)
            {
                return false;
            }

            // With no period, lastIndexOf gives -1 and substring(0, -1) throws, which the catch
            // below turns into a rejection.
            int lastPeriodIndex = name.lastIndexOf('.');

            try
            {
                String ext = name.toLowerCase().substring(lastPeriodIndex+1);
                String simpleName = name.substring(0, lastPeriodIndex);

                // The extension is compared case-insensitively but the base name is not, so
                // uart.svd skips uart.TCF but not UART.tcf.
                if (ext.equals("tcf") == false || ignores.contains(simpleName))
                {
                    return false;
                }

                return true;
            }
            catch (IndexOutOfBoundsException e)
            {
                // no period found
                return false;
            }
        }
    }

    /**
     * Utility class, store a  (Virtual) Register, the group it lives in, and its index in the containing group.
     */
    private static class VRegPair
    {
        /** The virtual register. */
        final IVirtualRegister m_virtualRegister;
        /** The register group. */
        final RegisterGroup    m_registerGroup;
        /** The index. */
        final int              m_index;

        VRegPair(IVirtualRegister virtualRegister, RegisterGroup group, int index)
        {
            m_virtualRegister = virtualRegister;
            m_registerGroup = group;
            m_index = index;
        }

        IVirtualRegister getRegister()
        {
            return m_virtualRegister;
        }

        RegisterGroup getGroup()
        {
            return m_registerGroup;
        }

        int getIndex()
        {
            return m_index;
        }
    }

}
