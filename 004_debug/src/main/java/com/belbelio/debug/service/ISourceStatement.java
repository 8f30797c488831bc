package com.belbelio.debug.service;

/**
 * A source location that also gives its end column, returned by getSourceLines.
 */
public interface ISourceStatement extends ISourceLocation {
    /**
     * @return the end column on the source line.
     */
    int getEndColumnNumber();
}
