package com.belbelio.utils;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Turns values that the type system cannot prove non-null into non-null ones.
 */
public final class NullChecking
{
    private NullChecking()
    {
    }

    /**
     * @return the value itself
     * @throws NullPointerException if the value is null after all
     */
    public static <T> @NonNull T neverNull(final @Nullable T value)
    {
        return Objects.requireNonNull(value);
    }
}
