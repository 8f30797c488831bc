package com.belbelio.debug.service;

/**
 * A file, line and column; used to place and toggle breakpoints.
 */
public interface ISourceLocation {

    /**
     * @return the physical source code file.
     *
     */
    ISourceFile getFileName();

    /**
     * @return the line number in the source file
     *
     */
    int getLineNumber();

    /**
     * @return the column on the source line.
     */
    int getColumnNumber();
}
