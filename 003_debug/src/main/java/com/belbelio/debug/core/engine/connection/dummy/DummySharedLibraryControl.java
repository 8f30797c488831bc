/*
 * Keeps a plain in-memory list of dynamic libraries for the dummy connection. addObject and
 * deleteObject edit the list directly, listObjects returns it, and reset replaces it with an empty
 * one. Symbol loading, linker-breakpoint settings, image events and library lookup do nothing or
 * return fixed values, so only the list and the auto-load flag hold state.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibrary;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibraryControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ILibraryFileLocate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DummySharedLibraryControl implements IDynamicLibraryControl {

	private boolean autoLoad = true;
	/**
	 * listObjects hands out this list itself, so callers see later additions and removals. reset
	 * swaps in a new list rather than clearing this one, so a list obtained earlier keeps its old
	 * entries.
	 */
	private List<IDynamicLibrary> libs = new ArrayList<IDynamicLibrary>();
	
	
	public void setStopOnDynamicLinkerBreakpoint(boolean stop) {
		// NO-OP
		
	}

	public void reloadImage(IExecutionContext execContext) throws DebugException {
		// NO-OP
		
	}

	@Override
	public List<IDynamicLibrary> listObjects() throws DebugException {
		return libs;
	}

	public void imageLoaded(IExecutionContext execContext, File handle, IAddress base) throws DebugException {
		//NO-OP
		
	}

	public boolean getStopOnDynamicLinkerBreakpoint() {
		// NO-OP
		return false;
	}

	@Override
	public ILibraryFileLocate getLibraryLocate() {
		// NO-OP
		return null;
	}

	@Override
	public void deleteObject(IExecutionContext execContext, IDynamicLibrary object) throws DebugException {
		// Removal goes by equals, so any DummySharedLibrary with the same file name matches. Only
		// the first match is removed, and an object not in the list is ignored.
		libs.remove(object);		
	}

	@Override
	public void addObject(IExecutionContext execContext, IDynamicLibrary object) throws DebugException {
		// Duplicates are not checked, so adding the same library twice lists it twice.
		libs.add(object);		
	}

	public boolean getAutoLoadSharedLibrary() {
		return autoLoad;
	}

	public void setAutoLoadSharedLibrary(boolean autoLoad) {
		this.autoLoad = autoLoad;
	}

	public void reset(IExecutionContext execContext) throws DebugException {
		libs = new ArrayList<IDynamicLibrary>();			
	}

	@Override
	public boolean isAppropriateObject(IPathString name) {
		// No path is recognised as a library here, which matches findObject always returning null.
		return false;
	}

	@Override
	public IDynamicLibrary findObject(IPathString name) {
		return null;
	}

	@Override
	public void loadSymbolsForObject(IExecutionContext execContext, IDynamicLibrary object, IPathString basePath)
		throws DebugException {
		
	}

	@Override
	public void unloadSymbolsForObject(IExecutionContext execContext, IDynamicLibrary object)
		throws DebugException {
		
	}

	@Override
	public void unloadAllSymbols(IExecutionContext execContext) throws DebugException {
	}

	@Override
	public boolean isActive() {
		// Reported active even though most operations here do nothing.
		return true;
	}

}
