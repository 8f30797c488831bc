package com.belbelio.debug.core.engine.sources;

import com.belbelio.debug.core.engine.files.FileLocate;
import com.belbelio.debug.core.engine.files.PathString;
import com.belbelio.debug.core.engine.files.PathStringContainer;
import com.belbelio.debug.core.engine.sources.schemes.AbsolutePathMatcher;
import com.belbelio.debug.core.engine.sources.schemes.BruteForceSuffixMatch;
import com.belbelio.debug.core.engine.sources.schemes.EndOfDebugInfo;
import com.belbelio.debug.core.engine.sources.schemes.LocalPathMatch;
import com.belbelio.debug.core.engine.sources.schemes.PathSubstitutionStrategy;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.DirectoryMappingAddedEvent;
import com.belbelio.debug.core.interfaces.events.DirectoryMappingDeletedEvent;
import com.belbelio.debug.core.interfaces.files.FileException;
import com.belbelio.debug.core.interfaces.files.IFileName;
import com.belbelio.debug.core.interfaces.files.ILocateVariableResolver;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.sources.ISourceFileLocate;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationSearch;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;
import com.belbelio.util.tree.CharTree;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The source code locate controller. Maintains information regarding
 * directory mappings and host search paths. Implements
 * {@link ISourceFileLocate}.
 */
public class SourceLocate extends FileLocate implements ISourceFileLocate
{
	// Owning connection
	private final IConnection connection;

	/**
	 * Matches a %NAME% variable; the lazy group stops at the nearest closing '%'.
	 */
	private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\%(.*?)\\%");
	/**
	 * Matches a $NAME variable made of letters only. It is used only when no %NAME% form is
	 * present in the path.
	 */
	private static final Pattern VARIABLE_PATTERN2 = Pattern.compile("\\$([a-zA-Z]+)");
	private final List<ILocateVariableResolver> variableResolvers = new ArrayList<ILocateVariableResolver>();

	// List of directory mappings (debug directory, host directory)
	private final TupleList<IPathStringContainer, IPathStringContainer> directoryMappings;
	protected final List<IFileMatchScheme> fileMatchSchemes = new ArrayList<IFileMatchScheme>();

	private final List<IPathString> extraLocations = new ArrayList<IPathString>();

	/**
	 * When true, every match scheme and every directory-mapping prefix test ignores case.
	 */
	boolean caseInsenstive = false;

	/**
	 * Construct an instance from the engine.
	 *
	 * @param connection the owning connection
	 * @throws SettingsException if a critical error occurs when accessing the settings
	 */
	public SourceLocate(IConnection connection) throws SettingsException
	{
		this.connection = connection;

		// Optionally enable case insensitive matching
		ISettingsRegistry settingsRegistry = this.connection.getSettingsRegistry();
		// The setting is added to the registry only once, so a later instance reuses whatever
		// setting is already registered.
		if (!settingsRegistry.containsSetting(CaseInsensitiveSourceMatching.KEY))
		{
			settingsRegistry.getRootGroup().addChildSetting(new CaseInsensitiveSourceMatching(this));
		}
        
        directoryMappings = new TupleList<IPathStringContainer, IPathStringContainer>();

        // The order matters. findFiles stops at the first scheme that yields any result, so
        // earlier schemes take precedence.
        fileMatchSchemes.add(new PathSubstitutionStrategy(this));
        fileMatchSchemes.add(new AbsolutePathMatcher());
        fileMatchSchemes.add(new EndOfDebugInfo());
        fileMatchSchemes.add(new LocalPathMatch());
        fileMatchSchemes.add(new BruteForceSuffixMatch(this));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<ISourceFileName> findFiles(IPathString fileName) throws DebugException
	{
		// The TreeSet orders the results by their natural ordering and drops duplicates that
		// several sources report.
		SortedSet<ISourceFileName> result= new TreeSet<ISourceFileName>();

		ISourceLocationSearch locSearch = connection.getSymbolController().getSourceLocationSearch();
		Collection<ISourceFileName> sourceFiles = locSearch.listSourceFiles();

		for(IFileMatchScheme matchScheme : fileMatchSchemes)
		{
			matchScheme.fileMatches(sourceFiles, fileName, result, caseInsenstive);
			// Later, looser schemes run only while nothing has been found.
			if (result.size() > 0)
			{
				break;
			}
		}

		return new ArrayList<ISourceFileName>(result);
	}

	/**
	 * Find a source file by its source filename.
	 */
	@Override
	public ISourceFileName findFile(IFileName fileName) throws DebugException
	{
		if (fileName instanceof ISourceFileName)
		{
			return findSourceFile((ISourceFileName)fileName);
		}
		else
		{
			// Any other file name is wrapped in a new SourceFileName built from its full path.
			ISourceFileName sf = new SourceFileName(fileName.getFullPathName().toString());
			return findSourceFile(sf);
		}
	}

	/**
	 * Locate a source file.
	 * <p>
	 * If the full name of the file cannot be found locally then progressively
	 * shorter trailing parts of the path are searched for under each search
	 * directory. This allows lookup of files where the debug information
	 * has lost the original full path.
	 *
	 * @param fileName the name of the file.
	 * @return the located file name, or <code>null</code> if no file was found
	 * @throws DebugException if a critical error occurs when accessing the settings
	 */
	public ISourceFileName findSourceFile(ISourceFileName fileName) throws DebugException
	{
		return findSourceFile(fileName, new PathLookup());
	}

	/**
	 * Identify the local file names for a collection of source files.
	 * <p>
	 * This method is more efficient than finding each file in turn as it shares
	 * the results of path lookups across the batch operation.
	 *
	 * @param filenames the files to be located
	 * @throws DebugException if a critical error occurs when accessing the settings
	 */
	public void findSourceFiles(Collection<ISourceFileName> filenames) throws DebugException
	{
		// One lookup is shared across the batch, so recorded failures and known directories from
		// one file save filesystem calls for the rest.
		PathLookup lookup = new PathLookup();
		for(ISourceFileName filename : filenames)
		{
			findSourceFile(filename, lookup);
		}
	}

	/**
	 * Locate a source file.
	 * <p>
	 * Candidates from the full path, search directories and directory mappings
	 * are tried first, then a brute search over the search directories.
	 *
	 * @param filename the name of the file.
	 * @param lookup the path lookup used to test for existence
	 * @return the located file name, or <code>null</code> if no file was found
	 * @throws DebugException if a critical error occurs when accessing the settings
	 */
	private ISourceFileName findSourceFile(ISourceFileName filename, PathLookup lookup) throws DebugException
	{
		String parentDirString = new File(filename.getFullPathName().toString()).getParent();
		ILocateVariableResolver cdirResolver = null;
		// CDIR is offered only when the file's parent directory is absolute. It is registered just
		// for the variable expansion below and removed before any existence check.
		if(parentDirString != null && (new File(parentDirString)).isAbsolute())
		{
			cdirResolver = new CDirResolver(parentDirString);
			variableResolvers.add(cdirResolver);
		}

		// Generate an expanded list of directories to search in
		List<IPathString> prefixes = generateExpandedSearchPrefixes();

		// Generate a list of appropriate candidate matches from partial qualification and directory mappings
		List<IPathString> candidates = generateSearchCandidates(filename, prefixes);
		// Variables in both sides of each mapping are expanded per call, so CDIR resolves to this
		// file's directory.
		TupleList<IPathStringContainer, IPathStringContainer> substitutePaths = expandSubstitutePaths(listDirectoryMapping());

		// Apply the directory mappings to the candidates
		ListIterator<IPathString> itr = candidates.listIterator();
		while(itr.hasNext())
		{
			IPathString c = itr.next();

			for (Tuple<IPathStringContainer, IPathStringContainer> subpath : substitutePaths)
			{
				// Compare against the debug path (the first part of the tuple) and if a directory mapping exists then
				// replace the candidate.
			    IPathString fromPath = (subpath.ta).getPathString();
                IPathString toPath = subpath.tb.getPathString();

				// The test and the rewrite both use the original candidate, so when several
				// mappings match, the last one in the list wins.
				if (c.startsWithDirectory(fromPath, caseInsenstive))
				{
					// This drops the debug prefix's components and puts the host directory in
					// their place.
					IPathString replacement = c.getReRootedPathString(toPath, fromPath.getComponentCount());
					itr.set(replacement);
				}
			}
		}

		// Include directory mapping candidates (from debugger).
		// A debugger supplied local path is used as well as the original full path
		// and partial path candidates.
		IPathString localName = filename.getLocalPathName();
		// The mapping is applied in reverse here: a host prefix is turned back into the debug
		// prefix. Each match reassigns localName, so later mappings test the rewritten name.
		if (localName != null)
		{
			for (Tuple<IPathStringContainer, IPathStringContainer> subpath : substitutePaths)
			{
			    IPathString fromPath = (subpath.ta).getPathString();
                IPathString toPath = subpath.tb.getPathString();

				if (localName.startsWithDirectory(toPath, caseInsenstive))
				{
					localName = localName.getReRootedPathString(fromPath, toPath.getComponentCount());
					candidates.add(localName);
				}
			}
		}

		if(cdirResolver != null)
		{
			// The resolver must be removed on this path, or it would stay in the shared list and
			// answer CDIR for later files.
			variableResolvers.remove(cdirResolver);
		}

		// Search for potential matches based upon partial name use and directory mappings
		ISourceFileName resolvedCandidate = resolveCandidates(filename, candidates, lookup);
		if (resolvedCandidate != null)
		{
			return resolvedCandidate;
		}

		// If original search fails, attempt to brute search for potential paths using the
		// full path name
		candidates = generateBruteSearchCandidates(filename, prefixes);
		resolvedCandidate = resolveCandidates(filename, candidates, lookup);
		if (resolvedCandidate != null)
		{
			return resolvedCandidate;
		}

		return null;
	}

	/**
	 * Configured search directories come first, with variables expanded. Temporary extra locations
	 * are appended after them unexpanded.
	 */
	private List<IPathString> generateExpandedSearchPrefixes()
	{
		List<IPathString> prefixes = new ArrayList<IPathString>();

		// Generate an expanded list of directories to search in
		for(IPathStringContainer searchDirContainer : searchDirectories)
		{
			prefixes.add(expandVariables(searchDirContainer.getPathString()));
		}
		prefixes.addAll(extraLocations);

		return prefixes;
	}

	private List<IPathString> generateSearchCandidates(ISourceFileName filename, List<IPathString> prefixes)
	{
		List<IPathString> candidates = new ArrayList<IPathString>();

		// Start with the full path.
		candidates.add(filename.getFullPathName());
		// Further candidates are generated by concatenating sub-paths of the
		// file path to the available search locations.
		int count = filename.getComponentCount();

		int max;
		// For an absolute path, the longest tail tried under a prefix omits one component, because
		// the whole path is already the first candidate.
		if (filename.getFullPathName().isAbsolute())
		{
			// If there are any absolutes (Windows/UNIX) then
			// we assume that they are at most only partially present in the search
			// paths.
			max = count - 1;
		}
		else
		{
			max = count;
		}

		// Longer trailing sub-paths are tried first, and every prefix is tried at each length
		// before a shorter one.
		for (int i = max; i > 0; i--)
		{
			for (IPathString prefix : prefixes)
			{
				// Skip any empty prefixes
				if (prefix.length() == 0)
				{
					continue;
				}

				// This puts the last i components of the file path under the prefix.
				candidates.add(filename.getReRootedPathName(prefix, i));
			}
		}

		return candidates;
	}

	/**
	 * If normal search fails, build a list of candidate files to search for
	 * using the "brute search" component of the lookup algorithm. Simply
	 * prepends a list of prefix paths to the full pathname, eg:
	 *
	 * <ul>
	 * <li>/prefix1/prefix2/src/foo/bar.c</li>
	 * <li>/prefix1/... </li>
	 * </ul>
	 *
	 * @param filename the file which is being located
	 * @param prefixes the potential search paths
	 * @return a list of canditates or an empty collection
	 */
    private List<IPathString> generateBruteSearchCandidates(ISourceFileName filename, List<IPathString> prefixes)
    {
        List<IPathString> candidates = new ArrayList<IPathString>();

    	IPathString fullPath = filename.getFullPathName();
		int noComponents = fullPath.getComponentCount();
    	for (int i = 0; i < noComponents ; i++)
    	{
    		for (IPathString prefix : prefixes)
    		{
    			// Here i leading components are dropped. With i = 0 the whole path goes under the
    			// prefix, as in the example above. Empty prefixes are not skipped here.
    			IPathString rerooted = fullPath.getReRootedPathString(prefix, i);
    			candidates.add(rerooted);
    		}
    	}
    	return candidates;
    }

    /**
     * Expand variables in the search substitutions
     *
     * @param substitutes
     *            the directory substitutions to search in
     * @return list of candidate substitutes with variables expanded
     */
    private TupleList<IPathStringContainer, IPathStringContainer> expandSubstitutePaths(
            TupleList<IPathStringContainer, IPathStringContainer> substitutes)
    {
        TupleList<IPathStringContainer, IPathStringContainer> expanded = new TupleList<IPathStringContainer, IPathStringContainer>();
        for (Tuple<IPathStringContainer, IPathStringContainer> substitute : substitutes)
        {
            IPathString fromPath = expandVariables(substitute.ta.getPathString());
            IPathString toPath = expandVariables(substitute.tb.getPathString());

            expanded.add(Tuple.getInstance(new PathStringContainer(fromPath), new PathStringContainer(toPath)));
        }
        return expanded;
    }

    /**
     * Check each candidate to see if a matching file exists.
     *
     * @param filename
     *            the file being located
     * @param candidates
     *            a list of potential matches
     * @param lookup
     *            the path lookup used to test for existence
     * @return the matched file, with the local path name set, or null if match
     *         cannot be found
     */
    private ISourceFileName resolveCandidates(ISourceFileName filename, Collection<IPathString> candidates,
            PathLookup lookup)
    {
        for (IPathString candidate : candidates)
        {
            // The first existing candidate wins, so candidate order sets precedence.
            if (lookup.exists(candidate))
            {
                // The matched path is stored on the caller's file name object, which is also the
                // object returned.
                filename.setLocalPathName(candidate);
                return filename;
            }
        }
        filename.setLocalPathName(null);
        return null;
    }

	/**
	 * Memoises filesystem checks across one lookup or batch. It holds failed paths in a character
	 * tree and directories known to exist in a set.
	 */
	private static class PathLookup {

		private Failures failures = new Failures();

		// Parent subpaths which were succesfully tested as being directories.
		private Set<String> successes = new HashSet<String>();

		public PathLookup() {
			// Nothing to do.
		}

		/**
		 * Tests the existence of a path, excluding requisite failures if they
		 * occur.
		 *
		 * @param path
		 *            the path to check.
		 * @return true if the path exists as a file, false otherwise.
		 */
		public boolean exists(IPathString path) {

			// Test if the path has been excluded.
			if (failures.match(path)) {
				// The path, or a directory above it, was already found missing, so the filesystem
				// is not queried again.
				return false;
			}

			// Test if the path exists. If it doesn't, check for the shortest
			// non-existent nested path, and add to failures.
			File file = new File(path.toString());
			if (file.exists() && file.isFile()) {

				// Remember this path as a success to avoid excess re-testing.
				successes.add(file.getParent());
				return true;

			} else {
				// The whole path and its first missing directory are both recorded, so any later
				// candidate under that directory is rejected by match().
				failures.addNode(path.toString(), path);
				IPathString shortest = findShortestNonExistentSubPath(path);
				if (shortest != null) {
					failures.addNode(shortest.toString(), shortest);
				}
				return false;
			}
		}

		/**
		 * Finds the shortest non-existent parent directory of the given path.
		 *
		 * @param path
		 *            the path to test.
		 * @return a non-existent parent directory, or null if none found.
		 */
		private IPathString findShortestNonExistentSubPath(IPathString path) {

			// Gradually test each cumulative path component for existence, and
			// stop as soon as a component doesn't exist. Ignore the last
			// component.
			File parent = null;
			List<String> comp = path.getComponents();
			Iterator<String> components = comp.iterator();
			int count = 1;
			// The walk stops before the last component, because only directories are probed here.
			while (components.hasNext() && count < comp.size()) {

				// Check for an empty component, and initialise the parent to
				// root.
				String component = components.next();
				count++;
				if (component.isEmpty()) {
					// An empty component resets the parent to the path's first character, which is
					// treated as the root.
					parent = new File(Character.toString(path.charAt(0))); // root
					continue;
				}
				File file = new File(parent, component);

				// Check the memo and prevent redundant lookups.
				if (successes.contains(file.getPath())) {
					parent = file;
					continue;
				}

				// Test for existence. Remember a failing component.
				else if (file.exists() && file.isDirectory()) {
					successes.add(file.getPath());
					parent = file;
					continue;
				} else {
					// This is the first missing directory on the path, which excludes every path
					// below it.
					return new PathString(file.getPath());
				}
			}
			return null;
		}

		/**
		 * A tree to keep record of failed paths.
		 */
		private static class Failures extends CharTree<IPathString> {

			// Path separator to use.
			private static final char SEPARATOR = '/';

			/**
			 * Constructor.
			 */
			public Failures() {
				// The superclass is constructed with false.
				super(false);
			}

			/**
			 * Checks whether the given path is matched.
			 *
			 * @param path
			 *            the path to check for existence in this tree.
			 * @return true if the path or one of its parent directories exists in this tree, false otherwise.
			 */
			public boolean match(IPathString path) {
				Node<IPathString> node = this.rootNode;
				for (int i = 0; i < path.length(); i++) {
					Character c = path.charAt(i);
					Node<IPathString> newNode = node
							.getChildren().get(c);
					if (newNode == null) {
						break;
					}
					node = newNode;
					// A stored failure matches when it ends exactly where the path continues with
					// '/'. For example, "/a/b" rejects "/a/b/c.c" but not "/a/bc.c". Only '/'
					// counts as a boundary.
					if (node.getContent() != null && i < path.length() - 1 && path.charAt(i+1) == SEPARATOR) {
						return true;
					}
				}
				IPathString result = node.getContent();
				if (result == null) {
					return false;
				}
				// Otherwise only an exact stored path matches.
				return result.equals(path);
			}
		}
	}

	/**
	 * Add a variable resolver
	 *
	 * @param variableResolver
	 */
	public void addVariableResolver(ILocateVariableResolver variableResolver)
	{
		variableResolvers.add(variableResolver);
	}

	/**
	 * Remove a variable resolver
	 *
	 * @param variableResolver
	 */
	public void removeVariableResolver(ILocateVariableResolver variableResolver)
	{
		variableResolvers.remove(variableResolver);
	}

	/**
	 * Expand variables in the search path given
	 *
	 * @param dir
	 *            the directory to search in
	 * @return expanded search path
	 */
	public IPathString expandVariables(final IPathString dir)
	{
	    StringBuffer sb = new StringBuffer();

	    Matcher m = VARIABLE_PATTERN.matcher(dir);
	    // The two syntaxes are not mixed. If any %NAME% is found, $NAME text is left as it is.
	    if(!m.find()) // If nothing match with first pattern
	    {
	        m = VARIABLE_PATTERN2.matcher(dir);
	        if(!m.find()) // If nothing match with second pattern
	        {
	            return dir;
	        }
	    }

	    // Replace each matched variable
	    do
	    {
	        String replaceStr = m.group(1);

	        // Obtain the value from the variable resolver
	        for (ILocateVariableResolver resolver : variableResolvers)
	        {
	            String env = resolver.getValue(replaceStr);
	            // An empty value, a null value, or a value equal to the name leaves the variable
	            // text unchanged, because it is copied through by the next append.
	            if ((env != null) && !env.isEmpty() && !env.equals(replaceStr))
	            {
	                // Store it as a path string for normalization
	                String value = new PathString(env).toString();

	                // If a value is available for expansion then perform a regex replacement
	                if (value != null)
	                {
	                    // Escape the back slashes and dollar signs
	                    value = value.replace("\\", "\\\\");
	                    // appendReplacement treats '\' and '$' as special, so both must be escaped
	                    // to insert the value literally.
	                    value = value.replace("$", "\\$");
	                    m.appendReplacement(sb, value);
	                    break;
	                }
	            }
	        }
	    }
	    while (m.find());
	    m.appendTail(sb);

	    return new PathString(sb.toString());
	}

	private static class CDirResolver implements ILocateVariableResolver
	{
		private final String cdir;

		public CDirResolver(String cdir)
		{
			this.cdir = cdir;
		}

		@Override
		public String getValue(String variableName)
		{
			// The lookup is case-sensitive, and only CDIR is answered.
			if(variableName.equals("CDIR"))
			{
				return cdir;
			}

			return null;
		}

	}


	/**
	 * Adds a mapping from the testing host directory to the debugged target
	 * system, to assist with locating files to display in the debugger.
	 * <p>
	 * The arguments should be given as supplied by the debugger
	 * without modification.
	 *
	 * @param debugDirectoryName the directory of the source used by the debugger
	 *            as it would locate and make references to it from the debug
	 *            information (e.g. /nfs/some/debugager/dir)
	 * @param hostDirectoryName the directory that corresponds to the debuggerDir
	 *            in the local tester machine. (e.g. c:/windows/boxed/in/so/it/reaches/debugger)
	 * @throws DebugException if it was not possible to add the directory mapping
	 */
	public void addDirectoryMapping(IPathStringContainer debugDirectoryName, IPathStringContainer hostDirectoryName)
	throws FileException, DebugException
	{
		// Remove any existing preceding mappings for this path, the notification
		// mechanism will ensure that it is reported correctly.
		Tuple<IPathStringContainer, IPathStringContainer> entry = findEntry(debugDirectoryName);
		// This keeps at most one mapping per debug directory. The old one is removed first, which
		// also sends its deletion event before the addition event.
		if (entry != null) {
			removeDirectoryMapping(entry.ta, entry.tb);
		}

		// N.B. Additions and deletions *must* send an update event so that the
		// directory mapping list may be regenerated by listeners.
		directoryMappings.add(new Tuple<IPathStringContainer, IPathStringContainer>(debugDirectoryName, hostDirectoryName));
		connection.getEventSource().sendEvent(new DirectoryMappingAddedEvent(connection, debugDirectoryName, hostDirectoryName));
	}

	/**
	 * Removes a mapping from the testing host directory to the debugged target
	 * system (added through {@link #addDirectoryMapping}).
	 * <p>
	 * @param debugDirectoryName the directory of the source used by the debugger
	 *            as it would locate and make references to it from the debug
	 *            information (e.g. /nfs/some/debugager/dir)
	 * @param hostDirectoryName the directory that corresponds to the debuggerDir
	 *            in the local tester machine. (e.g. c:/foo/fred)
	 * @throws FileException if there was a problem updating the directory map.
	 * @throws DebugException if there was a problem updating the directory map.
	 */
	public void removeDirectoryMapping(IPathStringContainer debugDirectoryName, IPathStringContainer hostDirectoryName)
	throws FileException, DebugException
	{
		directoryMappings.remove(new Tuple<IPathStringContainer, IPathStringContainer>(debugDirectoryName, hostDirectoryName));
		connection.getEventSource().sendEvent(new DirectoryMappingDeletedEvent(connection, debugDirectoryName));
	}

	/**
	 * Returns a list of all defined directory mappings.
	 *
	 * @return A list of tuples representing the directory mappings of form Tuple<debugDirString, tester directory>
	 * @throws DebugException if there was a problem accessing the directory map.
	 */
	public TupleList<IPathStringContainer, IPathStringContainer> listDirectoryMapping() throws DebugException
	{
		// The internal list is returned directly; callers should treat it as read only.
		return directoryMappings;
	}

	/**
	 * Adds an extra location (temporary) which may be searched on for any
	 * file within the filesystem.
	 *
	 * @param dir
	 *            a directory to search as a component of the
	 *            full pathname of the file.
	 */
	@Override
	public void addSearchPrefix(File dir)
	{
		// Only existing directories are accepted. They are stored as absolute paths and searched
		// after the configured search directories.
		if (!dir.isDirectory())
		{
			throw new IllegalArgumentException();
		}
		extraLocations.add(new PathString(dir.getAbsolutePath()));
	}

	public void clearSearchPrefixes()
	{
		extraLocations.clear();
	}

	public List<IPathString> getExtraLocations() {
		return extraLocations;
	}

	/**
	 * Lookup a potentially existing entry for a given locate path.
	 *
	 * @param path the path to lookup
	 * @return the entry (if relevant) from the directory mapping list.
	 */
	private Tuple<IPathStringContainer, IPathStringContainer> findEntry(IPathStringContainer path)
	{
		for (Tuple<IPathStringContainer, IPathStringContainer> entry : directoryMappings)
		{
			if (entry.ta.equals(path))
			{
				return entry;
			}
		}
		return null;
	}
}
