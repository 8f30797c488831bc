/*
 * Builds the configuration database model for the platform given at construction, one element at a
 * time, as the parser calls it. Each create method turns parsed values into a concrete model
 * object, and each add method links one object to another. The add methods cast the interface
 * arguments to the concrete classes (ProjectType, RegisterList, MemoryMap, MemoryRegion, Register)
 * to reach their mutators. Some casts are unchecked and throw ClassCastException for other
 * implementations; others are guarded by instanceof and do nothing for them. Platform-wide
 * settings such as checksum, parser hash, type, connection types, image and taxonomy id are
 * written straight to the shared platform.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.AccessType;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IBitRange;
import com.belbelio.debug.configdatabase.interfaces.IDeviceRegisterReference;
import com.belbelio.debug.configdatabase.interfaces.IEnumerationValue;
import com.belbelio.debug.configdatabase.interfaces.IExecutionEnvironment;
import com.belbelio.debug.configdatabase.interfaces.IMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IMemoryRegion;
import com.belbelio.debug.configdatabase.interfaces.IParameter;
import com.belbelio.debug.configdatabase.interfaces.IPlatform;
import com.belbelio.debug.configdatabase.interfaces.IProjectType;
import com.belbelio.debug.configdatabase.interfaces.IRegister;
import com.belbelio.debug.configdatabase.interfaces.IRegisterField;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;
import com.belbelio.debug.configdatabase.internal.parser.IExtendedRegisterField;
import com.belbelio.debug.configdatabase.internal.parser.IFieldEnum;
import com.belbelio.debug.configdatabase.internal.parser.ISymbolList;
import com.belbelio.debug.configdatabase.internal.parser.MemoryParameters;
import com.belbelio.debug.configdatabase.internal.parser.TrustZoneWorld;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;

import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A factory to create configuration database models.
 */
public class PlatformElementFactory extends AbstractPlatformBuilder
{

	/**
	 * Create a factory to create configuration database elements.
	 *
	 * @param platform the platform model owning the created elements.
	 */
    public PlatformElementFactory(InternalPlatform platform)
    {
            // Hands the platform to the base class; every platform-level setter below writes
            // through the inherited platform field.
            super(platform);
    }

    @Override
    public void setChecksum(BigInteger newChecksum) {
            // Nothing is computed here; the parsed checksum is stored on the platform as given.
            platform.setChecksum(newChecksum);
    }

    @Override
    public void setParserHash(int hash) {
            platform.setParserHash(hash);
    }


    @Override
    public void addProjectType(String name, IProjectType newProjectType) {
            platform.addProjectType(name, newProjectType);
    }

    @Override
    public IProjectType createProjectType(String name, String descr, String typeId, IProjectType.OSAbstractionID osId) {
            // A null typeId picks the two-argument ProjectType constructor, and any other value
            // picks the three-argument one, so the type id is only set when the parser supplied
            // it.
            ProjectType pt = null;
            if (typeId == null) {
                pt = new ProjectType(name, descr);
            } else {
                pt = new ProjectType(name, descr, typeId);
            }		
            // With a null osId, setOSAbstractionID is not called, so the project type keeps
            // whatever value its constructor set.
            if (osId != null) {
                pt.setOSAbstractionID(osId);
            }
            return pt;
    }



    @Override
    public void addExecutionEnvironmentToProjectType(IProjectType projectType, IExecutionEnvironment exec) {
            // A ConfigDatabaseException from adding the environment is rethrown as an
            // IllegalArgumentException, so the caller learns that the environment was not added.
            try {
                    ((ProjectType)projectType).addExecutionEnvironment(exec);
            } catch (ConfigDatabaseException e) {
                    // The ConfigDatabaseException is kept as the cause, so its message and stack
                    // trace stay available to whoever catches the IllegalArgumentException.
                    throw new IllegalArgumentException(e.getMessage(), e);
            }
    }
	


    /**
     * The cast is unchecked, so projectType must be a ProjectType instance or a ClassCastException
     * is thrown.
     */
    @Override
    public void addMemoryMapToProjectType(IProjectType projectType,
                    IMemoryMap memMap) {
            ((ProjectType)projectType).addMemoryMap(memMap);
    }

    @Override
    public void addRegisterToProjectType(IProjectType projectType, IRegister reg) {
            // The register goes into the project type's own register list, and that list must be a
            // RegisterList for the cast on the next line to succeed.
            IRegisterList regList = ((ProjectType)projectType).getRegisterList();
            ((RegisterList) regList).addRegister(reg);        		
    }

    @Override
    public IParameter<String> createStringChoiceParameter(String name, String defaultVal, String id, String rvcTag,
                    Map<String,String> choices)
    {
        // Choices are added one entry at a time in the map's iteration order; an empty map gives a
        // parameter with no choices, and a null map throws NullPointerException.
        StringChoiceParameter scp = new StringChoiceParameter(name, defaultVal, id, rvcTag);
        for (Map.Entry<String, String> entry : choices.entrySet()) {
            scp.addChoice(entry.getKey(), entry.getValue());
        }
        return scp;
    }

    @Override
    public IParameter<String> createStringChoiceParameter(String name, String defVal, String id,
                    Map<String, String> choices)
    {
        // Same as the overload above, except that no rvcTag is passed to the constructor.
        StringChoiceParameter param = new StringChoiceParameter(name,defVal, id);
        for (Map.Entry<String, String> entry : choices.entrySet()) {
            param.addChoice(entry.getKey(), entry.getValue());
        }
        return param;
    }


    @Override
    public IParameter<String> createStringParameter(String name, String defVal, String descr, String id, String rvcTag) {
            // The rvcTag is passed to the five-argument StringParameter constructor; the overload
            // below leaves it out.
            return new StringParameter(name, defVal, descr, id, rvcTag);
    }

    @Override
    public IParameter<String> createStringParameter(String name, String defVal, String descr, String id) {
            return new StringParameter(name, defVal, descr, id);
    }	


    @Override
    public void setDS5ValidatorForParam(IParameter<?> param, String ds5ValidatorName) {
            // A parameter that is not an AbstractParameter is left unchanged, with no error.
            if (param instanceof AbstractParameter) {
                    ((AbstractParameter)param).setDS5Validator(ds5ValidatorName);
            }
    }

    @Override
    public void setVisibilityOfParameter(IParameter<?> param, boolean visible) {
            // A parameter that is not an AbstractParameter is left unchanged, with no error.
            if (param instanceof AbstractParameter) {
                    ((AbstractParameter)param).setVisibility(visible);
            }
    }

    @Override
    public IMemoryMap createMemoryMap(String name, String description, String id, List<IMemoryRegion> regions) {
            // The id is passed separately from the name, and the regions are added in list order.
            MemoryMap memap = new MemoryMap(name,description, id);
            for (IMemoryRegion region : regions) {
                memap.addRegion(region);
            }	
            return memap;
    }

    @Override
    public IMemoryRegion createFlashMemoryRegion(String name, String descr, String id, long start, long end)
                            throws ConfigDatabaseException, AddressFormatException {
            // Any ConfigDatabaseException or AddressFormatException from the region constructor
            // reaches the caller unchanged.
            return new FlashMemoryRegion(name, descr, id, start, end);
    }


    @Override
    public IMemoryRegion createRAMMemoryRegion(String name, String description, String id, long start, long end,
                            int byteWidth) throws ConfigDatabaseException, AddressFormatException {
            // Unlike the TrustZone overload further down, this constructor also takes the byte
            // width of the memory.
            return new RAMMemoryRegion(name, description, id, start, end, byteWidth);
    }

    @Override
    public IExecutionEnvironment createExecutionEnvironment(String envName, String description, String configFile, String id,
                    ISymbolList symbols)
    {
        // With no symbol list, the environment is built with a null Iterable rather than an empty
        // one.
        Iterable<String> symbolList = null;
        if (symbols != null) {
            symbolList = symbols.getList();
        }
        return new ExecutionEnvironment(envName, description, configFile, id, symbolList);
                    		
    }

    @Override
    public IFieldEnum createFieldEnum(String id, Map<String, ? extends IEnumerationValue> enumMap) {
            return new FieldEnum(id,enumMap);
    }

    @Override
    public List<IBitRange> createBitRanges(String bitRangeString) {
            // If the string cannot be parsed, the fallback is one range covering bits 0 to 31, so
            // the field spans a whole 32-bit word instead of failing the load.
            List<IBitRange> bitRanges = null;
            try {
                bitRanges = BitRange.getBitRangesFromString(bitRangeString);
            } catch (ConfigDatabaseException e) {
                bitRanges = new ArrayList<IBitRange>();
                bitRanges.add(new BitRange(0,31));
            }

            return bitRanges;
    }

    @Override
    public List<IBitRange> createBitRanges(int low, int high) {
            // The result is a mutable ArrayList holding one range; for example, createBitRanges(4,
            // 7) gives the list [4..7].
            List<IBitRange> bitRanges = new ArrayList<IBitRange>();
            bitRanges.add(new BitRange(low,high));
            return bitRanges;
    }

    @Override
    public IExtendedRegisterField createRegisterField(String canonicalName, String name, String description, 
                    List<IBitRange> fieldDefinition, AccessType accessType, String enumMapName) {
            RegisterField rf = new RegisterField(canonicalName, name, description,fieldDefinition,accessType);
            // The enum map name is set even when it is null, so a field without an enumeration
            // still gets an explicit null name.
            rf.setEnumMapName(enumMapName);
            return rf;
    }

    @Override
    public IRegister createRegister(String canonicalName, String deviceName, 
                    String displayName, String description, int sizeInBytes, AccessType access) {
        Register reg = new Register(canonicalName, displayName, description, sizeInBytes, access);
        // The single device name is stored under the key "<default_device>" in an immutable
        // one-entry map.
        reg.setDeviceNames(Collections.singletonMap("<default_device>",deviceName));
        return reg;
    }

    @Override
    public void addFieldEnumToRegister(IRegister reg, IFieldEnum fieldEnum) {
            // A register that is not a Register gets no enum, with no error.
            if (reg instanceof Register) {
                    ((Register)reg).addFieldEnum(fieldEnum);
            }
    }

    @Override
    public void addFieldToRegister(IRegister reg, IRegisterField field) {
            // A register that is not a Register gets no field, with no error.
            if (reg instanceof Register) {
                    ((Register)reg).addField(field);
            }		
    }

    @Override
    public Map<String, IEnumerationValue> getEnumMapFromRegister(IRegister reg, String enumMapName) {
            // For a Register, the result is whatever getEnumMap returns for that name.
            if (reg instanceof Register) {
                    return ((Register)reg).getEnumMap(enumMapName);
            }
            // For a register of any other class, the result is null, so callers must check for
            // null.
            return null;
    }

    @Override
    public IRegisterList createRegisterList(String name, String description) {
            // The register list starts empty; registers and nested lists are added through the add
            // methods below.
            return new RegisterList(name, description);
    }

    /**
     * The cast is unchecked, so projectType must be a ProjectType.
     */
    @Override
    public void addRegisterListToProjectType(IProjectType projectType, IRegisterList regList) {
            ((ProjectType)projectType).addRegisterList(regList);
    }

    @Override
    public void addRegisterToRegisterList(IRegisterList rl, IRegister register) {
            // If rl is not a RegisterList, the register is dropped with no error.
            if (rl instanceof RegisterList) {
                    ((RegisterList)rl).addRegister(register);
            }		
    }

    @Override
    public void addRegisterListToRegisterList(IRegisterList rl, IRegisterList regGroup) {
            // Nests regGroup inside rl; if rl is not a RegisterList, nothing is linked.
            if (rl instanceof RegisterList) {
                    ((RegisterList)rl).addRegisterList(regGroup);
            }		
    }

    /**
     * The cast is unchecked, so memmap must be a MemoryMap.
     */
    @Override
    public void addMemoryRegionToMap(IMemoryMap memmap, IMemoryRegion memoryRegion) {
            ((MemoryMap)memmap).addRegion(memoryRegion);
    }

    @Override
    public IMemoryMap createMemoryMap(String boardName, String boardDescription, ByteOrder endian, boolean trustzoneSupport) {
            // The board name is used both as the map's name and as its id.
            return new MemoryMap(boardName, boardDescription, boardName, endian, trustzoneSupport);
    }

    @Override
    public IMemoryRegion createMemoryRegion(String guiName, String descr, String id, long start, long end,
                    TrustZoneWorld tzw) throws AddressFormatException, ConfigDatabaseException {
            // Every region built here, whatever its kind, is a RAMMemoryRegion tagged with its
            // TrustZone world.
            return new RAMMemoryRegion(guiName, descr, id, start, end, tzw);
    }

    @Override
    public IRegister createSFRRegister(String canonicalName, String displayName, String description, int sizeInBytes,
                    AccessType access, long baseAddr) throws AddressFormatException {
            // The base address is passed to the register constructor, and an
            // AddressFormatException from it reaches the caller.
            return new SpecialFunctionRegister(canonicalName, displayName, description, sizeInBytes, access, baseAddr);
    }

    @Override
    public void addParametersToMemoryRegion(IMemoryRegion region, MemoryParameters mp) {
            ((MemoryRegion)region).addMemoryParameters(mp);
    }

    @Override
    public void setPlatformType(IPlatform.TypeID platformType) {
            platform.setPlatformType(platformType);
    }

    @Override
    public void addConnectionType(IPlatform.ConnectionType connectionType) {
            platform.addConnectionType(connectionType);
    }

	
    @Override
    public IRegister createVirtualRegister(String canonicalName, String displayName, String description, int sizeInBytes, 
                    AccessType access, List<IDeviceRegisterReference> references) {
            return new VirtualRegister(canonicalName, displayName, description, sizeInBytes, access, references);
    }

    @Override
    public IDeviceRegisterReference createRegisterReference(String registerName, int lowBit, int highBit, int shift) {
            // The low and high bits are wrapped in one BitRange, and the shift is kept beside it
            // in the reference.
            return new DeviceRegisterReference(registerName, new BitRange(lowBit, highBit), shift);
    }

    @Override
    public void setImage(URL image) {
            platform.setImage(image);
    }

    @Override
    public void setTaxonomyId(String taxonomyId) {
            platform.setTaxonomyId(taxonomyId);
    }

}
