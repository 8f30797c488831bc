package com.belbelio.debug.trace.decode;

/**
 * A trace exception known only by its title and number.
 */
public class GenericTraceException implements ITraceException
{
	private final String mTitle;
	private final int mNumber;

	public GenericTraceException(String title, int number)
	{
		mTitle = title;
		mNumber = number;
	}

	@Override
	public String getTitle()
	{
		return mTitle;
	}

	@Override
	public int getNumber()
	{
		return mNumber;
	}
}
