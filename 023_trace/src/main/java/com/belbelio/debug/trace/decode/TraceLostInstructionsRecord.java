/*
 * An info record whose only addition is a mutable mouse-over flag, false until setMouseOver
 * changes it.
 */
package com.belbelio.debug.trace.decode;

public class TraceLostInstructionsRecord extends TraceInfoRecord
{
  private boolean mIsMouseOver = false;

  public TraceLostInstructionsRecord(String info)
  {
    super(info);
  }

  public void setMouseOver(boolean isMouseOver)
  {
    mIsMouseOver = isMouseOver;
  }

  public boolean isMouseOver()
  {
    return mIsMouseOver;
  }

}
