/*
 * Builds and caches an index of board platforms, grouped by manufacturer, from the "Boards" folder
 * under each file-system root and from remote databases, and compiles a platform's XML into a
 * binary file when it is requested. Every public lookup first calls mapPlatforms if the
 * manufacturer map is empty. mapPlatforms runs its passes in a fixed order: read local platforms,
 * read remote platforms, apply extension files, apply boards.xml display names, then drop
 * manufacturers with no platforms. getPlatformByName then resolves a display name to an internal
 * name, finds its source file, and compiles it into the cached binary path set during mapping.
 * Parser output from the last compile is kept for getParserLog.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IConfigDatabase;
import com.belbelio.debug.configdatabase.interfaces.ICoreDefinition;
import com.belbelio.debug.configdatabase.interfaces.IPlatform;
import com.belbelio.debug.configdatabase.interfaces.IToolkitProvider;
import com.belbelio.debug.configdatabase.internal.coreparser.CoreFactory;
import com.belbelio.debug.configdatabase.internal.parser.BinParser;
import com.belbelio.debug.configdatabase.internal.parser.PlatformPhase1Parser;
import com.belbelio.debug.configdatabase.internal.remote.RemotePlatformFactory;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoteConfigDatabaseException;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.text.IFormattedMessage;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * 
 * Internal API for accessing platform information.
 * 
 */
public class PlatformFactory {
	

	private final static Log log = LogFactory.getLog(PlatformFactory.class);

	private final static String PLATFORM_DELIM = " - "; //$NON-NLS-1$

	private final static String PLATFORM_FILENAME = "project_types.xml"; //$NON-NLS-1$

	private final static String PREINCLUDED_PLATFORM_FILENAME = "platform.xml"; //$NON-NLS-1$

	private final static String COMPILED_PLATFORM_FILENAME = "platform.xml.bin"; //$NON-NLS-1$

	/**
	 * A reversed copy of the constructor's root list, so the last root given is scanned first; the
	 * platform from the first root scanned wins over later ones with the same name.
	 */
	private final ArrayList<File> mFsRootDirectories;
	
	private RemotePlatformFactory remotePlatformFactory;
	
	/**
	 * Manufacturer directory name to Manufacturer; all lookups go through this map, and its being
	 * empty is the trigger for a full rescan.
	 */
	private ManufacturerMap<String, Manufacturer> manufacturers = new ManufacturerMap<String, Manufacturer>();

	/**
	 * Set only from a boards.xml that names a default; left null otherwise.
	 */
	private String defaultPlatformName;
	
	/**
	 * Text returned by the last BinParser.compile call; cleared before each compile, so it stays
	 * null if that compile throws.
	 */
	private String platformParserLog;

	private boolean validating;

	/**
	 * Compiled binaries go under binRootDir/manufacturer/board/platform.xml.bin; when this is
	 * null, readPlatforms registers no local platforms at all.
	 */
	private File binaryCacheRootDir;
	
	private CoreFactory coreFactory;

	public PlatformFactory(List<URL> remoteDbs, List<File> rootDirs, File binRootDir, boolean validateXML, IConfigDatabase configDatabase) throws ConfigDatabaseException {
		this.validating = validateXML;
		mFsRootDirectories = new ArrayList<File>(rootDirs);
		// Reversing here is what gives the last root in rootDirs priority, because readPlatforms
		// skips names that are already registered.
		Collections.reverse(mFsRootDirectories);
		this.binaryCacheRootDir = binRootDir;
		// CoreFactory gets the original, unreversed list.
		this.coreFactory = new CoreFactory(rootDirs);
		this.remotePlatformFactory = new RemotePlatformFactory();
		remotePlatformFactory.setURLs(remoteDbs);
	}

	/**
	 * Lets applyExtensions report an extension with no base platform; mapPlatforms catches it
	 * separately from its catch-all, so the error stops the scan instead of being skipped.
	 */
	private static class GetPastCatchAllException extends Exception {

		IFormattedMessage message;
		
		public GetPastCatchAllException(IFormattedMessage message) {
			this.message=message;
		}
		
	}
	
	private void mapPlatforms() throws ConfigDatabaseException {

		// Clears first so a rescan starts from nothing.
		manufacturers.clear();
		
		for (File root : mFsRootDirectories) {
			File boardsDir = new File(root, "Boards"); //$NON-NLS-1$
			try {
				readPlatforms(boardsDir, binaryCacheRootDir);
			} catch (Exception e) {
				// Any failure while reading one root, even an I/O or parse error, skips the rest
				// of that root and moves on to the next.
				continue;
			}
		}
		
		if(remotePlatformFactory.getURLs() != null)
			for(URL url : remotePlatformFactory.getURLs()) {
				// Remote platforms are added after all local ones and before the extension pass,
				// so extensions and display names can act on them too.
				remotePlatformFactory.readPlatforms(manufacturers, url, binaryCacheRootDir);
			}

		// A second pass over the roots, because an extension in one root may target a base
		// platform that was read from another root.
		for (File root : mFsRootDirectories) {
			File boardsDir = new File(root, "Boards"); //$NON-NLS-1$
			try {
				applyExtensions(boardsDir);
				parsePreferredPlatformNames(boardsDir);
			}
			catch (GetPastCatchAllException e) {
				throw new ConfigDatabaseException(e.message);
			}
			catch (Exception e) {
				continue;
			}
		}

		// Pruning runs last, so a manufacturer that only had extensions or failed entries does not
		// appear in the results.
		pruneEmptyManufacturers();
	}

	private void pruneEmptyManufacturers() {
		Set<String> manufacturersToDelete = new HashSet<String>();
		for (Map.Entry<String, Manufacturer> manufacturerEntry : this.manufacturers.entrySet()) {
			if (manufacturerEntry.getValue().getAllUnfilteredPlatforms().isEmpty()) {
				manufacturersToDelete.add(manufacturerEntry.getKey());
			}
		}
		for (String fitToDie : manufacturersToDelete) {
			this.manufacturers.remove(fitToDie);
		}
	}

	/**
	 * Creates binDir/manufacturer/board if needed; an existing directory is reused, and mkdirs
	 * failing raises an error.
	 */
	private static File createBinDirHierarchy(File binDir, String manufacturer, String board) throws ConfigDatabaseException {
		File boardBinDir = new File(binDir, manufacturer);
		boardBinDir = new File(boardBinDir, board);
		if (!boardBinDir.exists() && !boardBinDir.mkdirs()){
			throw new ConfigDatabaseException(Messages.UNABLE_TO_CREATE_COMPILED_DB_FOLDER.format(boardBinDir.getAbsolutePath()));
		}
		return boardBinDir;
	}
	
	/**
	 * Registers one Platform for each non-extension platform directory under
	 * boardsDir/manufacturer/board that holds a project file. Nothing is compiled here; only the
	 * target binary path is recorded.
	 */
	private void readPlatforms(File boardsDir, File cacheDir) throws ConfigDatabaseException {

		File[] manufacturerDirs = boardsDir.listFiles();

		if (manufacturerDirs == null) {
			return;
		}

		for (File manufacturerDir : manufacturerDirs) {
			File[] platformDirectories = manufacturerDir.listFiles();

			if (platformDirectories == null) {
				continue;
			}

			Manufacturer currentManufacturer = manufacturers.get(manufacturerDir.getName());
			if (currentManufacturer == null) {
				currentManufacturer = new Manufacturer(manufacturerDir.getName());
				// A manufacturer directory is registered even if none of its platforms qualify;
				// pruneEmptyManufacturers removes it later.
				manufacturers.put(manufacturerDir.getName(), currentManufacturer);
			}

			for (File platformDir : platformDirectories) {
				File projectFile = findPlatformFile(platformDir);

				if (projectFile.exists()) {
					PlatformPhase1Parser parser = new PlatformPhase1Parser(projectFile);
					parser.parse();
					String platformName = platformDir.getName();
					// Extensions are left to applyExtensions. A name that an earlier root already
					// registered is skipped, so the first root scanned keeps it.
					if (!parser.isExtension() && cacheDir!=null && !currentManufacturer.containsPlatform(platformName)) {

						File boardCacheDir = createBinDirHierarchy(cacheDir, manufacturerDir.getName(), platformName);
						File cacheFile = new File(boardCacheDir, COMPILED_PLATFORM_FILENAME);
						// Path relative to the root, for example Boards/VendorA/Board1, paired
						// with the root directory in the Platform constructor.
						String relPath = boardsDir.getName() + File.separator + manufacturerDir.getName() + File.separator + platformDir.getName();
						Platform platform = new Platform(projectFile, relPath, boardsDir.getParentFile(), mFsRootDirectories, true);
						platform.setCoreFactory(coreFactory);
						platform.setToolkits(parser.getToolkits());
						platform.setFlashConfig(parser.getFlashConfig());
						
						platform.setBinaryFile(cacheFile);
						// Preferred name starts as the directory name and may be replaced later
						// from boards.xml.
						platform.setPreferredName(platformName);
						platform.setInternalName(platformName);
						platform.setManufacturerName(currentManufacturer.getDisplayName());
						platform.setTaxonomyId(parser.getTaxonomyId());
						platform.setDescriptions(parser.getDescriptions());
						platform.setImage(parser.getImage());
						
						currentManufacturer.addPlatform(platform);
					}
				}
			}
		}
	}

	/**
	 * Prefers project_types.xml and falls back to platform.xml; the returned file may not exist,
	 * so callers check exists().
	 */
	File findPlatformFile(File platformDir) {
		File possibleProjectFile = new File(platformDir, PlatformFactory.PLATFORM_FILENAME);
		if (!possibleProjectFile.exists()) {
			possibleProjectFile = new File(platformDir, PlatformFactory.PREINCLUDED_PLATFORM_FILENAME);
		}
		return possibleProjectFile;
	}

	/**
	 * For example ("VendorA", "Board1") gives "VendorA - Board1"; getInternalName and
	 * getPlatformFromFullyQualifiedName split on this same delimiter.
	 */
	public static String makePlatformLongName(String manufacturer, String platform) {
		return manufacturer + PlatformFactory.PLATFORM_DELIM + platform;
	}
	
	/**
	 * Attaches every extension project file to the platform of the same directory name under the
	 * same manufacturer. It relies on readPlatforms and the remote pass having already filled the
	 * map.
	 */
	private void applyExtensions(File boardsDir) throws ConfigDatabaseException, GetPastCatchAllException {
		
		File[] manufacturerDirectories = boardsDir.listFiles();
		
		if (manufacturerDirectories == null) {
			return;
		}
		
		for (File manufacturerDirectory : manufacturerDirectories) {
			File[] platformDirectories = manufacturerDirectory.listFiles();
			
			if (platformDirectories == null) {
				continue;
			}
			
			Manufacturer currentManufacturer = this.manufacturers.get(manufacturerDirectory.getName());
			
			for (File platformDir : platformDirectories) {
				File projectFile = findPlatformFile(platformDir);
				
				if (projectFile.exists()) {
					PlatformPhase1Parser parser = new PlatformPhase1Parser(projectFile);
					parser.parse();
					
					if (parser.isExtension()) {
						
						String key = platformDir.getName();
						if(!currentManufacturer.containsPlatform(key)) {
							throw new GetPastCatchAllException(Messages.PLATFORM_NOT_FOUND_IN_DB.format(key));
						}
						((Platform)currentManufacturer.getPlatform(key)).addProjectExtension(projectFile);
					}			
				}
			}
		}
	}
	
	/**
	 * Reads boardsDir/boards.xml, if present, for the default platform and for display names of
	 * manufacturers and platforms.
	 */
	private void parsePreferredPlatformNames(File boardsDir) throws ParserConfigurationException, SAXException, IOException {

		File boardsFile = new File(boardsDir, "boards.xml"); //$NON-NLS-1$
		
		if (boardsFile.exists()) {

			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Do not resolve external entities or DTDs referenced by the file
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			SAXParser parser = spf.newSAXParser();
			BoardsXmlHandler handler = new BoardsXmlHandler();

			parser.parse(boardsFile, handler);
			if(handler.getDefaultProjectKey() != null) {
				// Roots are visited in reversed order and each default overwrites the last, so a
				// default in the first root passed to the constructor is the one kept.
				this.defaultPlatformName = handler.getDefaultProjectKey();
			}
			
			List<BoardsXmlHandler.Manufacturer> manMods = handler.getManufacturers();

			for (BoardsXmlHandler.Manufacturer modifications : manMods) {
				Manufacturer currentManufacturer = this.manufacturers.get(modifications.getName());
				if (currentManufacturer == null) {
					// Really shouldn't happen. The manufacturer should have
					// already been read
					continue;
				}
				currentManufacturer.setDisplayName(modifications.getDisplayName());
				// Only the display name is added as an alias; the map stays keyed by the directory
				// name.
				this.manufacturers.addAlias(modifications.getName(), modifications.getDisplayName());
				List<BoardsXmlHandler.XmlHandlerPlatform> platformMods = modifications.getPlatforms();

				for (BoardsXmlHandler.XmlHandlerPlatform platformMod : platformMods) {
					// Unfiltered lookup, so a platform hidden by toolkit filtering still gets its
					// display name.
					IPlatform p = currentManufacturer.getPlatformUnfiltered(platformMod.getName());
					if (p != null) {
						p.setPreferredName(platformMod.getDisplayName());
						currentManufacturer.addPlatformAlias(platformMod.getName(), platformMod.getDisplayName());
					}
				}
			}

		}

	}

	/**
	 * Returns "manufacturer display name - platform" for every platform that getPlatforms returns,
	 * in no set order.
	 */
	public Set<String> getPlatformNames() throws ConfigDatabaseException {
		
		if(manufacturers.isEmpty()) {
			mapPlatforms();
		}

		Set<String> fullyQualifiedPlatformNames = new HashSet<String>();
		for(Map.Entry<String,Manufacturer> manufacturerEntry : manufacturers.entrySet()) {
			for(String platform : manufacturerEntry.getValue().getPlatforms()) {
				fullyQualifiedPlatformNames.add(PlatformFactory.makePlatformLongName(manufacturerEntry.getValue().getDisplayName(), platform));
			}
		}

		return fullyQualifiedPlatformNames;
	}

	public Collection<String> getPlatformNames(String manufacturerName) throws ConfigDatabaseException {
		
		if(manufacturers.isEmpty()) {
			mapPlatforms();
		}

		Manufacturer man = manufacturers.get(manufacturerName);
		if (man != null) {
			return man.getPlatforms();
		}
		// An unknown manufacturer gives an empty set, not an error.
		return Collections.emptySet();
	}
	
	public Collection<String> getManufacturers() throws ConfigDatabaseException {
		
		if(manufacturers.isEmpty()) {
			mapPlatforms();
		}

		Set<String> filteredMans = new HashSet<String>();
		
		for (Map.Entry<String, Manufacturer> entry : manufacturers.entrySet()) {
			// Hides manufacturers whose filtered platform list is empty, although they are still
			// held in the map.
			if (!entry.getValue().getPlatforms().isEmpty()) {
				filteredMans.add(entry.getKey());
			}
		}
		return filteredMans;
	}

	/**
	 * Looks the platform up by its display name and returns "manufacturer - platform name" built
	 * from the name the platform reports.
	 */
	public String getPlatformName(String manufacturerName, String platformDisplayName) throws ConfigDatabaseException {
		
		if(manufacturers.isEmpty()) {
			mapPlatforms();
		}

		if (manufacturers.containsKey(manufacturerName)) {
			IPlatform p = manufacturers.get(manufacturerName).getPlatform(platformDisplayName);
			if (p != null) {
				return PlatformFactory.makePlatformLongName(manufacturerName, p.getName());
			}
		}
		throw new ConfigDatabaseException(Messages.PLATFORM_NOT_FOUND_IN_DB.format("null")); //$NON-NLS-1$
	}


	/**
	 * Turns "manufacturer - display name" into "manufacturer - internal name". For example
	 * "VendorA - Fast Board" splits into two parts; a name with no delimiter, or with it twice,
	 * gives a part count other than 2 and an exception.
	 */
	public String getInternalName(String name) throws ConfigDatabaseException {

		if (manufacturers.isEmpty()) {
			mapPlatforms();
		}

		String[] nameComponents = name.split(PlatformFactory.PLATFORM_DELIM);
		IPlatform p = null;
		
		if (nameComponents.length == 2 && manufacturers.containsKey(nameComponents[0])) {
			Manufacturer manufacturer = manufacturers.get(nameComponents[0]);
			p = manufacturer.getPlatform(nameComponents[1]);
		}
		
		if (p != null) {
			return PlatformFactory.makePlatformLongName(nameComponents[0], p.getInternalName());
		}
		throw new ConfigDatabaseException(Messages.PLATFORM_NOT_FOUND_IN_DB.format(name));
	}

	/**
	 * Returns the local XML source of a platform, or null when the platform is not a local
	 * Platform, such as a remote one; getPlatformByName takes null to mean the remote factory
	 * should be asked.
	 */
	public File getPlatformDataFile(String internalName) throws ConfigDatabaseException {

		if (manufacturers.isEmpty()) {
			mapPlatforms();
		}

		IPlatform p = getPlatformFromFullyQualifiedName(internalName);
		if (p instanceof Platform) {
			File sourceFile = ((Platform)p).getInputFile();
			
			if (sourceFile == null || this.getBinaryFileName(internalName) == null) {
				throw new ConfigDatabaseException(Messages.PLATFORM_NOT_FOUND_IN_DB.format(internalName));
			}
			
			if (!sourceFile.exists()) {
				throw new ConfigDatabaseException(Messages.DATABASE_MISSING_ERROR.format(sourceFile.getPath()));
			}
			return sourceFile;
		}
		return null;
	}
	
	private IPlatform getPlatformFromFullyQualifiedName(String fqn) throws ConfigDatabaseException {
		
		// Unlike getInternalName, this expects the delimiter to be present and uses unfiltered
		// lookup, so it also finds platforms removed by toolkit filters.
		String[] nameComponents = fqn.split(PlatformFactory.PLATFORM_DELIM);
		
		if (manufacturers.containsKey(nameComponents[0])) {
			return manufacturers.get(nameComponents[0]).getPlatformUnfiltered(nameComponents[1]);
		}
		throw new ConfigDatabaseException(Messages.PLATFORM_NOT_FOUND_IN_DB.format(fqn));
	}
	
	public String getDefaultPlatformName() throws ConfigDatabaseException {

		if (manufacturers.isEmpty()) {
			mapPlatforms();
		}
		return this.defaultPlatformName;
	}

	private File getBinaryFileName(String name) throws ConfigDatabaseException {
		
		if (manufacturers.isEmpty()) {
			mapPlatforms();
		}
		
		IPlatform platform = getPlatformFromFullyQualifiedName(name);
		if (platform instanceof Platform) {			
			return ((Platform) platform).getBinaryFile();
		}
		
		return null;
	}

	/**
	 * Returns the internal list itself, in reversed order, which is also what BinParser.compile
	 * receives.
	 */
	public List<File> getFileSystemRoots() {
		return this.mFsRootDirectories;
	}

	/**
	 * Resolves the platform like getPlatformByName but never compiles; a platform.xml source is
	 * rejected, since it can only be used by compiling it.
	 */
	public IPlatform getPlatformByNameUsingNoCache(String name) throws ConfigDatabaseException {
		
		if (name == null) {
			throw new ConfigDatabaseException(Messages.PLATFORM_NOT_FOUND_IN_DB.format("null")); //$NON-NLS-1$
		}
		
		String internalName = getInternalName(name);
		
		// Throws if the platform's source file has gone missing from disk.
		File inputFile = getPlatformDataFile(internalName);
		
		if(inputFile != null && inputFile.getName().equals(PlatformFactory.PREINCLUDED_PLATFORM_FILENAME)) {
			throw new ConfigDatabaseException(Messages.PRE_INCLUDED_PLATFORMS_NOT_SUPPORTED);
		}
				
		return getPlatformFromFullyQualifiedName(name);
	}

	/**
	 * Resolves a display name to an internal one, then picks a route by source file: none means
	 * the remote factory, platform.xml is compiled without preprocessing, and any other source is
	 * compiled with preprocessing. The source is recompiled on every call.
	 */
	public IPlatform getPlatformByName(String name) throws ConfigDatabaseException {
		
		if (name == null) {
			throw new ConfigDatabaseException(Messages.PLATFORM_NOT_FOUND_IN_DB.format("null")); //$NON-NLS-1$
		}
		
		String internalName = getInternalName(name);
		
		File inputFile = getPlatformDataFile(internalName);

		if(inputFile == null) {
			return remotePlatformFactory.getPlatformByName(name);			
		}

		IPlatform platform = null;
		if(inputFile.getName().equals(PlatformFactory.PREINCLUDED_PLATFORM_FILENAME)) {
			platform = getPreIncludedPlatformByName(internalName, inputFile);
		}
		else {
			platform = getPlatformByNameAndProcess(internalName, inputFile);
		}
		return platform;
	}

	/**
	 * Deletes any existing binary, so both compile routes always start from a missing output file.
	 */
	private boolean binaryFileIsGood(File xmlFile, File cacheFile) throws ConfigDatabaseException {
		// An existing compiled file is always discarded, so the platform is recompiled
		if (cacheFile.exists() && !cacheFile.delete()) {
			throw new ConfigDatabaseException(Messages.FAILED_TO_DELETE_COMPILED_DB.format(cacheFile.getAbsolutePath()));
		}
		return false;
	}

	/**
	 * Pre-included platforms are compiled without preprocessing.
	 */
	private IPlatform getPreIncludedPlatformByName(String platformName, File inputFile) throws ConfigDatabaseException {
		File binaryFile = getBinaryFileName(platformName);
		if (!binaryFileIsGood(inputFile, binaryFile)) {
			compileDatabase(inputFile, binaryFile, false);
		}
		return getPlatformFromFullyQualifiedName(platformName);
	}


	/**
	 * The old binary is deleted first; otherwise the exists() check in compileDatabase would pass
	 * on a stale file even if compilation wrote nothing.
	 */
	private IPlatform getPlatformByNameAndProcess(String platformName, File inputFile) throws ConfigDatabaseException {
		
		final File binaryFile = getBinaryFileName(platformName);
		
		if (binaryFile.exists() && !binaryFile.delete()){
			throw new ConfigDatabaseException(Messages.FAILED_TO_DELETE_COMPILED_DB.format(binaryFile.getAbsolutePath()));
		}

		compileDatabase(inputFile, binaryFile, true);
		return getPlatformFromFullyQualifiedName(platformName);
	}

	/**
	 * Any Throwable from BinParser, errors included, is wrapped in a ConfigDatabaseException.
	 * Success also requires that the output file now exists.
	 */
	private void compileDatabase(File input, File output, boolean preprocess) throws ConfigDatabaseException {

		clearParserLog();
		
		try {
			platformParserLog = BinParser.compile(input, output.getAbsolutePath(), preprocess, validating, getFileSystemRoots());
		} catch (Throwable e) {
			throw new ConfigDatabaseException(Messages.DATABASE_COMPILATION_ERROR.format(output.getAbsolutePath()), e);
		}

		if (!output.exists()) {
			throw new ConfigDatabaseException(Messages.DATABASE_WRITE_ERROR.format(output.getAbsolutePath()));
		}		
	}

	public String getParserLog() {
		return platformParserLog;
	}

	public void clearParserLog() {
		this.platformParserLog=null;
	}

	/**
	 * Merges local and remote cores into one set; if the remote fetch fails it is logged and only
	 * the local cores come back.
	 */
	public Collection<ICoreDefinition> getCores() {
		Collection<ICoreDefinition> cores = new HashSet<>();

		cores.addAll(this.coreFactory.getCores());

		try {
			cores.addAll(this.remotePlatformFactory.getCores());
		} catch (RemoteConfigDatabaseException e) {
			log.error(e);
		}
		return cores;
	}
	
	/**
	 * Does not trigger mapping, so it returns null until another call has loaded the map. An empty
	 * or null display name falls back to the key.
	 */
	public String getManufactureDisplayName(String manufacturerName) {		
		Manufacturer manufacturer = manufacturers.get(manufacturerName);
		
		if (manufacturer == null) {
			return null;
		}

		String displayName = manufacturer.getDisplayName();
		
		if (displayName == null || displayName.isEmpty()) {
			displayName = manufacturerName;
		}
		
		return displayName;
	}

	/**
	 * Loads the map if needed so the provider reaches every manufacturer; platforms loaded by a
	 * later rescan do not get it.
	 */
	public void setToolkitProvider(IToolkitProvider toolkitProvider) throws ConfigDatabaseException {
		if (manufacturers.isEmpty()) {
			mapPlatforms();
		}
		for (Manufacturer m : manufacturers.values()) {
			m.setToolkitProvider(toolkitProvider);
		}
	}

	/**
	 * A new list holding only the remote factory's flash folders.
	 */
	public List<File> getFlashFolders() {
		List<File> folders = new ArrayList<>();
		folders.addAll(this.remotePlatformFactory.getFlashFolders());
		return folders;
	}
}
