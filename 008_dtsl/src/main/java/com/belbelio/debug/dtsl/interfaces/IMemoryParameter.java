package com.belbelio.debug.dtsl.interfaces;

/**
 * A named value that qualifies a memory access, such as the bus protection bits of an access
 * port.
 */
public abstract class IMemoryParameter
{
  protected final String key;
  protected final long value;

  protected IMemoryParameter(String key, long value)
  {
    this.key = key;
    this.value = value;
  }

  /**
   * Parameters of the same class, key and value are equal.
   */
  @Override
  public boolean equals(Object obj)
  {
    return obj != null && obj.getClass() == getClass() && key.equals(((IMemoryParameter) obj).key)
        && value == ((IMemoryParameter) obj).value;
  }

  @Override
  public int hashCode()
  {
    return key.hashCode() ^ Long.hashCode(value);
  }
}
