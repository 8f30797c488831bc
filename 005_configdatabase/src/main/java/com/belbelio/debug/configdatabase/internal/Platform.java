/*
 * Represents one platform from the config database and loads its project types on demand from a
 * binary or XML input file, plus any XML extension files. The first call that needs project types
 * runs readProjectTypes, which builds the name and ID maps, parses the platform, applies
 * extensions, filters by toolkit and validates features. If any step fails, both maps are reset to
 * null so that the next access tries again. setProjectType chooses the current project type, and
 * the per-project accessors throw until one is chosen. CorePlatformData holds the input location,
 * search roots, toolkit filters and flash config, and copies made with the copy constructor share
 * it.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.TaxonomyHelper;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IPlatform;
import com.belbelio.debug.configdatabase.interfaces.IProjectType;
import com.belbelio.debug.configdatabase.interfaces.IRegister;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;
import com.belbelio.debug.configdatabase.interfaces.IToolkitProvider;
import com.belbelio.debug.configdatabase.internal.coreparser.CoreFactory;
import com.belbelio.debug.configdatabase.internal.parser.BinConfigDBHandler;
import com.belbelio.debug.configdatabase.internal.parser.BinParser;
import com.belbelio.debug.configdatabase.internal.parser.CascadedEntityResolver;
import com.belbelio.debug.configdatabase.internal.parser.IPlatformElementFactory;
import com.belbelio.debug.configdatabase.internal.parser.XIncludeFilter;
import com.belbelio.debug.configdatabase.internal.parser.XIncluder;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The parse handlers receive this object; addProjectType, setChecksum and the other setters fill
 * it while readProjectTypes is running.
 */
class Platform implements InternalPlatform
{
	private static Log s_log = LogFactory.getLog(Platform.class);
	/**
	 * Shared by reference with every Platform built from this one through the copy constructor, so
	 * toolkit filters or extensions added through one copy are seen by all of them.
	 */
	private CorePlatformData coreData;
	/**
	 * Holds the inputs that decide how and from where the platform is read, kept apart from the
	 * parsed project-type state.
	 */
	static class CorePlatformData
	{

		private File inputFile;
		private final String relPath;
		private final File primaryRoot;
		private List<File> cascadedRoots;
		
		/**
		 * Copies field references, so the root list and filter collection are shared rather than
		 * duplicated; the copy starts with no extension files and no flash config.
		 */
		CorePlatformData(CorePlatformData rhs)
		{
			this(rhs.inputFile,rhs.relPath,rhs.primaryRoot,
					rhs.cascadedRoots,rhs.usingXML,rhs.getToolkitFilters(),rhs.providesUnrestrictedPlatformSet());
		}
		CorePlatformData(File		input,
				  String				relPath,
				  File				primaryRoot,
				  List<File>			cascadingDBRoots,
				  boolean				useXML,
				  Collection<String>	filters,
				  boolean 				unrestricted)
		{
			inputFile = input;
			this.relPath = relPath;
			this.primaryRoot = primaryRoot;
			// A null root list leaves cascadedRoots null; resolveFile and the entity resolver must
			// cope with that.
			if (cascadingDBRoots != null) { cascadedRoots = cascadingDBRoots; }
			usingXML = useXML;
			
			// A null filter collection keeps the default empty set, so later addToolkitFilter
			// calls still have a set to add to.
			if(filters!=null){toolkitFilters = filters;};
			providesUnrestrictedPlatformSet = unrestricted;
		}	
		
		void addProjectExtension(File projectFile)
		{
			extensionSourceFiles.add(projectFile);
		}

		File getInputFile(){return inputFile;}
		
		private List<File> extensionSourceFiles = new ArrayList<File>();

		private boolean usingXML;

		private Collection<String> toolkitFilters = new HashSet<String>();

		private boolean providesUnrestrictedPlatformSet=false;

		/**
		 * May begin with M_CDB_PROTOCOL, in which case Platform.getFlashConfig resolves it against
		 * the input file's directory.
		 */
		private String flashConfig;
		
		public boolean getUsingXML(){ return usingXML;}
		public void setInputFile(File file, boolean useXML) 
		{
			inputFile = file;
			usingXML = useXML;
		}
		public List<File> getExtensionFiles() {return extensionSourceFiles;}
		public List<File> getCascadedDBRoots() { return cascadedRoots; }	
		public void addToolkitFilter(String id) {
			toolkitFilters.add(id);	
		}
		public Collection<String> getToolkitFilters()
		{
			return toolkitFilters;
		}
		void setFlashConfig(String flashConfig)
		{
			this.flashConfig = flashConfig;
		}
		
		public String getFlashConfig()
		{
			return flashConfig;
		}
		public boolean providesUnrestrictedPlatformSet() 
		{
			return providesUnrestrictedPlatformSet;
		}
		public void setProvidesUnrestrictedPlatformSet(boolean unrestricted) 
		{
			providesUnrestrictedPlatformSet = unrestricted;
		}
		
	}
	@Override
	public String toString()
	{
		// Building the string can trigger a full load; if that load fails, " no " is written in
		// place of the project type names.
		StringBuilder sb = new StringBuilder("Platform sourced from ").append(coreData.getInputFile()).append(" has ");
		if (m_projectTypeNameMap == null)
		{
			try 
			{
				readProjectTypes();
			}
			catch (ConfigDatabaseException e)
			{
				sb.append(" no ");
			}
		}
		if (m_projectTypeNameMap != null)
		{
			sb.append(m_projectTypeNameMap.keySet());
		}
		return sb.append(" project types defined").toString();
	}
	
	// fields
	private Map<String, String> descriptions = new HashMap<String, String>();
	private Map<String, ProjectType> m_projectTypeNameMap;
	private Map<IProjectType.ProjectTypeID, List<String>> m_projectTypeIdMap;
	private ProjectType m_currentProjectType;
	
	BigInteger m_checksum;
	private String name;
	private String internalName;
	private IPlatform.TypeID mPlatformType;
	
	// constructor
	Platform(Platform rhs)
	{
		coreData = rhs.coreData;
		coreFactory = rhs.coreFactory;
		toolkits = rhs.toolkits;
	}
	

	protected Platform(File		input,
			  String			relPath,
			  File				primaryRoot,
			  List<File>		rootDirectories,
			  boolean			usingXML)
	{
		this(input,relPath,primaryRoot,rootDirectories,usingXML,null,false);
	}
	protected Platform(File		input,
			  String			relPath,
			  File				primaryRoot,
			  List<File>		rootDirectories,
			  boolean			usingXML,
			  Collection<String> filters,
			  boolean unrestricted)
	{
		coreData = new CorePlatformData(input,relPath,primaryRoot,rootDirectories,usingXML,filters,unrestricted);
	}

	@Override
	public Iterable<String> getProjectTypes() throws ConfigDatabaseException
	{
	    // Lazy load; on success the map is non-null from here on, and on failure the exception
	    // propagates with the map left null.
	    if (m_projectTypeNameMap == null)
	    {
	        readProjectTypes();
	    }
	
	    return m_projectTypeNameMap.keySet();
	}
    
    IProjectType getProjectType()
    {
        return m_currentProjectType;
    }

	@Override
	public Iterable<String> getExecutionEnvironments() throws ConfigDatabaseException
	{
	    // Every per-project accessor needs setProjectType to have succeeded first; note that
	    // loading leaves the last project type selected, because validateFeatures selects each one
	    // in turn.
	    if (m_currentProjectType == null)
	    {
	        throw new ConfigDatabaseException(Messages.NO_PROJECT_TYPE_DEFINED_ERROR);
	    }
	    return m_currentProjectType.getExecutionEnvironments();
	}
	@Override
	public ExecutionEnvironment getExecutionEnvironment(String envName) throws ConfigDatabaseException
	{
	    if (m_currentProjectType == null)
	    {
	        throw new ConfigDatabaseException(Messages.NO_PROJECT_TYPE_DEFINED_ERROR);
	    }
	    return m_currentProjectType.getExecutionEnvironment(envName);
	}
	@Override
	public Iterable<String> getMemoryMaps() throws ConfigDatabaseException
	{
	    if (m_currentProjectType == null)
	    {
	        throw new ConfigDatabaseException(Messages.NO_PROJECT_TYPE_DEFINED_ERROR);
	    }
	    return m_currentProjectType.getMemoryMaps();
	}

	@Override
	public IMemoryMap getMemoryMap(String definition) throws ConfigDatabaseException
	{
	    if (m_currentProjectType == null)
	    {
	        throw new ConfigDatabaseException(Messages.NO_PROJECT_TYPE_DEFINED_ERROR);
	    }
	    return m_currentProjectType.getMemoryMap(definition);
	}

	@Override
	public IRegisterList getRegisterList() throws ConfigDatabaseException
	{
	    if (m_currentProjectType == null)
	    {
	        throw new ConfigDatabaseException(Messages.NO_PROJECT_TYPE_DEFINED_ERROR);
	    }
	    return m_currentProjectType.getRegisterList();
	}

	@Override
	public void setProjectType(String projectTypeName) throws ConfigDatabaseException
	{
	    if (m_projectTypeNameMap == null)
	    {
	        readProjectTypes();
	    }
	    // The map keeps insertion order, so names come back in the order the parser and the
	    // extensions added them.
	    m_currentProjectType = m_projectTypeNameMap.get(projectTypeName);
	
	    if(m_currentProjectType==null)
	    {
	        throw new ConfigDatabaseException(Messages.NO_SUCH_PROJECT_ERROR.format(projectTypeName));
	    }
	}
	
	/**
	 * Runs inside readProjectTypes after filtering, so the maps are already built and
	 * setProjectType only looks names up. As a side effect m_currentProjectType ends on the last
	 * project type, and any failure aborts the whole load.
	 */
	private void validateFeatures() throws ConfigDatabaseException
	{
        for (String project : m_projectTypeNameMap.keySet())
        {
            setProjectType (project);
            Iterable<String> envs = getExecutionEnvironments();
            for (String envName : envs)
            {
	            ExecutionEnvironment env = getExecutionEnvironment(envName);
	            // manufacturerName and the internal name must already be set by the parse, because
	            // they are passed on to each environment's check.
	            env.validateFeatures(manufacturerName, getInternalName(), project);
	        }
        }
	}
	
	@Override
	public String getProjectTypeName() throws ConfigDatabaseException
	{
	    if (m_currentProjectType == null)
	    {
	        throw new ConfigDatabaseException(Messages.NO_PROJECT_TYPE_DEFINED_ERROR);
	    }
	    return m_currentProjectType.getName();
	}
	@Override
	public String getProjectTypeDescription() throws ConfigDatabaseException
	{
	    if (m_currentProjectType == null)
	    {
	        throw new ConfigDatabaseException(Messages.NO_PROJECT_TYPE_DEFINED_ERROR);
	    }
	    return m_currentProjectType.getDescription();
	}
	@Override
	public IProjectType.ProjectTypeID getProjectTypeID() throws ConfigDatabaseException
	{
	    if (m_currentProjectType == null)
	    {
	        throw new ConfigDatabaseException(Messages.NO_PROJECT_TYPE_DEFINED_ERROR);
	    }
	    return m_currentProjectType.getTypeID();
	}
	
	private void readProjectTypes() throws ConfigDatabaseException
	{
	    // Fresh maps are created on every call, so a reload triggered elsewhere (for example by
	    // getChecksum while the checksum is still null) discards earlier results and rebuilds from
	    // the files.
	    m_projectTypeNameMap = new LinkedHashMap<String, ProjectType>();
	    m_projectTypeIdMap = new LinkedHashMap<IProjectType.ProjectTypeID, List<String>>();
	
	    try
	    {
	        readPlatform();
	
	        // Extensions are read after the main platform, so they can refer to project types the
	        // main file already defined.
	        for (File extension : coreData.getExtensionFiles())
	        {
	            readPlatformExtension(extension);
	        }
	    
	        filterProjectTypes();
	    
	        validateFeatures();
	    }
	    catch (ConfigDatabaseException e)
	    {
	        // Clearing and nulling both maps means no half-loaded state survives, and the next
	        // accessor call starts the load again from scratch.
	        m_projectTypeIdMap.clear();
	        m_projectTypeNameMap.clear();
	        m_projectTypeIdMap = null;
	        m_projectTypeNameMap = null;
	        throw e;
	    }
	}

	/**
	 * Filtering applies only when no toolkit provider asked for the unrestricted set. A project
	 * type that fails the toolkit filters is removed from the name map and its name from the ID
	 * map, which drops an ID once no name is left for it.
	 */
	private boolean filterProjectTypes() 
	{
		ProjectType proj;
        // An explicit iterator is used so entries can be removed during the loop without a
        // ConcurrentModificationException.
        for (Iterator<Map.Entry<String, ProjectType>> it = m_projectTypeNameMap
                .entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<String, ProjectType> entry = it.next();
            proj = entry.getValue();
            // Example: with filters {A} and no unrestricted provider, a project type whose
            // applyToolkitFilters rejects {A} is dropped, along with its name under its type ID.
            if (!coreData.providesUnrestrictedPlatformSet()&& !proj.applyToolkitFilters(coreData.getToolkitFilters()))
            {
                List<String> names = m_projectTypeIdMap.get(proj.getTypeID());
                names.remove(entry.getKey());
                if (names.isEmpty())
                {
                    m_projectTypeIdMap.remove(proj.getTypeID());
                }
                it.remove();
            }
        }
		// Returns true when at least one project type survives filtering.
		return !m_projectTypeNameMap.isEmpty();
		
	}

	private void readPlatform() throws ConfigDatabaseException
	{
	    IPlatformElementFactory platformBuilder = new PlatformElementFactory(this);
	    // The binary path parses the input file directly; the XML path expands XIncludes first and
	    // then feeds the same BinConfigDBHandler, so both paths build the platform through one
	    // handler.
	    if (!coreData.getUsingXML())
	    {
	        readProjectTypesUsingBinary(coreData.getInputFile(), platformBuilder);
	    }
	    else
	    {
	        readProjectTypesUsingSax(coreData.getInputFile(), platformBuilder);
	    }
	}
	
	private void readPlatformExtension(File extension) throws ConfigDatabaseException
	{
	    // Extensions are always XML and use a PlatformExtender rooted at the extension's own
	    // directory, with the shared core factory.
	    readProjectTypesUsingSax(extension, new PlatformExtender(this, extension.getParentFile(),coreFactory));
	}
	
	// private utility methods
	void readProjectTypesUsingSax(File inputFile,IPlatformElementFactory pef) throws ConfigDatabaseException
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// configure the sax parser
		spf.setXIncludeAware(false);
		spf.setNamespaceAware(true);
		spf.setValidating(false);
	
		try
		{
			Writer writer = new StringWriter();
			
			try
			{
				// first, follow the xincludes
				XIncludeFilter filter = new XIncludeFilter();
				XIncluder includer = new XIncluder(writer);
				// Included and external entities are searched across the cascaded database roots
				// in list order.
				EntityResolver r = new CascadedEntityResolver(coreData.getCascadedDBRoots() );
				SAXParser sp = spf.newSAXParser();
				filter.setParent(sp.getXMLReader());
				filter.setEntityResolver(r);
				filter.setContentHandler(includer);
				// Pass one writes the whole document, with includes expanded, into the
				// StringWriter; nothing is handed to the platform yet.
				filter.parse(inputFile.toURI().toURL().toString());
			}
			finally
			{
				// Closing a StringWriter has no effect on its buffer, so writer.toString() stays
				// valid for the second pass.
				writer.close();
			}
	
			// XInclude's done
	
			// now to parse
			BinParser.SAXAddapter saxAdapter = new BinParser.SAXAddapter(new BinConfigDBHandler(pef),coreData.getInputFile());
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(writer.toString())), saxAdapter);
		}
		catch (ParserConfigurationException e)
		{
			throw new ConfigDatabaseException(Messages.XML_PARSER_CONFIG_ERROR , e);
		}
		catch (SAXException e)
		{
			// A SAXException that wraps another exception is unwrapped, so the caller sees the
			// underlying cause rather than the SAX wrapper.
			throw new ConfigDatabaseException(Messages.SAX_PARSER_ERROR , e.getException() != null ? e.getException() : e);
		}
		catch (IOException e)
		{
			throw new ConfigDatabaseException(Messages.XML_IO_ERROR , e);
		}
	}
	
	@Override
	public String getParserLog()
	{
		// Set only by a successful binary parse; stays null when the platform was read as XML.
		return parserLog;
	}
	private String parserLog;
	private void readProjectTypesUsingBinary(File input, IPlatformElementFactory pef) throws ConfigDatabaseException 
	{
		try {
			BinParser bp = new BinParser(input);
			bp.parse(new BinConfigDBHandler(pef));
			parserLog = bp.getParserLog();
		}catch (FileNotFoundException e) {
			throw new ConfigDatabaseException(Messages.XML_IO_ERROR , e);
		} catch (IOException e) {
			throw new ConfigDatabaseException(Messages.XML_IO_ERROR , e);
		} catch (SAXException e) {
			throw new ConfigDatabaseException(Messages.SAX_PARSER_ERROR , e);
		} catch (Exception e) {
			throw new ConfigDatabaseException(Messages.SAX_PARSER_ERROR , e);
		}
		
	}

	private List<ConnectionType> mConnectionType = new ArrayList<ConnectionType>();
	private int m_hash;
	private CoreFactory coreFactory;
	private Set<String> toolkits;
	private File cachedBinaryFile;
	private String manufacturerName;
	private String taxonomyId;
	private URL image;
	/**
	 * Prefix marking a flash config path that is relative to the directory of the platform's input
	 * file.
	 */
	final static String M_CDB_PROTOCOL = "CDB://";

	// interface methods
	@Override
	public BigInteger getChecksum() throws ConfigDatabaseException
	{
	    // A null checksum triggers a full load, which is expected to set it through setChecksum.
	    if (m_checksum == null)
	    {
	        readProjectTypes();
	    }
	
	    return m_checksum;
	}
	@Override
	public List<IRegister> getRegisters() throws ConfigDatabaseException
	{
		if (m_currentProjectType == null)
	    {
	        throw new ConfigDatabaseException(Messages.NO_PROJECT_TYPE_DEFINED_ERROR);
	    }
	    // Goes through the current project type's register list, so the same no-project-type rule
	    // applies as in getRegisterList.
	    return m_currentProjectType.getRegisterList().getRegisters();
	}

	// attributes
	final static String osName = System.getProperty("os.name");
	final static String osArch = System.getProperty("os.arch");
	final static String osArchX86 = "x86";
	final static String osArchi386 = "i386";
	final static String osWin = "Windows";
	final static String osLinux = "Linux";
	final static String folderNameWin32 = "win32-pentium";
	final static String folderNameLinux = "win32-linux";

	@Override
	public void setPreferredName(String preferredName)
	{
		name = preferredName;
		
	}
	@Override
	public void setInternalName(String name)
	{
		internalName = name;
	}
	@Override
	public String getInternalName()
	{
		return internalName;
	}
	@Override
	public String getName()
	{
		return name;
	}
	@Override
	public void setChecksum(BigInteger newChecksum)
	{
	    m_checksum = newChecksum;
	}
	@Override
	public void setParserHash(int hash)
	{
	    m_hash = hash;
	}
	@Override
	public void addProjectType(String name, IProjectType pt)
	{
	    // Null or empty names, and implementations other than ProjectType, are silently ignored.
	    // Both maps must already exist, so this is only valid while readProjectTypes is running.
	    if (name == null || name.isEmpty() || (pt instanceof ProjectType == false))
	    {
	        return;
	    }
	    
	    m_projectTypeNameMap.put(name, (ProjectType) pt);
	    // Several names can share one type ID; the ID map keeps a list of names for each ID, in
	    // the order they were added.
	    List<String> names = m_projectTypeIdMap.get(pt.getTypeID());
	    if (names == null)
	    {
	        names = new ArrayList<String>();
	    }
	    names.add(name);
	    m_projectTypeIdMap.put(pt.getTypeID(), names);
	}
	@Override
	public Iterable<ConnectionType> getConnectionTypes()
	{
	    return mConnectionType;
	}
	@Override
	public IPlatform.TypeID getPlatformType()
	{
	    // Reports UNKNOWN until the parse sets a type, so callers never receive null.
	    return mPlatformType == null ? IPlatform.TypeID.UNKNOWN : mPlatformType;
	}
		
	@Override
	public void setPlatformType(IPlatform.TypeID platformType)
	{
	    mPlatformType = platformType;
	}
	@Override
	public void addConnectionType(ConnectionType connectionType)
	{
	    mConnectionType.add(connectionType);
	}
	@Override
	public IProjectType.OSAbstractionID getProjectTypeOSAbstractionID() throws ConfigDatabaseException
	{
	    if (m_currentProjectType == null)
	    {
	        throw new ConfigDatabaseException(Messages.NO_PROJECT_TYPE_DEFINED_ERROR);
	    }
	    return m_currentProjectType.getOSAbstractionId();
	}
	@Override
	public Iterable<String> getProjectTypes(IProjectType.ProjectTypeID id) throws ConfigDatabaseException
	{
	    if (m_projectTypeIdMap == null)
	    {
	        readProjectTypes();
	    }
	    // Returns null when no loaded project type has the given ID, including IDs whose names
	    // were all removed by filtering.
	    return m_projectTypeIdMap.get(id);
	}
	@Override
	public int getParserHash()
	{
	    // A load failure is swallowed and reported as 0, so this getter never throws.
	    if (m_checksum == null)
	    {
	        try
	        {
	            readProjectTypes();
	        }
	        catch (ConfigDatabaseException e)
	        {
	            return 0;
	        }
	    }
	    return m_hash;
	}
	@Override
	public void setInputFile(File inputFile,boolean usingXML)
	{
		coreData.setInputFile(inputFile,usingXML);
	}

	@Override
	public void addProjectExtension(File projectFile)
	{
		coreData.addProjectExtension(projectFile);
	}

	public void setCoreFactory(CoreFactory coreFactory)
	{
		this.coreFactory = coreFactory;
	}
	@Override
	public CoreFactory getCoreFactory()
	{
		return coreFactory;
	}

	@Override
	public Set<String> getToolkits()
	{
		return toolkits;
	}
	void setToolkits(Set<String> toolkits) {
		this.toolkits = toolkits;
	}

	void setBinaryFile(File cacheFile)
	{
		cachedBinaryFile = cacheFile;
	}

	File getInputFile()
	{
		return coreData.getInputFile();
	}


	File getBinaryFile()
	{
		return cachedBinaryFile;
	}


	void setManufacturerName(String displayName) {
		manufacturerName = displayName;
	}


	@Override
	public String getFullyQualifiedName()
	{
		// Example: manufacturer "M" and name "N" give "M - N"; an unset part is printed as "null".
		return manufacturerName+" - "+getName();
	}


	private void addSupportedToolkit(String id) {
		coreData.addToolkitFilter(id);
	}


	@Override
	public void addToolkitProvider(IToolkitProvider toolkitProvider) 
	{
        if (toolkitProvider != null)
        {
        	// Each provider overwrites the unrestricted flag, so the last provider added decides
        	// it, while toolkit IDs build up across all providers.
        	coreData.setProvidesUnrestrictedPlatformSet(toolkitProvider.providesUnrestrictedPlatformSet());
            for (String id : toolkitProvider.getToolkitIDs())
            {
                addSupportedToolkit(id);
            }
        }
	}


	@Override
	public void setTaxonomyId(String taxonomyId) {
		// An empty or missing ID is replaced by one built from "platform", the manufacturer name
		// and the internal name, so those should be set before this is called.
		if(taxonomyId==null || taxonomyId.length()==0)
		{
			taxonomyId = TaxonomyHelper.createTaxonomyUrl("platform",manufacturerName,getInternalName());
		}
		this.taxonomyId = taxonomyId;
		
	}


	@Override
	public String getTaxonomyId() {
		return taxonomyId;
	}


	@Override
	public String getDescription(String lang)
	{
		String description = descriptions.get(lang);
		// Falls back to the English description when the requested language has none; returns null
		// if English is missing too.
		if (description == null && !lang.equals("en")) {
			// Backup position for English
			description = descriptions.get("en");
		}
		return description;
	}


	public void setDescriptions(Map<String, String> descriptions) {
		this.descriptions = descriptions;
	}


	@Override
	public URL getImage() {
		return image;
	}


	@Override
	public void setImage(URL image) {
		this.image = image;
	}
	@Override
	public String getFlashConfig() 
	{
		String raw = coreData.getFlashConfig();
		if(raw!=null && raw.startsWith(M_CDB_PROTOCOL))
		{
			String truncated = raw.substring(raw.indexOf(M_CDB_PROTOCOL)+M_CDB_PROTOCOL.length());
			return new File(coreData.inputFile.getParentFile(),truncated).getAbsolutePath();
		}
		return raw;
	}
	
	void setFlashConfig(String config)
	{
		coreData.setFlashConfig(config);
	}
	@Override
	public File resolveFile(String relPath)
	{
		List<File> candidates = new ArrayList<File>();
		// Roots are tried in list order, and a null root list means no roots are tried at all.
		// Example: roots [/a, /b], core relPath "p" and argument "x.xml" try /a/p/x.xml, then
		// /b/p/x.xml.
		for (File root : coreData.cascadedRoots != null ? coreData.cascadedRoots : new ArrayList<File>())
		{
			File tryDir = new File (root, coreData.relPath);
			try
			{
				// Canonicalising can throw IOException; that root is skipped and the search goes
				// on with the next one.
				File file = new File (tryDir, relPath).getCanonicalFile();
				if (file.exists())
				{
					candidates.add(file);
					// The search stops at the first file that exists, so earlier roots take
					// precedence over later ones.
					break;
				}
			}
			catch (IOException e)
			{
				continue;
			}
		}	
		
		File resolvedFile = null;
		if (!candidates.isEmpty())
		{
			resolvedFile = candidates.get(0);
		}
		if (resolvedFile != null)
		{
			if (s_log.isDebugEnabled())
			{
				s_log.debug("Located "+ relPath + " in " + resolvedFile.getAbsolutePath());
				if (candidates.size() > 1)
				{
					s_log.debug("Multiple candidates for " + relPath + ":");
					for (File c : candidates)
					{
						s_log.debug("Candidate: "+c.getAbsolutePath());
					}
				}
			}
		}
		else
		{
			// When no root holds the file, a warning naming the path and this platform is logged
			// and null is returned.
			s_log.warn(Messages.FAILED_TO_LOCATE_FILE.format(relPath, getFullyQualifiedName()));
		}
		return resolvedFile;
	}

}
