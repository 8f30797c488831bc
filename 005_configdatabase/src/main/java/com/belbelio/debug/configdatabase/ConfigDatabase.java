/*
 * Main entry point to a platform configuration database built from local root folders and optional
 * remote database URLs. The constructor validates the compile destination and every root, then
 * builds a PlatformFactory that most query methods delegate to, and an OS extension registry. A
 * platform lookup resolves a display name to a source file, runs a first-pass parse to pick a
 * cached or no-cache loader, and attaches the current toolkit provider. The SoC map merges locally
 * parsed SoCs with chips fetched from each remote database on every call, while the core list is
 * cached after its first call.
 */
package com.belbelio.debug.configdatabase;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IConfigDatabase;
import com.belbelio.debug.configdatabase.interfaces.ICoreDefinition;
import com.belbelio.debug.configdatabase.interfaces.IOSExtension;
import com.belbelio.debug.configdatabase.interfaces.IPlatform;
import com.belbelio.debug.configdatabase.interfaces.ISoC;
import com.belbelio.debug.configdatabase.interfaces.IToolkitProvider;
import com.belbelio.debug.configdatabase.internal.OSExtensionRegistry;
import com.belbelio.debug.configdatabase.internal.PlatformFactory;
import com.belbelio.debug.configdatabase.internal.parser.PlatformPhase1Parser;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoteConfigDatabaseException;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoteDBAPI;
import com.belbelio.debug.configdatabase.internal.remote.api.RemotePlatform;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoteVendor;
import com.belbelio.debug.configdatabase.internal.socparser.SoCParserFacade;
import com.belbelio.util.Tuple;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigDatabase implements IConfigDatabase
{

    @Override
    public String getDefaultPlatformName() throws ConfigDatabaseException
    {
        return platformFactory.getDefaultPlatformName();
    }

    // Returns the "Boards" folder inside the compile destination (the given compile directory, or the root path if
    // none is given). Fails if the nearest existing ancestor is not a directory or the destination is not writable.

    private File createCompileDir(File rootPath, File compileDir) throws ConfigDatabaseException
    {
        // The constructor passes a null root only together with a non-null compile directory, so
        // this fallback never yields null.
        if (compileDir == null)
        {
            compileDir = rootPath;
        }

        File testFile = compileDir.getAbsoluteFile();

        // Walks up from the absolute path until some path exists. For example, /db/out/new with
        // only /db present tests /db, so a destination that does not exist yet is accepted when
        // its nearest existing ancestor is a directory.
        while (testFile != null && testFile.exists() == false)
        {
            testFile = testFile.getParentFile();
        }

        if (testFile == null || testFile.isDirectory() == false)
        {

            throw new ConfigDatabaseException(
                    Messages.DESTINATION_DIRECTORY_INVALID.format(compileDir.getAbsolutePath()));
        }

        // File.canWrite is false for a path that does not exist, so the nearest existing ancestor
        // is tested instead of the destination itself.
        if (testFile.canWrite() == false)
        {
            throw new ConfigDatabaseException(Messages.DESTINATION_DIRECTORY_RO.format(compileDir.getAbsolutePath()));
        }

        // Only the path is built here and no directory is created.
        return new File(compileDir, "Boards");

    }

    /**
     * Loads and caches platform data, and most query methods below simply delegate to it.
     */
    PlatformFactory platformFactory;

    /**
     * Filled on the first getAllKnownCores call and never reset, so cores are read from the
     * factory only once per instance.
     */
    private List<ICoreDefinition> coreList = null;

    /**
     * Null until setToolkitProvider is called; getPlatform attaches it to each platform it
     * returns.
     */
    private IToolkitProvider toolkitProvider;

    /**
     * Holds the list exactly as passed in; it is exposed read-only through getFileSystemRoots.
     */
    private final List<File> rootPaths;
    private List<URL> remoteDBs;

    public ConfigDatabase(String root) throws ConfigDatabaseException
    {
        this(new File(root), null);
    }

    public ConfigDatabase(File rootDir, File compileDir) throws ConfigDatabaseException
    {
        // With a single root and no compile directory, compiled boards go under that root, e.g.
        // /db gives /db/Boards.
        this(null, Collections.singletonList(rootDir), compileDir);
    }

    public ConfigDatabase(List<URL> remoteDBs, File[] roots, File compileDir) throws ConfigDatabaseException
    {
        // Arrays.asList wraps the caller's array without copying it, so later writes to that array
        // show through getFileSystemRoots.
        this(remoteDBs, Arrays.asList(roots), compileDir);
    }

    /**
     * Create new ConfigDatabase instance. This is the main to initialize DS database.
     *
     * @param remoteDBs the remote database locations, may be null
     * @param roots the database roots the first root in list will be used for compilation destination folder if one
     * is not provided
     * @param compileDir the location for the compiled xml
     */
    public ConfigDatabase(List<URL> remoteDBs, List<File> roots, File compileDir) throws ConfigDatabaseException
    {
        // The destination is worked out before the roots are checked. With no roots, a compile
        // directory must be given or construction fails.
        File compiledBoardDir = null;
        if (roots.size() > 0)
        {
            compiledBoardDir = createCompileDir(roots.get(0), compileDir);
        }
        else if (compileDir == null)
        {
            throw new ConfigDatabaseException(Messages.UNABLE_CALC_COMPILE_DIR);
        }
        else
        {
            compiledBoardDir = createCompileDir(null, compileDir);
        }

        // Each root must be a readable directory containing at least one known database folder,
        // otherwise an exception ends construction.
        for (File root : roots)
        {
            ConfigDBHelper.checkDBRoot(root);
        }

        this.rootPaths = roots;
        this.platformFactory = new PlatformFactory(remoteDBs, this.rootPaths, compiledBoardDir, false, this);
        // May be null; getSocs skips the remote pass in that case.
        this.remoteDBs = remoteDBs;
        osExtensionRegistry = new OSExtensionRegistry(roots);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.configdatabase.IConfigDatabase#getPlatformNames()
     */
    @Override
    public Iterable<String> getPlatformNames() throws ConfigDatabaseException
    {
        return platformFactory.getPlatformNames();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.debug.configdatabase.IConfigDatabase#getManufacturers()
     */
    @Override
    public Collection<String> getManufacturers() throws ConfigDatabaseException
    {
        return platformFactory.getManufacturers();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.configdatabase.IConfigDatabase#getPlatformNames(java.lang.String)
     */
    @Override
    public Collection<String> getPlatformDisplayNames(String manufacturerName) throws ConfigDatabaseException
    {
        return platformFactory.getPlatformNames(manufacturerName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.configdatabase.IConfigDatabase#getPlatformName(java.lang.String, java.lang.String)
     */
    @Override
    public String getPlatformName(String manufacturerName, String platformDisplayName) throws ConfigDatabaseException
    {
        return platformFactory.getPlatformName(manufacturerName, platformDisplayName);
    }

    IPlatform getPlatformByName(String name) throws ConfigDatabaseException
    {
        return this.platformFactory.getPlatformByName(name);
    }

    /**
     * Goes to the factory's no-cache lookup; getPlatformData uses it when v.ta is positive.
     */
    IPlatform getPlatformByNameUsingSax(String name) throws ConfigDatabaseException
    {
        return this.platformFactory.getPlatformByNameUsingNoCache(name);
    }

    private String getInternalName(String platformDisplayName) throws ConfigDatabaseException
    {
        return this.platformFactory.getInternalName(platformDisplayName);
    }

    @Override
    public String getParserLog()
    {
        return platformFactory.getParserLog();
    }

    File getSourceFileForPlatform(String platformDisplayName) throws ConfigDatabaseException
    {
        if (platformDisplayName == null)
        {
            throw new ConfigDatabaseException(Messages.PLATFORM_NOT_FOUND_IN_DB.format("null"));
        }
        // Clearing the log first means getParserLog afterwards shows only messages produced from
        // this lookup onward.
        this.platformFactory.clearParserLog();
        String internalName = getInternalName(platformDisplayName);

        return this.platformFactory.getPlatformDataFile(internalName);
    }

    @Override
    public IPlatform getPlatform(String platformDisplayName) throws ConfigDatabaseException
    {
        // Every non-null platform returned here gets the current toolkit provider, which may still
        // be null.
        IPlatform p = getPlatformData(platformDisplayName);

        if (p != null)
        {
            p.addToolkitProvider(toolkitProvider);
        }

        return p;
    }

    /**
     * Read definition of platform. Read it using either DOM or SAX reader.
     *
     * @return the data for the platform
     */
    private IPlatform getPlatformData(String platformDisplayName) throws ConfigDatabaseException
    {
        File inputFile;

        inputFile = getSourceFileForPlatform(platformDisplayName);

        // A null file sends the name straight to the factory's cached lookup, with no first-pass
        // parse.
        if (inputFile == null)
        {
            return this.platformFactory.getPlatformByName(platformDisplayName);
        }

        // This first pass only supplies the document version and type, which choose the loader
        // below.
        PlatformPhase1Parser sp = new PlatformPhase1Parser(inputFile);

        sp.parse();

        Tuple<Integer, Integer> v = sp.getDocumentVersion();

        // A positive v.ta selects the no-cache loader and any other value selects the cached one.
        // Platform extension documents are rejected on both paths.
        if (v.ta > 0)
        {
            if (sp.getDocumentType() == PlatformPhase1Parser.DocumentType.PLATFORM_EXTENSION)
            {
                throw new ConfigDatabaseException(
                        com.belbelio.debug.configdatabase.internal.parser.Messages.PLATFORM_EXTENSIONS_NOT_SUPPORTED);
            }
            return getPlatformByNameUsingSax(platformDisplayName);
        }
        else
        {
            if (sp.getDocumentType() == PlatformPhase1Parser.DocumentType.PLATFORM_EXTENSION)
            {
                throw new ConfigDatabaseException(
                        com.belbelio.debug.configdatabase.internal.parser.Messages.PLATFORM_EXTENSIONS_NOT_SUPPORTED);
            }
            return getPlatformByName(platformDisplayName);
        }

    }

    @Override
    public List<File> getFileSystemRoots()
    {
        // The wrapper blocks writes by callers but still reflects the list given to the
        // constructor.
        return Collections.unmodifiableList(rootPaths);
    }

    public void resetParserLog()
    {
        this.platformFactory.clearParserLog();
    }

    @Override
    public List<ICoreDefinition> getAllKnownCores()
    {
        if (coreList == null)
        {
            Collection<ICoreDefinition> tmp = this.platformFactory.getCores();

            // The snapshot is a fixed-size list shared by all callers. Elements can be replaced,
            // but adding or removing them fails.
            coreList = Arrays.asList(tmp.toArray(new ICoreDefinition[tmp.size()]));
        }

        return coreList;
    }

    @Override
    public String getManufactureDisplayName(String manufactureReference)
    {
        return platformFactory.getManufactureDisplayName(manufactureReference);
    }

    @Override
    public Set<String> getSoCs() throws ConfigDatabaseException
    {
        // Builds the whole local and remote map just to return its names, so each call repeats
        // every remote request.
        Map<String, ISoC> s = getSocs();
        return s.keySet();
    }

    private Map<String, ISoC> getSocs() throws RemoteConfigDatabaseException
    {
        // Local SoCs go in first, so a remote chip with the same name replaces the local one, and
        // later URLs replace earlier ones.
        Map<String, ISoC> socs = SoCParserFacade.readSoCsFromDatabases(platformFactory.getFileSystemRoots());
        if (socs == null)
        {
            socs = new HashMap<String, ISoC>();
        }

        // Add remote
        if (this.remoteDBs != null)
        {
            for (URL url : this.remoteDBs)
            {
                RemoteDBAPI api = new RemoteDBAPI(url);
                // Get manufactures
                RemoteVendor[] v = api.getVendorService().list();
                for (RemoteVendor rVendor : v)
                {
                    // get platforms
                    RemotePlatform[] platforms = api.getTaxonomyService().listPlatforms(rVendor.getUrlPart());
                    for (RemotePlatform platform : platforms)
                    {
                        for (String comp : platform.getComponents())
                        {
                            // Only component paths starting with /chip are fetched as SoCs, and a
                            // chip that comes back null is skipped.
                            if (comp.startsWith("/chip"))
                            {
                                // load SoC
                                ISoC soc = api.getTaxonomyService().getChip(comp);
                                if (soc != null)
                                {
                                    socs.put(soc.getName(), soc);
                                }
                            }
                        }
                    }
                }
            }
        }
        return socs;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.configdatabase.interfaces.IConfigDatabase#getSoC(java.lang.String)
     */
    @Override
    public ISoC getSoC(String id) throws RemoteConfigDatabaseException
    {
        // Rebuilds the full map for a single lookup; an unknown id returns null.
        Map<String, ISoC> sl = getSocs();
        return sl.get(id);
    }

    @Override
    public void setToolkitProvider(IToolkitProvider tp) throws ConfigDatabaseException
    {
        // The factory is updated first, so if it throws, the previous provider stays in place for
        // getPlatform.
        platformFactory.setToolkitProvider(tp);
        toolkitProvider = tp;
    }

    public IToolkitProvider getToolkitProvider()
    {
        return toolkitProvider;
    }

    @Override
    public List<File> getFlashFolders()
    {
        return platformFactory.getFlashFolders();
    }

    /**
     * Built from the constructor's local roots only; remote databases take no part in OS extension
     * lookups.
     */
    private final OSExtensionRegistry osExtensionRegistry;

    @Override
    public List<IOSExtension> getOSExtensions() throws ConfigDatabaseException
    {
        return osExtensionRegistry.listOSExtensions();
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.configdatabase.interfaces.IConfigDatabase#getOSExtension(java.lang.String)
     */
    @Override
    public IOSExtension getOSExtension(String id) throws ConfigDatabaseException
    {
        return osExtensionRegistry.getOSExtension(id);
    }

}
