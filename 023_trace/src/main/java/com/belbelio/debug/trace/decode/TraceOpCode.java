package com.belbelio.debug.trace.decode;

/**
 * An instruction opcode and its text description
 */
public class TraceOpCode
{

  /**
   * NONE and UNKNOWN both use opcode 0, so getOpCode cannot tell them apart; compare by identity
   * or by the description.
   */
  public static final TraceOpCode NONE = new TraceOpCode(0, "-");
  public static final TraceOpCode UNKNOWN = new TraceOpCode(0, "?");

  /**
   * An instructions opcode
   */
  private final int mOpCode;

  /**
   * The description of this opcode
   */
  private final String mDescription;

  /**
   * Constructor
   * 
   * @param opcode the instruction opcode
   * @param description the instruction description
   */
  public TraceOpCode(int opcode, String description)
  {
    mOpCode = opcode;
    mDescription = description;
  }

  /**
   * @return the opcode
   */
  public int getOpCode()
  {
    return mOpCode;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return mDescription;
  }
}
