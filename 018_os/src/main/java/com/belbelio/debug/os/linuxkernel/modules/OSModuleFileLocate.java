/*
 * Keeps candidate module files keyed by the module name read from each file, and answers lookups
 * by that name or by a file's base name. Files enter through addPendingFile, which asks the module
 * control for the name, so a second file yielding the same name replaces the first. findFile by
 * name builds a new file name from the stored path. findFile by file name matches base names
 * against the pending files and fills in the local path on the object it was given.
 */
package com.belbelio.debug.os.linuxkernel.modules;

import com.belbelio.debug.core.engine.files.FileName;
import com.belbelio.debug.core.engine.files.PathString;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.FileException;
import com.belbelio.debug.core.interfaces.files.IFileName;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IModuleFileLocate;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSModuleControl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Simple search strategy for files corresponding to known modules, according to
 * the rules defined in IOSModuleControl.
 */
public class OSModuleFileLocate implements IModuleFileLocate
{
	/**
	 * Module name to pending file; the map holds at most one file per name.
	 */
	protected final Map<String,IPathStringContainer> searchFiles = new HashMap<String,IPathStringContainer>();
	private IOSModuleControl moduleControl;
	private IConnection connection;
	
	
	public OSModuleFileLocate(IOSModuleControl moduleControl, IConnection connection)
	{
		this.moduleControl = moduleControl;
		this.connection = connection;
	}
	
	
	public void addPendingFile( IPathStringContainer pathName ) throws FileException, DebugException
	{
		String modName = moduleControl.getModuleName( pathName.getPathString(), connection );
		
		searchFiles.put( modName, pathName );
	}
	
	public List<IPathStringContainer> listPendingFiles()
	{
		// A copy of the values, so iterating it is not disturbed by later changes to the map.
		return new ArrayList<IPathStringContainer>( searchFiles.values() );
	}
	
	public void removePendingFile( IPathStringContainer pathName ) throws FileException, DebugException
	{
		Set<Map.Entry<String,IPathStringContainer>> entries = searchFiles.entrySet();
		
		Iterator<Map.Entry<String,IPathStringContainer>> it = entries.iterator();
		while( it.hasNext() )
		{
			Map.Entry<String,IPathStringContainer> entry = it.next();
			
			if ( entry.getValue().equals( pathName ) ) {
				it.remove();
				// Only the first entry whose value equals pathName is removed.
				break;
			}
		}
	}
	
	@Override
	public void clearPendingFiles() {
		searchFiles.clear();
	}
	
	public IFileName findFile(IFileName fileName) throws DebugException
	{
		IPathString modPath = fileName.getFullPathName();
		String libName = new File( modPath.toString() ).getName();
		
		for( IPathStringContainer file : listPendingFiles() )
		{
			File pendingLib = new File( file.getPathString().toString() );
			
			// Compares base names only, so a request for /lib/x.ko matches a pending /tmp/x.ko.
			// The check below tests the requested path, not the pending file, and the first match
			// that passes sets the pending file's absolute path on the caller's object.
			if ( pendingLib.getName().equals( libName ) ) {
				
				if ( moduleControl.isAppropriateObject( modPath ) )
				{
					fileName.setLocalPathName( new PathString( pendingLib.getAbsolutePath() ) );
					return fileName;
				}
			}
		}
		
		return null;
	}
	
	@Override
	public IFileName findFile(String modName) throws DebugException {
		IPathStringContainer nps = searchFiles.get( modName );
		if ( nps != null ) {
			return new FileName( nps.getPathString().toString() );
		}
		
		return null;
	}
	
}
