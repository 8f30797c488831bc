package com.belbelio.util;

/**
 * A progress tracker that ignores progress and never cancels.
 */
public class NullLongProgressTracker implements ILongProgressTracker
{
    @Override
    public void setCurrent(final long current)
    {
    }

    @Override
    public boolean isCanceled()
    {
        return false;
    }
}
