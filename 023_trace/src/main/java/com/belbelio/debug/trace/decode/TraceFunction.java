package com.belbelio.debug.trace.decode;

import com.belbelio.debug.core.interfaces.addresses.IAddress;

/**
 * A trace function. Contains name of function, its address and whether it is inlined.
 */
public class TraceFunction implements Comparable<TraceFunction>
{

  /**
   * An unknown function
   */
  public static final TraceFunction UNKNOWN = new TraceFunction();

  /**
   * Null for UNKNOWN and whenever a caller passes no address.
   */
  private IAddress mAddress;
  private String mName;
  private boolean mInlined;

  /**
   * Constructor
   */
  private TraceFunction()
  {
    mName = Messages.UNKNOWN_TITLE.getLocalisedValue();
  }

  /**
   * Constructor
   *
   * @param name function name, or null if unknown
   * @param address function address
   * @param inlined true if the function is inlined
   */
  public TraceFunction(String name, IAddress address, boolean inlined)
  {
    mAddress = address;
    mName = name;
    if (mName == null)
    {
      mName = Messages.UNKNOWN_TITLE.getLocalisedValue();
    }
    mInlined = inlined;
  }

  /**
   * @return function address
   */
  public IAddress getAddress()
  {
    return mAddress;
  }

  /**
   * @return function address as a long value
   */
  public long getAddressAsLong()
  {
    if (mAddress != null)
    {
      return mAddress.getAddress();
    }

    // A missing address reads as 0, which cannot be told apart from a real address of zero.
    return 0;
  }

  /**
   * @return string address of the function
   */
  private String getAddressString()
  {
    if (mAddress == null)
    {
      return "0x00000000";
    }
    return mAddress.toString();
  }

  /**
   * @return function name
   */
  public String getName()
  {
    return mName;
  }

  /**
   * @return true if the function is inlined
   */
  public boolean isInlined()
  {
    return mInlined;
  }

  /*
   * @return a string representation of the function (name, address and inlined marker)
   */
  @Override
  public String toString()
  {
    String addressString = getAddressString();

    // The separators are fixed, so a non-inlined function ends with a trailing space, and an
    // inlined one gets two spaces before "(inlined)".
    return String.format("%s %s %s", mName, addressString, mInlined ? " (inlined)" : "");
  }

  /*
   * Compare function names
   */
  @Override
  public int compareTo(TraceFunction other)
  {
    // Order, equality and hashCode all use the name only. Address and inlined flag are ignored, so
    // every unknown function is equal to every other.
    return mName.compareTo(other.mName);
  }

  @Override
  public int hashCode()
  {
    return mName.hashCode();
  }

  @Override
  public boolean equals(Object another)
  {
    if (another instanceof TraceFunction)
    {
      if (compareTo((TraceFunction) another) == 0)
      {
        return true;
      }
      return false;
    }
    else
    {
      // Object.equals is identity, so this is false for any non-TraceFunction argument.
      return super.equals(another);
    }
  }

}
