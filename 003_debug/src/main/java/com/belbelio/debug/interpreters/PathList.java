/*
 * Keeps an ordered, duplicate-free list of filesystem locations, parsed from or rendered to a
 * string joined with File.pathSeparator. Each entry is turned into a File by the file factory. Two
 * entries count as duplicates when those Files are equal, and the original spelling of the first
 * one is kept for rendering. getList builds the joined string once and caches it; addPath and
 * removePath clear the cache whenever they change the set.
 */
package com.belbelio.debug.interpreters;

import com.belbelio.debug.core.interfaces.files.IFileFactory;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 *
 * PathList is a collection of path entries.
 *
 */
public class PathList implements Iterable<File>
{
    private String list = null;
    private IFileFactory fileFactory;
    /**
     * Maps each stored File back to the exact text it was parsed from, so getList returns the
     * spellings the caller gave rather than File.toString.
     */
    private Map<File, String> originalPaths = new HashMap<>();
    private Set<File> files;

    public PathList(IFileFactory fileFactory){
        this.fileFactory = fileFactory;
        files = new LinkedHashSet<>();
    }

    public PathList(IFileFactory fileFactory, String list){
        this(fileFactory);

        // An empty string gives an empty list; a null string throws NullPointerException here.
        // With ':' as separator, "a:b:a" keeps two entries, and getList returns "a:b".
        if (!list.equals("")){
            for (final String path : list.split(File.pathSeparator)) {
                File location = fileFactory.parsePath(path);
                if (!files.contains(location)){
                    files.add(location);
                    originalPaths.put(location, path);
                }
            }
        }
    }

    public Collection<File> getPaths(){
        return Collections.unmodifiableSet(files);
    }

    public String getList(){
        if (list == null){
            StringBuilder builder = new StringBuilder();

            Iterator<File> iterator = files.iterator();
            while (iterator.hasNext()){
                if (builder.length() > 0)
                    builder.append(File.pathSeparator);

                builder.append(originalPaths.get(iterator.next()));
            }

            list = builder.toString();
        }
        return list;
    }

    public void addPath(String path){
        File location = fileFactory.parsePath(path);
        if (!files.contains(location)){
            files.add(location);
            originalPaths.put(location, path);
            list = null;
        }
    }

    public void removePath(String path){
        File location = fileFactory.parsePath(path);
        // Matches on the parsed File, so any spelling that parsePath turns into an equal File
        // removes the entry.
        if (files.contains(location)){
            files.remove(location);
            originalPaths.remove(location);
            list = null;
        }
    }

    @Override
    public String toString(){
        return getList();
    }

    @Override
    public Iterator<File> iterator(){
        return files.iterator();
    }
}
