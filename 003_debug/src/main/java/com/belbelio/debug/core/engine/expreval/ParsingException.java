/*
 * Adapts ANTLR's RecognitionException so a parse failure can carry a plain message or an
 * underlying DebugException, whose message is copied and returned by getMessage. The wrapping
 * constructor also takes the recognition error's stack trace.
 */
package com.belbelio.debug.core.engine.expreval;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import org.antlr.runtime.RecognitionException;

public class ParsingException extends RecognitionException {

    private DebugException de;
    private String message;

    public ParsingException(String message) {
        this.message = message;
    }
    
    public ParsingException(DebugException de, RecognitionException re) {
        this(de.getMessage());
        // Reuses the recognition error's stack trace so the exception points at the parser failure
        // rather than at this constructor.
        setStackTrace(re.getStackTrace());
        this.de = de;
    }

    /* (non-Javadoc)
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage() {
        return message;
    }

    /**
     * @return Returns the de.
     */
    public DebugException getDebugException() {
        return de;
    }
}
