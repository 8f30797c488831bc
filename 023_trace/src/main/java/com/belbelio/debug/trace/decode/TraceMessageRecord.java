package com.belbelio.debug.trace.decode;

import com.belbelio.text.IFormattedMessage;

/**
 * A trace record that carries a line of text, such as an error, a warning or a timestamp.
 */
public abstract class TraceMessageRecord extends TraceRecord
{
	private String mMessageText;

	public TraceMessageRecord(String text)
	{
		mMessageText = text;
	}

	public TraceMessageRecord(IFormattedMessage message)
	{
		this(message.getLocalisedValue());
	}

	public abstract MessageType getMessageType();

	protected String getMessageText()
	{
		return mMessageText;
	}

	protected void setMessageText(String text)
	{
		mMessageText = text;
	}

	public String getMessage()
	{
		return getMessageText();
	}

	@Override
	public String getText()
	{
		return getMessageText();
	}

	/**
	 * Only instruction and function records are numbered.
	 */
	@Override
	public boolean hasIndex()
	{
		return false;
	}

	@Override
	public String copyText()
	{
		return getRecordTypeString() + " : " + getText();
	}

	@Override
	public String toString()
	{
		return getText();
	}
}
