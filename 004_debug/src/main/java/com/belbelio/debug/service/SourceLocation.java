/*
 * Turns the engine's source name, position or location into a service-level file, line and column.
 * The constructors chain: a location gives its position, and a position gives its file, line and
 * column. The file name is wrapped in a SourceFileNameAdapter so callers see an ISourceFile. Every
 * field is final, and instances compare by value.
 */
package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;

import java.util.Objects;

/**
 * A file, line and column built from the engine's source names, positions and locations.
 */
public class SourceLocation implements ISourceLocation {
    private final ISourceFile fileName;
    private final int lineNumber;
    private final int columnNumber;

    public SourceLocation(ISourceFileName fileName, int lineNumber, int columnNumber) {
        // Two adapters are equal when the names they wrap are equal, so locations built from equal
        // engine names compare equal.
        this.fileName = new SourceFileNameAdapter(fileName);
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }

    public SourceLocation(ISourcePosition position) {
        this(position.getSourceFile(), position.getLine(), position.getColumn());
    }

    /**
     * The parameter type is fully qualified because it has the same simple name as this class's
     * own ISourceLocation interface.
     */
    public SourceLocation(com.belbelio.debug.core.interfaces.sources.ISourceLocation location) {
        this(location.getSourcePosition());
    }

    @Override
    public ISourceFile getFileName() {
        return fileName;
    }

    @Override
    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public int getColumnNumber() {
        return columnNumber;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SourceLocation)) {
            return false;
        }
        SourceLocation other = (SourceLocation) obj;
        // SourcePositionAdapter also passes the instanceof test, so it equals a plain
        // SourceLocation that has the same file, line and column.
        return fileName.equals(other.fileName) && lineNumber == other.lineNumber && columnNumber == other.columnNumber;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileName, lineNumber, columnNumber);
    }
}
