package com.belbelio.debug.interpreter.cmm.parser;

/**
 * Structured details of a CMM Command. This is the result of parsing a line of user input
 * and extracting each of its components.
 *
 * This includes everything from the command name (if present) down to individual command
 * arguments.
 * Parameters that are options are stored as options
 *
 * Variable expansion is not performed, so we don't know whether the parameter is a
 * variable, symbol or a literal.
 *
 */
public class ParsedCMMCommand
{

  /** The message device. */
  public Character device;

  /** The PRECOMMAND. Always just one. */
  public Parser.Token precommand;

  /** A set of COMMANDs. May be multiple or none. */
  public Parser.Token[] command;

  /** Parameters representing arguments to the command. */
  public Parameter[] parameters;

  /**
   * A set of OPTION, each of which can have zero or more arguments.
   */
  public Option[] options;

  /** Exact text of the command as given to the interpreter. */
  public String originalLine;

  /**
   * Normalised command text, on the way to being ready for execution.
   */
  public String canonicalLine;

  /** Represents an option. Has a name and some arguments. */
  public static class Option {

    /** The actual name of the option */
    public Parser.Token[] option;

    /**
     * The values following the option.
     */
    public String[] arguments;
  }

  /**
   * Currently only displays the canonicalLine as a String representation.
   */
  @Override
  public String toString() {
    // Only the canonical line is shown; the original text and the parsed parts are left out. If
    // canonicalLine was never set, this gives "ParsedCMMCommand(null)".
    return ("ParsedCMMCommand(" + this.canonicalLine + ")");
  }
}
