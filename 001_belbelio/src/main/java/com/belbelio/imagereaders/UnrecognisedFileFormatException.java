package com.belbelio.imagereaders;

import java.io.IOException;

/**
 * Thrown where a file is not in the format that its reader expects.
 */
public class UnrecognisedFileFormatException extends IOException
{
    private static final long serialVersionUID = 1L;

    public UnrecognisedFileFormatException(String message)
    {
        super(message);
    }
}
