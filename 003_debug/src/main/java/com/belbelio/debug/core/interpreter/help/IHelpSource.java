package com.belbelio.debug.core.interpreter.help;

import java.io.InputStream;

/**
 * Source of help documentation.
 * 
 */
public interface IHelpSource {

  /**
   * @return the <code>InputStream</code>. Caller is responsible for closing the
   *         stream.
   */
  public InputStream getHelpInputStream();

}
