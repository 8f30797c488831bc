package com.belbelio.debug.interpreter.ds.parser;

/**
 * A wrapper for command options
 */
public class Option
{

	private Token option;
	private String[] arguments;

	/**
	 * Construct an option
	 */
	public Option(Token option)
	{
		this.option = option;
	}

	/**
	 * Gets the value of this option minus the argument string.
	 * @return The flag value of the command's option. (i.e. /FLASH_DOWNLOAD)
	 */
	public String getValue()
	{
		return option.getValue();
	}

	/**
	 * Gets the arguments for this option.
	 * @return A copy of the array of arguments.
	 */
	public String[] getArguments()
	{
		// arguments stays null until setArguments is called, and cloning null throws
		// NullPointerException.
		return arguments.clone();
	}

	/**
	 * @param arguments the arguments to set
	 */
	public void setArguments(String[] arguments)
	{
		// Copied so later changes to the caller's array do not reach this option.
		this.arguments = arguments.clone();
	}
}
