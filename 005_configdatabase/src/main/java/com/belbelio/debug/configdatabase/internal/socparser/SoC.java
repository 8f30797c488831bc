package com.belbelio.debug.configdatabase.internal.socparser;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.internal.CoreExtensionInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cores of a SoC, read from the whole SoC file, keyed by core name.
 */
public class SoC
{
    /**
     * A core of a SoC: its name within the SoC, the core definition it uses, and the target
     * configuration files (tcf elements) that extend that definition.
     */
    public static class SocCore
    {
        private final String coreName;
        private final String coreDefinition;
        private List<CoreExtensionInfo> extensionInfo;

        public SocCore(String coreName, String coreDefinition)
        {
            this.coreName = coreName;
            this.coreDefinition = coreDefinition;
        }

        public String getCoreName()
        {
            return coreName;
        }

        public String getCoreDefinition()
        {
            return coreDefinition;
        }

        /**
         * @return the extension infos in the order added, or null when none was added
         */
        public Collection<CoreExtensionInfo> getExtensionInfo()
        {
            return extensionInfo;
        }

        public void addExtensionInfo(CoreExtensionInfo info)
        {
            if (extensionInfo == null)
            {
                extensionInfo = new ArrayList<CoreExtensionInfo>();
            }
            extensionInfo.add(info);
        }
    }

    private final Map<String, SocCore> cores = new LinkedHashMap<String, SocCore>();

    void putSocCore(SocCore core)
    {
        cores.put(core.getCoreName(), core);
    }

    Collection<SocCore> getSocCores()
    {
        return cores.values();
    }

    /**
     * @throws ConfigDatabaseException when the SoC has no core of that name
     */
    SocCore getSocCore(String socCoreID) throws ConfigDatabaseException
    {
        SocCore core = cores.get(socCoreID);
        if (core == null)
        {
            throw new ConfigDatabaseException(Messages.MISSING_CORE_DEFINITION.format(socCoreID));
        }
        return core;
    }
}
