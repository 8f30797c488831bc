/*
 * Removes loaded and pending symbol data from three sources reached through the connection:
 * dynamic libraries, OS modules, and images found in the symbol table. unloadSymbols calls the
 * per-source helpers in turn for one path and ORs their boolean results, while unloadAllSymbols
 * clears every source without matching any path. All path matching uses IPathString.endsWith with
 * the flag false against the given path string. A FeatureNotSupportedException from a source skips
 * the rest of that source's block only. Any other DebugException propagates and stops the steps
 * after it. The methods are static and keep no state between calls.
 */
package com.belbelio.debug.interpreters.commands;

import com.belbelio.debug.core.engine.files.PathString;
import com.belbelio.debug.core.engine.files.PathStringContainer;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.files.FileException;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;
import com.belbelio.debug.core.interfaces.files.IPendingFileLocate;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.progress.NullProgressMonitor;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibrary;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ILibraryFileLocate;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSModule;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSModuleControl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Removes symbols already loaded from an image (shared object, memory image, kernel module)
 */
public class SymbolUnloader {

    /**
     * Looks the module up with findObject on the path string, not by the endsWith scan the other
     * helpers use. It returns true only when a module was found and its symbols were unloaded.
     */
    public static boolean removeLoadedOSModules(IConnection connection, IExecutionContext execContext,
            PathStringContainer imagePath) throws DebugException {
        IOSModuleControl osControl = connection.getOSModuleControl();
        IOSModule module = osControl.findObject(imagePath.getPathString());
        if (module != null) {
            // unload the symbols for the module
            osControl.unloadSymbolsForObject(execContext, module);
            return true;
        }
        return false;
    }

    public static boolean removePendingOSModules(IConnection connection, PathStringContainer imagePath) throws
    FeatureNotSupportedException, DebugException {
        IOSModuleControl moduleControl = connection.getOSModuleControl();

        // The locate is cast so the shared removePendingObjects helper can clear module entries
        // the same way it clears library entries.
        return removePendingObjects((IPendingFileLocate) moduleControl.getLibraryLocate(), imagePath);
    }

    /**
     * Works in two passes. The first pass gathers matching image names into a set, so names that
     * are equal as IPathString values count once. The second pass unloads each of them. For
     * example, three matching image symbols, two of which share a name, start the monitor at 2,
     * with one sub-monitor of weight 1 per image.
     */
    public static boolean removeImages(IConnection context, IExecutionContext execContext, IUpdatableProgressMonitor monitor,
            PathStringContainer imagePathToRemove) throws DebugException, FeatureNotSupportedException {
        boolean found = false;
        ISymbol rootSymbol = context.getSymbolController().getSymbolTable().getRootSymbol();
        List<ISymbol> symbols = rootSymbol.findChildSymbols(SymbolFilterFactory.IMAGE_FILTER);
        Set<IPathString> toUnload = new HashSet<>();

        // First, determine actual images that will be unloaded so we
        // can accurately monitor unloading progress with one
        // sub-monitor per image
        for (ISymbol imageSymbol : symbols) {

            IPathString imagePath = new PathString(imageSymbol.getName());
            if (imagePath.endsWith(imagePathToRemove.getPathString(), false)) {
                toUnload.add(imagePath);
                found = true;
            }
        }

        // When nothing matched, the monitor is never started, and the method returns false.
        if (found) {
            monitor.start(toUnload.size());
            try {
                for (IPathString toRemove : toUnload) {
                    // unload the image

                    IUpdatableProgressMonitor subMonitor = monitor.newSubMonitor(1);
                    context.getImageControl().unloadImage(execContext, subMonitor, new File(
                            toRemove.toString()), true);
                }
            } finally {
                // Runs in finally, so the monitor is closed even when unloadImage throws part way
                // through the set.
                monitor.done();
            }
        }

        return found;
    }

    /**
     * Collects the matches first, so unloadSymbolsForObject is never called while the list from
     * listObjects is being iterated. Libraries without a local path name are skipped and never
     * match.
     */
    public static boolean removeLoadedSharedLibs(IConnection context, IExecutionContext execContext,
            PathStringContainer imagePath) throws DebugException {
        List<IDynamicLibrary> libsToDelete = new ArrayList<IDynamicLibrary>();
        for (IDynamicLibrary lib : context.getDynamicLibraryControl().listObjects()) {
            IPathString localPath = lib.getLocalPathName();
            if ((localPath != null) && localPath.endsWith(imagePath.getPathString(), false)) {
                libsToDelete.add(lib);
            }
        }
        for (IDynamicLibrary lib : libsToDelete) {
            context.getDynamicLibraryControl().unloadSymbolsForObject(execContext, lib);
        }
        if (libsToDelete.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Collects the matching pending entries before removing any, for the same reason. It returns
     * true if at least one entry matched and was removed.
     */
    public static boolean removePendingObjects(IPendingFileLocate libLocate, PathStringContainer imagePath) throws
    FeatureNotSupportedException, DebugException, FileException {
        boolean found = false;
        // remove all the pending entries from the list
        List<IPathStringContainer> toRemove = new ArrayList<IPathStringContainer>();
        for (IPathStringContainer name : libLocate.listPendingFiles()) {
            if (name.getPathString().endsWith(imagePath.getPathString(), false)) {
                toRemove.add(name);
                found = true;
            }
        }
        for (IPathStringContainer path : toRemove) {
            libLocate.removePendingFile(path);
        }
        return found;
    }

    /**
     * Every source is tried even after an earlier one matched, so a path that is both pending as a
     * library and loaded as an image is cleared from both. If getLibraryLocate or
     * removePendingObjects throws FeatureNotSupportedException, the loaded-library step in the
     * same block is skipped.
     */
    public static boolean unloadSymbols(IConnection context, IExecutionContext execContext,
            IUpdatableProgressMonitor monitor, PathStringContainer imagePath) throws DebugException, FileException {
        boolean found = false;
        // remove from shared object libraries
        try {
            ILibraryFileLocate libLocate = context.getDynamicLibraryControl()
                    .getLibraryLocate();
            if (removePendingObjects(libLocate, imagePath)) {
                found = true;
            }
            if (removeLoadedSharedLibs(context, execContext, imagePath)) {
                found = true;
            }
        } catch (FeatureNotSupportedException e) {
            // Fall through
        }

        // remove from modules
        try {
            // A module is unloaded before its pending entry is removed. The two steps are
            // independent, and either one alone sets found.
            if (removeLoadedOSModules(context, execContext, imagePath)) {
                found = true;
            }
            if (removePendingOSModules(context, imagePath)) {
                found = true;
            }
        } catch (FeatureNotSupportedException e) {
            // Fall through
        }

        // remove from images
        try {
            if (removeImages(context, execContext, monitor, imagePath)) {
                found = true;
            }
        } catch (FeatureNotSupportedException e) {
            // Fall through
        }

        return found;
    }

    /**
     * Clears every source unconditionally and returns nothing. Unlike unloadSymbols, it does not
     * report whether anything was removed.
     */
    public static void unloadAllSymbols(IConnection connection, IExecutionContext executionContext) throws DebugException {

        // Remove symbols and pending symbols from all shared libraries
        try {
            ILibraryFileLocate libraryLocate = connection.getDynamicLibraryControl()
                    .getLibraryLocate();
            // Re-reads the pending list on each pass and always removes its head. The loop ends
            // only once removePendingFile has emptied the list.
            while (!libraryLocate.listPendingFiles().isEmpty()) {
                IPathStringContainer pathName = libraryLocate.listPendingFiles().get(0);
                libraryLocate.removePendingFile(pathName);
            }
            // The pending library entries are cleared before the loaded libraries are unloaded.
            // For OS modules below, the order is reversed: unload first, then clear pending
            // entries.
            connection.getDynamicLibraryControl().unloadAllSymbols(executionContext);
        } catch (FeatureNotSupportedException e) {
            // Fall through
        }

        // Remove symbols and pending symbols from all modules
        try {
            IOSModuleControl osModuleControl = null;
            osModuleControl = connection.getOSModuleControl();
            // Only this source checks for a null control. A missing module control then skips both
            // the unload and the pending cleanup.
            if (osModuleControl != null) {
                osModuleControl.unloadAllSymbols(executionContext);

                while (!osModuleControl.getLibraryLocate().listPendingFiles().isEmpty()) {
                    IPathStringContainer pathName = osModuleControl.getLibraryLocate().listPendingFiles().get(
                            0);
                    osModuleControl.getLibraryLocate().removePendingFile(pathName);
                }
            }
        } catch (FeatureNotSupportedException e) {
            // Fall through
        }
        // Remove images loaded with the image command
        try {
            ISymbol rootSymbol = connection.getSymbolController().getSymbolTable().getRootSymbol();
            List<ISymbol> symbols = rootSymbol.findChildSymbols(SymbolFilterFactory.IMAGE_FILTER);
            // Each image is unloaded through its image symbol, not through a File. The
            // NullProgressMonitor means no progress is reported for this step.
            for (ISymbol imageSymbol : symbols) {
                // unload each image
                connection.getImageControl().unloadImage(executionContext,
                        new NullProgressMonitor(), imageSymbol.asImageSymbol(), true);
            }
        } catch (FeatureNotSupportedException e) {
            // Fall through
        }
    }
}
