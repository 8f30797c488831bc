/*
 * Identifies a register set by a string key. Equality and hashing use the encoded form, while
 * toString returns the raw key.
 */
package com.belbelio.debug.core.interfaces.registers;

public class RegisterSetKey
{
  private static final String ENCODED_PATTERN = "$%s";  //$NON-NLS-1$
  
  private final String key;
  private final String encoded;

  public RegisterSetKey(String key)
  {
    this.key = key;
    // An empty key stays empty rather than becoming a lone "$"; the key "core" encodes as "$core".
    if (key.isEmpty()) {
      encoded = key;
    } else {
      encoded = String.format(ENCODED_PATTERN, key);
    }
   }
  
  /**
   * @return the key prefixed with "$", or the empty key unchanged.
   */
  public String getEncodedName()
  {
    return encoded;
  }
  
  @Override
  public int hashCode()
  {
    return encoded.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    boolean equals = obj == this;
    if (!equals && obj instanceof RegisterSetKey)
    {
      equals = encoded.equals(((RegisterSetKey) obj).encoded);
    }

    return equals;
  }

  @Override
  public String toString()
  {
    return key;
  }
}
