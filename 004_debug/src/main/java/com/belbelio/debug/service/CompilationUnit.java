/*
 * Holds what the debug service reports about one compilation unit: its source file, fixed at
 * construction, and a producer and a language set afterwards. Equality and hashing use all three
 * values, so setting the producer or language after a unit has been put into a hash set or map
 * changes its hash.
 */
package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.symbols.Language;

import java.util.Objects;

/**
 * A compilation unit of a loaded image; producer and language stay null unless the debug data
 * records them.
 */
public class CompilationUnit implements ICompilationUnit {
    private final ISourceFile sourceFile;
    private String producer;
    private Language language;

    public CompilationUnit(ISourceFile sourceFile) {
        this.sourceFile = sourceFile;
    }

    @Override
    public ISourceFile getSourceFile() {
        return sourceFile;
    }

    @Override
    public String getProducer() {
        return producer;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    @Override
    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, so equals(null) returns false.
        if (!(obj instanceof CompilationUnit)) {
            return false;
        }
        CompilationUnit other = (CompilationUnit) obj;
        // sourceFile is compared directly and must not be null, while producer and language match
        // when both sides are null.
        return sourceFile.equals(other.sourceFile) && Objects.equals(producer, other.producer)
               && Objects.equals(language, other.language);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceFile, producer, language);
    }
}
