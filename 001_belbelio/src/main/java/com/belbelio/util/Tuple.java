package com.belbelio.util;

import java.util.Objects;

/**
 * An immutable pair of values. Two tuples are equal when both of their values are equal, so a
 * tuple can serve as a map key or a set member.
 *
 * @param <A> the type of the first value
 * @param <B> the type of the second value
 */
public class Tuple<A, B>
{
    /** The first value. */
    public final A ta;

    /** The second value. */
    public final B tb;

    public Tuple(final A ta, final B tb)
    {
        this.ta = ta;
        this.tb = tb;
    }

    public static <A, B> Tuple<A, B> getInstance(final A ta, final B tb)
    {
        return new Tuple<A, B>(ta, tb);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof Tuple))
        {
            return false;
        }
        final Tuple<?, ?> other = (Tuple<?, ?>) obj;
        return Objects.equals(ta, other.ta) && Objects.equals(tb, other.tb);
    }

    @Override
    public int hashCode()
    {
        return 31 * Objects.hashCode(ta) + Objects.hashCode(tb);
    }

    @Override
    public String toString()
    {
        return "(" + ta + ", " + tb + ")";
    }
}
