package com.belbelio.debug.interpreter.cmm.parser;

/**
 * Class that encapsulates one of the parameters to CMM command.
 * In practice, it's just a String, but it also specifies if it was quoted or not.
 * This is needed because, in some cases, the type of parameter to provide a command is important.
 * 
 * This class doesn't evaluate or expand the content.
 *
 */
public class Parameter
{
  /** The actual content */
  private final String content;
  
  /** Flag for if the parameter was quoted */
  private final boolean isQuoted;
  
  /**
   * Construct the parameter 
   * @param content
   * @param isQuoted
   */
  public Parameter (String content, boolean isQuoted) {
    this.content = content;
    this.isQuoted = isQuoted;
  }

  /**
   * Return the parameter content in its raw form
   * @return The content, without any surrounding quotes.
   */
  public String getContent() {
    return this.content;
  }
  
  /**
   * Returns true if the parameter was quoted in the script.
   * 
   * @return True if the parameter was quoted. False otherwise.
   */
  public boolean isQuoted() {
    return this.isQuoted;
  }
  
  /**
   * Returns contents for a given parameter, without quotes.
   * Examples: 
   * - " one " -> one (without quotes)
   * - one -> one
   */
  @Override
  public String toString() {
    // Same as getContent(): quoting is dropped. Use getQuotedContent() where quoted and unquoted
    // input must be told apart.
    return content;
  }
 
  /**
   * Returns contents for a given parameter including quotes (unchanged) if it was originally quoted.
   * Example: 
   * - " one " -> " one "
   * - one -> one
   */
  public String getQuotedContent() {
    if (isQuoted) {
      // Plain double quotes are added around the stored content, and quotes inside it are not
      // escaped. For example, content a"b gives "a"b".
      return ("\"" + content + "\"");
    }
    return content;
  }
  
}
