package com.belbelio.debug.events.itm.parser;

/** interface used to match identifier/channel numbers */
public interface IITMSourceMatcher
{
  /** See if this matches the given source id.
   * @param sourceID
   * @return true if a match
   */
  boolean matches(int sourceID);
}
