package com.belbelio.debug.interpreter.ds.parser;

/**
 * <p>
 * This class implements a simple pojo which contains a single token that has
 * been parsed and is contained in the parameter ordering of the command being
 * parsed.The parameter may be an option parsed from the command.
 * </p>
 */
public class Parameter
{

	private Token value;
	private boolean isOption;
	/**
	 * Start of the token within the comment-stripped line that the tokenizer scanned.
	 */
	private int offset;

	/**
	 * Creates a new Parameter. This parameter is not an option value.
	 * 
	 * @param value The parameter that was parsed.
	 * @param offset The offset within the original command line to the start of this parameter.
	 */
	public Parameter(Token value, int offset)
	{
		this(value, offset, false);
	}

	/**
	 * Creates a new Parameter. This parameter may or may not be an option value.
	 * 
	 * @param value The parameter that was parsed.
	 * @param offset The offset within the original command line to the start of this parameter.
	 * @param isOption A flag to denote whether or not this parameter is an option.
	 */
	public Parameter(Token value, int offset, boolean isOption)
	{
		this.value = value;
		this.isOption = isOption;
		this.offset = offset;
	}

	/**
	 * Returns the text for the parameter that was originally parsed.
	 * 
	 * @return The parameter that was parsed.
	 */
	public String getValue()
	{
		return value.getValue();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Gives the unquoted value, the same as getValue.
		return value.toString();
	}

	/**
	 * Keeps the quotes. Parser compares this with getValue to tell quoted tokens apart.
	 */
	public String getQuotedValue()
	{
		return value.getQuotedValue();
	}

	/**
	 * Denotes whether or not this parameter is an option.
	 * 
	 * @return <code>true</code> if this parameter is an option.
	 */
	public boolean isOption()
	{
		return isOption;
	}
	
	/**
	 * Returns the offset within the original command line to the start of this parameter
	 * 
	 * @return The offset
	 */
	public int getOffset()
	{
		return this.offset;
	}
}
