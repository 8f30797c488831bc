package com.belbelio.util;

import java.util.List;

/**
 * List helpers.
 */
public final class Lists
{
    private Lists()
    {
    }

    /**
     * @return true if the last elements of list equal those of suffix, in order; an empty suffix
     *         ends every list
     */
    public static boolean listEndsWith(final List<?> list, final List<?> suffix)
    {
        final int offset = list.size() - suffix.size();
        return offset >= 0 && list.subList(offset, list.size()).equals(suffix);
    }
}
