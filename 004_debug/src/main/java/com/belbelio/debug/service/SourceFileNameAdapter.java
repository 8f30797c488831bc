package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;

import java.io.File;

/**
 * Presents the engine's source file name as an {@link ISourceFile}. The debug file is the name
 * recorded in the debug data; the host file is the local path found for it, or null while none
 * is known.
 */
public class SourceFileNameAdapter implements ISourceFile {
    private final ISourceFileName sourceFile;

    public SourceFileNameAdapter(ISourceFileName sourceFile) {
        this.sourceFile = sourceFile;
    }

    public ISourceFileName getUnderlyingSourceFile() {
        return sourceFile;
    }

    @Override
    public String getDebugFile() {
        return sourceFile.getFullPathName().toString();
    }

    @Override
    public File getHostFile() {
        IPathString localPath = sourceFile.getLocalPathName();
        return localPath == null ? null : new File(localPath.toString());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SourceFileNameAdapter && sourceFile.equals(((SourceFileNameAdapter) obj).sourceFile);
    }

    @Override
    public int hashCode() {
        return sourceFile.hashCode();
    }

    @Override
    public String toString() {
        return sourceFile.toString();
    }
}
