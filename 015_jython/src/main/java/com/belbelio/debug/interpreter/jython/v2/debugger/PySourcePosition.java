/*
 * A source position that scripts can print. It is built from a file, line, and column, or copied
 * from any ISourcePosition. Its string form is "file:line:column".
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.engine.sources.SourcePosition;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;

/** Class for conversion of SourcePositions to Jython types. */
public class PySourcePosition extends SourcePosition {

    public PySourcePosition(final ISourceFileName sourceFile, final int line, final int column) {
        super(sourceFile, line, column);
    }

    public PySourcePosition(final ISourcePosition sp) {
        // Copies the three fields into a new object instead of keeping a reference to the given
        // position.
        super(sp.getSourceFile(), sp.getLine(), sp.getColumn());
    }

    public String __str__() {
        final StringBuilder res = new StringBuilder();
        res.append(this.getSourceFile().toString());
        res.append(":");
        res.append(this.getLine());
        res.append(":");
        res.append(this.getColumn());
        return res.toString();
    }

    public String __repr__() {
        return this.__str__();
    }

    public String getFileName() {
        return this.getSourceFile().toString();
    }
}
