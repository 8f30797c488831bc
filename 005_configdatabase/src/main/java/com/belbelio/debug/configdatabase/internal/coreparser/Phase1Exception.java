package com.belbelio.debug.configdatabase.internal.coreparser;

import org.xml.sax.SAXException;

/**
 * Used to signal the outcome of a phase 1 parse of a core definition, carrying whether
 * a valid core definition was obtained.
 */
class Phase1Exception extends SAXException
{
	/**
	 * The outcome travels as a SAXException so it can be thrown from SAX callbacks. The flag, not
	 * the throw itself, tells whether parsing succeeded.
	 */
	private boolean success;

	/**
	 * Constructor
	 * @param success - boolean indicating whether a valid core definition was obtained.
	 */
	public Phase1Exception(boolean success)
	{
		this.success = success;
	}

	/**
	 * Method to return whether a given core definition was valid. 
	 * @return true if the core definition is valid, otherwise false.
	 */
	public boolean getSuccess()
	{
		return success;
	}

}
