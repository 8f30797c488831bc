package com.belbelio.debug.trace.decode.exceptions;

import com.belbelio.debug.events.trace.TraceReader;

/**
 * General Exception for an error in the data stream.
 */
@SuppressWarnings("serial")
public class TraceCorruptedException extends Exception
{
    private final String       mDescriptionOfBufferPosition;
    private final TraceErrorCode mErrorCode;

    /**
     * The buffer position is captured at construction, so it records where the reader stood when
     * the error was raised. A null reader gives an empty description.
     */
    public TraceCorruptedException(String message, TraceReader reader, TraceErrorCode errorCode)
    {
        super(message);

        mErrorCode = errorCode;
        
        if (reader != null) {
            mDescriptionOfBufferPosition = reader.getDescriptionOfBufferPosition();
        }
        else {
            mDescriptionOfBufferPosition = "";
        }
    }

    public String getShortMessage()
    {
        return getMessage();
    }

    public String getDescriptionOfBufferPosition()
    {
        return mDescriptionOfBufferPosition;
    }

    /**
     * Returns the TraceErrorCode that gives a reason for the error.
     * @return The requested code.
     */
    public TraceErrorCode getErrorCode()
    {
        return mErrorCode;
    }
}
