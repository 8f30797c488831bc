/*
 * Adds content from a further configuration to a platform that has already been built, using the
 * same builder callbacks as the element factory. Project-type calls do not create anything: they
 * select the platform's existing project type by name. Execution environments are reused when one
 * with that name exists, and otherwise created; when added, an existing environment of the same
 * name takes the new parameters, activities, symbol list and config file. Parameters are built
 * exactly as in the factory. Memory maps, memory regions, registers, register lists, bit ranges
 * and field enums are never built: their create methods return null, their add methods do nothing,
 * and adding a memory map only logs a warning. Platform-wide setters are empty, so the existing
 * platform keeps its checksum, hash, type, connection types, image and taxonomy id.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.Messages;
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
import com.belbelio.debug.configdatabase.interfaces.IRegister;
import com.belbelio.debug.configdatabase.interfaces.IRegisterField;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;
import com.belbelio.debug.configdatabase.internal.coreparser.CoreFactory;
import com.belbelio.debug.configdatabase.internal.parser.IExtendedRegisterField;
import com.belbelio.debug.configdatabase.internal.parser.IFieldEnum;
import com.belbelio.debug.configdatabase.internal.parser.ISymbolList;
import com.belbelio.debug.configdatabase.internal.parser.MemoryParameters;
import com.belbelio.debug.configdatabase.internal.parser.TrustZoneWorld;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class PlatformExtender extends AbstractPlatformBuilder
{
	/**
	 * This logger is used only for the warning when a memory map is added.
	 */
	private static Log m_log = LogFactory.getLog(PlatformExtender.class);

	public PlatformExtender(InternalPlatform platform, File myDir, CoreFactory coreFactory) {
		// Unlike the factory, this builder also gives the base class a directory and a
		// CoreFactory.
		super(platform,myDir,coreFactory);
	}

	/**
	 * Empty, so the checksum already on the platform is kept.
	 */
	@Override
	public void setChecksum(BigInteger newChecksum) {}
	/**
	 * Empty, so the parser hash already on the platform is kept.
	 */
	@Override
	public void setParserHash(int hash) {}
	@Override
	public void addProjectType(String name, IProjectType newProjectType) {
            try {
                // This only selects the project type by name, and the passed object is not stored;
                // if no project type can be selected, the exception is swallowed and nothing
                // happens.
                platform.setProjectType(name);
            } catch (ConfigDatabaseException e) {}
	}
	@Override
	public IProjectType createProjectType(String name, String descr,
			                 String typeID, IProjectType.OSAbstractionID osId) throws ConfigDatabaseException
	{
            IProjectType pt = null;
            try {
                platform.setProjectType(name);
                // Returns the platform's existing project type after selecting it by name; descr,
                // typeID and osId are not used, and the cast requires the platform to be a
                // Platform.
                pt = ((Platform)platform).getProjectType();
                return pt;

            } catch (ConfigDatabaseException e) {
                // A failed selection reaches the caller, unlike in addProjectType, where it is
                // swallowed.
                throw e;
            }
	}





	@Override
	public void addMemoryMapToProjectType(IProjectType projectType, IMemoryMap memMap)
	{
            // The map is not added to the project type; the only effect is a warning naming the
            // platform.
            m_log.warn(Messages.WARN_MEMORY_MAPS_NOT_ALLOWED.format(platform.getFullyQualifiedName()));
	}
	/**
	 * Empty: registers are never added to a project type while extending.
	 */
	@Override
	public void addRegisterToProjectType(IProjectType projectType, IRegister reg) {}



	@Override
	public void addExecutionEnvironmentToProjectType(IProjectType projectType, IExecutionEnvironment newExec) {
            try {
                // The project type is selected by name before the lookup, and any failure there
                // jumps to the outer catch, so nothing is added.
                platform.setProjectType(projectType.getName());
                ExecutionEnvironment existingEnv = null;
                try {
                    // A failed lookup counts the same as no environment of that name.
                    existingEnv = ((ProjectType)projectType).getExecutionEnvironment(newExec.getName());
                } catch (ConfigDatabaseException e) {
                    existingEnv = null;
                }
                // Merging: parameters and activities are added on top of the existing ones, while
                // the symbol list and config file are replaced by the new environment's; the
                // existing environment keeps its own description and id.
                if (existingEnv != null) {
                    for (IParameter<?> param : newExec.getParameters()) {
                        existingEnv.addParam(param);
                    }
                    for (IActivity activity : newExec.getActivities()) {
                        existingEnv.addActivity(activity);
                    }
                    existingEnv.setSymbolList( newExec.getSymbolList());
                    existingEnv.setConfigFile(newExec.getConfigFile());
                    // The early return keeps a second environment with the same name from being
                    // added.
                    return;							
                }
                ((ProjectType)projectType).addExecutionEnvironment(newExec);
            } catch (ConfigDatabaseException e) {}		
	}




	@Override
	public IParameter<String> createStringParameter(String name, String defVal,
			                String descr, String id, String rvcTag) {
            // Parameters are built the same way as in PlatformElementFactory.
            return new StringParameter(name,defVal,descr,id, rvcTag);
	}

	@Override
	public IParameter<String> createStringParameter(String name, String defVal,
			                String descr, String id) {
            return new StringParameter(name,defVal,descr,id);
	}

	@Override
	public IParameter<String> createStringChoiceParameter(String name,
			                  String defaultVal, String id, String rvcTag, Map<String, String> choices) {
            // Choices are added in the map's iteration order; a null map throws
            // NullPointerException.
            StringChoiceParameter scp = new StringChoiceParameter(name,defaultVal, id, rvcTag);
            for (Map.Entry<String, String> entry : choices.entrySet()) {
                scp.addChoice(entry.getKey(), entry.getValue());
            }	       
            return scp;
	}

	@Override
	public IParameter<String> createStringChoiceParameter(String name,
			String defVal, String id, Map<String, String> choices) {
            StringChoiceParameter param = new StringChoiceParameter(name,defVal, id);
            for (Map.Entry<String, String> entry : choices.entrySet()) {
                param.addChoice(entry.getKey(), entry.getValue());
            }	       
            return param;
	}

	@Override
	public void setDS5ValidatorForParam(IParameter<?> newParam,
			String ds5ValidatorName) {
            // A parameter that is not an AbstractParameter is left unchanged.
            if (newParam instanceof AbstractParameter) {
                ((AbstractParameter)newParam).setDS5Validator(ds5ValidatorName);
            }
	}

	@Override
	public void setVisibilityOfParameter(IParameter<?> newParam,
			boolean visible) {
            if (newParam instanceof AbstractParameter) {
                ((AbstractParameter)newParam).setVisibility(visible);
            }
	}

	@Override
	public IMemoryMap createMemoryMap(String name, String description,String id,List<IMemoryRegion> regions) {
            // Memory maps are not built while extending; callers get null.
            return null;
	}

	@Override
	public IMemoryRegion createRAMMemoryRegion(String name, String description,
			              String id,long start, long end, int byteWidth) throws ConfigDatabaseException, AddressFormatException {
           // Returns null; no RAM region is built while extending.
           return null;
	}

	@Override
	public IMemoryRegion createFlashMemoryRegion(String name, String descr,
			               String id, long start, long end) throws ConfigDatabaseException, AddressFormatException {
            // Returns null; no flash region is built while extending.
            return null;
	}

	@Override
	public IExecutionEnvironment createExecutionEnvironment(String envName,
				String description, String configFile, String id,ISymbolList symbols) {
            IExecutionEnvironment env = null;
            try {
                // If the platform already has an environment with this name, that same object is
                // returned, and the other arguments are ignored.
                env = platform.getExecutionEnvironment(envName);
            } catch (ConfigDatabaseException e) {
                env = null;
            }		

            // A new environment is built only when none exists, with a null symbol Iterable when
            // no symbols were given.
            if (env == null) {
                Iterable<String> symbolList = null;
                if (symbols != null) {
                    symbolList = symbols.getList();
                }
                env = new ExecutionEnvironment(envName, description, configFile, id, symbolList);
            }
            return env;
		
	}

	@Override
	public IFieldEnum createFieldEnum(String id, Map<String, ? extends IEnumerationValue> enumMap) {
            // Field enums, bit ranges, register fields and registers are not built while
            // extending, so these create methods all return null.
            return null;
	}

	@Override
	public List<IBitRange> createBitRanges(String bitRangeString) {
            return null;
	}

	@Override
	public List<IBitRange> createBitRanges(int low, int high) {
            return null;
	}

	@Override
	public IExtendedRegisterField createRegisterField(String canonicalName,
			String name, String description, List<IBitRange> fieldDefinition,
			AccessType accessType, String enumMapName) {
            return null;
	}

	@Override
	public IRegister createRegister(String canonicalName, String deviceName, String displayName,
			String description, int sizeInBytes, AccessType access) {
            return null;
	}

	@Override
	public IRegister createSFRRegister(String canonicalName,
			String displayName, String description, int sizeInBytes,
			AccessType access, long baseAddr) throws AddressFormatException {
            return null;
	}

	@Override
	public IRegister createVirtualRegister(String canonicalName,String displayName,
			String description, int sizeInBytes, AccessType access,
			List<IDeviceRegisterReference> references) {
            return null;
	}

	@Override
	public IDeviceRegisterReference createRegisterReference(
			String registerName, int lowBit, int highBit, int shift) {
            return null;
	}

	@Override
	public void addFieldEnumToRegister(IRegister reg, IFieldEnum fieldEnum) {
	}

	@Override
	public Map<String, IEnumerationValue> getEnumMapFromRegister(IRegister reg,
			String enumMapName) {
            // Returns null for every register and name.
            return null;
	}

	@Override
	public void addFieldToRegister(IRegister reg, IRegisterField field) {
	}

	@Override
	public IRegisterList createRegisterList(String name, String description) {
            // Register lists are not built; this returns null, and the register-list add methods
            // below do nothing.
            return null;
	}

	@Override
	public void addRegisterListToProjectType(IProjectType projectType,
			IRegisterList reg) {
	}

	@Override
	public void addRegisterToRegisterList(IRegisterList rl, IRegister register) {
	}

	@Override
	public void addRegisterListToRegisterList(IRegisterList rl,
			IRegisterList regGroup) {
	}

	@Override
	public IMemoryMap createMemoryMap(String boardName, String boardDescription,
			ByteOrder endian, boolean trustzoneSupport) {
            // Returns null, so any later addMemoryRegionToMap call receives a null map and does
            // nothing.
            return null;
	}

	@Override
	public void addMemoryRegionToMap(IMemoryMap memmap,IMemoryRegion memoryRegion) {
	}

	@Override
	public IMemoryRegion createMemoryRegion(String guiName, String descr,
			String id, long start, long end, TrustZoneWorld tzw)
			throws AddressFormatException, ConfigDatabaseException {
            // Returns null for every TrustZone world.
            return null;
	}

	@Override
	public void addParametersToMemoryRegion(IMemoryRegion region,MemoryParameters mp) {
	}

        /**
         * Empty, so the platform type already set is kept.
         */
        @Override
        public void setPlatformType(IPlatform.TypeID platformType) {
        }

        /**
         * Empty: connection types of the extending configuration are not added.
         */
        @Override
        public void addConnectionType(IPlatform.ConnectionType connectionType) {
        }

        /**
         * Empty, so the image already set is kept.
         */
        @Override
        public void setImage(URL image) {
        }

        /**
         * Empty, so the taxonomy id already set is kept.
         */
        @Override
        public void setTaxonomyId(String taxonomyId) {
        }

}
