package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibrary;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibraryControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ILibraryFileLocate;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists each library with its base address, symbol state and name, plus its local path when
 * resolved, then any pending files not already shown.
 */
public class InfoSharedLibraryCommand extends AbstractDSCommand {
	
	/* Variables for sorting flags & flag params*/
	private final static String SORT_BASE_ADDR_FLAG = "/b"; // b=base address (default)
	private final static String SORT_SYMS_LOADED_FLAG = "/s"; // s=symbols loaded
	private final static String SORT_SYMS_NOT_LOADED_FLAG = "/sn"; // sn=symbols not loaded
	private final static String SORT_LIB_NAME_FLAG = "/n"; // n=library name
	private final static String SORT_ASCENDING_FLAG = "/a"; // a=ascending order (default)
	private final static String SORT_DESCENDING_FLAG = "/d"; // d=descending order

	public InfoSharedLibraryCommand( ParsedCommand pe, ICommandHandle handle ) {
		super( pe, handle );
	}
	
	//Variables for sorting flags:
	private boolean		sortBySymsLoadedEnabled = false;
	/**
	 * By default, libraries are listed by ascending base address and not grouped by symbol state.
	 * validate overwrites these from the options.
	 */
	private boolean		sortByLibNameEnabled = false;
	private boolean		sortDescending = false;
	private boolean		sortSymbolsReadFirst = false; //This var sets 'symbols loaded' to be at top

	/***
	 * Returns (IDynamicLibrary) lib given its base address (String)
	 */
	private IDynamicLibrary getLibByBaseAddress(List<IDynamicLibrary> libraries, String baseAddress){
		// Compares ignoring case, the same way the sort does, and returns the first match.
		// Libraries sharing an address string all map to the first one.
		for(IDynamicLibrary lib: libraries) {
			if(lib.getBaseAddress().toString().equalsIgnoreCase(baseAddress))
				return lib;
		}
		return null;
	}

	/***
	 * Returns (IDynamicLibrary) lib given its name (String)
	 */
	private IDynamicLibrary getLibByLibName(List<IDynamicLibrary> libraries, String libName){
		for(IDynamicLibrary lib: libraries) {
			// Exact-case match on a name taken from a library itself. With two libraries of the
			// same name, the first is returned both times.
			if(lib.getName().equals(libName))
				return lib;
		}
		return null;
	}

	/***
	 * Returns the list of libraries sorted by their base address
	 */
	private List<IDynamicLibrary> sortByBaseAddress(List<IDynamicLibrary> libraries, boolean descending) throws DSException{
		// An empty list gives null rather than an empty list, and execute treats null as a sort
		// failure.
		if(libraries.isEmpty())
			return null;
		List<String> baseAddressList = new ArrayList<String>();
		List<IDynamicLibrary> sortedList = new ArrayList<IDynamicLibrary>();
		/* Put all base addresses into a List and sort accordingly */
		for (IDynamicLibrary lib: libraries)
			baseAddressList.add((lib.getBaseAddress()).toString());
		// Ordering is by text, not numeric value: of "0x9000" and "0x10000", "0x10000" comes
		// first.
		if(descending)
			Collections.sort(baseAddressList, Collections.reverseOrder(String.CASE_INSENSITIVE_ORDER));
		else
			Collections.sort(baseAddressList, String.CASE_INSENSITIVE_ORDER);

		/* Find and add the lib that has the sorted address into the list to be returned */
		for(String baseAddress: baseAddressList) {
			IDynamicLibrary foundLib = getLibByBaseAddress(libraries, baseAddress);
			if(foundLib == null)
				throw new DSException(Messages.FAILED_TO_SORT);
			sortedList.add(foundLib);
		}
		return sortedList;
	}

	/***
	 * Returns the list of libraries sorted by whether the symbols are loaded first or not.
	 * For example, /s will output the libraries with loaded symbols first then the libraries with not loaded symbols after. 
	 * /sn will output the libraries with not loaded symbols first then the libraries with loaded symbols after.
	 */
	private List<IDynamicLibrary> sortBySymsLoaded(List<IDynamicLibrary> libraries, boolean loadedFirst){
		// A stable partition: each group keeps its incoming order, so an earlier address or name
		// sort survives inside each group.
		if(libraries.isEmpty())
			return null;
		List<IDynamicLibrary> sortedList = new ArrayList<IDynamicLibrary>();
		/* Add libraries whose loaded state matches loadedFirst */
		for (IDynamicLibrary lib: libraries) {
			if(lib.isLoaded() == loadedFirst)
				sortedList.add(lib);
		}
		/* Then add the rest */
		for (IDynamicLibrary lib: libraries) {
			if(!(lib.isLoaded() == loadedFirst))
				sortedList.add(lib);
		}
		return sortedList;
	}
	
	/***
	 * Returns the list of libraries sorted by their library name
	 */
	private List<IDynamicLibrary> sortByLibName(List<IDynamicLibrary> libraries, boolean descending) throws DSException{
		// Unlike sortByBaseAddress, an empty list yields an empty list here.
		List<String> libNameList = new ArrayList<String>();
		List<IDynamicLibrary> sortedList = new ArrayList<IDynamicLibrary>();
		List<IDynamicLibrary> remainingLibs = new ArrayList<IDynamicLibrary>(libraries);
		//Put all lib names into a List and sort accordingly
		for (IDynamicLibrary lib: libraries)
			libNameList.add(lib.getName());
		if(descending)
			Collections.sort(libNameList, Collections.reverseOrder(String.CASE_INSENSITIVE_ORDER));
		else
			Collections.sort(libNameList, String.CASE_INSENSITIVE_ORDER);
		/* Find and add the lib that has the sorted name into the list to be returned */
		for(String libName: libNameList) {
			IDynamicLibrary foundLib = getLibByLibName(remainingLibs, libName);
			if(foundLib == null)
				throw new DSException(Messages.FAILED_TO_SORT);
			sortedList.add(foundLib);
			remainingLibs.remove(foundLib);
		}
		return sortedList;
	}

	@Override
	public ICommandResult execute( IConnection context, IExecutionContext executionContext, DSInternalState additionalState ) throws DSException, DebugException {
		ICommandResult result = getCommandResult();
		IDynamicLibraryControl dymLibControl = context.getDynamicLibraryControl();
		List<IDynamicLibrary> libs = dymLibControl.listObjects();
		Set<IPathString> localFiles = new HashSet<IPathString>();
		
		// The primary sort must come before the symbol-state partition, which only preserves order
		// and never sorts.
		if( !libs.isEmpty() ) {
			/* Sort the list of libraries */
			if(sortByLibNameEnabled){
				libs = sortByLibName(libs, sortDescending);
				}else{
				libs = sortByBaseAddress(libs, sortDescending);
				}
			/* Sort libraries (if necessary) based on if symbols are loaded or not */
			if(this.sortBySymsLoadedEnabled)
				libs = sortBySymsLoaded(libs, sortSymbolsReadFirst);
			// Null comes only from an empty input, which the enclosing check already excludes.
			if(libs == null)
				throw new DSException(Messages.FAILED_TO_SORT);
			
			result.addInfo( Messages.INFO_SHARED_HEADER.format() );
			result.addInfo( new UnlocalisedMessage( "----------------------------------------------------" ) );

			for( IDynamicLibrary lib : libs ) {
				StringBuilder msg = new StringBuilder(  );
				// The yes cell carries one less space than the no cell, so the separators line up
				// when the yes word is one character longer.
				msg.append( lib.getBaseAddress().toString() + "   | ");
				if( lib.isLoaded() ) {
					msg.append( Messages.YES.format() + "       | " );
				} else {
					msg.append( Messages.NO.format() + "        | " );
				}

				msg.append( lib.getName() );
				result.addInfo( new UnlocalisedMessage( msg.toString() ) );

				IPathString localFileName = lib.getLocalPathName();
				if( localFileName != null ) {
					result.addInfo( Messages.LIBRARY_RESOLVED_AS.format( Hostify( localFileName ) ) );
					// Collected so that files already shown here are left out of the pending list
					// below.
					localFiles.add( localFileName );
				}
			}
		} else {
			result.addInfo( Messages.NO_SHARED_LIBS_LOADED.format() );
		}

		// Do we have any pending libraries 
		{
			boolean printed = false;
			// Assumes the library locate object implements ILibraryFileLocate. Otherwise the cast
			// throws ClassCastException.
			List<IPathStringContainer> pendingLibraries = dymLibControl.getLibraryLocate().listPendingFiles();
			if ( !pendingLibraries.isEmpty() ) {
				for (IPathStringContainer name : pendingLibraries ) {
					// Skip pending files already listed as resolved libraries
					if ( !localFiles.contains( name.getPathString() ) ) {
						// The heading appears once, and only if at least one pending file survives
						// the filter.
						if ( !printed ) {
							result.addInfo( Messages.PENDING_SHARED_LIBRARIES.format() );
							printed = true;
						}
						result.addInfo( new UnlocalisedMessage( name.toOriginalString() ) );
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Passes the path through java.io.File to show it in host form. On Windows, for example,
	 * forward slashes become backslashes.
	 */
	private String Hostify(IPathString path) {
		return new File( path.toString() ).toString();
	}

	@Override
	/**
	 * Checks that the library control is available, that no parameters are given and that
	 * the options are known sorting flags with at most one of each kind.
	 */
	public void validate(IConnection context) throws DSException {
		try {
			// Called only to report an unavailable library control at validation time, with the
			// command text in the message.
			context.getDynamicLibraryControl();
		} catch( DebugException e ) {
			throw new DSException( Messages.FAILED_EXECUTE_COMMAND.format( getCommandText() ), e );
		}
		
		if( getParameters().size() > 0 ) {
			throw new DSException( Messages.MULTIPLE_UNSUPPORTED_PARAMETERS );
		}
		String currentOption;
		boolean descFlagSet = false;
		boolean sortTypeSet = false;
		boolean readSymbolsSet = false;
		/* Check each option for repeats of a kind and for unknown flags */
		for( Parameter option : getOptions() ) {
			// Flags ignore case. A kind is checked before it is recorded, so even repeating the
			// same flag, such as "/d /d", is rejected.
			currentOption = option.getValue().toString();
			if( currentOption.equalsIgnoreCase(SORT_ASCENDING_FLAG) || currentOption.equalsIgnoreCase(SORT_DESCENDING_FLAG)){
				if(descFlagSet)
					throw new DSException( Messages.TOO_MANY_FLAGS_OF_TYPE.format("1","/a or /d"));
			}
			if( currentOption.equalsIgnoreCase(SORT_BASE_ADDR_FLAG) || currentOption.equalsIgnoreCase(SORT_LIB_NAME_FLAG)){
				if(sortTypeSet)
					throw new DSException( Messages.TOO_MANY_FLAGS_OF_TYPE.format("1","/b or /n"));
			}
			if( currentOption.equalsIgnoreCase(SORT_SYMS_LOADED_FLAG) || currentOption.equalsIgnoreCase(SORT_SYMS_NOT_LOADED_FLAG)){
				if(readSymbolsSet)
					throw new DSException( Messages.TOO_MANY_FLAGS_OF_TYPE.format("1","/s or /sn"));
			}
			if( currentOption.equalsIgnoreCase(SORT_BASE_ADDR_FLAG) ) {
				this.sortByLibNameEnabled = false; 
				sortTypeSet = true;
			} else if( currentOption.equalsIgnoreCase(SORT_LIB_NAME_FLAG) ) {
				this.sortByLibNameEnabled = true; 
				sortTypeSet = true;
			} else if( currentOption.equalsIgnoreCase(SORT_ASCENDING_FLAG) ){
				this.sortDescending = false;
				descFlagSet = true;
			} else if( currentOption.equalsIgnoreCase(SORT_DESCENDING_FLAG) ){
				this.sortDescending = true;
				descFlagSet = true;
			} else if( currentOption.equalsIgnoreCase(SORT_SYMS_LOADED_FLAG) ){
				this.sortBySymsLoadedEnabled = true;
				this.sortSymbolsReadFirst = true;
				readSymbolsSet = true;
			} else if( currentOption.equalsIgnoreCase(SORT_SYMS_NOT_LOADED_FLAG) ){
				this.sortBySymsLoadedEnabled = true;
				this.sortSymbolsReadFirst = false;
				readSymbolsSet = true;
			}  else {
				throw new DSException( Messages.UNKNOWN_FLAG.format( currentOption ) );
			}
		}
	}
}
