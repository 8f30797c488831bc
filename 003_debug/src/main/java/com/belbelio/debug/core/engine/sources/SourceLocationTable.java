package com.belbelio.debug.core.engine.sources;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.FileException;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationFilter;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationProvider;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationSearch;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationTable;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.util.Platform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Keeps every location in two lists, one ordered by address and one by source position. Each list
 * is sorted lazily on the first search after a change, and pending providers are drained before
 * that sort.
 */
public class SourceLocationTable implements ISourceLocationTable, ISourceLocationSearch
{
    static class AddressComparator implements Comparator<ISourceLocation>, Serializable
    {
        private static final long serialVersionUID = 5684123904353671212L;
        @Override
    	public int compare(ISourceLocation location1, ISourceLocation location2)
    	{
    		try
    		{
    			return location1.getAddress().compareTo(location2.getAddress());
    		}
    		catch (AddressFormatException ex)
    		{
    			// Addresses that cannot be compared are ordered as equal.
    			return 0;
    		}
    	}
    }
    
	public static class SourcePositionComparator implements Comparator<ISourceLocation>, Serializable {
		private static final long serialVersionUID = 5603924249943946864L;

		@Override
		public int compare(ISourceLocation location1, ISourceLocation location2) {
			ISourcePosition pos1 = location1.getSourcePosition();
			ISourcePosition pos2 = location2.getSourcePosition();
			return compareSourcePosition(pos1, pos2);
		}
	}		

	/**
	 * Both lists hold the same locations; every add or delete touches both.
	 */
	private final SourceLocationArrayList byAddress = new SourceLocationArrayList();	
	private final SourceLocationArrayList bySourcePosition = new SourceLocationArrayList();
	private final Map<ISymbol,Map<IPathString,ISourceFileName>> sourceFilesForImage = new HashMap<ISymbol,Map<IPathString, ISourceFileName>>();
	private final List<ISourceLocationProvider> sourceLocationProviders = new LinkedList<ISourceLocationProvider>();
	
	// both initially false; the lists are sorted lazily on the first search.
	private boolean addressesSorted = false;
	private boolean sourcePositionsSorted = false;

	public SourceLocationTable() {	
	}

	@Override
	public void addSourceLocation(ISourceLocation location) throws FileException {
		byAddress.add(location);
		bySourcePosition.add(location);
		// new locations invalidate the sorted order.
		addressesSorted = false;
		sourcePositionsSorted = false;
	}

	@Override
	public void deleteSourceLocationsForImage(IImageSymbol imageSymbol) throws FileException {
		// force a resort on the next search.
		addressesSorted = false;
		sourcePositionsSorted = false;
		byAddress.removeMatchingImage(imageSymbol);
		bySourcePosition.removeMatchingImage(imageSymbol);
		removeSourceLocationProvidersForImage(imageSymbol);
	}

	@Override
	public ISourceFileName addSourceFile(IImageSymbol imageSymbol, ISourceFileName sourceFile) throws DebugException, FileException 
	{
		Map<IPathString,ISourceFileName> imageSourceFiles = sourceFilesForImage.get(imageSymbol);
		if (imageSourceFiles==null)
		{
			imageSourceFiles = new HashMap<IPathString,ISourceFileName>();
			sourceFilesForImage.put(imageSymbol,imageSourceFiles);
		}
		// The first file registered for a full path wins, so callers should keep the returned
		// instance rather than the one they passed in.
		ISourceFileName source =  imageSourceFiles.get(sourceFile.getFullPathName());
		if (source != null) {
			return source;
		}
		imageSourceFiles.put(sourceFile.getFullPathName(), sourceFile);
		return sourceFile;
	}

	/**
	 * Delete source files associated with an image.
	 * @param imageSymbol A symbol which is the image.
	 */
	@Override
	public void deleteSourceFilesForImage(IImageSymbol imageSymbol) throws DebugException, FileException
	{
		// Removes only the file map; locations for the image go through
		// deleteSourceLocationsForImage.
		sourceFilesForImage.remove(imageSymbol);
	}			
	
	public static class NullFilter implements ISourceLocationFilter
	{	
		@Override
		public boolean returnLocation(ISourceLocation location) throws DebugException
		{
			return true;
		}
	}	
	
	private static final NullFilter NULL_FILTER = new NullFilter();

	/**
	 * The sort criteria for ordering source locations according first to filename, then 
	 * line number and finally column.
	 */
	public static int compareSourcePosition(ISourcePosition pos1, ISourcePosition pos2)
	{
		int result = pos1.getSourceFile().compareTo(pos2.getSourceFile());
		// Orders by file, then line, then column; 0 only when all three match.
		if (result == 0)
		{
			result = pos1.getLine() - pos2.getLine();
			if (result == 0)
			{
				result = pos1.getColumn() - pos2.getColumn();
			}
		}
		return result;
	}
	
	private static final AddressComparator ADDRESS_COMPARATOR = new AddressComparator();
	public static final SourcePositionComparator SOURCE_POSITION_COMPARATOR = new SourcePositionComparator();
	/**
	 * Key locations for binary search carry this file; ADDRESS_COMPARATOR reads only the address,
	 * so the file has no effect there.
	 */
	private static final ISourceFileName DUMMY_SOURCE = new SourceFileName("DUMMY_SOURCE");	
	
	/**
	 * Does the same as findSourceLocationsByAddress, except finds the first address
	 * greater than the search address and returns all the locations for that address.
	 */
	public List<ISourceLocation> findNextSourceLocationsByAddress(IAddress address, ISourceLocationFilter filter) throws DebugException {
		// Providers run first so anything they add is included in the sort below.
		provideSourceLocations();
		if (!addressesSorted)
		{
			byAddress.sortAndRemoveDuplicates(ADDRESS_COMPARATOR);
			addressesSorted = true;
		}
		if (filter==null) { filter = NULL_FILTER; }
		List<ISourceLocation> locations = new ArrayList<ISourceLocation>();
		// Search key: only its address is compared.
		ISourceLocation sourceLoc = new SourceLocation(null,address,DUMMY_SOURCE,0,0,false,false);
		int firstIndex = Collections.binarySearch(byAddress, sourceLoc, ADDRESS_COMPARATOR);
		if (firstIndex < 0)
		{
			// If this value is negative the address does not exist in the set, but instead
			// it gives the point where the address would be inserted (-insertionPoint - 1).
			// We want the previous line as this is the nearest one to the search address.
			// Thus the search value is -insertionPoint - 2.
			firstIndex = -firstIndex - 2;
			// the search address is less than the first address.
			if (firstIndex < 0)
			{
				firstIndex = 0;
			}
		}
		// Moves to the first entry of a run of equal addresses, so no location at that address is
		// missed.
		firstIndex = rollBackAddr(firstIndex);
		// hack to handle a source location with multiple addresses.
		// once we find a location with an address greater than given we should then call the
		// other function to return the complete set of location associated with this address.
		for (int i = firstIndex; i >= 0 && i < byAddress.size(); i++)
		{
			ISourceLocation location = byAddress.get(i);			
			if ( location.getAddress().compareTo(address) > 0 )
			{
				// Delegates so that every location at the next address is returned with the same
				// filtering and de-duplication. If no address is greater, the empty list below is
				// returned.
				return findSourceLocationsByAddress(location.getAddress(), filter);					
			}						
		}
		return Collections.unmodifiableList(locations);				
	}	
	 
	/**
	 * Not implemented; always returns null.
	 */
	public List<ISourceLocation> findPreviousSourceLocationsByAddress(IAddress address, ISourceLocationFilter filter) throws DebugException {
		return null;
	}

	@Override
	public List<ISourceLocation> findSourceLocationsByAddress(IAddress address, ISourceLocationFilter filter) throws DebugException {
		provideSourceLocations();
		if (!addressesSorted)
		{
			byAddress.sortAndRemoveDuplicates(ADDRESS_COMPARATOR);
			addressesSorted = true;
		}
		if (filter==null) { filter = NULL_FILTER; }
		List<ISourceLocation> locations = new ArrayList<ISourceLocation>();
		ISourceLocation sourceLoc = new SourceLocation(null,address,DUMMY_SOURCE,0,0,false,false);
		int firstIndex = Collections.binarySearch(byAddress, sourceLoc, ADDRESS_COMPARATOR);
		// A negative result is (-ip - 1) where ip is the point at which the address
		// would be inserted; step back to the entry before the insertion point.
		if (firstIndex < 0)
		{			
			// There is no clamp here: a search address below the first entry gives -(-1) - 2 = -1.
			// The loop then never runs and the result is empty.
			firstIndex = -firstIndex - 2;
		}
		firstIndex = rollBackAddr(firstIndex);
		// run forward until we find addresses greater than this one, keeping the previous location in
		// a tmp variable, and collect the previous locations whose range contains the search address.
		// Also ignore source locations that have 0 length addresses, where the previous location also ends there.
		ISourceLocation previous = null;
		for (int i = firstIndex; i >= 0 && i < byAddress.size(); i++)
		{
			ISourceLocation location = byAddress.get(i);
			if (previous!=null)
			{
				// hack to deal with 0 length addresses at end of a line sequence in ISourceLocation.
				if (previous.getAddress().equals(location.getAddress()) && !previous.getLastLocation() && location.getLastLocation()) {
					// previous is left unchanged, so the zero-length end marker neither closes a
					// range nor becomes a range start.
					continue;
				}
				// check if the address fits within the bounds of the start of the previous sequence and the location
				if ( address.compareTo(previous.getAddress()) >= 0 && address.compareTo(location.getAddress()) < 0 )
				{
					if (filter.returnLocation(previous)) {locations.add(previous);}
				}
				// special case for 0 length addresses, always return previous location.
				else if ( address.equals(previous.getAddress()) && address.equals(location.getAddress()) )
				{
					if (filter.returnLocation(previous)) {locations.add(previous);}
				}
			}			
			previous = location;						
			if ( previous.getAddress().compareTo(address) > 0 )
			{
				// previous now holds the first greater address, and the range ending there has
				// already been tested.
				break;
			}
			if (previous.getLastLocation())
			{
				// A last location ends a sequence, so no range may span from it into the next
				// sequence.
				previous = null;
			}
		}
		// Remove duplicates.
		for (int i = locations.size() - 1; i >= 0; i--)
		{
			ISourceLocation currentLocation = locations.get(i);
			for (int j = i - 1; j>=0; j--)
			{
				if (compareSourcePosition(locations.get(j).getSourcePosition(), currentLocation.getSourcePosition()) == 0)
				{
					locations.remove(i);
					break;
				}
			}
		}
		return Collections.unmodifiableList(locations);		
	}
	
	/**
	 * Strategies for the start index in bySourcePosition; a negative index means there is nothing
	 * to return.
	 */
	private abstract class ComputeFirstSourceIndex implements Serializable
	{
		abstract public int computeFirstSourceIndex(ISourceLocation location);
	}
	
	private final ComputeFirstSourceIndex findBySourcePosition = new ComputeFirstSourceIndex()
	{
		@Override
		public int computeFirstSourceIndex(ISourceLocation sourceLoc) {
			int firstIndex = Collections.binarySearch(bySourcePosition, sourceLoc, SOURCE_POSITION_COMPARATOR);
			
			if (firstIndex < 0)
			{
				// If this value is negative the position does not exist in the set, but instead
				// it gives the point where the position would be inserted (-insertionPoint - 1).
				firstIndex = -firstIndex - 1;
			
		        // When the insertion point is past the end or at 0, no step back is made; an index
		        // equal to size yields an empty result later. Example: entries line 5 col 1 and
		        // line 5 col 9, search col 4. The insertion point is 1, col 9 > 4, and col 1 <= 4,
		        // so the result is index 0.
		        if (firstIndex > 0 && firstIndex < bySourcePosition.size()) {
				// If the entry at the insertion point lies past the search position, step back
				// one entry when that entry is on the same file and line at or before the column.
				ISourceFileName file = sourceLoc.getSourcePosition().getSourceFile();
				int line = sourceLoc.getSourcePosition().getLine();
				int column = sourceLoc.getSourcePosition().getColumn();
		                ISourcePosition first = bySourcePosition.get(firstIndex).getSourcePosition();
		                if (!first.getSourceFile().equals(file) ||
		                		first.getLine() > line ||
		                		(first.getLine() == line && first.getColumn() > column)) {
				
						ISourcePosition prev = bySourcePosition.get(firstIndex - 1).getSourcePosition();
						if (prev.getSourceFile().equals(file) &&
								prev.getLine() == line && prev.getColumn() <= column) {
							firstIndex--;
						}
					}
		        }
			}
			return firstIndex;
		}
	};
	
	private final ComputeFirstSourceIndex findNextBySourcePosition = new ComputeFirstSourceIndex()
	{
		@Override
		public int computeFirstSourceIndex(ISourceLocation sourceLoc) {
			int firstIndex = Collections.binarySearch(bySourcePosition, sourceLoc, SOURCE_POSITION_COMPARATOR);
	        if (firstIndex < 0)
	        {
	            // The insertion point already holds the first entry of the next position.
	            return -firstIndex - 1;
	        }
            // rollForward gives the last entry of the equal run; the increment lands on the first
            // entry of the next position.
            firstIndex = rollForward(firstIndex);
            firstIndex++;
            return firstIndex;
		}
	};
	
	private final ComputeFirstSourceIndex findPrevBySourcePosition = new ComputeFirstSourceIndex()
	{
		@Override
		public int computeFirstSourceIndex(ISourceLocation sourceLoc) {
			int firstIndex = Collections.binarySearch(bySourcePosition, sourceLoc, SOURCE_POSITION_COMPARATOR);
	        // -1 means an insertion point of 0: nothing sorts before the position.
	        if (firstIndex == -1)
	        {
	            return -1;
	        }   
	        else if (firstIndex < 0)
	        {
	            firstIndex = -firstIndex - 1;
	        }
	        // we want to go back past the first one etc.
	        firstIndex = rollBackSource(firstIndex);
	        // The first call reaches the start of the run; stepping back one and rolling back
	        // again reaches the start of the previous position's run. A match at index 0 ends as
	        // -1, giving an empty list.
	        firstIndex = rollBackSource(--firstIndex);
			
			return firstIndex;
		}
	};
		
    /**
     * This method consumes sequential duplicate entries 
     * of source locations with the same source position. 
     * @param firstIndex Index of the first entry of the run.
     * @return Index of the last entry with the same source position.
     */
    private int rollForward(int firstIndex)
    {
        ISourceLocation firstLocation;
        if (firstIndex < bySourcePosition.size())
        {
            firstLocation = bySourcePosition.get(firstIndex);
        }
        else
        {
            firstLocation = null;
        }
		int index = firstIndex + 1;
        ISourceLocation location = getOrNull(bySourcePosition, index);
		// firstLocation is null only when firstIndex is past the end. index is then past the end
		// too, so location is null and firstLocation is never dereferenced.
		while (location != null && posEquals(firstLocation.getSourcePosition(), location.getSourcePosition()))
		{
		    index++;
	        location = getOrNull(bySourcePosition, index);
		}
		// Returns firstIndex itself when there are no duplicates.
		index--;
		return index;
    }

    private <T> T getOrNull(List<T> coll, int index) {
    	return index < coll.size() ? coll.get(index) : null;
	}

    /**
     * We need special rollBack code that ignores duplicate addresses.
     * @param index Index to start searching.
     * @return Index of the first entry with the same address.
     * @throws AddressFormatException 
     */
    private int rollBackAddr(int index) throws AddressFormatException
    {
    	if (index < 0) {
    		return index;
    	}

    	// if the index is greater than the size of the search return the index.
    	if (index >= byAddress.size()) {
    		return index;
    	}

    	IAddress addrAtIndex = byAddress.get(index).getAddress();
    	
    	int i = index;
    	// index is non-negative here, so the loop ends only when i reaches 0 or the address
    	// changes.
    	while (index >= 0) {
    		
    		if (i == 0) {
    			return 0;
    		}
    		
    		IAddress previousAddr = byAddress.get(i-1).getAddress();

			if (addrAtIndex.equals(previousAddr) == false) {
				// address is different so we have found a new start point.
				index = i;
				break;
			}
			i--;
    	}
    	
    	return index;
    }

    
    /**
     * This method consumes sequential duplicate entries 
     * of source locations with the same source position,
     * i.e it returns the index of the first of several duplicates.
     * @param index The index of an entry in the run of equal source positions.
     * @return The first index such that all preceding entries have a 
     * 			different source position.
     */
    private int rollBackSource(int index)
    {
        if (index < 0) {
        	return index;
        }

        ISourceLocation loc;
        // if the index is out of the range of the search there is no location.
        if (index < bySourcePosition.size())
        {
            loc = bySourcePosition.get(index);
        }
    	else
    	{
    		loc = null;
    	}
        
        // if there is no location at the index return the index.
        if (loc == null) {
        	return index;
        }

        ISourcePosition position = loc.getSourcePosition();
    	
    	int i = index;
    	// As in rollBackAddr, only i reaching 0 or a position change ends this loop.
    	while (index >= 0)
    	{
    		if (i == 0) {
    			return 0;
    		}
    			
    		ISourceLocation previousLoc = bySourcePosition.get(i - 1);

			if ( posEquals(previousLoc.getSourcePosition(), position) ==  false) {
				// loc is different so we have found a new start point.
				index = i;
				break;
			}
    		i--;
    	}
    	return index;
    }

	/**
	 * @return All unique filenames which have location information, exists for convenience
	 * duplicates the sets contained in sourceFilesForImage.
	 */
	@Override
	public Collection<ISourceFileName> listSourceFiles() {
		// A new sorted set on each call; files equal under compareTo across images appear once.
		Collection<ISourceFileName> files = new TreeSet<ISourceFileName>();
		for (Map<IPathString, ISourceFileName> values : sourceFilesForImage.values()) {
			files.addAll(values.values());
		}
		return files;
	}

	@Override
	public List<ISourceLocation> findSourceLocationsBySourcePosition(IImageSymbol image, ISourcePosition position, ISourceLocationFilter filter) throws DebugException {

		List<ISourceLocation> locations = genericFindBySourcePosition(image, position, filter, findBySourcePosition);
		return Collections.unmodifiableList(locations);
	}

	/**
	 * Finds the previous ISourceLocation entries in a table.
	 * 
	 * @return list of locations.
	 * @throws DebugException
	 */
	public List<ISourceLocation> findPreviousSourceLocationsBySourcePosition(IImageSymbol image, ISourcePosition position, ISourceLocationFilter filter) throws DebugException {

		return genericFindBySourcePosition(image, position, filter, findPrevBySourcePosition);
	}
	
	/**
	 * Finds the next ISourceLocation entries in a table
	 * @return list of ISourceLocation addresses
	 * @throws DebugException
	 */
	@Override
	public List<ISourceLocation> findNextSourceLocationsBySourcePosition(IImageSymbol image, ISourcePosition position, ISourceLocationFilter filter) throws DebugException {

		List<ISourceLocation> locations = genericFindBySourcePosition(image, position, filter, findNextBySourcePosition);
		return Collections.unmodifiableList(locations);
	}
	
	@Override
	public void addSourceLocationProvider(ISourceLocationProvider sourceLocationProvider) throws DebugException {
		sourceLocationProviders.add(sourceLocationProvider);		
	}
	
	private void provideSourceLocations() throws DebugException {
		for (ISourceLocationProvider provider : sourceLocationProviders) {
			provider.provideSourceLocations(this);
		}
		// Providers are consumed once. If one throws, the list is not cleared, and every provider
		// runs again on the next search.
		sourceLocationProviders.clear();
	}
	
	/**
	 * Drops pending providers of a deleted image so they cannot re-add its locations later.
	 */
	private void removeSourceLocationProvidersForImage(ISymbol imageSymbol) {
		for (Iterator<ISourceLocationProvider> iterator = sourceLocationProviders.iterator(); iterator.hasNext();) {
			ISourceLocationProvider provider = iterator.next();
			if (imageSymbol.equals(provider.getImageSymbol())) {
				iterator.remove();
			}
		}
	}

	/**
	 * Finds the contiguous ISourceLocation entries in a table for a given 
	 * image and sources file.  
	 * @param image The image which contains the filename
	 * @param position The source position that is required
	 * @param filter The filter that may be supplied to drop locations
	 * @param firstIndexComputer Computes the start index of the search
	 * @return list of ISourceLocation addresses
	 * @throws DebugException
	 */
	private List<ISourceLocation> genericFindBySourcePosition(IImageSymbol image, ISourcePosition position, ISourceLocationFilter filter, ComputeFirstSourceIndex firstIndexComputer) throws DebugException
	{
		provideSourceLocations();
		if (!sourcePositionsSorted)
		{
			bySourcePosition.sortAndRemoveDuplicates(SOURCE_POSITION_COMPARATOR);
			sourcePositionsSorted = true;
		}
		
        	filter = new SourceFileFilter(position.getSourceFile(),filter);
        	// Search key: only its source position is compared.
        	ISourceLocation sourceLoc = new SourceLocation(image,null,position.getSourceFile(),position.getLine(),position.getColumn(),false, false);
        	int firstIndex = firstIndexComputer.computeFirstSourceIndex(sourceLoc);
        	if (firstIndex < 0)
	    	{
	        	return Collections.emptyList();
	    	}
		    // Starts at the first entry of the run so all equal positions are scanned.
		    firstIndex = rollBackSource(firstIndex);
		// get the contiguous set of source locations.	        		   
		return getContiguouslyFollowingLocations(image, filter, firstIndex);
	}
	
	/**
	 * Given a search index which is on a valid starting position, return a list of
	 * all contiguously following locations which are (a) from the same image, and (b) 
	 * match the source position of the starting location.
	 * 
	 * @param image
	 * @param filter
	 * @param firstIndex
	 * @return List of matched source locations.
	 * @throws DebugException
	 */
	private List<ISourceLocation> getContiguouslyFollowingLocations(ISymbol image, ISourceLocationFilter filter, int firstIndex) throws DebugException
	{
		// This relies on the fact that the first location has been found
		
		List<ISourceLocation> locations = new ArrayList<ISourceLocation>();
		ISourceLocation startLoc = firstIndex<bySourcePosition.size() ? bySourcePosition.get(firstIndex) : null;
		if (startLoc == null)
		{
			return locations;
		}
		// special case for when the image is not given, return all locations for the filename and line number.
		if (image==null || startLoc.getImage().equals(image))
		{
			if (filter.returnLocation(startLoc)) {locations.add(startLoc);}
		}
		ISourcePosition startPos = startLoc.getSourcePosition();
		for (int i = firstIndex + 1; i < bySourcePosition.size(); i++) {
			ISourceLocation location = bySourcePosition.get(i);
			
			if (location == null) {
				break;
			}
			if ( posEquals(startPos, location.getSourcePosition()) )
			{
				// It isn't the last location of a sequence and it is in the same image.
				if ( (filter==null || filter.returnLocation(location)) && !location.getLastLocation() && (image==null || location.getImage().equals(image)) ) {
					locations.add(location);
				}
			} 
			else
			{
				break;
			}
		}
		return locations;
	}
	
    private boolean posEquals(ISourcePosition pos1, ISourcePosition pos2) 
    {
        if ( pos1.getSourceFile().equals(pos2.getSourceFile()) &&
             pos1.getLine() == pos2.getLine() &&
             pos1.getColumn() == pos2.getColumn())
        {
            return true;
        }
        return false;
    }
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		// Counts entries as they stand; duplicates go only on the next sort.
		builder.append("Source Locations: ").append(byAddress.size())
			   .append(Platform.LS)
		       .append("Source Files: ").append(listSourceFiles().size());
		return builder.toString();
	}
	
	public boolean isSourceLocationTableEmpty() throws DebugException
	{
		// Emptiness is judged by registered source files, not by locations.
		return listSourceFiles().isEmpty();
	}	
	
}
