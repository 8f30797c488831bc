package com.belbelio.debug.interpreter.cmm.parser.antlr;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import org.antlr.runtime.RecognitionException;

/**
 * A CMM line that could not be parsed: the error to report for it, at the position where the
 * recognition failed.
 */
public class CMMParsingException extends RecognitionException
{
    private static final long serialVersionUID = 1L;

    /** The error reported for the line. */
    private final DebugException debugException;

    /**
     * @param debugException the error to report for the line
     * @param cause the recognition failure, whose position this exception takes
     */
    public CMMParsingException(DebugException debugException, RecognitionException cause)
    {
        this.debugException = debugException;
        this.input = cause.input;
        this.index = cause.index;
        this.token = cause.token;
        this.line = cause.line;
        this.charPositionInLine = cause.charPositionInLine;
    }

    /**
     * @return the error reported for the line
     */
    public DebugException getDebugException()
    {
        return debugException;
    }
}
