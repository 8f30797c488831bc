package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.symbols.Language;

/**
 * A compilation unit loaded in the image, as returned by IDebugService.listCompilationUnits; it
 * ties one source file to its producer and language.
 */
public interface ICompilationUnit {

    /**
     * Returns the source file for this compilation unit.
     *
     * @return the source file for this compilation unit
     */
    ISourceFile getSourceFile();

    /**
     * Returns a description of the producer of this compilation
     * unit, usually in the form of a compiler name or version.
     *
     * @return a description of the producer
     */
    String getProducer();

    /**
     * Returns the language in which this compilation unit was written.
     *
     * @return A Language instance describing the language in which this
     *     compilation unit was written
     */
    Language getLanguage();

}
