package com.belbelio.debug.configdatabase.internal.coreparser;

import com.belbelio.debug.configdatabase.interfaces.DisplayFormat;

/**
 * Responsible for creating DisplayFormat types based on the contents of core definition files
 * (e.g. "Hex", "Boolean", etc.)
 */
public final class DisplayFormatFactory
{
	/**
	 * Parses the 'displayFormat' element from the core definition file.
	 *  	
	 * @param value the display format text, may be null
	 * @return the matching DisplayFormat, HEX if unknown or null
	 */
	public static DisplayFormat parseString ( String value )
	{
		// Matching is exact and case-sensitive. Null, unknown text and other casings such as "hex"
		// all give HEX.
		if ( value == null )
		{
			return DisplayFormat.HEX;
		}
		else if ( "Hex".equals( value ) )
		{
			return DisplayFormat.HEX;
		}
		else if ( "Float".equals( value ) )
		{
			return DisplayFormat.FLOAT;
		}
		else if ( "Int".equals( value ) )
		{
			return DisplayFormat.INT;
		}
		else if ( "UnsignedInt".equals( value ) )
		{
			return DisplayFormat.UINT;
		}
		else if ( "Binary".equals( value ) )
		{
			return DisplayFormat.BIN;
		}
		else if ( "Boolean".equals( value ) )
		{
			return DisplayFormat.BOOL;
		}

		// default to hex
		return DisplayFormat.HEX;
	}
}
