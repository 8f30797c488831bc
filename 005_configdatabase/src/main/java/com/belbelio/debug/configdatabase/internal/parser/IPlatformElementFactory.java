/*
 * Builder interface through which parsed XML becomes platform objects;
 * ElementProcessor.processTree receives an implementation as its builder argument. Its create
 * methods return new project types, parameters, memory maps and regions, registers, activities and
 * scripts. Its add and set methods attach those objects to a parent or to the platform itself.
 * Callers therefore create an object, fill it, and then add it to its owner, so each add call
 * takes objects returned by earlier create calls.
 */
package com.belbelio.debug.configdatabase.internal.parser;

import com.belbelio.debug.configdatabase.interfaces.AccessType;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IActivity;
import com.belbelio.debug.configdatabase.interfaces.IBitRange;
import com.belbelio.debug.configdatabase.interfaces.IDeviceRegisterReference;
import com.belbelio.debug.configdatabase.interfaces.IEnumerationValue;
import com.belbelio.debug.configdatabase.interfaces.IExecutionEnvironment;
import com.belbelio.debug.configdatabase.interfaces.IMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IMemoryRegion;
import com.belbelio.debug.configdatabase.interfaces.IParameter;
import com.belbelio.debug.configdatabase.interfaces.IPlatform;
import com.belbelio.debug.configdatabase.interfaces.IProjectType;
import com.belbelio.debug.configdatabase.interfaces.IRDDIInfo;
import com.belbelio.debug.configdatabase.interfaces.IRegister;
import com.belbelio.debug.configdatabase.interfaces.IRegisterField;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;
import com.belbelio.debug.configdatabase.interfaces.IScript;
import com.belbelio.debug.configdatabase.internal.CoreExtensionInfo;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;

import java.math.BigInteger;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IPlatformElementFactory
{
    /**
     * BigInteger allows a checksum wider than a long.
     */
    public void setChecksum(BigInteger checksum);

    public void setParserHash(int hash);

    /**
     * Add the given project type to the current list of project types.
     *
     * @param id Unique ID of the project type.
     * @param type Project type object.
     */
    public void addProjectType(String id, IProjectType type);

    /**
     * Create a new project type
     */
    public IProjectType createProjectType(String id, String name, String description,
            IProjectType.OSAbstractionID osa) throws ConfigDatabaseException;

    public void addMemoryMapToProjectType(IProjectType projectType, IMemoryMap memoryMap);

    public void addRegisterToProjectType(IProjectType projectType, IRegister register);

    public void addExecutionEnvironmentToProjectType(IProjectType projectType,
            IExecutionEnvironment executionEnvironment);

    /**
     * Create a string parameter.
     */
    public IParameter<String> createStringParameter(String id, String name, String description, String defaultValue);

    public IParameter<String> createStringParameter(String id, String name, String description, String defaultValue,
            String gatorURL);

    /**
     * Choices are passed as a string-to-string map; this overload takes a separate guiName next to
     * name.
     */
    public IParameter<String> createStringChoiceParameter(String id, String name, String guiName, String description,
            Map<String, String> choices);

    public IParameter<String> createStringChoiceParameter(String id, String name, String description,
            Map<String, String> choices);

    public void setDS5ValidatorForParam(IParameter< ? > param, String validator);

    public void setVisibilityOfParameter(IParameter< ? > param, boolean flag);

    /**
     * This overload takes a prebuilt region list. The overload with ByteOrder and a secure flag
     * starts without regions, and addMemoryRegionToMap then adds them one by one.
     */
    public IMemoryMap createMemoryMap(String id, String name, String guiName, List<IMemoryRegion> builtList);

    /**
     * RAM regions take a bytemask that flash regions lack. Both declare ConfigDatabaseException
     * and AddressFormatException, so callers must handle both.
     */
    public IMemoryRegion createRAMMemoryRegion(String id, String name, String guiName, long start, long size,
            int bytemask) throws ConfigDatabaseException, AddressFormatException;

    public IMemoryRegion createFlashMemoryRegion(String id, String name, String guiName, long start, long size)
            throws ConfigDatabaseException, AddressFormatException;

    /**
     * The symbol list comes from createSymbolList, and defaultDownloadActivityID is a plain ID
     * string, not an IActivity.
     */
    public IExecutionEnvironment createExecutionEnvironment(String id, String name, String guiName,
            String defaultDownloadActivityID, ISymbolList builtSymbolList);

    public void addParameterToExecutionEnvironment(IExecutionEnvironment executionEnvironment, IParameter< ? > param);

    public void addActivityToExecutionEnvironment(IExecutionEnvironment executionEnvironment,
            IActivity activityToExecute);

    public void addSetupScriptToActivity(IActivity activity, IScript script);

    /**
     * Each script slot is a separate IScript argument built with createScript, while target and
     * subtarget are plain strings.
     */
    public IActivity createActivity(String id, String guiName, IScript info_script, IScript ontarget_script,
            IScript script1, IScript script2, IScript setup_script, IScript script3, IScript setbreakpoint_script,
            IScript program_script, IScript program2_script, IScript target_init_script, String target, String subtarget);

    public IScript createScript(String name, String content);

    /**
     * The map type matches the return type of EnumMapBuilder.getEnumMap, so its copy can be passed
     * straight in. The returned IFieldEnum is attached with addFieldEnumToRegister.
     */
    public IFieldEnum createFieldEnum(String id, Map<String, ? extends IEnumerationValue> map);

    /**
     * Create bit range objects from a string defining the entire range.
     */
    public List<IBitRange> createBitRanges(String range);

    /**
     * Create bit range objects from integer start and end values.
     */
    public List<IBitRange> createBitRanges(int firstbit, int lastbit);

    /**
     * Returns the extended field type so the caller can later attach an enumeration map, for
     * example one fetched by getEnumMapFromRegister, whose return type matches the parameter of
     * IExtendedRegisterField.setEnumMap.
     */
    public IExtendedRegisterField createRegisterField(String field_id, String guiName, String description,
            List<IBitRange> bitranges, AccessType readonly, String enumref);

    public IRegister createRegister(String id, String name, String guiName, String description, int size,
            AccessType access);

    /**
     * Only the SFR variant takes an offset and declares AddressFormatException; virtual registers
     * take a list of references built by createRegisterReference instead.
     */
    public IRegister createSFRRegister(String id, String name, String guiName, int size, AccessType readonly,
            long offset) throws AddressFormatException;

    public IRegister createVirtualRegister(String id, String name, String guiName, int size, AccessType access,
            List<IDeviceRegisterReference> refs);

    public IDeviceRegisterReference createRegisterReference(String deviceIDRegRef, int coreIndex, int blockIndex,
            int regIndex);

    public void addFieldEnumToRegister(IRegister reg, IFieldEnum fieldEnum);

    public Map<String, IEnumerationValue> getEnumMapFromRegister(IRegister register, String name);

    public void addFieldToRegister(IRegister register, IRegisterField field);

    public IRegisterList createRegisterList(String id, String name);

    public void addRegisterListToProjectType(IProjectType projectType, IRegisterList registerList);

    public void addRegisterToRegisterList(IRegisterList registerList, IRegister register);

    /**
     * Register lists can nest, so one list may be added into another.
     */
    public void addRegisterListToRegisterList(IRegisterList destinationRegisterList, IRegisterList registerList);

    public IMemoryMap createMemoryMap(String id, String name, ByteOrder byteOrder, boolean secure);

    public void addMemoryRegionToMap(IMemoryMap map, IMemoryRegion region);

    /**
     * Takes a TrustZoneWorld for security, while the memory map factory with ByteOrder takes only
     * a boolean.
     */
    public IMemoryRegion createMemoryRegion(String id, String name, String guiName, long start, long size,
            TrustZoneWorld secure) throws AddressFormatException, ConfigDatabaseException;

    /**
     * Takes the MemoryParameters type rather than the IMemoryParameters interface.
     */
    public void addParametersToMemoryRegion(IMemoryRegion region, MemoryParameters parameters);

    public void setPlatformType(IPlatform.TypeID hardware);

    public void addConnectionType(IPlatform.ConnectionType connectionType);

    public void setActivityType(IActivity activity, IActivity.TypeID software);

    public IRDDIInfo createRDDIInfo(String driverType, String driverName);

    public void addRddiInfoToActivity(IActivity activity, IRDDIInfo rddiInfo);

    public void addParameterToActivity(IActivity activity, IParameter< ? > parameter);

    public ISymbolList createSymbolList();

    /**
     * Set the core definition string for the specified activity.
     */
    public void setCoreDefinition(IActivity activity, String core, Collection<CoreExtensionInfo> extensions)
            throws ConfigDatabaseException;

    /**
     * The device is given by an ID string rather than by an object.
     */
    public void setDeviceID(IActivity activity, String deviceIDRef);

    /**
     * This overload of setCoreDefinition adds a variant string, and both overloads declare
     * ConfigDatabaseException.
     */
    public void setCoreDefinition(IActivity activity, String core, String variant,
            Collection<CoreExtensionInfo> extensions) throws ConfigDatabaseException;

    /**
     * Add a toolkit filter to an activity.
     */
    public void addToolkitFilterToActivity(IActivity activity, String filter);

    public void setImage(URL value);

    public void setTaxonomyId(String taxonomyId);
}
