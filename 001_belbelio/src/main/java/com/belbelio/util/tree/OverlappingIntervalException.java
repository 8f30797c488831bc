package com.belbelio.util.tree;

/**
 * An interval was added to a {@link NonOverlappingIntervalTree} that shares points with one
 * already in it.
 */
public class OverlappingIntervalException extends Exception
{
    private static final long serialVersionUID = 1L;

    public OverlappingIntervalException(final String message)
    {
        super(message);
    }
}
